/*
 * Writes a GeoPackage file: an SQLite database holding the standard metadata tables, one feature
 * table per exported layer, and optional Photos and Tracks tables. create() must run first; it
 * deletes any file at filePath, opens a new database, builds gpkg_contents, gpkg_geometry_columns,
 * gpkg_spatial_ref_sys and their views, and registers WGS 84 as srs_id 4326. Each add method then
 * creates its table, records it through insertContents and insertGeometryColumn, and inserts rows
 * whose geom column holds a GeoPackage binary header followed by a WKB geometry from one of the
 * encode methods. The open database and the tableNames list are shared by all of these calls, and
 * close() ends the session.
 */
package geopackage2

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.attributes.TrackPoint
import app.codec.ByteEncoder
import app.photo.Photo
import app.util.AppDirectories
import app.util.UnitFormatter
import app.util.sanitizeAttributeName
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R
import java.io.File
import java.text.SimpleDateFormat
import kotlin.math.max
import kotlin.math.min

/**
 * One instance writes one file: database stays null until create() opens it, and tableNames only
 * remembers names added through this instance, not tables already in a file.
 */
class GeoPackageWriter(private val filePath: String) {
    /**
     * Null until create() opens the file. While it is null, addPointLayer and addLayer return
     * early and the insert helpers skip their insert, but addPhotos and addTracks dereference it
     * with !!, so they throw NullPointerException if create() has not run.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Well-known-text definition of EPSG 4326 that create() stores in gpkg_spatial_ref_sys; every
     * geometry written here carries srs_id 4326, so readers resolve coordinates through this row
     * as longitude and latitude in degrees.
     */
    private val wgs84Wkt = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"

    /**
     * Feature table names created so far; addPointLayer and addLayer check it before appending _1,
     * _2 and so on, and addPhotos and addTracks record their fixed names in it as well.
     */
    private val tableNames = ArrayList<String>()
    private val fieldMap = HashMap<String, String>()

    /**
     * Adds the gpkg_contents row that makes a table visible to GeoPackage readers, with its extent
     * in the given srs. Does nothing while database is null because of the safe call.
     */
    @SuppressLint("SimpleDateFormat")
    fun insertContents(tableName: String, dataType: String, identifier: String, description: String, lastChange: Long, minX: Double, minY: Double, maxX: Double, maxY: Double, srsId: Int) {

        // Both patterns format the same millisecond timestamp, and the put below joins them as
        // date, T, time with milliseconds, then Z, the same shape as the strftime default declared
        // for last_change in create().
        val format = SimpleDateFormat("yyyy-MM-dd")
        val format1 = SimpleDateFormat("HH:mm:ss.SSS")

        val values = ContentValues()
        values.put("table_name", tableName)
        values.put("data_type", dataType)
        values.put("identifier", identifier)
        values.put("description", description)
        values.put("last_change", format.format(lastChange) + "T" + format1.format(lastChange) + "Z")
        values.put("min_x", minX)
        values.put("min_y", minY)
        values.put("max_x", maxX)
        values.put("max_y", maxY)
        values.put("srs_id", srsId)

        // table_name is the primary key of gpkg_contents, so inserting a name already present
        // fails; SQLiteDatabase.insert reports that by returning -1 rather than throwing, and the
        // export carries on without this row.
        database?.insert("gpkg_contents", null, values)
    }

