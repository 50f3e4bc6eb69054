/*
 * Copies project settings, map layers, features with their vertices and attributes, tracks, photos
 * and layer styles from a source project database into the target project's tables. Source integer
 * ids and layer names are turned into UUID strings. migrateExternalLayers and migrateDataLayers
 * fill name-to-UUID maps that later steps read to set layer_id, and migrateAttributeFields fills a
 * per-layer field map that is used when attribute values are copied. Because later steps read
 * those shared maps, migrate() runs the steps in a fixed order inside one transaction on the
 * target, then closes both databases. Each step walks a source cursor row by row, builds
 * ContentValues and inserts them through target.insert.
 */
package app.migration

import android.content.ContentValues
import android.database.Cursor
import app.util.getDoubleValue
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getStringOrEmpty
import java.util.UUID

/**
 * Migrates the source project database into the target project.
 *
 */
class DatabaseMigrator(
    private val target: Project,
    private val source: ProjectDatabase
) {

    /**
     * Maps a source data layer name to the UUID of its feature_layers row. migrateDataLayers
     * writes it, and migrateAttributeFields, migratePoints and migratePolylines read it. A layer
     * name that is absent here puts a NULL layer_id into the target row.
     */
    private var layerIds = HashMap<String, String>()
    private var trackIds = HashMap<String, String>()
    private var pointFeatureIds = HashMap<Int, String>()
    private var lineFeatureIds = HashMap<Int, String>()
    /**
     * Maps a source external layer name to its new UUID. migrateExternalLayers writes it and
     * migrateShpStyle reads it. If two source layers share a name, the later UUID replaces the
     * earlier one, so styles for that name attach to the last layer copied.
     */
    private var externalLayerIds = HashMap<String, String>()
    /**
     * Keyed by source layer name, then by field name, giving the new field uuid. A value lookup
     * for a layer with no attribute_fields rows gives null in migratePoints and
     * migratePolylines.
     */
    private var attributeFieldIds = HashMap<String, HashMap<String, String> >()


    /**
     * Gives each attribute_fields row a new UUID and records it under its layer and field name for
     * the value-copying steps. layerIds must already be filled, otherwise layer_id is NULL. A
     * repeated layer/field pair still inserts two rows, but the map keeps only the later UUID, so
     * copied values point at that one.
     */
    private fun migrateAttributeFields() {
        val c = source.database.rawQuery("SELECT * FROM attribute_fields;", null)
        var fid: String
        var layer: String
        if (c.moveToFirst()) {
            do {
                layer = c.getStringOrEmpty("item_layer")
                var field = c.getStringOrEmpty("field")
                var dataType = c.getStringOrEmpty("data_type")
                var fieldChoices = c.getStringOrEmpty("field_choices")

                // create identifier
                fid = UUID.randomUUID().toString()

                // add to map (layerName,(field,fid))
                if (attributeFieldIds[layer] == null) {
                    // Creates the inner map the first time a layer name appears, so the non-null
                    // assertion on the next line cannot fail.
                    attributeFieldIds[layer] = HashMap()
                }
                attributeFieldIds[layer]!![field] = fid

                val cv = ContentValues()
                cv.put("uuid", fid)
                cv.put("layer_id", layerIds[layer])
                cv.put("field_name", field)
                cv.put("data_type", dataType)
                cv.put("field_choices", fieldChoices)
                target.insert("attribute_fields", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies the layers table into external_layers with fresh UUIDs and records each name in
     * externalLayerIds. The z_index, active, cache and sw_origin values are carried over
     * unchanged.
     */
    private fun migrateExternalLayers() {
        val c = source.database.rawQuery("SELECT * FROM layers;", null)
        if (c.moveToFirst()) {
            do {
                val name = c.getStringOrEmpty("name")
                // The two replacements must run in this order. "ONLINE_TILES" becomes "XYZ" first
                // and no longer contains "TILE", and a plain "TILE" then becomes "MBTILES". In the
                // reverse order, "ONLINE_TILES" would become "ONLINE_MBTILESS" and would never
                // match the first pattern.
                val srcType = c.getStringOrEmpty("srcType")
                    .replace("ONLINE_TILES", "XYZ" )
                    .replace("TILE", "MBTILES")
                val zIndex = c.getIntOrDefault("z_index")
                val active = c.getIntOrDefault("active")
                val path = c.getStringOrEmpty("path")
                val cache = c.getIntOrDefault("cache")
                val swOrigin = c.getIntOrDefault("sw_origin")

                val layerId = UUID.randomUUID().toString()
                externalLayerIds[name] = layerId

                val cv = ContentValues()
                cv.put("uuid", layerId)
                cv.put("name", name)
                cv.put("source_type", srcType)
                cv.put("full_path", path)
                cv.put("z_index", zIndex)
                cv.put("active", active)
                cv.put("cache", cache)
                cv.put("sw_origin", swOrigin)

                target.insert("external_layers", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies data_layers into feature_layers and stores each name's new UUID in layerIds for the
     * later feature and attribute steps. A repeated name keeps only the later UUID in the map.
     */
    private fun migrateDataLayers() {
        val c = source.database.rawQuery("SELECT * FROM data_layers;", null)
        if (c.moveToFirst()) {
            do {
                val name = c.getStringOrEmpty("name")
                val dataType = c.getStringOrEmpty("data_type")
                val pointShape = c.getStringOrEmpty("point_shape")
                val pointColor = c.getIntOrDefault("point_color")
                val lineColor = c.getIntOrDefault("line_color")
                val polygonColor = c.getIntOrDefault("polygon_color")
                val lineWidth = c.getIntOrDefault("line_width")
                val active = c.getIntOrDefault("active")
                val drawn = c.getIntOrDefault("drawn")

                val cv = ContentValues()
                val fid = UUID.randomUUID().toString()

                layerIds[name]=fid
                cv.put("uuid", fid)
                cv.put("name", name)
                cv.put("geom_type", dataType)
                cv.put("point_symbol", pointShape)
                // Only a data_type exactly equal to "Point" stores point_color as the color. Any
                // other value stores line_color. polygon_color always goes to fill_color, whatever
                // the geometry type.
                if (dataType == "Point") {
                    cv.put("color", pointColor)
                } else {
                    cv.put("color", lineColor)
                }
                cv.put("fill_color", polygonColor)
                cv.put("line_width", lineWidth)
                cv.put("active", active)
                cv.put("drawn", drawn)

                target.insert("feature_layers", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * For each source polyline, inserts one features row that keeps the source uuid, then copies
     * its vertices and its attribute values, both matched by the polyline's integer id. layerIds
     * and attributeFieldIds must be filled before this runs.
     */
    private fun migratePolylines() {
        var fid: String
        var lineId: Int
        var seq: Int
        var lat: Double
        var lon: Double
        var elv: Double
        var layer: String
        var time: Long
        var startTime: Long
        val c = source.database.rawQuery("SELECT * FROM polylines;", null)
        if (c.moveToFirst()) {
            do {
                lineId = c.getIntOrDefault("id")
                fid = c.getStringOrEmpty("uuid")
                val name = c.getStringOrEmpty("name")
                layer = c.getStringOrEmpty("layer")
                val description = c.getStringOrEmpty("description")
                lineFeatureIds[lineId]=fid

                val cv = ContentValues()
                cv.put("uuid", fid)
                cv.put("layer_id", layerIds[layer])
                cv.put("name", name)
                cv.put("remarks", description)
                target.insert("features", cv)

                // Add Points
                val cpt: Cursor = source.database.rawQuery("SELECT * FROM polyline_points WHERE line_id=?;", arrayOf(lineId.toString()))
                if (cpt.moveToFirst()) {
                    do {
                        seq = cpt.getIntOrDefault("seq")
                        lat = cpt.getDoubleValue("lat")
                        lon = cpt.getDoubleValue("lon")
                        elv = cpt.getDoubleValue("elv")
                        time = cpt.getLongValue("time")
                        startTime = cpt.getLongValue("start_time")

                        // Each vertex gets a fresh uuid, keeps its source seq and links back to
                        // the line through fid, which is the feature's uuid.
                        val cv0 = ContentValues()
                        cv0.put("uuid", UUID.randomUUID().toString())
                        cv0.put("fid", fid)
                        cv0.put("seq", seq)
                        cv0.put("lat", lat)
                        cv0.put("lon", lon)
                        cv0.put("elv", elv)
                        cv0.put("time", time)
                        cv0.put("start_time", startTime)
                        // These three columns have no value read from the source and get the
                        // constants 0, 1 and an empty snap_id.
                        cv0.put("instrument_ht", 0)
                        cv0.put("fix_quality", 1)
                        cv0.put("snap_id", "")

                        target.insert("points", cv0)
                    } while (cpt.moveToNext())
                }
                cpt.close()

                // Add Attribute Data
                val cad: Cursor = source.database.rawQuery("SELECT * FROM attribute_data WHERE item_id=? AND item_layer=?",
                    arrayOf(lineId.toString(), layer) )
                // Rows are matched on both the integer id, passed as text, and the layer name. In
                // the target, item_id stores the feature uuid rather than the integer id.
                if (cad.moveToFirst()) {
                    do {
                        val field = cad.getStringOrEmpty("field")
                        val dataType = cad.getStringOrEmpty("data_type")
                        val value = cad.getStringOrEmpty("value")

                        val cv1 = ContentValues()
                        cv1.put("item_id", fid)
                        // A layer with no attribute fields, or a field missing from the layer's
                        // map, gives a NULL field_id.
                        cv1.put("field_id", attributeFieldIds[layer]?.get(field))
                        cv1.put("data_type", dataType)
                        cv1.put("value", value)

                        target.insert("attribute_values", cv1)
                    } while (cad.moveToNext())
                }
                cad.close()

            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies each photo as a photos row plus a points row, both under one freshly made UUID. The
     * points row carries the location with time and start_time set to 0 and no seq. No features
     * row or layer is created for a photo.
     */
    private fun migratePhotos() {
        // The photo and its point share the same identifier
        var fid: String
        var lat: Double
        var lon: Double
        var elv: Double
        var description: String
        var filename: String
        val c = source.database.rawQuery("SELECT * FROM photos;", null)
        if (c.moveToFirst()) {
            do {
                lat = c.getDoubleValue("lat")
                lon = c.getDoubleValue("lon")
                elv = c.getDoubleValue("elv")
                description = c.getStringOrEmpty("description")
                filename = c.getStringOrEmpty("filename")
                fid = UUID.randomUUID().toString()

                val cv = ContentValues()
                cv.put("uuid", fid)
                cv.put("remarks", description)
                cv.put("photo_path", filename)

                val cv0 = ContentValues()
                cv0.put("uuid", fid)
                cv0.put("fid", fid)
                cv0.put("lat", lat)
                cv0.put("lon", lon)
                cv0.put("elv", elv)
                cv0.put("time", 0)
                cv0.put("start_time", 0)
                cv0.put("instrument_ht", 0)
                cv0.put("fix_quality", 1)
                cv0.put("snap_id", "")

                // The photos row is inserted before its point, and both inserts use the same fid
                // value.
                target.insert("photos", cv)
                target.insert("points", cv0)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * For each source point, inserts a features row that keeps the source uuid and has an empty
     * name, then a single points row at seq 0, then its attribute values. The layer and field
     * lookups need migrateDataLayers and migrateAttributeFields to have run first.
     */
    private fun migratePoints() {
        var fid: String
        var pid: Int
        var lat: Double
        var lon: Double
        var elv: Double
        var description: String
        var time: Long
        var startTime: Long
        var layer: String

                val c = source.database.rawQuery("SELECT * FROM points;", null)
                if (c.moveToFirst()) {
                    do {
                        pid = c.getIntOrDefault("id")
                        fid = c.getStringOrEmpty("uuid")
                        lat = c.getDoubleValue("lat")
                        lon = c.getDoubleValue("lon")
                        elv = c.getDoubleValue("elv")
                        layer = c.getStringOrEmpty("layer")
                        description = c.getStringOrEmpty("description")
                        time = c.getLongValue("time")
                        startTime = c.getLongValue("start_time")
                        pointFeatureIds[pid]=fid

                    val cv = ContentValues()
                    cv.put("uuid", fid)
                    cv.put("layer_id", layerIds[layer])
                    cv.put("name", "")
                    cv.put("remarks", description)
                    target.insert("features", cv)

                    val cv0 = ContentValues()
                    cv0.put("uuid", UUID.randomUUID().toString())
                    cv0.put("fid", fid)
                    // A point feature has exactly one vertex, so its seq is fixed at 0.
                    cv0.put("seq", 0)
                    cv0.put("lat", lat)
                    cv0.put("lon", lon)
                    cv0.put("elv", elv)
                    cv0.put("time", time)
                    cv0.put("start_time", startTime)
                    cv0.put("instrument_ht", 0)
                    cv0.put("fix_quality", 1)
                    cv0.put("snap_id", "")
                    target.insert("points", cv0)

                    // Add Attribute Data
                    val cad: Cursor = source.database.rawQuery("SELECT * FROM attribute_data WHERE item_id=? AND item_layer=?",
                        arrayOf(pid.toString(), layer))
                    if (cad.moveToFirst()) {
                        do {
                            val field = cad.getStringOrEmpty("field")
                            val dataType = cad.getStringOrEmpty("data_type")
                            val value = cad.getStringOrEmpty("value")

                            val cv1 = ContentValues()
                            cv1.put("item_id", fid)
                            cv1.put("field_id", attributeFieldIds[layer]?.get(field))
                            cv1.put("data_type", dataType)
                            cv1.put("value", value)
                            target.insert("attribute_values", cv1)

                        } while (cad.moveToNext())
                    }
                    cad.close()

            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Reads project_attributes but writes to project_info, the same target table that
     * migrateProjectInfo fills. An attr present in both source tables is therefore inserted twice.
     */
    private fun migrateProjectAttributes() {
        val c = source.database.rawQuery("SELECT * FROM project_attributes;", null)
        if (c.moveToFirst()) {
            do {
                val attribute = c.getStringOrEmpty("attr")
                val value = c.getStringOrEmpty("value")

                val cv = ContentValues()
                cv.put("attr", attribute)
                cv.put("value", value)

                target.insert("project_info", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies each attr/value pair from the source project_info table unchanged.
     */
    private fun migrateProjectInfo() {
        val c = source.database.rawQuery("SELECT * FROM project_info;", null)
        if (c.moveToFirst()) {
            do {
                val attribute = c.getStringOrEmpty("attr")
                val value = c.getStringOrEmpty("value")

                val cv = ContentValues()
                cv.put("attr", attribute)
                cv.put("value", value)

                target.insert("project_info", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies shp_style rows into layer_style, resolving layername through externalLayerIds, so
     * migrateExternalLayers must run first. A name with no matching external layer gives a NULL
     * layer_id.
     */
    private fun migrateShpStyle() {
        var layerName: String
        var field: String
        var value: String
        var pointShape: String
        var pointColor: Int
        var lineColor: Int
        var polygonColor: Int
        var lineWidth: Int
        var color: Int
        var labelField: String

        var layerId: String?

        val c = source.database.rawQuery("SELECT * FROM shp_style;", null)
        if (c.moveToFirst()) {
            do {
                layerName = c.getStringOrEmpty("layername")
                field = c.getStringOrEmpty("field")
                value = c.getStringOrEmpty("value")

                pointShape = c.getStringOrEmpty("point_shape")
                pointColor = c.getIntOrDefault("point_color")
                lineColor = c.getIntOrDefault("line_color")
                polygonColor = c.getIntOrDefault("polygon_color")
                lineWidth = c.getIntOrDefault("line_width")
                labelField = c.getStringOrEmpty("label_field")

                // Keeps whichever of the two colors has the larger absolute value, and a tie goes
                // to lineColor. For example, pointColor 0 and lineColor -5 gives -5, and
                // pointColor 7 and lineColor -7 also gives -7.
                color = if (kotlin.math.abs(pointColor) > kotlin.math.abs(lineColor)) pointColor else lineColor
                layerId = externalLayerIds[layerName]

                val cv = ContentValues()
                cv.put("layer_id", layerId)
                cv.put("field", field)
                cv.put("value", value)
                cv.put("point_shape", pointShape)
                cv.put("color", color)
                cv.put("fill_color", polygonColor)
                cv.put("line_width", lineWidth)
                cv.put("label_field", labelField)
                target.insert("layer_style", cv)
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Copies each track under a fresh UUID into tracks, then copies its track_points into points,
     * matched on line_id equal to the source track's integer id.
     */
    private fun migrateTracks() {
        var fid: String
        var tid: Int
        var seq: Int
        var lat: Double
        var lon: Double
        var elv: Double
        var time: Long

        val c = source.database.rawQuery("SELECT * FROM tracks;", null)
        if (c.moveToFirst()) {
            do {
                tid = c.getIntOrDefault("id")
                val name = c.getStringOrEmpty("name")
                val color = c.getIntOrDefault("color")
                val description = c.getStringOrEmpty("description")

                fid = UUID.randomUUID().toString()

                val cv = ContentValues()
                cv.put("uuid", fid)
                cv.put("name", name)
                cv.put("color", color)
                cv.put("description", description )
                target.insert("tracks", cv)

                // Add Points
                val cpt: Cursor = source.database.rawQuery("SELECT * FROM track_points WHERE line_id=?", arrayOf(tid.toString()) )
                if (cpt.moveToFirst()) {
                    do {
                        seq = cpt.getIntOrDefault("seq")
                        lat = cpt.getDoubleValue("lat")
                        lon = cpt.getDoubleValue("lon")
                        elv = cpt.getDoubleValue("elv")
                        time = cpt.getLongValue("time")

                        val cv0 = ContentValues()
                        cv0.put("fid", fid)
                        cv0.put("seq", seq)
                        cv0.put("lat", lat)
                        cv0.put("lon", lon)
                        cv0.put("elv", elv)
                        cv0.put("time", time)
                        // Track vertices have only one timestamp, so start_time repeats the
                        // vertex's own time.
                        cv0.put("start_time", time)
                        cv0.put("instrument_ht", 0)
                        cv0.put("fix_quality", 1)
                        cv0.put("snap_id", "")
                        target.insert("points", cv0)
                    } while (cpt.moveToNext())
                }
                cpt.close()
            } while (c.moveToNext())
        }
        c.close()
    }


    /**
     * Runs every migration step inside one transaction on the target database, then closes the
     * target and source projects.
     */
    fun migrate() {

        // Start transaction
        target.getDatabase().beginTransaction()

        // Project settings depend on no other step, so they run first.
        migrateProjectInfo()
        migrateProjectAttributes()

        // External and data layers must come before attribute fields, points, polylines and shp
        // styles, because those steps read the name-to-UUID maps these two fill. Attribute fields
        // must also precede points and polylines.
        migrateExternalLayers()
        migrateDataLayers()
        migrateAttributeFields()
        migratePoints()
        migratePolylines()
        migrateTracks()
        migratePhotos()

        migrateShpStyle()

        // Terminate database transaction
        target.getDatabase().setTransactionSuccessful()
        target.getDatabase().endTransaction()

        // Close projects
        target.close()

        // Close project
        source.close()
    }
}
