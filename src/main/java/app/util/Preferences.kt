/*
 * Top-level shortcuts that forward unchanged to getPreferences and DensityUtils.
 */
package app.util

import android.content.SharedPreferences

val preferences: SharedPreferences
    get() = getPreferences()

val displayDensityScale: Float
    get() = DensityUtils.getDisplayDensityScale()

fun intDpToPx(dp: Int): Int = DensityUtils.intDpToPx(dp)
