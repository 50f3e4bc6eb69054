package app.velnonor

import android.graphics.Canvas
import android.util.Log
import geo.Vec2
import app.tiles.Tile
import map.tiles.TileProvider
import np.com.softwel.nwash_cu.cad.ViewControl
import kotlin.math.floor
import kotlin.math.pow

class TileRenderer (
    private val provider: TileProvider,
) : TileProvider.TileListener {

    private var tiles = ArrayList<Tile>()
    private var currentView: ViewControl? = null

    private val staleTiles = ArrayList<Tile>()

    init {
        // The provider holds one listener, so this renderer receives every tile it delivers.
        provider.listener = this
    }

    override fun onTileReady(x: Int, y: Int, z: Int, data: ByteArray) {
        // Tiles arrive from provider callbacks while draw iterates the list, so adds and iteration
        // share this lock.
        synchronized(tiles) {
            tiles.add(Tile(x, y, z, data))
            currentView?.invalidate() // redraw map with latest tile
        }
    }

    override fun onLoadFinished() {
        synchronized(tiles) {
            tiles.removeAll(staleTiles)
        }
    }

    fun draw(canvas: Canvas, view: ViewControl) {
        currentView = view
        synchronized(tiles) {
            tiles.forEach { tile -> tile.draw(canvas, view) }
        }
    }

    fun refresh(view: ViewControl) {
        provider.listener = this // refresh listener;
        val extents = view.extents
        // Above the provider's maximum zoom the deepest available tiles are requested and drawn
        // scaled.
        val z = view.mapZoomLevel.coerceAtMost(provider.maxZoom) // shows max zoom tiles beyond max zoom level;
        val t0 = tileForPoint(extents.getTopLeft(), z) // check tiles to be loaded for 1st corner
        val t2 = tileForPoint(extents.getBottomRight(), z) // check tiles to be loaded for last corner
        val reqTiles = ArrayList<Tile>()     // array for required tiles

        // make a list of required tiles
        for (x in t0.x..t2.x) {
            for (y in t0.y..t2.y) {
                reqTiles.add(Tile(x,y,z))
            }
        }

        // remove already loaded tiles from required array (don't reload duplicates)
        try {
            for (tile in tiles) {
                // Relies on Tile equality to drop tiles already held, so only missing ones are
                // requested.
                reqTiles.removeAll{ it == tile }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // mark tiles of another zoom level or outside the current display extent as stale
        synchronized(tiles) {
            staleTiles.clear()
            for (tile in tiles) {
                if (tile.z != z) {
                    staleTiles.add(tile)
                }
                // A tile at a stale zoom that is also off-screen is added twice; removeAll handles
                // the duplicate.
                if (!extents.intersects(tile.bounds)) {
                    staleTiles.add(tile)
                }
            }
        }
        // sort required tiles in order of distance from current center tile
        // (use t0 and t2 = tiles for 1st and last corner) ...
        val tcx = (t0.x + t2.x).toDouble() / 2.0
        val tcy = (t0.y + t2.y).toDouble() / 2.0
        if (reqTiles.size > 1) {
            // Squared distance from the centre tile orders requests centre-out, e.g. with t0 (2,3)
            // and t2 (4,5) tile (3,4) comes first.
            reqTiles.sortBy{ tile ->
                (tile.x - tcx).pow(2) + (tile.y - tcy).pow(2)
            }
        }

        Log.e("TILE", "Required Tiles: " + reqTiles.size.toString())
        // run background tile requests
        reqTiles.forEach{ tile -> provider.requestTile(tile.x, tile.y, tile.z) }
    }

    companion object {
        fun tileForPoint(xy: Vec2, zoom: Int): Tile {
            val powerZ = 2.0.pow(zoom)
            // Maps x from [-size, size] to [0, 2^zoom); e.g. x = 0 at zoom 2 gives tile 2.
            var tileX = floor((xy.doubleX + Tile.earthCircumference) / (2 * Tile.earthCircumference) * powerZ).toInt()
            if (tileX < 0) {
                tileX = 0
            }
            if (tileX > powerZ - 1) {
                tileX = powerZ.toInt() - 1
            }
            // Y is measured down from the top edge, so larger world y gives a smaller tile row.
            var tileY = floor((Tile.earthCircumference - xy.doubleY) / (2 * Tile.earthCircumference) * powerZ).toInt()
            if (tileY < 0) {
                tileY = 0
            }
            if (tileY > powerZ - 1) {
                tileY = powerZ.toInt() - 1
            }
            return Tile(tileX, tileY, zoom)
        }
    }
}
