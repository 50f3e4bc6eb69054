/*
 * Serves map tiles for one layer from a URL template, keeping a per-layer SQLite file in the app
 * cache directory as an optional local store. requestTile first asks SqliteTileCache for the tile
 * and answers the listener at once on a non-empty hit. Otherwise it starts a TileDownloadTask on
 * the AsyncTask thread pool; that task builds the URL through TemplateUrlProvider and later calls
 * onTileFetched and onLoadFinished. Fetched tiles are written back when caching is on, and
 * pendingRequests counts downloads so the listener hears onLoadFinished once the count falls back
 * to zero.
 */
package map.tiles

import android.os.AsyncTask
import android.util.Log
import app.util.DensityUtils
import np.com.softwel.nwash_cu.App
import app.tiles.TileDatabaseHelper
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.log10
import kotlin.math.pow

class MbTilesProvider(layerID: String, url: String, cache: Boolean, maxZ: Int = 21) : TileProvider() {
    private val layerId: String
    private var tileSize = 256
    private val urlProvider: TemplateUrlProvider
    private val cache: SqliteTileCache
    private var zoomLevel: Int
    /**
     * Counts downloads started but not yet finished; it is raised only for network requests, never
     * for cache hits, and lowered by onLoadFinished.
     */
    private var pendingRequests = 0
    private var cacheEnabled: Boolean = false
    override var maxZoom: Int
    private val databasePath: String

    override fun onLoadFinished() {
        pendingRequests--
        if (pendingRequests == 0) {
            val listener = listener
            listener?.onLoadFinished()
        }
    }

    override fun close() {
        cache.close()
    }

    internal override fun onTileFetched(x: Int, y: Int, z: Int, data: ByteArray) {
        if (cacheEnabled) {
            cache.saveTile(x, y, z, data)
        }
        val listener = listener
        listener?.onTileReady(x, y, z, data)
    }

    internal override fun requestTile(x: Int, y: Int, z: Int) {
        Log.v("TILE", "Request Tile $x,$y,$z")
        if (cacheEnabled) {
            val tile = cache.getTile(x, y, z)
            // A miss comes back as the shared empty tile from TileReader; a hit whose data is null
            // or zero-length also falls through to a download.
            if (tile != TileReader.getEmptyTile()) {
                if (tile.data?.isNotEmpty() == true) {
                    val listener = listener
                    listener?.onTileReady(x, y, z, tile.data!!)
                    return
                }
            }
        }
        synchronized(urlProvider) {
            val task = TileDownloadTask(this, urlProvider, x, y, z)
            pendingRequests++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    init {
        this.layerId = layerID
        this.maxZoom = maxZ
        this.cacheEnabled = cache
        databasePath = App.getAppContext().cacheDir.absolutePath + "/" + layerID + ".mbtiles"
        // This is floor(log2(density)) capped at 1: density 3.0 gives 1.58, truncated to 1, so
        // tileSize is 512; density 1.5 gives 0.58, truncated to 0, so tileSize stays 256.
        zoomLevel = Math.min((log10(DensityUtils.getDisplayDensity().toDouble()) / log10(2.0)).toInt(), 1)
        tileSize = (256.0 * 2.0.pow(zoomLevel.toDouble())).toInt()
        // The cache opens an existing file, so an empty database is created first when none
        // exists.
        if (!File(databasePath).exists()) {
            val db = TileDatabaseHelper(App.getAppContext(), databasePath)
            db.writableDatabase.close()
        }
        // The cache serves levels up to 21 from its rows and answers deeper requests by slicing a
        // level-21 tile.
        this.cache = SqliteTileCache(File(databasePath), 21)
        urlProvider = TemplateUrlProvider(url, 256, 256)
    }

    /**
     * Clears the .mbtiles file the cache reads.
     */
    fun clearCache() {
        val cachePath = databasePath
        val file = File(cachePath)
        if (file.exists()) {
            file.delete()
        }
        val db = TileDatabaseHelper(App.getAppContext(), cachePath)
        db.writableDatabase.close()
    }

    val cachePath: String
        get() = App.getAppContext().cacheDir.absolutePath + "/" + layerId + ".tiles"

    private inner class TemplateUrlProvider(url: String, width: Int, height: Int) : TileUrlProvider(width, height) {
        private val baseUrl: String = url
        override fun buildUrl(x: Int, y: Int, z: Int): URL? {
            val zoom = 2.0.pow(z.toDouble())
            val realRow = zoom - y
            // {-y} becomes the flipped row 2^z - 1 - y, so z = 3, y = 2 gives 5. A template that
            // yields an invalid URL returns null, and the download task then skips the fetch.
            val tileUrl = baseUrl
                    .replace("{x}", x.toString())
                    .replace("{y}", y.toString())
                    .replace("{z}", z.toString())
                    .replace("{-y}", (realRow.toInt() - 1).toString())
            return try {
                URL(tileUrl)
            } catch (e: MalformedURLException) {
                null
            }
        }
    }
}
