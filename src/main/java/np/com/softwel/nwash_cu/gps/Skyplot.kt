/*
 * Draws a GNSS sky plot: a polar grid where a satellite's distance from the centre is
 * cos(elevation) times the radius and its angle runs clockwise from north by azimuth. Each
 * satellite in NmeaParser gets a coloured symbol and a label. onDraw works out the layout from the
 * view size on every pass. When the view is tall enough it also writes a block of fix details
 * above the plot and a row of SNR bars along the bottom. Colours come from signalColor, and all
 * density-dependent sizes scale by densityDpi/320 through xhdpiScale. The view holds no satellite
 * data itself; it reads NmeaParser's shared state on each redraw, which invalidate or refresh
 * triggers.
 */
package np.com.softwel.nwash_cu.gps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import app.gnss.FixType
import app.gnss.LocationSource2 as LocationSource
import app.gnss.NmeaParser
import app.gnss.SatelliteInfo
import app.util.ColorUtils
import app.util.UnitFormatter

import geoid.GeoidManager
import geoid.NoGeoid

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.sin

import np.com.softwel.nwash_cu.App

/**
 * The two-argument constructor is the one used when the view is inflated from a layout; attrs is
 * non-null here.
 */
class Skyplot(context: Context, attrs: AttributeSet) : View(context, attrs) {
    var viewsById: MutableMap<Int, View> = mutableMapOf()
    /**
     * Each paint is configured once in init. The symbol and label helpers copy satellitePaint
     * before recolouring it, but the SNR bars in onDraw set satellitePaint.color directly, so
     * after a draw it holds the last bar's colour.
     */
    private val gridPaint = Paint()
    private val labelPaint = Paint()
    private val infoPaint = Paint()
    private val satellitePaint = Paint()
    private val clearPaint = Paint()

    init {
        gridPaint.color = Color.GRAY
        // Text sizes follow density; for example, on a 480 dpi screen the scale is 1.5 and this
        // gives 45 px.
        gridPaint.textSize = 30 * xhdpiScale()
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        gridPaint.textAlign = Paint.Align.CENTER
        gridPaint.strokeWidth = 1.5f

        labelPaint.color = Color.DKGRAY
        labelPaint.textSize = 20 * xhdpiScale()
        labelPaint.isAntiAlias = true
        labelPaint.style = Paint.Style.FILL
        labelPaint.textAlign = Paint.Align.CENTER

        infoPaint.color = Color.DKGRAY
        infoPaint.textSize = 24 * xhdpiScale()
        infoPaint.isAntiAlias = true
        infoPaint.style = Paint.Style.FILL
        infoPaint.textAlign = Paint.Align.LEFT

        // This blue is only a base colour; every symbol, label and bar overrides it with
        // signalColor before drawing.
        satellitePaint.color = Color.argb(255, 40, 142, 225)
        satellitePaint.textSize = 16  * xhdpiScale()
        satellitePaint.style = Paint.Style.FILL
        satellitePaint.textAlign = Paint.Align.CENTER
        satellitePaint.isFakeBoldText = true
        satellitePaint.isAntiAlias = true
        // The stroke width only matters for the outline shapes, where drawSatelliteSymbol switches
        // its copy of this paint to STROKE.
        satellitePaint.strokeWidth = 6 * xhdpiScale()

        clearPaint.color = Color.TRANSPARENT
        clearPaint.style = Paint.Style.FILL
    }

