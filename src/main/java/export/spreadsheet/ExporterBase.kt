/*
 * Writes map layers, photos and tracks as spreadsheet sheets through a small set of abstract
 * cell-writing callbacks that each concrete format implements. Each export method opens a sheet,
 * writes a bold header row, then writes one row per item, calling nextRow after each row. Cells
 * are positional, so the header and data loops must emit columns in exactly the same order,
 * including the conditional X/Y and Fix ID columns. The UTM projection is built once from the
 * zone. Calling finish after all sheets is left to the caller.
 */
package export.spreadsheet

import android.annotation.SuppressLint
import android.util.Log
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.attributes.TrackPoint
import app.photo.Photo
import app.util.ColorUtils
import app.util.sanitizeLayerName
import projection.UtmProjection
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToLong

abstract class ExporterBase(zone: Int) {

    /**
     * A zone outside 1..60, such as 0, gives null, which removes the X and Y columns from both the
     * layer sheet and the photo sheet.
     */
    private val projection = if (zone in 1..60) UtmProjection.fromZone(zone) else null

    /**
     * Opens a new sheet; the write calls that follow fill its first row, starting from the
     * leftmost column.
     */
    abstract fun startSheet(name: String)

    abstract fun nextRow()

    /**
     * Writes one cell in the current row and moves one column to the right, so the order of calls
     * decides the column layout.
     */
    abstract fun writeText(text: String, bold: Boolean)

    abstract fun writeNumber(num: Double, bold: Boolean)

    abstract fun finish()

    fun exportLayer(layer: FeatureLayer) {
        Log.e("XLS_ODS", "Exporting layer ${layer.title}")
        val features = layer.features
        val fields = layer.attributeFields
        val isPoint = layer.geomType == GeometryType.POINT

        val sheet = sanitizeLayerName(layer.title)

        startSheet(sheet)

        // Point layers identify rows by the numeric rowId and other layers by feature name,
        // matching the first branch in the data loop below.
        writeText(if (isPoint) "ID" else "Name", true)
        writeText("Remarks", true)
        writeText("Time", true)
        writeText("Geometry", true)
        if (isPoint) {
            writeText("Latitude", true)
            writeText("Longitude", true)
            if (projection != null) {
                writeText("X", true)
                writeText("Y", true)
            }
            writeText("Elevation", true)
            writeText("Ortho Height", true)
            writeText("Instrument Ht", true)
            // The Fix ID column exists only for layers that are not drawn, paired with the
            // fixQuality write in the data loop.
            if (!layer.isDrawn) writeText("Fix ID", true)
        }

        for ( i in fields.indices ) writeText(fields[i].fieldName, true)
        nextRow()

        for (f in features) {
            if (isPoint) writeNumber(f.rowId.toDouble(), false) else writeText(f.name, false)
            writeText(f.remarks, false)
            writeText(f.lastModifiedDate, false)
            writeText(f.toWkt(), false)
            if ( isPoint ) {
                // Takes the first loaded point; an empty list or an element that is not a
                // TrackPoint throws here and aborts the sheet.
                val point = f.loadPoints()[0] as TrackPoint
                writeNumber(point.lat, false)
                writeNumber(point.lon, false)
                if (projection != null) {
                    val pXY = projection.toXY(point.location)
                    // Rounds to three decimals: an x of 500123.45678 is scaled to 500123456.78,
                    // rounded to 500123457, then divided back to 500123.457.
                    writeNumber((pXY.x * 1000).roundToLong() / 1000.0, false)
                    writeNumber((pXY.y * 1000).roundToLong() / 1000.0, false)
                }
                writeNumber((point.elevation * 1000).roundToLong() / 1000.0, false)
                writeNumber((point.orthoHeight * 1000).roundToLong() / 1000.0, false)
                writeNumber((point.instrumentHeight * 1000).roundToLong() / 1000.0, false)
                if (!layer.isDrawn) writeNumber(point.fixQuality.toDouble(), false)
            }
            for ( i in fields.indices ) {
                // A field with no value for this feature still gets an empty cell, so the columns
                // after it stay under the right headers.
                val attr = f.attributeValues[fields[i].uuid]
                writeText(attr?.value ?: "", false)
            }
            nextRow()
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun exportPhotos() {
        Log.e("XLS_ODS", "Exporting photos")
        // Without an explicit zone or locale, the formatter uses the device defaults, and the
        // trailing z prints that zone's name.
        val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z")

        val photos = Photo.getAll()

        startSheet("PHOTOS")

        writeText("Time", true)
        writeText("Geometry", true)
        writeText("Latitude", true)
        writeText("Longitude", true)
        if (projection != null) {
            writeText("X", true)
            writeText("Y", true)
        }
        writeText("Elevation", true)
        writeText("Remarks", true)
        writeText("Photo File", true)
        nextRow()

        for (p in photos) {
            writeText(formatter.format(Date(p.time)), false)
            writeText(p.toWkt(), false)
            writeNumber(p.latitude, false)
            writeNumber(p.longitude, false)
            if (projection != null) {
                val pXY = projection.toXY(p.location)
                writeNumber((pXY.x * 1000).roundToLong() / 1000.0, false)
                writeNumber((pXY.y * 1000).roundToLong() / 1000.0, false)
            }
            // Unlike on the layer sheet, photo elevation is written unrounded.
            writeNumber(p.elevation, false)
            writeText(p.remarks, false)
            writeText(p.fileName, false)
            nextRow()
        }
    }

    fun exportTracks() {
        val tracks = Track.loadAll()

        Log.e("XLS_ODS", "Exporting tracks")

        startSheet("TRACKS")

        writeText("Name", true)
        writeText("Geometry", true)
        writeText("Remarks", true)
        writeText("Color", true)
        writeText("Length", true)
        nextRow()

        for (t in tracks) {
            writeText(t.name, false)
            writeText(t.toWkt(), false)
            writeText(t.description, false)
            writeText(ColorUtils.toArgbHex(t.color), false)
            // The length is written as a number cell so that spreadsheet formulas can use it.
            writeNumber(t.length(), false)
            nextRow()
        }
    }
}
