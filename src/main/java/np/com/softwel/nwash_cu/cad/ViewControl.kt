/*
 * Draws an interactive map as an Android View, keeping an affine transform from Web Mercator map
 * coordinates to screen pixels that taps, drags and animated zooms all change. A runnable reposts
 * itself every 100 ms while the view is attached; it compares the transform with the previous
 * tick, reports camera idle once movement stops, refreshes layers and overlays, and invalidates.
 * onDraw reads the shared map session and draws, in order, the grid, the selected background map,
 * the layer items sorted by zIndex, the session and pending overlays, the measurement overlays and
 * the GNSS location marker. Long presses pick a marker to drag, later touch moves reposition it,
 * and taps collect nearby overlays for the CadListener. Most methods use getMapSession() with !!,
 * so a session must exist before the view draws or refreshes.
 */
package np.com.softwel.nwash_cu.cad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.attributes.FeatureLayer
import app.attributes.PointMarker.MarkerIcon
import app.attributes.Track
import app.velnonor.AffineTransform
import app.velnonor.CadGestureListener
import app.velnonor.CellGrid
import app.velnonor.GridOverlay
import app.velnonor.MapLayer
import app.gnss.FixType
import app.gnss.NmeaParser
import app.map.MapLayerController
import app.map.MapMarker
import app.map.MapOverlay
import app.map.MeasureType
import app.map.PolygonOverlay
import app.map.RouteOverlay
import app.map.TaggedLayer
import app.photo.Photo
import app.util.ColorUtils
import app.util.DensityUtils
import app.util.getDataStore
import app.util.getLocationSource
import app.util.getMapSession
import geo.Bounds
import geo.LatLng
import geo.LatLngBounds
import geo.Vec2
import map.tiles.BingOfflineProvider
import map.tiles.GoogleOfflineProvider
import np.com.softwel.nwash_cu.R
import projection.WebMercator

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Several zoom and drag paths share one transform; extents and mapZoomLevelF depend on the
 * transform as it was at the last onDraw.
 */
class ViewControl : View {


    // Camera Idle monitoring
    var cameraIdle = false

    /**
     * Gets tap, marker-move and camera-idle callbacks; every call is made with a safe call, so
     * while it is null these events are dropped.
     */
    internal var listener: CadListener? = null

    /**
     * onLongPress sets this when a marker is within reach; while it is non-null, ACTION_MOVE moves
     * the marker and ACTION_UP reports it through onMarkerMoved and then clears it.
     */
    private var draggedEntity: MapMarker? = null
    var isScaling = false
    var bottomOffset = 0f
    /**
     * reloadStyles and requestRedraw set this flag; the polling runnable uses it up on its next
     * tick, and refreshMapLayers clears it when its coroutine runs.
     */
    var redrawRequested = false
    /**
     * addBaseMaps fills this list; onDraw draws only the first entry whose id equals the session's
     * backgroundMapType.
     */
    var backgroundMaps = arrayListOf<MapLayer>()
    /**
     * When true, refreshEntities ends with declutterAll.
     */
    var declutter = true
    /**
     * Sorts layer items by ascending zIndex, so onDraw draws lower zIndex first and higher zIndex
     * on top.
     */
    internal class DepthComparator : Comparator<TaggedLayer> {
        override fun compare(o: TaggedLayer, o1: TaggedLayer): Int {
            return compareValues(o.zIndex, o1.zIndex)
        }
    }

    /**
     * Orders markers by screen-space distance from origin, nearest first; with origin (0,0),
     * markers at (3,4) and (6,8) sort as distances 5 then 10.
     */
    internal class DistanceComparator(
        private val origin: Vec2
    ) : Comparator<MapMarker> {
        override fun compare(o: MapMarker, o1: MapMarker): Int {
            val d = origin.subtract(o.screenPoint).length()
            return compareValues(d, origin.subtract(o1.screenPoint).length())
        }
    }


    /**
     * Only the (context, attrs) constructor is declared, so the view is built through layout
     * inflation or with an explicit attribute set.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Holds the nine forward-matrix entries from the previous poll tick. It starts as all zeros,
     * so on the first tick the initial scale(1, -1) counts as a move.
     */
    var lastTransform = DoubleArray(9)

