package map.tiles

import java.net.MalformedURLException
import java.net.URL

/**
 * TileUrlProvider for Google Maps (hybrid, satellite, map).
 */
internal class GoogleTileSource(private val mapType: GoogleMapType, width: Int, height: Int) :
    TileUrlProvider(width, height) {
    /**
     * This shard index is shared by all calls and changed under a lock; TileDownloadTask
     * instances may call buildUrl from pool threads.
     */
    private var serverShard = 0

    override fun buildUrl(x: Int, y: Int, z: Int): URL? {
        val urlStr = when (mapType) {
            GoogleMapType.MAP -> "https://mts$serverShard.google.com/vt/lyrs=m&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.SATELLITE -> "https://mts$serverShard.google.com/vt/lyrs=s&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.HYBRID -> "https://mts$serverShard.google.com/vt/lyrs=y&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.TERRAIN -> "https://mts$serverShard.google.com/vt/lyrs=t&hl=en&x=$x&y=$y&z=$z"
        }
        // The shard advances after the URL is built, so requests cycle mts0, mts1, mts2, mts3 and
        // back to mts0.
        synchronized(this) { serverShard = (serverShard + 1) % 4 }  // round-robin 0–3

        return try {
            URL(baseMapUrl(urlStr))
        } catch (e: MalformedURLException) {
            null
        }
    }
}
