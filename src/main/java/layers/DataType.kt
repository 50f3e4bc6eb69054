package layers

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts little-endian byte arrays, as ByteReader hands them over, into numbers.
 */
object DataType {
    private fun buffer(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Reads the first 8 bytes; a shorter array throws BufferUnderflowException.
     */
    fun bytesToDouble(b: ByteArray): Double = buffer(b).double

    fun bytesToInt(b: ByteArray): Int = buffer(b).int

    fun bytesToLong(b: ByteArray): Long = buffer(b).long

    /**
     * Example: bytes FF FF FF FF give 4294967295 instead of -1.
     */
    fun bytesToUnsignedInt(b: ByteArray): Long = buffer(b).int.toLong() and 0xFFFFFFFFL
}