    /**
     * The shape is chosen by the first SatelliteInfo predicate that holds, tested in this order:
     * isRect, isTriangle, isStrokeRect, isStrokeCircle. Otherwise a filled circle of half-size
     * baseSize is drawn at the projected position.
     */
    private fun drawSatelliteSymbol(
        sat: SatelliteInfo,
        centreX: Float,
        centreY: Float,
        radius: Float,
        canvas: Canvas,
        pnt: Paint
    ) {
        // Working on a copy keeps the colour and the shadow layer from leaking into
        // satellitePaint, which the labels and bars share.
        val paint = Paint(pnt)
        paint.color = signalColor(sat.isActive, sat.snr)
        paint.setShadowLayer(3f, 2f, 2f, Color.BLACK)

        // base size relative to screen density
        val baseSize = 8 * xhdpiScale()
        // distance toward centre depends on elevation (cosine projection)
        val scale = cos(Math.toRadians(sat.elevation.toDouble())).toFloat()
        // angle within the sky plot according to azimuth
        // (we need to translate it by 90° counter-clockwise since azimuths start
        // from the north but the circle's X-axis starts from the east)
        val angle = Math.toRadians(90.0 - sat.azimuth).toFloat()
        // actual position on screen
        val xPos = ((scale.toDouble() * radius) * cos(angle.toDouble())).toFloat()
        // Screen y grows downward, so the sine term is negated. Example with radius 200: elevation
        // 60° and azimuth 90° give scale 0.5 and angle 0, so the point is 100 px right of centre
        // (east). Azimuth 0 gives xPos ≈ 0 and yPos = -100, above centre (north). Elevation 90°
        // lands on the centre and 0° on the outer ring.
        val yPos = -((scale.toDouble() * radius) * sin(angle.toDouble())).toFloat()

        if (sat.isRect()) {
            canvas.drawRect(
                centreX + xPos - baseSize,
                centreY + yPos - baseSize,
                centreX + xPos + baseSize,
                centreY + yPos + baseSize,
                paint
            )
        } else if (sat.isTriangle()) {
            // altSize is twice baseSize. The base sits altSize/3 below the point and the apex
            // 2·altSize/3 above it, so the triangle's centroid falls on the satellite position. At
            // scale 1 it is 16 px wide and 16 px tall.
            val altSize = baseSize * 2
            val path = Path()
            path.moveTo(centreX+xPos-altSize/2, centreY+yPos+altSize/3)
            path.lineTo(centreX+xPos, centreY+yPos-altSize*2/3)
            path.lineTo(centreX+xPos+altSize/2, centreY+yPos+altSize/3)
            path.close()
            canvas.drawPath(path, paint)
        }
        else if (sat.isStrokeRect()) {
            // Outline variants are drawn at 0.7 of the base half-size, using the 6·scale stroke
            // width inherited from satellitePaint.
            paint.style = Paint.Style.STROKE
            val smallBase = baseSize * 0.7f
            canvas.drawRect(
                centreX + xPos - smallBase,
                centreY + yPos - smallBase,
                centreX + xPos + smallBase,
                centreY + yPos + smallBase,
                paint
            )
            paint.style = Paint.Style.FILL
        }
        else if (sat.isStrokeCircle()) {
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(
                centreX + xPos, centreY + yPos, baseSize * 0.7f, paint
            )
            paint.style = Paint.Style.FILL
        }
        else {
            canvas.drawCircle(
                centreX + xPos, centreY + yPos, baseSize, paint
            )
        }
    }

    /**
     * Uses the same cos(elevation) and azimuth projection as drawSatelliteSymbol, so the text
     * lines up with its symbol. The text is raised by labelOffset so it sits above the shape. It
     * reads sat.label() followed directly by the PRN number.
     */
    private fun drawSatelliteLabel(
        sat: SatelliteInfo,
        centreX: Float,
        centreY: Float,
        radius: Float,
        canvas: Canvas,
        pnt: Paint
    ) {
        val paint = Paint(pnt)
        paint.color = signalColor(sat.isActive, sat.snr)

        // label offset above the symbol, relative to screen density
        val labelOffset = 14 * xhdpiScale()
        // distance toward centre depends on elevation (cosine projection)
        val scale = cos(Math.toRadians(sat.elevation.toDouble())).toFloat()
        // angle within the sky plot according to azimuth
        // (we need to translate it by 90° counter-clockwise since azimuths start
        // from the north but the circle's X-axis starts from the east)
        val angle = Math.toRadians(90.0 - sat.azimuth).toFloat()
        // actual position on screen
        val xPos = ((scale.toDouble() * radius) * cos(angle.toDouble())).toFloat()
        val yPos = -((scale.toDouble() * radius) * sin(angle.toDouble())).toFloat()

        canvas.drawText(
            sat.label() + sat.prn, centreX + xPos, centreY + yPos - labelOffset, paint
        )
    }

