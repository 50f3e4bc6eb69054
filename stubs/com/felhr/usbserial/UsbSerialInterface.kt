// Stand-in for the felHR85 UsbSerial library's serial port interface (com.felhr.usbserial.UsbSerialInterface).
package com.felhr.usbserial

/**
 * Fewer members than the library's interface, which also has data-bit, parity and sync calls.
 */
interface UsbSerialInterface {
    fun open(): Boolean
    fun write(buffer: ByteArray)
    fun read(callback: UsbReadCallback)
    fun close()
    fun setBaudRate(baudRate: Int)

    interface UsbReadCallback {
        fun onReceivedData(data: ByteArray)
    }
}
