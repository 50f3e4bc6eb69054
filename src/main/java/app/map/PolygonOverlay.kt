/*
 * Draws one polygon on an Android Canvas from Web Mercator projected points and measures
 * screen-space distance to it for hit testing. Points are projected when set, and draw or
 * updateScreenPoints converts them to screen coordinates and sets ready. distanceTo relies on
 * those screen points. Paints come from the ViewControl style maps, keyed by the tag part after
 * "||", and fall back to paints built from this overlay's colors and width.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.velnonor.MapCamera
import geo.Bounds
import geo.LatLng
import geo.LatLngBounds
import geo.Vec2
import np.com.softwel.nwash_cu.cad.ViewControl
import projection.WebMercator

class PolygonOverlay(
    options: PolygonOptions,
    override val tag: String
) : MapOverlay() {
    private var ready = false
    var styleKey = ""
    var isEnabled = options.isEnabled
    /**
     * The setter reprojects the points and recomputes bounds. The initial value skips the setter
     * and shares the options' list, so basePoints and bounds are computed separately below.
     */
    var points: List<LatLng> = options.points
        set(value) {
            field = value
            basePoints = field.map { WebMercator.project(it) }
            bounds = Bounds(basePoints)
        }
    var haloEnabled = false
    var fillColor = options.fillColor
    var strokeColor = options.strokeColor
    var strokeWidth = options.strokeWidth
    var zIndex = options.zIndex

    private var basePoints = points.map { WebMercator.project(it) }
    private var screenPoints: List<Vec2>? = null
    private var bounds = Bounds(basePoints)
    val isReady: Boolean
        get() = ready

    /**
     * When forced, this draws even if the polygon is disabled or not ready. The tag needs a
     * segment after "||", so "road||main" gives the key "main". There must also be at least one
     * point, or indexing throws.
     */
    override fun draw(canvas: Canvas, vc: ViewControl, forced: Boolean) {
        if (!forced) {
            if (!ready) return
            if (!isEnabled) return
        }
        val pts = basePoints.map { vc.toScreenPoint(it) }
        screenPoints = pts

        val fillPaint =
            (vc.polygonStyles[tag.split("||")[1]] as? Paint)?.run {
                this
            } ?: Paint().apply {
                style = Paint.Style.FILL
                color = fillColor
                strokeWidth = this@PolygonOverlay.strokeWidth
                isAntiAlias = true
            }

        val linePaint =
            (vc.lineStyles[tag.split("||")[1]] as? Paint)?.run {
                this
            } ?: Paint().apply {
                style = Paint.Style.STROKE
                color = strokeColor
                strokeWidth = this@PolygonOverlay.strokeWidth
                isAntiAlias = true
            }

        val path = Path()
        path.moveTo(pts[0].floatX, pts[0].floatY)
        for (i in 1 until pts.size) path.lineTo(pts[i].floatX, pts[i].floatY)
        path.close()
        // The halo is drawn first so the fill and stroke sit on top of it.
        if (haloEnabled) {
            canvas.drawPath(path, RouteOverlay.getHaloPaint())
        }
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, linePaint)
        ready = true
    }

    /**
     * Leaves ready false when the polygon is disabled or its projected bounds miss the view
     * extents, so an unforced draw skips off-screen polygons.
     */
    fun updateScreenPoints(vc: ViewControl) {
        ready = false
        if (!isEnabled) return
        if (bounds.intersects(vc.extents)) {
            screenPoints = basePoints.map { vc.toScreenPoint(it) }
            ready = true
        }
    }

    /**
     * One point centres the camera at zoom 18, several points fit their bounds, and no points
     * gives null.
     */
    fun getRegion(): MapCamera? {
        if (points.size == 1) {
            return MapCamera.fromCenter(
                points[0],
                18f
            )
        } else if (points.size > 1) {
            return MapCamera.fromBounds(
                LatLngBounds.builder().apply { points.forEach { extend(it) } }.bounds
            )
        }
        return null
    }

    /**
     * Throws if screenPoints was never set by draw or updateScreenPoints. Each edge projection is
     * clamped to the edge's ends. For edge (0,0)-(10,0), test point (4,3) gives r = 4 and distance
     * 3, while (-2,0) gives r = -2, which clamps to (0,0) at distance 2.
     */
    fun distanceTo(testPoint: Vec2): Double {
        val pts = ArrayList(screenPoints!!)
        // Close the ring so the edge back to the first point is measured too
        pts.add(pts[0])
        val dist = pts[0].subtract(testPoint).length()
        var closestPoint = pts[0]
        var minDist = dist
        for (i in 1 until pts.size) {
            val p0 = pts[i - 1]
            val p1 = pts[i]
            val p1minusP0 = p1.subtract(p0)
            val direction = p1minusP0.normalize()
            val testPointMinusP0 = testPoint.subtract(p0)
            var r = testPointMinusP0.dot(direction)
            var dotPoint = direction.times(r)
            if (r < 0) {
                dotPoint = p0
            } else if (r > p1minusP0.length()) {
                dotPoint = p1
            } else {
                dotPoint = p0 + dotPoint
            }
            val currentDist = dotPoint.subtract(testPoint).length()
            if (currentDist < minDist) {
                minDist = currentDist
                closestPoint = dotPoint
            }
        }
        if (closestPoint.subtract(pts.last()).length() < 1e-3) {
            minDist = pts.last().subtract(testPoint).length()
        }
        return minDist
    }
}