    /**
     * The poll loop is started by onAttachedToWindow and reposts itself in finally, so a thrown
     * exception does not stop it; it only stops when handler is null, which happens when the view
     * is not attached.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            try {
                var cameraMoved = false
                // A difference in any of the nine entries counts as camera movement for this tick.
                for (i in 0..8) {
                    if (transform.forward[i] != lastTransform[i]) {
                        cameraIdle = false
                        cameraMoved = true
                    }
                }

                // Idle is reported only on the first still tick after a move, because cameraIdle
                // then stays true. Example: a pan stops at tick n, tick n+1 matches, and
                // onCameraIdle fires once; later ticks only refresh if redrawRequested is set.
                if (!cameraIdle && !cameraMoved) {
                    Log.e("View", "Camera Idle")
                    listener?.onCameraIdle()
                    refreshMapLayers()
                    cameraIdle = true
                } else if (redrawRequested) {
                    Log.e("View", "Redraw requested")
                    redrawRequested = false
                    refreshMapLayers()
                }

                // The snapshot is taken after the checks, so the next tick compares against this
                // tick's transform.
                for (i in 0..8) {
                    lastTransform[i] = transform.forward[i]
                }

                // Invalidating on every tick makes onDraw run up to ten times a second even when
                // nothing has changed.
                invalidate()
            } catch (e: Exception) {
                // Ignored; polling continues on the next tick
            } finally {
                handler?.postDelayed(this, 100)
            }
        }
    }

    /**
     * Marker icons keyed by feature-layer subtitle. reloadStyles clears and rebuilds this map,
     * while the two paint maps below only get their keys overwritten.
     */
    val markerSymbols = HashMap<String, MarkerIcon>()
    /**
     * Stroke paints keyed by track uuid and by feature-layer subtitle.
     */
    val lineStyles = HashMap<String, Paint>()
    val polygonStyles = HashMap<String, Paint>()

