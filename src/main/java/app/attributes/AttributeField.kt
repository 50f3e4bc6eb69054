/*
 * Maps one row of the attribute_fields table in the current project's database to an object and
 * back. toContentValues supplies the columns that the companion's save writes. save chooses update
 * or insert after a findByUuid lookup, and findByUuid rebuilds an instance from a stored row. Each
 * database call silently does nothing when Project.current() or its database is null.
 */
package app.attributes

import android.content.ContentValues
import app.migration.Project
import app.util.getStringOrEmpty

class AttributeField(val uuid: String,
                     var fieldName: String,
                     var dataType: AttributeType,
                     var layerId: String,
                     var choices: String) {

    /**
     * Delegates to the companion save, so the uuid is looked up first and the row is updated if
     * present, else inserted.
     */
    fun save() {
        Companion.save(this)
    }

    /**
     * Column names here must match those read in findByUuid. dataType is stored by its typeName so
     * that fromTypeName can restore it.
     */
    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("uuid", uuid)
        cv.put("layer_id", layerId)
        cv.put("field_name", fieldName)
        cv.put("data_type", dataType.typeName)
        cv.put("field_choices", choices)
        return cv
    }

    val options: ArrayList<String>
        get() {
            val options = ArrayList<String>()

            // Fields of any other type yield an empty list, even if choices holds text.
            if (dataType == AttributeType.OPTIONS) {
                // Choices are stored as one string separated by "||"
                options.addAll(choices.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() })
            }

            // For example, choices "Red||Blue||" splits to Red, Blue and an empty string, and
            // dropLastWhile removes the trailing empty entry. An empty choices string yields an
            // empty list.
            return options
        }

    override fun toString(): String {
        return fieldName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeField) return false

        if (uuid != other.uuid) return false
        if (fieldName != other.fieldName) return false
        if (dataType != other.dataType) return false
        if (layerId != other.layerId) return false
        if (choices != other.choices) return false

        return true
    }

    /**
     * Combines the same five properties that equals compares, so equal fields hash equally. All
     * but uuid are var, so changing one alters the hash of an instance already held in a
     * hash-based collection.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + fieldName.hashCode()
        result = 31 * result + dataType.hashCode()
        result = 31 * result + layerId.hashCode()
        result = 31 * result + choices.hashCode()
        return result
    }

    companion object {
        fun delete(uuid: String) {
            val db = Project.current()?.database
            db?.execSQL("DELETE FROM attribute_fields WHERE uuid= ?", arrayOf(uuid))
        }

        fun findByUuid(uuid: String): AttributeField? {
            val sql = "SELECT * FROM attribute_fields WHERE uuid = ?"
            val cursor = Project.current()?.database?.rawQuery(sql, arrayOf(uuid))

            var af: AttributeField? = null

            // Only the first matching row is read. The cursor is closed on both branches.
            if (cursor != null && cursor.moveToFirst()) {
                val layerId = cursor.getStringOrEmpty("layer_id")
                val fieldName = cursor.getStringOrEmpty("field_name")
                val dataType = cursor.getStringOrEmpty("data_type")
                val fieldChoices = cursor.getStringOrEmpty("field_choices")

                // Unknown stored types fall back to plain text
                val type = AttributeType.fromTypeName(dataType) ?: AttributeType.TEXT

                af = AttributeField(uuid, fieldName, type, layerId, fieldChoices)
                cursor.close()
            }else{
                cursor?.close()
            }

            return af
        }

        /**
         * Costs one lookup query plus the write. The uuid alone identifies the row.
         */
        fun save(af: AttributeField) {
            val af2 = findByUuid(af.uuid)

            if (af2 != null) {
                Project.current()?.database?.update("attribute_fields",
                        af.toContentValues(), "uuid = ?",
                        arrayOf(af.uuid))
            } else {
                Project.current()?.database?.insert("attribute_fields", null, af.toContentValues())
            }
        }
    }



}
