/*
 * Builds OpenStreetMap tile URLs in z/x/y form and rotates over the a, b and c sub-domains from
 * one call to the next.
 */
package map.tiles

import android.util.Log
import java.net.MalformedURLException
import java.net.URL

internal class OsmTileSource(width: Int, height: Int) : TileUrlProvider(width, height) {
    private var nextServerChar = 0
    private var maxServers = 3

    override fun buildUrl(x: Int, y: Int, z: Int): URL? {
        // Rotate sub-domain: a, b, c
        val serverChar = (nextServerChar + 'a'.code).toChar()
        // The counter wraps at maxServers, so successive calls use a, b, c, a and so on; a counter
        // of 2 gives 'c' and resets to 0.
        synchronized(this) { nextServerChar = (nextServerChar + 1) % maxServers }

        val urlStr = "https://$serverChar.tile.openstreetmap.org/$z/$x/$y.png"

        Log.e("OSM", "Request Tile $x,$y,$z: $urlStr")

        try {
            val urlObj = URL(baseMapUrl(urlStr))

            val connection = urlObj.openConnection()
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0"
            )


            return urlObj
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return null
        }
    }
}
