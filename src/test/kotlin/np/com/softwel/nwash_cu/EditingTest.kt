package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.migration.Project
import app.util.mapSession
import com.github.clans.fab.FloatingActionMenu
import geo.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import projection.WebMercator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditingTest {
    private lateinit var activity: MapsActivity

    private fun layer(name: String, type: GeometryType, drawn: Boolean = true) =
        FeatureLayer.createLayer(name, type, PointMarker.createRandom(), drawn).also { FeatureLayer.saveLayer(it) }

    private fun rows(sql: String, vararg args: String): List<List<String?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    /** Lets the draw menu's animations run out. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id)!!.performClick()
        settle()
    }

    /** Picks [title] in the popup menu just shown. */
    private fun popup(title: String) {
        val list = Main.find<ListView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(null, i, 0)
        settle()
    }

    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    private fun tap(lat: Double, lon: Double) {
        activity.onPointClick(WebMercator.project(LatLng(lat, lon)))
        settle()
    }

    private fun tapMarker(tagStart: String) {
        val m = mapSession!!.markers.first { it.tag.startsWith(tagStart) }
        activity.onEntitiesTap(arrayListOf(m), WebMercator.project(m.point))
        settle()
    }

    private fun points(fid: String) = rows("SELECT lat, lon, snap_id FROM points WHERE fid=? ORDER BY seq", fid)
        .map { Triple(it[0]!!.toDouble(), it[1]!!.toDouble(), it[2]) }

    private fun lons(fid: String) = points(fid).map { Math.round(it.second * 1e4) / 1e4 }

    private fun marker(fid: String, seq: Int) = mapSession!!.markers.first { it.tag.split("||").let { t -> t[2] == fid && t[3] == "$seq" } }

    private fun newFeature(): String {
        click(R.id.fabItem)
        popup("New Feature")
        press(AlertDialog.BUTTON_POSITIVE)
        return rows("SELECT uuid FROM features ORDER BY rowid DESC LIMIT 1").single()[0]!!
    }

    // J41
    @Test
    fun drawsAndEditsLinesWithTheDrawMenu() {
        activity = Main.start()
        layer("Pipes", GeometryType.LINE)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.fabDrawMenu)!!
        menu.toggle(false)
        settle()
        val main = newFeature()
        assertEquals("Pipes 1", rows("SELECT name FROM features WHERE uuid=?", main).single()[0])

        click(R.id.fabAddPoint)
        tap(27.70, 85.30)
        tap(27.70, 85.32)
        click(R.id.fabAddPoint)
        tap(27.7001, 85.31)
        assertEquals(listOf(85.30, 85.31, 85.32), lons(main))
        click(R.id.btnUndo)
        assertEquals(listOf(85.30, 85.32), lons(main))

        // A branch snapped to the main line's end
        val branch = newFeature()
        click(R.id.fabAddPoint)
        tap(27.71, 85.32)
        tapMarker(marker(main, 1).tag)
        val end = rows("SELECT uuid FROM points WHERE fid=? AND seq=1", main).single()[0]
        assertEquals(end, points(branch)[1].third)

        // Dragging the end moves the branch's snapped vertex with it
        val m = marker(main, 1)
        m.setLatLng(LatLng(27.69, 85.33))
        activity.onMarkerMoved(m)
        assertEquals(Pair(27.69, 85.33), points(main)[1].let { Pair(it.first, it.second) })
        assertEquals(Pair(27.69, 85.33), points(branch)[1].let { Pair(it.first, it.second) })
        click(R.id.btnUndo)
        assertEquals(85.32, points(branch)[1].second, 1e-9)

        // Deleting a vertex of the selected line, and undoing it
        click(R.id.fabDeletePoint)
        tapMarker(marker(branch, 0).tag)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(85.32), lons(branch))
        click(R.id.btnUndo)
        assertEquals(listOf(85.32, 85.32), lons(branch))

        // A feature left without points goes when the menu closes
        click(R.id.fabDeletePoint)
        val empty = newFeature()
        assertEquals("Pipes 3", rows("SELECT name FROM features WHERE uuid=?", empty).single()[0])
        menu.toggle(false)
        settle()
        assertEquals(listOf("Pipes 1", "Pipes 2"), rows("SELECT name FROM features ORDER BY rowid").map { it[0] })
    }
}
