/*
 * Adapts a USB serial link to GnssConnection and forwards serial callbacks to whatever listener is
 * set when each event fires. Errors while opening go to onError instead of being thrown, and each
 * outgoing text line gets a newline appended.
 */
package app.gnss

import np.com.softwel.nwash_cu.App

class UsbInstrumentConnection(dev: UsbDeviceInterface, baudRate: Int) : GnssConnection {
    /**
     * Set once from displayName at construction, whereas address is read from the device on every
     * access.
     */
    override val name: String
    override val address: String
        get() = device.device.deviceName
    /**
     * Read at the moment of each callback, so it can be set or replaced after construction; with a
     * null listener, events are dropped.
     */
    override var listener: GnssDataListener? = null

    val device: UsbDeviceInterface
    val serial: UsbSerialConnection

    init {
        device = dev
        // Built from the app context and the baud rate; the device is passed in only when the link
        // is opened.
        serial = UsbSerialConnection(App.Companion.getContext(), baudRate)
        name = device.displayName
        // onConnected fires when USB permission is granted, not when connect returns.
        serial.setOnPermissionGranted {
            if (listener != null) {
                listener!!.onConnected()
            }
        }
        serial.setOnDetached {
            if (listener != null) {
                listener!!.onDisconnected()
            }
        }
        serial.setOnData { data ->
            if (listener != null) {
                listener!!.onData(data)
            }
        }
    }

    override fun disconnect() {
        serial.close()
    }

    /**
     * Never throws even though the interface declares IOException; any failure is logged and
     * reported through onError.
     */
    override fun connect() {
        try {
            serial.open(device)
        } catch (e: Exception) {
            e.printStackTrace()
            if (listener != null) {
                listener!!.onError(e)
            }
        }
    }

    override fun sendLine(msg: String) {
        // Appends one newline, so a message x goes out as x followed by \n.
        serial.writeString("$msg\n")
    }

    override fun write(data: ByteArray) {
        serial.write(data)
    }
}
