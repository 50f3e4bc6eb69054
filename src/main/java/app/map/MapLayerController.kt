package app.map

import android.os.AsyncTask
import android.view.View
import app.attributes.PointMarker
import app.attributes.Track
import app.mbtiles.MbtilesLayer
import app.migration.Project
import app.photo.Photo
import app.util.preferences
import geo.LatLng
import geo.LatLngBounds
import layers.ExternalLayer
import layers.GeoPackageLayer
import layers.XyzLayer
import map.tiles.BingMapType
import map.tiles.BingOfflineProvider
import map.tiles.GoogleMapType
import map.tiles.GoogleOfflineProvider
import map.tiles.MbTilesStore
import map.tiles.OsmOfflineProvider
import map.tiles.TileProvider
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.cad.ViewControl
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The map session: the overlay lists and tile layers the map view draws, and the managers that
 * fill them for the current project.
 */
class MapLayerController(val activityRef: WeakReference<MapsActivity>, val cadControl: ViewControl) {

    // Read by the view's parallel refresh while the UI thread edits them
    val markers: MutableList<MapMarker> = CopyOnWriteArrayList()
    val polylines: MutableList<RouteOverlay> = CopyOnWriteArrayList()
    val polygons: MutableList<PolygonOverlay> = CopyOnWriteArrayList()
    val pendingMarkers: MutableList<MapMarker> = CopyOnWriteArrayList()
    val pendingPolylines: MutableList<RouteOverlay> = CopyOnWriteArrayList()
    val pendingPolygons: MutableList<PolygonOverlay> = CopyOnWriteArrayList()
    val layerItems: MutableList<TaggedLayer> = CopyOnWriteArrayList()

    val gnssListener = FeatureManager(this)
    val featureOverlay = LayerManager(this)
    val trackOverlay = TrackManager(this)
    val polygonOverlayRef = GeoJsonOverlay(this)

    val tileCache = OsmOfflineProvider()
    val aerialLayer = BingOfflineProvider(BingMapType.AERIAL)
    val roadLayer = BingOfflineProvider(BingMapType.ROAD)
    val mapLayer = GoogleOfflineProvider(GoogleMapType.MAP)
    val satelliteLayer = GoogleOfflineProvider(GoogleMapType.SATELLITE)
    val hybridLayer = GoogleOfflineProvider(GoogleMapType.HYBRID)
    val terrainLayer = GoogleOfflineProvider(GoogleMapType.TERRAIN)

    // 0 is no background, -66 OpenStreetMap, the others the Bing and Google ids
    var backgroundMapType = -66
        set(value) {
            field = value
            cadControl.requestRedraw()
        }

    var drawMode = ViewMode.MAP

    var isShowTracks = true
        private set
    private var photosShown = true

    fun isTracksShown() = isShowTracks

    fun isPhotosShown() = photosShown

    fun setTracksVisible(visible: Boolean) {
        isShowTracks = visible
        trackOverlay.setTracksVisible(visible)
        cadControl.requestRedraw()
    }

    fun setPhotosVisible(visible: Boolean) {
        photosShown = visible
        // Photo markers stay in the list; only their enabled flag follows the setting.
        markers.filter { it.tag.startsWith("PHOTO||") }.forEach { it.enabled = visible }
        cadControl.requestRedraw()
    }

    /**
     * Reloads everything drawn for the current project. Feature overlays load in a background
     * task that replaces the session lists when done; tracks and photos are queued after it.
     */
    fun reloadLayers() {
        // Cleared first because the loop below re-adds tile layers through updateLayer, which
        // would otherwise update stale items.
        layerItems.clear()
        polygonOverlayRef.clear()
        gnssListener.reload()
        featureOverlay.loadAllLayers()
        // GeoPackage layers are skipped here; loadAllLayers above already drew them.
        for (layer in ExternalLayer.getAllLayers()) {
            if (layer is geojson2.ExternalLayer) polygonOverlayRef.loadLayer(layer)
            else if (layer !is GeoPackageLayer) updateLayer(layer)
        }
        OverlayLoadTask().execute()
        cadControl.reloadStyles()
        restoreCamera()
    }

    private inner class OverlayLoadTask : AsyncTask<Unit, Unit, Pair<List<Track>, List<Photo>>>() {
        override fun doInBackground(vararg params: Unit?): Pair<List<Track>, List<Photo>> {
            // Runs off the UI thread; onPostExecute applies the result on the UI thread.
            return Pair(Track.loadAll(), Photo.getAll())
        }

        override fun onPostExecute(result: Pair<List<Track>, List<Photo>>) {
            result.first.forEach { trackOverlay.addTrack(it) }
            // Old photo markers are removed only now, just before re-adding, so repeated reloads
            // do not duplicate them.
            markers.removeAll { it.tag.startsWith("PHOTO||") }
            result.second.forEach { addPhotoMarker(it) }
            cadControl.requestRedraw()
        }
    }

