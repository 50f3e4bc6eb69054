package app.attributes

import android.annotation.SuppressLint
import android.content.ContentValues
import app.velnonor.MapCamera
import app.gnss.GnssPoint
import app.migration.Project
import app.util.UnitFormatter
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import geo.LatLng
import geo.LatLngBounds
import projection.DistanceCalculator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Encapsulates management of a single GPS track.
 */
class Track(val uuid: String, val name: String, var description: String, var color: Int) {

    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z")

    /*
     * The output format for times
     */

    companion object {

        /* Loads all tracks from the database
         *
         * @return  An arraylist containing all tracks
         */
        fun loadAll(): ArrayList<Track> {

            val result = ArrayList<Track>()

            val cursor = Project.getInstance()!!.getDatabase().rawQuery("SELECT * FROM tracks;", null)
            if (cursor.moveToFirst()) {
                do {
                    val uuid = cursor.getStringOrEmpty("uuid")
                    val name = cursor.getStringOrEmpty("name")
                    val description = cursor.getStringOrEmpty("description")
                    val color = cursor.getIntOrDefault("color")

                    val t = Track(uuid, name, description, color)

                    result.add(t)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return result
        }

        /**
         * Returns a track by its name
         *
         * @param name        The name to find
         * @return          A track instance for the named track
         */
        fun findByName(name: String): Track? {
            val cursor = Project.getInstance()!!.getDatabase().
            rawQuery("SELECT * FROM tracks WHERE name=?;", arrayOf(name))
            if (cursor.moveToFirst()) {
                val uuid = cursor.getStringOrEmpty("uuid")
                val name = cursor.getStringOrEmpty("name")
                val description = cursor.getStringOrEmpty("description")
                val color = cursor.getIntOrDefault("color")

                val result = Track(uuid, name, description, color)
                cursor.close()
                return result
            }
            cursor.close()
            return null
        }

        /**
         * Returns a track by its uuid
         *
         * @param uuid        The uuid to find
         * @return          A track instance
         */
        fun findByUuid(uuid: String): Track? {
            val cursor = Project.getInstance()!!.getDatabase().rawQuery("SELECT * FROM tracks WHERE uuid=?;", arrayOf(uuid))
            if (cursor.moveToFirst()) {
                val Uuid = cursor.getStringOrEmpty("uuid")
                val name = cursor.getStringOrEmpty("name")
                val description = cursor.getStringOrEmpty("description")
                val color = cursor.getIntOrDefault("color")

                val result = Track(Uuid, name, description, color)
                cursor.close()
                return result
            }
            cursor.close()
            return null
        }

        /* Returns the count of tracks
         *
         * @return   The number of track records.
         */
        fun count(): Int {
            var result = 0

            val c2 = Project.getInstance()?.query("SELECT count(*) from tracks;")
            if (c2 != null) {
                c2.moveToFirst()
                result = c2.getInt(0)
                c2.close()
            }
            return result
        }
    }

    /**
     * The new point takes the sequence number one past the current maximum, so the first point of
     * an empty track gets 0 because lastSeq returns -1 then.
     */
    fun addPoint(pt: GnssPoint) {
        val newPt = TrackPoint(
            UUID.randomUUID().toString(),
            this.uuid, lastSeq + 1, pt
        )
        Project.getInstance()?.getDatabase()?.insert("points", null, newPt.toContentValues())
    }

    /**
     * Performs the work of deleting a track.
     *
     */
    fun delete() {
        // The track row and its points are removed in two separate statements with no transaction,
        // so a failure between them leaves points whose fid matches no track.
        Project.getInstance()!!.getDatabase().execSQL("DELETE FROM tracks WHERE uuid=?", arrayOf(this.uuid))
        Project.getInstance()!!.getDatabase().execSQL("DELETE FROM points WHERE fid=?", arrayOf(this.uuid))
    }

    /**
     * Computes the limits of the track
     *
     * @return              A camera that covers the entire track, or null if the track has no points
     */
    fun computeBounds(): MapCamera? {
        // Loading points may renumber and rewrite them as a side effect, since loadPoints repairs
        // gaps in the sequence.
        val pts = loadPoints()
        if (pts.size == 1) {
            // A single point has no extent to fit, so the camera centres on it at a fixed zoom of
            // 18 instead.
            return MapCamera.fromCenter(pts[0].location, 18.0f)
        } else if (pts.size > 1) {
            var minY: Double = pts[0].lat
            var maxY: Double = pts[0].lat
            var minX: Double = pts[0].lon
            var maxX: Double = pts[0].lon
            // This reloads the points from the database a second time only to read the count; pts
            // already holds the same list.
            val n = loadPoints().size
            // The loop starts at 1 because index 0 seeded the minimum and maximum values above.
            for (i in 1..(n-1)) {
                if (pts[i].lat < minY) minY = pts[i].lat
                if (pts[i].lat > maxY) maxY = pts[i].lat
                if (pts[i].lon < minX) minX = pts[i].lon
                if (pts[i].lon > maxX) maxX = pts[i].lon
            }
            // Fit the data points into the bounds
            val bounds = LatLngBounds(LatLng(minY, minX), LatLng(maxY, maxX))
            return MapCamera.fromBounds(bounds, 30)
        }
        return null
    }

    /**
     * Generates a WKT representation of the track
     *
     * @return     The WKT representation of the track
     */
    fun toWkt(): String {

        val geom = StringBuilder()
        val pts = this.loadPoints()
        // An empty track still yields valid WKT, as the empty Z linestring.
        if (pts.size == 0) {
            return "LINESTRING Z EMPTY"
        }
        val n = pts.size
        // WKT orders coordinates as longitude, latitude, elevation, so lon is written first; for
        // example "LINESTRING Z(-80.12345678 35.12345678 100.500)".
        geom.append("LINESTRING Z(")
        for (i in 0 until n) {
            geom.append(
                UnitFormatter.eightDecimalFormat.format(pts[i].lon)
                    .toString() + " "
            )
            geom.append(
                UnitFormatter.eightDecimalFormat.format(pts[i].lat)
                    .toString() + " "
            )
            geom.append(
                UnitFormatter.threeDecimalFormat.format(pts[i].elevation)
            )
            // A separator goes between points only, never after the last one.
            if (i != pts.size - 1) geom.append(", ")
        }
        geom.append(")")
        return geom.toString()
    }

    /**
     * Saves the track to the database
     *
     */
    fun save() {

        val cv = ContentValues()
        cv.put("uuid", uuid)
        cv.put("name", name)
        cv.put("description", description)
        cv.put("color", color)

        // delete any old copy of the record in the database
        Project.getInstance()!!.getDatabase().execSQL("DELETE FROM tracks WHERE uuid=?", arrayOf(uuid))


        // insert the new record
        Project.getInstance()?.getDatabase()?.insert("tracks", null, cv)

    }

    /**
     * Returns the last track point in a track.
     *
     * @return The sequence number of the last track point, or -1 if there is none
     */
    val lastSeq: Int
        get() {

        // With no points MAX(seq) would be NULL, so the count check returns -1 first, which makes
        // the next sequence number 0.
        if (countPoints() == 0) {
            return -1
        }

        val cursor =
            Project.getInstance()?.getDatabase()?.rawQuery(
                "SELECT MAX(seq) FROM points WHERE fid=?",
                arrayOf(uuid)
            )

        var lastSeq = -1
        if (cursor != null && cursor.moveToFirst()) {
            lastSeq = cursor.getInt(0)
        }
        cursor?.close()
        return lastSeq
    }

    /**
     * Computes the length of the track from the locations of its points
     *
     * @return  The length in metres
     */
    fun length(): Double {
        val pts = loadPoints()
        return DistanceCalculator.pathLength(pts.map { p -> p.location })
    }

    /**
     * Counts the number of points in a track.
     *
     * @return   The number of points in the track
     */
    fun countPoints(): Int {
        val cursor =
            Project.getInstance()?.getDatabase()?.rawQuery(
                "SELECT COUNT(seq) FROM points WHERE fid=?",
                arrayOf(uuid)
            )
        // The result stays -1 only if the database or the cursor is unavailable; a track with no
        // points gives 0.
        var result = -1
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0)
        }
        cursor?.close()
        return(result)
    }

