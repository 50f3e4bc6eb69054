/*
 * Lists the two spreadsheet export formats and resolves one from its label string.
 */
package export.spreadsheet

enum class ExportFormat(val label: String) {
    XLS("XLS"), ODS("ODS");

    companion object FormatLookup {
        /**
         * Matching is exact and case-sensitive, so a lowercase "ods" falls through to the default.
         */
        fun fromLabel(name: String): ExportFormat {
            for (format in entries) {
                if (format.label == name) return format
            }
            // If not found, return the first one.
            return XLS
        }
    }
}
