/*
 * Serves Google tiles of one map type, first from a per-type MBTiles cache file in the app cache
 * directory and otherwise by downloading them. requestTile hands a cached tile straight to the
 * listener. On a miss it starts a TileDownloadTask on the shared thread pool, whose results return
 * through onTileFetched, which stores the bytes and forwards them, and through onLoadFinished.
 * pendingRequests counts the downloads started, so the listener gets onLoadFinished when the count
 * drops back to zero.
 */
package map.tiles

import android.os.AsyncTask
import np.com.softwel.nwash_cu.App
import app.tiles.TileDatabaseHelper
import java.io.File

/**
 * Offline-capable tile provider for Google Maps with per-provider cache.
 *
 * Features:
 * - Initializes separate cache DB for each map type (e.g., google_maps.mbtiles, google_satellite.mbtiles)
 * - Serves tiles from local cache if available
 * - Downloads asynchronously if not cached
 */
class GoogleOfflineProvider(private val mapType: GoogleMapType) : TileProvider() {

    private val tileStore: MbTilesStore
    private val urlSource: GoogleTileSource
    private var cacheEnabled = true
    private var pendingRequests = 0

    /**
     * TileDatabaseHelper creates the database file only when it is missing, so MbTilesStore always
     * opens a file whose schema is already in place.
     */
    init {
        // Determine cache file name
        val cacheFileName = when (mapType) {
            GoogleMapType.MAP -> "google_maps.mbtiles"
            GoogleMapType.SATELLITE -> "google_satellite.mbtiles"
            GoogleMapType.HYBRID -> "google_hybrid.mbtiles"
            GoogleMapType.TERRAIN -> "google_terrain.mbtiles"
        }

        // Get writable path
        val file = App.getContext().cacheDir.absolutePath + "/$cacheFileName"

        // Ensure DB is created and schema is initialized
        if (!File(file).exists()) {
            TileDatabaseHelper(App.getContext(), file).writableDatabase.close()
        }

        tileStore = MbTilesStore(File(file))
        urlSource = GoogleTileSource(mapType, 256, 256)
    }

    companion object GoogleConstants {
        val mapId: Int = -64
        val satelliteId: Int = -65
        val hybridId: Int = -63
        val terrainId: Int = -62
        val normalType get() = mapId
        val satelliteType get() = satelliteId
        val hybridType get() = hybridId
        val terrainType get() = terrainId
    }

    override fun requestTile(x: Int, y: Int, z: Int) {
        if (cacheEnabled) {
            val tile = tileStore.getTile(x, y, z)
            // The store returns the empty tile on a miss or when its database is closed; a null or
            // zero-length byte array also counts as a miss and leads to a download.
            if (tile != TileReader.EMPTY_TILES.emptyTile() && tile.data != null && tile.data!!.isNotEmpty()) {
                listener?.onTileReady(x, y, z, tile.data!!)
                return
            }
        }

        synchronized(urlSource) {
            val task = TileDownloadTask(this, urlSource, x, y, z)
            pendingRequests++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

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

    override val maxZoom: Int = 21
}