    /**
     * Maps Web Mercator coordinates to screen pixels. The y flip is there because map y grows
     * northward while screen y grows downward. forward[0] is read as zoom.
     */
    var transform = AffineTransform.scale(1.0, -1.0)
    var grid: GridOverlay = GridOverlay()
    /**
     * Visible map rectangle, recomputed by updateExtents at the start of each onDraw.
     */
    var extents = Bounds()
        private set
    /**
     * A single listener serves both the tap/long-press detector and the scale detector.
     */
    private val gestureListener: CadGestureListener = CadGestureListener(this)
    private var gestureDetector: GestureDetector = GestureDetector(context, gestureListener)
    private var scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, gestureListener)
    var redPaint = Paint()
    var greenPaint = Paint()

    /**
     * One CellGrid per marker title. declutterMarker creates them lazily, and declutterAll resets
     * them before each pass.
     */
    val declutterGrids: HashMap<String, CellGrid> = HashMap()


    /**
     * Stroke widths are 4 px multiplied by the display density scale, so lines look the same
     * thickness on every screen density.
     */
    init {

        this.isClickable = true
        gestureDetector.setOnDoubleTapListener(gestureListener)
        redPaint.color = Color.RED
        redPaint.strokeWidth = 4f * DensityUtils.getDisplayDensityScale()
        redPaint.style = Paint.Style.STROKE
        redPaint.isAntiAlias = true

        greenPaint.color = Color.GREEN
        greenPaint.strokeWidth = 4f * DensityUtils.getDisplayDensityScale()
        greenPaint.style = Paint.Style.STROKE
        greenPaint.isAntiAlias = true
    }

    /**
     * These wrappers are called from the parallel-stream branch of refreshEntities; each only
     * forwards to the overlay's own update with this view.
     */
    private fun refreshMarker(control: ViewControl, marker: MapMarker) {
        marker.refresh(control)
    }

    private fun refreshMarkerOverlay(control: ViewControl, marker: MapMarker) {
        marker.refresh(control)
    }

    private fun refreshLineOverlay(control: ViewControl, line: RouteOverlay) {
        line.updateInView(control)
    }

    private fun refreshShapeOverlay(control: ViewControl, polygon: PolygonOverlay) {
        polygon.updateScreenPoints(control)
    }

    private fun refreshLine(control: ViewControl, line: RouteOverlay) {
        line.updateInView(control)
    }


    private fun refreshShape(control: ViewControl, polygon: PolygonOverlay) {
        polygon.updateScreenPoints(control)

    }

    /**
     * The grid is created with the view size it has on first use and is kept afterwards. The
     * marker's declutter flag becomes true when markCell returns false for its screen point.
     */
    private fun declutterMarker(control: ViewControl, marker: MapMarker) {

        var cellGrid = control.declutterGrids[marker.options.title]
        if (cellGrid == null) {
            cellGrid = CellGrid(
                marker.options.title,
                control.width,
                control.height,
                20.0
            )
            control.declutterGrids[marker.options.title] = cellGrid
        }


        marker.declutter = !cellGrid.markCell(marker.screenPoint)

    }


    /**
     * Session overlays are collected first, then pending ones. Between 1 and 20 hits goes to
     * onEntitiesTap and returns true; no hits, or more than 20 (for example 25 markers under the
     * finger), goes to onPointClick and returns false.
     */
    private fun dispatchTap(
        screenPt: Vec2
    ): Boolean {

        val entities = ArrayList<MapOverlay>()
        entities.addAll(findNearbyEntities(screenPt))
        entities.addAll(findNearbyLayerEntities(screenPt))

        return if (entities.size in 1..20) {
            val mapPoint = toMapPoint(screenPt)
            listener?.onEntitiesTap(entities, mapPoint)
            true
        } else {
            listener?.onPointClick(toMapPoint(screenPt))
            invalidate()
            false
        }
    }

    /**
     * Nothing happens unless the session holds a live activity reference. The work runs later in
     * that activity's lifecycle scope on the main thread, so redrawRequested is cleared only when
     * the coroutine runs, not when this method returns.
     */
    fun refreshMapLayers() {

        val session = getMapSession()

        val activity = session?.activityRef?.get()

        activity?.lifecycleScope?.launch(Dispatchers.Main) {

            // Visibility follows the id match, so at most the layers with the selected
            // backgroundMapType id stay visible; drawHandles runs for every background map.
            for (backgroundMap in backgroundMaps) {
                backgroundMap.setVisible(getMapSession()?.backgroundMapType == backgroundMap.id)
                backgroundMap.drawHandles(this@ViewControl)
            }

            val session = getMapSession()
            if (session != null) {
                for (layerItem in session.layerItems) {
                    layerItem.renderer.refresh(this@ViewControl)
                }
            }
            refreshEntities()
            redrawRequested = false
        }
    }

    /**
     * Track paints get a fixed 4 px stroke scaled by density; layer paints use each style's own
     * stroke width and fill colour. Setting redrawRequested lets the next poll tick call
     * refreshMapLayers.
     */
    fun reloadStyles() {
        markerSymbols.clear()

        for (track in Track.loadAll()) {
            val p = Paint()
            p.style = Paint.Style.STROKE
            p.strokeWidth = 4 * DensityUtils.getDisplayDensityScale()
            p.color = track.color
            p.isAntiAlias = true
            lineStyles[track.uuid] = p
        }
        for (layer in FeatureLayer.getAllLayers()) {
            val style = layer.style
            markerSymbols[layer.subtitle] = style.buildIcon("", "")
            val p = Paint()
            p.style = Paint.Style.STROKE
            p.strokeWidth = style.strokeWidth * DensityUtils.getDisplayDensityScale()
            p.color = style.color
            p.isAntiAlias = true
            val fillPaint = Paint()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = style.fillColor
            fillPaint.isAntiAlias = true
            lineStyles[layer.subtitle] = p
            polygonStyles[layer.subtitle] = fillPaint
        }

        redrawRequested = true

    }

    /**
     * Zooms around the view centre using the animated zoomInAt.
     */
    fun zoomIn() {
        zoomInAt(width.toDouble() / 2, height.toDouble() / 2)
    }

    fun zoomOut() {
        zoomOutAt(width.toDouble() / 2, height.toDouble() / 2)
    }


    /**
     * The scale is the smaller of the two ratios so the whole bounds fit on screen; for a 1000x500
     * view and 200x200 bounds, min(5, 2.5) = 2.5. The y flip is applied first, then the bounds
     * centre is moved to the view centre, then the scale is applied about that centre.
     */
    fun fitToExtents(bounds: Bounds) {
        val scale = min(width / bounds.width, height / bounds.height)

        transform = AffineTransform.scale(1.0, -1.0)
            .concat(
                AffineTransform.translate(
                    (width / 2) - bounds.center.x, -(height / 2) - bounds.center.y
                )
            )
            .concat(AffineTransform.scaleAbout(bounds.center.x, bounds.center.y, scale))
        invalidate()
    }

    /**
     * pt is a screen-pixel point as passed by zoomInAt and zoomOutAt; z above 1 zooms in and z
     * below 1 zooms out. The scale is combined with the existing transform rather than replacing
     * it.
     */
    fun zoomAtPoint(
        pt: Vec2,
        z: Double
    ) {
        transform = AffineTransform.scaleAbout(pt.x, pt.y, z)
            .concat(transform)
        invalidate()
    }

    fun toScreenPoint(v: Vec2): Vec2 {
        return transform.transform(v)
    }

    fun toMapPoint(pt: Vec2): Vec2 {
        return transform.inverseTransform(pt)
    }

    /**
     * The target is double the current zoom, capped at 30000, and each step is the tenth root of
     * the ratio, so about ten 20 ms ticks reach it. Example: zoom 100 gives target 200 and a step
     * of 2^0.1 ≈ 1.0718. The Timer thread posts each step through the view's context cast to
     * Activity.
     */
    fun zoomInAt(
        cx: Double,
        cy: Double
    ) {
        var finalZoom = zoom * 2
        if (finalZoom > 30000.0) {
            finalZoom = 30000.0
        }
        val i = (finalZoom / zoom).pow(0.1)
        val center = Vec2(cx, cy)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread { stepZoomIn(timer, center, i, finalZoom) }
            }
        }, 0L, 20L)
    }

    /**
     * The timer stops only once zoom is strictly above the target, so floating-point rounding can
     * let one extra step run past it.
     */
    private fun stepZoomIn(
        timer: Timer,
        ctr: Vec2,
        step: Double,
        target: Double
    ) {
        if (zoom > target) {
            timer.cancel()
        } else {
            zoomAtPoint(ctr, step)
        }
    }

    /**
     * Mirrors zoomInAt: the target is half the current zoom with a floor of 0.001, and the step is
     * 0.5^0.1 ≈ 0.933 per tick.
     */
    fun zoomOutAt(cx: Double, cy: Double) {

        var finalZoom = zoom * 0.5

        if (finalZoom < 0.001) {
            finalZoom = 0.001
        }

        val i = (finalZoom / zoom).pow(0.1)
        val ctr = Vec2(cx, cy)

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread { stepZoomOut(timer, ctr, i, finalZoom) }
            }
        }, 0L, 20L)
    }

    private fun stepZoomOut(
        timer: Timer,
        ctr: Vec2,
        step: Double,
        target: Double
    ) {
        if (zoom < target) {
            timer.cancel()
        } else {
            zoomAtPoint(ctr, step)
        }
    }

    /**
     * Maps the top-left and bottom-right screen corners back to map space. Because of the y flip,
     * the top-left corner gives the larger map y.
     */
    fun updateExtents() {
        extents = Bounds(
            transform.inverseTransform(Vec2(0.0, 0.0)),
            transform.inverseTransform(
                Vec2(
                    width.toDouble(),
                    height.toDouble()
                )
            )
        )
    }

    /**
     * isInView is reset on every marker before the refresh pass; findNearbyEntities,
     * findNearbyLayerEntities and onLongPress read this flag.
     */
    fun refreshEntities() {

        for (marker in getMapSession()!!.markers) {
            marker.isInView = false
        }

        for (marker in getMapSession()!!.pendingMarkers) {
            marker.isInView = false
        }

        // From API 24 on, parallelStream runs the refresh calls on worker threads in no fixed
        // order. Only the polylines pass holds a lock, on that collection. Below API 24, the same
        // calls run in sequential loops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            synchronized(getMapSession()!!.polylines){
                getMapSession()!!.polylines.parallelStream().forEach { line ->
                    refreshLine(
                        this,
                        line
                    )
                }
            }

            getMapSession()!!.polygons.parallelStream().forEach { polygon ->
                refreshShape(
                    this,
                    polygon
                )
            }

            getMapSession()!!.markers.parallelStream().forEach { marker ->
                refreshMarker(
                    this,
                    marker
                )
            }



            getMapSession()!!.pendingMarkers.parallelStream().forEach { marker ->
                refreshMarkerOverlay(
                    this,
                    marker
                )
            }

            getMapSession()!!.pendingPolylines.parallelStream().forEach { line ->
                refreshLineOverlay(
                    this,
                    line
                )
            }

            getMapSession()!!.pendingPolygons.parallelStream()
                .forEach { polygon ->
                    refreshShapeOverlay(
                        this,
                        polygon
                    )
                }

        } else {
            synchronized(getMapSession()!!.polylines) {
                for (line in getMapSession()!!.polylines) {
                    line.updateInView(this)
                }
            }

            for (polygon in getMapSession()!!.polygons) {
                polygon.updateScreenPoints(this)
            }

            for (marker in getMapSession()!!.markers) {
                marker.refresh(this)
            }

            for (marker in getMapSession()!!.pendingMarkers) {
                marker.refresh(this)
            }

            for (line in getMapSession()!!.pendingPolylines) {
                line.updateInView(this)
            }

            for (polygon in getMapSession()!!.pendingPolygons) {
                polygon.updateScreenPoints(this)
            }
        }
        // Declutter map points
        if (declutter) {
            declutterAll()
        }
    }

    /**
     * Runs the first poll tick synchronously; since the view is now attached, the finally block
     * reposts it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runnable.run()
    }

    /**
     * Extents are updated first so that everything drawn afterwards uses the current view. The
     * translucent gray fill and the grid are drawn even when the view is not VISIBLE; everything
     * after the visibility check is skipped.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateExtents()
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawColor(Color.argb(120, 33, 33, 33))
        grid.drawGrid(canvas, this)

        if (visibility != VISIBLE) return

        val backgroundMap = backgroundMaps.firstOrNull { it.id == getMapSession()?.backgroundMapType }
        backgroundMap?.draw(canvas, this)

        val session = getMapSession()!!
        val list = session.layerItems
        // Sorting changes the session's own list in place, so the zIndex order is kept after this
        // draw.
        if (list.size > 1) {
            list.sortWith(DepthComparator())
        }

        for (layerItem in getMapSession()!!.layerItems) {
            if (layerItem.isVisible) layerItem.renderer.draw(canvas, this)
        }

        for (line in getMapSession()!!.polylines) {
            line.draw(canvas, this)
        }
        for (polygon in getMapSession()!!.polygons) {
            polygon.draw(canvas, this)
        }
        for (marker in getMapSession()!!.markers) {
            marker.draw(canvas, this)
        }
        for (marker in getMapSession()!!.pendingMarkers) {
            marker.draw(canvas, this)
        }
        for (line in getMapSession()!!.pendingPolylines) {
            line.draw(canvas, this)
        }

        for (polygon in getMapSession()!!.pendingPolygons) {
            polygon.draw(canvas, this)
        }

        // Measurement markers and overlays are drawn after all session content, and the location
        // marker is drawn last so it stays on top.
        val measure = getDataStore()

        measure?.markers?.let {
            for (marker in it) {
                marker.draw(canvas, this, true)
            }
        }
        measure?.lengthOverlay?.draw(canvas, this, true)

        measure?.areaOverlay?.draw(canvas, this, true)
        drawLocationMarker(canvas)
    }

    /**
     * Every event goes to both detectors before drag handling, and the method always returns true
     * so the view keeps receiving the rest of the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)

        if (draggedEntity != null) {
            if (event.action == MotionEvent.ACTION_UP) {
                if (getDataStore()?.mode != MeasureType.NONE) {
                    getDataStore()?.refresh()
                }
                listener?.onMarkerMoved(draggedEntity!!)
                draggedEntity = null
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // The finger position is moved up by 80 dp before conversion, the same offset
                // onLongPress uses, so the dragged marker stays visible above the finger.
                val mapPoint = toMapPoint(
                    Vec2(
                        event.x.toDouble(),
                        (event.y - 80 * DensityUtils.getDisplayDensityScale()).toDouble()
                    )
                )
                draggedEntity!!.setLatLng(
                    WebMercator.unproject(
                        mapPoint
                    )
                )

                if (getDataStore()?.mode != MeasureType.NONE) {
                    getDataStore()?.refresh()
                }
            }
        }
        invalidate()
        return true
    }

    /**
     * Entry 0 of the forward matrix, read as pixels per map unit along x.
     */
    val zoom: Double
        get() = transform.forward[0]

    /**
     * log2(width·2·originShift / (256 dp in px · extents.width)). Example: with 1024 px width, 256
     * px tiles and extents.width = 2·originShift, this is log2(4) = 2. A NaN result gives 1, and
     * negative levels are clamped to 0.
     */
    val mapZoomLevel: Int
        get() {

            val level = log2(
                width
                    .times(2)
                    .times(WebMercator.originShift) / DensityUtils.intDpToPx(256).times(extents.width)
            )
            if (level.isNaN()) {
                return 1
            }

            val intLevel = floor(level).toInt()
            return if (intLevel < 0) 0 else intLevel
        }

    /**
     * Gives the same value as mapZoomLevel without flooring. The setter works the formula
     * backwards to get the visible map width mpd; with value 2, 1024 px width and 256 px tiles,
     * mpd = 2·originShift. It then keeps the current centre and scales the half-height by the
     * view's aspect ratio.
     */
    var mapZoomLevelF: Float
        get() {
            val f = log2(
                width
                    .times(2)
                    .times(WebMercator.originShift) / DensityUtils.intDpToPx(256).times(extents.width)
            )
            if (f.isNaN()) {
                return 1.0f
            }

            return f.toFloat()
        }
        set(value) {
            val mpd = WebMercator.originShift
                .times(width.times(2)) /
                    (DensityUtils.intDpToPx(256)
                        .times(2.0.pow(value.toDouble())))

            val tx = mpd / 2
            val ty = mpd / width * height / 2

            val minCorner = extents.center.subtract(Vec2(tx, ty))
            val maxCorner = extents.center.add(Vec2(tx, ty))

            fitToExtents(Bounds(minCorner, maxCorner))
        }

    /**
     * Above level 18, every marker is shown. Otherwise the grids are reset and markers claim cells
     * in list order, session markers before pending ones, so an earlier marker wins a shared cell.
     */
    fun declutterAll() {


        if (mapZoomLevelF > 18) {
            for (marker in getMapSession()!!.markers) {
                marker.declutter = false
            }

            for (marker in getMapSession()!!.pendingMarkers) {
                marker.declutter = false
            }
            return
        } else {
            // Reset all declutter grids
            val grids = declutterGrids.values
            for (e in grids) {
                e.reset()
            }


            for (marker in getMapSession()!!.markers) {
                declutterMarker(this, marker)
            }

            for (marker in getMapSession()!!.pendingMarkers) {
                declutterMarker(this, marker)
            }
        }
    }

    /**
     * A fix older than 10 s is set to Invalid on the shared NmeaParser state, and nothing is drawn
     * for it. Otherwise the radius of the outer circle is the screen length of a horizontal map
     * vector of NmeaParser.horizontalSpeed units.
     */
    fun drawLocationMarker(canvas: Canvas) {
        val now = System.currentTimeMillis()

        if (now - NmeaParser.fixTime > 10000) {
            NmeaParser.fixType = FixType.Invalid
        }

        if (
            NmeaParser.fixType == FixType.Invalid
        ) {
            return
        }

        val paint = Paint()
        paint.color = NmeaParser.fixType.color
        paint.strokeWidth = 1f * DensityUtils.getDisplayDensityScale()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        val ringPaint = Paint(paint)
        val accuracyPaint = Paint(paint)
        ringPaint.style = Paint.Style.STROKE
        accuracyPaint.color = ColorUtils.withAlpha(NmeaParser.fixType.color, 30)

        val center = WebMercator.projectLatLon(NmeaParser.latitude, NmeaParser.longitude)
        val c = toScreenPoint(center)
        val r = toScreenPoint(center.add(Vec2(NmeaParser.horizontalSpeed, 0.0))).subtract(c).length()

        // Draws a faint fill (alpha 30) and an outline at that radius, then a solid 14 dp dot with
        // a white 3 dp ring around it.
        canvas.drawCircle(c.floatX, c.floatY, r.toFloat(), accuracyPaint)
        canvas.drawCircle(c.floatX, c.floatY, r.toFloat(), ringPaint)
        canvas.drawCircle(c.floatX, c.floatY, 14f * DensityUtils.getDisplayDensityScale(), paint)
        ringPaint.color = Color.WHITE
        ringPaint.strokeWidth = 3f * DensityUtils.getDisplayDensityScale()
        canvas.drawCircle(c.floatX, c.floatY, 14f * DensityUtils.getDisplayDensityScale(), ringPaint)



    }

    /**
     * The setter keeps the current lat/lng span and centres it on value. Example: a span of 0.2°
     * lng by 0.1° lat with target (27.7, 85.3) gives southwest (27.65, 85.2) and northeast (27.75,
     * 85.4).
     */
    var cameraTarget: LatLng
        get() {
            return latLngBounds.center
        }

        set(value) {
            val bounds = latLngBounds
            val lngSpan = bounds.northeast.lng - bounds.southwest.lng
            val latSpan = bounds.northeast.lat - bounds.southwest.lat

            val southwest = LatLng(
                value.lat - latSpan / 2,
                value.lng - lngSpan / 2
            )
            val northeast = LatLng(
                value.lat + latSpan / 2,
                value.lng + lngSpan / 2
            )

            latLngBounds = LatLngBounds(southwest, northeast)

        }

    /**
     * The getter unprojects the bottom-left and top-right screen corners and returns a zero box if
     * LatLngBounds throws. The setter projects both corners into one Bounds and fits the view to
     * it.
     */
    var latLngBounds: LatLngBounds
        get() {
            val sw = toMapPoint(Vec2(0.0, height.toDouble()))
            val ne = toMapPoint(Vec2(width.toDouble(), 0.0))
            val sw_l = WebMercator.unproject(sw)
            val ne_l = WebMercator.unproject(ne)

            return try {
                LatLngBounds(
                    sw_l,
                    ne_l
                )
            } catch (e: Exception) {
                LatLngBounds(
                    LatLng(0.0, 0.0),
                    LatLng(0.0, 0.0)
                )
            }
        }
        set(value) {
            val sw_l = value.southwest
            val ne_l = value.northeast
            val sw_m = WebMercator.project(sw_l)
            val ne_m = WebMercator.project(ne_l)
            val bounds = Bounds(sw_m)
            bounds.expandToInclude(ne_m)
            fitToExtents(bounds)
        }

    /**
     * Each call appends seven entries and nothing clears the list first. The first entry uses the
     * literal id -66 and the others use the provider type constants; only the Bing aerial entry
     * passes true as its last argument.
     */
    fun addBaseMaps(map: MapLayerController) {
        backgroundMaps.add(
            MapLayer(
                -66,
                context.getString(R.string.openstreetmap),
                map.tileCache,
                false
            )
        )

        backgroundMaps.add(
            MapLayer(
                BingOfflineProvider.aerialType,
                context.getString(R.string.bing_aerial),
                map.aerialLayer,
                true
            )
        )
        backgroundMaps.add(
            MapLayer(
                BingOfflineProvider.roadType,
                context.getString(R.string.bing_road),
                map.roadLayer,
                false
            )
        )

        backgroundMaps.add(
            MapLayer(
                GoogleOfflineProvider.normalType,
                context.getString(R.string.google_maps),
                map.mapLayer,
                false
            )
        )

        backgroundMaps.add(
            MapLayer(
                GoogleOfflineProvider.satelliteType,
                context.getString(R.string.google_satellite),
                map.satelliteLayer,
                false
            )
        )

        backgroundMaps.add(
            MapLayer(
                GoogleOfflineProvider.hybridType,
                context.getString(R.string.google_hybrid),
                map.hybridLayer,
                false
            )
        )

        backgroundMaps.add(
            MapLayer(
                GoogleOfflineProvider.terrainType,
                context.getString(R.string.google_terrain),
                map.terrainLayer,
                false
            )
        )

    }

    /**
     * The hit radius r is 30 dp. In a measurement mode, the first measurement marker within r in
     * list order becomes the dragged one, and the method returns either way when none is in range.
     */
    fun onLongPress(screenPt: Vec2) {
        val r = 30 * DensityUtils.getDisplayDensityScale()

        // Try dragging a measurement marker
        if (getDataStore()?.let { it.mode != MeasureType.NONE } == true) {
            var entities = getDataStore()!!.markers
                .filter { screenPt.subtract(it.screenPoint).length() < r }
                .toMutableList()
            if (entities.isEmpty()) return

            var nearestMark = entities[0]
            val d = screenPt.subtract(nearestMark.screenPoint)
            if (abs(d.x) < r && abs(d.y) < r) {
                draggedEntity = nearestMark
                nearestMark.mapPoint = (
                    toMapPoint(
                        screenPt.subtract(
                            Vec2(
                                0.0,
                                DensityUtils.getDisplayDensityScale() * 80.0
                            )
                        )
                    )
                )
                nearestMark.setLatLng(WebMercator.unproject(nearestMark.mapPoint))
                getDataStore()?.refresh()
                invalidate()
                return

            }

        }

        // Try dragging a map marker
        var entities = (getMapSession() ?: return).markers
            .filter { it.isInView && it.isShowLabel && screenPt.subtract(it.screenPoint).length() < r }
            .toMutableList()

        if (entities.isEmpty()) return

        Log.e("LongPress", "Marker Count: ${entities.size}")

        // Moving session markers requires the editing menu of the location source to be open.
        val locationSource = getLocationSource()!!
        if (!locationSource.isMenuOpen) {
            Toast.makeText(context, "Open editing tool to move points.", Toast.LENGTH_SHORT).show()
            return
        }

        // Tags are split on "||". PHOTO tags are always kept; any other tag needs its second field
        // to equal the selected layer's subtitle.
        entities = entities.filter {
            if(it.tag.split("||")[0] == "PHOTO") {
                true
            } else  {
                it.tag.split("||")[1] == getLocationSource()!!.selectedLayer?.subtitle
            }

        }.toMutableList()

        entities = entities.sortedWith(DistanceComparator(screenPt)).toMutableList()
        if (entities.isEmpty()) {
            Toast.makeText(context, "Select the feature layer as active to move points", Toast.LENGTH_SHORT).show()
            return
        }
        val nearest = entities[0]
        // Test if the nearest marker is a photo
        if (nearest.tag.split("||")[0] == "PHOTO") {
            // A photo marker can be dragged only if the photo is found, its fixQuality is 0, and
            // the touch is within half the placeholder bitmap's size of the marker.
            val photo = Photo.findByUuid(nearest.tag.split("||")[1]) ?: return
            if (photo.fixQuality != 0) return
            val placeHolder = Photo.photoBitmap
            val offset = screenPt.subtract(nearest.screenPoint)
            if (abs(offset.x) < placeHolder.width / 2 && abs(offset.y) < placeHolder.height / 2) {
                draggedEntity = nearest
                nearest.mapPoint = (
                    toMapPoint(
                        screenPt.subtract(
                            Vec2(
                                0.0,
                                DensityUtils.getDisplayDensityScale() * 80.0
                            )
                        )
                    )
                )
                nearest.setLatLng(WebMercator.unproject(nearest.mapPoint))
                invalidate()
            }
        } else {
            Log.e("MOVE", "Nearest Marker layer: ${nearest.tag.split("||")[1]}")
            Log.e("MOVE", "Current layer: ${getLocationSource()!!.selectedLayer?.subtitle}")
            val p = screenPt.subtract(nearest.screenPoint)
            // Other markers need the touch inside a square of side 2r around the marker; the drag
            // then starts with the marker 80 dp above the finger.
            if (abs(p.x) < r && abs(p.y) < r) {
                draggedEntity = nearest
                nearest.mapPoint = (
                    toMapPoint(
                        screenPt.subtract(
                            Vec2(
                                0.0,
                                DensityUtils.getDisplayDensityScale() * 80.0
                            )
                        )
                    )
                )
                nearest.setLatLng(WebMercator.unproject(nearest.mapPoint))
                invalidate()
            }
        }
    }

    /**
     * The flag is picked up by the poll runnable within one tick, about 100 ms, which then
     * refreshes the layers.
     */
    fun requestRedraw() {
        redrawRequested = true
        invalidate()
    }

    /**
     * Markers within pickRadius (50 dp) take priority: if any are found, lines and polygons are
     * not checked. Polygons are matched on isReady rather than isInView.
     */
    fun findNearbyEntities(screenPt: Vec2): ArrayList<MapOverlay> {
        val entities = arrayListOf<MapOverlay>()
        for (marker in getMapSession()!!.markers) {
            if (marker.isInView && screenPt.subtract(marker.screenPoint).length() < pickRadius) {
                entities.add(marker)
            }
        }

        if (entities.isNotEmpty()) return entities

        for (line in getMapSession()!!.polylines) {
            if (line.isInView && line.distanceTo(screenPt) < 50 * DensityUtils.getDisplayDensityScale()) {
                entities.add(line)
            }
        }
        for (polygon in getMapSession()!!.polygons) {
            if (polygon.isReady && polygon.distanceTo(screenPt) < 50 * DensityUtils.getDisplayDensityScale()) {
                entities.add(polygon)
            }
        }

        return entities
    }

    /**
     * Same priority rule as findNearbyEntities, applied to the pending collections, with a literal
     * 50 dp threshold.
     */
    fun findNearbyLayerEntities(screenPt: Vec2): ArrayList<MapOverlay> {
        val entities = arrayListOf<MapOverlay>()

        for (marker in getMapSession()!!.pendingMarkers) {
            if (marker.isInView && screenPt.subtract(marker.screenPoint).length() < 50 * DensityUtils.getDisplayDensityScale()) {
                entities.add(marker)
            }
        }

        if (entities.isNotEmpty()) return entities

        for (line in getMapSession()!!.pendingPolylines) {
            if (line.isInView && line.distanceTo(screenPt) < 50 * DensityUtils.getDisplayDensityScale()) {
                entities.add(line)
            }
        }
        for (polygon in getMapSession()!!.pendingPolygons) {
            if (polygon.isReady && polygon.distanceTo(screenPt) < 50 * DensityUtils.getDisplayDensityScale()) {
                entities.add(polygon)
            }
        }

        return entities
    }

    // Private
    private var pickRadius = 50.0 * DensityUtils.getDisplayDensityScale()

    /**
     * Returns true only when the tap went to onEntitiesTap.
     */
    fun onSingleTap(touchPt: Vec2): Boolean {
        return dispatchTap(
            touchPt
        )
    }




    /**
     * dispatchTap ignores the Boolean results of onPointClick and onEntitiesTap.
     */
    interface CadListener {
        fun onPointClick(m: Vec2): Boolean
        fun onEntitiesTap(
            entities: ArrayList<MapOverlay>,
            position: Vec2
        ): Boolean

        fun onMarkerMoved(m: MapMarker)

        fun onCameraIdle()
    }


    /**
     * Replaces any earlier listener; only one CadListener is held at a time.
     */
    fun setListener(lis: CadListener) {
        this@ViewControl.listener = lis
    }


}
