/*
 * Keeps the map's feature markers, lines and polygons in step with the stored features and layers.
 * Each map object is found by splitting its tag on "||", with field 1 holding the layer id and
 * field 2 the feature uuid, so add, remove, update and visibility changes touch only the matching
 * objects. buildLayer turns one feature into a FeatureOptions batch that applyFeatures puts on the
 * map. A full reload converts every layer on a background thread and then replaces the three map
 * collections on the UI thread.
 */
package app.map

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.TrackPoint
import app.renrerel.FeatureConverter
import app.renrerel.FeatureDataLoader
import app.util.AppPreferences
import app.util.DensityUtils
import app.util.UnitFormatter
import app.util.mapSession
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R

// Map objects of features are tagged as "FEATURE||<layerId>||<featureUuid>[||...]"
class FeatureManager(private var map: MapLayerController) {

    fun reload() {
        LoadLayersTask(map).execute()
    }

    /**
     * Old objects for this uuid are removed first, so re-adding an existing feature does not leave
     * duplicates on the map. A feature with no points is deleted before its options are built.
     */
    fun addFeature(feature: Feature) {
        removeFeature(feature.uuid)
        if (feature.countPoints() == 0) feature.delete()
        buildLayer(feature).applyFeatures(map = map)
    }

    fun reloadLayer(layerID: String) {
        clearLayer(layerID)
        FeatureConverter(FeatureDataLoader().apply {
            load()
        }).convertLayer(layerID).applyFeatures(map)
        map.cadControl.reloadStyles()
    }

