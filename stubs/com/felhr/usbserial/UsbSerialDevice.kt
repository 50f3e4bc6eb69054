// Stand-in for the felHR85 UsbSerial library's serial device (com.felhr.usbserial.UsbSerialDevice), over Android's UsbDeviceConnection transfers and UsbRequest reads.
package com.felhr.usbserial

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import com.felhr.deviceids.CH34xIds
import com.felhr.deviceids.CP210xIds
import com.felhr.deviceids.FTDISioIds
import com.felhr.deviceids.PL2303Ids
import java.nio.ByteBuffer

/**
 * One serial port of a USB device, 8 data bits, no parity, 1 stop bit. Received bytes are read
 * with queued USB requests, as the library does, and passed to the read callback from a reader
 * thread.
 */
abstract class UsbSerialDevice(
    protected val device: UsbDevice,
    protected val connection: UsbDeviceConnection,
    protected val usbInterface: UsbInterface
) : UsbSerialInterface {
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    private var callback: UsbSerialInterface.UsbReadCallback? = null
    private var request: UsbRequest? = null
    @Volatile
    private var reading = false
    private var readerThread: Thread? = null

    protected abstract fun configure(): Boolean

    protected abstract fun applyBaudRate(baudRate: Int)

    protected open fun release() {}

    /**
     * Strips whatever the chip adds to the payload of one received transfer.
     */
    protected open fun payload(buffer: ByteArray, length: Int, packetSize: Int): ByteArray =
        buffer.copyOf(length)

    override fun open(): Boolean {
        if (!connection.claimInterface(usbInterface, true)) return false
        for (i in 0 until usbInterface.endpointCount) {
            val ep = usbInterface.getEndpoint(i)
            if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (ep.direction == UsbConstants.USB_DIR_IN) inEndpoint = ep else outEndpoint = ep
        }
        if (inEndpoint == null || outEndpoint == null) {
            connection.releaseInterface(usbInterface)
            return false
        }
        if (!configure()) {
            connection.releaseInterface(usbInterface)
            return false
        }
        startReader()
        return true
    }

    override fun setBaudRate(baudRate: Int) {
        applyBaudRate(baudRate)
    }

    override fun read(callback: UsbSerialInterface.UsbReadCallback) {
        this.callback = callback
    }

    /**
     * Sends on the calling thread and drops the rest after a failed or empty transfer, unlike the
     * library, which queues writes for its own write thread.
     */
    override fun write(buffer: ByteArray) {
        val ep = outEndpoint ?: return
        var offset = 0
        while (offset < buffer.size) {
            val chunk = minOf(ep.maxPacketSize * 64, buffer.size - offset)
            val sent = connection.bulkTransfer(ep, buffer, offset, chunk, WRITE_TIMEOUT)
            if (sent <= 0) return
            offset += sent
        }
    }

    override fun close() {
        reading = false
        request?.cancel()
        request?.close()
        request = null
        readerThread?.join(READ_TIMEOUT * 2L)
        readerThread = null
        release()
        connection.releaseInterface(usbInterface)
        connection.close()
    }

    private fun startReader() {
        val ep = inEndpoint ?: return
        val req = UsbRequest()
        if (!req.initialize(connection, ep)) return
        request = req
        reading = true
        readerThread = Thread {
            val buffer = ByteBuffer.allocate(maxOf(ep.maxPacketSize, 64))
            while (reading) {
                buffer.clear()
                if (!req.queue(buffer)) break
                val done = connection.requestWait() ?: break
                if (done !== req || buffer.position() == 0) continue
                val data = payload(buffer.array(), buffer.position(), ep.maxPacketSize)
                if (data.isNotEmpty()) callback?.onReceivedData(data)
            }
        }.apply { start() }
    }

    /**
     * Host-to-device control request without data, or with [data] when given.
     */
    protected fun controlOut(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray? = null): Int =
        connection.controlTransfer(requestType, request, value, index, data, data?.size ?: 0, CONTROL_TIMEOUT)

    protected fun controlIn(requestType: Int, request: Int, value: Int, index: Int, length: Int): Int =
        connection.controlTransfer(requestType, request, value, index, ByteArray(length), length, CONTROL_TIMEOUT)

    /**
     * CDC SET_LINE_CODING for 8N1 at [baudRate], as CDC ACM and PL2303 take it.
     */
    protected fun lineCoding(baudRate: Int): ByteArray = byteArrayOf(
        (baudRate and 0xFF).toByte(),
        (baudRate shr 8 and 0xFF).toByte(),
        (baudRate shr 16 and 0xFF).toByte(),
        (baudRate shr 24 and 0xFF).toByte(),
        0, 0, 8
    )

    companion object {
        private const val READ_TIMEOUT = 100
        private const val WRITE_TIMEOUT = 1000
        private const val CONTROL_TIMEOUT = 1000

        /**
         * A CDC device has at least one CDC data interface.
         */
        fun isCdcDevice(device: UsbDevice): Boolean {
            for (i in 0 until device.interfaceCount) {
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) return true
            }
            return false
        }

        /**
         * Picks the driver by the chip's vendor and product ids. [iface] is the interface index,
         * or -1 for the device's default serial interface. Returns null for unknown devices.
         */
        fun createUsbSerialDevice(device: UsbDevice, connection: UsbDeviceConnection, iface: Int): UsbSerialDevice? {
            val vid = device.vendorId
            val pid = device.productId
            val index = if (iface < 0) 0 else iface
            if (device.interfaceCount == 0) return null
            return when {
                FTDISioIds.isDeviceSupported(device) -> FtdiSerialDevice(device, connection, device.getInterface(index), index)
                CP210xIds.isDeviceSupported(vid, pid) -> Cp210xSerialDevice(device, connection, device.getInterface(index))
                PL2303Ids.isDeviceSupported(vid, pid) -> Pl2303SerialDevice(device, connection, device.getInterface(index))
                CH34xIds.isDeviceSupported(vid, pid) -> Ch34xSerialDevice(device, connection, device.getInterface(index))
                isCdcDevice(device) -> {
                    val data = if (iface >= 0) device.getInterface(iface) else
                        (0 until device.interfaceCount).map { device.getInterface(it) }
                            .first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                    CdcSerialDevice(device, connection, data)
                }
                else -> null
            }
        }
    }
}

