/*
 * Models a geotagged photo that is stored as two rows in the current project's database. A
 * `photos` row holds the remarks and the image file name. A `points` row, whose `uuid` and `fid`
 * both equal the photo's UUID, holds the coordinates, times and fix quality. `save` rewrites both
 * rows and `delete` removes both rows plus the image file. `getAll` and `findByUuid` rebuild
 * photos by pairing each `photos` row with its `points` row through `findPoint`. Every method that
 * uses `!!` on the project throws when no project is open.
 */
package app.photo

import android.content.ContentValues
import android.database.Cursor
import android.graphics.BitmapFactory

import app.attributes.TrackPoint
import app.velnonor.MapCamera
import app.migration.Project
import app.util.AppDirectories
import app.util.UnitFormatter
import app.util.getDoubleValue
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getStringOrEmpty

import geo.LatLng

import java.io.File

import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R

class Photo(
    var UUID: String,
    var lat: Double,
    var lon: Double,
    var elevation: Double,
    var remarks: String,
    var time: Long,
    private var startTime: Long,
    var fixQuality: Int,
    var fileName: String // file name inside the photos directory
) {

    /**
     * Returns a camera centred on the photo's position at zoom 18.
     */
    fun mapTile() : MapCamera? {
        return MapCamera.fromCenter(position, 18f)
    }

    /**
     * Well-known text lists x before y, so longitude comes first, then latitude, then elevation.
     */
    fun toWkt(): String = "POINT Z (" +
            UnitFormatter.eightDecimalFormat.format(lon) + " " +
            UnitFormatter.eightDecimalFormat.format(lat) + " " +
            UnitFormatter.threeDecimalFormat.format(elevation) + ")"

    /**
     * Removes the database rows before the file, matching `points` by `fid`, which `save` sets to
     * this UUID; a missing file is skipped without error.
     */
    fun delete() {
        Project.current()!!
            .database()
            .execSQL("DELETE FROM photos WHERE uuid=?", arrayOf(UUID))

        Project.current()!!
            .database()
            .execSQL("DELETE FROM points WHERE fid=?", arrayOf(UUID))

        val deletePhoto = File(AppDirectories.photosDirectory, fileName)
        if (deletePhoto.exists()) {
            deletePhoto.delete()
        }
    }

    /**
     * Acts as an upsert: any existing rows for this UUID are deleted and fresh ones inserted, so
     * saving twice never leaves duplicate rows.
     */
    fun save() {
        val cvPhoto = ContentValues().apply {
            put("uuid", UUID)
            put("remarks", remarks)
            put("photo_path", fileName)
        }

        // Both `uuid` and `fid` get the photo UUID, because `delete` matches points by `fid` while
        // `findPoint` matches by `uuid`; `seq` and `instrument_ht` are always written as 0.
        val cvPhotoAsPoint = ContentValues().apply {
            put("uuid", UUID)
            put("fid", UUID)
            put("lat", lat)
            put("lon", lon)
            put("elv", elevation)
            put("time", time)
            put("start_time", startTime)
            put("seq", 0)
            put("instrument_ht", 0)
            put("fix_quality", fixQuality)
        }
        Project.current()!!
            .database().execSQL("DELETE FROM photos WHERE uuid=?", arrayOf(UUID))
        Project.current()!!
            .database().execSQL("DELETE FROM points WHERE fid=?", arrayOf(UUID))

        Project.current()!!
            .database()
            .insert("photos", null, cvPhoto)

        Project.current()!!
            .database()
            .insert("points", null, cvPhotoAsPoint)
    }

    /**
     * Writes the new coordinates only to the `points` row; the object's own `lat` and `lon` keep
     * their old values, and `save` writes those fields back. A null position or a nonzero fix
     * quality leaves everything unchanged.
     */
    fun updatePosition(position: LatLng?) {
        // only photos with fix quality 0 take the new position
        if (fixQuality == 0) {
            if (position != null) {
                val cvPhotoAsPoint = ContentValues().apply {
                    put("lat", position.lat)
                    put("lon", position.lon)
                }
                Project.current()!!.database().update("points", cvPhotoAsPoint, "uuid=?", arrayOf(UUID))
            }
        }
    }

    /**
     * Builds a new LatLng on each read; `location`, `latitude` and `longitude` just expose the
     * same fields.
     */
    val position : LatLng
        get() = LatLng(lat, lon)

    val location: LatLng
        get() = position

    val latitude: Double
        get() = lat

    val longitude: Double
        get() = lon

    companion object {
        /**
         * Both marker bitmaps are decoded once, when the companion is first used, so the app
         * context must already be available at that time.
         */
        var photoBitmap = BitmapFactory.decodeResource(App.context().resources, R.drawable.map_photo);
        var drawnPhotoBitmap = BitmapFactory.decodeResource(App.context().resources, R.drawable.map_photo_drawn);
        /**
         * Maps a `points` row to a TrackPoint, passing 1 as the fallback for `fix_quality`.
         */
        fun fromCursor(cursor: Cursor): TrackPoint {
            return TrackPoint(
                cursor.getStringOrEmpty("uuid"),
                cursor.getStringOrEmpty("fid"),
                cursor.getIntOrDefault("seq"),
                cursor.getDoubleValue("lat"),
                cursor.getDoubleValue("lon"),
                cursor.getDoubleValue("elv"),
                cursor.getDoubleValue("ortho_ht"),
                cursor.getLongValue("time"),
                cursor.getLongValue("start_time"),
                cursor.getDoubleValue("instrument_ht"), cursor.getIntOrDefault("fix_quality", 1),
                cursor.getDoubleValue("speed"),
                cursor.getStringOrEmpty("snap_id"),
                cursor.getStringOrEmpty("additional_data")
            )
        }

        /**
         * Runs one `findPoint` query per photo row; a photo with no matching `points` row is
         * silently left out of the result.
         */
        fun getAll(): ArrayList<Photo> {
            val photos = ArrayList<Photo>()
            val cursor = Project.current()!!
                .query("SELECT * FROM photos;")
            if (cursor.moveToFirst()) {
                do {
                    val matchingPoint = findPoint(cursor.getStringOrEmpty("uuid")
                    )
                    matchingPoint?.let { point ->
                        photos.add(
                            Photo(
                                cursor.getStringOrEmpty("uuid"),
                                point.lat,
                                point.lon,
                                point.elevation,
                                cursor.getStringOrEmpty("remarks"),
                                point.time,
                                point.startTime,
                                point.fixQuality,
                                cursor.getStringOrEmpty("photo_path")
                            )
                        )
                    }

                } while (cursor.moveToNext())
            }
            cursor.close()
            return photos


        }

        /**
         * Returns null when either the `photos` row or its `points` row is missing, and closes the
         * cursor on every path.
         */
        fun findByUuid(uuid: String): Photo? {
            val cursor = Project.current()!!
                    .database()
                    .rawQuery("SELECT * FROM photos where uuid=?", arrayOf(uuid))
            if (cursor.moveToFirst()) {
                val matchingPoint = findPoint(uuid) ?: run {
                    cursor.close()
                    return null
                }
                val newPhoto = Photo(
                    cursor.getStringOrEmpty("uuid"),
                    matchingPoint.lat,
                    matchingPoint.lon,
                    matchingPoint.elevation,
                    cursor.getStringOrEmpty("remarks"),
                    matchingPoint.time,
                    matchingPoint.startTime,
                    matchingPoint.fixQuality,
                    cursor.getStringOrEmpty("photo_path")
                )
                cursor.close()
                return newPhoto
            }
            cursor.close()
            return null
        }

        /**
         * Looks the point up by `uuid`; with no open project the cursor is null and `!!` throws.
         */
        fun findPoint(uuid: String): TrackPoint? {
            val cursor = Project.current()?.database()?.rawQuery("SELECT * FROM points WHERE uuid=?;", arrayOf(uuid))
            val point = if(cursor!!.moveToFirst()) fromCursor(cursor) else null
            cursor.close()
            return point
        }

        /**
         * Returns 0 when no project is open. It counts all `photos` rows, including ones without a
         * point, so it can exceed `getAll().size`.
         */
        fun count() : Int {
            val database = Project.current()
            var photosCount = 0
            if (null != database) {
                var latestPhotosOnDatabase = database.query("SELECT count(*) from photos;")
                if (null != latestPhotosOnDatabase) {
                    latestPhotosOnDatabase.moveToFirst()
                    photosCount = latestPhotosOnDatabase.getInt(0)
                    latestPhotosOnDatabase.close()
                }
            }

            return photosCount
        }
    }
}
