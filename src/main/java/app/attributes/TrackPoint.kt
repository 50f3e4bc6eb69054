/*
 * Represents one recorded point of a feature, ordered within that feature by seq, and maps it to
 * and from rows of the points table in the current project's database. fromCursor and
 * toContentValues use the same column names, so a row written by one reads back through the other.
 * Each lookup queries Project.current()'s database and closes its cursor before returning. A
 * non-empty snapId names another point's uuid, and location follows that link so that snapped
 * points share a position.
 */
package app.attributes

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.gnss.GnssPoint
import app.migration.Project
import app.util.getDoubleValue
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getStringOrEmpty
import geo.LatLng

/**
 * fid is passed to Feature.findByUuid in findFidSeqsBySnapId, and snapId is either empty or
 * another point's uuid.
 */
class TrackPoint(
    val uuid: String, // Must be Universally Unique
    var fid: String,
    var seq: Int,
    val lat: Double,
    val lon: Double,
    val elevation: Double,
    val orthoHeight: Double,
    val time: Long,
    val startTime: Long,
    val instrumentHeight: Double,
    val fixQuality: Int,
    val speed: Double,
    val snapId: String,
    var additionalData: String
) : Comparable<TrackPoint> {

    /**
     * Builds a point from a GNSS fix, storing fixQuality as its numeric code and leaving snapId
     * and additionalData empty, so the new point starts unsnapped.
     */
    constructor(uuid: String, fid: String, seq: Int, loc: GnssPoint) : this (
        uuid, fid, seq,
        loc.latitude, loc.longitude, loc.elevation, loc.orthoHeight,
        loc.time, loc.startTime,
        loc.instrumentHeight, loc.fixQuality.code, loc.speed,
        "", ""
    )

    companion object {
        // Column names here must match toContentValues; elevation is stored as elv and orthoHeight
        // as ortho_ht.
        fun fromCursor(cursor: Cursor): TrackPoint = TrackPoint(
            getStringOrEmpty(cursor, "uuid"),
            getStringOrEmpty(cursor, "fid"),
            getIntOrDefault(cursor, "seq"),
            getDoubleValue(cursor, "lat"),
            getDoubleValue(cursor, "lon"),
            getDoubleValue(cursor, "elv"),
            getDoubleValue(cursor, "ortho_ht"),
            getLongValue(cursor, "time"),
            getLongValue(cursor, "start_time"),
            getDoubleValue(cursor, "instrument_ht"),
            getIntOrDefault(cursor, "fix_quality"),
            getDoubleValue(cursor, "speed"),
            getStringOrEmpty(cursor, "snap_id"),
            getStringOrEmpty(cursor, "additional_data")
        )

        // Returns the first row with this uuid, or null. With no current project the cursor is
        // null, and the !! throws a NullPointerException.
        fun findByUuid(uuid: String): TrackPoint? {
            val project = Project.current()?.database()
            val cursor = project?.rawQuery("SELECT * FROM points WHERE " +
                    "uuid=?;", arrayOf(uuid))
            var result: TrackPoint? = null
            if (cursor!!.moveToFirst()) {
                result = fromCursor(cursor)
            }
            cursor.close()
            return result
        }

        // fid is bound as a parameter, while seq is written into the SQL as a quoted literal. When
        // several rows match, the loop overwrites result each time, so the last row returned wins.
        fun findByFidAndSeq(fid: String, seq: Int): TrackPoint?{
            val project = Project.current()?.database()
            val cursor = project?.rawQuery("SELECT * FROM points WHERE fid=? " +
                    "AND seq='$seq';", arrayOf(fid))
            var result: TrackPoint? = null
            if (cursor!!.moveToFirst()) {
                do {
                    result = fromCursor(cursor)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return result
        }

        // Collects each distinct feature id that has a point snapped to the given point uuid; the
        // list is empty when nothing matches.
        fun findFidsBySnapId(pointID: String): ArrayList<String> {
            val result = ArrayList<String>()
            val project = Project.current()?.database()
            val cursor = project?.rawQuery("SELECT DISTINCT fid FROM points WHERE snap_id=" +
                    "?;", arrayOf(pointID))
            if (cursor!!.moveToFirst()) {
                do {
                    val fid = getStringOrEmpty(cursor, "fid")
                    result.add(fid)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return result
        }

        // Like findFidsBySnapId, but pairs each Feature with the snapped seq. Rows whose fid no
        // longer resolves to a Feature are skipped.
        fun findFidSeqsBySnapId(pointID: String): ArrayList<Pair<Feature, Int>> {
            val result = ArrayList<Pair<Feature, Int>>()
            val project = Project.current()?.database()
            val cursor = project?.rawQuery(
                "SELECT DISTINCT fid,seq FROM points WHERE snap_id=" +
                    "?;", arrayOf(pointID)
            )
            if (cursor!!.moveToFirst()) {
                do {
                    val fid = getStringOrEmpty(cursor, "fid")
                    val seq = getIntOrDefault(cursor, "seq")
                    val f = Feature.findByUuid(fid)
                    if (f != null)
                        result.add(Pair(f, seq))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return result
        }
    }

    fun toContentValues(): ContentValues {
        val pointValues = ContentValues()
        pointValues.put("uuid", this.uuid)
        pointValues.put("fid", this.fid)
        pointValues.put("seq", this.seq)
        pointValues.put("lat", this.lat)
        pointValues.put("lon", this.lon)
        pointValues.put("elv", this.elevation)
        pointValues.put("ortho_ht", this.orthoHeight)
        pointValues.put("time", this.time)
        pointValues.put("start_time", this.startTime)
        pointValues.put("speed", this.speed)
        pointValues.put("fix_quality", this.fixQuality)
        pointValues.put("instrument_ht", this.instrumentHeight)
        pointValues.put("snap_id", this.snapId)
        pointValues.put("additional_data", this.additionalData)
        return pointValues
    }

    /**
     * Orders points by seq through subtraction; seq 3 against seq 5 gives -2, so 3 sorts first.
     */
    override fun compareTo(other: TrackPoint): Int {
        return this.seq - other.seq
    }

    /**
     * Recomputed on every access. An empty snapId gives this point's own coordinates. Otherwise it
     * queries the snapped point and recurses into its location, so a chain of snaps is followed
     * one query per step. If a target is missing, it falls back to this point's own lat and lon.
     */
    val location: LatLng get() {
        if (this.snapId == "")
            return LatLng(this.lat, this.lon)

        val snapPoint = findByUuid(this.snapId)
        if (snapPoint != null) return snapPoint.location
        return LatLng(this.lat, this.lon)
    }
}
