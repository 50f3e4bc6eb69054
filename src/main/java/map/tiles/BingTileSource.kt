/*
 * Builds the Bing tile URL: the tile coordinates become a quadkey that is placed in the road or
 * aerial path and passed through baseMapUrl.
 */
package map.tiles

import java.net.MalformedURLException
import java.net.URL

/**
 * TileUrlProvider for Bing Maps (roads & satellite).
 */
internal class BingTileSource(private val mapType: BingMapType, width: Int, height: Int) :
    TileUrlProvider(width, height) {

    override fun buildUrl(x: Int, y: Int, z: Int): URL? {
        // Each zoom level adds one digit from the x and y bits, e.g. x=3, y=5, z=3 gives "213".
        val quadKey = BingOfflineProvider.BingTileKeys.quadKey(x, y, z)

        val urlStr = when (mapType) {
            BingMapType.ROAD -> "http://ecn.t3.tiles.virtualearth.net/tiles/r$quadKey.jpeg?g=1"
            BingMapType.AERIAL -> "http://ecn.t3.tiles.virtualearth.net/tiles/a$quadKey.jpeg?g=1"
        }

        // A string that cannot be parsed yields null instead of an exception.
        return try {
            URL(baseMapUrl(urlStr))
        } catch (e: MalformedURLException) {
            null
        }
    }
}
