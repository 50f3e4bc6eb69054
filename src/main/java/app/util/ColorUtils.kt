/*
 * Colour helpers for alpha replacement, random colours and hex strings.
 */
package app.util

import android.graphics.Color
import java.util.Random

object ColorUtils {
    private val random = Random()

    // Same colour with the alpha (0-255) replaced.
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    /**
     * Color.rgb sets alpha to 255, so the result is always opaque.
     */
    fun randomColor(): Int = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))

    // KML colour order: aabbggrr.
    fun toAbgrHex(color: Int): String =
        String.format("%02x%02x%02x%02x", Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color))

    /**
     * Uppercase ARGB with alpha first, e.g. opaque red gives "#FFFF0000".
     */
    fun toArgbHex(color: Int): String = String.format("#%08X", color)

    fun colorToString(color: Int): String = toArgbHex(color)
}
