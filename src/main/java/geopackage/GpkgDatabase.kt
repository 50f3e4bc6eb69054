/*
 * Opens a GeoPackage file with Android SQLite and turns its geometry tables into features and
 * attribute rows for a GpkgLayer. open must run first. It loads the spatial reference rows into
 * srsList and the geometry column rows into tables, and stores the database handle that later
 * calls read from. readTable then fills one table's lists, passing geometry blobs to a LayerParser
 * built from the owning layer's settings. It also reprojects points using the srsList entry whose
 * id matches the table's. After close, every read returns false.
 */
package geopackage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.overlay.MultiPartFeature
import app.overlay.PointFeature
import app.overlay.PolygonFeature
import app.overlay.Polyline
import app.util.getBlobOrNull
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

class GpkgDatabase(private val Layer: GpkgLayer, private val FileName: String) {
    /**
     * Null until open succeeds and again after close; only this class assigns it, though others
     * read it, as GpkgLayer does for its distinct-value queries.
     */
    var database: SQLiteDatabase? = null
        private set
    private val crsFactory = CRSFactory()
    val tables = ArrayList<GpkgGeometryTable>()
    private val srsList = ArrayList<GpkgSrs>()

    fun readGeometryColumns() : Boolean {
        tables.clear()
        val db = database ?: return false
        try {
            val cursor = db.rawQuery("SELECT * FROM gpkg_geometry_columns", null)
            if (cursor.moveToFirst())
                do {
                    tables.add(
                        GpkgGeometryTable(
                            cursor.getStringOrEmpty("table_name"),
                            cursor.getStringOrEmpty("column_name"),
                            cursor.getStringOrEmpty("geometry_type_name"),
                            cursor.getIntOrDefault("srs_id"),
                            ArrayList()
                        )
                    )
                } while (cursor.moveToNext())
            cursor.close()

            for (t in tables) {
                // Single quotes are doubled so a name such as o'hare stays one SQL string literal.
                val cursor2 = database!!.rawQuery("PRAGMA table_info('${t.tableName.replace("'", "''")}')", null)
                if (cursor2.moveToFirst())
                    do {
                        val columnName = cursor2.getStringOrEmpty("name")
                        if (columnName != t.geomColumnName)
                            t.attributeColumns.add(columnName)
                    } while (cursor2.moveToNext())
                cursor2.close()
            }
            return true

        } catch (ex:Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Returns false when no database is open or the query throws, as it does for a file without a
     * gpkg_spatial_ref_sys table; rows read before the failure stay in srsList.
     */
    fun readSpatialRefs() : Boolean {
        srsList.clear()
        val db = database ?: return false
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("SELECT * FROM gpkg_spatial_ref_sys;", null)
            if (cursor.moveToFirst())
                do {
                    val srs = GpkgSrs(
                        cursor.getIntOrDefault("srs_id"),
                        cursor.getStringOrEmpty("srs_name"),
                        cursor.getStringOrEmpty("organization"),
                        cursor.getIntOrDefault("organization_coordsys_id"),
                        cursor.getStringOrEmpty("definition"),
                        cursor.getStringOrEmpty("description")
                    )
                    srsList.add(srs)
                } while (cursor.moveToNext())
            cursor.close()
            return true

        } catch (ex: Exception) {
            cursor?.close()
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Rebuilds this table's features and rows from scratch, so rows[i] belongs to features[i]. On
     * any exception both lists are emptied, the field names are kept and false is returned. A
     * missing database also ends there, since the !! below throws inside the try.
     */
    fun readTable(table: GpkgGeometryTable) : Boolean {
        Log.e("GPKG", "Read Table ${table.tableName}")
        try {
            table.Attributes.Fields.clear()
            table.Attributes.rows.clear()
            table.features.clear()
            table.Attributes.Fields.addAll(table.attributeColumns)

            val parser = LayerParser(Layer.subtitle, Layer.zIndex, Layer.isVisible, table.tableName)
            val cursor = database!!.rawQuery("SELECT * FROM \"${table.tableName.replace("\"", "\"\"")}\";", null)
            if (cursor.moveToFirst())
                do {
                    // Rows with a null blob, or one the parser rejects, are skipped entirely and
                    // add neither a feature nor an attribute row.
                    val geomData = cursor.getBlobOrNull(table.geomColumnName) ?: continue
                    val feat = parser.parse(geomData) ?: continue
                    // The priority is the position in features, e.g. the third kept row gets 2.
                    feat.priority = table.features.size
                    table.features.add(feat)

                    val rowData = ArrayList<Any?>()
                    for (i in 0 until table.Attributes.Fields.size)
                        rowData.add(cursor.getStringOrEmpty(table.Attributes.Fields[i]))
                    table.Attributes.rows.add(rowData)
                } while (cursor.moveToNext())
            cursor.close()

            //anything that's not 4326, reproject
            val srs: GpkgSrs? = srsList.firstOrNull { it.srsId == table.srsId }
            // With no matching srs row the points stay as they are, and so does EPSG 4326. A table
            // in EPSG 3857 is converted below from "EPSG:3857" to "EPSG:4326".
            if (srs != null && (srs.authority != "EPSG" || srs.code != 4326)) {
                // Points from every feature kind are gathered first so one transform serves them
                // all; holes are converted as well as rings.
                val allPoints = ArrayList<PointFeature>()
                for (f in table.features)
                    when (f) {
                        is PointFeature -> allPoints.add(f)
                        is MultiPartFeature -> for (poly in f.parts) for (p2 in poly) allPoints.add(p2)
                        is PolygonFeature -> {
                            for (poly in f.rings)
                                for (p2 in poly)
                                    allPoints.add(p2)
                            for (poly in f.holes)
                                for (p2 in poly)
                                    allPoints.add(p2)
                        }
                        is Polyline -> for (p in f.points) allPoints.add(p)
                    }

                val srcCrs: CoordinateReferenceSystem = crsFactory.createFromName("${srs.authority}:${srs.code}")
                val trans: CoordinateTransform = CoordinateTransformFactory().createTransform(srcCrs, crsFactory.createFromName("EPSG:4326"))
                for (p in allPoints) {
                    // The point's y goes in as the first ordinate and its x as the second, and the
                    // result is written back crossed over the same way.
                    val pt = trans.transform(ProjCoordinate(p.y, p.x), ProjCoordinate())
                    p.x = pt.y
                    p.y = pt.x
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            table.Attributes.rows.clear()
            table.features.clear()

            return false
        }
        return true
    }

    fun close () {
        database?.close()
        database = null
    }

    fun open() : Boolean {
        try {
            // openOrCreateDatabase creates an empty file when the path is missing; the gpkg
            // queries then throw and the reads below report false.
            database = SQLiteDatabase.openOrCreateDatabase(FileName, null)

        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }

        // Short-circuit order: geometry columns are read only after the spatial refs load, and a
        // file with no srs rows fails even when both reads succeed.
        return readSpatialRefs() && readGeometryColumns() && srsList.size > 0
    }
}
