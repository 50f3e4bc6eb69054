/*
 * Holds a feature's styling (stroke colour and width, fill colour, point symbol and optional photo
 * bytes) and draws it into Android bitmaps. renderGeometry picks a fixed-size swatch by geometry
 * type: a horizontal line, a filled and outlined square, or a 32dp point symbol. buildIcon builds
 * a map marker bitmap. It puts the symbol, or the decoded photo, at the right end of a column
 * sized for the elevation text. The label goes to the right of that column, the elevation goes
 * below, and anchor fractions point at the symbol centre. A photo that fails to decode is printed
 * and replaced by the vector symbol. The companion builds default and random styles.
 */
package app.attributes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import app.util.AppPreferences
import app.util.ColorUtils
import app.util.DensityUtils
import java.util.Random
import kotlin.math.roundToInt

/**
 * strokeWidth is in dp, since the line and polygon swatches multiply it by display density. When
 * photoBytes is set, it replaces the vector symbol in renderPoint and buildIcon, and buildIcon
 * then uses the custom marker size preference.
 */
class PointMarker (var color: Int, var strokeWidth: Float, var fillColor: Int, var shape: PointSymbol,
                   var photoBytes: ByteArray? = null
) {
    /**
     * Default style: 1dp red stroke, red fill with alpha 80 via ColorUtils.withAlpha, and a circle
     * symbol.
     */
    constructor(): this(Color.RED, 1F, ColorUtils.withAlpha(Color.RED, 80), PointSymbol.CIRCLE)

    /**
     * The anchors are fractions of the bitmap's width and height, computed at the end of
     * buildIcon, so they point at the symbol centre whatever the bitmap size.
     */
    data class MarkerIcon(val anchorX: Float, val anchorY: Float, val bitmap: Bitmap)

    /**
     * The when expression has no else branch, so every GeometryType value must have a renderer
     * here for the code to compile.
     */
    fun renderGeometry(geomType: GeometryType): Bitmap {
        val result = when (geomType) {
            GeometryType.POINT -> this.renderPoint()
            GeometryType.LINE -> this.renderLine()
            GeometryType.POLYGON -> this.renderPolygon()
        }
        return result
    }

    fun renderLine(): Bitmap {
        // The swatch is 50dp square; at density 2.0 it is 100px and the line runs across the
        // middle at y = 50px.
        val dp50 = (50 * DensityUtils.displayDensityScale)
        val bmp = Bitmap.createBitmap(dp50.toInt(), dp50.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.color = this.color
        paint.strokeWidth = this.strokeWidth * DensityUtils.displayDensityScale
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        canvas.drawLine(0F, dp50/2, dp50, dp50/2, paint)
        return bmp
    }

    fun renderPoint(): Bitmap {
        // The point swatch is a 32dp square, and every coordinate below is a dp offset times
        // density, so shapes stay inside a 4dp margin or reach the edge.
        val dp32 = 32 * DensityUtils.displayDensityScale
        val bmp = Bitmap.createBitmap(dp32.toInt(), dp32.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = this.color
        var drawnPhoto = false
        // decodeByteArray returns null for undecodable bytes, so the !! throws. The catch prints
        // the error, drawnPhoto stays false, and the vector symbol is drawn instead. A decoded
        // photo is scaled whole into the 4..28dp box.
        if (photoBytes != null) {
            try {
                val b = photoBytes!!
                val photoBmp = BitmapFactory.decodeByteArray(b, 0, b.size)
                val src = Rect(0, 0, photoBmp!!.width, photoBmp.height)
                val dst = Rect(
                    (4 * DensityUtils.displayDensityScale).toInt(),
                    (4 * DensityUtils.displayDensityScale).toInt(),
                    (28 * DensityUtils.displayDensityScale).toInt(),
                    (28 * DensityUtils.displayDensityScale).toInt()
                )
                canvas.drawBitmap(photoBmp, src, dst, paint)
                drawnPhoto = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!drawnPhoto) {
            when (this.shape) {
                PointSymbol.CIRCLE -> {
                    paint.style = Paint.Style.STROKE
                    // The stroke is centred on the 12dp radius, so the 8dp ring spans 8..16dp from
                    // the centre, and its outer edge touches the 32dp box.
                    paint.strokeWidth = 8 * DensityUtils.displayDensityScale
                    canvas.drawCircle(
                        16 * DensityUtils.displayDensityScale,
                        16 * DensityUtils.displayDensityScale,
                        12 * DensityUtils.displayDensityScale, paint
                    )
                }

                PointSymbol.FILLED_CIRCLE -> {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        16 * DensityUtils.displayDensityScale,
                        16 * DensityUtils.displayDensityScale,
                        14 * DensityUtils.displayDensityScale, paint
                    )
                }

                PointSymbol.SQUARE -> {
                    paint.style = Paint.Style.FILL
                    var rectPath = Path()
                    rectPath.moveTo(
                        4 * DensityUtils.displayDensityScale,
                        4 * DensityUtils.displayDensityScale
                    )
                    rectPath.lineTo(
                        4 * DensityUtils.displayDensityScale,
                        28 * DensityUtils.displayDensityScale
                    )
                    rectPath.lineTo(
                        28 * DensityUtils.displayDensityScale,
                        28 * DensityUtils.displayDensityScale
                    )
                    rectPath.lineTo(
                        28 * DensityUtils.displayDensityScale,
                        4 * DensityUtils.displayDensityScale
                    )
                    rectPath.close()
                    canvas.drawPath(rectPath, paint)
                }

                PointSymbol.TRIANGLE -> {
                    paint.style = Paint.Style.FILL
                    var tri = Path()
                    tri.moveTo(
                        4 * DensityUtils.displayDensityScale,
                        28 * DensityUtils.displayDensityScale
                    )
                    tri.lineTo(16 * DensityUtils.displayDensityScale, 4 * DensityUtils.displayDensityScale)
                    tri.lineTo(
                        28 * DensityUtils.displayDensityScale,
                        28 * DensityUtils.displayDensityScale
                    )
                    tri.close()
                    canvas.drawPath(tri, paint)
                }

                else -> { }
            }
        }
        return bmp
    }


    fun renderPolygon(): Bitmap {
        val dp50 = (50 * DensityUtils.displayDensityScale)
        val bmp = Bitmap.createBitmap(dp50.toInt(), dp50.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.color = this.fillColor
        // This stroke width only affects the outline pass below, because the first rectangle is
        // drawn with FILL style.
        paint.strokeWidth = this.strokeWidth * DensityUtils.displayDensityScale
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        canvas.drawRect(0F, 0F, dp50, dp50, paint)
        // The outline is stroked on the bitmap's own edges. A stroke is centred on its path, so
        // only the inner half of the outline lands inside the bitmap.
        paint.style = Paint.Style.STROKE
        paint.color = this.color
        canvas.drawRect(0F, 0F, dp50, dp50, paint)
        return bmp
    }

    /**
     * All lengths are in symbolSize units, where one unit is the configured size preference times
     * density. Layout: the symbol ends at x = symbolWidth, the label starts 2 units further right,
     * and the elevation is drawn at x = 0, 23 units below the label baseline. hasPhoto only
     * appends a star to the label; photoBytes alone decides whether a photo replaces the symbol.
     */
    fun buildIcon(
        elevation: String, label: String, hasPhoto: Boolean = false
    ): MarkerIcon {
        var result: MarkerIcon
        val dp = DensityUtils.displayDensityScale
        // Photo markers and plain markers read separate size preferences, so the two kinds can be
        // scaled independently.
        val symbolSizeConfigured = if (photoBytes == null) {
            AppPreferences.instance.pointMarkerSize
        } else {
            AppPreferences.instance.customPointMarkerSize
        }
        val symbolSize = symbolSizeConfigured * dp

        // One paint is used for the symbol and both text lines
        val font = Paint()
        font.isAntiAlias = true
        // The text size is labelSize times 20 units, clamped to 10..20px. With symbolSize 0.5 and
        // labelSize 1.5, the size is 10 * 1.5 = 15px, which stays within the range.
        val lineHt = symbolSize * 20
        var labelSizeConfigured = AppPreferences.instance.labelSize * lineHt
        if (labelSizeConfigured < 10F) labelSizeConfigured = 10F
        if (labelSizeConfigured > 20F) labelSizeConfigured = 20F
        font.textSize = labelSizeConfigured
        font.typeface = Typeface.MONOSPACE
        // This second assignment overrides the monospace face, so text is drawn in the default
        // bold face.
        font.typeface = Typeface.DEFAULT_BOLD
        font.color = this.color

        // Measuring with a leading star leaves room for the one-character star that hasPhoto
        // appends to the drawn label.
        val labelWidth = font.measureText("*" + label).toInt()
        val eleWidth = font.measureText(elevation)
        // The column is the wider of the elevation text and 22 units. With symbolSize 0.5 the
        // minimum is 11px; a 30px elevation string widens it to 30, which moves the symbol right.
        val symbolWidth: Float = maxOf(eleWidth.toInt(), (22 * symbolSize).toInt()).toFloat()
        // Ascent is negative, so negating it gives the distance from the top to the baseline. An
        // ascent of -11.3 gives (11.3 + 0.5).toInt() = 11.
        val labelOffset = ((-font.ascent()) + 0.5f).toInt().toFloat()
        // Width is the label plus the symbol column plus a 2-unit gap. Height is 44 units, which
        // leaves room below the symbol for the elevation line.
        val img = Bitmap.createBitmap(
            labelWidth + symbolWidth.toInt() + (2 * symbolSize).roundToInt(), (44 * symbolSize).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(img)

        // paint is the same object as font, so style and stroke changes made for the symbol
        // persist until they are reset before the text is drawn.
        val paint = font

        var drawnPhoto = false
        if (photoBytes != null) {
            try {
                val b = photoBytes!!
                val bmp = BitmapFactory.decodeByteArray(b, 0, b.size)
                val w = bmp!!.width
                val h = bmp.height
                val src = Rect(0, 0, w, h)
                // The photo fills a 20-unit square that ends at symbolWidth and spans y 3..23
                // units, the same box the triangle occupies.
                val dst = Rect((symbolWidth - 20.toFloat() * symbolSize).toInt(),
                    (3.toFloat() * symbolSize).toInt(), (symbolWidth - 0.toFloat() * symbolSize).toInt(),
                    (23.toFloat() * symbolSize).toInt()
                )
                canvas.drawBitmap(bmp, src, dst, paint)
                drawnPhoto = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Shapes are positioned back from symbolWidth so they end at the column's right edge.
        // Circles are centred at (symbolWidth - 10, 14) units, the point the anchor uses.
        if (!drawnPhoto)
            // Draw symbol
            when (this.shape) {
                PointSymbol.TRIANGLE -> {
                    paint.style = Paint.Style.FILL
                    var tri = Path()
                    tri.moveTo(symbolWidth, 23.toFloat() * symbolSize)
                    tri.lineTo(symbolWidth - 10.toFloat() * symbolSize, 3.toFloat() * symbolSize)
                    tri.lineTo(symbolWidth - 20.toFloat() * symbolSize, 23.toFloat() * symbolSize)
                    tri.close()
                    canvas.drawPath(tri, paint)
                }

                PointSymbol.SQUARE -> {
                    paint.style = Paint.Style.FILL
                    var rectPath = Path()
                    rectPath.moveTo(
                        symbolWidth - 18.toFloat() * symbolSize,
                        5.toFloat() * symbolSize
                    )
                    rectPath.lineTo(symbolWidth - 18.toFloat() * symbolSize, 21.toFloat() * symbolSize)
                    rectPath.lineTo(symbolWidth - 2.toFloat() * symbolSize, 21.toFloat() * symbolSize)
                    rectPath.lineTo(symbolWidth - 2.toFloat() * symbolSize, 5.toFloat() * symbolSize)
                    rectPath.close()
                    canvas.drawPath(rectPath, paint)
                }

                PointSymbol.CIRCLE -> {
                    paint.style = Paint.Style.STROKE
                    // Only the CIRCLE branch changes strokeWidth on the shared paint. The later
                    // text uses FILL style, so the width does not affect it.
                    paint.strokeWidth = 6.toFloat() * symbolSize
                    canvas.drawCircle(
                        symbolWidth - 10.toFloat() * symbolSize,
                        14.toFloat() * symbolSize,
                        6.toFloat() * symbolSize, paint
                    )
                }

                PointSymbol.FILLED_CIRCLE -> {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        symbolWidth - 10.toFloat() * symbolSize,
                        14.toFloat() * symbolSize,
                        10.toFloat() * symbolSize, paint
                    )
                }

                else -> { }
            }

        //Draw label
        paint.textAlign = Paint.Align.LEFT
        // This resets the style, because the CIRCLE branch leaves the shared paint in STROKE
        // style, which would draw the text as outlines.
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        var toDraw = label
        // With hasPhoto set, even a blank label draws a lone star.
        if (hasPhoto) toDraw += "*"
        if (toDraw.isNotBlank())
            canvas.drawText(toDraw, symbolWidth + 2 * symbolSize, labelOffset, paint)

        //Draw elevation
        if (elevation.isNotBlank()) {
            // The elevation baseline is 23 units below the label baseline, starting at the
            // bitmap's left edge.
            canvas.drawText(
                elevation, 0F, labelOffset + (23.toFloat() * symbolSize), paint
            )
        }

        // Anchor at the centre of the symbol
        val result_anchorX = (symbolWidth - (10.toFloat() * symbolSize)) / img.width
        // The symbol centre is divided by the bitmap size. Example: symbolSize 0.5, symbolWidth
        // 30, label width 40. Width = 40 + 30 + 1 = 71 and height = 22, so anchorX = (30 - 5) / 71
        // ≈ 0.352 and anchorY = 7 / 22 ≈ 0.318.
        val result_anchorY = (14.toFloat() * symbolSize) / img.height
        result = MarkerIcon(result_anchorX, result_anchorY, img)
        return result
    }

    companion object factory {
        fun createDefault(): PointMarker = PointMarker()

        /**
         * nextInt(4) gives 0..3, so the stroke width is 2..5. The fill reuses the random colour
         * with alpha 80, and the symbol comes from PointSymbol.random().
         */
        fun createRandom(): PointMarker {
            val color = ColorUtils.randomColor()
            return PointMarker(
                color, Random().nextInt(4) + 2F, ColorUtils.withAlpha(color, 80), PointSymbol.random()
            )
        }
    }
}
