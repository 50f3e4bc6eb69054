/*
 * Holds one point style row: a drawable and the label shown beside it.
 */
package app.layers

import android.content.Context
import android.graphics.drawable.Drawable

data class PointStyleRowItem(private val context: Context, val imageID: Drawable, val label: String) {
}
