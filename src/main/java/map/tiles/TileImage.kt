/*
 * Holds the encoded bytes of one tile with its pixel width and height; providers compare it with
 * the shared empty tile to detect a cache miss.
 */
package map.tiles

/**
 * Class for storing Tile Image bytes and information of Image size.
 */
class TileImage {
    val data: ByteArray?
    private val width: Int
    private val height: Int

    constructor(width: Int, height: Int, data: ByteArray?) {
        this.width = width
        this.height = height
        this.data = data
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is TileImage) return false

        if (width != o.width) return false
        if (height != o.height) return false
        // Byte arrays are compared by reference, so two images with arrays are equal only when
        // they share the same array instance.
        if (data != o.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Tile(SizeX=" + width + ", SizeY=" + height + ", data=" + data
            .contentToString() + ")"
    }
}
