/*
 * Robolectric tests that work the map screen's layer panel through its views and dialogs, then
 * check the outcome in the open project's database and in the map session's markers and tile
 * items. The Panel object holds the shared steps: opening the panel, picking from the "+" popup
 * menu, tapping a list row, reading the listed titles, querying rows and polling until a condition
 * holds. Most tests open the panel, store layers directly through the model classes, then go to
 * the layers drawer item again before touching rows. Query results come back as lists of strings,
 * so numbers, flags and colours are compared by their text.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.MapLayer
import app.attributes.PointMarker
import app.attributes.PointSymbol
import app.gnss.FixType
import app.gnss.GnssPoint
import app.migration.Project
import app.util.mapSession
import layers.XyzLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/** Drives the layer panel (drawer item "Layers") as a user would; shared with ExternalLayersTest. */
object Panel {
    /**
     * Starts the named project and goes to the layers drawer item; the returned activity is what
     * the other helpers take.
     */
    fun open(project: String = "Layers"): MapsActivity {
        val activity = Main.start(project)
        Main.nav(activity, R.id.nav_layers)
        return activity
    }

    /** Picks [itemId] from the panel's "+" menu. */
    fun addMenu(activity: MapsActivity, itemId: Int) {
        // The menu item is found by id, not by position, so reordering the menu does not break
        // callers; first throws NoSuchElementException when the id is absent, as in a locked
        // project where some items are not offered.
        Main.click(Main.panel(activity)!!.requireView(), R.id.btnAddLayer)
        val list = menuList()
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
        Main.idle()
    }

    /** The items of the "+" menu last shown. */
    fun menuList(): ListView {
        // The popup's items are read from the first ListView in the content view tree of the most
        // recent popup window.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        return Main.all(popup.contentView).filterIsInstance<ListView>().first()
    }

    /** Taps the list row of the layer titled [title] (selecting it) and returns the row as bound then. */
    fun row(activity: MapsActivity, title: String): View {
        val list = Main.panel(activity)!!.requireView().findViewById<ListView>(R.id.layerList)!!
        // single throws when no row, or more than one row, has the title, so the listed titles
        // must be unique. The row is bound again after the click and idle, so the returned view
        // shows the row as selected.
        val pos = (0 until list.adapter.count).single { (list.adapter.getItem(it) as MapLayer).title == title }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        Main.idle()
        return list.adapter.getView(pos, null, list)
    }