    /**
     * Loads the points for a track from the database
     *
     * @return ArrayList of TrackPoint instances comprising the track
     */
    fun loadPoints(): ArrayList<TrackPoint> {

        val pts = ArrayList<TrackPoint>()

        val cursor =
            Project.getInstance()?.getDatabase()?.rawQuery(
                "SELECT * FROM points WHERE fid=? ORDER BY seq asc;",
                arrayOf(uuid)
            )

        if (cursor == null) return pts

        if (cursor.moveToFirst()) {
            do {
                pts.add(TrackPoint.fromCursor(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()

        // Check that the data loaded is properly sequenced
        var reSave = false
        // Points are expected to be numbered 0, 1, 2 and so on in order. Any gap or duplicate, for
        // example 0, 2, 5, is renumbered to 0, 1, 2 and written back.
        for (i in pts.indices) {
            if (pts[i].seq != i) {
                pts[i].seq = i
                reSave = true
            }
        }
        if (reSave) savePoints(pts)
        return pts
    }

    /**
     * Returns the latest time point-in-time timestamp associated with the track.
     *
     * @return The date and time of the last point in the track as a string.
     */
    fun getLatestTime(): String {

        val pts = this.loadPoints()
        // The latest time is the greatest timestamp, which need not be the point with the highest
        // seq.
        val point = pts.maxByOrNull { it.time }
        // With no points the epoch, time 0, is formatted rather than an empty string.
        return dateFormat.format(Date(point?.time ?: 0L)) ?: ""
    }

    /**
     * Writes the contents of the array of points to the database
     *
     * @param pts    The points to be saved
     */
    fun savePoints(pts: ArrayList<TrackPoint>) {

        // Every stored point of the track is deleted before the list is written back, so the list
        // given here becomes the complete point set.
        Project.getInstance()?.getDatabase()?.execSQL(
            "DELETE FROM points WHERE fid=?", arrayOf(uuid)
        )
        // Sequence numbers and owner id are forced to match list order and this track before
        // insert.
        for (i in pts.indices) {
            pts[i].seq = i
            pts[i].fid = uuid
        }
        for (p in pts) {
            Project.getInstance()?.getDatabase()?.insert("points", null, p.toContentValues())
        }
    }

}