/**
 * CDC ACM: line coding and control line state go to the communication interface that precedes
 * the data interface.
 */
private class CdcSerialDevice(device: UsbDevice, connection: UsbDeviceConnection, dataInterface: UsbInterface) :
    UsbSerialDevice(device, connection, dataInterface) {

    private val controlIndex: Int = (0 until device.interfaceCount).map { device.getInterface(it) }
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.id < dataInterface.id }
        .maxByOrNull { it.id }?.id ?: 0

    override fun configure(): Boolean {
        applyBaudRate(9600)
        // DTR and RTS on
        controlOut(0x21, 0x22, 0x0003, controlIndex)
        return true
    }

    override fun applyBaudRate(baudRate: Int) {
        controlOut(0x21, 0x20, 0, controlIndex, lineCoding(baudRate))
    }

    override fun release() {
        controlOut(0x21, 0x22, 0x0000, controlIndex)
    }
}

/**
 * FTDI: every received packet starts with two modem status bytes.
 */
private class FtdiSerialDevice(device: UsbDevice, connection: UsbDeviceConnection, usbInterface: UsbInterface, index: Int) :
    UsbSerialDevice(device, connection, usbInterface) {

    // Multi-port chips address their ports as 1, 2, ...; single-port chips use 0.
    private val port = if (device.interfaceCount > 1) index + 1 else 0

    override fun configure(): Boolean {
        if (controlOut(0x40, 0x00, 0x0000, port) < 0) return false // reset
        controlOut(0x40, 0x04, 0x0008, port) // 8N1
        controlOut(0x40, 0x02, 0x0000, port) // no flow control
        controlOut(0x40, 0x01, 0x0303, port) // DTR and RTS on
        applyBaudRate(9600)
        return true
    }

    override fun applyBaudRate(baudRate: Int) {
        // 3 MHz base clock, divisor in eighths
        val fractions = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)
        val divisor3 = (48_000_000 / 2 + baudRate / 2) / baudRate
        var divisor = (divisor3 shr 3) or (fractions[divisor3 and 7] shl 14)
        if (divisor == 1) divisor = 0 else if (divisor == 0x4001) divisor = 1
        var index = divisor shr 16
        if (port > 0) index = (index shl 8) or port
        controlOut(0x40, 0x03, divisor and 0xFFFF, index)
    }

    override fun payload(buffer: ByteArray, length: Int, packetSize: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream(length)
        var start = 0
        while (start < length) {
            val end = minOf(start + packetSize, length)
            if (end - start > 2) out.write(buffer, start + 2, end - start - 2)
            start = end
        }
        return out.toByteArray()
    }
}

