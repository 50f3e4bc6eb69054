/*
 * Reads the length unit and writes the chainage interval to both the settings and the open
 * project.
 */
package app.util

import android.content.ContentValues
import app.migration.Project

object AppSettings {
    val lengthUnit: String
        get() = AppPreferences.lengthUnit

    /**
     * Only the exact default text counts as metric.
     */
    val isLengthMetric: Boolean
        get() = lengthUnit == "Meters, Kilometers"

    // Stores the chainage interval in the settings and in the project's "chInterval" row.
    fun setChainageInterval(project: Project?, value: Double) {
        // The value is stored as text, e.g. 25.0 becomes "25.0"; with a null project only the
        // preference is written.
        getPreferences().edit().putString("pref_chainage_interval", value.toString()).apply()
        project?.database?.let { db ->
            db.delete("project_info", "attr = ?", arrayOf("chInterval"))
            db.insert("project_info", null, ContentValues().apply {
                put("attr", "chInterval")
                put("value", value.toString())
            })
        }
    }
}
