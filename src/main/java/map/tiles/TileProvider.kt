/*
 * Common contract for tile sources: callers set listener and call requestTile, implementations
 * report each tile and the end of a batch through TileListener, and close releases their
 * resources.
 */
package map.tiles

import java.io.Closeable

abstract class TileProvider : Closeable {
    var listener: TileListener? = null
    internal abstract fun requestTile(x: Int, y: Int, z: Int)
    internal abstract fun onTileFetched(x: Int, y: Int, z: Int, data: ByteArray)
    abstract fun onLoadFinished()
    abstract val maxZoom: Int

    interface TileListener {
        fun onTileReady(x: Int, y: Int, z: Int, data: ByteArray)
        fun onLoadFinished()
    }
}