/**
 * Silicon Labs CP210x.
 */
private class Cp210xSerialDevice(device: UsbDevice, connection: UsbDeviceConnection, usbInterface: UsbInterface) :
    UsbSerialDevice(device, connection, usbInterface) {

    private val index = usbInterface.id

    override fun configure(): Boolean {
        if (controlOut(0x41, 0x00, 0x0001, index) < 0) return false // interface enable
        controlOut(0x41, 0x03, 0x0800, index) // 8N1
        controlOut(0x41, 0x07, 0x0303, index) // DTR and RTS on
        applyBaudRate(9600)
        return true
    }

    override fun applyBaudRate(baudRate: Int) {
        val data = byteArrayOf(
            (baudRate and 0xFF).toByte(),
            (baudRate shr 8 and 0xFF).toByte(),
            (baudRate shr 16 and 0xFF).toByte(),
            (baudRate shr 24 and 0xFF).toByte()
        )
        controlOut(0x41, 0x1E, 0, index, data)
    }

    override fun release() {
        controlOut(0x41, 0x00, 0x0000, index) // interface disable
    }
}

/**
 * Prolific PL2303: the vendor start-up sequence, then CDC-style line coding.
 */
private class Pl2303SerialDevice(device: UsbDevice, connection: UsbDeviceConnection, usbInterface: UsbInterface) :
    UsbSerialDevice(device, connection, usbInterface) {

    override fun configure(): Boolean {
        if (controlIn(0xC0, 0x01, 0x8484, 0, 1) < 0) return false
        controlOut(0x40, 0x01, 0x0404, 0)
        controlIn(0xC0, 0x01, 0x8484, 0, 1)
        controlIn(0xC0, 0x01, 0x8383, 0, 1)
        controlIn(0xC0, 0x01, 0x8484, 0, 1)
        controlOut(0x40, 0x01, 0x0404, 1)
        controlIn(0xC0, 0x01, 0x8484, 0, 1)
        controlIn(0xC0, 0x01, 0x8383, 0, 1)
        controlOut(0x40, 0x01, 0x0000, 1)
        controlOut(0x40, 0x01, 0x0001, 0)
        controlOut(0x40, 0x01, 0x0002, 0x44)
        applyBaudRate(9600)
        // DTR and RTS on
        controlOut(0x21, 0x22, 0x0003, 0)
        return true
    }

    override fun applyBaudRate(baudRate: Int) {
        controlOut(0x21, 0x20, 0, 0, lineCoding(baudRate))
    }
}

/**
 * WCH CH340/CH341.
 */
private class Ch34xSerialDevice(device: UsbDevice, connection: UsbDeviceConnection, usbInterface: UsbInterface) :
    UsbSerialDevice(device, connection, usbInterface) {

    override fun configure(): Boolean {
        if (controlOut(0x40, 0xA1, 0, 0) < 0) return false // serial init
        applyBaudRate(9600)
        controlOut(0x40, 0x9A, 0x2518, 0x00C3) // receive and send on, 8N1
        controlOut(0x40, 0xA4, 0x009F, 0) // DTR and RTS on (active low)
        return true
    }

    override fun applyBaudRate(baudRate: Int) {
        var factor = 1_532_620_800L / baudRate
        var divisor = 3
        while (factor > 0xFFF0 && divisor > 0) {
            factor = factor shr 3
            divisor--
        }
        factor = 0x10000 - factor
        // Bit 7 makes the chip pass on data without waiting for a full packet.
        val value = (factor.toInt() and 0xFF00) or divisor or 0x80
        controlOut(0x40, 0x9A, 0x1312, value)
    }
}
