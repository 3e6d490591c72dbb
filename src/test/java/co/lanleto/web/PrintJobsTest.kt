package co.lanleto.web

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Browser
import android.support.v7.preference.DropDownPreference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

private const val MAC_A = "00:11:22:33:44:AA"
private const val MAC_B = "00:11:22:33:44:BB"
/**
 * Trailer expected after every printed text: Command.LF, then PrinterCommand.POS_Set_Cut(1), then
 * POS_Set_PrtInit(), the bytes those stubs return, joined in that order.
 */
private val LF_CUT_AND_INIT = byteArrayOf(0x0A, 0x1D, 0x56, 0x42, 1, 0x1B, 0x40)

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        // Two bonded printers, in this order, so the settings dropdown lists A at index 0 and B at
        // index 1, which the tests that call choose(settings, 1) rely on.
        shadowOf(adapter).setBondedDevices(setOf(printer(MAC_A, "Printer A"), printer(MAC_B, "Printer B")))
        // A companion property can keep its value from one test to the next, so it is cleared
        // here.
        MainActivity.printerAddress = ""
    }

    private fun printer(mac: String, name: String) =
        adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    /** Opens a link as a browser hands it on, with param1 as the web page encodes it. */
    private fun open(uri: String, param1: String? = null): BrowserActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra(Browser.EXTRA_APPLICATION_ID, "browser")
        if (param1 != null)
            // URL_SAFE Base64 of the UTF-8 bytes; for example, "Struk 42\n" reaches
            // BrowserActivity encoded and must come out of the printer decoded.
            intent.putExtra("param1", Base64.encodeToString(param1.toByteArray(), Base64.URL_SAFE))
        // setup() runs the activity through create, start and resume, so any finish, toast,
        // request or service start has already happened when this returns.
        return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
    }

    private fun socket() = adapter.getRemoteDevice(MAC_A).createRfcommSocketToServiceRecord(MainActivity.SPP_UUID)

    /** Runs the print job that was started, as the system would, and returns what the printer got. */
    private fun printed(): ByteArray {
        // The intent BrowserActivity passed to startService is taken from the shadow app and
        // delivered to a fresh service instance as start id 1.
        val service = Robolectric.buildService(KsystemService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The service handles the command on its own looper, reached here by reflection. Idling
        // that looper runs the queued job now, so the bytes are in the sink before it is read.
        shadowOf(ReflectionHelpers.getField<Looper>(service, "mServiceLooper")).idle()
        val sink = shadowOf(socket()).outputStreamSink
        // available() gives the number of bytes written, so the array is sized to take all of them
        // in one read.
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    private fun printedOn(mac: String, text: String) {
        assertArrayEquals(text.toByteArray() + LF_CUT_AND_INIT, printed())
        // The service's log line names the MAC it connected to, which proves the printer that was
        // used and not just the bytes.
        assertTrue(ShadowLog.getLogsForTag("KsystemService").any { it.msg.startsWith("printer:$mac,") })
    }

    private fun settings(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /** Picks the entry at [index] in the dropdown's spinner, as a tap does. */
    private fun choose(settings: SettingsActivity, index: Int) {
        fun spinner(view: View): Spinner? = view as? Spinner
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { spinner(group.getChildAt(it)) } }
        spinner(settings.window.decorView)!!.setSelection(index)
        // Selection listeners are posted to the main looper, so it is idled before the preference
        // and printerAddress are checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `ctk2 prints the decoded text on the saved printer and finishes`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        // The browser finishes at once after handing the job on, and does not wait for the print.
        assertTrue(open("ksystem://ctk2", "Struk 42\n").isFinishing)
        printedOn(MAC_A, "Struk 42\n")
    }

    @Test
    fun `ctk2 without param1 prints the default text`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        open("ksystem://ctk2")
        // With no param1 extra, the default text is printed.
        printedOn(MAC_A, "Kclient v3.0\n")
    }

    @Test
    fun `ctk2 from a plain link without any extras prints the default text`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        // No EXTRA_APPLICATION_ID and no param1: the job still runs and prints the default text.
        Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ksystem://ctk2"))).setup()
        printedOn(MAC_A, "Kclient v3.0\n")
    }

    @Test
    fun `ctk is not supported, other hosts finish and intents without data are ignored`() {
        assertTrue(open("ksystem://ctk").isFinishing)
        assertEquals("Versi mobile belum mendukung cetak PDF", ShadowToast.getTextOfLatestToast())
        assertTrue(open("ksystem://lain").isFinishing)
        // An intent with no data neither finishes the activity nor starts a service.
        assertFalse(Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get().isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `Bluetooth off asks to enable it until it is on, then prints the held job`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        shadowOf(adapter).setEnabled(false)
        val browser = open("ksystem://ctk2", "Setelah Bluetooth\n")
        val request = shadowOf(browser).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(MainActivity.REQUEST.ENABLE_BT.ordinal, request.requestCode)

        // Cancelling does not give up: the browser asks again and stays open.
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val again = shadowOf(browser).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.intent.action)
        assertFalse(browser.isFinishing)

        shadowOf(adapter).setEnabled(true)
        // Once the adapter is on and the result is OK, the job held across both requests is
        // printed and the browser finishes.
        shadowOf(browser).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertTrue(browser.isFinishing)
        printedOn(MAC_A, "Setelah Bluetooth\n")
    }

    @Test
    fun `no printer opens the settings, and leaving them without one gives up`() {
        // With no bonded printers, no choice is possible, so leaving the settings returns without
        // a printer.
        shadowOf(adapter).setBondedDevices(emptySet())
        val browser = open("ksystem://ctk2", "Tanpa printer\n")
        val request = shadowOf(browser).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)
        assertEquals(MainActivity.REQUEST.SETTINGS.ordinal, request.requestCode)
        val settings = settings(request.intent)
        settings.onBackPressed()

        // The browser gets whatever result and data the settings screen set when it closed.
        shadowOf(browser).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals("Coba lagi setelah Bluetooth dan Printer sudah dikonfigurasi", ShadowToast.getTextOfLatestToast())
        assertTrue(browser.isFinishing)
        // Giving up starts no service, so nothing is printed.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `choosing a printer in the settings resumes the held job on it`() {
        // No saved MAC, but setUp bonded two printers, so the settings screen opens and a choice
        // can be made there.
        val browser = open("ksystem://ctk2", "Setelah pilih printer\n")
        val request = shadowOf(browser).nextStartedActivityForResult
        val settings = settings(request.intent)
        // Index 1 is Printer B, so the print that follows must log MAC_B.
        choose(settings, 1)
        settings.onBackPressed()

        shadowOf(browser).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertTrue(browser.isFinishing)
        printedOn(MAC_B, "Setelah pilih printer\n")
    }

    @Test
    fun `settings list the bonded printers, show the saved one and take a new choice`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        val settings = settings()
        val preference = (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat)
            .findPreference("bt_printer_mac") as DropDownPreference
        // The entries are the names of the bonded devices and the entry values are their MACs, in
        // bonding order.
        assertArrayEquals(arrayOf<CharSequence>("Printer A", "Printer B"), preference.entries)
        assertArrayEquals(arrayOf<CharSequence>(MAC_A, MAC_B), preference.entryValues)
        // The summary shows the saved MAC, not the printer name.
        assertEquals(MAC_A, preference.summary)

        choose(settings, 1)
        assertEquals(MAC_B, preference.summary)
        // A new choice is written both to the preference and to MainActivity.printerAddress.
        assertEquals(MAC_B, prefs.getString("bt_printer_mac", ""))
        assertEquals(MAC_B, MainActivity.printerAddress)
    }

    @Test
    fun `a printer that cannot be reached shows the print error`() {
        prefs.edit().putString("bt_printer_mac", MAC_A).commit()
        open("ksystem://ctk2", "Gagal\n")
        // The socket is closed first, and the test expects the service's write to fail with the
        // IOException that the log check below looks for.
        socket().close()
        // A failed print leaves the sink empty and shows the print_error toast.
        assertEquals(0, printed().size)
        assertEquals(app.getString(R.string.print_error), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("KsystemService").any { it.msg.startsWith("BT_PRINT: java.io.IOException") })
    }
}
