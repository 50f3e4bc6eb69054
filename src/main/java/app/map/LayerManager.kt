/*
 * Keeps the list of loaded map layers and turns their visible features into tagged marker, line
 * and polygon options in the map controller's pending lists. Loading a layer runs in an AsyncTask
 * behind a progress dialog. On completion the layer is added to `layers` under its lock and a
 * feature refresh starts. A refresh cancels the running refresh task and drops every item tagged
 * "VL||". It then filters features to the view bounds on a background thread, fills `layerCache`
 * with one style per layerID||label key, and posts each feature's options to the UI thread, where
 * items with equal tags are replaced. The add*Feature builders read `layerCache` with `!!`, so a
 * cache entry must exist before `buildFeatureBundle` is called, as the refresh task ensures.
 */
package app.map

import android.app.ProgressDialog
import android.graphics.Point
import android.os.AsyncTask
import android.widget.Toast
import app.dialog.ConfirmDialogFragment
import app.overlay.Feature
import app.overlay.LineClipper
import app.overlay.LineSimplifier
import app.overlay.MultiPartFeature
import app.overlay.PointFeature
import app.overlay.PolygonFeature
import app.overlay.Polyline
import app.shapefile.ShapefileLayer
import app.util.displayDensityScale
import app.util.getMapSession
import app.util.intersects
import geo.LatLngBounds
import geopackage.GpkgLayer
import java.lang.ref.WeakReference
import layers.GeoPackageLayer
import layers.TableStyle
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

class LayerManager(map: MapLayerController) {

    /**
     * The setter is private, so only code inside this class can swap the controller; the inner
     * tasks also receive it as a constructor argument.
     */
    var map: MapLayerController = map
        private set

    /**
     * Shared between the main thread and refresh threads; every writer and the refresh snapshot
     * lock on this list itself.
     */
    val layers = ArrayList<GeoPackageLayer>()
    /**
     * Keyed by "layerID||label"; cleared at the start of each refresh and filled lazily as
     * features of each layer and label are first met.
     */
    val layerCache = HashMap<String, TableStyle>()

    /**
     * The list is cleared at once, but each layer is added back only when its own load task
     * finishes, and each completion starts a new refresh that cancels the one before.
     */
    fun loadAllLayers() {
        synchronized(layers) { layers.clear() }
        ShapefileLayer.listAll().forEach { layer -> loadLayer(layer) }
        GpkgLayer.loadAll().forEach { layer ->
            loadLayer(
                layer
            )
        }
    }

    /**
     * `fromUI` chooses how a failed load is reported, and `onLoad` runs only after a successful
     * load.
     */
    fun loadLayer(layer: GeoPackageLayer, fromUI: Boolean = false, onLoad: () -> Unit = {}) {
        LayerLoadTask(map, layer, fromUI, onLoad).execute()
    }

