/*
 * Runs an interactive length or area measurement from two toggle buttons and a result label.
 * Toggling a mode resets everything; addPoint then appends a cyan marker per location, and refresh
 * rebuilds either a line overlay with the path length or a closed polygon overlay with area and
 * perimeter, writing the figures into the label. Markers and overlays are exposed for drawing
 * elsewhere, and mode gates addPoint, so points are ignored while no mode is active.
 */
package app.map

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.attributes.PointMarker
import app.attributes.PointSymbol
import app.util.ColorUtils
import app.util.UnitFormatter
import app.util.displayDensityScale
import geo.LatLng
import np.com.softwel.nwash_cu.R
import projection.DistanceCalculator

class MeasureTool(
    private val btnMeasureLength: ImageButton,
    private val btnMeasureArea: ImageButton,
    private val lblMeasure: TextView
) {
    /**
     * Changed only by the two toggles, each of which clears all markers and results.
     */
    var mode = MeasureType.NONE
        private set

    val markers = arrayListOf<MapMarker>()
    /**
     * Rebuilt from scratch on each length refresh with two or more markers; null after clear.
     */
    var lengthOverlay: RouteOverlay? = null; private set
    var areaOverlay: PolygonOverlay? = null; private set

    init {
        btnMeasureLength.setOnClickListener { toggleLength() }
        btnMeasureArea.setOnClickListener { toggleArea() }
    }

    fun addPoint(pt: LatLng) {
        if (mode == MeasureType.NONE) return
        val options = MarkerOptions().apply {
            isVisible = true
            isInteractive = true
            point = pt
            isEnabled = true
            scale = 100000f
            renderedSymbol = PointMarker(
                color = Color.CYAN,
                strokeWidth = 3f,
                fillColor = Color.CYAN,
                shape = PointSymbol.CIRCLE
            ).buildIcon("", "")
            title = "MEAS"
        }
        val marker = MapMarker(options, "MEAS||MEAS")
        markers += marker
        // Each new point triggers a full recomputation of symbols, overlay and label.
        refresh()
    }

    fun clear() {
        markers.clear()
        lengthOverlay = null
        areaOverlay = null
        lblMeasure.text = ""
    }

    fun refresh() {
        // Every marker's symbol is rebuilt as the same cyan circle on each refresh.
        markers.forEach {
            it.options.renderedSymbol = PointMarker(
                color = Color.CYAN,
                strokeWidth = 3f,
                fillColor = Color.CYAN,
                shape = PointSymbol.CIRCLE
            ).buildIcon("", "")
        }
        when (mode) {
            MeasureType.LENGTH -> updateLengthResult()
            MeasureType.AREA -> updateAreaResult()
            else -> {}
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateLengthResult() {
        // With zero or one point the label shows a zero length and the overlay is not rebuilt.
        if (markers.size < 2) {
            lblMeasure.text = "Length: ${UnitFormatter.formatDistanceShort(0.0)}"
            return
        }
        val options = LineOptions().apply {
            strokeColor = Color.CYAN
            strokeWidth = 3f * displayDensityScale
            zIndex = 1_000_000f
        }
        markers.forEach { options.addPoint(it.point) }
        lengthOverlay = RouteOverlay(options, "MEAS||MEAS")

        val total = DistanceCalculator.pathLength(markers.map { it.point })
        lblMeasure.text = "Length: ${UnitFormatter.formatDistanceShort(total)}"
    }

    @SuppressLint("SetTextI18n")
    private fun updateAreaResult() {
        // Two points already give an area result; their closed ring becomes A, B, A.
        if (markers.size < 2) {
            lblMeasure.text =
                "Area: ${UnitFormatter.formatArea(0.0)}\nPerimeter: ${UnitFormatter.formatDistanceShort(0.0)}"
            return
        }
        val options = PolygonOptions().apply {
            strokeColor = Color.CYAN
            fillColor = ColorUtils.withAlpha(Color.CYAN, 80)
            strokeWidth = 3f * displayDensityScale
            zIndex = 1_000_000f
        }
        markers.forEach { options.addPoint(it.point) }
        areaOverlay = PolygonOverlay(options, "MEAS||MEAS")

        // the ring is closed by repeating the first point
        val closed = markers.map { it.point }.toMutableList()
        // Three markers A, B, C become A, B, C, A, so the perimeter path includes the closing
        // segment C to A.
        closed.add(closed.first())
        val area = DistanceCalculator.polygonArea(closed)
        val perim = DistanceCalculator.pathLength(closed)
        lblMeasure.text =
            "Area: ${UnitFormatter.formatArea(area)}\nPerimeter: ${UnitFormatter.formatDistanceShort(perim)}"
    }

    fun toggleLength() {
        // Pressing the active mode's button turns measuring off; pressing the other switches
        // modes.
        mode = if (mode == MeasureType.LENGTH) MeasureType.NONE else MeasureType.LENGTH
        updateButtons()
    }

    fun toggleArea() {
        mode = if (mode == MeasureType.AREA) MeasureType.NONE else MeasureType.AREA
        updateButtons()
    }

    fun updateButtons() {
        // Both buttons are reset first so only the active mode's button ends up green.
        btnMeasureLength.setBackgroundResource(R.drawable.roundcorner)
        btnMeasureArea.setBackgroundResource(R.drawable.roundcorner)
        lblMeasure.visibility = View.GONE
        // Any mode change discards existing points and results before the new mode is styled.
        clear()

        when (mode) {
            MeasureType.LENGTH -> {
                btnMeasureLength.setBackgroundColor(Color.GREEN)
                lblMeasure.visibility = View.VISIBLE
            }

            MeasureType.AREA -> {
                btnMeasureArea.setBackgroundColor(Color.GREEN)
                lblMeasure.visibility = View.VISIBLE
            }

            else -> {}
        }
    }
}
