/*
 * Base for tagged overlays that draw themselves onto a canvas for a view.
 */
package app.map

import android.graphics.Canvas
import np.com.softwel.nwash_cu.cad.ViewControl

abstract class MapOverlay {
    abstract fun draw(canvas: Canvas, vc: ViewControl, forced: Boolean = false)
    abstract val tag: String

}
