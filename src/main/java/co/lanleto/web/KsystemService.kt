package co.lanleto.web

import android.app.IntentService
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import cn.com.zj.command.sdk.Command
import cn.com.zj.command.sdk.PrinterCommand

import java.io.IOException

/**
 * Keys are prefixed with the package name so they cannot clash with other apps' actions or extras.
 */
const val ACTION_PRINT = "co.lanleto.web.action.PRINT"
const val EXTRA_PARAM1 = "co.lanleto.web.extra.PARAM1"
private const val EXTRA_PARAM2 = "co.lanleto.web.extra.PARAM2"

private val TAG = KsystemService::class.java.simpleName

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class KsystemService : IntentService("KsystemService") {

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. Unknown actions are
     * ignored.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_PRINT -> {
                val param1 = intent.getStringExtra(EXTRA_PARAM1)
                handleActionPrint(param1)
            }
        }
    }

    /**
     * Handle action Print in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionPrint(text: String) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        Log.d(TAG, "printer:${MainActivity.printerAddress}, text:$text")
        val device = bluetoothAdapter.getRemoteDevice(MainActivity.printerAddress)
        try {
            // RFCOMM connection using the serial port profile UUID. connect() blocks, which is
            // acceptable on the service's worker thread.
            // use closes the socket on every path, also when connect or write throws.
            device.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID).use { socket ->
                socket.connect()
                val os = socket.outputStream
                os.write(text.toByteArray(Charsets.UTF_8))
                // The trailing line feed makes the last line print before the cut.
                os.write(Command.LF)
                os.flush()
                // tear off
                os.write(PrinterCommand.POS_Set_Cut(1))
                os.write(PrinterCommand.POS_Set_PrtInit())
                os.flush()
            }
        } catch (e: IOException) {
            Log.e(TAG, "BT_PRINT: $e")
            Toast.makeText(this, getString(R.string.print_error), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Starts this service to perform action Print with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        @JvmStatic
        fun startActionPrint(context: Context, param1: String) {
            // The text travels as a string extra under the package-qualified key.
            val intent = Intent(context, KsystemService::class.java).apply {
                action = ACTION_PRINT
                putExtra(EXTRA_PARAM1, param1)
            }
            context.startService(intent)
        }
    }
}
