package co.lanleto.web

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.widget.Toast

private const val TAG = "ksystem.BrowserActivity"

/**
 * Menangani intent dengan skema ksystem://
 * Captured Intents:
 *  - ksystem://ctk
 *      Cetak PDF. Belum didukung.
 *  - ksystem://ctk2
 *      Intent ini mengharapkan extra param1 berupa base64_encoded string (URL-safe) yang kemudian akan di-decode untuk dicetak.
 *      Bila Bluetooth atau printer belum siap, pengaturan dibuka terlebih dahulu.
 */
class BrowserActivity : AppCompatActivity() {
    /**
     * Intent held while a setup screen is open, so it can be replayed afterwards; only the first
     * one is kept until it is cleared.
     */
    private var receivedIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With false, defaults are written only if they were never applied before, so a printer
        // the user already chose is not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        PreferenceManager.getDefaultSharedPreferences(this).run {
            MainActivity.printerAddress = getString(SettingsActivity.KEY_BT_PRINTER_MAC, "")
        }

        onHandleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request codes are enum ordinals, so they must match those passed to
        // startActivityForResult in bluetoothReady.
        if (requestCode == MainActivity.REQUEST.ENABLE_BT.ordinal) {
            if (resultCode == Activity.RESULT_OK)
                // Enabling Bluetooth only fixes one condition, so the whole intent is handled
                // again and may still lead to the settings screen.
                onHandleIntent(receivedIntent)
            else
                bluetoothReady(receivedIntent)
        } else if (requestCode == MainActivity.REQUEST.SETTINGS.ordinal) {
            if (resultCode == Activity.RESULT_OK)
                onHandleIntent(receivedIntent)
            else {
                Toast.makeText(this, "Coba lagi setelah Bluetooth dan Printer sudah dikonfigurasi", Toast.LENGTH_LONG).show()
                // Cleared so a later intent is not mistaken for one still waiting on setup.
                receivedIntent = null
                finish()
            }
        }
    }

    private fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.data == null) return

        if (intent.data.scheme == "ksystem") {
            Log.d(TAG, "intent.data=${intent.dataString}")
            when (intent.data.host) {
                "ctk" -> {
                    Toast.makeText(this, "Versi mobile belum mendukung cetak PDF", Toast.LENGTH_LONG).show()
                    finish()
                }
                "ctk2" -> {
                    if (bluetoothReady(intent)) {
                        // When param1 or all extras are missing, this text is printed. It is encoded
                        // so it goes through the same decode path as real input.
                        val default = Base64.encodeToString("Kclient v3.0\n".toByteArray(Charsets.UTF_8), Base64.URL_SAFE)
                        // A missing extras bundle or a missing "param1" key both fall back to the
                        // default, which decodes back to "Kclient v3.0\n".
                        val encodedFragment = intent.extras?.getString("param1", default) ?: default
                        Log.d(TAG, "encodedFragment=$encodedFragment")
                        // print and close
                        val barray = Base64.decode(encodedFragment, Base64.URL_SAFE)
                        // The service connects and writes on its own worker thread, so this
                        // activity can finish right away.
                        KsystemService.startActionPrint(this, barray.toString(Charsets.UTF_8))
                        if (receivedIntent != null) {
                            receivedIntent = null
                        }
                        finish()
                    }
                }
                else -> finish()
            }
        }
    }

    private fun bluetoothReady(intent: Intent?): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Check if Bluetooth is enabled and printer is set
        if (bluetoothAdapter.isEnabled) {
            Log.d(TAG, "printer:${MainActivity.printerAddress}")
            // An empty or whitespace address means no printer was ever chosen in settings.
            if (MainActivity.printerAddress.isNotBlank())
                return true
            if (receivedIntent == null)
                receivedIntent = intent
            startActivityForResult(Intent(this, SettingsActivity::class.java), MainActivity.REQUEST.SETTINGS.ordinal)
        } else {
            if (receivedIntent == null)
                receivedIntent = intent
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.REQUEST.ENABLE_BT.ordinal)
        }
        // False means a setup screen was started and onActivityResult will decide what happens to
        // the held intent.
        return false
    }
}
