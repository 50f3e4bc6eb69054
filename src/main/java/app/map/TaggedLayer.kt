/*
 * Pairs a tag, z-order and visibility flag with a TileRenderer created once from the given tile
 * provider.
 */
package app.map

import app.velnonor.TileRenderer
import map.tiles.TileProvider

class TaggedLayer(
    val tag: String,
    private val provider: TileProvider,
    var zIndex: Float,
    var isVisible: Boolean
) {

    val renderer = TileRenderer(provider)
    fun reset() {

    }
}
