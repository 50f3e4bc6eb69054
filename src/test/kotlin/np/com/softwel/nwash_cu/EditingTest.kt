/*
 * Robolectric tests that drive MapsActivity as a user would: they click buttons, tap map points
 * and markers, and press dialog buttons. Results are checked in the current project's database
 * through raw SQL and in the map session's markers. Each helper idles the main looper after
 * acting, so posted work and animations finish before the next step. The camera and the sound
 * recorder are simulated by writing bytes to the file the app named and then returning the
 * activity result.
 */
package np.com.softwel.nwash_cu

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationSource2
import app.gnss.NmeaParser
import app.dialog.AudioRecorderDialog
import app.gnss.recording.PhotoViewFragment
import app.gnss.recording.PointInfoFragment
import app.layers.FilteredListItem
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.ViewIds
import app.util.dataStore
import app.util.locationSource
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
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import projection.WebMercator
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EditingTest {
    private lateinit var activity: MapsActivity

    /**
     * The layer is saved at once, so both the activity and the tests' SQL see it.
     */
    private fun layer(name: String, type: GeometryType, drawn: Boolean = true) =
        FeatureLayer.createLayer(name, type, PointMarker.createRandom(), drawn).also { FeatureLayer.saveLayer(it) }

    /**
     * Every row comes back as column strings with nulls kept, and use closes the cursor.
     */
    private fun rows(sql: String, vararg args: String): List<List<String?>> =
        Project.current()!!.database.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    /** Lets the draw menu's animations run out. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        settle()
    }

    /** Picks [title] in the popup menu just shown. */
    private fun popup(title: String) {
        // Clicks the row whose adapter item text equals the title; first throws when no row
        // matches.
        val list = Main.find<ListView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(null, i, 0)
        settle()
    }

    private fun press(which: Int) {
        // The latest dialog may be either a platform or an AppCompat AlertDialog.
        val d = ShadowDialog.getLatestDialog()
        (if (d is AlertDialog) d.getButton(which) else (d as androidx.appcompat.app.AlertDialog).getButton(which)).performClick()
        settle()
    }

    /** Marks [title] in the selection dialog just shown and selects it; returns the titles offered. */
    private fun choose(title: String): List<String> {
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(ViewIds.listItems)!!
        // The titles are read before the click, so the returned list is what the dialog offered.
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FilteredListItem).displayName }
        list.performItemClick(null, titles.indexOf(title), 0)
        press(AlertDialog.BUTTON_POSITIVE)
        return titles
    }

    private fun openMenu() {
        // The same toggle opens and closes the menu, and later calls close it again.
        activity.findViewById<FloatingActionMenu>(R.id.fabDrawMenu)!!.toggle(false)
        settle()
    }

    private fun view() = Main.panel(activity)!!.requireView()

    /** A feature of [layer] through the given points, drawn on the map as the program draws it. */
    private fun feature(layer: FeatureLayer, name: String, vararg lats: Double, lons: List<Double> = lats.map { 85.3 }) = Feature(0, layerId = layer.subtitle, name = name).also { f ->
        f.save()
        // Every point gets the same fixed fix values (RtkFix, elevation 1300, orthometric height
        // 1340) and longitude 85.3 unless lons is given.
        lats.forEachIndexed { i, it -> f.appendPoint(GnssPoint(it, lons[i], 1300.0, 1340.0, 1000L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null) }
        // This puts the feature's markers on the map, where tapMarker looks them up by tag.
        mapSession!!.gnssListener.addFeature(f)
    }

    /** Answers the camera the program started: the image or video goes where it asked, and the result comes back. */
    private fun camera(action: String, content: ByteArray): File {
        // Takes the activity most recently started for a result, checks its action and that the
        // output URI uses the app's provider authority, writes the content under the URI's last
        // segment in the photos directory, then returns RESULT_OK.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("np.com.softwel.nwash_cu.provider", uri.authority)
        val file = File(AppDirectories.photosDirectory, uri.lastPathSegment!!).apply { writeBytes(content) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        settle()
        return file
    }

    private fun jpeg(w: Int = 40, h: Int = 30) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** A camera's picture: a JPEG whose EXIF block carries a small thumbnail (IFD1). */
    private fun cameraJpeg(): ByteArray {
        val thumb = jpeg(8, 6)
        // The TIFF header takes 8 bytes. IFD0, with a 2-byte count, one 12-byte entry and a 4-byte
        // next offset, ends at 26, where that offset points. IFD1, with two entries and a zero
        // next offset, ends at 56, so the buffer is 56 plus the thumbnail and the thumbnail's
        // offset is written as 56.
        val tiff = ByteBuffer.allocate(56 + thumb.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("II".toByteArray()).putShort(42).putInt(8)
            .putShort(1).putShort(0x112).putShort(3).putInt(1).putInt(1).putInt(26)
            .putShort(2).putShort(0x201).putShort(4).putInt(1).putInt(56).putShort(0x202).putShort(4).putInt(1).putInt(thumb.size).putInt(0)
            .put(thumb).array()
        val app1 = "Exif\u0000\u0000".toByteArray() + tiff
        val main = jpeg()
        // The segment length counts its own two bytes, hence app1.size + 2 written high byte
        // first. The main image follows without its first two bytes, since the file's opening
        // bytes are already written in front.
        return byteArrayOf(-1, -40, -1, -31, ((app1.size + 2) shr 8).toByte(), (app1.size + 2).toByte()) + app1 + main.copyOfRange(2, main.size)
    }

    /** Records with the sound recorder just opened; the microphone's bytes are written where the recorder was told. */
    private fun record(): File {
        settle()
        val recorder = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        press(AlertDialog.BUTTON_POSITIVE)
        // After the first press, the same positive button turns into Stop.
        assertEquals("Stop", recorder.getButton(AlertDialog.BUTTON_POSITIVE).text)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AudioRecorderDialog>().single()
        val file = File(AppDirectories.photosDirectory, dialog.filename).apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(!recorder.isShowing)
        return file
    }

    /** Picks item [i] of the list dialog just shown. */
    private fun item(i: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, i, 0)
        settle()
    }

    /** The attribute inputs of a tapped feature of a new layer with [fields]; the feature's uuid and the fields' uuids. */
    private fun form(vararg fields: Pair<String, AttributeType>): Triple<String, List<String>, List<View>> {
        // The layer is a new one, so its only fields are the ones asked for; OPTIONS fields get
        // "Good||Poor".
        val wells = layer("Wells", GeometryType.POINT, drawn = false)
        val ids = fields.map { (name, type) ->
            AttributeField(UUID.randomUUID().toString(), name, type, wells.subtitle, if (type == AttributeType.OPTIONS) "Good||Poor" else "").also { it.save() }.uuid
        }
        val well = feature(wells, "", 27.7)
        // The prefix matches the feature's marker whatever its trailing tag fields are.
        tapMarker("FEATURE||${wells.subtitle}||${well.uuid}||")
        val form = activity.supportFragmentManager.findFragmentById(R.id.attrFragmentContainer)!!.requireView()
        val c = form.findViewById<LinearLayout>(ViewIds.fieldContainer)!!
        // Only children at odd indexes are taken as inputs, and the save button is appended last,
        // so with six fields inputs[6] is the save button.
        return Triple(well.uuid, ids, (1 until c.childCount step 2).map { c.getChildAt(it) } + form.findViewById<View>(ViewIds.saveButton)!!)
    }

    /**
     * Null means no value row exists, as against an empty string for a cleared value.
     */
    private fun value(item: String, field: String) =
        rows("SELECT value FROM attribute_values WHERE item_id=? AND field_id=?", item, field).singleOrNull()?.get(0)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The number after [label] in [text]. */
    private fun number(text: String, label: String) = Regex("$label: ([0-9.,]+)").find(text)!!.groupValues[1].replace(",", "").toDouble()

    private fun tap(lat: Double, lon: Double) {
        // The tap goes in as Web Mercator map coordinates.
        activity.onPointClick(WebMercator.project(LatLng(lat, lon)))
        settle()
    }

    private fun tapMarker(tagStart: String) {
        // The earliest marker whose tag starts with the prefix is used, and the tap lands on the
        // marker's own point.
        val m = mapSession!!.markers.first { it.tag.startsWith(tagStart) }
        activity.onEntitiesTap(arrayListOf(m), WebMercator.project(m.point))
        settle()
    }

    private fun points(fid: String) = rows("SELECT lat, lon, snap_id FROM points WHERE fid=? ORDER BY seq", fid)
        .map { Triple(it[0]!!.toDouble(), it[1]!!.toDouble(), it[2]) }

    /**
     * Rounding to four decimals lets round-tripped longitudes compare exactly with values such as
     * 85.31.
     */
    private fun lons(fid: String) = points(fid).map { Math.round(it.second * 1e4) / 1e4 }

    /**
     * Tags split on "||": field 2 holds the feature uuid and field 3 the vertex sequence.
     */
    private fun marker(fid: String, seq: Int) = mapSession!!.markers.first { it.tag.split("||").let { t -> t[2] == fid && t[3] == "$seq" } }

    private fun newFeature(): String {
        click(R.id.fabItem)
        popup("New Feature")
        press(AlertDialog.BUTTON_POSITIVE)
        // The newest feature by rowid is taken to be the one just created.
        return rows("SELECT uuid FROM features ORDER BY rowid DESC LIMIT 1").single()[0]!!
    }

    // J41
    @Test
    fun drawsAndEditsLinesWithTheDrawMenu() {
        activity = Main.start()
        layer("Pipes", GeometryType.LINE)
        openMenu()
        val main = newFeature()
        // A new feature gets the layer name and a running number.
        assertEquals("Pipes 1", rows("SELECT name FROM features WHERE uuid=?", main).single()[0])

        click(R.id.fabAddPoint)
        tap(27.70, 85.30)
        tap(27.70, 85.32)
        // A second press of add-point switches to the mode the edge-tap test also uses, so the
        // next tap goes between 85.30 and 85.32 instead of onto the end.
        click(R.id.fabAddPoint)
        tap(27.7001, 85.31)
        assertEquals(listOf(85.30, 85.31, 85.32), lons(main))
        // Undo removes only the inserted vertex.
        click(R.id.btnUndo)
        assertEquals(listOf(85.30, 85.32), lons(main))

        // A branch snapped to the main line's end
        val branch = newFeature()
        click(R.id.fabAddPoint)
        tap(27.71, 85.32)
        // A tap on the main line's end marker makes that position the branch's second vertex; the
        // point's snap_id then holds the end point's uuid.
        tapMarker(marker(main, 1).tag)
        val end = rows("SELECT uuid FROM points WHERE fid=? AND seq=1", main).single()[0]
        assertEquals(end, points(branch)[1].third)

        // Dragging the end moves the branch's snapped vertex with it
        val m = marker(main, 1)
        m.setLatLng(LatLng(27.69, 85.33))
        // setLatLng alone stores nothing; onMarkerMoved is what carries the drag through.
        activity.onMarkerMoved(m)
        assertEquals(Pair(27.69, 85.33), points(main)[1].let { Pair(it.first, it.second) })
        assertEquals(Pair(27.69, 85.33), points(branch)[1].let { Pair(it.first, it.second) })
        click(R.id.btnUndo)
        // Undo puts the snapped branch vertex back at 85.32.
        assertEquals(85.32, points(branch)[1].second, 1e-9)

        // Deleting a vertex of the selected line, and undoing it
        click(R.id.fabDeletePoint)
        tapMarker(marker(branch, 0).tag)
        press(AlertDialog.BUTTON_POSITIVE)
        // Vertex 0 of the branch, at 85.32, is gone and its snapped end remains.
        assertEquals(listOf(85.32), lons(branch))
        click(R.id.btnUndo)
        assertEquals(listOf(85.32, 85.32), lons(branch))

        // A feature left without points goes when the menu closes
        click(R.id.fabDeletePoint)
        val empty = newFeature()
        assertEquals("Pipes 3", rows("SELECT name FROM features WHERE uuid=?", empty).single()[0])
        // This call closes the menu. Pipes 3 has no points, so only Pipes 1 and Pipes 2 remain.
        openMenu()
        assertEquals(listOf("Pipes 1", "Pipes 2"), rows("SELECT name FROM features ORDER BY rowid").map { it[0] })
    }

    // J41
    @Test
    fun aTapOnALinesEdgeInInsertModeInsertsAVertexThere() {
        activity = Main.start()
        layer("Pipes", GeometryType.LINE)
        openMenu()
        val main = newFeature()
        click(R.id.fabAddPoint)
        tap(27.70, 85.30)
        tap(27.70, 85.32)
        click(R.id.fabAddPoint)
        val line = mapSession!!.polylines.first { it.tag.contains(main) }
        // The tap is at 85.31, halfway along the line, so the new vertex goes between the two
        // ends.
        activity.onEntitiesTap(arrayListOf(line), WebMercator.project(LatLng(27.70, 85.31)))
        settle()
        assertEquals(listOf(85.30, 85.31, 85.32), lons(main))
    }

    // J41
    @Test
    fun drawsPointsAndDeletesOneThenUndoesIt() {
        activity = Main.start()
        val valves = layer("Valves", GeometryType.POINT)
        openMenu()
        click(R.id.fabAddPoint)
        tap(27.70, 85.30)
        tap(27.70, 85.31)
        // In a point layer each tap makes its own feature with a single point.
        val ids = rows("SELECT uuid FROM features WHERE layer_id=? ORDER BY rowid", valves.subtitle).map { it[0]!! }
        assertEquals(listOf(85.30, 85.31), ids.map { lons(it).single() })

        click(R.id.fabDeletePoint)
        tapMarker("FEATURE||${valves.subtitle}||${ids[0]}")
        press(AlertDialog.BUTTON_POSITIVE)
        // Deleting removes the feature row, its points and its marker; undo brings back both the
        // point and the marker.
        assertTrue(rows("SELECT * FROM features WHERE uuid=?", ids[0]).isEmpty())
        assertTrue(rows("SELECT * FROM points WHERE fid=?", ids[0]).isEmpty())
        assertTrue(mapSession!!.markers.none { it.tag.contains(ids[0]) })
        click(R.id.btnUndo)
        assertEquals(listOf(85.30), lons(ids[0]))
        assertTrue(mapSession!!.markers.any { it.tag.contains(ids[0]) })
    }

    // J41
    @Test
    fun withSnapOffATapOnAPointMarkerAddsAnotherPointFeature() {
        activity = Main.start()
        val valves = layer("Valves", GeometryType.POINT)
        openMenu()
        // Snapping is toggled off, so a tap on an existing point's marker adds a second feature at
        // the same position.
        click(R.id.fabSnap)
        click(R.id.fabAddPoint)
        tap(27.70, 85.30)
        val first = rows("SELECT uuid FROM features WHERE layer_id=?", valves.subtitle).single()[0]!!
        tapMarker("FEATURE||${valves.subtitle}||$first")
        val ids = rows("SELECT uuid FROM features WHERE layer_id=? ORDER BY rowid", valves.subtitle).map { it[0]!! }
        assertEquals(listOf(listOf(85.30), listOf(85.30)), ids.map { lons(it) })
    }

    // J42
    @Test
    fun measuresLengthAndAreaFromMapTaps() {
        activity = Main.start()
        val label = activity.findViewById<TextView>(R.id.lblMeasure)!!
        // The label keeps a running length: 985.7 + 1108.7 ≈ 2094.4 m, shown as 2.0944 km.
        click(R.id.btnMeasureLength)
        tap(27.70, 85.30)
        tap(27.70, 85.31)
        tap(27.71, 85.31)
        // 0.01 degree east at 27.7 N is about 985.7 m, 0.01 degree north about 1108.7 m
        assertEquals(2.0944, number(label.text.toString(), "Length"), 0.002)
        assertTrue(label.text.endsWith("km"))

        click(R.id.btnMeasureArea)
        assertEquals(View.VISIBLE, label.visibility)
        tap(27.70, 85.30)
        tap(27.70, 85.31)
        tap(27.71, 85.31)
        tap(27.71, 85.30)
        val text = label.text.toString()
        // The four taps enclose about 985.7 m by 1108.7 m. The perimeter, about 4.189 km, includes
        // the closing edge back to the first tap.
        assertEquals(985.7 * 1108.7, number(text, "Area"), 2000.0)
        assertEquals(4.189, number(text, "Perimeter"), 0.004)
        // The overlay holds exactly the four tapped vertices.
        assertEquals(4, dataStore!!.areaOverlay!!.points.size)

        // Once measuring ends, a further tap leaves the label hidden and no measure markers
        // behind.
        click(R.id.btnMeasureArea)
        tap(27.72, 85.30)
        assertEquals(View.GONE, label.visibility)
        assertTrue(dataStore!!.markers.isEmpty())
    }

    // J26
    @Test
    fun theInfoPanelOfATappedVertexShowsTheLineAndEditsIt() {
        activity = Main.start()
        val roads = layer("Roads", GeometryType.LINE, drawn = false)
        val tracks = layer("Tracks", GeometryType.LINE)
        val ponds = layer("Ponds", GeometryType.POLYGON)
        val surface = AttributeField(UUID.randomUUID().toString(), "Surface", AttributeType.TEXT, roads.subtitle, "").also { it.save() }
        // Three vertices 0.01 degree of latitude apart at 85.3 E give two segments of about 1108.7
        // m each, 2.2174 km in all.
        val road = feature(roads, "Road 1", 27.70, 27.71, 27.72)
        AttributeValue(road.uuid, surface.uuid, AttributeType.TEXT.typeName, "Gravel").save()

        // The "1" field picks vertex 1.
        tapMarker("FEATURE||${roads.subtitle}||${road.uuid}||1||")
        assertTrue(Main.panel(activity) is PointInfoFragment)
        val info = view().findViewById<TextView>(ViewIds.tvInfo)!!.text.toString()
        assertTrue(info, info.startsWith("ID: Road 1\nLength: "))
        assertEquals(2.2174, number(info, "Length"), 0.002)
        // Chainage at vertex 1 is the length up to it, one segment or 1.1087 km.
        assertEquals(1.1087, number(info, "Chainage"), 0.001)
        assertTrue(info, info.contains("Point Sequence: 1\nLat: 27.71000000° N\nLon: 85.30000000° E\nElv: 1300.000m\nOrtho Ht: 1340.000m"))

        view().findViewById<EditText>(ViewIds.etRemarks)!!.setText("Needs grading")
        Main.click(view(), ViewIds.btnSave)
        assertEquals("Needs grading", rows("SELECT remarks FROM features WHERE uuid=?", road.uuid).single()[0])

        Main.click(view(), ViewIds.btnNavigate)
        // The destination carries the vertex's coordinates, with the comma encoded as %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=27.71%2C85.3",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        Main.click(view(), ViewIds.btnDeletePoint)
        press(AlertDialog.BUTTON_POSITIVE)
        // Vertex 1 is gone, and the remaining rows are shown in seq order.
        assertEquals(listOf("27.7", "27.72"), rows("SELECT lat FROM points WHERE fid=? ORDER BY seq", road.uuid).map { it[0] })
        // After the delete the panel is either gone or hidden.
        assertEquals(null, Main.panel(activity)?.takeIf { it.isVisible })

        // A new layer of the same geometry only; the values of the old layer's fields go
        tapMarker("FEATURE||${roads.subtitle}||${road.uuid}||0||")
        Main.click(view(), ViewIds.btnChangeLayer)
        choose("[ALL]")
        // Only line layers are offered (Roads and Tracks), not the polygon layer Ponds.
        assertEquals(listOf("Roads", "Tracks"), choose("Tracks"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(tracks.subtitle, rows("SELECT layer_id FROM features WHERE uuid=?", road.uuid).single()[0])
        // The Surface value belonged to a field of Roads, so it is removed with the move.
        assertTrue(rows("SELECT * FROM attribute_values WHERE item_id=?", road.uuid).isEmpty())

        tapMarker("FEATURE||${tracks.subtitle}||${road.uuid}||0||")
        Main.click(view(), ViewIds.btnDeleteFeature)
        press(AlertDialog.BUTTON_POSITIVE)
        // Deleting the only feature leaves both tables empty.
        assertTrue(rows("SELECT * FROM features").isEmpty())
        assertTrue(rows("SELECT * FROM points").isEmpty())
        assertTrue(mapSession!!.markers.none { it.tag.contains(road.uuid) })

        // A polygon's area and perimeter
        val pond = feature(ponds, "Pond 1", 27.70, 27.70, 27.71, lons = listOf(85.30, 85.31, 85.31))
        tapMarker("FEATURE||${ponds.subtitle}||${pond.uuid}||2||")
        val pondInfo = view().findViewById<TextView>(ViewIds.tvInfo)!!.text.toString()
        assertEquals(985.7 * 1108.7 / 2, number(pondInfo, "Area"), 1000.0)
        assertEquals(3.578, number(pondInfo, "Perimeter"), 0.004)
    }

    // J25
    @Test
    fun attributesOfATappedFeatureAreSavedWithPhotoVideoAndAudio() {
        activity = Main.start()
        // Six fields give inputs 0 to 5, with the save button at index 6.
        val (well, fields, inputs) = form("Owner" to AttributeType.TEXT, "Depth" to AttributeType.NUMERIC, "Status" to AttributeType.OPTIONS,
            "Photo" to AttributeType.PHOTO, "Clip" to AttributeType.VIDEO, "Sound" to AttributeType.AUDIO)
        fun values() = fields.map { value(well, it) }

        (inputs[0] as EditText).setText("Ram ")
        (inputs[1] as EditText).setText("12.5")
        (inputs[2] as Spinner).setSelection(1)
        inputs[6].performClick()
        // Text is trimmed ("Ram " is saved as "Ram"), option 1 of "Good||Poor" is Poor, and media
        // fields start as empty strings.
        assertEquals(listOf("Ram", "12.5", "Poor", "", "", ""), values())

        inputs[3].performClick()
        val photo = camera(MediaStore.ACTION_IMAGE_CAPTURE, cameraJpeg())
        inputs[4].performClick()
        val video = camera(MediaStore.ACTION_VIDEO_CAPTURE, byteArrayOf(0, 0, 0, 32))
        inputs[5].performClick()
        val sound = record()
        // Media values are stored as bare file names.
        assertEquals(listOf("Ram", "12.5", "Poor", photo.name, video.name, sound.name), values())
        assertTrue(photo.name.matches(Regex("Test_\\d{8}_\\d{9}\\.jpg")) && video.name.endsWith(".mp4") && sound.name.endsWith(".mp3"))

        // Viewed by the phone's viewer, then deleted
        inputs[3].performClick()
        // In the media menu, item 0 views, item 1 captures again and item 2 deletes.
        item(0)
        val viewer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "image/*", viewer.action to viewer.type)
        assertEquals(photo.name, viewer.data!!.lastPathSegment)
        inputs[3].performClick()
        item(2)
        press(AlertDialog.BUTTON_POSITIVE)
        // Delete asks for confirmation, then removes the file and empties the value.
        assertTrue(!photo.exists())
        assertEquals("", values()[3])

        // A camera that comes back without a picture leaves the field as it was
        inputs[4].performClick()
        item(1)
        val started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled capture keeps the earlier video name.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(video.name, values()[4])
    }

    // J27
    @Test
    fun photoModeAttachesAGeotaggedPhotoAtATappedPointThatIsViewedEditedMovedAndDeleted() {
        activity = Main.start()
        // In photo mode the tapped map point becomes the photo's location, and then the camera
        // starts.
        click(R.id.btnPhoto)
        tap(27.70, 85.30)
        val file = camera(MediaStore.ACTION_IMAGE_CAPTURE, jpeg())
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.txtRemarks)!!.setText("Intake")
        press(AlertDialog.BUTTON_POSITIVE)

        val photo = rows("SELECT uuid, remarks, photo_path FROM photos").single()
        assertEquals(listOf("Intake", file.name), photo.drop(1))
        val point = rows("SELECT lat, lon, fix_quality FROM points WHERE fid=?", photo[0]!!).single()
        assertEquals(27.70, point[0]!!.toDouble(), 1e-9)
        assertEquals(85.30, point[1]!!.toDouble(), 1e-9)
        // A map tap is stored with fix quality 0, against 4 for the receiver fix in the long-press
        // test.
        assertEquals("0", point[2])
        assertTrue(file.exists())
        // The tapped position is written into the saved file's EXIF GPS tags.
        val exif = ExifInterface(file.absolutePath)
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        assertEquals(27.70, exif.latLong!![0], 1e-5)
        assertEquals(85.30, exif.latLong!![1], 1e-5)

        tapMarker("PHOTO||${photo[0]}")
        assertTrue(Main.panel(activity) is PhotoViewFragment)
        Main.click(view(), ViewIds.btnEditRemarks)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input)!!.setText("Intake, east side")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Intake, east side", rows("SELECT remarks FROM photos").single()[0])
        assertTrue(view().findViewById<TextView>(ViewIds.txtPhotoDetails)!!.text.contains("Intake, east side"))

        // Dragged on the map (the view reports the moved marker), and back with undo
        val marker = mapSession!!.markers.single { it.tag == "PHOTO||${photo[0]}" }
        marker.setLatLng(LatLng(27.701, 85.301))
        // The moved position is stored, and undo restores 27.7 and 85.3.
        activity.onMarkerMoved(marker)
        assertEquals(listOf("27.701", "85.301"), rows("SELECT lat, lon FROM points WHERE fid=?", photo[0]!!).single())
        click(R.id.btnUndo)
        assertEquals(listOf("27.7", "85.3"), rows("SELECT lat, lon FROM points WHERE fid=?", photo[0]!!).single())

        Main.click(view(), ViewIds.btnDelete)
        press(AlertDialog.BUTTON_POSITIVE)
        // Deleting removes the photo row, its point, the file and the marker.
        assertTrue(rows("SELECT * FROM photos").isEmpty() && rows("SELECT * FROM points").isEmpty())
        assertTrue(!file.exists())
        assertTrue(mapSession!!.markers.none { it.tag.startsWith("PHOTO") })
    }

    // J27
    @Test
    fun aLongPressOnThePhotoButtonSavesAPhotoAtTheLiveFix() {
        activity = Main.start()
        activity.findViewById<View>(R.id.btnPhoto)!!.performLongClick()
        val file = camera(MediaStore.ACTION_IMAGE_CAPTURE, jpeg())
        press(AlertDialog.BUTTON_POSITIVE)
        // The save is refused while no fix exists, and the dialog stays open, so the same dialog
        // is confirmed once a fix arrives.
        assertEquals("No location recorded yet", toast())
        assertTrue(rows("SELECT * FROM photos").isEmpty())

        // A receiver's RTK fix at 27.7 N 85.3 E reaches the open dialog
        NmeaParser.setSource(LocationSource2.External)
        // finally restores the Internal source even when a step fails.
        try {
            NmeaParser.feed(GnssTest.GGA.toByteArray())
            settle()
            press(AlertDialog.BUTTON_POSITIVE)
        } finally {
            NmeaParser.setSource(LocationSource2.Internal)
        }
        val photo = rows("SELECT uuid, photo_path FROM photos").single()
        assertEquals(file.name, photo[1])
        val point = rows("SELECT lat, lon, fix_quality FROM points WHERE fid=?", photo[0]!!).single()
        assertEquals(listOf(27.7, 85.3), point.take(2).map { it!!.toDouble() })
        // The RTK fix is stored with quality 4.
        assertEquals("4", point[2])
        assertTrue(mapSession!!.markers.any { it.tag == "PHOTO||${photo[0]}" })
    }

    // J28
    @Test
    fun anAudioNoteIsRecordedFromTheMicrophoneThenPlayedAndDeleted() {
        activity = Main.start()
        val (note, fields, inputs) = form("Sound" to AttributeType.AUDIO)
        inputs[0].performClick()
        settle()
        press(AlertDialog.BUTTON_NEGATIVE)
        // Cancelling before recording leaves no value row at all.
        assertEquals(null, value(note, fields[0]))

        inputs[0].performClick()
        settle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AudioRecorderDialog>().single()
        press(AlertDialog.BUTTON_POSITIVE)
        // The dialog's recorder uses the microphone, an MPEG-4 container and AAC, and it is
        // recording after the first positive press.
        val mic = shadowOf(dialog.recorder)
        assertEquals(listOf(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, ShadowMediaRecorder.STATE_RECORDING),
            listOf(mic.audioSource, mic.outputFormat, mic.audioEncoder, mic.state))
        // Only Stop ends a recording
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(dialog.dialog!!.isShowing)
        val file = File(AppDirectories.photosDirectory, dialog.filename).apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        press(AlertDialog.BUTTON_POSITIVE)
        // Stop releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.state)
        assertTrue(file.name.matches(Regex("Test_\\d{8}_\\d{9}\\.mp3")))
        assertEquals(file.name, value(note, fields[0]))

        inputs[0].performClick()
        item(0)
        val player = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "audio/*", file.name), listOf(player.action, player.type, player.data!!.lastPathSegment))
        inputs[0].performClick()
        item(2)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(!file.exists())
        assertEquals("", value(note, fields[0]))
    }

    @Test
    fun editsTheCodeRefuses() {
        activity = Main.start()
        // With no drawn layer the menu offers to make one, and closes
        openMenu()
        // The message is the layer-not-found text, and the menu did not stay open.
        assertEquals(activity.getString(R.string.drawn_feature_layer_not_found),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(!locationSource!!.isMenuOpen)

        // A name the layer already has
        val pipes = layer("Pipes", GeometryType.LINE)
        feature(pipes, "Pipes 1", 27.70, 27.71)
        openMenu()
        click(R.id.fabItem)
        popup("New Feature")
        val prompt = ShadowDialog.getLatestDialog()
        prompt.findViewById<EditText>(R.id.input)!!.setText("Pipes 1")
        press(AlertDialog.BUTTON_POSITIVE)
        // A duplicate name is refused with a toast, the prompt stays open for another name, and no
        // feature is added.
        assertEquals(activity.getString(R.string.line_exists, "Pipes 1"), toast())
        assertTrue(prompt.isShowing)
        assertEquals(1, rows("SELECT * FROM features").size)
        press(AlertDialog.BUTTON_NEGATIVE)
        // Closes the draw menu opened above.
        openMenu()

        // The only vertex of a line
        val stub = feature(pipes, "Stub", 27.8)
        tapMarker("FEATURE||${pipes.subtitle}||${stub.uuid}||")
        Main.click(view(), ViewIds.btnDeletePoint)
        // A line keeps its only vertex.
        assertEquals(activity.getString(R.string.cannot_delete_last_point), toast())
        assertEquals(1, rows("SELECT * FROM points WHERE fid=?", stub.uuid).size)

        // A photo taken at a GNSS fix stays where it was taken
        val photo = Photo("P1", 27.72, 85.32, 1310.0, "gate", 4000L, 4000L, 4, "gate.jpg").also { it.save() }
        mapSession!!.addPhotoMarker(photo)
        val marker = mapSession!!.markers.single { it.tag == "PHOTO||P1" }
        marker.setLatLng(LatLng(27.73, 85.33))
        activity.onMarkerMoved(marker)
        // Unlike the photo placed by a map tap, this photo's stored position stays at 27.72, 85.32
        // after onMarkerMoved.
        assertEquals(listOf("27.72", "85.32"), rows("SELECT lat, lon FROM points WHERE fid='P1'").single())
    }
}