    /**
     * SNR is graded into five hues by thresholds. For example, an SNR of 25 gives rgb(230,180,0).
     * Once NmeaParser reports a GSA fix, satellites not in use get the same hues passed through
     * ColorUtils.withAlpha with 80. Without a GSA fix, every satellite uses the full colours
     * whatever its active flag. The faded branch switches to the last hue at 50 rather than 40, so
     * an SNR of 45 differs in hue between the two branches.
     */
    private fun signalColor(active: Boolean, signal: Int): Int {
        if (!active && NmeaParser.hasGsaFix) {
            return when {
                signal < 10 -> ColorUtils.withAlpha(Color.RED, 80)
                signal < 20 -> ColorUtils.withAlpha(Color.rgb(255, 128, 0), 80)
                signal < 30 -> ColorUtils.withAlpha(Color.rgb(230, 180, 0), 80)
                signal < 50 -> ColorUtils.withAlpha(Color.rgb(117, 204, 0), 80)
                else -> ColorUtils.withAlpha(Color.rgb(34, 177, 76), 80)
            }
        } else {
            return when {
                signal < 10 -> Color.RED
                signal < 20 -> Color.rgb(255, 128, 0)
                signal < 30 -> Color.rgb(230, 180, 0)
                signal < 40 -> Color.rgb(117, 204, 0)
                else -> Color.rgb(34, 177, 76)
            }
        }
    }

    /**
     * Reads density from the application context, not the view's own resources. 160 dpi gives 0.5
     * and 640 dpi gives 2.
     */
    private fun xhdpiScale(): Float {
            // 320 is considered the baseline for xhdpi devices
            return App.appContext().resources.displayMetrics.densityDpi / 320f
    }

    /**
     * Only schedules a redraw; the new state is read from NmeaParser inside onDraw. Like any
     * invalidate call, it must be made on the UI thread.
     */
    @Suppress("unused")
    fun refresh() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // scale sizes relative to screen density
        val scale = xhdpiScale()
        // Line height and margin scale with density, but barHeight is a raw pixel count.
        val infoLineHeight = 28 * scale
        val infoMargin = 20f * scale
        val infoLines = 8
        val barHeight = 80f
        val barTextMarge = 18 * scale
        val barTextLines = 2

        canvas.drawColor(Color.TRANSPARENT)

        val width = this.width.toFloat()
        val height = this.height.toFloat()
        val edgeSize = 0.4f
        // The radius is 40% of the shorter side, so the plot fills 80% of it; a 1080×1920 view
        // gives 432.
        val radius = if (width > height) height * edgeSize else width * edgeSize

        // Example at scale 1.5 on 1080×1920: 864 + 30 + 8·42 + 80 + 2·42 = 1394, which is under
        // 1920, so the large layout with text and bars is used.
        val largeLayout =
            2 * radius + infoMargin + infoLines * infoLineHeight + barHeight + barTextLines * infoLineHeight < height
        // barMax is the bar height for an SNR of 100. With the same numbers it is 1920 − 864 − 30
        // − 11·42 = 564 px.
        val barMax = height - 2*radius - infoMargin - (infoLines + barTextLines + 1)*infoLineHeight
        val centreX = width / 2
        // In the large layout the plot centre sits below twelve text lines: 432 + 30 + 12·42 =
        // 966. Otherwise the plot is centred vertically.
        val centreY =
            if (largeLayout) radius + infoMargin + 12 * infoLineHeight else height / 2

