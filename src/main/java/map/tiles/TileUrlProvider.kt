package map.tiles

import app.util.preferences
import java.net.URL

/**
 * Builds the request URL for a tile; tileWidth and tileHeight give the requested image size.
 */
internal abstract class TileUrlProvider(val tileWidth: Int, val tileHeight: Int) {
    abstract fun buildUrl(x: Int, y: Int, z: Int): URL?
}

/**
 * A base map's tile address; the "pref_tile_server" setting (scheme, host and port) takes the place of the map
 * provider's server.
 */
internal fun baseMapUrl(url: String): String {
    val server = preferences.getString("pref_tile_server", "").orEmpty().trimEnd('/')
    return if (server.isEmpty()) url else server + URL(url).file
}
