/*
 * Holds one marker's geographic point, its Web Mercator projection and its last screen position,
 * and paints its rendered symbol. refresh tests the marker against the view extents, caches the
 * screen point and declutter flag, and builds the symbol lazily; an unforced draw needs refresh to
 * have run first.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.velnonor.MapCamera
import app.util.ColorUtils
import geo.LatLng
import geo.Vec2
import np.com.softwel.nwash_cu.cad.ViewControl
import projection.WebMercator

class MapMarker(val options: MarkerOptions, tag0: String) : MapOverlay() {

    override val tag: String = tag0

    var point: LatLng = options.point
        set(value) {
            field = value
            // Assigning point, also through setLatLng, reprojects mapPoint; writing mapPoint
            // directly leaves point unchanged.
            mapPoint = WebMercator.project(value)
        }
    var mapPoint: Vec2 = WebMercator.project(options.point)
    var isShowLabel = options.isVisible
        private set
    var scale = options.scale
    var selected = false
    var enabled = options.isEnabled
    var isInView = false
    var declutter = false
    var screenPoint = Vec2()


    /* cached Paint for highlight */
    companion object {
        private val highlightPaint = Paint().apply {
            color = ColorUtils.withAlpha(Color.GREEN, 140)
            isAntiAlias = true
            style = Paint.Style.FILL
        }
    }

    override fun draw(canvas: Canvas, vc: ViewControl, forced: Boolean) {
        if (!forced) {
            if (!isInView) return
            if (!enabled) return
        }

        val symbol = options.renderedSymbol ?: return

        screenPoint = vc.toScreenPoint(mapPoint)
        // A decluttered marker draws nothing, not even its highlight, yet its screenPoint is still
        // updated.
        if (declutter) return
        // The highlight radius is 0.7 of the bitmap width, e.g. 28 px for a 40 px icon.
        if (selected) {
            /* ---------- cached highlight ---------- */
            val r = symbol.bitmap.width * 0.7f              // circle radius
            canvas.drawCircle(screenPoint.floatX, screenPoint.floatY, r, highlightPaint)
        }

        // Only the text before the first "||" decides drawing; "MEAS||MEAS" yields "MEAS", which
        // is drawn.
        val tagType = tag.split("||")[0]
        if (tagType == "DETAIL" || tagType == "TSFEATURE" ||
            tagType == "FEATURE" || tagType == "VL" ||
            tagType == "PHOTO" || tagType == "MEAS"
        ) {
            // E.g. anchorX 0.5 on a 40 px wide bitmap shifts it 20 px left, centring it on the
            // point.
            canvas.drawBitmap(
                symbol.bitmap,
                screenPoint.floatX - symbol.anchorX * symbol.bitmap.width,
                screenPoint.floatY - symbol.anchorY * symbol.bitmap.height,
                null
            )
        }
    }

    val hitBounds: MapCamera
        get() = MapCamera.fromCenter(point, 18.0f)

    fun setLatLng(pt: LatLng) { point = pt }

    fun refresh(vc: ViewControl) {
        isInView = false
        if (!enabled) return

        if (!vc.extents.contains(mapPoint)) return

        screenPoint = vc.toScreenPoint(mapPoint)
        isInView = true
        declutter = vc.declutter

        if (options.renderedSymbol == null) options.updateRenderedSymbol()
    }

}