        val h = UnitFormatter
        if (largeLayout) {
            // formatLatLon returns a pair of strings that is indexed below: element 0 is latitude
            // and element 1 is longitude.
            val ss = h.formatLatLon(NmeaParser.latitude, NmeaParser.longitude, false)
            val fixTypeS = NmeaParser.fixType

            // With no valid fix, only the fix type and the raw satellite map size are shown.
            if (fixTypeS == FixType.Invalid) {
                canvas.drawText(
                    "Fix type: $fixTypeS", 0.0f, infoMargin, infoPaint
                )
                canvas.drawText(
                    "Satellites in view: ${Integer.toString(NmeaParser.satellites.size)}",
                    0.0f,
                    infoMargin + infoLineHeight,
                    infoPaint
                )
            } else {
                // Both formatters are pinned to UTC so that fixTime, read as epoch milliseconds,
                // is shown in UTC instead of the device zone.
                val df = SimpleDateFormat.getDateInstance()
                val tf = SimpleDateFormat.getTimeInstance()
                df.timeZone = TimeZone.getTimeZone("UTC")
                tf.timeZone = TimeZone.getTimeZone("UTC")
                val cal = Calendar.getInstance()
                cal.timeInMillis = NmeaParser.fixTime
                canvas.drawText(
                    "UTC Time: ${tf.format(cal.time)}",
                    0.0f,
                    infoMargin,
                    infoPaint
                )
                canvas.drawText(
                    "Latitude: ${ss[0]}", 0.0f, infoMargin + infoLineHeight, infoPaint
                )
                canvas.drawText(
                    "Longitude: ${ss[1]}", 0.0f, infoMargin + 2 * infoLineHeight, infoPaint
                )
                canvas.drawText(
                    "Ellipsoidal Height: ${h.formatLengthWhole(NmeaParser.adjustedAltitude)}",
                    0.0f,
                    infoMargin + 3 * infoLineHeight,
                    infoPaint
                )
                // A network-derived location from the internal source shows only this line.
                // Orthometric height, speed, fix type, counts and DOP are all left out.
                if (NmeaParser.source == LocationSource.Internal && NmeaParser.isFromNetwork) {
                    canvas.drawText(
                        "Location Source: Network",
                        0.0f,
                        infoMargin + 4 * infoLineHeight,
                        infoPaint
                    )
                } else {
                    if (GeoidManager.getGeoid() !is NoGeoid) {
                        val orthometricHeight = GeoidManager.getOrthometricHeight(
                            NmeaParser.latitude, NmeaParser.longitude, NmeaParser.adjustedAltitude
                        )
                        val hs = NmeaParser.adjustedAltitude
                        canvas.drawText(
                            "Orthometric Height: ${h.formatLengthWhole(orthometricHeight)} " +
                                    "(${ h.threeDecimalFormat.format(hs - orthometricHeight)})",
                            0.0f,
                            infoMargin + 4 * infoLineHeight,
                            infoPaint
                        )
                    }
                    canvas.drawText(
                        "Speed: ${h.formatSpeed(NmeaParser.speed)}",
                        0.0f,
                        infoMargin + 5 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "Fix type: ${NmeaParser.fixType.label}",
                        0.0f,
                        infoMargin + 6 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "Satellites in view: ${Integer.toString(NmeaParser.satelliteCount)}",
                        0.0f,
                        infoMargin + 7 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "Satellites in use: ${Integer.toString(NmeaParser.activeSatelliteCount)}",
                        0.0f,
                        infoMargin + 8 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "PDOP: ${NmeaParser.pdop}",
                        0.0f,
                        infoMargin + 9 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "HDOP: ${NmeaParser.hdop}",
                        0.0f,
                        infoMargin + 10 * infoLineHeight,
                        infoPaint
                    )
                    canvas.drawText(
                        "VDOP: ${NmeaParser.vdop}",
                        0.0f,
                        infoMargin + 11 * infoLineHeight,
                        infoPaint
                    )
                }
            }
        }