    /**
     * Titles are returned in adapter order, which is the order the panel shows; the visibility
     * test treats the first title as the top tile layer.
     */
    fun titles(activity: MapsActivity): List<String> {
        val list = Main.panel(activity)!!.requireView().findViewById<ListView>(R.id.layerList)!!
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as MapLayer).title }
    }

    /**
     * The cast throws when no alert dialog has been shown yet.
     */
    fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Each argument is bound in order to a "?" placeholder. Every column is read with getString,
     * so an integer 1 comes back as "1" and SQL NULL as null. The sequence ends when moveToNext
     * returns false, and use closes the cursor even if reading throws.
     */
    fun rows(sql: String, vararg args: String): List<List<String?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    /** Lets the map's poll, background tasks and their callbacks run until [done] holds. */
    fun settle(done: () -> Boolean) {
        // The condition is checked before any waiting, so an already true condition returns at
        // once. Each round runs 100 ms of the main looper's clock, then sleeps 20 ms of real time
        // so background threads can progress. After 20 seconds of real time, check throws
        // IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}

/**
 * Each test starts from a fresh project named "Layers" and checks both what the panel shows and
 * what was stored.
 */
@RunWith(RobolectricTestRunner::class)
class LayersTest {
    /**
     * Used only as the single point appended to the test feature in the visibility test.
     */
    private val fix = GnssPoint(27.7, 85.3, 1300.0, 1290.0, 1000L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02)

    /** A stored feature layer, as an earlier session left it. */
    private fun layer(name: String, type: GeometryType = GeometryType.POINT) =
        FeatureLayer.createLayer(name, type, PointMarker(Color.BLUE, 2f, Color.BLUE, PointSymbol.CIRCLE), false).apply { save() }

    /** Sets the colour picker's red, green and blue sliders (the last three; alpha, when shown, stays). */
    private fun seek(root: View, color: Int) {
        // Assumes red, green and blue are the last three SeekBars in view order. Channels 0 to 255
        // become progress directly; Color.RED sets 255, 0, 0.
        val bars = Main.all(root).filterIsInstance<SeekBar>().takeLast(3)
        bars[0].progress = Color.red(color); bars[1].progress = Color.green(color); bars[2].progress = Color.blue(color)
    }

    @Test
    fun newDrawnLineLayerFromThePanelIsStoredAndListed() {
        // Spinner position 1 is the line type, which the assertion expects to be stored as "Line",
        // with drawn and active both 1.
        val activity = Panel.open()
        Panel.addMenu(activity, R.id.action_add_drawn_layer)
        val dialog = Panel.latestDialog()
        dialog.findViewById<EditText>(R.id.txtLayerName)!!.setText("Roads")
        dialog.findViewById<Spinner>(R.id.spnLayerType)!!.setSelection(1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()

        // Exactly one stored layer is expected; any extra row fails the comparison.
        assertEquals(listOf(listOf("Roads", "Line", "1", "1")), Panel.rows("SELECT name, geom_type, drawn, active FROM feature_layers"))
        assertFalse(dialog.isShowing)
        assertEquals(listOf("Roads"), Panel.titles(activity))
    }

    @Test
    fun layerSettingsRenameAddAnAttributeAndPickTheLabel() {
        val activity = Panel.open()
        val wells = layer("Wells")
        // The layer was stored after the panel opened, so the panel is reached again before its
        // row is looked up.
        Main.nav(activity, R.id.nav_layers)
        Main.click(Panel.row(activity, "Wells"), R.id.btnDataLayerSettings)
        val settings = Panel.latestDialog()

        // Rename opens a second dialog on top; the settings dialog stays open and its name text is
        // checked once the rename is confirmed.
        settings.findViewById<View>(R.id.txtLayerRename)!!.performClick()
        Main.idle()
        val rename = Panel.latestDialog()
        Main.find<EditText>(rename.window!!.decorView).setText("Water points")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertEquals("Water points", settings.findViewById<TextView>(R.id.txtLayerName)!!.text.toString())

        settings.findViewById<View>(R.id.btnAddLayerAttr)!!.performClick()
        Main.idle()
        val chooser = Panel.latestDialog()
        Main.find<EditText>(chooser.window!!.decorView).setText("Depth")
        // Selecting by ordinal assumes the type spinner lists AttributeType values in declaration
        // order.
        Main.find<Spinner>(chooser.window!!.decorView).setSelection(AttributeType.NUMERIC.ordinal)
        Main.idle()
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        // The layer's subtitle serves as its id in layer_id. single asserts that exactly one Depth
        // field of numeric type was created.
        val fieldId = Panel.rows("SELECT uuid FROM attribute_fields WHERE layer_id=? AND field_name='Depth' AND data_type=?",
            wells.subtitle, AttributeType.NUMERIC.typeName).single()[0]!!
        assertEquals(1, settings.findViewById<ListView>(R.id.lstAttributes)!!.adapter.count)

        // Position 1 is expected to be the Depth field, since the assertion below expects its uuid
        // as label_field_id.
        settings.findViewById<Spinner>(R.id.spnLabelField)!!.setSelection(1)
        Main.idle()
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertEquals(listOf(listOf("Water points", fieldId)), Panel.rows("SELECT name, label_field_id FROM feature_layers"))
    }

    @Test
    fun aScreenTurnedWithTheLayerSettingsOpenComesBackToTheMapOfTheOpenProject() {
        // Turning the screen with the settings dialog open must leave no fragments attached and
        // the same project open.
        val activity = Panel.open()
        layer("Wells")
        Main.nav(activity, R.id.nav_layers)
        Main.click(Panel.row(activity, "Wells"), R.id.btnDataLayerSettings)
        val turned = Main.screen.recreate().get()
        Main.idle()
        assertEquals(emptyList<Any>(), turned.supportFragmentManager.fragments)
        assertEquals("Layers", Project.current()!!.name)
    }

    @Test
    fun pointAndLineSymbolsAreSavedToTheLayer() {
        val activity = Panel.open()
        layer("Wells")
        layer("Pipes", GeometryType.LINE)
        Main.nav(activity, R.id.nav_layers)

        Main.click(Panel.row(activity, "Wells"), R.id.btndataLayerStyle)
        val points = Panel.latestDialog()
        val shapes = points.findViewById<ListView>(R.id.listView2)!!
        // The list itself is passed as the clicked view; position 1 is expected to be the square
        // symbol, as the last assertion checks.
        shapes.performItemClick(shapes, 1, 1)
        points.findViewById<View>(R.id.imageButton)!!.performClick()
        Main.idle()
        val picker = Panel.latestDialog()
        seek(picker.window!!.decorView, Color.RED)
        // The colour picker is confirmed before the style dialog, so the chosen red is in place
        // when the style is saved.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        points.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()

        Main.click(Panel.row(activity, "Pipes"), R.id.btndataLayerStyle)
        val line = Panel.latestDialog()
        line.findViewById<View>(R.id.btnLineColor)!!.performClick()
        Main.idle()
        val linePicker = Panel.latestDialog()
        seek(linePicker.window!!.decorView, Color.GREEN)
        linePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val width = line.findViewById<SeekBar>(R.id.seekWidth)!!
        // The listener is called directly with fromUser true. Progress 4 is expected to be stored
        // as width 5, so the stored width is progress plus one.
        shadowOf(width).onSeekBarChangeListener.onProgressChanged(width, 4, true)
        line.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()

        // Wells keeps width 2, the size given to its marker when it was created, while Pipes gets
        // the 4 + 1 from the slider.
        assertEquals(listOf(
            listOf("Pipes", Color.GREEN.toString(), "5"),
            listOf("Wells", Color.RED.toString(), "2")),
            Panel.rows("SELECT name, color, CAST(line_width AS INTEGER) FROM feature_layers ORDER BY name"))
        assertEquals(PointSymbol.SQUARE, FeatureLayer.getAllLayers().single { it.title == "Wells" }.shape)
    }

    @Test
    fun visibilityOrderAndDeleteInTheLayerList() {
        val activity = Panel.open()
        val wells = layer("Wells")
        // One feature with one point and one attribute value lets the delete step check that all
        // of them go with the layer.
        val feature = Feature(0, layerId = wells.subtitle, name = "Well 1").apply { save(); appendPoint(fix, null) }
        val field = AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, wells.subtitle, "").apply { save() }
        AttributeValue(feature.uuid, field.uuid, AttributeType.NUMERIC.typeName, "12.5").save()
        for (name in listOf("Streets", "Terrain"))
            // Both tile layers get the same zIndex of 9000, so only the move step makes their
            // order differ.
            XyzLayer(name = name, fullPath = Main.TILE_SERVER + "/$name/{z}/{x}/{y}.png", active = true, cache = false, zIndex = 9000).save()
        mapSession!!.reloadLayers()
        // Waits until a marker tagged "FEATURE||" plus the Wells id is on the map, so hiding the
        // layer has markers to disable.
        Panel.settle { mapSession!!.markers.any { it.tag.startsWith("FEATURE||${wells.subtitle}") } }
        Main.nav(activity, R.id.nav_layers)

        // Hiding the feature layer
        Panel.row(activity, "Wells").findViewById<CheckBox>(R.id.chkIsActive)!!.performClick()
        assertEquals("0", Panel.rows("SELECT active FROM feature_layers").single()[0])
        // Every feature marker must be disabled, not removed.
        assertTrue(mapSession!!.markers.filter { it.tag.startsWith("FEATURE") }.none { it.enabled })

        // Moving the top tile layer down: it is then drawn under the other
        val top = Panel.titles(activity).first()
        Main.click(Panel.row(activity, top), R.id.btnLayerDown)
        // Ordered by z_index from highest down, the stored tile layers must match the first two
        // listed titles, with the moved layer second.
        val order = Panel.rows("SELECT name FROM external_layers ORDER BY z_index DESC").map { it[0] }
        assertEquals(Panel.titles(activity).take(2), order)
        assertEquals(top, order[1])
        // Each map tile item's tag holds its layer's uuid, which maps back to a name; the layer
        // listed first must get the higher zIndex on the map.
        val z = mapSession!!.layerItems.associate { item -> Panel.rows("SELECT name FROM external_layers WHERE uuid=?", item.tag).single()[0] to item.zIndex }
        assertTrue(z[order[0]]!! > z[order[1]]!!)

        // Deleting a tile layer and the feature layer with its features, points and values
        for ((title, button) in listOf(top to R.id.btnDeleteLayer, "Wells" to R.id.btnDeleteDataLayer)) {
            Main.click(Panel.row(activity, title), button)
            // android.R.id.button1 is the positive button, which confirms each delete.
            Main.click(ShadowDialog.getLatestDialog().window!!.decorView, android.R.id.button1)
        }
        assertEquals(listOf(order[0]), Panel.titles(activity))
        assertEquals(listOf(order[0]), Panel.rows("SELECT name FROM external_layers").map { it[0] })
        assertEquals(1, mapSession!!.layerItems.size)
        // The table name is the failure message, so a leftover row names its table.
        for (table in listOf("feature_layers", "features", "points", "attribute_values"))
            assertEquals(table, "0", Panel.rows("SELECT count(*) FROM $table").single()[0])
        assertTrue(mapSession!!.markers.none { it.tag.startsWith("FEATURE") })
    }

    @Test
    fun aRowReusedForAnotherKindOfLayerActsOnlyOnTheLayerItNowShows() {
        val activity = Panel.open()
        layer("Wells")
        for (name in listOf("Streets", "Terrain"))
            XyzLayer(name = name, fullPath = Main.TILE_SERVER + "/$name/{z}/{x}/{y}.png", active = true, cache = false, zIndex = 9000).save()
        mapSession!!.reloadLayers()
        Main.nav(activity, R.id.nav_layers)
        val list = Main.panel(activity)!!.requireView().findViewById<ListView>(R.id.layerList)!!
        val (wells, streets, terrain) = listOf("Wells", "Streets", "Terrain").map { Panel.titles(activity).indexOf(it) }
        // Reads the single value of a one-row, one-column query.
        fun active(sql: String) = Panel.rows(sql).single()[0]

        // The feature layer's row, scrolled away and reused for a tile layer
        val tiles = list.adapter.getView(streets, list.adapter.getView(wells, null, list), list)
        tiles.findViewById<CheckBox>(R.id.chkIsActive)!!.performClick()
        assertEquals("0", active("SELECT active FROM external_layers WHERE name='Streets'"))
        assertEquals("1", active("SELECT active FROM feature_layers"))

        // A tile layer's row reused for the feature layer
        val feature = list.adapter.getView(wells, list.adapter.getView(terrain, null, list), list)
        // The style button, absent on tile rows, must show again on a tile row reused for the
        // feature layer.
        assertEquals(View.VISIBLE, feature.findViewById<View>(R.id.btndataLayerStyle)!!.visibility)
        feature.findViewById<CheckBox>(R.id.chkIsActive)!!.performClick()
        assertEquals("0", active("SELECT active FROM feature_layers"))
        assertEquals("1", active("SELECT active FROM external_layers WHERE name='Terrain'"))
    }

    @Test
    fun takenNamesAreRefused() {
        val activity = Panel.open()
        val wells = layer("Wells")
        layer("Pipes", GeometryType.LINE)
        AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, wells.subtitle, "").save()
        Main.nav(activity, R.id.nav_layers)

        // A new layer named like another, whatever the case
        Panel.addMenu(activity, R.id.action_add_feature_layer)
        val add = Panel.latestDialog()
        add.findViewById<EditText>(R.id.txtLayerName)!!.setText("wells")
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Layer having name wells exists", ShadowToast.getTextOfLatestToast())
        assertTrue(add.isShowing)
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Main.idle()

        // Renaming to another layer's name, and a second attribute of the same name
        Main.click(Panel.row(activity, "Wells"), R.id.btnDataLayerSettings)
        val settings = Panel.latestDialog()
        settings.findViewById<View>(R.id.txtLayerRename)!!.performClick()
        Main.idle()
        val rename = Panel.latestDialog()
        // "PIPES" clashes with "Pipes"; the rename dialog stays open, and the names checked at the
        // end are unchanged.
        Main.find<EditText>(rename.window!!.decorView).setText("PIPES")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(rename.isShowing)
        settings.findViewById<View>(R.id.btnAddLayerAttr)!!.performClick()
        Main.idle()
        val chooser = Panel.latestDialog()
        Main.find<EditText>(chooser.window!!.decorView).setText("Depth")
        // A second Depth attribute on the same layer is refused with the attribute_exists text,
        // and only the first field stays stored.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.attribute_exists, "Depth"), ShadowToast.getTextOfLatestToast())
        assertTrue(chooser.isShowing)

        assertEquals(listOf("Pipes", "Wells"), Panel.rows("SELECT name FROM feature_layers ORDER BY name").map { it[0] })
        assertEquals("1", Panel.rows("SELECT count(*) FROM attribute_fields").single()[0])
    }

    @Test
    fun aLockedProjectKeepsItsFeatureLayersAsTheyAre() {
        val activity = Main.start("Layers")
        layer("Wells")
        // The ReadOnly flag is written after the layer is stored and before the panel is reached
        // again.
        Project.current()!!.database.execSQL("INSERT INTO project_info (attr, value) VALUES ('ReadOnly', '1')")
        Main.nav(activity, R.id.nav_layers)

        // Only outside layers can be added
        Main.click(Main.panel(activity)!!.requireView(), R.id.btnAddLayer)
        // Collects the ids the "+" menu offers: GeoJSON import stays, while both ways of adding
        // feature layers are gone.
        val items = Panel.menuList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).itemId } }
        assertTrue(R.id.action_add_geojson in items)
        assertFalse(R.id.action_add_feature_layer in items || R.id.action_add_drawn_layer in items)

        val row = Panel.row(activity, "Wells")
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnDeleteDataLayer)!!.visibility)
        // An unchanged count of shown dialogs means the style button opened nothing.
        val before = ShadowDialog.getShownDialogs().size
        Main.click(row, R.id.btndataLayerStyle)
        assertEquals(before, ShadowDialog.getShownDialogs().size)

        Main.click(row, R.id.btnDataLayerSettings)
        val settings = Panel.latestDialog()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btnAddLayerAttr)!!.visibility)
        settings.findViewById<View>(R.id.txtLayerRename)!!.performClick()
        Main.idle()
        // The rename control opens nothing, so the settings dialog is still the latest one.
        assertEquals(settings, Panel.latestDialog())
        // Name, colour and symbol remain as layer() created them.
        assertEquals(listOf(listOf("Wells", Color.BLUE.toString(), "CIRCLE")), Panel.rows("SELECT name, color, point_symbol FROM feature_layers"))
    }
}
