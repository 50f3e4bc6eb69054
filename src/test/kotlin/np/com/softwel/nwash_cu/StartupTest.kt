/*
 * Robolectric tests that start MapsActivity the way the launcher does and check start-up,
 * migration of a legacy project, the drawer and the map view. Each test begins with Main.start,
 * which clears the open project and sets an unreachable local tile server. Each test then drives
 * the activity with Main.nav, Main.click or performItemClick. Main.idle or Main.waitFor runs the
 * work posted to the main looper before each assertion. The two legacy tests first write an
 * Old.renrerel database through legacyProject, and start-up turns it into Old.swm2 while keeping
 * an Old.renrerel-backup copy.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import app.attributes.FeatureLayer
import app.dialog.AboutDialog
import app.dialog.CsvExportDialog
import app.dialog.GeoJsonExportDialog
import app.dialog.GeoJsonExportDialog2
import app.dialog.KmlExportDialog
import app.dialog.OpenProjectDialog
import app.dialog.OpenProjectDialog2
import app.dialog.ShapeFileExportDialog
import app.dialog.SpreadsheetExportDialog
import app.dialog.TextInputDialog
import app.gnss.FixType
import app.gnss.LocationTracker
import app.gnss.NmeaParser
import app.gnss.recording.CompassFragment
import app.gnss.recording.GnssConnectionFragment
import app.gnss.recording.GnssRecordingFragment
import app.gnss.recording.GnssStatusFragment
import app.gnss.recording.LayerSidebarFragment
import app.gnss.recording.ProjectSidebarFragment
import app.gnss.recording.RecordSidebarFragment
import app.gnss.recording.RecordTrackFragment
import app.gnss.recording.SkyplotFragment
import app.migration.Project
import app.migration.ProjectDatabase
import app.util.AppDirectories
import app.util.SettingsFragment
import geo.LatLng
import geo.LatLngBounds
import np.com.softwel.nwash_cu.cad.ViewControl
import np.com.softwel.nwash_cu.exports.swmz.ProjectExportService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * Read afresh on each use, since Robolectric gives every test its own application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Looks only at fragments in the activity's support fragment manager, so it finds dialogs
     * shown as fragments, not plain AlertDialogs.
     */
    private fun dialog(activity: MapsActivity, type: Class<*>) =
        activity.supportFragmentManager.fragments.any { type.isInstance(it) }

    /** A legacy project Old.renrerel with a point layer Wells, and the rows [sql] inserts. */
    private fun legacyProject(vararg sql: String) {
        // Set here because no activity has been started yet; the cast holds only while the test
        // application is an App.
        App.instance = app as App
        val legacy = File(AppDirectories.mapProjectsDirectory, "Old.renrerel")
        // The map projects folder need not exist in a new test application, and ProjectDatabase
        // needs it to create the file.
        legacy.parentFile!!.mkdirs()
        ProjectDatabase(app, legacy).apply {
            database.execSQL("INSERT INTO data_layers(name, data_type, point_shape, point_color, active, drawn) VALUES ('Wells', 'Point', 'Circle', -65536, 1, 0)")
            // The extra rows run after the layer insert, so they can refer to the layer by the
            // name Wells.
            sql.forEach { database.execSQL(it) }
            // Closed so that start-up can open and migrate the file.
            close()
        }
    }

    @Test
    fun startUpMakesTheFoldersMigratesALegacyProjectAndOpensTheChosenOne() {
        legacyProject()

        val activity = Main.start(null)
        // Migration runs as background work posting back to the main looper, so the file and the
        // chooser are polled for rather than awaited with one idle.
        Main.waitFor { File(AppDirectories.projectsDirectory, "Old.swm2").exists() && dialog(activity, OpenProjectDialog2::class.java) }
        for (dir in listOf(AppDirectories.photosDirectory, AppDirectories.exportDirectory, AppDirectories.rawDataDirectory, AppDirectories.geoidsDirectory))
            assertTrue(dir.path, dir.isDirectory)
        // The legacy file is kept under a -backup name in its own folder.
        assertTrue(File(AppDirectories.mapProjectsDirectory, "Old.renrerel-backup").exists())

        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<OpenProjectDialog2>().first()
        // With a null project, start-up shows OpenProjectDialog2 first; its "open other" button
        // leads to the project list in OpenProjectDialog.
        Main.click(chooser.dialog!!.window!!.decorView, R.id.btnOpenOther)
        val list = activity.supportFragmentManager.fragments.filterIsInstance<OpenProjectDialog>().single()
            .dialog!!.findViewById<ListView>(R.id.lstProjects)!!
        // Finds the row whose item equals "Old" instead of assuming position 0; first() throws if
        // the migrated project is not listed.
        list.performItemClick(list, (0 until list.count).first { list.getItemAtPosition(it) == "Old" }, 0)
        Main.idle()

        // Opening counts as done only if Old is the current project, its layers are exactly Wells,
        // and the activity keeps running.
        assertEquals("Old", Project.current()!!.name)
        assertEquals(listOf("Wells"), FeatureLayer.getAllLayers().map { it.name })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aLegacyPointWithValuesOfALayerWithoutFieldDefinitionsIsMigrated() {
        // The attribute row points at item_id 1, the rowid SQLite gives the first point in the
        // empty points table, and Depth has no field definition.
        legacyProject(
            "INSERT INTO points(uuid, lat, lon, elv, layer, description, time) VALUES ('w1', 27.7, 85.3, 1300, 'Wells', 'Well 1', 1000)",
            "INSERT INTO attribute_data(item_id, field, data_type, value, item_layer) VALUES (1, 'Depth', 'NUMERIC', '12', 'Wells')"
        )

        val activity = Main.start(null)
        Main.waitFor { dialog(activity, OpenProjectDialog2::class.java) }
        assertTrue(File(AppDirectories.mapProjectsDirectory, "Old.renrerel-backup").exists())
        // The migrated file is read directly and read-only, so the check covers stored rows rather
        // than what the UI shows.
        SQLiteDatabase.openDatabase(File(AppDirectories.projectsDirectory, "Old.swm2").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT f.remarks, p.lat, v.value FROM features f JOIN points p ON p.fid = f.uuid JOIN attribute_values v ON v.item_id = f.uuid", null).use {
                assertTrue(it.moveToNext())
                // All three columns are read as strings: remarks from the legacy description, the
                // latitude, and the depth value "12".
                assertEquals(listOf("Well 1", "27.7", "12"), (0..2).map { i -> it.getString(i) })
            }
        }
    }

    @Test
    fun withNoProjectChosenTheActivityEnds() {
        // No project extra is given, so start-up shows the chooser.
        val activity = Main.start(null)
        Main.waitFor { dialog(activity, OpenProjectDialog2::class.java) }
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<OpenProjectDialog2>().first()
        // No previous project: "open previous" opens nothing, and the start-up ends.
        Main.click(chooser.dialog!!.window!!.decorView, R.id.btnOpenPrevious)
        // Checked right after the click, which already idles the looper.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachDrawerItemOpensItsPanelOrDialog() {
        // The default project "Test" is opened or created, so the drawer items act on an open
        // project.
        val activity = Main.start()
        val panels = mapOf(
            R.id.nav_projects to ProjectSidebarFragment::class.java, R.id.nav_layers to LayerSidebarFragment::class.java,
            R.id.nav_record to RecordSidebarFragment::class.java, R.id.nav_track to RecordTrackFragment::class.java,
            R.id.nav_gps_bluetooth to GnssConnectionFragment::class.java, R.id.nav_gps_usb to GnssConnectionFragment::class.java,
            R.id.nav_gps_status to GnssStatusFragment::class.java, R.id.nav_skyplot to SkyplotFragment::class.java,
            R.id.nav_compass to CompassFragment::class.java, R.id.nav_settings to SettingsFragment::class.java
        )
        for ((item, type) in panels) {
            Main.nav(activity, item)
            // The class's simple name is the failure message, naming the panel that did not show.
            assertTrue(type.simpleName, type.isInstance(Main.panel(activity)))
            activity.onPrimaryAction()
            Main.idle()
        }
        // The receiver recording panel closes itself while no receiver is connected.
        Main.nav(activity, R.id.nav_gps_recording)
        assertFalse(Main.panel(activity) is GnssRecordingFragment)

        val dialogs = mapOf(
            R.id.nav_export_kml to KmlExportDialog::class.java, R.id.nav_export_shapefile to ShapeFileExportDialog::class.java,
            R.id.nav_export_csv to CsvExportDialog::class.java, R.id.nav_export_geojson to GeoJsonExportDialog::class.java,
            R.id.nav_export_gpkg to GeoJsonExportDialog2::class.java, R.id.nav_export_spreadsheet to SpreadsheetExportDialog::class.java,
            R.id.nav_download_project to TextInputDialog::class.java, R.id.nav_about to AboutDialog::class.java
        )
        // Earlier dialogs are not dismissed, but every class in the map is different.
        for ((item, type) in dialogs) {
            Main.nav(activity, item)
            assertTrue(type.simpleName, dialog(activity, type))
        }
        Main.nav(activity, R.id.nav_export_project)
        // This item starts ProjectExportService instead of a dialog; Robolectric records the
        // started service intent, and that is what is checked.
        assertEquals(ProjectExportService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Native graphics mode makes draw() render real pixels for the bitmap checks, and the
     * qualifiers give a 400 by 400 dp screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h400dp")
    fun theMapPansFitsAndShowsTheOwnPosition() {
        val activity = Main.start()
        val map = activity.findViewById<ViewControl>(R.id.cadView)!!
        // Fitting bounds needs a laid-out view with a non-zero size.
        Main.waitFor { map.width > 0 }
        map.latLngBounds = LatLngBounds(LatLng(27.6, 85.2), LatLng(27.8, 85.4))
        val fitted = map.latLngBounds
        // The visible box read back must hold the requested one within 1e-6 degrees, as the view
        // may show more than was asked in one direction.
        assertTrue(fitted.southwest.lat <= 27.6 + 1e-6 && fitted.northeast.lat >= 27.8 - 1e-6)
        assertTrue(fitted.southwest.lng <= 85.2 + 1e-6 && fitted.northeast.lng >= 85.4 - 1e-6)


        val before = map.cameraTarget
        val t = SystemClock.uptimeMillis()
        // A drag from x=200 to x=100 in ten 10-pixel steps, 20 ms apart, pulls the content left,
        // so the camera target must move east, to a higher longitude.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        for (i in 1..10) map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200f - i * 10, 200f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100f, 200f, 0))
        Main.idle()
        assertTrue(map.cameraTarget.lng > before.lng)

        // The phone's own GPS fix centres the map on the "my location" button and is drawn there.
        // LocationTracker keeps the LocationManager it started with (one per process on a phone)
        val manager = LocationTracker::class.java.getDeclaredField("locationManager").apply { isAccessible = true }.get(LocationTracker) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.7; longitude = 85.3; accuracy = 3f; time = System.currentTimeMillis()
        })
        // The fix reaches NmeaParser after posting through the looper, so it is polled until the
        // fix type is no longer Invalid.
        Main.waitFor { NmeaParser.fixType != FixType.Invalid }
        Main.click(activity.window.decorView, R.id.btnMyLocation)
        assertEquals(27.7, map.cameraTarget.lat, 1e-3)
        assertEquals(85.3, map.cameraTarget.lng, 1e-3)
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(bitmap))
        // The centre pixel must have the fix type's colour, so the own-position mark is drawn at
        // the centre. A pixel near the left edge must differ, so that colour does not fill the
        // whole view.
        assertEquals(NmeaParser.fixType.color, bitmap.getPixel(map.width / 2, map.height / 2))
        assertNotEquals(bitmap.getPixel(map.width / 2, map.height / 2), bitmap.getPixel(5, map.height / 2 + 3))
    }
}
