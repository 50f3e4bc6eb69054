package map.tiles

import android.os.AsyncTask
import np.com.softwel.nwash_cu.App
import app.tiles.TileDatabaseHelper
import java.io.File

/**
 * Offline-capable tile provider for Bing Maps with per-provider cache.
 *
 * Features:
 * - Initializes separate cache DB for each map type (e.g., bing_road.mbtiles, bing_satellite.mbtiles)
 * - Serves tiles from local cache if available
 * - Downloads asynchronously if not cached
 */
class BingOfflineProvider(private val mapType: BingMapType) : TileProvider() {

    private val tileStore: MbTilesStore
    private val urlSource: BingTileSource
    private var cacheEnabled = true
    private var pendingRequests = 0

    init {
        // Determine cache file name
        val cacheFileName = when (mapType) {
            BingMapType.ROAD -> "bing_road.mbtiles"
            BingMapType.AERIAL -> "bing_satellite.mbtiles"
        }

        // Get writable path
        val file = App.getContext().cacheDir.absolutePath + "/$cacheFileName"

        // Ensure DB is created and schema is initialized
        if (!File(file).exists()) {
            // Opening and closing a writable database once creates the file and its schema before
            // MbTilesStore opens it by path.
            TileDatabaseHelper(App.getContext(), file).writableDatabase.close()
        }

        tileStore = MbTilesStore(File(file))
        urlSource = BingTileSource(mapType, 256, 256)
    }

    companion object BingTileKeys {
        val roadId: Int = -67
        val aerialId: Int = -68
        val roadType get() = roadId
        val aerialType get() = aerialId

        /**
         * Converts tile coordinates (x, y, z) into a Bing Maps QuadKey string.
         *
         * QuadKeys are used in Bing Maps tile addressing.
         *
         * @param tileX Tile X coordinate.
         * @param tileY Tile Y coordinate.
         * @param levelOfDetail Zoom level.
         * @return A string representing the QuadKey, e.g., "0231".
         */
        fun quadKey(tileX: Int, tileY: Int, levelOfDetail: Int): String {
            val quadKey = StringBuilder()
            // Walks from the highest bit down, so the key has exactly levelOfDetail digits; z = 0
            // gives an empty key.
            for (i in levelOfDetail downTo 1) {
                var digit = '0'
                // Each digit takes bit i-1 of x and y: x adds 1, y adds 2. Example: x=3, y=5, z=3
                // gives "213".
                val mask = 1 shl (i - 1)
                if ((tileX and mask) != 0) {
                    digit++
                }
                if ((tileY and mask) != 0) {
                    digit++
                    digit++
                }
                quadKey.append(digit)
            }
            return quadKey.toString()
        }
    }

    /**
     * Unlike the Google and OSM providers, this method locks on the provider itself.
     */
    @Synchronized
    override fun requestTile(x: Int, y: Int, z: Int) {
        if (cacheEnabled) {
            val tile = tileStore.getTile(x, y, z)
            // A cached tile counts only when it is not the shared empty tile and its bytes are not
            // empty; otherwise it is downloaded.
            if (tile != TileReader.EMPTY_TILES.emptyTile() && tile.data != null && tile.data!!.isNotEmpty()) {
                listener?.onTileReady(x, y, z, tile.data!!)
                return
            }
        }
        synchronized(urlSource) {
            val task = TileDownloadTask(this, urlSource, x, y, z)
            // This count is matched by onLoadFinished, which reports to the listener once it drops
            // back to zero.
            pendingRequests++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Each fetched tile is written to the store before the listener sees it, so the next request
     * can be served from the cache.
     */
    override fun onTileFetched(x: Int, y: Int, z: Int, data: ByteArray) {
        if (cacheEnabled) {
            tileStore.storeTile(x, y, z, data)
        }
        listener?.onTileReady(x, y, z, data)
    }

    override fun onLoadFinished() {
        pendingRequests--
        if (pendingRequests == 0) {
            listener?.onLoadFinished()
        }
    }

    override fun close() {
        tileStore.close()
    }

    override val maxZoom: Int = 19
}