    /**
     * Exports every stored position of every feature as its own POINT row, so a feature with five
     * positions yields five rows sharing its UUID and FID; only position data and identifiers are
     * written, no attribute values.
     */
    fun addPointLayer(layer: FeatureLayer) {
        if (null == database) {
            return
        }

        val fields: List<AttributeField> = layer.attributeFields
        // Features are looked up by the layer's subtitle, while the table name below is built from
        // its title.
        val points = FeatureLayer.getFeaturesByLayer(layer.subtitle)

        if (points.size == 0) {
            // there is no data
            return
        }

        // create a table for the layer
        var tableName = layer.title.replace("[^A-Za-z0-9]".toRegex(), "_")
        // Non-alphanumerics become underscores and a leading digit gets an underscore prefix,
        // since an unquoted SQL identifier can't start with a digit: "3 Wells" becomes "_3_Wells",
        // then "_3_Wells_points".
        if (tableName[0].isDigit()) {
            tableName = "_$tableName"
        }

        tableName += "_points"
        val baseName = tableName
        var p = 1
        // The suffix is always added to baseName, not to the previous attempt, so repeated exports
        // of the same title give _3_Wells_points_1, then _3_Wells_points_2.
        while (tableNames.contains(tableName)) {
            // already added, add digit to make it unique
            tableName = "${baseName}_$p"
            p++
        }

        // create table now that we have the table name
        val sql = ArrayList<String>()
        // ID is the integer primary key GeoPackage readers use as the feature id; UUID and FID
        // carry the app's own identifiers as text.
        sql.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
        sql.add("UUID TEXT")
        sql.add("FID TEXT")
        sql.add("geom POINT")

        sql.add("latitude REAL")
        sql.add("longitude REAL")
        sql.add("elevation REAL")

        sql.add("time TEXT")
        sql.add("fix_id INTEGER")
        sql.add("additional_data TEXT")

        // Recorded before CREATE TABLE so the uniqueness loop in later calls sees it.
        tableNames.add(tableName)

        val createSql = "CREATE TABLE $tableName(${sql.joinToString(", ")})"
        // execSQL throws SQLException on failure and nothing here catches it, so the caller
        // receives it and no gpkg_contents row is written for this table.
        database!!.execSQL(createSql)

        // Bounds start inverted so the first position replaces all four values; a single position
        // at longitude 85.3, latitude 27.7 gives minX = maxX = 85.3 and minY = maxY = 27.7.
        // Elevation is not part of the extent.
        var minX = 180.0
        var minY = 90.0
        var maxX = -180.0
        var maxY = -90.0

        for (point in points) {
            for (latLng in point.loadPoints()) {
                minY = min(minY, latLng.lat)
                maxY = max(maxY, latLng.lat)
                minX = min(minX, latLng.lon)
                maxX = max(maxX, latLng.lon)
            }
        }

        val dataType = "features"
        // The table is registered in gpkg_contents with the computed extent, then in
        // gpkg_geometry_columns with z = 1 and m = 0, matching the three-coordinate points
        // encodePoint writes.
        insertContents(tableName, dataType, tableName, "From " + App.getContext().getString(R.string.app_name), System.currentTimeMillis(), minX, minY, maxX, maxY, 4326)
        insertGeometryColumn(tableName, "geom", "POINT", 4326, 1, 0)

        for (point in points) {
            for (latLng in point.loadPoints()) {

                // Each position is encoded on its own, so the row's geom and its latitude,
                // longitude and elevation columns describe the same position.
                val geom = encodePoint(latLng)
                val values = ContentValues()
                values.put("UUID", point.uuid)
                values.put("FID", point.rowId)
                values.put("geom", geom)

                values.put("latitude", latLng.lat)
                values.put("longitude", latLng.lon)
                values.put("elevation", latLng.elevation)

                values.put("time", UnitFormatter.formatDateTime(latLng.time))
                values.put("additional_data", latLng.additionalData)

                values.put("fix_id", latLng.fixQuality)

                database!!.insert(tableName, null, values)
            }
        }
    }

    /**
     * Registers the geometry column of a feature table; z = 1 declares that geometries carry a Z
     * value and m = 0 that none carries M. gpkg_geometry_columns is unique on table_name, so a
     * second call for the same table fails and insert drops it with a -1 return.
     */
    fun insertGeometryColumn(tableName: String, columnName: String, geometryType: String, srsId: Int, z: Byte, m: Byte) {
        val values = ContentValues()

        values.put("table_name", tableName)
        values.put("column_name", columnName)
        values.put("geometry_type_name", geometryType)
        values.put("srs_id", srsId)
        values.put("z", z)
        values.put("m", m)

        database?.insert("gpkg_geometry_columns", null, values)
    }

