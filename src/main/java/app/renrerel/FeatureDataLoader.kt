/*
 * Reads the current project's feature layers, attribute fields, features, points and attribute
 * values into public lists, and links each child row to its parent by id. load() sets the order.
 * Layers come first because fields and feature geometry types look them up. Features come next,
 * and readFeatures then reads points and attribute values, which attach to the features it has
 * just filled in. Rows whose parent id matches nothing are left unattached, or, for points, are
 * kept only in the flat points list.
 */
package app.renrerel

import android.database.Cursor
import android.util.Log
import app.attributes.GeometryType
import app.attributes.PointSymbol
import app.migration.Project
import app.util.getBlobOrNull
import app.util.getBooleanValue
import app.util.getDoubleValue
import app.util.getFloatValue
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getStringOrEmpty

class FeatureDataLoader {
    /**
     * Filled by readLayers. The list is replaced on every load, so references held from a previous
     * load are not updated.
     */
    var layers: ArrayList<FeatureLayer> = ArrayList()
        private set
    var features: ArrayList<MapFeature> = ArrayList()
        private set
    var points: ArrayList<FeaturePoint> = ArrayList()
        private set

    private fun readAttributeFields() {
        //Reads attribute fields and adds them to their feature layers
        Log.e("FEATURE_DATA", "Reading Attribute Fields")
        val query = "SELECT * FROM attribute_fields"
        // When no project is open the cursor is null, so nothing is read and the lists stay as
        // they were.
        val cursor = Project.current()?.query(query)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Choices are stored as one string split on "||", so "a||b" gives [a, b] and an
                // empty column gives a single empty choice.
                val field = AttributeField(cursor.getStringOrEmpty("uuid"), cursor.getStringOrEmpty("layer_id"),
                    cursor.getStringOrEmpty("field_name"), cursor.getStringOrEmpty("data_type"),
                    ArrayList(cursor.getStringOrEmpty("field_choices").split("||")))
                // Fields are matched to layers by uuid, so layers must already be loaded or every
                // field is dropped.
                layers.firstOrNull { it.uuid == field.layerId }?.attributeFields?.add(field)
            } while(cursor.moveToNext())
        }
        cursor?.close()
    }

    private fun readAttributeValues() {
        //Reads attribute values and assigns them to their respective item
        Log.e("FEATURE_DATA", "Reading Attribute Values")
        val query = "SELECT * FROM attribute_values"
        val cursor = Project.current()?.query(query)
        // Values are collected first and attached afterwards, once the feature lookup map exists.
        val values = ArrayList<AttributeValue>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                values.add(AttributeValue(cursor.getStringOrEmpty("item_id"),
                                          cursor.getStringOrEmpty("field_id"),
                                          cursor.getStringOrEmpty("data_type"),
                                          cursor.getStringOrEmpty("value").trim()))
            } while (cursor.moveToNext())
        }
        Log.e("FEATURE_DATA", "Assigning Attribute Values")
        // Mapping uuid to feature makes each value lookup a hash hit instead of a scan over all
        // features. If two features share a uuid, the later one in the list wins.
        val featureIdsMap = HashMap<String, MapFeature>()
        for (feature in features) featureIdsMap[feature.uuid] = feature
        for (val_ in values) {
            featureIdsMap[val_.featureId]?.attributeValues?.add(val_)
        }
        cursor?.close()
    }

    private fun readFeatures() {
        //Reads all features, then their points and attribute values
        Log.e("FEATURE_DATA", "Reading Features")
        val query = "SELECT rowid,* FROM features"
        val cursor = Project.current()?.query(query)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val feature = MapFeature(cursor.getLongValue("rowid"), cursor.getStringOrEmpty("uuid"),
                                         cursor.getStringOrEmpty("name"), cursor.getStringOrEmpty("remarks"),
                                         cursor.getStringOrEmpty("layer_id"))
                // Features whose layer_id matches no layer default to POINT geometry.
                feature.geometryType = layers.firstOrNull { it.uuid == feature.layerId }?.geometryType ?: GeometryType.POINT
                features.add(feature)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        // Points and attribute values both attach to features, so they can only run after the
        // features list is filled.
        readPoints()
        readAttributeValues()
    }

    private fun readLayers() {
        //Reads all feature layers
        Log.e("FEATURE_DATA", "Reading Layers")
        layers = ArrayList()
        // Sorting on UPPER(name) makes the layer order case-insensitive, so "alpha" comes before
        // "Beta".
        val query = "SELECT * FROM feature_layers ORDER BY UPPER(name) ASC"
        val cursor = Project.current()?.query(query)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val layer = FeatureLayer(cursor.getStringOrEmpty("uuid"), cursor.getStringOrEmpty("name").trim(),
                    cursor.getStringOrEmpty("group_name").trim(), GeometryType.fromName(cursor.getStringOrEmpty("geom_type")) ?: GeometryType.POINT,
                    cursor.getIntOrDefault("color"), cursor.getIntOrDefault("fill_color"), cursor.getFloatValue("line_width"),
                    PointSymbol.fromName(cursor.getStringOrEmpty("point_symbol")) ?: PointSymbol.CIRCLE, cursor.getBooleanValue("drawn"),
                    cursor.getBooleanValue("active"), cursor.getStringOrEmpty("label_field_id"),
                    cursor.getBlobOrNull("png_symbol"))
                // If several rows share a uuid, only the first in name order is kept.
                if (layers.count { it.uuid == layer.uuid } == 0) layers.add(layer)
            } while (cursor.moveToNext())
        }
        cursor?.close()
    }

    private fun readPoints() {
        //Reads all points and adds them to their features
        Log.e("FEATURE_DATA", "Reading Points")
        val query = "SELECT * FROM points"
        val cursor = Project.current()?.query(query)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val point = FeaturePoint(cursor.getStringOrEmpty("uuid"), cursor.getStringOrEmpty("fid"),
                    cursor.getIntOrDefault("seq"), cursor.getDoubleValue("lat"), cursor.getDoubleValue("lon"),
                    cursor.getDoubleValue("elv"), cursor.getDoubleValue("ortho_ht"), cursor.getDoubleValue("speed"),
                    cursor.getLongValue("time"), cursor.getLongValue("start_time"),
                    cursor.getDoubleValue("instrument_ht"), cursor.getIntOrDefault("fix_quality"),
                    cursor.getStringOrEmpty("snap_id"), cursor.getStringOrEmpty("additional_data"))
                points.add(point)
                // Every point goes into the flat points list even when no feature owns it, because
                // resolveLocation searches that list for snap targets.
                features.firstOrNull { it.uuid == point.featureId }?.points?.add(point)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        for (feature in features) {
            // The sort orders nodes by seq, and points with equal seq keep the order they were
            // read in. For example, seqs 2,0,1 become 0,1,2.
            if (feature.points.size > 1) feature.points.sortWith(SeqComparator())
        }
    }

    //Orders points by their sequence number
    class SeqComparator : Comparator<FeaturePoint> {
        override fun compare(feature1: FeaturePoint, feature2: FeaturePoint): Int {
            // compareValues sorts by ascending seq.
            return compareValues(feature1.seq, feature2.seq)
        }
    }

    /**
     * The call order matters: readLayers, then readAttributeFields, then readFeatures, since each
     * later step looks up records loaded by the earlier ones.
     */
    fun load() {
        Log.e("FEATURE_DATA", "Reading Started!!!")
        readLayers()
        readAttributeFields()
        readFeatures()
        Log.e("FEATURE_DATA", "Reading Complete!!!")
    }
}