        // Each endpoint pair is two opposite points on the outer circle, so every line passes
        // through the centre. The sixty pair joins azimuth 30° to 210°, thirty joins 60° to 240°,
        // thirty-b joins 120° to 300°, and sixty-b joins 150° to 330°. Together with the N–S and
        // E–W lines, this gives a spoke every 30°.
        val sin60 = sin(Math.toRadians(60.0)).toFloat()
        val cos60 = cos(Math.toRadians(60.0)).toFloat()
        val sin30 = sin(Math.toRadians(30.0)).toFloat()
        val cos30 = cos(Math.toRadians(30.0)).toFloat()
        val sixty1 = cos60 * radius + centreX
        val sixty2 = centreY - sin60 * radius
        val sixty3 = centreX - cos60 * radius
        val sixty4 = centreY + sin60 * radius
        val thirty1 = cos30 * radius + centreX
        val thirty2 = centreY - sin30 * radius
        val thirty3 = centreX - cos30 * radius
        val thirty4 = centreY + sin30 * radius

        val sixty1b = cos60 * radius + centreX
        val sixty2b = centreY + sin60 * radius
        val sixty3b = centreX - cos60 * radius
        val sixty4b = centreY - sin60 * radius
        val thirty1b = cos30 * radius + centreX
        val thirty2b = centreY + sin30 * radius
        val thirty3b = centreX - cos30 * radius
        val thirty4b = centreY - sin30 * radius

        // 30,60 lines
        canvas.drawLine(sixty1, sixty2, sixty3, sixty4, gridPaint)
        canvas.drawLine(thirty1, thirty2, thirty3, thirty4, gridPaint)
        canvas.drawLine(thirty1b, thirty2b, thirty3b, thirty4b, gridPaint)
        canvas.drawLine(sixty1b, sixty2b, sixty3b, sixty4b, gridPaint)

        // west, east lines
        canvas.drawLine(
            centreX - radius, centreY, centreX + radius, centreY, gridPaint
        )

        // south, north lines
        canvas.drawLine(
            centreX, centreY - radius, centreX, centreY + radius, gridPaint
        )

        // North, East, West and South label
        canvas.drawText("N", centreX, centreY - radius - 20f, labelPaint)
        // Offsets here are raw pixels. S is pushed further out because text is drawn above its
        // baseline.
        canvas.drawText("S", centreX, centreY + radius + 40f, labelPaint)
        canvas.drawText("E", centreX + radius + 20f, centreY, labelPaint)
        canvas.drawText("W", centreX - radius - 20f, centreY, labelPaint)

        // azimuth labels
        canvas.drawText("30°", sixty1 + 20f, sixty2 - 10f, labelPaint)
        canvas.drawText("60°", thirty1 + 20f, thirty2, labelPaint)
        canvas.drawText("120°", thirty1b + 25f, thirty2b + 25f, labelPaint)
        canvas.drawText("150°", sixty1b + 25f, sixty2b + 25f, labelPaint)
        canvas.drawText("210°", sixty3 - 25f, sixty4 + 25f, labelPaint)
        canvas.drawText("240°", thirty3 - 25f, thirty4 + 25f, labelPaint)
        canvas.drawText("300°", thirty3b - 25f, thirty4b, labelPaint)
        canvas.drawText("330°", sixty3b - 25f, sixty4b - 10f, labelPaint)

        // intermediate lines
        // 1. draw the large circle (elevation = 0°)
        canvas.drawCircle(centreX, centreY, radius, gridPaint)
        // 2. draw the small circles (elevation = 30, 45, 60, 75)
        canvas.drawCircle(
            centreX,
            centreY,
            cos(Math.toRadians(30.0)).toFloat() * radius,
            gridPaint
        )
        canvas.drawCircle(
            centreX, centreY, cos(Math.toRadians(45.0)).toFloat() * radius, gridPaint
        )
        canvas.drawCircle(
            centreX, centreY, cos(Math.toRadians(60.0)).toFloat() * radius, gridPaint
        )
        canvas.drawCircle(
            centreX, centreY, cos(Math.toRadians(75.0)).toFloat() * radius, gridPaint
        )