    /**
     * Add layer to GeoPackage.
     *
     * @param layer the layer to add
     * @param mediaFiles if true, add media files instead of file names
     */
    fun addLayer(layer: FeatureLayer, mediaFiles: Boolean) {
        if (null == database) {
            return
        }

        val fields: List<AttributeField> = layer.attributeFields
        // Unlike addPointLayer, this writes one row per feature, with columns for the layer's
        // geometry type, its measurements and each attribute field.
        val pointSets: List<Feature> = FeatureLayer.getFeaturesByLayer(layer.subtitle)

        if (pointSets.size == 0) {
            return
            // there is no data
        }

        // create a table for the layer based on its attributes
        var tableName = layer.title.replace("[^A-Za-z0-9]".toRegex(), "_")
        if (tableName[0].isDigit()) {
            tableName = "_$tableName"
        }
        // The checks ignore case because SQLite table names do, so a layer titled "Photos" or
        // "PHOTOS" becomes "_Photos" and can't collide with the table addPhotos creates; the same
        // holds for tracks and addTracks.
        if (tableName.lowercase() == "photos") {
            tableName = "_$tableName"
            // photos is special since it contains default photo table with a different schema
        }
        if (tableName.lowercase() == "tracks") {
            tableName = "_$tableName"
            // tracks is special since it contains default table with a different schema
        }
        val baseName = tableName
        var p = 1
        while (tableNames.contains(tableName)) {
            // already added, add digit to make it unique
            tableName = "${baseName}_$p"
            p++
        }


        // The layer's geometry type decides the geom column type, the gpkg_geometry_columns entry
        // and the extra columns below, while each row's encoder is chosen from the feature's own
        // geometryType.
        val geomType: String = when (layer.geomType) {
            GeometryType.POINT -> "POINT"
            GeometryType.LINE -> "LINESTRING"
            GeometryType.POLYGON -> "POLYGON"
        }

        // create table now that we have fields and table name
        val sql = ArrayList<String>()
        sql.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
        sql.add("UUID TEXT")
        sql.add("FID TEXT")
        sql.add("geom ${geomType}")
        sql.add("_description TEXT")

        // Points get position and time columns, lines a length, and polygons an area and
        // perimeter; each row fills only the columns of its layer's branch.
        if (layer.geomType == GeometryType.POINT) {
            sql.add("latitude REAL")
            sql.add("longitude REAL")
            sql.add("elevation REAL")
            sql.add("ortho_ht REAL")
            sql.add("time TEXT")
            sql.add("fix_id INTEGER")
            sql.add("additional_data TEXT")
        } else if (layer.geomType == GeometryType.LINE) {
            sql.add("_length REAL")
        } else if (layer.geomType == GeometryType.POLYGON) {
            sql.add("_area REAL")
            sql.add("_perimeter REAL")
        }

        // This local map shadows the class field of the same name and is rebuilt for every layer,
        // so column names only need to be unique within one table.
        val fieldMap = HashMap<String, String>()  // attribute field uuid to column name

        for (field in fields) {
            // BLOB is the default and stays for photo, audio and video fields when mediaFiles is
            // true, because the file's bytes are stored; without files those fields hold the file
            // name as TEXT.
            var dataType = "BLOB"

            when (field.dataType) {
                AttributeType.NUMERIC -> dataType = "REAL"
                AttributeType.OPTIONS, AttributeType.TEXT -> dataType = "TEXT"
                AttributeType.PHOTO, AttributeType.AUDIO, AttributeType.VIDEO -> {
                    // if we're not attaching photos, then for Media, use a TEXT filed to keep file name
                    if (!mediaFiles) {
                        dataType = "TEXT"
                    }
                }
            }

            val startName = sanitizeAttributeName(field.fieldName)
            // c counts columns already named for earlier fields in this table whose names start
            // with startName, ignoring case. If two fields sanitize to Depth, they get Depth and
            // Depth_1, and a third gets Depth_2 because both earlier names match the prefix; an
            // earlier Depth_min also counts.
            val c = fieldMap.values.count { it.uppercase().startsWith(startName.uppercase()) }
            val name = if (c > 0) "${startName}_$c" else startName
            sql.add("$name $dataType")

            // Keyed by the attribute's uuid, so fields sharing a display name keep separate columns.
            fieldMap[field.uuid] = name
        }

        // Recorded before CREATE TABLE so later calls on this writer see the name as taken.
        tableNames.add(tableName)

        val createSql = "CREATE TABLE $tableName(${sql.joinToString(", ")})"
        database!!.execSQL(createSql)

        // Same inverted-start extent as in addPointLayer, over every position of every feature,
        // including features skipped below for having too few positions.
        var minX = 180.0
        var minY = 90.0
        var maxX = -180.0
        var maxY = -90.0

        for (point in pointSets) {
            for (latLng in point.loadPoints()) {
                minY = min(minY, latLng.lat)
                maxY = max(maxY, latLng.lat)
                minX = min(minX, latLng.lon)
                maxX = max(maxX, latLng.lon)
            }
        }

        val dataType = "features"
        insertContents(tableName, dataType, tableName, "From " + App.getContext().getString(R.string.app_name), System.currentTimeMillis(), minX, minY, maxX, maxY, 4326)
        // Registered with the layer's geometry name, such as LINESTRING for a LINE layer, and z =
        // 1 because every encoder writes three coordinates per position.
        insertGeometryColumn(tableName, "geom", geomType, 4326, 1, 0)

        for (point in pointSets) {

            // A line needs at least two positions and a polygon ring at least three; shorter
            // features are skipped and get no row in the table.
            if (point.geometryType == GeometryType.LINE && point.countPoints() < 2) {
                continue;
            }

            if (point.geometryType == GeometryType.POLYGON && point.countPoints() < 3) {
                continue;
            }

            // The when has no else branch, so adding a GeometryType value won't compile until an
            // encoder is chosen for it here.
            val geom: ByteArray = when (point.geometryType) {
                GeometryType.POINT -> encodeFeaturePoint(point)
                GeometryType.LINE -> encodeLine(point)
                GeometryType.POLYGON -> encodePolygon(point)
            }

            val values = ContentValues()
            values.put("UUID", point.uuid)
            values.put("FID", point.rowId)
            values.put("geom", geom)
            values.put("_description", point.remarks.trim())

            // The position columns come from the feature's first stored position, so a point
            // feature needs at least one; fix_id is written only for layers that are not drawn and
            // stays NULL otherwise.
            if (layer.geomType == GeometryType.POINT) {
                values.put("latitude", point.loadPoints()[0].lat)
                values.put("longitude", point.loadPoints()[0].lon)
                values.put("elevation", point.loadPoints()[0].elevation)
                values.put("ortho_ht", point.loadPoints()[0].orthoHeight)
                values.put("time", UnitFormatter.formatDateTime(point.loadPoints()[0].time))
                values.put("additional_data", point.loadPoints()[0].additionalData)

                if (!layer.isDrawn) {
                    values.put("fix_id", point.loadPoints()[0].fixQuality)
                }
            } else if (layer.geomType == GeometryType.LINE) {
                // Polygon perimeter is taken from the same length property that lines store as
                // _length.
                values.put("_length", point.length)
            } else if (layer.geomType == GeometryType.POLYGON) {
                values.put("_area", point.area)
                values.put("_perimeter", point.length)
            }

            val fieldValues = point.attributeValues

            // Attribute values are looked up by field uuid, the same key fieldMap uses, so each
            // value lands in the column made for its field.
            for (field in fields) {

                // media attributes when media files are not attached: store the file name
                if ((field.dataType == AttributeType.AUDIO || field.dataType == AttributeType.PHOTO || field.dataType == AttributeType.VIDEO) && !mediaFiles) {
                    // A media field with no stored value is left NULL rather than set to an empty
                    // string.
                    if (fieldValues.containsKey(field.uuid)) {
                        val columnName = fieldMap[field.uuid]
                        values.put(columnName, fieldValues[field.uuid]!!.value)
                    }

                    continue
                }

                // media files are only added if we have a value otherwise leave blank
                if ((field.dataType == AttributeType.AUDIO || field.dataType == AttributeType.PHOTO || field.dataType == AttributeType.VIDEO)) {
                    if (fieldValues.containsKey(field.uuid)) {
                        try {
                            // The stored value is a file name inside the photos directory, for
                            // audio and video fields as well as photos.
                            val dir = File(AppDirectories.photosDirectory, fieldValues[field.uuid]!!.value)

                            // This continue moves on to the next field, so a missing file or a
                            // directory leaves the column NULL while the rest of the row is still
                            // written.
                            if (!dir.exists() || dir.isDirectory) {
                                continue;
                            }

                            val fileBytes = dir.readBytes()

                            values.put(fieldMap[field.uuid], fileBytes)
                        } catch (e: Exception) {
                            // A read failure is printed and the column is left NULL; the row is
                            // still inserted.
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Missing values become an empty string; numeric fields parse the trimmed text
                    // and fall back to 0.0, so " 12.5 " stores 12.5 while "" or "n/a" store 0.0.
                    // Other fields store the trimmed text.
                    val data = fieldValues[field.uuid]?.value ?: ""

                    if (field.dataType == AttributeType.NUMERIC) {
                        values.put(fieldMap[field.uuid], data.trim().toDoubleOrNull() ?: 0.0)
                    } else {
                        values.put(fieldMap[field.uuid], data.trim())
                    }
                }
            }

            database!!.insert(tableName, null, values)
        }
    }

    /**
     * Add photos.
     */
    fun addPhotos() {
        // Writes every stored photo as one POINT row in a table always named Photos. It skips the
        // tableNames uniqueness loop, so it can run at most once per writer: a second call throws
        // when CREATE TABLE Photos finds the table present.
        val photos = Photo.getAll()

        if (photos.size <= 0) {
            // there is no data
            return
        }

        var minX = 180.0
        var minY = 90.0
        var maxX = -180.0
        var maxY = -90.0

        // Each photo contributes its single position to the extent.
        for (photo in photos) {
            minY = min(minY, photo.latitude)
            maxY = max(maxY, photo.latitude)
            minX = min(minX, photo.longitude)
            maxX = max(maxX, photo.longitude)
        }

        // table columns
        val sql = ArrayList<String>()
        sql.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
        sql.add("UUID TEXT")
        sql.add("geom POINT")

        sql.add("latitude REAL")
        sql.add("longitude REAL")
        sql.add("elevation REAL")

        sql.add("time TEXT")
        sql.add("remarks TEXT")
        sql.add("photo BLOB")

        // Nothing in the metadata tables references the feature table itself, so registering
        // Photos before its CREATE TABLE is accepted.
        insertContents("Photos", "features", "Photos", "From " + App.getContext().getString(R.string.app_name), System.currentTimeMillis(), minX, minY, maxX, maxY, 4326)
        insertGeometryColumn("Photos", "geom", "POINT", 4326, 1, 0)

        val createSql = "CREATE TABLE Photos(${sql.joinToString(", ")})"
        database!!.execSQL(createSql)

        tableNames.add("Photos")

        for (photo in photos) {

            // encodePhoto builds the same header and 3D point layout as encodePoint, taking the
            // coordinates from the photo.
            val geom = encodePhoto(photo)
            val values = ContentValues()
            values.put("UUID", photo.UUID)
            values.put("geom", geom)

            values.put("latitude", photo.latitude)
            values.put("longitude", photo.longitude)
            values.put("elevation", photo.elevation)

            values.put("time", UnitFormatter.formatDateTime(photo.time))
            values.put("remarks", photo.remarks.trim())

            try {
                // The image bytes are embedded in the photo column when the file exists;
                // otherwise, or if reading fails, the column stays NULL and the row is still
                // written.
                val dir = File(AppDirectories.photosDirectory, photo.fileName)

                if (dir.exists() && !dir.isDirectory) {
                    val fileBytes = dir.readBytes()

                    values.put("photo", fileBytes)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            database!!.insert("Photos", null, values)
        }
    }

    /**
     * Adds a coordinate reference system row; srs_id is the primary key, so create() registers
     * 4326 once and a repeated insert for the same id is dropped with a -1 return.
     */
    fun insertSpatialRef(name: String, srsId: Int, organization: String, orgSrsId: Int, definition: String, description: String) {
        val values = ContentValues()
        values.put("srs_name", name)
        values.put("srs_id", srsId)
        values.put("organization", organization)
        values.put("organization_coordsys_id", orgSrsId)
        values.put("definition", definition)
        values.put("description", description)

        database?.insert("gpkg_spatial_ref_sys", null, values)
    }

    /**
     * Writes each track as one LINESTRING row in a table always named Tracks, with the same
     * one-call-per-writer limit as addPhotos; the extent covers all positions of all tracks.
     */
    fun addTracks() {
        val tracks = Track.loadAll()

        if (tracks.size <= 0) {
            // there is no data
            return
        }

        var minX = 180.0
        var minY = 90.0
        var maxX = -180.0
        var maxY = -90.0

        for (track in tracks) {
            for (latLng in track.loadPoints()) {
                minY = min(minY, latLng.lat)
                maxY = max(maxY, latLng.lat)
                minX = min(minX, latLng.lon)
                maxX = max(maxX, latLng.lon)
            }
        }

        // table columns
        val sql = ArrayList<String>()
        sql.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
        sql.add("UUID TEXT")
        sql.add("geom LINESTRING")

        sql.add("length NUMBER")
        sql.add("remarks TEXT")

        sql.add("start_time TEXT")
        sql.add("end_time TEXT")

        insertContents("Tracks", "features", "Tracks", "From " + App.getContext().getString(R.string.app_name), System.currentTimeMillis(), minX, minY, maxX, maxY, 4326)
        insertGeometryColumn("Tracks", "geom", "LINESTRING", 4326, 1, 0)

        val createSql = "CREATE TABLE Tracks(${sql.joinToString(", ")})"
        database!!.execSQL(createSql)

        tableNames.add("Tracks")

        for (track in tracks) {
            val points = track.loadPoints()

            // Tracks with no positions are skipped because start_time and end_time read
            // points.first() and points.last(), which throw on an empty list; a one-position track
            // is still written as a one-point line.
            if (points.size <= 0) {
                continue
            }

            val geom = encodeTrack(track)
            val values = ContentValues()
            values.put("UUID", track.uuid)
            values.put("geom", geom)

            // The column is declared NUMBER, which SQLite's affinity rules treat as NUMERIC.
            values.put("length", track.length())

            values.put("start_time", UnitFormatter.formatDateTime(points.first().time))
            values.put("end_time", UnitFormatter.formatDateTime(points.last().time))

            values.put("remarks", track.description.trim())

            database!!.insert("Tracks", null, values)
        }
    }

    /**
     * Builds a GeoPackage geometry blob: magic bytes G and P, version byte 0, a flags byte, srs_id
     * 4326, then a WKB point. Flags value 1 sets only the little-endian bit and no envelope, so
     * the WKB starts right after the srs_id; ByteEncoder's ints and doubles must be little-endian
     * for readers to decode them.
     */
    fun encodePhoto(pt: Photo): ByteArray {
        val wkb = ArrayList<Byte>()
        wkb.add(0x47.toByte()) //G
        wkb.add(0x50.toByte()) //P
        wkb.add(0x00.toByte())

        val flags = (1).toByte()
        wkb.add(flags)

        ByteEncoder.appendInt(wkb, 4326)

        // Byte order 1 declares little-endian WKB, and type 1001 is the ISO code for a point with
        // Z, so three doubles follow in x, y, z order: longitude, latitude, elevation.
        wkb.add((1).toByte())  // byte order
        ByteEncoder.appendInt(wkb, 1001)  // type
        ByteEncoder.appendDouble(wkb, pt.longitude)
        ByteEncoder.appendDouble(wkb, pt.latitude)
        ByteEncoder.appendDouble(wkb, pt.elevation.toDouble())

        return wkb.toByteArray()
    }

    /**
     * Uses only the first stored position, so the feature must have at least one, and a point
     * feature with several positions is written as that one point.
     */
    fun encodeFeaturePoint(pt: Feature): ByteArray {
        return encodePoint(pt.loadPoints()[0])
    }

    /**
     * Same header and Z point layout as encodePhoto, with x = lon, y = lat and z = elevation;
     * addPointLayer and encodeFeaturePoint both go through it.
     */
    fun encodePoint(pt: TrackPoint): ByteArray {
        val wkb = ArrayList<Byte>()
        wkb.add(0x47.toByte()) //G
        wkb.add(0x50.toByte()) //P
        wkb.add(0x00.toByte())

        val flags = (1).toByte()
        wkb.add(flags)

        ByteEncoder.appendInt(wkb, 4326)

        wkb.add((1).toByte())  // byte order
        ByteEncoder.appendInt(wkb, 1001)  // type
        ByteEncoder.appendDouble(wkb, pt.lon)
        ByteEncoder.appendDouble(wkb, pt.lat)
        ByteEncoder.appendDouble(wkb, pt.elevation.toDouble())

        return wkb.toByteArray()
    }

    fun encodePolygon(pl: Feature): ByteArray {
        val wkb = ArrayList<Byte>()
        wkb.add(0x47.toByte()) //G
        wkb.add(0x50.toByte()) //P
        wkb.add(0x00.toByte())

        val flags = (1).toByte()
        wkb.add(flags)

        ByteEncoder.appendInt(wkb, 4326)

        wkb.add((1).toByte())  // byte order
        ByteEncoder.appendInt(wkb, 1003)  // 3D-polygon type
        // The ring count is fixed at 1, so there are no holes. WKB rings repeat the first vertex
        // at the end, so it is written again after the stored points.
        ByteEncoder.appendInt(wkb, 1)

        // Layout after the type: ring count, vertex count, then lon, lat and elevation per vertex.
        // A stored square of four corners is written with a count of 5, the fifth vertex equal to
        // the first.
        val pts = pl.loadPoints()
        ByteEncoder.appendInt(wkb, pts.size + 1)

        for (pt in pts + pts[0]) {
            ByteEncoder.appendDouble(wkb, pt.lon)
            ByteEncoder.appendDouble(wkb, pt.lat)
            ByteEncoder.appendDouble(wkb, pt.elevation.toDouble())
        }

        return wkb.toByteArray()
    }

    /**
     * Writes the vertex count and then every stored position in order; addLayer only calls it for
     * features with at least two positions.
     */
    fun encodeLine(pl: Feature): ByteArray {
        val wkb = ArrayList<Byte>()
        wkb.add(0x47.toByte()) //G
        wkb.add(0x50.toByte()) //P
        wkb.add(0x00.toByte())

        val flags = (1).toByte()
        wkb.add(flags)

        ByteEncoder.appendInt(wkb, 4326)

        wkb.add((1).toByte())  // byte order
        ByteEncoder.appendInt(wkb, 1002)  // 3D-line string type

        val pts = pl.loadPoints()
        ByteEncoder.appendInt(wkb, pts.size)

        for (pt in pts) {
            ByteEncoder.appendDouble(wkb, pt.lon)
            ByteEncoder.appendDouble(wkb, pt.lat)
            ByteEncoder.appendDouble(wkb, pt.elevation.toDouble())
        }

        return wkb.toByteArray()
    }

    /**
     * Same layout as encodeLine, reading positions from a Track instead of a Feature.
     */
    fun encodeTrack(pl: Track): ByteArray {
        val wkb = ArrayList<Byte>()
        wkb.add(0x47.toByte()) //G
        wkb.add(0x50.toByte()) //P
        wkb.add(0x00.toByte())

        val flags = (1).toByte()
        wkb.add(flags)

        ByteEncoder.appendInt(wkb, 4326)

        wkb.add((1).toByte())  // byte order
        ByteEncoder.appendInt(wkb, 1002)  // 3D-line string type

        val pts = pl.loadPoints()
        ByteEncoder.appendInt(wkb, pts.size)

        for (pt in pts) {
            ByteEncoder.appendDouble(wkb, pt.lon)
            ByteEncoder.appendDouble(wkb, pt.lat)
            ByteEncoder.appendDouble(wkb, pt.elevation.toDouble())
        }

        return wkb.toByteArray()
    }

    /**
     * Closes the database if create() opened it. Calling create() again afterwards starts over,
     * because create() deletes any existing file at filePath.
     */
    fun close() {
        database?.close()
    }

    /**
     * Create blank GeoPackage.
     * @return boolean, true if success
     */
    fun create(): Boolean {
        // An existing file is deleted so no old tables remain. The result of delete() is not
        // checked; if the file stays, the CREATE TABLE statements below throw and create() returns
        // false.
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }

        try {
            // The handle is kept in database and used by every later add and insert call until
            // close().
            database = SQLiteDatabase.openOrCreateDatabase(filePath, null)

            // create gpkg_contents table
            val contents = "" +
                    "CREATE TABLE gpkg_contents" +
                    " (" +
                    " table_name TEXT Not NULL PRIMARY KEY," +
                    " data_type TEXT Not NULL," +
                    " identifier TEXT UNIQUE," +
                    " description TEXT Default ''," +
                    " last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now'))," +
                    " min_x DOUBLE," +
                    " min_y DOUBLE," +
                    " max_x DOUBLE," +
                    " max_y DOUBLE," +
                    " srs_id INTEGER," +
                    " CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id)" +
                    " );"

            // gpkg_contents declares a foreign key to gpkg_spatial_ref_sys, which is created
            // afterwards; SQLite resolves foreign-key targets only when it enforces them, so this
            // creation order is accepted.
            database!!.execSQL(contents)

            // create gpkg_geometry_columns table
            val geom = "" +
                    "CREATE TABLE gpkg_geometry_columns" +
                    " (" +
                    " table_name TEXT NOT NULL," +
                    " column_name TEXT NOT NULL," +
                    " geometry_type_name TEXT NOT NULL," +
                    " srs_id INTEGER NOT NULL," +
                    " z TINYINT NOT NULL," +
                    " m TINYINT NOT NULL," +
                    " CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name)," +
                    " CONSTRAINT uk_gc_table_name UNIQUE (table_name)," +
                    " CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name)," +
                    " CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id)" +
                    " );"

            database!!.execSQL(geom)


            // create gpkg_spatial_ref_sys table
            val refTable = "" +
                    "CREATE TABLE gpkg_spatial_ref_sys" +
                    " (" +
                    " srs_name TEXT NOT NULL," +
                    " srs_id INTEGER NOT NULL PRIMARY KEY," +
                    " organization TEXT NOT NULL," +
                    " organization_coordsys_id INTEGER NOT NULL," +
                    " definition TEXT NOT NULL," +
                    " description TEXT" +
                    " );"

            database!!.execSQL(refTable)

            // Create geometry views
            val view1 = "" +
                    "CREATE VIEW geometry_columns AS" +
                    " SELECT" +
                    " table_name AS f_table_name," +
                    " column_name AS f_geometry_column," +
                    " (CASE geometry_type_name" +
                    " WHEN 'GEOMETRY' THEN 0" +
                    " WHEN 'POINT' THEN 1" +
                    " WHEN 'LINESTRING' THEN 2" +
                    " WHEN 'POLYGON' THEN 3" +
                    " WHEN 'MULTIPOINT' THEN 4" +
                    " WHEN 'MULTILINESTRING' THEN 5" +
                    " WHEN 'MULTIPOLYGON' THEN 6" +
                    " WHEN 'GEOMETRYCOLLECTION' THEN 7" +
                    " WHEN 'CIRCULARSTRING' THEN 8" +
                    " WHEN 'COMPOUNDCURVE' THEN 9" +
                    " WHEN 'CURVEPOLYGON' THEN 10" +
                    " WHEN 'MULTICURVE' THEN 11" +
                    " WHEN 'MULTISURFACE' THEN 12" +
                    " WHEN 'CURVE' THEN 13" +
                    " WHEN 'SURFACE' THEN 14" +
                    " WHEN 'POLYHEDRALSURFACE' THEN 15" +
                    " WHEN 'TIN' THEN 16" +
                    " WHEN 'TRIANGLE' THEN 17" +
                    " ELSE 0 END)" +
                    " AS geometry_type," +
                    " 2 + (CASE z WHEN 1 THEN 1 WHEN 2 THEN 1 ELSE 0 END)" +
                    " + (CASE m WHEN 1 THEN 1 WHEN 2 THEN 1 ELSE 0 END)" +
                    " AS coord_dimension," +
                    " srs_id AS srid" +
                    " FROM gpkg_geometry_columns;"

            val view2 = "" +
                    "CREATE VIEW spatial_ref_sys AS" +
                    " SELECT" +
                    " srs_id AS srid," +
                    " organization AS auth_name," +
                    " organization_coordsys_id AS auth_srid," +
                    " definition AS srtext" +
                    " FROM gpkg_spatial_ref_sys;"

            // Joins on srs_id and prefixes each type name with ST_, so POINT reads as ST_POINT; a
            // geometry column whose srs_id has no gpkg_spatial_ref_sys row drops out of this view.
            val view3 = "" +
                    "CREATE VIEW st_geometry_columns AS" +
                    " SELECT table_name, column_name," +
                    " 'ST_' || geometry_type_name AS geometry_type_name," +
                    " g.srs_id, srs_name" +
                    " FROM gpkg_geometry_columns as g" +
                    " JOIN gpkg_spatial_ref_sys AS s" +
                    " WHERE g.srs_id = s.srs_id;"

            val view4 = "" +
                    "CREATE VIEW st_spatial_ref_sys AS" +
                    " SELECT srs_name, srs_id," +
                    " organization, organization_coordsys_id," +
                    " definition, description" +
                    " FROM gpkg_spatial_ref_sys;"

            database!!.execSQL(view1)
            database!!.execSQL(view2)
            database!!.execSQL(view3)
            database!!.execSQL(view4)

            // Add wgs84
            insertSpatialRef("WGS 84 geodetic", 4326, "EPSG", 4326, wgs84Wkt, "")

        } catch (e: Exception) {
            // Any failure while opening or building the schema is printed and reported as false;
            // database may already be open at that point, so close() still has a handle to close.
            e.printStackTrace()
            return false
        }

        return true
    }
}
