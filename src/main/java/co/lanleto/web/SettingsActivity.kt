/*
 * Shows the preference screen and lets the user pick the receipt printer from the paired Bluetooth
 * devices. The dropdown shows each device name and stores its MAC address as the value. The shared
 * change listener updates the summary and, for the printer key, MainActivity.printerAddress. On
 * back, RESULT_OK is returned only when an address is set, which tells BrowserActivity to replay
 * its held print intent.
 */
package co.lanleto.web

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.DropDownPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceManager

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The fragment is placed in android.R.id.content, the activity's root content view.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    override fun onBackPressed() {
        // A chosen printer tells BrowserActivity to replay the print job that it holds.
        if (MainActivity.printerAddress.isNotBlank()) setResult(RESULT_OK)
        super.onBackPressed()
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            setPreferencesFromResource(R.xml.preferences, rootKey)

            // The cast throws if the XML defines this key as any other preference type.
            val preference = findPreference(KEY_BT_PRINTER_MAC) as DropDownPreference
            initPrinterPreference(preference)
            bindPreferenceSummaryToValue(preference)
        }

        private fun initPrinterPreference(preference: DropDownPreference) {
            val bt = BluetoothAdapter.getDefaultAdapter()
            // Only bonded (paired) devices are listed, so a printer must be paired in system
            // settings before it can be chosen here.
            val pairedDevices = bt.bondedDevices
            val name: MutableList<CharSequence> = mutableListOf()
            val macAddr: MutableList<CharSequence> = mutableListOf()

            // Both lists grow together, so entry i shows name i and stores address i; no paired
            // devices gives an empty dropdown.
            for (device in pairedDevices) {
                name.add(device.name)
                macAddr.add(device.address)
            }
            preference.entries = name.toTypedArray()
            preference.entryValues = macAddr.toTypedArray()
        }

        private fun bindPreferenceSummaryToValue(preference: Preference?) {
            // Set the listener to watch for value changes.
            preference?.onPreferenceChangeListener = sBindPrefSummToValueListener

            // Show the preference's current value as its summary.
            preference?.summary = PreferenceManager.getDefaultSharedPreferences(preference?.context)
                .getString(preference?.key, "")
        }

    }

    companion object {
        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        val sBindPrefSummToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
            preference.summary = value.toString()
            // Only the printer key updates the shared address; other preferences bound to this
            // listener just get their summary updated.
            if(preference.key == KEY_BT_PRINTER_MAC) {
                MainActivity.printerAddress = value.toString()
            }
            // Returning true lets the preference save the new value.
            true
        }

        /**
         * Readable from other classes but only settable here, so keys stay in sync with
         * preferences.xml.
         */
        var KEY_PREF_URL = "pref_url"
            private set
        var KEY_BT_PRINTER_MAC = "bt_printer_mac"
            private set
    }
}
