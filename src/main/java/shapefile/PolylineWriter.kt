/*
 * Writes polyline shapefiles: a .prj file, then .shp and .shx files with one single-part PolyLine
 * or PolyLineZ record per point list. Each record's content is built on its own, so its length is
 * known before the big-endian record header and the .shx entry are written. File headers are built
 * last, from the total record length.
 */
package shapefile

import app.codec.ByteEncoder.appendDouble
import app.codec.ByteEncoder.appendInt
import app.util.LatLngHeight
import java.io.FileOutputStream
import java.nio.ByteOrder

internal class PolylineWriter(shpPath: String, shxPath: String, prjPath: String, private val is2D: Boolean)
    : ShapefileWriter(shpPath, shxPath, prjPath) {

    /**
     * The layout is type, X/Y box, part count 1, point count, part start 0, then X,Y pairs; Z adds
     * a Z range and Z values, plus an M range and M values that are all 0.0. A 2D line of 3 points
     * takes 4+32+12+48 = 96 bytes = 48 words.
     */
    private fun buildLineRecord(line: List<LatLngHeight>): ArrayList<Byte> {
        val output = ArrayList<Byte>()

        val byteOrder = ByteOrder.LITTLE_ENDIAN

        appendInt(output, shapeType(), byteOrder)

        // This box covers only this line; the file headers use the bounds of all lines.
        val box = boundsOfPoints(line)

        appendDouble(output, box.minX, byteOrder) // x-min
        appendDouble(output, box.minY, byteOrder) // y-min
        appendDouble(output, box.maxX, byteOrder) // x-max
        appendDouble(output, box.maxY, byteOrder) // y-max

        appendInt(output, 1, byteOrder) // No. of parts
        appendInt(output, line.size, byteOrder)
        appendInt(output, 0, byteOrder)

        for (pt in line) {
            appendDouble(output, pt.longitude, byteOrder)
            appendDouble(output, pt.latitude, byteOrder)
        }

        if (!is2D) {
            appendDouble(output, box.minZ, byteOrder) // z-min
            appendDouble(output, box.maxZ, byteOrder) // z-max

            for (pt in line) {
                appendDouble(output, pt.elevation, byteOrder)
            }

            appendDouble(output, 0.0, byteOrder) // measure-min
            appendDouble(output, 0.0, byteOrder) // measure-max

            for (pt in line) {
                appendDouble(output, 0.0, byteOrder)
            }
        }

        return output
    }

    private fun writeLineRecords(shpData: ArrayList<Byte>, shxData: ArrayList<Byte>,
                                 lines: ArrayList<List<LatLngHeight>>) {
        var recId = 1

        for (line in lines) {
            // The offset is taken in 16-bit words before appending, so it points at this record's
            // header. The first record is at 50; after a 48-word record the next one is at 50+4+48
            // = 102.
            val offset = shpData.size / 2 + 50
            val record = buildLineRecord(line)
            val byteOrder = ByteOrder.BIG_ENDIAN

            appendInt(shpData, recId, byteOrder)
            appendInt(shpData, (record.size / 2), byteOrder)

            shpData.addAll(record)

            appendInt(shxData, offset, byteOrder)
            appendInt(shxData, (record.size / 2), byteOrder)

            recId += 1
        }
    }

    // 3 = PolyLine, 13 = PolyLineZ
    override fun shapeType(): Int {
        return if (is2D) 3 else 13
    }

    fun writeLines(lines: ArrayList<List<LatLngHeight>>) {
        writePrj()

        val shpHeader = ArrayList<Byte>()
        val shxHeader = ArrayList<Byte>()

        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()

        val box = boundsOfLines(lines)

        writeLineRecords(shpRecords, shxRecords, lines)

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
