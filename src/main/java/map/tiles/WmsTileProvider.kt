/*
 * Serves tiles for one layer of a WMS server by turning each x, y, z web-map tile into a GetMap
 * request whose bounding box is the tile's extent. Each request first tries an optional
 * SqliteTileCache lookup in layerId.tiles. A miss starts a TileDownloadTask on the AsyncTask pool,
 * which calls WmsUrlProvider.buildUrl; fetched bytes are saved back, and pendingRequests drives
 * the listener's onLoadFinished. On first use, WmsUrlProvider reads the server's capabilities to
 * learn the layer's EPSG code, image format and WMS version. It then projects tile corners from
 * EPSG:4326 into that system.
 */
package map.tiles

import android.os.AsyncTask
import android.util.Log
import app.util.DensityUtils
import app.wms.WmsCapabilitiesReader
import app.wms.WmsLayerInfo
import np.com.softwel.nwash_cu.App
import app.tiles.TileDatabaseHelper
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import org.osgeo.proj4j.proj.LongLatProjection
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.atan
import kotlin.math.log10
import kotlin.math.pow

class WmsTileProvider(layerID: String, url: String, wmsName: String, cache: Boolean) : TileProvider() {
    private val layerId: String
    private var tileSize = 256
    private var pendingRequests = 0
    private val urlProvider: WmsUrlProvider
    private val cache: SqliteTileCache
    private var zoomLevel: Int
    private var cacheEnabled: Boolean = false

    override fun onLoadFinished() {
        pendingRequests--
        if (pendingRequests == 0) {
            val listener = listener
            listener?.onLoadFinished()
        }
    }

