/*
 * Robolectric tests of what the settings and the other drawer entries change: the units and geoid
 * on the heights in the GPS status panel, the lowest chainage interval, the about dialog and
 * downloading a project. A GPS status check simulates a fix on the LocationManager that
 * LocationTracker holds, then waits for the panel text. For a download, `serve` writes a real
 * project file, loads its bytes into a MockWebServer that needs the bearer token, deletes the
 * local copy, and points the server-URL setting at the server. `download` then fills in the
 * download dialog and waits for the toast it expects.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.gnss.LocationTracker
import app.gnss.NmeaParser
import app.mapdata.AuthRepository
import app.migration.Project
import app.util.AppDirectories
import app.util.SettingsFragment
import app.util.ViewIds
import app.util.getPreferences
import geoid.GeoidManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.DataOutputStream
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A new server for each test instance. It is started only in `serve`, and `close` shuts it
     * down either way.
     */
    private val server = MockWebServer()

    // The program's singletons outlive a test
    @After
    fun close() {
        AuthRepository.setSession("", "")
        GeoidManager.selectGeoidFile("None")
        NmeaParser.reset()
        server.shutdown()
    }

    private fun settings(activity: MapsActivity): SettingsFragment {
        Main.nav(activity, R.id.nav_settings)
        return Main.panel(activity) as SettingsFragment
    }

    /** The panel's text once the phone's own GPS reports an ellipsoidal height of 1260 m at 27.5 N, 85.5 E. */
    private fun status(activity: MapsActivity): String {
        Main.nav(activity, R.id.nav_gps_status)
        // LocationTracker keeps the LocationManager it started with (one per process on a phone)
        val manager = LocationTracker::class.java.getDeclaredField("locationManager").apply { isAccessible = true }.get(LocationTracker) as LocationManager
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the tracker takes one fix a second
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 3.048 m is exactly 10 ft (3.048 / 0.3048), which is where the expected "10.000ft"
            // comes from.
            latitude = 27.5; longitude = 85.5; altitude = 1260.0; verticalAccuracyMeters = 3.048f
            // Both the wall-clock time and the elapsed-realtime stamp are set to the current
            // clocks.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val text = Main.panel(activity)!!.requireView().findViewById<TextView>(ViewIds.gnssStatusText)!!
        // Waits until the panel text includes an Elevation line.
        Main.waitFor { text.text.contains("Elevation") }
        return text.text.toString()
    }

    private fun info(attr: String): String? =
        Project.current()!!.database.rawQuery("SELECT value FROM project_info WHERE attr=?", arrayOf(attr))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun unitsAndGeoidChosenInSettingsChangeTheHeightsShown() {
        // A 2 x 2 GTX grid over 27..28 N, 85..86 E: geoid undulations 10, 20 (south row), 30, 40 (north row)
        AppDirectories.geoidsDirectory.mkdirs()
        // Writes a GTX grid: south latitude, west longitude and the two spacings as doubles, then
        // the row and column counts as ints, then the undulations as floats, row by row from the
        // south.
        DataOutputStream(File(AppDirectories.geoidsDirectory, "tiny.gtx").outputStream()).use { o ->
            listOf(27.0, 85.0, 1.0, 1.0).forEach { o.writeDouble(it) }
            o.writeInt(2); o.writeInt(2)
            listOf(10f, 20f, 30f, 40f).forEach { o.writeFloat(it) }
        }
        // Three bytes are shorter than the GTX header, so this file is expected to fail to load.
        File(AppDirectories.geoidsDirectory, "broken.gtx").writeBytes(ByteArray(3))
        val activity = Main.start()
        val before = status(activity)
        assertTrue(before, before.contains("Elevation: 1260.000m") && before.contains("Vertical error: 3.048m"))

        val fragment = settings(activity)
        assertEquals(AppDirectories.conditionUpdateDirectory.absolutePath, fragment.findPreference<Preference>("pref_app_folder")!!.summary)
        val geoid = fragment.findPreference<ListPreference>("pref_geoid_file")!!
        // The choices are "None" followed by the two grid files in the directory.
        assertEquals(listOf("None", "broken.gtx", "tiny.gtx"), geoid.entryValues.map { it.toString() })
        geoid.value = "broken.gtx"
        Main.idle()
        assertEquals("Geoid Loading Failed!", ShadowToast.getTextOfLatestToast())
        // After the failed load, the stored geoid choice is back to "None".
        assertEquals("None", getPreferences().getString("pref_geoid_file", null))
        geoid.value = "tiny.gtx"
        fragment.findPreference<ListPreference>("pref_length_unit")!!.value = "Feet, Miles"
        fragment.findPreference<ListPreference>("pref_elevation_unit")!!.value = "Feet"
        Main.idle()

        // 1260 m less the geoid's 25 m at the cell's centre
        val after = status(activity)
        // 1235 / 0.3048 = 4051.837 ft, formatted with three decimals.
        assertTrue(after, after.contains("Elevation: ${String.format(Locale.US, "%.3f", 1235 / 0.3048)}ft"))
        assertTrue(after, after.contains("Vertical error: 10.000ft"))
    }

    @Test
    fun chainageIntervalBelowItsMinimumIsRaisedToIt() {
        val fragment = settings(Main.start())
        val chainage = fragment.findPreference<EditTextPreference>("pref_chainage_interval")!!
        chainage.text = "25"
        Main.idle()
        // 25 is above the lowest value, so it is stored exactly as typed.
        assertEquals("25", getPreferences().getString("pref_chainage_interval", null))

        chainage.text = "5"
        Main.idle()
        assertEquals("Chainage interval set to minimum", ShadowToast.getTextOfLatestToast())
        // 5 is raised to 10 and stored as "10.0", both in the preference and in the project's
        // chInterval.
        assertEquals("10.0", getPreferences().getString("pref_chainage_interval", null))
        assertEquals("10.0", info("chInterval"))

        // In feet the minimum is 10 m rounded up at its order of magnitude: 40 ft
        fragment.findPreference<ListPreference>("pref_length_unit")!!.value = "Feet, Miles"
        // 25 would be accepted in metres, so the raise to 40 here comes only from the switch to
        // feet.
        chainage.text = "25"
        Main.idle()
        assertEquals("40.0", info("chInterval"))
    }

    @Test
    fun aboutShowsTheAppAndCloses() {
        val activity = Main.start()
        Main.nav(activity, R.id.nav_about)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The about dialog must show a text view with the app's name.
        assertTrue(Main.all(dialog.window!!.decorView).any { it is TextView && it.text == activity.getString(R.string.app_name) })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        // The positive button closes the dialog.
        assertFalse(dialog.isShowing)
    }

    /** Serves Remote.swm2 (a project with a "Pipes" layer) under /maps/ to the bearer of "t0k3n". */
    private fun serve(activity: MapsActivity) {
        // Creates a "Remote" project with only a "Pipes" line layer, then switches back to "Test"
        // so that only the file is used.
        Project.openProject("Remote")
        FeatureLayer.saveLayer(FeatureLayer.createLayer("Pipes", GeometryType.LINE, PointMarker.createRandom(), false))
        Project.openProject("Test")
        val file = File(AppDirectories.projectsDirectory, "Remote.swm2")
        val body = Buffer().write(file.readBytes())
        // The local project is deleted, so only a download can bring "Remote.swm2" back.
        Project.deleteProject("Remote")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // The token is checked before the path, so a request without it gets 401 whatever
                // project it asks for.
                request.getHeader("Authorization") != "Bearer t0k3n" -> MockResponse().setResponseCode(401)
                // An okio Buffer is used up when it is read, so each response gets its own clone
                // and the project can be served more than once.
                request.path == "/maps/Remote" -> MockResponse().setBody(body.clone())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The server-URL setting is set to the server's "/maps/" address, and the project name is
        // requested under it.
        settings(activity).findPreference<EditTextPreference>(MapsActivity.KEY_SERVER_URL)!!.text = server.url("/maps/").toString()
    }

    /** The activities started since, less the start-up permission request. */
    private fun started() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .filter { it.component?.className == MapsActivity::class.java.name }.toList()

    private fun download(activity: MapsActivity, name: String, toast: String) {
        Main.nav(activity, R.id.nav_download_project)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Types the project name into the dialog's text field, then confirms.
        Main.find<EditText>(dialog.window!!.decorView).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the toast expected for this case.
        Main.waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun downloadedProjectOpens() {
        val activity = Main.start()
        serve(activity)
        AuthRepository.setSession("t0k3n", "surveyor@example.org")
        download(activity, "Remote", "Download Complete")

        // A finished download starts a new MapsActivity. The test brings it up from that exact
        // intent.
        Robolectric.buildActivity(MapsActivity::class.java, started().single()).setup()
        Main.idle()
        assertEquals("Remote", Project.current()!!.name)
        // The opened project has only the layer made in `serve`.
        assertEquals(listOf("Pipes"), FeatureLayer.getAllLayers().map { it.name })
    }

    @Test
    fun downloadWithoutSignInOrOfAnUnknownProjectFails() {
        val activity = Main.start()
        serve(activity)
        // Without a session the download stops with the not-logged-in toast.
        download(activity, "Remote", "User not Logged In.")
        AuthRepository.setSession("t0k3n", "surveyor@example.org")
        // With the token but an unknown name, the server answers 404.
        download(activity, "Nowhere", "Download Failed")
        assertFalse(File(AppDirectories.projectsDirectory, "Remote.swm2").exists())
        assertEquals(0, started().size)
        // Neither failed download leaves a file or starts an activity, and "Test" stays open.
        assertEquals("Test", Project.current()!!.name)
    }
}
