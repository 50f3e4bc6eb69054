/*
 * Serializes numbers into a growable byte list by encoding them into a fixed-size temporary array
 * with ByteBuffer and then appending those bytes one at a time. The byte order defaults to
 * little-endian but can be chosen for each call. The receiver-style extensions only forward to the
 * matching list-taking function, so both call styles produce the same bytes.
 */
package app.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ByteEncoder {
    /**
     * Appends exactly 4 bytes in the requested order; for example, value 1 gives 01 00 00 00 in
     * little-endian and 00 00 00 01 in big-endian.
     */
    fun appendInt(bytes: ArrayList<Byte>, value: Int, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
        val buffer = ByteArray(4)
        ByteBuffer.wrap(buffer).order(order).putInt(value)
        for (i in 0 until 4) {
            bytes.add(buffer[i])
        }
    }

    /**
     * Appends the 8 bytes of the IEEE 754 bit pattern, so NaN and infinities are written like any
     * other value.
     */
    fun appendDouble(bytes: ArrayList<Byte>, value: Double, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
        val buffer = ByteArray(8)
        ByteBuffer.wrap(buffer).order(order).putDouble(value)
        for (i in 0 until 8) {
            bytes.add(buffer[i])
        }
    }

    fun appendLong(bytes: ArrayList<Byte>, value: Long, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) {
        val buffer = ByteArray(8)
        ByteBuffer.wrap(buffer).order(order).putLong(value)
        for (i in 0 until 8) {
            bytes.add(buffer[i])
        }
    }

    /**
     * A distinct JVM name is required because the extension compiles to the same JVM signature as
     * the list-taking appendInt, with the receiver as its first parameter.
     */
    @JvmName("appendIntTo")
    fun ArrayList<Byte>.appendInt(value: Int, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) = appendInt(this, value, order)

    @JvmName("appendDoubleTo")
    fun ArrayList<Byte>.appendDouble(value: Double, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) = appendDouble(this, value, order)

    @JvmName("appendLongTo")
    fun ArrayList<Byte>.appendLong(value: Long, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) = appendLong(this, value, order)
}
