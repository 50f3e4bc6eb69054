/*
 * Draws a route of LatLng points as stroked paths on a canvas. Points are projected to Web
 * Mercator when set, and their bounds let updateInView decide whether the route meets the view
 * extents. draw then maps the Mercator points to screen points, clips them to the screen rectangle
 * and strokes each piece, optionally over a shared halo paint. The screen points from the last
 * draw are kept for distanceTo, so a non-forced draw needs an earlier updateInView, and distanceTo
 * needs an earlier draw.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import app.velnonor.MapCamera
import app.overlay.LineClipper
import app.util.ColorUtils
import app.util.DensityUtils
import geo.Bounds
import geo.LatLng
import geo.LatLngBounds
import geo.Vec2
import np.com.softwel.nwash_cu.cad.ViewControl
import projection.WebMercator

class RouteOverlay( options: LineOptions, tag0: String) : MapOverlay() {
        override val tag: String = tag0
        private var lineStyleKey: String = ""
        private var enabled = true
        private var points: List<LatLng> = ArrayList()
        private var color = Color.BLACK
        private var strokeWidth = 1f
        private var density: Float
        private var mercatorPoints: List<Vec2>
    private var bounds: Bounds
    private var haloEnabled: Boolean = false
    private var inView = false
    /**
     * Screen-space points from the most recent draw; null until draw has run.
     */
    private var projectedPoints: List<Vec2>? = null

    init {
        density = options.zIndex
        enabled = options.isEnabled

        color = options.strokeColor
        strokeWidth = options.strokeWidth
        points = options.points
        // Projection happens here and in setPoints, so draw only converts cached Mercator points
        // to screen points.
        mercatorPoints = points.map { LatLng ->  WebMercator.project(LatLng) }
        bounds = Bounds(mercatorPoints)
    }
    override fun draw(canvas: Canvas, vc: ViewControl, forced: Boolean) {
        // A forced draw skips both checks; otherwise nothing is drawn until updateInView or an
        // earlier draw has set inView.
        if (!forced) {
            if (!inView) return
            if (!enabled) return

        }
        val cams = mercatorPoints.map { vc.toScreenPoint(it) }
        projectedPoints = cams
        // The tag must contain "||" with text after it, because arry[1] selects the line style and
        // throws if the split gives only one part.
        val arry = tag.split("||")

        var paint = vc.lineStyles[arry[1]]
        // Styles missing from the view's table fall back to a paint built from this overlay's
        // color and stroke width.
        if(paint == null) {
            paint = Paint().apply {
                style = Paint.Style.STROKE
                color = this@RouteOverlay.color
                strokeWidth = this@RouteOverlay.strokeWidth
                isAntiAlias = true
            }
        }
        val screenBounds = Bounds(0.0,0.0,vc.width.toDouble(),vc.height.toDouble())
        val segments = LineClipper.clipSegments(
            bbox = screenBounds,
            line = cams)
        // Each clipped piece becomes its own path, starting with moveTo at its first point.
        for (seg in segments) {
            val path = Path().apply {
                moveTo(seg[0].floatX, seg[0].floatY)
                for (i in 1 until seg.size) {
                    lineTo(seg[i].floatX, seg[i].floatY)
                }
            }

            // The halo is stroked first so the line paint lands on top of it.
            if (haloEnabled) {
                canvas.drawPath(path, haloPaint)
            }
            canvas.drawPath(path, paint)
        }
        inView = true
    }

    /**
     * inView becomes true only when the overlay is enabled and its Mercator bounds intersect the
     * view extents.
     */
    fun updateInView(vc: ViewControl): Unit {
        inView = false
        if (!enabled) return

        val or = bounds.intersects(vc.extents)
        if (!or) return
        inView = true
    }

    /**
     * One point gives a zoom-18 camera centred on it, several give a camera fitted to their
     * bounds, and an empty list gives null.
     */
    fun getCenter(): MapCamera? {
        if (points.size == 1) {
            return MapCamera.fromCenter(points[0], 18f)
        } else if (points.size > 1) {
            val builder = LatLngBounds.builder()
            for (ltlng in points) {
                builder.extend(ltlng)
            }
            return MapCamera.fromBounds(builder.getBounds())
        }
        return null
    }

// Distance from pt to the projected polyline, checking the nearest point on each segment
fun distanceTo(pt:Vec2): Double {
    val pt = pt
    // Works in the screen coordinates cached by the last draw, so pt must use the same units.
    val pts = projectedPoints?: return Double.MAX_VALUE
    var mind = pts.first().subtract(pt).length()
    var cl = pts.first()
    val lc = pts.size
    for (i in 1 until lc) {
        val v1 = pts[i-1]
        var v2 = pts[i]
        val dir = v2.subtract(v1).normalize()
        val ab = pt.subtract(v1)
        ab.normalize()
        val proj = dir.multiply(ab.dot(dir))
        if(ab.dot(dir)<0) v2 = v1
        else if (ab.dot(dir)>v2.subtract(v1).length()) v2 = v2
        else v2 = v1.add(proj)

        var mind2 = v2.subtract(pt).length()
        // A candidate replaces the best one only when strictly closer, so on a tie the earlier
        // segment wins.
        if(mind2<mind ) {
            mind = mind2
            cl = v2
        }

    }
    // A closest point within 0.001 of the final vertex has its distance measured again from that
    // vertex.
    if (cl.subtract(pts.last()).length()<0.001) {
        mind = pts.last().subtract(pt).length()
        pts.size
    }
    return mind
}

    val isInView: Boolean
        get() = inView

    fun getPoints(): List<LatLng> {
        return points
    }

    val isEnabled: Boolean
        get() = enabled

    fun setHaloEnabled(value:Boolean) {
        this.haloEnabled = value
    }



    fun setColor(value: Int) {
        this.color = value
    }
    fun setLineStyleKey(value: String) {
        this.lineStyleKey = value
    }

    /**
     * inView and projectedPoints are not refreshed here; they keep their old values until
     * updateInView and draw run.
     */
    fun setPoints(value: List<LatLng>) {
        points = value
        mercatorPoints = value.map { WebMercator.project(it) }
        bounds = Bounds(mercatorPoints)
    }

    fun setEnabled(value: Boolean) {
        this.enabled = value
    }
    fun setDensity(value: Float) {
        this.density = value
    }
    companion object {
        /**
         * As a companion value, this one paint is shared by every RouteOverlay, so changes made
         * through getHaloPaint affect all halos.
         */
        private val haloPaint = Paint().apply {

            color = ColorUtils.withAlpha(Color.GREEN, 140)
            isAntiAlias = true
            // 16 is scaled by the display density, for example a scale of 2 gives a 32-pixel halo.
            strokeWidth = 16 * DensityUtils.getDisplayDensityScale()
            style = Paint.Style.STROKE
        }

        fun getHaloPaint(): Paint {
            return haloPaint
        }
    }
}
