package layers

import java.nio.ByteOrder

/**
 * Reads data from a byte array.
 *
 */
class ByteReader(private val data: ByteArray) {
    var position = 0

    /**
     * Read bytes starting at a given position
     *
     * @param start    The start byte
     * @param length   The number of bytes to read
     * @param incrementPosition   If true update the position
     */
    private fun readBytes(start: Int, length: Int, incrementPosition: Boolean): ByteArray {
        val result = ByteArray(length)
        // When the read runs past the end, only the available bytes are copied and the rest stay
        // zero. The position still advances by the full length, which can move it beyond
        // data.size.
        if (start + length > data.size) {
            System.arraycopy(data, start, result, 0, data.size - start)
        } else {
            System.arraycopy(data, start, result, 0, length)
        }
        if (incrementPosition) position += length
        return result
    }

    /**
     * Reads one byte from the buffer at the current position
     *
     * @param incrementPosition. Optionally increment the read position
     */
    fun readByte(incrementPosition: Boolean = true): Byte {
        // This indexes the array directly, so reading at or past the end throws instead of
        // returning zero.
        val result = data[position]
        if (incrementPosition) position++
        return result
    }

    /**
     * Read double from buffer
     *
     * @param order         byte order (default is little endian)
     * @param incrementPosition. Optionally increment the read position
     */
    fun readDouble(order: ByteOrder = ByteOrder.LITTLE_ENDIAN, incrementPosition: Boolean = true): Double {
        // The bytes are reversed for big endian so DataType always receives little-endian order.
        val dir = if (order == ByteOrder.BIG_ENDIAN) readBytes(position, 8, incrementPosition).reversedArray()
            else readBytes(position, 8, incrementPosition)
        return DataType.bytesToDouble(dir)
    }

    /**
     * Read Integer from buffer
     *
     * @param order         byte order (default is little endian)
     * @param incrementPosition. Optionally increment the read position
     */
    fun readInt(order: ByteOrder = ByteOrder.LITTLE_ENDIAN, incrementPosition: Boolean = true ): Int {
        val dir = if (order == ByteOrder.BIG_ENDIAN) readBytes(position, 4, incrementPosition).reversedArray()
                  else readBytes(position, 4, incrementPosition)
        return DataType.bytesToInt(dir)
    }

    /**
     * Read Long from buffer
     *
     * @param order         byte order (default is little endian)
     * @param incrementPosition. Optionally increment the read position
     */
    fun readLong(order: ByteOrder = ByteOrder.LITTLE_ENDIAN, incrementPosition: Boolean = true): Long {
        val dir = if (order == ByteOrder.BIG_ENDIAN) readBytes(position, 8, incrementPosition).reversedArray()
                  else readBytes(position, 8, incrementPosition)
        return DataType.bytesToLong(dir)
    }

    /**
     * Read unsigned integer from buffer
     *
     * @param order         byte order (default is little endian)
     * @param incrementPosition. Optionally increment the read position
     */
    fun readUnsignedInt(order: ByteOrder = ByteOrder.LITTLE_ENDIAN, incrementPosition: Boolean = true): Long {
        val dir = if (order == ByteOrder.BIG_ENDIAN) readBytes(position, 4, incrementPosition).reversedArray()
                  else readBytes(position, 4, incrementPosition)
        // The four bytes are returned as a Long so values above Int.MAX_VALUE keep their unsigned
        // magnitude.
        return DataType.bytesToUnsignedInt(dir)
    }

    /**
     * Returns true if the reader is at the end of the buffer.
     */
    fun isAtEnd(): Boolean {
        // The check uses >= because a short read or skip can push the position past the end.
        return position >= data.size
    }

    /**
     * Increments the reader position.
     *
     * @param pos the number of elements to skip
     */
    fun skip(pos: Int) {
        position += pos
    }
}
