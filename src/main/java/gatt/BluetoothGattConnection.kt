/*
 * Runs a BLE serial link as a chain of callbacks. connect opens the GATT client, and once
 * connected an MTU request is made. Service discovery then picks the first known serial service,
 * and enabling notifications on its notify characteristic makes the device ready. Outgoing bytes
 * are cut into payload-sized chunks in writeQueue, and only one write is in flight at a time; each
 * onCharacteristicWrite frees the slot and sends the next chunk. closeGatt resets the client, the
 * write characteristic and the queue, so anything still queued before a reconnect is dropped.
 */
package gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.util.LinkedList
import java.util.UUID

/**
 * Bluetooth LE serial link: the receiver's UART-style GATT service (Nordic UART, u-blox SPS or
 * the HM-10 FFE0 service), notifications for received bytes and one write at a time for sent
 * ones. The device counts as ready once notifications are enabled.
 */
class BluetoothGattConnection(private val context: Context, private val callback: BluetoothConnectionCallback) {
    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private val writeQueue = LinkedList<ByteArray>()
    /**
     * True while a characteristic write is outstanding; it is read and changed only under
     * writeQueue's lock, together with the queue.
     */
    private var writing = false
    /**
     * Bytes per write are the ATT MTU less 3 bytes of ATT header. That gives 20 until onMtuChanged
     * reports more; a granted 512 gives 509.
     */
    private var payloadSize = DEFAULT_MTU - 3

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onStatusMessage("Connected, discovering services")
                // When the MTU request is accepted, discovery waits for onMtuChanged. Otherwise,
                // on older platforms or when the request is refused, discovery starts here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && g.requestMtu(MAX_MTU)) return
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared only when it still holds this same client, so a newer
                // connection stored there is left alone.
                g.close()
                if (gatt == g) gatt = null
                callback.onDeviceDisconnected()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // A failed MTU exchange keeps the previous payload size, and discovery starts in both
            // cases.
            if (status == BluetoothGatt.GATT_SUCCESS) payloadSize = mtu - 3
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // A failed discovery is handled like a device with no serial service: the link is
            // closed and onServiceDisconnected is reported.
            val pair = if (status == BluetoothGatt.GATT_SUCCESS) findSerialCharacteristics(g) else null
            if (pair == null) {
                callback.onStatusMessage("No serial service on the device")
                closeGatt()
                callback.onServiceDisconnected()
                return
            }
            val (rx, tx) = pair
            txCharacteristic = tx
            // Local notification delivery is turned on first. Readiness then waits for the CCCD
            // write in onDescriptorWrite, unless the characteristic has no CCCD.
            g.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(CCCD_UUID)
            if (cccd == null) {
                ready(g)
                return
            }
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Ready is reported whatever the write status was.
            if (descriptor.uuid == CCCD_UUID) ready(g)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The listener gets its own copy of the bytes.
            characteristic.value?.let { callback.onDataReceived(it.copyOf()) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Every write completion, whatever its status, frees the slot and moves on to the next
            // chunk.
            synchronized(writeQueue) {
                writing = false
            }
            writeNext()
        }
    }

    /**
     * Finds the Bluetooth adapter; reports onBluetoothUnsupported when there is no LE support.
     */
    fun initialize() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        adapter = manager?.adapter
        // Without LE support the adapter is cleared, so a later connect throws.
        if (adapter == null || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            adapter = null
            callback.onBluetoothUnsupported()
        }
    }

    @Throws(IOException::class)
    fun connect(device: BluetoothDevice) {
        if (adapter == null) throw IOException("Bluetooth LE is not available")
        // Any previous link is closed first, which also empties the send queue.
        closeGatt()
        callback.onStatusMessage("Connecting to ${device.address}")
        try {
            gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the LE transport is forced, so a dual-mode device is not reached
                // over classic Bluetooth.
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                device.connectGatt(context, false, gattCallback)
            }
        } catch (e: SecurityException) {
            // A missing Bluetooth permission reaches the caller as an IOException.
            throw IOException(e)
        }
        if (gatt == null) throw IOException("Cannot connect to ${device.address}")
    }

    /**
     * Closes the link without a disconnect callback.
     */
    fun disconnect() {
        closeGatt()
    }

    /**
     * Sends one command line; CRLF is added here.
     */
    fun sendMessage(message: String) {
        write("$message\r\n".toByteArray())
    }

    /**
     * Splits the data into pieces that fit one write and sends them in order.
     */
    fun write(data: ByteArray) {
        // For example, with a payload size of 20, 45 bytes become chunks of 20, 20 and 5. The
        // chunks are copies, and an empty array queues nothing.
        synchronized(writeQueue) {
            var offset = 0
            while (offset < data.size) {
                val end = minOf(offset + payloadSize, data.size)
                writeQueue.add(data.copyOfRange(offset, end))
                offset = end
            }
        }
        // A send starts here only when no write is outstanding; otherwise the chunks wait for
        // onCharacteristicWrite.
        writeNext()
    }

    private fun writeNext() {
        // Until the link is ready there is no client or no write characteristic, so chunks stay
        // queued; ready() starts sending them.
        val g = gatt ?: return
        val tx = txCharacteristic ?: return
        val chunk = synchronized(writeQueue) {
            // Taking the slot and the chunk under one lock stops two threads from both starting a
            // write.
            if (writing || writeQueue.isEmpty()) return
            writing = true
            writeQueue.removeFirst()
        }
        tx.value = chunk
        // When the stack refuses the write, no completion callback will continue the chain, so the
        // whole queue is dropped.
        if (!g.writeCharacteristic(tx)) {
            synchronized(writeQueue) {
                writing = false
                writeQueue.clear()
            }
            callback.onStatusMessage("Write failed")
        }
    }

    private fun ready(g: BluetoothGatt) {
        callback.onStatusMessage("Ready")
        callback.onDeviceReady(g.device.name, g.device.address)
        // Sends whatever was queued while the link was being set up.
        writeNext()
    }

    /**
     * Used both by disconnect and before each connect. Clearing txCharacteristic keeps writeNext
     * idle until the next ready.
     */
    private fun closeGatt() {
        gatt?.let {
            try {
                it.disconnect()
                it.close()
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        gatt = null
        txCharacteristic = null
        synchronized(writeQueue) {
            writeQueue.clear()
            writing = false
        }
    }

    /**
     * The characteristic the device notifies on and the one it is written to, or null when the
     * device has none of the known serial services.
     */
    private fun findSerialCharacteristics(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
        // Services are tried in list order, and the first one with both characteristics wins.
        for ((service, rxUuid, txUuid) in SERIAL_SERVICES) {
            val s = g.getService(service) ?: continue
            val rx = s.getCharacteristic(rxUuid) ?: continue
            val tx = s.getCharacteristic(txUuid) ?: continue
            // A characteristic that allows writes without response is written that way; otherwise
            // acknowledged writes are used.
            tx.writeType = if (tx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            return Pair(rx, tx)
        }
        return null
    }

    companion object {
        private const val DEFAULT_MTU = 23
        /**
         * The MTU asked for after connecting; the device may grant less, and onMtuChanged takes
         * the payload size from what it grants.
         */
        private const val MAX_MTU = 512
        /**
         * The standard Client Characteristic Configuration descriptor.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // service, notify characteristic, write characteristic
        private val SERIAL_SERVICES = listOf(
            Triple(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
            ),
            Triple(
                UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701"),
                UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703"),
                UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703")
            ),
            Triple(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
            )
        )
    }
}
