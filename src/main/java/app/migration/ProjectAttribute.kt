/*
 * Stores a named project attribute in the current project's database and reads its choice list
 * back. save() first deletes any row with a matching name, then inserts the row that
 * toContentValues() builds. getChoiceList() splits the "||"-separated choices string, and only
 * does so for OPTIONS attributes.
 */
package app.migration

import android.content.ContentValues

data class ProjectAttribute(var attributeName: String,
                            var attributeValue: String,
                            var dataType: AttributeDataType,
                            var choices: String,
                            val required: Boolean,
                            val fieldLength: Int = 0) {

    // replaces any stored attribute of the same name
    fun save() {
        // The NOCASE match means "Farm" replaces "farm"; the delete must run before the insert, or
        // both rows would remain.
        Project.getCurrentProject()!!.database.execSQL("DELETE FROM project_attributes WHERE attr = ? COLLATE NOCASE;", arrayOf<Any>(this.attributeName))
        Project.getCurrentProject()!!.database.insert("project_attributes", null, this.toContentValues())
    }

    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("attr", this.attributeName)
        values.put("value", this.attributeValue)
        values.put("data_type", this.dataType.databaseName())
        values.put("field_choices", this.choices)
        values.put("required_field", if (this.required) 1 else 0)
        values.put("field_length", this.fieldLength)
        return values
    }

    /**
     * This renames the JVM getter, which would otherwise clash with getChoiceList(), since both
     * compile to the same getChoiceList() signature.
     */
    @get:JvmName("choiceListValue")
    val choiceList: ArrayList<String>
        get() = getChoiceList()

    fun getChoiceList(): ArrayList<String> {
        val items = ArrayList<String>()
        if (dataType != AttributeDataType.OPTIONS) {
            return items
        }
        val d1 = choices
        val d2 = d1.split(Regex("\\|\\|")).toTypedArray()
        // Trailing empty entries are dropped: "a||b||||" splits to [a, b, "", ""], the last
        // non-empty index is 1, so [a, b] is kept; "" gives take(0), an empty list.
        val newD2 = d2.take(d2.indexOfLast { it.isNotEmpty() } + 1)
        items.addAll(newD2)
        return items
    }
}
