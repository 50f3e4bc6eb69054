package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import app.migration.Project
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LayersTest {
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
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == itemId }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
        Main.idle()
    }

    private fun rows(sql: String, vararg args: String): List<List<String?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    @Test
    fun newFeatureLayerFromThePanelIsStored() {
        val activity = layers()
        addMenu(activity, R.id.action_add_feature_layer)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        Main.find<EditText>(dialog.window!!.decorView).setText("Wells")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertEquals(listOf(listOf("Wells")), rows("SELECT name FROM feature_layers"))
    }
}
