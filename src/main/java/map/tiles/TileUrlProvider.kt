package map.tiles

import java.net.URL

/**
 * Builds the request URL for a tile; tileWidth and tileHeight give the requested image size.
 */
internal abstract class TileUrlProvider(val tileWidth: Int, val tileHeight: Int) {
    abstract fun buildUrl(x: Int, y: Int, z: Int): URL?
}
