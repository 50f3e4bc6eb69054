/*
 * Reads user settings from the shared preferences on every access, with nothing cached, so changes
 * apply at once. The instance getters cover record mode, averaging, fix quality and marker sizes.
 * The companion getters cover units and display flags, and the instance mirrors some of them. Each
 * helper accepts either the native type or a string and falls back to its default on anything
 * else.
 */
package app.util

import android.content.SharedPreferences

/**
 * The user settings, read from the default preferences. Values written by preference screens
 * may be strings, so numbers and flags are read from either form.
 */
class AppPreferences private constructor() {

    /**
     * The stored text must equal a constant name exactly, case included; anything else, or no
     * value, gives IF_MEDIA.
     */
    val attrRecordMode: GalleryPolicy
        get() = GalleryPolicy.values().firstOrNull { it.name == string(KEY_ATTR_RECORD_MODE, GalleryPolicy.IF_MEDIA.name) }
            ?: GalleryPolicy.IF_MEDIA

    val isVibrateOnRecord: Boolean
        get() = Companion.isVibrateOnRecord

    // Attributes are saved as soon as a field is left.
    val isFeatureDisabled: Boolean
        get() = boolean(KEY_AUTO_SAVE_ATTRIBUTES, true)

    val isShowElevation: Boolean
        get() = Companion.isShowElevation

    val isShowPointNumber: Boolean
        get() = Companion.isShowPointNumber

    val isAveragingEnabled: Boolean
        get() = boolean(KEY_AVERAGING, false)

    // Worst fix quality level accepted (1 = RTK fix ... 6 = invalid).
    val minFixQuality: Int
        get() = number(KEY_MIN_FIX_QUALITY, 5f).toInt()

    /**
     * Marker and label sizes read as scale factors, giving 1 when unset or unparsable, e.g. a
     * stored "abc".
     */
    val pointMarkerSize: Float
        get() = number(KEY_POINT_MARKER_SIZE, 1f)

    val customPointMarkerSize: Float
        get() = number(KEY_CUSTOM_MARKER_SIZE, 1f)

    val labelSize: Float
        get() = number(KEY_LABEL_SIZE, 1f)

    companion object {
        const val KEY_LATLNG_UNIT = "pref_latlng_unit"
        const val KEY_LENGTH_UNIT = "pref_length_unit"
        const val KEY_AREA_UNIT = "pref_area_unit"
        const val KEY_ELEVATION_UNIT = "pref_elevation_unit"
        const val KEY_SPEED_UNIT = "pref_speed_unit"
        const val KEY_SHOW_UTM = "pref_show_utm"
        const val KEY_SHOW_ELEVATION = "pref_show_elevation"
        const val KEY_SHOW_POINT_NUMBER = "pref_show_point_number"
        const val KEY_VIBRATE_ON_RECORD = "pref_vibrate_on_record"
        const val KEY_DRAWING_MODE = "pref_drawing_mode"
        const val KEY_AUTO_SAVE_ATTRIBUTES = "pref_auto_save_attributes"
        const val KEY_ATTR_RECORD_MODE = "pref_attr_record_mode"
        const val KEY_AVERAGING = "pref_averaging"
        const val KEY_MIN_FIX_QUALITY = "pref_min_fix_quality"
        const val KEY_POINT_MARKER_SIZE = "pref_point_marker_size"
        const val KEY_CUSTOM_MARKER_SIZE = "pref_custom_marker_size"
        const val KEY_LABEL_SIZE = "pref_label_size"

        // The instance holds no state; every value is read through the companion helpers.
        val instance = AppPreferences()

        // getPreferences is called again on each access rather than kept.
        private val prefs: SharedPreferences
            get() = getPreferences()

        // Any stored type passes through toString, e.g. an Int 5 reads as "5"; a missing key gives
        // the default.
        private fun string(key: String, default: String): String = prefs.all[key]?.toString() ?: default

        // toBooleanStrictOrNull accepts only exact "true" or "false", so "True" or "1" give the
        // default.
        private fun boolean(key: String, default: Boolean): Boolean =
            when (val v = prefs.all[key]) {
                is Boolean -> v
                is String -> v.toBooleanStrictOrNull() ?: default
                else -> default
            }

        // Int, Long and Float values all pass through Number; the string "1.5" parses to 1.5 and
        // "abc" gives the default.
        private fun number(key: String, default: Float): Float =
            when (val v = prefs.all[key]) {
                is Number -> v.toFloat()
                is String -> v.toFloatOrNull() ?: default
                else -> default
            }

        // Units come back as stored text; AppSettings compares lengthUnit with this default text
        // exactly.
        val latLngUnit: String
            get() = string(KEY_LATLNG_UNIT, "Decimal Degrees")

        val lengthUnit: String
            get() = string(KEY_LENGTH_UNIT, "Meters, Kilometers")

        val areaUnit: String
            get() = string(KEY_AREA_UNIT, "Square Meters")

        val elevationUnit: String
            get() = string(KEY_ELEVATION_UNIT, "Meters")

        val speedUnit: String
            get() = string(KEY_SPEED_UNIT, "m/s")

        val isShowUtm: Boolean
            get() = boolean(KEY_SHOW_UTM, false)

        val isShowElevation: Boolean
            get() = boolean(KEY_SHOW_ELEVATION, false)

        val isShowPointNumber: Boolean
            get() = boolean(KEY_SHOW_POINT_NUMBER, false)

        val isVibrateOnRecord: Boolean
            get() = boolean(KEY_VIBRATE_ON_RECORD, true)

        // Opening the drawing menu switches the map to drawing mode.
        val isFeatureEnabled: Boolean
            get() = boolean(KEY_DRAWING_MODE, true)
    }
}