    inner class LayerLoadTask(
        private val map: MapLayerController,
        private val lyr: GeoPackageLayer,
        private val fromUI: Boolean,
        private val onLoad: () -> Unit
    ) :
        AsyncTask<Unit, Int, GeoPackageLayer>() {


        /**
         * Only weakly held, so every use goes through a null-safe call and does nothing if the
         * dialog has already been collected.
         */
        private val dialogRef: WeakReference<ProgressDialog>;

        init {
            // The dialog is built on the map session's current activity; `!!` throws if no session
            // exists.
            val context = getMapSession()!!.activityRef.get()
            dialogRef =
                WeakReference<ProgressDialog>(ProgressDialog(context))
            dialogRef.get()?.setCanceledOnTouchOutside(false)
            dialogRef.get()?.setCancelable(false)

        }

        override fun onPreExecute() {
            dialogRef.get()?.setMessage(App.AppContext.getString(R.string.loading_layer))
            dialogRef.get()?.show()
        }

        override fun doInBackground(vararg p0: Unit): GeoPackageLayer {

            lyr.isReadOnly

            return lyr

        }

        /**
         * A failed layer is still added to `layers` and a refresh still runs; only `onLoad` is
         * skipped.
         */
        override fun onPostExecute(result: GeoPackageLayer) {

            synchronized(layers) {
                layers.add(result)
            }
            // onLoad runs only when isLoadFailed is false. Otherwise the result is reported as a
            // load error: as a dialog when started from the UI and an activity is available, and
            // as a toast in every other case.
            if (result.isLoadFailed) {
                if (fromUI) {
                    // Null either when the activity reference has been cleared or when the cast
                    // yields null, and both cases fall back to the toast.
                    val fm = (getMapSession()!!.activityRef.get() as MapsActivity?)?.supportFragmentManager
                    if (fm == null) {
                        Toast.makeText(
                            App.AppContext,
                            App.AppContext
                                .getString(R.string.layer_load_error_msg_with_name, result.title),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {

                        // The message includes the layer's trimmed error text, while the toast
                        // paths show only the layer title.
                        val dialog = ConfirmDialogFragment.createWithText(
                            App.AppContext.getString(R.string.error_loading_layer),
                            App.AppContext.getString(
                                R.string.layer_load_error_msg_with_message,
                                result.title,
                                result.ErrorMessage.trim()
                            ),
                            "Close",
                            null, true
                        )
                        dialog.show(fm, "");
                    }
                } else {
                    Toast.makeText(
                        App.AppContext,
                        App.AppContext
                            .getString(R.string.layer_load_error_msg_with_name, result.title),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                this.onLoad()
            }
            refreshFeatures()
            // Any exception thrown while dismissing the dialog is ignored, so the refresh above
            // has already been started either way.
            try {
                dialogRef.get()?.dismiss();
            } catch (e: Exception) {
                // do nothing
            }

        }
    }

    /**
     * The tag "VL||layerID||label||priority" marks the item as layer content, so
     * `removeTaggedFeatures` and `postFeatures` can find it. Example: layer "roads", label "type",
     * priority 3 gives "VL||roads||type||3". `!!` throws if the cache lacks the key.
     */
    private fun addPointFeature(optionBundle: FeatureOptions, feature: PointFeature) {
        val sty = layerCache[feature.layerID + "||" + feature.label]!!
        val fx = feature.priority
        val tag = "VL||" + feature.layerID + "||" + feature.label + "||" + fx
        val icon = sty.buildStyleLayer(fx)


        MarkerOptions().apply {
            position = (feature as PointFeature).toPoint()
            renderedSymbol = icon
            interactive = true
            enabled = feature.isActive
            visible = true
            rotation = feature.zIndex.toFloat()
            title = feature.layerID
        }.let {
            optionBundle.markerOptions.add(it)
            optionBundle.markerTags.add(tag)
        }
    }

    /**
     * Draws one marker per vertex, each with its index appended to the tag. Example: the third
     * vertex of the feature above is tagged "VL||roads||type||3||2".
     */
    private fun addMultiPointFeature(optionBundle: FeatureOptions, feature: Polyline) {
        val sty = layerCache[feature.layerID + "||" + feature.label]!!
        val fx = feature.priority
        val tag = "VL||" + feature.layerID + "||" + feature.label + "||" + fx
        val icon = sty.buildStyleLayer(fx)

        feature.points.forEachIndexed { ix, pt ->
            MarkerOptions().apply {
                position = pt.toPoint()
                renderedSymbol = icon
                interactive = true
                enabled = feature.isActive
                visible = true
                title = feature.layerID
            }.let {
                optionBundle.markerOptions.add(it)
                optionBundle.markerTags.add("$tag||$ix")
            }
        }
    }

    /**
     * Each part is simplified with tolerance `bits` and then clipped to `boundingBox`. Clipping
     * can split one part into several lines, and all of those pieces share the same "||ix" tag
     * because `ix` grows once per part, not per piece.
     */
    private fun addLineFeature(
        bits: Double,
        boundingBox: LatLngBounds,
        optionBundle: FeatureOptions,
        feature: MultiPartFeature
    ) {
        val sty = layerCache[feature.layerID + "||" + feature.label]!!
        val fx = feature.priority
        val tag = "VL||" + feature.layerID + "||" + feature.label + "||" + fx
        val mkr = sty.getStyleAt(fx).geomSymbol
        sty.getValueAt(fx)

        // only parts with at least two points are numbered
        var ix = 0
        // Parts with fewer than two points are skipped and do not consume an index, so indexes
        // stay consecutive over drawn parts.
        feature.getPartCoordinates().forEach { part ->
            if (part.size >= 2) {
                var simplePoints = LineSimplifier.simplify(part, bits)
                val clippedLines = LineClipper.clipPoints(boundingBox, simplePoints)
                clippedLines.forEach { linePart ->
                    run {
                        LineOptions().apply {
                            strokeColor = mkr.color
                            // Stroke width is scaled by the display density so lines keep the same
                            // apparent thickness across screens.
                            strokeWidth = mkr.strokeWidth * displayDensityScale
                            visible = true
                            zIndex = feature.zIndex.toFloat()
                            isEnabled = feature.isActive
                            this.addPoints(linePart)
                        }.let {
                            optionBundle.lineOptions.add(it)
                            optionBundle.lineTags.add("$tag||$ix")
                        }
                    }
                }
                ix++
            }
        }
    }

    /**
     * Rings are simplified as closed rings but not clipped to the view, unlike lines. Each ring
     * that has at least two points becomes its own filled polygon tagged "…||ix".
     */
    private fun addPolygonFeature(
        bits: Double,
        optionBundle: FeatureOptions,
        feature: PolygonFeature
    ) {
        val sty = layerCache[feature.layerID + "||" + feature.label]!!
        val fx = feature.priority
        val tag = "VL||" + feature.layerID + "||" + feature.label + "||" + fx
        val mkr = sty.getStyleAt(fx).geomSymbol
        sty.getValueAt(fx)

        // only rings with at least two points are numbered
        var ix = 0
        feature.getRingCoordinates().forEach { part ->


            if (part.size >= 2) {
                var simplePoints = LineSimplifier.simplifyRing(part, bits)
                PolygonOptions().apply {
                    strokeColor = mkr.color
                    fillColor = mkr.fillColor
                    strokeWidth = mkr.strokeWidth * displayDensityScale
                    filled = true
                    zIndex = feature.zIndex.toFloat()
                    isEnabled = feature.isActive
                    this.setPoints(simplePoints)
                }.run {
                    for (hole in feature.getHoleCoordinates()) {
                        this.addHole(LineSimplifier.simplifyRing(hole, bits))
                    }
                    optionBundle.polygonOptions.add(this)
                    optionBundle.polygonTags.add("$tag||$ix")

                }
                ix++

            }

        }
    }


    /**
     * Only the first matching branch of `when` runs, so a feature matching more than one type is
     * built by the earliest one. A feature matching none returns an empty bundle.
     */
    fun buildFeatureBundle(en: Feature, tolerance: Double, bbox: LatLngBounds): FeatureOptions {
        val optionBundle = FeatureOptions()
        when (en) {
            is PointFeature -> addPointFeature(optionBundle, en)

            is Polyline -> addMultiPointFeature(optionBundle, en)

            is MultiPartFeature -> addLineFeature(tolerance, bbox, optionBundle, en)

            is PolygonFeature -> addPolygonFeature(tolerance, optionBundle, en)


        }
        return optionBundle;
    }

    /**
     * Matches are collected first and removed afterwards, so the pending lists are not changed
     * while they are being iterated. Items without the "VL||" prefix, added by other code, are
     * kept.
     */
    fun removeTaggedFeatures() {
        val markersToRemove = ArrayList<MapMarker>()
        map.pendingMarkers.forEach { marker ->
            if (marker.tag.startsWith("VL||"))
                markersToRemove.add(marker)
        }
        val linesToRemove = ArrayList<RouteOverlay>()
        map.pendingPolylines.forEach { line ->
            if (line.tag.startsWith("VL||"))
                linesToRemove.add(line)
        }
        val polygonToRemove = ArrayList<PolygonOverlay>()
        map.pendingPolygons.forEach { pgx ->
            if (pgx.tag.startsWith("VL||"))
                polygonToRemove.add(pgx)
        }
        map.pendingMarkers.removeAll(markersToRemove)
        map.pendingPolylines.removeAll(linesToRemove)
        map.pendingPolygons.removeAll(polygonToRemove)
    }

    /**
     * Only one instance is meant to be current: `refreshForBounds` stores it in `currentTask` and
     * cancels the previous one while it runs.
     */
    inner class FeatureRefreshTask() : AsyncTask<LatLngBounds, FeatureOptions, Int>() {

        override fun onPreExecute() {
            // Runs on the UI thread before the background work, so the old layer items disappear
            // before new ones are posted feature by feature.
            removeTaggedFeatures()
        }

        override fun doInBackground(vararg params: LatLngBounds?): Int {
            val boundingBox = params[0] as LatLngBounds
            layerCache.clear()

            // Screen size in pixels gives degrees per pixel along each axis. Example: a 0.5° wide
            // view on 1000 px is 0.0005°/px, and a 0.4° tall view on 2000 px is 0.0002°/px.
            var display = (map.activityRef.get()!! as MapsActivity).windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            var baseLong = size.x
            var baseLat = size.y
            var rightSide = boundingBox.northeast.lng - boundingBox.southwest.lng
            var bitsPerLong = rightSide / baseLong
            var bottomSide = boundingBox.northeast.lat - boundingBox.southwest.lat
            var bitsPerLat = bottomSide / baseLat

            // Copies the list under the same lock as onPostExecute in LayerLoadTask, so layers
            // added or removed meanwhile do not disturb this loop.
            run {


                // The copy is taken under the lock and iterated outside it, so loads finishing
                // meanwhile neither block nor disturb this loop.
                synchronized(layers) { ArrayList(layers) }.forEach { layer ->
                    if (layer.isVisible) {
                        val features: List<Feature> = layer.getStyles()
                        val computeFeatures = ArrayList<Feature>()
                        // Features with no geometry, inactive features and features outside the
                        // box are dropped before any styling work.
                        features.forEach computeFeatures@{ feature ->
                            val geoJSON = feature.getGeometry()
                                ?: return@computeFeatures
                            if (feature.isActive
                                && intersects(boundingBox, geoJSON)
                            )
                                computeFeatures.add(feature)
                        }
                        computeFeatures.forEach {
                            // Once cancelled, `return@forEach` only skips the current item, so the
                            // remaining features are passed over one by one without building
                            // anything.
                            if (!isCancelled) {
                                try {
                                    // The table style is built once per layerID||label during this
                                    // refresh, so later features with the same key reuse it.
                                    if (!layerCache.containsKey(it.layerID + "||" + it.label)) {
                                        layerCache[it.layerID + "||" + it.label] = layer.createTableStyle(it.label)
                                    }
                                    // Simplification tolerance is four pixels in degrees on the
                                    // finer axis. With the example above, min(0.0005, 0.0002) × 4
                                    // = 0.0008°.
                                    var resolution = minOf(bitsPerLong, bitsPerLat) * 4
                                    val options = buildFeatureBundle(it, resolution, boundingBox)
                                    postFeatures(options)

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            } else {
                                return@forEach
                            }

                        }

                    }
                }
            }

            return 0
        }

        /**
         * Called once per feature from the background thread; the actual list changes are queued
         * onto the UI thread and guarded by the controller's lock.
         */
        fun postFeatures(values: FeatureOptions?) {
            if (isCancelled)
                return
            val activity = map.activityRef.get()!! as MapsActivity
            activity.runOnUiThread {
                // Stuff that updates the UI
                synchronized(map) {

                    // Existing items whose tags appear in this bundle are removed first, so
                    // re-posting the same feature replaces it rather than doubling it.
                    if (values != null) {
                        val markerCloneRemoved = ArrayList<MapMarker>()
                        map.pendingMarkers.forEach { marker ->
                            if (values.markerTags.contains(marker.tag))
                                markerCloneRemoved.add(marker)
                        }
                        val lineCloneRemoved = ArrayList<RouteOverlay>()
                        map.pendingPolylines.forEach { line ->
                            if (values.lineTags.contains(line.tag))
                                lineCloneRemoved.add(line)
                        }
                        val polygonCloneRemoved = ArrayList<PolygonOverlay>()
                        map.pendingPolygons.forEach { pgx ->
                            if (values.polygonTags.contains(pgx.tag))
                                polygonCloneRemoved.add(pgx)
                        }
                        map.pendingMarkers.removeAll(markerCloneRemoved)
                        map.pendingPolylines.removeAll(lineCloneRemoved)
                        map.pendingPolygons.removeAll(polygonCloneRemoved)

                        // Options and tags are parallel lists filled together by the builders, so
                        // index `ix` pairs each option with its own tag.
                        for (ix in 0..(values.lineOptions.size - 1)) {
                            // Cancellation is checked again on the UI thread, because the task may
                            // have been cancelled after this runnable was queued. Items added
                            // before the check stay in place.
                            if (isCancelled)
                                return@runOnUiThread
                            map.pendingPolylines.add(
                                RouteOverlay(
                                    values.lineOptions[ix],
                                    values.lineTags[ix]
                                )
                            )
                        }

                        for (ix in 0..(values.polygonOptions.size - 1)) {
                            if (isCancelled)
                                return@runOnUiThread
                            map.pendingPolygons.add(
                                PolygonOverlay(
                                    values.polygonOptions[ix],
                                    values.polygonTags[ix]
                                )
                            )
                        }

                        for (ix in 0..(values.markerOptions.size - 1)) {
                            if (isCancelled)
                                return@runOnUiThread
                            map.pendingMarkers.add(
                                MapMarker(
                                    values.markerOptions[ix],
                                    values.markerTags[ix]
                                )
                            )
                        }

                    }
                }
            }
        }

        /**
         * The redraw is requested after all feature runnables have been queued, so the pending
         * lists are drawn together.
         */
        override fun onPostExecute(result: Int?) {
            if (isCancelled)
                removeTaggedFeatures()
            map.cadControl.requestRedraw()
        }
    }

    /**
     * Every layer whose subtitle equals `lyrID` is removed, so several matches all go. A refresh
     * then clears their tagged items and redraws what remains.
     */
    fun removeLayerById(lyrID: String) {
        synchronized(layers) {
            layers.removeAll { layer -> layer.subtitle == lyrID }
        }
        refreshFeatures()
    }

    fun refreshFeatures() {
        val bounds = map.cadControl.latLngBounds
        refreshForBounds(bounds)
    }

    /**
     * Only a task in RUNNING state is cancelled with interruption. The new task becomes
     * `currentTask` before it starts executing.
     */
    fun refreshForBounds(box: LatLngBounds) {

        if (currentTask != null) {
            if (currentTask!!.status == AsyncTask.Status.RUNNING) {
                currentTask!!.cancel(true);
            }
        }
        FeatureRefreshTask().apply {
            currentTask = this
        }.execute(box)
    }

    /**
     * `activeTables` is applied to the layer in the background. The layer is not added to
     * `layers`, so the refresh afterwards only changes drawing if it is already in that list.
     */
    fun loadTableLayer(lyr: GpkgLayer, activeTables: ArrayList<String>) {
        TableLayerLoadTask(map, lyr, activeTables).execute()
    }

    inner class TableLayerLoadTask(
        private val map: MapLayerController,
        private val lyr: GpkgLayer,
        private val activeTables: ArrayList<String>
    ) : AsyncTask<Unit, Int, GeoPackageLayer>() {

        private val dialogRef: WeakReference<ProgressDialog>;

        init {
            val context = getMapSession()!!.activityRef.get()
            dialogRef =
                WeakReference<ProgressDialog>(ProgressDialog(context))
            dialogRef.get()?.setCanceledOnTouchOutside(false)
            dialogRef.get()?.setCancelable(false)

        }

        override fun onPreExecute() {
            dialogRef.get()?.setMessage(App.AppContext.getString(R.string.loading_layer))
            dialogRef.get()?.show()
        }

        override fun doInBackground(vararg p0: Unit): GeoPackageLayer {
            lyr.setActiveTables(this.activeTables)
            return lyr;
        }

        override fun onPostExecute(result: GeoPackageLayer) {
            refreshFeatures()
            dialogRef.get()?.dismiss();
        }
    }

    /**
     * Extends one builder with every vertex of every visible layer's features. The list is read
     * without taking its lock.
     */
    fun computeSelectedBounds(): LatLngBounds? {
        var boundsBuilder = LatLngBounds.builder()
        layers.forEach { layer ->
            if (layer.isVisible) {
                val geoJSON = layer.getStyles()
                geoJSON.forEach { feat ->
                    if (feat is PointFeature)
                        boundsBuilder.extend((feat as PointFeature).toPoint())
                    else if (feat is MultiPartFeature)
                        feat.parts.forEach { part ->
                            part.forEach { pt -> boundsBuilder.extend(pt.toPoint()) }
                        }
                    else if (feat is Polyline)
                        feat.points.forEach { pt -> boundsBuilder.extend(pt.toPoint()) }
                    else if (feat is PolygonFeature)
                        // Ring coordinates are passed directly to `extend` without `toPoint()`,
                        // unlike the other geometry types.
                        feat.getRingCoordinates().forEach {
                            it.forEach { pt -> boundsBuilder.extend(pt) }
                        }
                }
            }
        }
        // Any exception while reading the bounds yields null.
        try {
            return boundsBuilder.bounds
        } catch (ex: Exception) {
            return null
        }
    }
    companion object {
        /**
         * Held in the companion object, so a refresh started by any LayerManager instance can
         * cancel one started by another.
         */
        var currentTask: FeatureRefreshTask? = null
            private set
    }
}
