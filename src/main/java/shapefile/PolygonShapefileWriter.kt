/*
 * Writes lists of coordinates as single-ring polygon records of a shapefile, along with the
 * matching .shx index and the .prj file. write drives the process: it writes the projection first,
 * then builds every record in memory through writeRecords and buildPolygonRecord, and builds both
 * headers only at the end, because each header needs the finished data length. is2D selects
 * Polygon or PolygonZ, and that one choice sets the shape type in the headers and in every record.
 */
package shapefile

import app.codec.ByteEncoder
import app.util.LatLngHeight
import java.io.FileOutputStream
import java.nio.ByteOrder

internal class PolygonShapefileWriter(shpPath: String, shxPath: String, prjPath: String, private val is2D: Boolean) : ShapefileWriter(shpPath, shxPath, prjPath) {

    /**
     * Each ring is closed by repeating its first point, so 3 input points become 4 stored points.
     * A 2D record is then 4+32+12+64 = 112 bytes, and the Z form adds the Z range, Z array, M
     * range and M array for 208 bytes. The line must not be empty, since line[0] is read.
     */
    private fun buildPolygonRecord(line: List<LatLngHeight>): ArrayList<Byte> {
        val record = ArrayList<Byte>()

        // Shape type

        ByteEncoder.appendInt(record, shapeType(), ByteOrder.LITTLE_ENDIAN)

        // Bounding box

        val box = boundsOfPoints(line)
        ByteEncoder.appendDouble(record, box.minX, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, box.minY, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, box.maxX, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, box.maxY, ByteOrder.LITTLE_ENDIAN)

        // Part count, point count and start index of the single part

        ByteEncoder.appendInt(record, 1, ByteOrder.LITTLE_ENDIAN)
        // The count includes the repeated closing point.
        ByteEncoder.appendInt(record, line.size + 1, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendInt(record, 0, ByteOrder.LITTLE_ENDIAN)

        // Points

        for (i in 0 until line.size) {
            // X is longitude and Y is latitude.
            ByteEncoder.appendDouble(record, line[i].longitude, ByteOrder.LITTLE_ENDIAN)
            ByteEncoder.appendDouble(record, line[i].latitude, ByteOrder.LITTLE_ENDIAN)
        }
        // Close ring
        ByteEncoder.appendDouble(record, line[0].longitude, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, line[0].latitude, ByteOrder.LITTLE_ENDIAN)

        // A plain Polygon record ends after the points, and the Z and M sections follow only for
        // PolygonZ.
        if (is2D)
            return record

        // Z range

        ByteEncoder.appendDouble(record, box.minZ, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, box.maxZ, ByteOrder.LITTLE_ENDIAN)

        // Z array

        for (i in 0 until line.size) {
            ByteEncoder.appendDouble(record, line[i].elevation, ByteOrder.LITTLE_ENDIAN)
        }
        ByteEncoder.appendDouble(record, line[0].elevation, ByteOrder.LITTLE_ENDIAN) // Ring closed

        // M min/max values (measures are written as zero)

        ByteEncoder.appendDouble(record, 0.0, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(record, 0.0, ByteOrder.LITTLE_ENDIAN)

        // M array (unsupported)

        for (i in 0 until line.size) {
            ByteEncoder.appendDouble(record, 0.0, ByteOrder.LITTLE_ENDIAN)
        }
        ByteEncoder.appendDouble(record, 0.0, ByteOrder.LITTLE_ENDIAN) // M of closed ring

        return record
    }

    // 5 = Polygon, 15 = PolygonZ
    override fun shapeType(): Int {
        return if (is2D) 5 else 15
    }

    private fun writeRecords(shpData: ArrayList<Byte>, shxData: ArrayList<Byte>, lines: ArrayList<List<LatLngHeight>>) {
        var recNo = 1
        // Empty lines are skipped without using a number, so record numbers run 1, 2, 3 over the
        // non-empty rings only.
        lines.filter { it.isNotEmpty() }.forEach { line ->
            // Record offset in 16-bit words, counting the 100-byte file header
            val shxOffset = (shpData.size / 2) + 50
            val recordBytes = buildPolygonRecord(line)

            ByteEncoder.appendInt(shpData, recNo, ByteOrder.BIG_ENDIAN)
            // Content length leaves out the 8-byte record header, so 112 bytes give 56 words.
            ByteEncoder.appendInt(shpData, recordBytes.size / 2, ByteOrder.BIG_ENDIAN)
            shpData.addAll(recordBytes)

            ByteEncoder.appendInt(shxData, shxOffset, ByteOrder.BIG_ENDIAN)
            ByteEncoder.appendInt(shxData, recordBytes.size / 2, ByteOrder.BIG_ENDIAN)
            recNo++
        }
    }

    fun write(polygons: ArrayList<List<LatLngHeight>>) {
        writePrj()

        val shpHdr = ArrayList<Byte>()
        val shxHdr = ArrayList<Byte>()
        val shpData = ArrayList<Byte>()
        val shxData = ArrayList<Byte>()

        // Bounds span all polygons, and empty ones add no points.
        val box = boundsOfLines(polygons)
        writeRecords(shpData, shxData, polygons)
        // Headers are built after the records because their file length depends on the data word
        // count.
        writeHeader(shpHdr, shpData.size / 2, box)
        writeHeader(shxHdr, shxData.size / 2, box)

        val shpStream = FileOutputStream(shpPath)
        writeBytes(shpStream, shpHdr)
        writeBytes(shpStream, shpData)
        shpStream.close()

        val shxStream = FileOutputStream(shxPath)
        writeBytes(shxStream, shxHdr)
        writeBytes(shxStream, shxData)
        shxStream.close()
    }
}
