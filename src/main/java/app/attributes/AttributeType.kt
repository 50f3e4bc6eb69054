package app.attributes

enum class AttributeType(val typeName: String, private val displayName: String) {
    TEXT("TEXT", "Text"),
    NUMERIC("NUMERIC", "Numeric"),
    OPTIONS("OPTIONS", "Options"),
    PHOTO("PHOTO", "Photo"),
    VIDEO("VIDEO", "Video"),
    AUDIO("AUDIO", "Audio");

    // The name written to attribute_fields.data_type and attribute_values.data_type.
    fun code(): String = typeName

    /**
     * Adapters list the enum through toString, so this label is what users see; storage uses
     * code().
     */
    override fun toString(): String = displayName

    companion object {
        // Legacy rows are copied as they were written, so the match ignores case.
        fun fromTypeName(name: String): AttributeType? =
            values().firstOrNull { it.typeName.equals(name.trim(), ignoreCase = true) }

        /**
         * Same match as fromTypeName.
         */
        fun fromStorageName(name: String): AttributeType? = fromTypeName(name)
    }
}
