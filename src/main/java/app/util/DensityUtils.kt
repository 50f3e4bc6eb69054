/*
 * Converts density-independent pixels to physical pixels using the application context's display
 * metrics. Conversions truncate toward zero with toInt, so 1.5dp at density 1.5 gives 2.25 and
 * returns 2px.
 */
package app.util

import android.util.TypedValue
import np.com.softwel.nwash_cu.App

object DensityUtils {
    fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            App.AppContext.resources.displayMetrics).toInt()
    }

    fun intDpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            App.AppContext.resources.displayMetrics).toInt()
    }

    fun getDisplayDensity(): Float {
        return App.AppContext.resources.displayMetrics.density
    }

    @get:JvmName("displayDensityScaleValue")
    val displayDensityScale: Float
        get() = getDisplayDensityScale()

    /**
     * The ratio is densityDpi over 320, so a 480 dpi screen gives 1.5 and a 160 dpi screen gives
     * 0.5.
     */
    fun getDisplayDensityScale(): Float {
        return App.AppContext.resources.displayMetrics.densityDpi / 320.0f
    }
}
