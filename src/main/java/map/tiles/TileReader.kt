/*
 * Holds one shared empty tile, 0 by 0 with no data, that callers compare results against.
 */
package map.tiles

interface TileReader {
    companion object EMPTY_TILES {
        private val EMPTY_TILE = TileImage(0, 0, null)
        fun getEmptyTile(): TileImage {
            return EMPTY_TILE
        }
        fun emptyTile(): TileImage = EMPTY_TILE
    }
}