    fun updateFeature(uuid: String) {
        // Only lines and polygons are matched here, by exact comparison of the uuid field; markers
        // are not looked at.
        val lc = map.polylines.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == uuid }
        val pc = map.polygons.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == uuid }
        // The new marker copies the enabled state of the first matching line, else the first
        // polygon. It is false when neither exists.
        val vis = lc.firstOrNull()?.isEnabled ?: pc.firstOrNull()?.isEnabled ?: false
        val feature = Feature.findByUuid(uuid)!!
        // A line feature without a polyline, or a polygon feature without a polygon, falls back to
        // a full rebuild through addFeature. A point feature never takes this path.
        if ((feature.geometryType == GeometryType.LINE && lc.size == 0) || (feature.geometryType == GeometryType.POLYGON && pc.size == 0)) {
            addFeature(feature)
            return
        }
        val featureTag = "FEATURE||${feature.layerId}||${feature.uuid}"
        val trackPoints = feature.loadPoints()
        val locations = trackPoints.map { it.location }
        lc.forEach { it.setPoints(locations) }
        pc.forEach { it.points = locations }
        // With no points left, existing lines and polygons are emptied and no marker is added.
        if (locations.isEmpty()) return
        MarkerOptions().apply {
            // Reached only when the feature has points and a line or polygon object already
            // exists for it.
            position = locations.last()
            isEnabled = vis
            isInteractive = true
            title = feature.layerId
            isFixedSize = false
            // The elevation label needs both a non-zero fix quality and the elevation preference;
            // otherwise it is empty.
            iconName = if (trackPoints.last().fixQuality != 0 && AppPreferences.instance.isShowElevation) UnitFormatter.formatLengthDecimal(trackPoints.last().elevation) else ""
            iconGroup = if (AppPreferences.instance.isShowPointNumber) trackPoints.last().seq.toString() else ""
            symbol = feature.layer.style

            map.markers.add(MapMarker(this, "$featureTag||${trackPoints.last().seq}"))
        }
    }

    fun removeFeature(featureID: String) {
        // filter builds a separate list, so items can be removed from map.markers while that list
        // is iterated.
        map.markers.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == featureID }.forEach {
            map.markers.remove(it)
        }
        map.polylines.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == featureID }.forEach {
            map.polylines.remove(it)
        }
        map.polygons.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == featureID }.forEach {
            map.polygons.remove(it)
        }
    }

    fun clearLayer(layerID: String) {
        // Same removal as removeFeature, but matched on the layer id in field 1, so every feature
        // of the layer goes.
        map.markers.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[1] == layerID }.forEach {
            map.markers.remove(it)
        }
        map.polylines.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[1] == layerID }.forEach {
            map.polylines.remove(it)
        }
        map.polygons.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[1] == layerID }.forEach {
            map.polygons.remove(it)
        }

    }

    /**
     * Only the geometry of existing lines and polygons is replaced. Markers are not moved, and a
     * feature with no map objects gets nothing drawn.
     */
    fun updateFeatureCoords(feature: Feature) {
        val coords = feature.loadPoints().map { it.location }
        val lc = map.polylines.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == feature.uuid }
        val pc = map.polygons.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[2] == feature.uuid }
        lc.forEach { it.setPoints(coords) }
        pc.forEach { it.points = coords }
    }

    fun setLayerVisible(layerID: String, visible: Boolean) {
        // Markers are matched when the layer id appears anywhere in the tag. Lines and polygons
        // compare field 1 exactly.
        map.markers.filter { it.tag.startsWith("FEATURE") && it.tag.contains(layerID) }.forEach {
            it.enabled = visible
        }
        map.polylines.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[1] == layerID }.forEach {
            it.setEnabled(visible)
        }
        map.polygons.filter { it.tag.startsWith("FEATURE") && it.tag.split("||")[1] == layerID }.forEach {
            it.isEnabled = visible
        }
        // If mapSession or its cadControl is null, no redraw is requested.
        mapSession?.cadControl?.requestRedraw()
    }


    companion object {


        /**
         * Runs in three steps: onPreExecute shows a blocking dialog, doInBackground converts every
         * layer, and onPostExecute swaps the results onto the map. The dialog is built when the
         * task is constructed, from the controller's activity reference.
         */
        class LoadLayersTask(private val map: MapLayerController) : AsyncTask<Unit, Int, ArrayList<FeatureOptions>>() {
            private var dialog: ProgressDialog = ProgressDialog(map.activityRef.get() as Context).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }

            override fun doInBackground(vararg params: Unit?): ArrayList<FeatureOptions> {
                // One loader is loaded once and shared by the converter for all layers.
                val converter = FeatureConverter(FeatureDataLoader().apply { load() })
                return arrayListOf<FeatureOptions>().apply {
                    FeatureLayer.getAllLayers().forEach {
                        Log.e("FEATURE_DATA", "Adding layer ${it.title}")
                        // A layer whose conversion throws is left out and the rest still load.
                        try {
                            add(converter.convertLayer(it.subtitle))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onPostExecute(result: ArrayList<FeatureOptions>) {
                Log.e("FEATURE_DATA", "Adding to map")
                // All markers, polylines and polygons are cleared, not only the ones tagged
                // FEATURE, before the new batches are applied.
                map.markers.clear()
                map.polylines.clear()
                map.polygons.clear()
                result.forEach { it.applyFeatures(map, false) }
                // Any error from dismissing the dialog is swallowed, so it cannot undo the map
                // content already applied.
                try {
                    if (dialog.isShowing) dialog.dismiss()
                } catch (e: Exception) {
                }
            }

            override fun onPreExecute() {
                dialog.setMessage(App.instance.getString(R.string.loading_layer))
                dialog.show()
            }
        }

        /**
         * visible sets isEnabled on every object built here. It defaults to the layer's own
         * visibility flag.
         */
        fun buildLayer(feature: Feature, visible: Boolean = feature.layer.isVisible): FeatureOptions {
            val fo = FeatureOptions()
            val layer = feature.layer
            val geometryType = feature.geometryType
            val style = layer.style
            val fieldDesc = layer.labelFieldId
            fieldDesc.isBlank()
            val value = feature.primaryValue
            val trackPoints = feature.loadPoints()
            val featureTag = "FEATURE||${feature.layerId}||${feature.uuid}"
            val hasMedia = feature.hasMedia()





            // A line needs at least two points. Its stroke is scaled by display density, so width
            // 3 at a scale of 2 gives 6.
            if (geometryType == GeometryType.LINE && trackPoints.size >= 2) {
                val lo = LineOptions().apply {
                    strokeColor = style.color
                    isVisible = true
                    strokeWidth = (style.strokeWidth) * DensityUtils.displayDensityScale
                    zIndex = 100000f
                    isEnabled = visible
                    trackPoints.forEach {
                        addPoint(it.location)
                    }
                }
                fo.lineOptions.add(lo)
                fo.lineTags.add(featureTag)
            }
            // Polygons also need only two points. They are filled with the style's fill color.
            if (geometryType == GeometryType.POLYGON && trackPoints.size >= 2) {
                val po = PolygonOptions().apply {
                    strokeColor = style.color
                    filled = true
                    fillColor = style.fillColor
                    strokeWidth = (style.strokeWidth) * DensityUtils.displayDensityScale
                    zIndex = 100000f
                    isEnabled = visible
                    trackPoints.forEach {
                        addPoint(it.location)
                    }
                }
                fo.polygonOptions.add(po)
                fo.polygonTags.add(featureTag)
            }



            // Every non-snapped point gets a marker, whatever the geometry type, so lines and
            // polygons show a marker at each vertex.
            trackPoints.forEach { trackPoint ->
                // Points snapped to an existing track point get no marker of their own
                if (trackPoint.snapId != "" && TrackPoint.findByUuid(trackPoint.snapId) != null) {
                    return@forEach
                }
                MarkerOptions().apply {
                    position = trackPoint.location
                    isEnabled = visible
                    isInteractive = true
                    title = feature.layerId
                    // visible follows the layer's isDrawn flag, separately from isEnabled, which
                    // follows the visible parameter.
                    this.visible = layer.isDrawn
                    isFixedSize = false
                    // The label uses each point's own elevation.
                    iconName = if (trackPoint.fixQuality != 0 && AppPreferences.instance.isShowElevation) UnitFormatter.formatLengthDecimal(trackPoint.elevation) else ""

                    if (geometryType == GeometryType.POINT) {
                        // Point features are numbered by row id; other geometries show each
                        // point's own seq on its marker.
                        iconGroup = if (AppPreferences.instance.isShowPointNumber) feature.rowId.toString() else ""
                    } else {
                        iconGroup = if (AppPreferences.instance.isShowPointNumber) trackPoint.seq.toString() else ""
                    }

                    symbol = layer.style
                    fo.markerOptions.add(this)
                    // Marker tags add the point's seq and uuid, for example
                    // FEATURE||L1||U1||3||P9. This keeps fields 1 and 2 where the lookup methods
                    // expect them.
                    fo.markerTags.add(featureTag + "||${trackPoint.seq}||" + trackPoint.uuid)
                }
            }
            return fo
        }
    }

}
