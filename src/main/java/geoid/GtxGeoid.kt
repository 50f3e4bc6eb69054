/*
 * Reads a GTX geoid grid from the geoids directory and interpolates the geoid value at a point.
 * The constructor reads the 40-byte big-endian header (origin, steps, row and column counts) and
 * keeps the file open. Each lookup seeks to four grid values and blends them bilinearly, moving
 * the one shared file pointer.
 */
package geoid

import app.util.AppDirectories
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.floor

class GtxGeoid @Throws(IOException::class) constructor(private val FileName: String) : Geoid {

    /**
     * Sentinel returned for points outside the grid or on a read error; toOrthometric matches it
     * within 0.0001.
     */
    private val noDataValue: Float = -88.8888f
    private val file: RandomAccessFile = RandomAccessFile(File(AppDirectories.geoidsDirectory, FileName), "r")
    private val originLat: Double
    private val originLon: Double
    private val latStep: Double
    private val lonStep: Double
    private val rowCount: Int
    private val columnCount: Int

    init {
        file.seek(0)

        originLat = file.readDouble()
        originLon = file.readDouble()
        latStep = file.readDouble()
        lonStep = file.readDouble()
        rowCount = file.readInt()
        columnCount = file.readInt()
    }

    override fun getName(): String {
        return FileName
    }

    /**
     * Orthometric height is ellipsoidal height minus the geoid value, e.g. 50.0 - 30.0 = 20.0; a
     * no-data result gives 0.0, as NoGeoid does.
     */
    override fun toOrthometric(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        val geoid = interpolateGeoid(lat, lon)
        if (abs(geoid - noDataValue) < 0.0001) {
            return 0.0
        }
        return ellipsoidHt - interpolateGeoid(lat, lon)
    }

    fun interpolateGeoid(lat: Double, lon: Double): Double {
        return try {
            val positiveX = lon - originLon
            val positiveY = lat - originLat

            if (positiveX < 0 || positiveY < 0 || positiveX > getLonSpan() || positiveY > getLatSpan()) {
                return noDataValue.toDouble()
            }

            // Cell indices counted from the origin: with lonStep 0.5 and positiveX 1.3, col is 2.
            val col = floor(positiveX / lonStep).toInt()
            val row = floor(positiveY / latStep).toInt()

            // Values are stored row by row, latitude increasing with row; with columnCount 100,
            // row 2 col 3 is index 203, read at byte 40 + 4*203 = 852.
            var p = IntArray(4)
            p[0] = col + columnCount * row
            p[1] = col + columnCount * row + 1
            p[2] = col + columnCount * (row + 1)
            p[3] = col + columnCount * (row + 1) + 1
            var af = FloatArray(4)
            for (i in p.indices) {
                // grid values are 4-byte floats following the 40-byte header
                file.seek((40 + 4 * p[i]).toLong())
                val value = file.readFloat()
                af[i] = value
            }

            // Offsets of the point inside its cell, in degrees from the cell's low corner.
            val x = positiveX - col.toDouble() * lonStep
            val y = positiveY - row.toDouble() * latStep

            // bilinear interpolation between the four surrounding grid points
            val r = af[0]
            val s = af[2]
            val h = r + (s - r)/latStep * y

            val t = af[1]
            val u = af[3]
            val o = t + (u - t) /latStep * y

            h + (o - h) / lonStep * x
        } catch (e: IOException) {
            noDataValue.toDouble()
        }
    }

    /**
     * Extent from origin to last node: 181 rows at step 1.0 span 180.0.
     */
    fun getLatSpan(): Double = latStep * (rowCount - 1).toDouble()

    fun getLonSpan(): Double = lonStep*(columnCount - 1).toDouble()

    companion object {

        // Returns null when the file is missing or its header cannot be read.
        fun open(fileName: String): GtxGeoid? {
            if (!File(AppDirectories.geoidsDirectory, fileName).exists()) {
                return null
            }
            return try {
                GtxGeoid(fileName)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    }

}
