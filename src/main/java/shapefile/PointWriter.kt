/*
 * Writes point shapefiles: a .prj file, then .shp and .shx files with one Point or PointZ record
 * per LatLngHeight. Records are built in memory first, because each file header needs the total
 * record length in 16-bit words. These records have a fixed size, so each .shx offset follows from
 * the record number.
 */
package shapefile

import app.codec.ByteEncoder.appendDouble
import app.codec.ByteEncoder.appendInt
import app.util.LatLngHeight
import java.io.FileOutputStream
import java.nio.ByteOrder

internal class PointWriter(shpPath: String, shxPath: String, prjPath: String, private val is2D: Boolean)
    : ShapefileWriter(shpPath, shxPath, prjPath) {

    private fun writePointRecords(shpData: ArrayList<Byte>, shxData: ArrayList<Byte>,
                                  points: List<LatLngHeight>) {
        var recId = 1

        for (pt in points) {
            val bigEndian = ByteOrder.BIG_ENDIAN
            val littleEndian = ByteOrder.LITTLE_ENDIAN

            // Record headers are big-endian and record content is little-endian, as the shapefile
            // format requires; numbering starts at 1.
            appendInt(shpData, recId, bigEndian)

            if (!is2D) {
                // PointZ content is 4 + 4×8 = 36 bytes = 18 words (type, X, Y, Z and an M of 0.0);
                // Point content is 4 + 16 = 20 bytes = 10 words.
                appendInt(shpData, 18, bigEndian)
                appendInt(shpData, shapeType(), littleEndian)
                appendDouble(shpData, pt.longitude, littleEndian)
                appendDouble(shpData, pt.latitude, littleEndian)
                appendDouble(shpData, pt.elevation, littleEndian)
                appendDouble(shpData, 0.0, littleEndian)
            } else {
                appendInt(shpData, 10, bigEndian)
                appendInt(shpData, shapeType(), littleEndian)
                appendDouble(shpData, pt.longitude, littleEndian)
                appendDouble(shpData, pt.latitude, littleEndian)
            }

            if (!is2D) {
                // Offsets count from the 50-word file header, and each record adds a 4-word
                // header, so PointZ records sit 22 words apart (50, 72, 94) and Point records 14
                // apart.
                appendInt(shxData, 50 + ((recId - 1) * 22), bigEndian)
                appendInt(shxData, 18, bigEndian)
            } else {
                appendInt(shxData, 50 + ((recId - 1) * 14), bigEndian)
                appendInt(shxData, 10, bigEndian)
            }

            recId += 1
        }
    }

    // 1 = Point, 11 = PointZ
    override fun shapeType(): Int {
        return if (is2D) 1 else 11
    }

    /**
     * Uses the first vertex of each list and drops empty lists, matching the skip in
     * DbfWriter.writeLayer.
     */
    fun writePoints(points: ArrayList<List<LatLngHeight>>) {
        val lst = ArrayList<LatLngHeight>()

        for (pt in points) {
            if (pt.isNotEmpty()) {
                lst.add(pt[0])
            }
        }

        this.writePointShapefile(lst)
    }

    fun writePointShapefile(points: List<LatLngHeight>) {
        writePrj()

        val shpHeader = ArrayList<Byte>()
        val shxHeader = ArrayList<Byte>()

        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()

        val box = boundsOfPoints(points)

        writePointRecords(shpRecords, shxRecords, points)

        writeHeader(shpHeader, shpRecords.size / 2, box)
        writeHeader(shxHeader, shxRecords.size / 2, box)

        val shpOutput = FileOutputStream(shpPath)

        writeBytes(shpOutput, shpHeader)
        writeBytes(shpOutput, shpRecords)

        shpOutput.close()

        val shxOutput = FileOutputStream(shxPath)

        writeBytes(shxOutput, shxHeader)
        writeBytes(shxOutput, shxRecords)

        shxOutput.close()
    }
}