    /**
     * Levels above 21 are still requested from the server, while cache lookups there are answered
     * by slicing a level-21 tile.
     */
    override val maxZoom: Int
        get() = 24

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
        // layerId must be set before cachePath is read, since the getter builds the file name from
        // it.
        this.cacheEnabled = cache
        val cachePath = this.cachePath
        if (!File(cachePath).exists()) {
            val db = TileDatabaseHelper(App.getAppContext(), cachePath)
            db.writableDatabase.close()
        }
        this.cache = SqliteTileCache(File(cachePath), 21)
        zoomLevel = Math.min((log10(DensityUtils.getDisplayDensity().toDouble()) / log10(2.0)).toInt(), 1)
        // Density 2.0 or more gives log2 of at least 1, capped to 1, so WIDTH and HEIGHT in the
        // GetMap request become 512. Densities from 1.0 up to but not including 2.0 keep 256.
        tileSize = (256.0 * 2.0.pow(zoomLevel.toDouble())).toInt()
        urlProvider = WmsUrlProvider(url, wmsName, tileSize, tileSize)
    }

    fun clearCache() {
        val cachePath = this.cachePath
        val file = File(cachePath)
        if (file.exists()) {
            file.delete()
        }
        val db = TileDatabaseHelper(App.getAppContext(), cachePath)
        db.writableDatabase.close()
    }

    val cachePath: String
        get() = App.getAppContext().cacheDir.absolutePath + "/" + layerId + ".tiles"

    private inner class WmsUrlProvider(url: String, wmsLayer: String, width: Int, height: Int) : TileUrlProvider(width, height) {
        private val crsFactory = CRSFactory()
        private val baseUrl: String = url
        /**
         * Colons are percent-encoded so the name can go straight into the query string, and the
         * capabilities match below compares names in the same encoded form.
         */
        private val layerName: String = wmsLayer.replace(":", "%3A")
        private var crs: CoordinateReferenceSystem? = null
        private var layer: WmsLayerInfo? = null
        private var transform: CoordinateTransform? = null
        // Tiles are fetched on several pool threads at once, so one builds at a time
        @Synchronized
        override fun buildUrl(x: Int, y: Int, z: Int): URL? {
            // The capabilities lookup repeats until a layer is found. A failed fetch or a missing
            // name returns null with layer still unset, so the next call retries. A layer with no
            // usable EPSG code leaves transform null, and every later call then returns null.
            if (layer == null) {
                val layers = WmsCapabilitiesReader.fetchLayers(urlProvider.baseUrl)
                        ?: return null
                layer = layers.firstOrNull { layer -> layer.layerName.replace(":", "%3A") == layerName }
                if (layer == null) return null
                // A layer with no EPSG code (-1 when none of its systems can be built) cannot build
                // a bounding box, so no URL is made.
                if (layer!!.epsgCode <= 0) return null
                val transformFactory = CoordinateTransformFactory()
                crs = crsFactory.createFromName("EPSG:" + layer!!.epsgCode)
                // The transform maps longitude/latitude corners into the layer's system.
                transform = transformFactory.createTransform(crsFactory.createFromName("EPSG:4326"), crs)
            }
            if (transform == null) return null
            val epsg = if (layer != null) layer!!.epsgCode else 4326
            // Falls back to png when the capabilities gave no format name.
            val format = layer?.formatName ?: "png"
            val zoom = 2.0.pow(z.toDouble())
            // This is inverse web-mercator tile math. At z = 1, tile x = 0, y = 0 spans longitude
            // -180 to 0 and latitude 0 to about 85.05, the top edge being atan(sinh(pi)) in
            // degrees.
            val xLeft = x.toDouble() / zoom * 360.0 - 180.0
            val yTop = atan(Math.sinh(Math.PI * (1 - 2.0 * y.toDouble() / zoom))) * 180.0 / Math.PI
            val xRight = (x.toDouble() + 1) / zoom * 360.0 - 180.0
            val yBottom = atan(Math.sinh(Math.PI * (1 - (y.toDouble() + 1) * 2.0 / zoom))) * 180.0 / Math.PI
            val bbox: String
            val version = layer!!.wmsVersion
            // WMS 1.3.0 takes EPSG:4326 boxes in latitude, longitude order, while 1.1.x uses
            // longitude, latitude; the same swap is applied below for any other geographic system.
            bbox = if (epsg == 4326) {
                if (version.startsWith("1.1")) {
                    "$xLeft,$yBottom,$xRight,$yTop"
                } else {
                    "$yBottom,$xLeft,$yTop,$xRight"
                }
            } else {
                // Only the lower-left and upper-right corners are transformed, giving the box's
                // min and max in the target system.
                val start = ProjCoordinate(xLeft, yBottom)
                val end = ProjCoordinate(xRight, yTop)
                val start1 = transform!!.transform(start, ProjCoordinate())
                val end1 = transform!!.transform(end, ProjCoordinate())
                if (crs!!.projection is LongLatProjection) {
                    if (version.startsWith("1.1")) {
                        "${start1.x},${start1.y},${end1.x},${end1.y}"
                    } else {
                        "${start1.y},${start1.x},${end1.y},${end1.x}"
                    }
                } else {
                    "${start1.x},${start1.y},${end1.x},${end1.y}"
                }
            }
            // Version 1.1.x names the reference system with SRS and later versions with CRS. The
            // format's slash is encoded as %2F, and STYLES is left empty for the default style.
            val requestUrl = if (version.startsWith("1.1"))
                "$baseUrl?SERVICE=WMS&VERSION=$version&LAYERS=$layerName&FORMAT=image%2F$format&TRANSPARENT=true&WIDTH=$tileWidth&HEIGHT=$tileHeight&REQUEST=GetMap&BBOX=$bbox&SRS=EPSG%3A$epsg&STYLES="
            else
                "$baseUrl?SERVICE=WMS&VERSION=$version&LAYERS=$layerName&FORMAT=image%2F$format&TRANSPARENT=true&WIDTH=$tileWidth&HEIGHT=$tileHeight&REQUEST=GetMap&BBOX=$bbox&CRS=EPSG%3A$epsg&STYLES="

            return try {
                URL(requestUrl)
            } catch (e: MalformedURLException) {
                null
            }
        }


    }
}
