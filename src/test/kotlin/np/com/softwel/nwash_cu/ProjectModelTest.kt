/*
 * Runs under Robolectric an end-to-end check that creating a project from the projects panel's
 * dialog writes Survey.swm2, makes it the current project, switches the panel to
 * ProjectAttributeFragment and creates the listed SQLite tables. It then saves a point layer, a
 * numeric field, a feature with one GNSS point and an attribute value, and reads each back through
 * the model lookups.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.widget.EditText
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.recording.ProjectAttributeFragment
import app.migration.Project
import app.util.AppDirectories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProjectModelTest {
    @Test
    fun newProjectFromThePanelHoldsItsSchemaAndAFeatureReadsBack() {
        val activity = Main.start("First")
        Main.nav(activity, R.id.nav_projects)
        Main.click(Main.panel(activity)!!.requireView(), R.id.btnMaximize)
        // Takes the most recently shown alert dialog, so it relies on the maximize click having
        // just opened the name prompt.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        Main.find<EditText>(dialog.window!!.decorView).setText("Survey")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()

        assertTrue(File(AppDirectories.projectsDirectory, "Survey.swm2").exists())
        assertEquals("Survey", Project.current()!!.name)
        assertTrue(Main.panel(activity) is ProjectAttributeFragment)
        // Collects table names from sqlite_master; generateSequence ends at the first null, which
        // comes once the cursor is exhausted, and use closes the cursor.
        val tables = Project.current()!!.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        assertTrue(tables.containsAll(listOf("feature_layers", "features", "points", "attribute_fields",
            "attribute_values", "photos", "tracks", "external_layers", "layer_style", "project_info", "project_attributes")))

        val layer = FeatureLayer.createLayer("Wells", GeometryType.POINT, PointMarker.createRandom(), false)
        FeatureLayer.saveLayer(layer)
        // layer.subtitle serves as the layer key here and in every later lookup.
        val field = AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, layer.subtitle, "")
        field.save()
        val feature = Feature(0, layerId = layer.subtitle, name = "Well 1")
        feature.save()
        feature.appendPoint(GnssPoint(27.7, 85.3, 1300.0, 1290.0, 1000L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null)
        AttributeValue(feature.uuid, field.uuid, AttributeType.NUMERIC.typeName, "12.5").save()

        // single() fails on zero or several features, so this also catches duplicate saves.
        val read = FeatureLayer.getFeaturesByLayer(layer.subtitle).single()
        assertEquals("Well 1", read.name)
        val point = read.loadPoints().single()
        assertEquals(27.7, point.lat, 1e-9)
        assertEquals(1.5, point.instrumentHeight, 1e-9)
        // The value is saved and compared as the string "12.5", with its type passed separately by
        // typeName.
        assertEquals("12.5", AttributeValue.find(feature.uuid, field.uuid)!!.getValue())
        assertEquals("Depth", FeatureLayer.findByUuid(layer.subtitle)!!.getAttributeFields().single().fieldName)
    }
}
