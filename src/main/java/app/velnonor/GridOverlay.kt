/*
 * Draws a grid and a fixed X/Y axis indicator over a ViewControl's canvas. drawGrid converts the
 * screen corners to map coordinates and picks a round spacing from gridSteps. It then draws
 * vertical and horizontal lines at multiples of that spacing, using the heavier axisPaint for
 * lines at zero. Paints are set once in init and scaled by display density.
 */
package app.velnonor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.util.DensityUtils
import geo.Vec2
import np.com.softwel.nwash_cu.cad.ViewControl
import java.text.DecimalFormat

class GridOverlay {
    private val minDivisions = 5
    private val gridSteps = doubleArrayOf( 50000.0, 25000.0, 10000.0, 5000.0, 2500.0, 1000.0, 500.0, 250.0, 100.0, 50.0, 25.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 0.1, 0.05, 0.025, 0.01, 0.005, 0.002, 0.001)
    private var gridSpacing : Double = 0.0
    private val density = DensityUtils.getDisplayDensityScale()

    private val gridPaint = Paint()
    private val labelPaint = Paint()
    private val axisPaint = Paint()
    private val highlightPaint = Paint()
    private val axisLabelPaint = Paint()

    init {
        gridPaint.color = Color.argb(100, 255, 255, 255)
        // Widths scale with density but keep a floor; at density 1, grid lines are 1.5, axes 1.8
        // and the indicator 4.
        gridPaint.strokeWidth = if (density > 1.5) density else 1.5f
        gridPaint.textSize = 20 * density
        gridPaint.isAntiAlias = true

        labelPaint.color = Color.argb(140, 255, 255, 255)
        labelPaint.strokeWidth = if (density > 1.5) density else 1.5f
        labelPaint.textSize = 20 * density
        labelPaint.isAntiAlias = true

        axisPaint.color = Color.argb(140, 255, 255, 255)
        axisPaint.strokeWidth = if (density * 1.8f > 1) density * 1.8f else 1.8f
        axisPaint.textSize = 20 * density
        axisPaint.isAntiAlias = true

        highlightPaint.color = Color.argb(180, 255, 255, 255)
        highlightPaint.strokeWidth = if (density * 1.8f > 1) density * 1.8f else 1.8f
        highlightPaint.textSize = 20 * density
        highlightPaint.isAntiAlias = true

        axisLabelPaint.color = Color.GREEN
        axisLabelPaint.strokeWidth = if (4f * density > 4) 4f * density else 4f
        axisLabelPaint.textSize = 20 * density
        axisLabelPaint.textAlign = Paint.Align.CENTER
        axisLabelPaint.isAntiAlias = true
    }

