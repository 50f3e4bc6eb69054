/*
 * Keeps one USB serial link to a receiver open and reports its bytes. open() records the target,
 * registers one receiver for the permission answer and for detach, then either opens the port at
 * once or asks for permission so that the broadcast opens it later. openPort builds the serial
 * device on the chosen interface, sets the baud rate and starts the read callback that feeds
 * onData; only then does it store the port and fire onPermissionGranted. release() closes the port
 * and unregisters the receiver without any callback. It runs at the start of open and on failure,
 * refusal and detach, and close() adds onDetached only when a port had been open.
 */
package app.gnss

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface
import java.io.IOException

/**
 * A USB serial port: asks for the USB permission when needed, opens the port at the given baud
 * rate and reports received bytes. onPermissionGranted fires once the port is open; onDetached
 * when the device goes away, the permission is refused or an open port is closed.
 */
class UsbSerialConnection(private val context: Context, private val baudRate: Int) {
    /**
     * The callbacks default to no-ops, and each setter simply replaces the one in use.
     */
    private var onPermissionGranted: () -> Unit = {}
    private var onDetached: () -> Unit = {}
    private var onData: (ByteArray) -> Unit = {}

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var target: UsbDeviceInterface? = null
    private var connection: UsbDeviceConnection? = null
    private var port: UsbSerialDevice? = null
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // Broadcasts that arrive before any open are ignored. A broadcast naming another
            // device is dropped, while one carrying no device extra still applies to the current
            // target.
            val current = target?.device ?: return
            if (device != null && device.deviceName != current.deviceName) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        try {
                            // An open that fails after the permission is granted ends the same way
                            // as a refusal: the link is released and onDetached fires.
                            openPort()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            release()
                            onDetached()
                        }
                    } else {
                        release()
                        onDetached()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    release()
                    onDetached()
                }
            }
        }
    }

    fun setOnPermissionGranted(callback: () -> Unit) {
        onPermissionGranted = callback
    }

    fun setOnDetached(callback: () -> Unit) {
        onDetached = callback
    }

    fun setOnData(callback: (ByteArray) -> Unit) {
        onData = callback
    }

    /**
     * Opens the port now if the permission is already held; otherwise asks for it and opens the
     * port once it is granted.
     */
    @Throws(IOException::class)
    fun open(device: UsbDeviceInterface) {
        // Any earlier port and receiver are dropped first, so a second open switches device
        // instead of holding the first one.
        release()
        target = device
        // The receiver is registered before the permission request so that it is already listening
        // for the answer, and it also catches a detach while the request waits.
        registerReceiver()
        if (usbManager.hasPermission(device.device)) {
            openPort()
        } else {
            // From Android 12 a PendingIntent must state its mutability, and a mutable one lets
            // the system add the device and granted extras that the receiver reads.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The package is set so that the permission broadcast goes only to this app, which
            // matches the not-exported receiver.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            usbManager.requestPermission(device.device, PendingIntent.getBroadcast(context, 0, intent, flags))
        }
    }

    fun close() {
        // This is read before release clears the port, so closing while a permission request is
        // still pending fires no onDetached.
        val wasOpen = port != null
        release()
        if (wasOpen) onDetached()
    }

    fun writeString(text: String) {
        write(text.toByteArray())
    }

    fun write(data: ByteArray) {
        // Writes made while no port is open do nothing.
        port?.write(data)
    }

    @Throws(IOException::class)
    private fun openPort() {
        val device = target ?: return
        // openDevice gives null when the device cannot be opened, and that becomes an IOException
        // naming the device.
        val conn = usbManager.openDevice(device.device) ?: throw IOException("Cannot open ${device.displayName}")
        val serial = UsbSerialDevice.createUsbSerialDevice(device.device, conn, device.interfaceIndex)
        // On failure the raw connection is closed before throwing, and port and connection stay
        // null.
        if (serial == null || !serial.open()) {
            conn.close()
            throw IOException("Cannot open a serial port on ${device.displayName}")
        }
        serial.setBaudRate(baudRate)
        // Each received chunk is passed to onData as it comes, with no framing or buffering.
        serial.read(object : UsbSerialInterface.UsbReadCallback {
            override fun onReceivedData(data: ByteArray) {
                onData(data)
            }
        })
        // The fields are set only once the port is fully set up, so a failure above leaves port
        // null and close() treats the link as never opened.
        connection = conn
        port = serial
        onPermissionGranted()
    }

    private fun registerReceiver() {
        // The flag keeps repeated opens from registering the same receiver twice.
        if (receiverRegistered) return
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13 a receiver registered at runtime must declare whether it is exported. A
        // not-exported one still gets the system detach broadcast and this app's own permission
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * Closes the port and stops listening, without any callback.
     */
    private fun release() {
        port?.close()
        port = null
        connection = null
        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is caught so that release always finishes and the flag is reset.
            try {
                context.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            receiverRegistered = false
        }
    }

    companion object {
        // Same action the connection panel listens to.
        private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    }
}
