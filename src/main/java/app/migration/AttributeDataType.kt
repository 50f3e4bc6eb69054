/*
 * Kinds of project attribute, stored by constant name and shown by display label.
 */
package app.migration

enum class AttributeDataType(private val displayName: String) {
    TEXT("Text"),
    NUMERIC("Numeric"),
    OPTIONS("Options");

    // Value of project_attributes.data_type.
    fun databaseName(): String = name

    override fun toString(): String = displayName

    companion object {
        /**
         * Matching trims and ignores case, and unknown text gives TEXT.
         */
        fun fromDatabaseName(name: String): AttributeDataType =
            values().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: TEXT
    }
}