    fun drawGrid(canvas: Canvas, viewControl: ViewControl) {
        val width = canvas.width.toDouble()
        val height = canvas.height.toDouble()
        // The loops below assume screen (0,0) maps to the smallest x and largest y, and
        // (width,height) to the largest x and smallest y.
        val lowerLeft = viewControl.toMapPoint(Vec2(0.0, 0.0))
        val upperRight = viewControl.toMapPoint(Vec2(width, height))

        var numDivisions: Double
        // Holds the map-unit extent across the shorter screen side rather than a count: the height
        // span when the screen is wider than tall, the width span otherwise.
        numDivisions = if(width > height)
            (lowerLeft.getDoubleY() - upperRight.getDoubleY())
        else
            (upperRight.getDoubleX() - lowerLeft.getDoubleX())

        gridSpacing = 1.0
        // Takes the largest step that still gives at least minDivisions lines. For an extent of
        // 120, 25 gives 4.8 and 10 gives 12, so the spacing becomes 10; if no step fits, it stays
        // at 0.001.
        for( v in gridSteps) {
            gridSpacing = v / 1.0
            if (numDivisions / gridSpacing < minDivisions) {
                if (v == 0.001)
                    break
                continue
            }
            break
        }

        // This can hold only when even 50000 gives more than 25 lines, meaning an extent above
        // 1,250,000; the whole overlay, indicator included, is then skipped.
        if(numDivisions / gridSpacing > 25) {
            return
        }
        var decimalFormat: DecimalFormat?
        decimalFormat = if(gridSpacing >= 1)
            DecimalFormat("0")
        else if (gridSpacing <1 && gridSpacing >= .1)
            DecimalFormat("0.00")
        else
            DecimalFormat("0.000")

        //Draw vertical divisions


        var pos = Math.ceil(lowerLeft.getDoubleX() / gridSpacing) * gridSpacing
        var p1: Vec2
        var p2: Vec2
        // pos starts at the first multiple of the spacing at or right of the left edge, so an edge
        // of 37.2 with spacing 10 gives 40. The do-while draws at least one line.
        do  {
            p1 = Vec2(pos,lowerLeft.getDoubleY())
            p2 = Vec2(pos,upperRight.getDoubleY())
            p1 = viewControl.toScreenPoint(p1)
            p2 = viewControl.toScreenPoint(p2)
            val label = decimalFormat.format(1 * pos)
            // Uses a tolerance because repeated addition of fractional spacings does not land
            // exactly on zero.
            if(Math.abs(pos) < .00000001)
                canvas.drawLine(p1.getFloatX(), p1.getFloatY(), p2.getFloatX(), p2.getFloatY() -2, axisPaint)
            else
                canvas.drawLine(p1.getFloatX(), p1.getFloatY(), p2.getFloatX(), p2.getFloatY() -2, gridPaint)

            pos += gridSpacing
        } while (pos < upperRight.getDoubleX())


        /////////////Draw horizontal divisions///////////////
        pos = Math.ceil(upperRight.getDoubleY() / gridSpacing) * gridSpacing

        // Steps the same way for horizontal lines, from the bottom edge's map y up to the top
        // edge's.
        do  {
            p1 = Vec2(lowerLeft.getDoubleX(),pos)
            p2 = Vec2(upperRight.getDoubleX(),pos)
            p1 = viewControl.toScreenPoint(p1)
            p2 = viewControl.toScreenPoint(p2)
            val label = decimalFormat.format(1 * pos)
            if(Math.abs(pos) < .00000001)
                canvas.drawLine(p1.getFloatX(), p1.getFloatY(), p2.getFloatX(), p2.getFloatY(), axisPaint)
            else
                canvas.drawLine(p1.getFloatX(), p1.getFloatY(), p2.getFloatX(), p2.getFloatY(), gridPaint)

            pos += gridSpacing
        } while (pos < lowerLeft.getDoubleY())


        // The indicator sits 100 density-scaled px from the left and 50 above the bottom, moved by
        // bottomOffset.
        val middle = density.toDouble() * 100
        val axisOrigin = Vec2(middle, height - (50 * density).toDouble() + viewControl.bottomOffset.toDouble())


        // The colour is set here and again before the X arm on every call, so the green from init
        // is never what gets drawn.
        axisLabelPaint.color = Color.RED
        canvas.drawLine(
            axisOrigin.getFloatX(),
            axisOrigin.getFloatY(),
            axisOrigin.getFloatX(),
            axisOrigin.getFloatY() - 50 * density,
            axisLabelPaint
        )

        canvas.drawText(
            "Y",
            axisOrigin.getFloatX()- 0 ,
            axisOrigin.getFloatY() - 60 * density ,
            axisLabelPaint
        )

        axisLabelPaint.color = Color.rgb(0, 160, 240)
        canvas.drawLine(
            axisOrigin.getFloatX(),
            axisOrigin.getFloatY(),
            axisOrigin.getFloatX() + 50 * density,
            axisOrigin.getFloatY(),
            axisLabelPaint
        )
        canvas.drawText("X", axisOrigin.getFloatX() + 60 * density, axisOrigin.getFloatY() + 10 * density, axisLabelPaint)

    }
}
