/*
 * Robolectric tests that drive point, line and track recording through the map activity's panels,
 * checking the project database, the map's markers and polylines, the toasts and the dialogs. They
 * feed position fixes as NMEA sentences. `receive` adds a checksum to each sentence and passes its
 * bytes to NmeaParser, and `fix` builds the GST and GGA bodies. `open` starts the activity and
 * switches the parser to the external source before each test. `close` destroys any services
 * started through `runStarted`, stops tracking and puts back the four TrackRecorderService
 * settings read when the test instance was made.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationSource2
import app.gnss.NmeaParser
import app.gnss.base.LineRecordFragment
import app.gnss.recording.PointInfoFragment
import app.gnss.recording.RecordSidebarFragment
import app.gnss.recording.RecordTrackFragment
import app.gnss.recording.TrackInfoFragment
import app.migration.Project
import app.util.AppPreferences
import app.util.ViewIds
import app.util.getPreferences
import app.util.mapSession
import geo.Vec2
import np.com.softwel.nwash_cu.tracking.TrackFeatureService
import np.com.softwel.nwash_cu.tracking.TrackRecorderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var activity: MapsActivity
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * Read when JUnit builds the test instance, so before `open` and before any test moves a
     * slider. `close` puts the values back by index, so this order (accuracy, time, distance,
     * colour) must match the assignments there.
     */
    private val settings = with(TrackRecorderService) { listOf(minAccuracy, minTime, minDist, color) }

    @Before
    fun open() {
        // Android tells a spinner's listener of a selection on layout, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        activity = Main.start()
        // What GnssConnectionService does when the receiver connects
        NmeaParser.setSource(LocationSource2.External)
    }

    @After
    fun close() {
        // Holds the controllers kept by `runStarted`. A test that stops a service itself takes it
        // out with `removeAt` first, so it is not destroyed a second time here.
        services.forEach { it.destroy() }
        TrackRecorderService.stopTracking()
        with(TrackRecorderService) { minAccuracy = settings[0]; minTime = settings[1]; minDist = settings[2]; color = settings[3] }
        NmeaParser.setSource(LocationSource2.Internal)
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /** The receiver's bytes, as GnssConnectionService.onData hands them on. */
    private fun receive(vararg bodies: String) {
        for (body in bodies) {
            // The NMEA checksum is the XOR of every character of the body, which is the text
            // between '$' and '*'. For example, the body "AB" gives 0x41 xor 0x42 = 0x03, which is
            // written as "*03".
            val sum = body.fold(0) { a, c -> a xor c.code }
            // Locale.US keeps the decimal points in the body as dots. %02X writes the checksum as
            // two upper-case hex digits, and the sentence ends in CR LF. The bodies are plain
            // ASCII, so the default charset gives the same bytes.
            NmeaParser.feed(String.format(Locale.US, "$%s*%02X\r\n", body, sum).toByteArray())
        }
        Main.idle()
    }

    /** A GGA fix [north] metres north of 27.7 N 85.3 E, [s] seconds after 10:15:00; a GST before it gives the error. */
    private fun fix(north: Double = 0.0, quality: Int = 4, s: Double = 0.0, sigma: Pair<Double, Double>? = null) {
        // Turns decimal degrees into NMEA degrees and minutes: whole degrees zero-padded to
        // `digits`, then minutes padded to 8 characters with 5 decimals. For example, 85.3 with 3
        // digits gives "085" + "18.00000", and 27.7 with 2 digits gives "27" + "42.00000".
        fun dm(v: Double, digits: Int) = String.format(Locale.US, "%0${digits}d%08.5f", v.toInt(), (v - v.toInt()) * 60)
        // Builds an hhmmss.ss time from 10:15. For example, s = 1.99 gives "101501.99" and s = 5.0
        // gives "101505.00".
        val time = String.format(Locale.US, "1015%05.2f", s)
        // Turns metres north into degrees at 110 850 m per degree. For example, north = 30 adds
        // about 0.000271°. The tests use the same constant to turn stored latitudes back into
        // metres.
        val lat = 27.7 + north / 110_850.0
        // GST fields after the time are RMS, semi-major axis, semi-minor axis, orientation,
        // latitude error, longitude error and altitude error. So `first` is the latitude sigma and
        // `second` the longitude sigma. The sentence goes out before the GGA of the same time.
        sigma?.let { receive("GPGST,$time,1.0,1.0,1.0,0.0,${it.first},${it.second},0.02") }
        // GGA fields are time, latitude, N, longitude, E, fix quality, 12 satellites, HDOP 0.8,
        // 1300 m altitude and -40 m geoid separation, with the correction age and station left
        // empty. In NMEA, quality 4 is RTK fixed, 5 is RTK float, 2 is differential, 1 is a plain
        // fix and 0 is no fix.
        receive("GPGGA,$time,${dm(lat, 2)},N,${dm(85.3, 3)},E,$quality,12,0.8,1300.0,M,-40.0,M,,")
    }

    /**
     * The layer is saved before it is returned. Its `subtitle` is the value that the features
     * table holds in layer_id.
     */
    private fun layer(name: String, type: GeometryType) =
        FeatureLayer.createLayer(name, type, PointMarker.createRandom(), false).also { FeatureLayer.saveLayer(it) }

    private fun rows(sql: String, vararg args: String): List<List<Any?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence {
                // `generateSequence` ends at the first null, which happens once `moveToNext`
                // fails, and `use` then closes the cursor. REAL columns come back as Double and
                // INTEGER columns as Long, which is why the tests compare against values such as
                // 4L. Any other type, including NULL, is read with `getString`.
                if (!c.moveToNext()) null else (0 until c.columnCount).map {
                    when (c.getType(it)) {
                        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(it)
                        Cursor.FIELD_TYPE_INTEGER -> c.getLong(it)
                        else -> c.getString(it)
                    }
                }
            }.toList()
        }

    /** A line already in the layer. */
    private fun drawnLine(layer: FeatureLayer, name: String) = Feature(0, layerId = layer.subtitle, name = name).also {
        // The feature is saved before its single RTK vertex at 27.6 N 85.2 E is appended. The
        // layer then already holds a line under this name when a panel opens.
        it.save()
        it.appendPoint(GnssPoint(27.6, 85.2, 1300.0, 1340.0, 1000L, 1000L, 0.0, FixType.RtkFix, 0.0, 0.0, 0.01, 0.02), null)
    }

    /**
     * The root view of the panel now shown. It throws when no panel is open.
     */
    private fun view() = Main.panel(activity)!!.requireView()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Starts the service the program asked for, as Android would. */
    private fun <T : Service> runStarted(type: Class<T>): T {
        // `nextStartedService` takes the oldest start intent still queued on the application. The
        // assertion makes sure the program asked for this service class before it is built.
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        // Runs create and then `onStartCommand` with flags 0 and startId 1, as Android would. The
        // controller is kept in `services` so that `close` destroys it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).also { services.add(it) }.get()
    }

    private fun dragSeekBar(id: Int, progress: Int) {
        val bar = view().findViewById<SeekBar>(id)!!
        bar.progress = progress
        // Setting `progress` alone does not reach the panel here. The listener is called directly
        // with fromUser true, the way a drag reports it.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    /** Picks red/green/blue in the colour dialog just opened. */
    private fun pickColour(vararg rgb: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's seek bars are taken in view-tree order and given red, green and blue by
        // index. A dialog with more bars than values passed would throw IndexOutOfBoundsException.
        Main.all(dialog.window!!.decorView).filterIsInstance<SeekBar>().forEachIndexed { i, bar -> bar.progress = rgb[i] }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
    }

    /**
     * Track polylines carry the tag "TRACK||" plus the track uuid. The result is null once the
     * track is gone from the map.
     */
    private fun trackLine(uuid: String) = mapSession!!.polylines.firstOrNull { it.tag == "TRACK||$uuid" }

    // J20
    @Test
    fun recordsAReceivedPointAsAFeatureOnTheMapAndOffersItsAttributes() {
        val wells = layer("Wells", GeometryType.POINT)
        // With the record mode set to ALWAYS, recording a point is expected to open the attribute
        // prompt checked at the end of this test.
        getPreferences().edit().putString(AppPreferences.KEY_ATTR_RECORD_MODE, "ALWAYS").commit()
        Main.nav(activity, R.id.nav_record)
        val panel = Main.panel(activity) as RecordSidebarFragment

        Main.click(view(), ViewIds.btnRecordPoint)
        // Before any fix has arrived, recording only shows a toast and writes nothing.
        assertEquals(activity.getString(R.string.no_position_available), toast())
        assertTrue(rows("SELECT * FROM features").isEmpty())

        // The default quality of 4 must show as RTK fixed in the panel's fix label.
        fix()
        assertEquals(activity.getString(R.string.fix_rtk_fix), panel.requireView().findViewById<TextView>(ViewIds.tvFixType)!!.text)
        Main.click(view(), ViewIds.btnRecordPoint)

        val feature = rows("SELECT uuid FROM features WHERE layer_id=?", wells.subtitle).single()[0] as String
        val point = rows("SELECT lat, lon, fix_quality FROM points WHERE fid=?", feature).single()
        // The stored coordinates come back exactly as 27.7 and 85.3 after the round trip through
        // NMEA minutes, and the quality is read back as Long 4.
        assertEquals(listOf(27.7, 85.3, 4L), point)
        // Point markers are tagged "FEATURE||layer||uuid||" followed by more text. Only the prefix
        // is checked.
        assertTrue(mapSession!!.markers.any { it.tag.startsWith("FEATURE||${wells.subtitle}||$feature||") })

        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the prompt is what turns the side panel into PointInfoFragment.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertTrue(Main.panel(activity) is PointInfoFragment)
    }

    // J20
    @Test
    fun theDrawMenuButtonWithNoLayerOpensTheDrawMenuWhichOffersToMakeOne() {
        Main.nav(activity, R.id.nav_record)
        Main.click(view(), ViewIds.btnDrawMenu)
        assertEquals(activity.getString(R.string.drawn_feature_layer_not_found),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // J21
    @Test
    fun recordsVerticesIntoANewUniquelyNamedLineThenIntoTheSameLine() {
        val roads = layer("Roads", GeometryType.LINE)
        drawnLine(roads, "Roads 1")
        Main.nav(activity, R.id.nav_record)
        val line = activity.supportFragmentManager.findFragmentById(R.id.FragmentContainer) as LineRecordFragment
        // "Roads 1" already exists in the layer, so the line panel proposes the next free number.
        assertEquals("Roads 2", line.requireView().findViewById<EditText>(ViewIds.txtLineName)!!.text.toString())

        fix()
        Main.click(view(), ViewIds.btnRecordPoint)
        // The second vertex is 30 m north and 5 s later, and it goes into the same line as the
        // first. It gets seq 1, after seq 0.
        fix(north = 30.0, s = 5.0)
        Main.click(view(), ViewIds.btnRecordPoint)

        val uuid = rows("SELECT uuid FROM features WHERE name='Roads 2' AND layer_id=?", roads.subtitle).single()[0] as String
        assertEquals(listOf(0L, 1L), rows("SELECT seq FROM points WHERE fid=? ORDER BY seq", uuid).map { it[0] })
        // Drawn lines are tagged "FEATURE||layer||uuid", with no suffix, unlike point markers.
        assertEquals(2, mapSession!!.polylines.single { it.tag == "FEATURE||${roads.subtitle}||$uuid" }.getPoints().size)

        // A new line may not take another one's name
        line.requireView().findViewById<RadioButton>(ViewIds.rbNewLine)!!.isChecked = true
        // With "new line" chosen and a name that is taken, recording is refused with a toast.
        line.requireView().findViewById<EditText>(ViewIds.txtLineName)!!.setText("Roads 1")
        fix(north = 60.0, s = 10.0)
        Main.click(view(), ViewIds.btnRecordPoint)
        assertEquals(activity.getString(R.string.line_exists, "Roads 1"), toast())
        // Two features are expected ("Roads 1" and "Roads 2") and three points: the drawn vertex
        // plus the two recorded ones.
        assertEquals(2, rows("SELECT * FROM features").size)
        assertEquals(3, rows("SELECT * FROM points").size)
    }

    // J22
    @Test
    fun continuousTrackingStaysOffInThePanelWhileItsServiceAppendsGoodFixesToTheLine() {
        drawnLine(layer("Pipes", GeometryType.LINE), "Pipes 1")
        Main.nav(activity, R.id.nav_record)
        val track = view().findViewById<View>(ViewIds.btnTrack)!!
        // In this panel the track button is both hidden and disabled, so the test starts the
        // feature tracker itself.
        assertEquals(View.GONE, track.visibility)
        assertFalse(track.isEnabled)

        // What startTracking does once the first vertex is taken
        fix()
        // Taking the first vertex creates "Pipes 2", which is the feature handed to
        // TrackFeatureService.
        Main.click(view(), ViewIds.btnRecordPoint)
        val line = activity.supportFragmentManager.findFragmentById(R.id.FragmentContainer) as LineRecordFragment
        val feature = line.getSelectedFeature()!!
        TrackFeatureService.setTrack(feature)
        activity.startForegroundService(Intent(activity, TrackFeatureService::class.java))
        val service = runStarted(TrackFeatureService::class.java)
        assertTrue(TrackFeatureService.isRecording)
        // The foreground notification names the line being tracked.
        assertEquals("Tracking Pipes 2", shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        fix(north = 10.0, s = 1.0)
        // The fix with quality 0 is not added to the line. That leaves the first vertex plus the
        // fixes 10 m and 30 m north, which is three points.
        fix(north = 20.0, quality = 0, s = 2.0)
        fix(north = 30.0, s = 3.0)
        assertEquals(3, rows("SELECT * FROM points WHERE fid=?", feature.uuid).size)
        assertEquals(3, mapSession!!.polylines.single { it.tag.endsWith(feature.uuid) }.getPoints().size)
        assertEquals("Tracking (3)", view().findViewById<TextView>(ViewIds.tvTrackingStatus)!!.text.toString())

        // Destroying the service ends the recording. After that, fixes that pass the filters are
        // no longer added to the line.
        services.removeAt(0).destroy()
        assertFalse(TrackFeatureService.isRecording)
        assertEquals("Tracking Stopped", toast())
        fix(north = 40.0, s = 4.0)
        assertEquals(3, rows("SELECT * FROM points WHERE fid=?", feature.uuid).size)
    }

    // J23
    @Test
    fun recordsATrackInTheBackgroundWithPauseAndColourAndDropsAnEmptyOneAtStop() {
        Main.nav(activity, R.id.nav_track)
        assertTrue(Main.panel(activity) is RecordTrackFragment)
        // With no tracks yet, the track panel proposes "Track 1" as the name.
        assertEquals("Track 1", view().findViewById<EditText>(ViewIds.edtTrackName)!!.text.toString())
        Main.click(view(), ViewIds.btnTrackColor)
        pickColour(255, 0, 0)
        Main.click(view(), ViewIds.btnRecord)
        // The track row is written when Record is pressed, before the service has started.
        val track = rows("SELECT uuid, name, color FROM tracks").single()
        // SQLite keeps the ARGB colour as a signed Int. 0xFFFF0000 becomes -65536, which is read
        // back as a Long.
        assertEquals(listOf("Track 1", 0xFFFF0000.toInt().toLong()), track.drop(1))
        val service = runStarted(TrackRecorderService::class.java)
        assertEquals("Recording track Track 1", shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        fix(s = 0.0)
        fix(north = 10.0, s = 1.0)
        Main.click(view(), ViewIds.btnPause)
        // While paused, the status shows the two points taken so far. The fix at 20 m that arrives
        // during the pause is left out.
        assertEquals(activity.getString(R.string.paused_placeholder, 2), view().findViewById<TextView>(ViewIds.txtRecordingStatus)!!.text)
        fix(north = 20.0, s = 2.0)
        Main.click(view(), ViewIds.btnPause)
        fix(north = 30.0, s = 3.0)
        val uuid = track[0] as String
        // After resuming, the fix at 30 m takes seq 2, so the points are numbered 0, 1, 2 with no
        // gap for the pause.
        assertEquals(listOf(0L, 1L, 2L), rows("SELECT seq FROM points WHERE fid=? ORDER BY seq", uuid).map { it[0] })
        assertEquals(activity.getString(R.string.recording_placeholder, 3), view().findViewById<TextView>(ViewIds.txtRecordingStatus)!!.text)
        assertEquals(3, trackLine(uuid)!!.getPoints().size)

        Main.click(view(), ViewIds.btnRecord)
        // Pressing Record again queues a stop for the service. The test then destroys that service
        // itself, and only after that expects the "Track recorded" toast.
        assertEquals(TrackRecorderService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        services.removeAt(0).destroy()
        assertEquals("Track recorded", toast())
        assertEquals(1, rows("SELECT * FROM tracks").size)

        // A track of one point is not kept
        view().findViewById<EditText>(ViewIds.edtTrackName)!!.setText("Short")
        // This is the second recording, named "Short". Its controller stays in `services` until
        // `close`.
        Main.click(view(), ViewIds.btnRecord)
        runStarted(TrackRecorderService::class.java)
        fix(north = 40.0, s = 5.0)
        val short = rows("SELECT uuid FROM tracks WHERE name='Short'").single()[0] as String
        // The one-point track is already drawn while it records, but the stop drops it.
        assertTrue(trackLine(short) != null)
        Main.click(view(), ViewIds.btnRecord)
        assertEquals("Recording Cancelled", toast())
        assertTrue(rows("SELECT * FROM tracks WHERE uuid=?", short).isEmpty())
        // Stopping removes the row, its points and its polyline.
        assertTrue(rows("SELECT * FROM points WHERE fid=?", short).isEmpty())
        assertNull(trackLine(short))
    }

    // J24
    @Test
    fun aTappedTrackIsRecolouredDescribedAndDeletedAndTheRecorderLetsItGo() {
        Main.nav(activity, R.id.nav_track)
        Main.click(view(), ViewIds.btnRecord)
        runStarted(TrackRecorderService::class.java)
        fix(s = 0.0)
        fix(north = 50.0, s = 1.0)
        val uuid = rows("SELECT uuid FROM tracks").single()[0] as String

        // Taps the track's polyline as if it were touched on the map. The screen position is not
        // used by these checks.
        activity.onEntitiesTap(arrayListOf(trackLine(uuid)!!), Vec2(0.0, 0.0))
        Main.idle()
        assertTrue(Main.panel(activity) is TrackInfoFragment)
        val info = view().findViewById<TextView>(ViewIds.tvTrackInfo)!!.text.toString()
        // Only the name and the point count are checked, because the length text sits between
        // them.
        assertTrue(info, info.startsWith("Name: Track 1\nLength: ") && info.endsWith("\nPoints: 2"))

        Main.click(view(), ViewIds.btnColor)
        pickColour(0, 255, 0)
        // 0xFF00FF00 is stored as -16711936, in the same signed way as the red colour of the
        // earlier test.
        assertEquals(0xFF00FF00.toInt().toLong(), rows("SELECT color FROM tracks").single()[0])
        view().findViewById<EditText>(ViewIds.etDescription)!!.setText("Along the river")
        Main.click(view(), ViewIds.btnSave)
        assertEquals("Along the river", rows("SELECT description FROM tracks").single()[0])

        // The delete confirmation here is an androidx AlertDialog, unlike the android.app dialogs
        // used elsewhere in these tests.
        Main.click(view(), ViewIds.btnDelete)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertTrue(rows("SELECT * FROM tracks").isEmpty())
        assertTrue(rows("SELECT * FROM points").isEmpty())
        assertNull(trackLine(uuid))
        // Deleting the track also clears the recorder's current track and closes the panel, while
        // the service keeps running.
        assertNull(TrackRecorderService.track)
        assertNull(Main.panel(activity))

        fix(north = 100.0, s = 2.0)
        // A fix that arrives after the delete is not written anywhere.
        assertTrue(rows("SELECT * FROM points").isEmpty())
        assertNull(trackLine(uuid))

        // The track panel starts a new one, which the running service takes
        Main.nav(activity, R.id.nav_track)
        // Record queues a new start intent. Instead of building a second service, the test hands
        // it to the running controller with startId 2.
        Main.click(view(), ViewIds.btnRecord)
        assertEquals(TrackRecorderService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        services[0].startCommand(0, 2)
        fix(north = 150.0, s = 3.0)
        val next = rows("SELECT uuid, name FROM tracks").single()
        // The deleted track's name is free again, so the new track is also "Track 1".
        assertEquals("Track 1", next[1])
        assertEquals(1, rows("SELECT * FROM points WHERE fid=?", next[0] as String).size)
    }

    // The averager: a worse fix is left out, a better one starts the average again; the panel shows the count
    @Test
    fun averagingLeavesOutWorseFixesAndStartsOverOnABetterOne() {
        val wells = layer("Wells", GeometryType.POINT)
        getPreferences().edit().putBoolean(AppPreferences.KEY_AVERAGING, true).commit()
        Main.nav(activity, R.id.nav_record)
        val averaging = view().findViewById<CheckBox>(ViewIds.cbAveraging)!!
        assertEquals(View.VISIBLE, averaging.visibility)
        // Averaging is only offered once the preference is on, and it is then switched on in the
        // panel.
        averaging.isChecked = true

        fix(north = 0.0, quality = 2, s = 0.0)
        fix(north = 10.0, quality = 2, s = 1.0)
        // Two quality-2 fixes at 0 m and 10 m give a count of 2.
        assertEquals(activity.getString(R.string.averaging_on, 2), averaging.text.toString())
        fix(north = 500.0, quality = 1, s = 2.0)
        // A quality-1 fix at 500 m counts as worse than quality 2, so it leaves the count and the
        // mean unchanged.
        assertEquals(activity.getString(R.string.averaging_on, 2), averaging.text.toString())
        Main.click(view(), ViewIds.btnRecordPoint)
        val mean = rows("SELECT lat, fix_quality FROM points").single()
        // The stored point is the mean of 0 m and 10 m: 5 m north, within 1e-7°, with quality 2.
        assertEquals(27.7 + 5.0 / 110_850.0, mean[0] as Double, 1e-7)
        assertEquals(2L, mean[1])

        fix(north = 100.0, quality = 2, s = 3.0)
        // Quality 5 replaces the quality-2 run, and then quality 4 replaces quality 5. So 4 ranks
        // above 5, and 5 above 2.
        fix(north = 200.0, quality = 5, s = 4.0)
        fix(north = 300.0, quality = 4, s = 5.0)
        assertEquals(activity.getString(R.string.averaging_on, 1), averaging.text.toString())
        Main.click(view(), ViewIds.btnRecordPoint)
        val restarted = rows("SELECT lat, fix_quality FROM points ORDER BY rowid").last()
        // The point recorded after the restart is the single quality-4 fix at 300 m.
        assertEquals(27.7 + 300.0 / 110_850.0, restarted[0] as Double, 1e-7)
        assertEquals(4L, restarted[1])
        assertEquals(2, rows("SELECT * FROM features WHERE layer_id=?", wells.subtitle).size)
    }

    // The minimum fix quality: a worse fix is refused, one at the limit is taken
    @Test
    fun aPointBelowTheMinimumFixQualityIsRefused() {
        layer("Wells", GeometryType.POINT)
        // The minimum fix quality is stored as the string "3".
        getPreferences().edit().putString(AppPreferences.KEY_MIN_FIX_QUALITY, "3").commit()
        Main.nav(activity, R.id.nav_record)

        fix(quality = 2)
        Main.click(view(), ViewIds.btnRecordPoint)
        // A quality-2 fix is refused with a toast.
        assertEquals(activity.getString(R.string.position_quality_below_min), toast())
        assertTrue(rows("SELECT * FROM points").isEmpty())

        fix(quality = 5, s = 1.0)
        Main.click(view(), ViewIds.btnRecordPoint)
        // A quality-5 fix is taken and stored as 5L.
        assertEquals(5L, rows("SELECT fix_quality FROM points").single()[0])
    }

    // The track filters, each at its edge: accuracy (m), interval (ms) and distance (m)
    @Test
    fun theTrackFiltersKeepPointsAtTheirLimitsAndDropThoseBeyond() {
        Main.nav(activity, R.id.nav_track)
        // The test expects slider positions 96, 4 and 10 to give 5 m of accuracy, 2000 ms of
        // interval and 10 m of distance.
        dragSeekBar(ViewIds.seekAccuracy, 96)
        dragSeekBar(ViewIds.seekInterval, 4)
        dragSeekBar(ViewIds.seekMinDistance, 10)
        assertEquals(listOf(5, 2000, 10), listOf(TrackRecorderService.minAccuracy, TrackRecorderService.minTime, TrackRecorderService.minDist))
        Main.click(view(), ViewIds.btnRecord)
        runStarted(TrackRecorderService::class.java)

        // Each later fix is checked against the last fix that was kept, and against none of the
        // dropped ones. A sigma pair of 3 and 4 is expected to count as a 5 m error.
        fix(north = 0.0, s = 0.0, sigma = 3.0 to 4.0)      // kept: error 5 m, the limit
        fix(north = 20.0, s = 1.99, sigma = 1.0 to 1.0)    // 1.99 s after it
        fix(north = 20.0, s = 3.0, sigma = 3.0 to 4.1)     // error above 5 m
        fix(north = 9.5, s = 4.0, sigma = 1.0 to 1.0)      // 9.5 m away
        fix(north = 10.5, s = 5.0, sigma = 1.0 to 1.0)     // kept: 10.5 m
        fix(north = 21.0, s = 7.0, sigma = 1.0 to 1.0)     // kept: 2 s and 10.5 m after it
        val uuid = rows("SELECT uuid FROM tracks").single()[0] as String
        // Turns the kept latitudes back into metres north with the same 110 850 m per degree.
        val kept = rows("SELECT lat FROM points WHERE fid=? ORDER BY seq", uuid).map { (it[0] as Double - 27.7) * 110_850.0 }
        // Rounding to 0.1 m absorbs the NMEA minute resolution, where 1e-5 minutes is about 0.018
        // m.
        assertEquals(listOf(0.0, 10.5, 21.0), kept.map { Math.round(it * 10) / 10.0 })
    }
}