    fun addPhotoMarker(photo: Photo) {
        val options = MarkerOptions().apply {
            position = photo.position
            isVisible = true
            // New markers follow the current photo visibility setting.
            isEnabled = photosShown
            title = "PHOTO"
            // Photos placed on the map (fix quality 0) get their own icon
            val bitmap = if (photo.fixQuality == 0) Photo.drawnPhotoBitmap else Photo.photoBitmap
            // Anchor 0.5, 0.5 centres the icon on the photo position.
            renderedSymbol = PointMarker.MarkerIcon(0.5f, 0.5f, bitmap)
        }
        markers.add(MapMarker(options, "PHOTO||${photo.UUID}"))
        cadControl.requestRedraw()
    }

    fun removePhotoMarker(photo: Photo) {
        markers.removeAll { it.tag == "PHOTO||${photo.UUID}" }
        cadControl.requestRedraw()
    }

    /**
     * Layer types not listed have no provider and never get a map item.
     */
    private fun tileProvider(layer: ExternalLayer): TileProvider? = when (layer) {
        is XyzLayer -> layer.tileCache
        is app.wms.ExternalLayer -> layer.config
        is MbtilesLayer -> MbTilesStore(File(layer.fullPath))
        else -> null
    }

    /**
     * Applies a layer's stored visibility and order to the map: tile layers through their tagged
     * layer, GeoJSON through its overlay, table layers through the feature overlay.
     */
    fun updateLayer(layer: ExternalLayer) {
        when (layer) {
            is geojson2.ExternalLayer -> polygonOverlayRef.loadLayer(layer)
            is GeoPackageLayer -> featureOverlay.refreshFeatures()
            else -> {
                // An existing item is updated in place and keeps its provider. Edited XYZ and WMS
                // layers go through addXyzLayer and addWmsLayer, which drop the item first.
                val item = layerItems.firstOrNull { it.tag == layer.subtitle }
                if (item != null) {
                    item.zIndex = layer.zIndex.toFloat()
                    item.isVisible = layer.isVisible
                } else {
                    // A layer without a provider returns here, so no redraw is requested.
                    val provider = tileProvider(layer) ?: return
                    layerItems.add(TaggedLayer(layer.subtitle, provider, layer.zIndex.toFloat(), layer.isVisible))
                }
            }
        }
        cadControl.requestRedraw()
    }

    /** Takes the layer's stored order, as the layer list renumbers it. */
    fun updateZIndex(layer: ExternalLayer) {
        // Does nothing when the layer has no map item.
        layerItems.firstOrNull { it.tag == layer.subtitle }?.zIndex = layer.zIndex.toFloat()
        cadControl.requestRedraw()
    }

    fun onLayerRemoved(layer: ExternalLayer) {
        // Each removal is a no-op where the layer has nothing drawn.
        layerItems.removeAll { it.tag == layer.subtitle }
        polygonOverlayRef.removeLayer(layer.subtitle)
        if (layer is GeoPackageLayer) featureOverlay.removeLayerById(layer.subtitle)
        cadControl.requestRedraw()
    }

    // An edited layer comes with a new tile provider, so its map item is made anew
    fun addXyzLayer(layer: XyzLayer) {
        layerItems.removeAll { it.tag == layer.subtitle }
        updateLayer(layer)
    }

    fun addWmsLayer(layer: app.wms.ExternalLayer) {
        layerItems.removeAll { it.tag == layer.subtitle }
        updateLayer(layer)
    }

    /**
     * Adding the same layer again only updates its existing item.
     */
    fun addDrawingLayer(layer: MbtilesLayer) = updateLayer(layer)

    private val cameraKey: String?
        get() = Project.current()?.let { "camera_" + it.name }

    // Kept per project as "south,west,north,east"
    fun saveCamera() {
        val key = cameraKey ?: return
        val b = cadControl.latLngBounds
        // For example "27.6,85.2,27.8,85.4".
        preferences.edit()
            .putString(key, "${b.southwest.lat},${b.southwest.lng},${b.northeast.lat},${b.northeast.lng}")
            .apply()
    }

    private fun restoreCamera() {
        val key = cameraKey ?: return
        val v = preferences.getString(key, null)?.split(",")?.map { it.toDouble() } ?: return
        val bounds = LatLngBounds(LatLng(v[0], v[1]), LatLng(v[2], v[3]))
        // The view needs its size before it can fit the bounds
        if (cadControl.width > 0) {
            cadControl.latLngBounds = bounds
        } else {
            cadControl.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    // One-shot: the listener removes itself so later layouts do not reset the
                    // camera.
                    v.removeOnLayoutChangeListener(this)
                    cadControl.latLngBounds = bounds
                }
            })
        }
    }
}