        // 3. print the corresponding elevation numbers
        var x = centreX + cos(Math.toRadians(30.0)).toFloat() * radius
        // Each elevation number sits just above the east spoke where the ring crosses it, with a
        // 40 px clearPaint box drawn first.
        canvas.drawRect(x - 20, centreY - 20f, x + 20, centreY - 3f, clearPaint)
        canvas.drawText("30°", x, centreY - 5f, labelPaint)
        x = centreX + cos(Math.toRadians(45.0)).toFloat() * radius
        canvas.drawRect(x - 20, centreY - 20f, x + 20, centreY - 3f, clearPaint)
        canvas.drawText("45°", x, centreY - 5f, labelPaint)
        x = centreX + cos(Math.toRadians(60.0)).toFloat() * radius
        canvas.drawRect(x - 20, centreY - 20f, x + 20, centreY - 3f, clearPaint)
        canvas.drawText("60°", x, centreY - 5f, labelPaint)
        x = centreX + cos(Math.toRadians(75.0)).toFloat() * radius
        canvas.drawRect(x - 20, centreY - 20f, x + 20, centreY - 3f, clearPaint)
        canvas.drawText("75°", x, centreY - 5f, labelPaint)

        // In the layout editor preview, drawing stops after the grid, so NmeaParser is never read
        // there.
        if (isInEditMode) {
            return
        }

        // Any exception while drawing satellites or bars is caught and dropped, leaving whatever
        // was already drawn in this pass.
        try {
            // Sorting by sortKey gives a fixed draw order. All symbols are drawn before any label,
            // so a later symbol cannot cover an earlier label.
            val l = NmeaParser.satellites.values.sortedBy { it.sortKey() }
            // draw symbols
            l.forEach { s ->
                drawSatelliteSymbol(s, centreX, centreY, radius, canvas, satellitePaint)
            }

            // draw name and prn
            l.forEach { s ->
                drawSatelliteLabel(s, centreX, centreY, radius, canvas, satellitePaint)
            }


            if (largeLayout) {
                // draw rect
                var xt = 0.0f
                val nrSats = l.size

                // Columns share the width but are capped at 60·scale. At 1080 px and scale 1.5,
                // twelve satellites give 90 (the cap) and twenty-four give 45. With no satellites,
                // the float division gives Infinity, which the cap replaces; the loop then draws
                // nothing.
                var rd = width / nrSats
                if (rd > 60 * xhdpiScale()) {
                    rd = 60 * xhdpiScale()
                }

                l.forEach { s ->
                    val factor = s.snr / 100f
                    // Bar height is proportional to SNR out of 100; an SNR of 40 with barMax 564
                    // gives about 226 px. The bar bottom sits two text rows above the view's
                    // bottom edge.
                    val h1 = factor * barMax
                    val mainColor = signalColor(s.isActive, s.snr)
                    // This sets the shared paint directly, so the bar and its three texts share
                    // the satellite's signal colour.
                    satellitePaint.color = mainColor
                    canvas.drawRect(
                        xt + 5,
                        height - h1 - 2 * barTextMarge,
                        xt + rd - 5,
                        height - 2 * barTextMarge,
                        satellitePaint
                    )
                    // Below the bar, the label goes in the upper text row and the PRN sits 4 px
                    // above the bottom edge; the SNR number is drawn just above the bar top.
                    canvas.drawText(
                        "${s.label()}", xt + rd/2f, height - barTextMarge, satellitePaint
                    )
                    canvas.drawText(
                        "${s.prn}", xt + rd/2f, height - 4, satellitePaint
                    )
                    canvas.drawText(
                        "${s.snr}",
                        xt + rd/2f,
                        height - h1 - 4 - 2 * barTextMarge,
                        satellitePaint
                    )
                    // Moves to the next column; only the 5 px inset on each side separates
                    // neighbouring bars.
                    xt += rd
                }
            }

        } catch (e: Exception) {
        }
    }
}
