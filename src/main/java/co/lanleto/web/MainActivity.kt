package co.lanleto.web

import java.util.UUID

/**
 * Holds what BrowserActivity, SettingsActivity and KsystemService share. It is no screen of its own.
 */
class MainActivity {
    companion object {
        /** MAC of the chosen printer; empty while none is chosen. */
        var printerAddress = ""
        /** Serial port profile, which Bluetooth thermal printers speak. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /** Request codes of BrowserActivity's startActivityForResult, by ordinal. */
    enum class REQUEST { ENABLE_BT, SETTINGS }
}
