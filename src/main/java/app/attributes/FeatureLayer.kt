/*
 * Reads and writes map feature layers in the current project's database. The companion object
 * queries, counts, creates, merges and saves rows of feature_layers, turning each row into a layer
 * through fromCursor. Instance methods load a layer's features and attribute fields and delete the
 * layer. Every query goes through Project.current(), and a missing project skips the work.
 * fromCursor and buildContentValues are the two halves of one column mapping, so a new column must
 * be added to both. saveLayer picks update or insert by looking up the uuid first.
 */
package app.attributes

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import app.migration.Project
import app.util.getBlobOrNull
import app.util.getBooleanValue
import app.util.getFloatValue
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getStringOrEmpty
import java.util.UUID

/**
 * The uuid is the layer's identity in feature_layers and the key that features and attribute
 * fields use as layer_id. The private active flag backs isVisible, while drawn is kept separately.
 */
class FeatureLayer(
    private val uuid: String,
    var name: String,
    var groupName:String,
    var geomType: GeometryType,
    var color: Int,
    var fillColor: Int,
    var lineWidth: Float,
    var shape: PointSymbol,
    var drawn: Boolean,
    private var active: Boolean,
    var labelFieldId: String,
    var pngSymbol: ByteArray?
): MapLayer(){

    override val title: String get() = name
    override val subtitle: String get() = uuid

    /**
     * Visibility is stored in the active column, not in drawn, so showing or hiding a layer leaves
     * it in or out of getDrawnLayers and countDrawn.
     */
    override var isVisible: Boolean
        get() = active
        set(value) {active = value}

    companion object dao {
        /**
         * Maps the first returned row through fromCursor and closes the cursor. Returns null when
         * there is no project, no row, or the row fails to map.
         */
        fun findByUuid(uuid:String) = Project.current()
            ?.queryTable("feature_layers", "*", uuid)
            ?.use {c ->
                if(c.moveToFirst()){fromCursor(c)}
                else{null}
            }

        fun getGroupNames(): ArrayList<String> {
            val result : ArrayList<String> = ArrayList()

            // SQL DISTINCT compares raw values, so names that differ only by surrounding spaces
            // come back twice; after trimming, the distinct call below merges them while keeping
            // the case-insensitive order.
            Project.current()?.rawQuery("SELECT DISTINCT group_name FROM feature_layers ORDER BY UPPER(group_name) ASC")?.use { c ->
                if (c.moveToFirst()) {
                    do {
                        result.add(c.getStringOrEmpty("group_name").trim())
                    } while (c.moveToNext())
                }
            }
            return ArrayList(result.distinct())
        }

        /**
         * Results are sorted case-insensitively by name. For any group and name pair, only the
         * first row in that order survives.
         */
        fun getAllLayers() = ArrayList(buildList<FeatureLayer> {
            Project.current()?.rawQuery("SELECT * FROM feature_layers ORDER BY UPPER(name) ASC")
                ?.use { c ->
                    if (c.moveToFirst()) do {
                        val l = fromCursor(c)!!
                        // Rows are kept once per uuid. The later distinctBy on group and title then
                        // drops only layers that share both a group and a name.
                        if (none { it.uuid == l.uuid }) add(l)
                    } while (c.moveToNext())
                }
        }.distinctBy { it.groupName + "||" + it.title })

        /**
         * This query has no ORDER BY, so the order, and which of two same-titled layers is kept,
         * follows the database's return order.
         */
        fun getDrawnLayers() = ArrayList(buildList<FeatureLayer> {
            Project.current()?.rawQuery("SELECT * FROM feature_layers WHERE drawn='1'")
                ?.use { c ->
                    if (c.moveToFirst()) {
                        do {
                            val l = fromCursor(c)!!
                            if (none { it.uuid == l.uuid }) add(l)
                        } while (c.moveToNext())
                    }
                }
        }.distinctBy { it.groupName + "||" + it.title })

        /**
         * rowid is selected explicitly because SELECT * does not include it, and Feature takes it
         * as its first argument. Returns an empty list when there is no project.
         */
        fun getFeaturesByLayer(layer_id: String) = ArrayList<Feature>().apply {
            Project.current()?.database()
                ?.rawQuery("SELECT rowid,* FROM features WHERE layer_id = ?", arrayOf(layer_id))
                ?.use { c ->
                    if (c.moveToFirst()) do {
                        add(Feature(
                            c.getLongValue("rowid"),
                            c.getStringOrEmpty("uuid"),
                            c.getStringOrEmpty("layer_id"),
                            c.getStringOrEmpty("name"),
                            c.getStringOrEmpty("remarks")
                        ))
                    } while (c.moveToNext())
                }
        }

        /**
         * Builds an unsaved layer with a fresh random uuid, an empty group and label field, no
         * image symbol, and visibility on. It reaches the database only through save or saveLayer.
         */
        fun createLayer(name: String, geomType: GeometryType, symbol: PointMarker, drawn: Boolean) = FeatureLayer(
            UUID.randomUUID().toString(),
            name,
            "",
            geomType,
            symbol.color,
            symbol.fillColor,
            symbol.strokeWidth,
            symbol.shape,
            drawn,
            true,
            "",
            null
        )

        /**
         * The trimmed name is compared case-insensitively, and quotes are doubled to fit inside
         * the SQL literal, so Bob's becomes 'Bob''s'. Because null != false is true, the method
         * also returns true when there is no project.
         */
        fun isNameAvailable(name: String): Boolean {
            val trimmed = name.trim()
            return Project.current()?.rawQuery("SELECT * FROM feature_layers WHERE UPPER(name)=UPPER('${trimmed.replace("'", "''")}')")
                ?.use { c -> !c.moveToFirst() } != false
        }

        /**
         * count(*) always yields exactly one row, so moveToFirst then getInt(0) reads the total.
         * Returns 0 without a project.
         */
        fun countDrawn() = Project.current()?.rawQuery("SELECT count(*) from feature_layers WHERE drawn=\'1\';")?.let { c ->
            c.moveToFirst()
            c.getInt(0).also { c.close() }
        } ?: 0

        /**
         * Rows whose drawn is NULL match neither drawn='1' nor drawn<>'1', so countDrawn plus
         * countHidden can be less than countAll.
         */
        fun countHidden() = Project.current()?.rawQuery("SELECT count(*) from feature_layers WHERE drawn<>\'1\';")?.let { c ->
            c.moveToFirst()
            c.getInt(0).also { c.close() }
        } ?: 0

        fun countAll() = Project.current()?.rawQuery("SELECT count(*) from feature_layers;")?.let { c ->
            c.moveToFirst()
            c.getInt(0).also { c.close() }
        } ?: 0

        // Layers sharing group and name are merged: their features move to the kept layer,
        // all their rows are deleted and the kept layer is saved again.
        fun removeDuplicates() {
            // Every row is loaded here, including rows with repeated uuids, so that all duplicates
            // can be found.
            val layerlist = buildList {
                Project.current()?.rawQuery("SELECT * FROM feature_layers ORDER BY UPPER(name) ASC")
                    ?.use { c ->
                        if (c.moveToFirst()) do add(fromCursor(c)!!) while (c.moveToNext())
                    }
            }
            // Keeps the first layer of each group and name pair, in case-insensitive name order;
            // that layer survives the merge.
            val distinctlyTitledLayers = ArrayList(layerlist.distinctBy { it.groupName + "||" + it.title })

            // Equal sizes mean no pair repeats, so nothing is touched.
            if (distinctlyTitledLayers.size != layerlist.size) {
                distinctlyTitledLayers.forEach { dl ->
                    val layerswiththatname = layerlist.filter {
                            it.title == dl.title && it.groupName == dl.groupName
                        }
                    // This list includes the kept layer itself, so a size of 1 means it has no
                    // duplicates.
                    if(layerswiththatname.size != 1) {
                        val layeruuids = ArrayList(layerswiththatname.distinctBy { it.uuid }.map { it.uuid })

                        if (layeruuids.size > 0) {
                            // Repoints features of every uuid in the group, the kept one included,
                            // where the update changes nothing. Example: rows a, b, c titled
                            // Roads/Main with a first; features of b and c move to a.
                            layeruuids.forEach { u ->
                                //merge features
                                Project.current()?.database()?.execSQL("UPDATE features SET layer_id=\'${dl.uuid}\' WHERE layer_id=\'${u}\';")
                            }
                        }
                        // The kept layer's uuid is in this list, so its own row is deleted too.
                        layeruuids.forEach { uuid ->
                            Log.e("LAYER", "Deleting Duplicate Layer " + uuid)
                            Project.current()?.database()?.execSQL("DELETE FROM feature_layers WHERE uuid = '$uuid';")
                        }
                        // With its row gone, saveLayer finds nothing and inserts the kept layer
                        // again, leaving one row for a, b and c.
                        saveLayer(dl)
                    }
                }
            }
        }

        /**
         * The lookup by uuid decides update or insert, so saving a new or existing layer needs no
         * separate call.
         */
        fun saveLayer(layer: FeatureLayer){
            if (findByUuid(layer.uuid)!=null) {
                Project.current()?.database()?.update("feature_layers", layer.buildContentValues(), "uuid = ?", arrayOf(layer.uuid))
            } else {
                Project.current()?.database()?.insert("feature_layers", null, layer.buildContentValues())
            }
        }

        /**
         * Names and groups are trimmed on read as on write. An unknown geometry falls back to
         * POINT and an unknown symbol to CIRCLE. Any exception while reading yields null.
         */
        fun fromCursor(c: Cursor) :FeatureLayer? {
            try {
                return FeatureLayer(
                    uuid = c.getStringOrEmpty("uuid"),
                    name = c.getStringOrEmpty("name").trim(),
                    groupName = c.getStringOrEmpty("group_name").trim(),
                    drawn = c.getBooleanValue("drawn"),
                    active = c.getBooleanValue("active"),
                    geomType = GeometryType.fromStorageName(c.getStringOrEmpty("geom_type"))
                        ?: GeometryType.POINT,
                    color = c.getIntOrDefault("color"),
                    fillColor = c.getIntOrDefault("fill_color"),
                    lineWidth = c.getFloatValue("line_width"),
                    labelFieldId = c.getStringOrEmpty("label_field_id"),
                    pngSymbol = c.getBlobOrNull("png_symbol"),
                    shape = PointSymbol.fromStorageName(c.getStringOrEmpty("point_symbol"))
                        ?: PointSymbol.CIRCLE
                )
            } catch(e:Exception){
                    return null
            }
        }

    }
    /**
     * Features and the layer row are deleted in one transaction. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls everything back. The exception
     * is logged, not rethrown.
     */
    fun deleteLayer() {
        Project.current()?.database()?.beginTransaction()
        try {
            getFeaturesByLayer(uuid).map {
                it.delete()
            }
            Project.current()?.database()?.execSQL("DELETE FROM feature_layers WHERE uuid = '$uuid';")
            Project.current()?.database()?.setTransactionSuccessful()
        }catch (e:Exception){
            Log.e("DELETE_LAYER", "ERROR")
        } finally {
            Project.current()?.database()?.endTransaction()
        }
    }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getFeatures() function
     * below. Each read queries the database again.
     */
    @get:JvmName("featureList")
    val features: ArrayList<Feature>
        get() = getFeatures()

    val isDrawn: Boolean
        get() = drawn

    fun getFeatures() = ArrayList<Feature>().apply {
        addAll(getFeaturesByLayer(uuid))
    }

    /**
     * Matches field_name exactly within this layer and returns the first row. An unknown data_type
     * becomes TEXT, and null means no match or no project.
     */
    fun findAttributeField(attrName:String) :AttributeField? {

        val sql = "SELECT * FROM attribute_fields " +
                "WHERE layer_id = ? "+
        "AND field_name = ?"
        Project.current()?.database()?.rawQuery(sql, arrayOf(uuid, attrName))?.use { c ->
            if (c.moveToFirst()) {
                val field = AttributeField(
                    uuid = c.getStringOrEmpty("uuid"),
                    fieldName = c.getStringOrEmpty("field_name"),
                    layerId = c.getStringOrEmpty("layer_id"),
                    choices = c.getStringOrEmpty("field_choices"),
                    dataType = AttributeType.fromStorageName(c.getStringOrEmpty("data_type"))
                        ?: AttributeType.TEXT
                )
                return field
            }
        }
        return null
    }
    /**
     * Renamed on the JVM for the same clash, this time with getAttributeFields(). Each read runs a
     * fresh query.
     */
    @get:JvmName("attributeFieldList")
    val attributeFields: ArrayList<AttributeField>
        get() = getAttributeFields()

    /**
     * When rows repeat a uuid, only the first is added.
     */
    fun getAttributeFields() = ArrayList<AttributeField>().apply {

        val sql = "SELECT * FROM attribute_fields " +
                "WHERE layer_id = '${uuid}'"
        Project.current()?.database()?.rawQuery(sql, null)?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val field = AttributeField(
                        uuid = c.getStringOrEmpty("uuid"),
                        fieldName = c.getStringOrEmpty("field_name"),
                        layerId = c.getStringOrEmpty("layer_id"),
                        choices = c.getStringOrEmpty("field_choices"),
                        dataType = AttributeType.fromStorageName(c.getStringOrEmpty("data_type"))
                            ?: AttributeType.TEXT
                    )
                    if(none { it.uuid == field.uuid }) {
                        add(field)
                    }
                } while(c.moveToNext())
            }
        }
    }

    /**
     * Collects the non-blank values of every photo, audio and video field across all features,
     * feature by feature and then field by field. The early return skips loading features when the
     * layer has no such field.
     */
    fun getLabels(): ArrayList<String> {
        val result : ArrayList<String> = ArrayList()
        val lfs : ArrayList<AttributeField> = ArrayList(
            getAttributeFields().filter {
                it.dataType == AttributeType.PHOTO ||
                        it.dataType == AttributeType.AUDIO ||
                        it.dataType == AttributeType.VIDEO
            }
        )
        if(lfs.isEmpty())
            return result

        getFeatures().forEach { f->
            lfs.forEach { a->
                f.attributeValues[a.uuid]?.value?.let {
                    if(!it.isNullOrBlank()){
                        result.add(it)
                    }
                }
            }
        }
        return result
    }

    fun save() {
        saveLayer(this)
    }

    /**
     * Name and group are trimmed on write, so isNameAvailable and the title-based merging see the
     * same strings. The active column comes from isVisible.
     */
    private fun buildContentValues() = ContentValues().apply {
        put("uuid", uuid)
        put("name", name.trim())
        put("group_name", groupName.trim())
        put("geom_type", geomType.toStorageName())
        put("point_symbol", shape.toStorageName())
        put("color", color)
        put("fill_color", fillColor)
        put("line_width", lineWidth)
        put("label_field_id", labelFieldId)
        put("active", isVisible)
        put("drawn", drawn)
        put("png_symbol", pngSymbol)
    }

    /**
     * The getter builds a new PointMarker from the current fields on each read. The setter copies
     * strokeWidth into lineWidth and photoBytes into pngSymbol, and nothing is stored until save.
     */
    var style: PointMarker
        get() {
        return PointMarker(color, lineWidth, fillColor, shape, pngSymbol)
    }
        set(value) {
        color = value.color
        lineWidth = value.strokeWidth
        fillColor = value.fillColor
        shape = value.shape
        pngSymbol = value.photoBytes
    }

    override fun toString():String{
        return title
    }
}
