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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import geo.LatLng
import geo.LatLngBounds
import np.com.softwel.nwash_cu.cad.ViewControl
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** Lets the map's poll, its background tasks and their callbacks run until [done] holds. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun map(activity: MapsActivity) = activity.findViewById<ViewControl>(R.id.cadView)!!

    /** Points the map at Kathmandu (the host draws no frames, so the test draws one). */
    private fun lookAtKathmandu(activity: MapsActivity) {
        map(activity).latLngBounds = LatLngBounds(LatLng(27.65, 85.25), LatLng(27.75, 85.35))
        centre(activity)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** The colour the map shows at its centre. */
    private fun centre(activity: MapsActivity): Int {
        val cad = map(activity)
        val bitmap = Bitmap.createBitmap(cad.width, cad.height, Bitmap.Config.ARGB_8888)
        cad.draw(Canvas(bitmap))
        return bitmap.getPixel(cad.width / 2, cad.height / 2)
    }

    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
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

    @Test
    fun mbtilesLayerIsStoredAndItsTilesDrawn() {
        val file = File(AppDirectories.mbtilesDirectory.apply { mkdirs() }, "valley.mbtiles")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for (x in 0..1) for (y in 0..1)
                db.execSQL("INSERT INTO tiles VALUES (1, ?, ?, ?)", arrayOf<Any>(x, y, png(Color.RED)))
        }
        val activity = layers()
        lookAtKathmandu(activity)
        addMenu(activity, R.id.action_add_mbtile)
        choose(file, "Valley")

        val (uuid, path) = rows("SELECT uuid, full_path FROM external_layers WHERE source_type='MBTILES'").single()
        assertEquals(file.canonicalPath, path)
        assertEquals(listOf(uuid), mapSession!!.layerItems.map { it.tag })
        settle { centre(activity) == Color.RED }
    }
}
