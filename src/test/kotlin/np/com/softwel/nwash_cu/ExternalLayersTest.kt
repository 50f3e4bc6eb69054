package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.view.MenuItem
import android.widget.EditText
import android.widget.ListView
import app.migration.Project
import app.util.AppDirectories
import app.util.mapSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExternalLayersTest {
    private fun layers(): MapsActivity {
        val activity = Main.start("Layers")
        Main.nav(activity, R.id.nav_layers)
        return activity
    }

    /** Picks [itemId] from the layer panel's "+" menu. */
    private fun addMenu(activity: MapsActivity, itemId: Int) {
        Main.click(Main.panel(activity)!!.requireView(), R.id.btnAddLayer)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = Main.all(popup.contentView).filterIsInstance<ListView>().first()
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
        Main.idle()
    }

    /** In the file chooser: ticks [file], names the layer and adds it. */
    private fun choose(file: File, name: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val root = dialog.window!!.decorView
        val list = root.findViewById<ListView>(R.id.lstFiles)!!
        list.setItemChecked((0 until list.adapter.count).first { list.adapter.getItem(it) == file.name }, true)
        root.findViewById<EditText>(R.id.txtName)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
    }

    private fun rows(sql: String, vararg args: String): List<List<String?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    private fun write(dir: File, name: String, text: String) = File(dir.apply { mkdirs() }, name).apply { writeText(text) }

    @Test
    fun geoJsonLayerIsStoredAndDrawn() {
        val file = write(AppDirectories.geojsonDirectory, "wards.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"W1"},"geometry":{"type":"Polygon","coordinates":[[[85.3,27.7],[85.31,27.7],[85.31,27.71],[85.3,27.7]]]}},
            {"type":"Feature","properties":{"name":"Tap"},"geometry":{"type":"Point","coordinates":[85.305,27.705]}}]}""")
        val activity = layers()
        addMenu(activity, R.id.action_add_geojson)
        choose(file, "Wards")

        val (uuid, path) = rows("SELECT uuid, full_path FROM external_layers WHERE source_type='GEOJSON' AND name='Wards'").single()
        assertEquals(file.canonicalPath, path)
        val session = mapSession!!
        assertEquals(listOf("DETAIL||$uuid||0"), session.pendingPolygons.map { it.tag })
        assertEquals(listOf("DETAIL||$uuid||1"), session.pendingMarkers.map { it.tag })
        assertEquals(27.705, session.pendingMarkers.single().point.lat, 1e-9)
    }
}
