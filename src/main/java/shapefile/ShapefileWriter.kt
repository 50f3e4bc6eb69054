/*
 * Base class for the shapefile geometry writers. It holds the output paths, computes bounding
 * boxes, writes the fixed .prj text and builds the 100-byte main header shared by .shp and .shx.
 * Subclasses supply shapeType, which the header embeds.
 */
package shapefile

import app.codec.ByteEncoder
import app.util.LatLngHeight
import java.io.FileOutputStream
import java.nio.ByteOrder

internal abstract class ShapefileWriter(internal val shpPath: String, internal val shxPath: String, private val prjPath: String) {

    /**
     * Points from all lines feed one box.
     */
    fun boundsOfLines(lines: ArrayList<List<LatLngHeight>>): BoundingBox {
        val result = BoundingBox()
        for (line in lines) {
            for (point in line) {
                result.extend(point)
            }
        }
        return result
    }

    fun boundsOfPoints(points: List<LatLngHeight>): BoundingBox {
        val result = BoundingBox()
        for (point in points) {
            result.extend(point)
        }
        return result
    }

    /**
     * Copies the boxed list into a primitive array so the stream gets a single write.
     */
    protected fun writeBytes(stream: FileOutputStream, input: ArrayList<Byte>) {
        val outputBytes = ByteArray(input.size)
        for (index in outputBytes.indices)
            outputBytes[index] = input[index]
        stream.write(outputBytes)
    }

    /**
     * WKT text for geographic WGS 84 coordinates in degrees.
     */
    private val wktProjection = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"

    fun writePrj() {
        val stream = FileOutputStream(prjPath)
        stream.write(wktProjection.toByteArray(charset = Charsets.UTF_8))
        stream.close()
    }

    /**
     * Layout is seven big-endian ints (28 bytes), then version and shape type little-endian (8
     * bytes), then eight little-endian doubles (64 bytes), for 100 bytes in all.
     */
    protected fun writeHeader(header: ArrayList<Byte>, dataLenWords: Int, bounds: BoundingBox) {
        // An empty box is reset before its bounds are written.
        if (bounds.isEmpty)
            bounds.reset()
        // File code, five unused ints, then file length in 16-bit words including the 100-byte header
        ByteEncoder.appendInt(header, 9994, ByteOrder.BIG_ENDIAN)
        for (i in 1..5)
            ByteEncoder.appendInt(header, 0, ByteOrder.BIG_ENDIAN)
        // For example, 60 data words give a length of 110 words, which is 220 bytes.
        ByteEncoder.appendInt(header, 50 + dataLenWords, ByteOrder.BIG_ENDIAN)
        ByteEncoder.appendInt(header, 1000, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendInt(header, shapeType(), ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.minX, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.minY, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.maxX, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.maxY, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.minZ, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, bounds.maxZ, ByteOrder.LITTLE_ENDIAN)
        // The M range is written as zero.
        ByteEncoder.appendDouble(header, 0.0, ByteOrder.LITTLE_ENDIAN)
        ByteEncoder.appendDouble(header, 0.0, ByteOrder.LITTLE_ENDIAN)
    }

    internal abstract fun shapeType(): Int
}
