/*
 * Wraps a TileProvider in a TileRenderer and gates both drawing and refresh on the visible flag,
 * so a hidden layer does nothing on either call.
 */
package app.velnonor

import android.graphics.Canvas
import map.tiles.TileProvider
import np.com.softwel.nwash_cu.cad.ViewControl

class MapLayer(var id: Int, private val name:String, private val source: TileProvider, private var visible: Boolean) {
    private val renderer = TileRenderer(source)
    fun draw(canvas: Canvas, view: ViewControl) {
        if(!visible)
            return
        renderer.draw(canvas, view)
    }
    fun drawHandles(view: ViewControl) {
        if(!visible)
            return
        renderer.refresh(view)
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }
}
