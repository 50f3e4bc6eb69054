/*
 * Stores one attribute value for each pair of item id and field id in the attribute_values table
 * and reads it back. save writes the trimmed value, updating the row when find already sees the
 * pair and inserting one otherwise. The companion loaders build instances from rows and trim
 * values again on read. options and getFieldName look up the field definition through
 * AttributeField.findByUuid on every call. deleteOrphans removes values whose item id
 * Feature.findByUuid no longer resolves.
 */
package app.attributes

import android.content.ContentValues
import android.util.Log
import app.migration.Project
import app.util.getStringOrEmpty

class AttributeValue(private val itemId: String, private val fieldId: String, dataTypeName: String, @get:JvmName("valueOf") val value: String){

    /**
     * The result of fromTypeName is asserted non-null, so an unknown type name makes construction
     * throw NullPointerException. AttributeField.findByUuid falls back to TEXT instead.
     */
    @get:JvmName("dataTypeValue")
    val dataType: AttributeType = AttributeType.fromTypeName(dataTypeName)!!

    fun save() {
        val cv = ContentValues()

        cv.put("item_id", itemId)
        cv.put("field_id", fieldId)
        cv.put("data_type", dataType.typeName)
        // Values are trimmed here and again when loaded, so stored and loaded text carry no
        // surrounding whitespace.
        cv.put("value", value.trim())

        // The pair of itemId and fieldId acts as the key. An existing row is updated in place, so
        // repeated saves keep one row per pair.
        if (find(itemId, fieldId) != null) {
            Project.current()?.database?.update("attribute_values", cv,
                    "item_id=? AND field_id=?",
                    arrayOf(itemId, fieldId))
        } else {
            Project.current()?.database?.insert("attribute_values", null, cv)
        }
    }

    fun getDataType(): AttributeType {
        return dataType
    }

    /**
     * Returns null when the field row is missing. Returns an empty list when the field exists but
     * is not of OPTIONS type.
     */
    val options: ArrayList<String>?
        get() {
            val field = AttributeField.findByUuid(fieldId)

            if (field != null) {
                return field.options
            }

            return null
        }

    fun getFieldId(): String {
        return fieldId
    }

    /**
     * Throws NullPointerException if no field row has this fieldId.
     */
    fun getFieldName(): String {
        val af = AttributeField.findByUuid(fieldId)
        return af!!.fieldName
    }

    fun getItemId(): String {
        return itemId
    }

    fun getValue(): String {
        return value
    }

    companion object {
        // Removes stored values whose feature no longer exists
        fun deleteOrphans() {
            // ids collects the orphaned item ids. ids2 first holds every distinct item id, and its
            // cursor is closed before any Feature lookup begins.
            val ids = ArrayList<String>()
            // Every distinct item id with stored values is checked.
            val ids2 = ArrayList<String>()
            val cursor = Project.current()?.query("SELECT DISTINCT item_id FROM attribute_values;")
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ids2.add(cursor.getStringOrEmpty("item_id"))
                } while (cursor.moveToNext())
            }
            cursor?.close()

            for (id in ids2) {
                if (Feature.findByUuid(id) == null) ids.add(id)
            }

            // Each orphaned id is logged, and all its rows are removed whatever field they belong
            // to.
            for (id in ids) {
                Log.e("FEATURE", "Deleting attributes for deleted feature $id")
                Project.current()?.database?.execSQL("DELETE FROM attribute_values WHERE item_id=?", arrayOf(id))
            }
        }

        fun getAll(): HashMap<String, AttributeValue> {
            val values = HashMap<String, AttributeValue>()
            val cursor = Project.current()?.query("SELECT * FROM attribute_values;")

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    val attrValue = AttributeValue(
                            cursor.getStringOrEmpty("item_id"),
                            cursor.getStringOrEmpty("field_id"),
                            cursor.getStringOrEmpty("data_type"),
                            cursor.getStringOrEmpty("value").trim())
                    // The map is keyed by fieldId only, so rows of different items that share a
                    // field overwrite each other and the last row returned wins. For example,
                    // items A and B both holding field F leave one entry.
                    values[attrValue.fieldId] = attrValue

                } while (cursor.moveToNext())

                cursor.close()

            }else{
                cursor?.close()
            }

            return values
        }

        fun getByItemId(itemID: String): HashMap<String, AttributeValue> {
            val values = HashMap<String, AttributeValue>()

            val cursor = Project.current()?.database?.rawQuery("SELECT * FROM attribute_values WHERE item_id = ?;", arrayOf(itemID))

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    val attrValue = AttributeValue(
                            cursor.getStringOrEmpty("item_id"),
                            cursor.getStringOrEmpty("field_id"),
                            cursor.getStringOrEmpty("data_type"),
                            cursor.getStringOrEmpty("value").trim())
                    // Within one item, each field id maps to a single value, which matches the
                    // one-row-per-pair rule that save keeps.
                    values[attrValue.fieldId] = attrValue

                } while (cursor.moveToNext())

                cursor.close()

            }else{
                cursor?.close()
            }

            return values
        }

        fun find(itemID: String, fieldID: String): AttributeValue? {
            val cursor = Project.current()?.database?.rawQuery("SELECT * FROM attribute_values WHERE item_id = ? AND field_id = ?;", arrayOf(itemID, fieldID))
            var av: AttributeValue? = null

            // Only the first matching row is used. save relies on a non-null result here to choose
            // update over insert.
            if (cursor != null && cursor.moveToFirst()) {
                av = AttributeValue(
                        cursor.getStringOrEmpty("item_id"),
                        cursor.getStringOrEmpty("field_id"),
                        cursor.getStringOrEmpty("data_type"),
                        cursor.getStringOrEmpty("value").trim())
                cursor.close()
            }else{
                cursor?.close()
            }

            return av
        }
    }
}
