/*
 * Builds the picker's view in code each time show runs: a preview swatch, the ARGB hex text and
 * one 0–255 slider per channel. Every slider writes into the single color field, so changes on
 * different channels add up, and OK later delivers that field.
 */
package app.codec

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.util.ColorUtils

/**
 * Picks a colour with one slider per channel (alpha only when showAlpha is set, otherwise the
 * initial alpha is kept); OK hands the colour to onPicked, Cancel leaves it unchanged.
 */
class ColorPickerDialog(
    private val context: Context?,
    initial: Int,
    private val showAlpha: Boolean = false,
    private val onPicked: (Int) -> Unit
) {
    private var color = initial

    fun show() {
        // show requires a non-null context; the screen density converts the 16 dp padding and the
        // 48 dp preview height to pixels.
        val dp = context!!.resources.displayMetrics.density
        val padding = (16 * dp).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)

        val preview = View(context)
        preview.setBackgroundColor(color)
        layout.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * dp).toInt()))
        val hexText = TextView(context)
        hexText.text = ColorUtils.toArgbHex(color)
        layout.addView(hexText)

        // Each pair is a channel name and its bit offset in the ARGB int; when alpha is shown it
        // goes first, at bit 24.
        val channels = arrayListOf("R" to 16, "G" to 8, "B" to 0)
        if (showAlpha) channels.add(0, "A" to 24)
        for ((name, shift) in channels) {
            val label = TextView(context)
            label.text = name
            layout.addView(label)
            val seek = SeekBar(context)
            seek.max = 255
            // The slider starts at the channel's current value, e.g. for 0xFF3366CC the G slider
            // starts at (0xFF3366CC shr 8) and 0xFF = 0x66 = 102.
            seek.progress = (color shr shift) and 0xFF
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Clears the channel's 8 bits and writes the new value there, e.g. R = 0x80 on
                    // 0xFF3366CC gives 0xFF8066CC; the other channels, including a hidden alpha,
                    // are unchanged.
                    color = (color and (0xFF shl shift).inv()) or (progress shl shift)
                    preview.setBackgroundColor(color)
                    hexText.text = ColorUtils.toArgbHex(color)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
            layout.addView(seek)
        }

        AlertDialog.Builder(context)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPicked(color) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
