/*
 * Names the four point-marker shapes, each with a display label and a stored name equal to the
 * enum constant name, and resolves stored names, labels and looser spellings back to a shape.
 */
package app.attributes

import java.util.Random

enum class PointSymbol(private val displayLabel: String) {
    CIRCLE("Circle"),
    FILLED_CIRCLE("Filled Circle"),
    SQUARE("Square"),
    TRIANGLE("Triangle");

    fun label(): String = displayLabel

    // Stored in layer_style.point_shape and feature_layers.point_symbol.
    fun shapeName(): String = name

    fun toStorageName(): String = shapeName()

    companion object {
        private val random = Random()

        // Accepts the stored names, the labels and legacy spellings such as "FilledCircle".
        fun fromName(name: String): PointSymbol? {
            // For example, "Filled Circle" becomes "FILLED_CIRCLE" and matches exactly, while
            // "FilledCircle" becomes "FILLEDCIRCLE", which matches FILLED_CIRCLE once underscores
            // are dropped from both sides.
            val key = name.trim().uppercase().replace(" ", "_")
            return values().firstOrNull {
                it.name == key || it.name.replace("_", "") == key.replace("_", "")
            }
        }

        fun fromStorageName(name: String): PointSymbol? = fromName(name)

        // Each of the four shapes is equally likely.
        fun random(): PointSymbol = values()[random.nextInt(values().size)]

        val parser = Parser
    }

    object Parser {
        /**
         * Tries the exact, case-sensitive label first, then the looser fromName matching; a null
         * label gives null.
         */
        fun parse(label: String?): PointSymbol? =
            if (label == null) null else values().firstOrNull { it.displayLabel == label } ?: fromName(label)

        fun defaultSymbol(): PointSymbol = CIRCLE
    }
}
