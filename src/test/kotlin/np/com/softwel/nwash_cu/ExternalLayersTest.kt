/*
 * Robolectric tests that add external layers from the map's layer panel and then check three
 * things: the external_layers rows, the map session's features and tile layers, and the colour
 * drawn at the map's centre. Fixture builders write real files into the app directories. A
 * GeoPackage is built through SQLite with hand-packed geometry blobs, a shapefile from hand-packed
 * .shp bytes plus a DBF and a PRJ, MBTiles from solid-colour PNG tiles, and GeoJSON as text. A
 * loopback Server answers WMS, XYZ and base-map requests and records every path asked. Most tests
 * follow the same order: open the panel, frame Kathmandu, add through a "+" menu item and its
 * dialog, then poll with Panel.settle until the asynchronous load shows its result. The native
 * graphics mode lets centre() read real pixels.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.attributes.Track
import app.dialog.ConfirmDialogFragment
import app.dialog.GeoPackageLayerDialog
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.recording.ShapeFilePropertiesFragment
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.mapSession
import app.util.preferences
import com.linuxense.javadbf.DBFDataType
import com.linuxense.javadbf.DBFField
import com.linuxense.javadbf.DBFWriter
import geo.LatLng
import geo.LatLngBounds
import map.tiles.BingOfflineProvider.BingTileKeys
import np.com.softwel.nwash_cu.cad.ViewControl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** GeoPackage, Shapefile, GeoJSON, MBTiles, WMS and XYZ layers and base maps, added from the layer panel and read back from the map. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExternalLayersTest {
    /** In the file chooser: ticks [file], names the layer and adds it. */
    private fun choose(file: File, name: String) {
        val dialog = Panel.latestDialog()
        val list = dialog.findViewById<ListView>(R.id.lstFiles)!!
        // Ticks the row whose adapter item equals the file's name; first throws if the chooser did
        // not list that file, so the test fails at the choice itself.
        list.setItemChecked((0 until list.adapter.count).first { list.adapter.getItem(it) == file.name }, true)
        dialog.findViewById<EditText>(R.id.txtName)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
    }

    /** Adds [file] through the panel's "+" menu item [item], as layer [name]. */
    private fun add(activity: MapsActivity, item: Int, file: File, name: String) {
        Panel.addMenu(activity, item)
        choose(file, name)
    }

    /**
     * The map is the ViewControl with id cadView; the !! fails the test at once if the layout
     * lacks it.
     */
    private fun map(activity: MapsActivity) = activity.findViewById<ViewControl>(R.id.cadView)!!

    /** Points the map at Kathmandu (the host draws no frames, so the test draws one). */
    private fun lookAtKathmandu(activity: MapsActivity) {
        // These bounds span 27.65–27.75N and 85.25–85.35E, which hold every fixture feature: the
        // wells, the taps, the wards, the photo at 85.34E and the track at 85.26–85.27E.
        map(activity).latLngBounds = LatLngBounds(LatLng(27.65, 85.25), LatLng(27.75, 85.35))
        // Draws one frame, ignoring the pixel, and then advances the main looper's clock 300 ms so
        // that delayed posts from the new bounds run.
        centre(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** The colour the map shows at its centre. */
    private fun centre(activity: MapsActivity): Int {
        // Renders the whole view into an ARGB_8888 bitmap of its size and reads the middle pixel.
        // A 480×800 view, for example, reads (240, 400). A zero width or height makes createBitmap
        // throw.
        val cad = map(activity)
        val bitmap = Bitmap.createBitmap(cad.width, cad.height, Bitmap.Config.ARGB_8888)
        cad.draw(Canvas(bitmap))
        return bitmap.getPixel(cad.width / 2, cad.height / 2)
    }

    /**
     * A 256×256 tile filled with one colour. PNG is lossless, so a decoded tile gives back exactly
     * that opaque colour, which the centre-colour checks compare against.
     */
    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A GeoPackage holding table "wells" (fid, geom, name, depth) of two WGS84 points. */
    private fun geoPackage(): File {
        val file = File(AppDirectories.geopackageDirectory.apply { mkdirs() }, "wells.gpkg")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT, srs_id INTEGER, organization TEXT, organization_coordsys_id INTEGER, definition TEXT, description TEXT)")
            db.execSQL("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84', 4326, 'EPSG', 4326, 'GEOGCS[\"WGS 84\"]', '')")
            db.execSQL("CREATE TABLE gpkg_geometry_columns (table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)")
            db.execSQL("INSERT INTO gpkg_geometry_columns VALUES ('wells', 'geom', 'POINT', 4326, 0, 0)")
            db.execSQL("CREATE TABLE wells (fid INTEGER PRIMARY KEY, geom BLOB, name TEXT, depth REAL)")
            // The INTEGER PRIMARY KEY assigns fid 1 to Well A and 2 to Well B; the attribute test
            // expects "2" for Well B.
            for ((name, lat, lon) in listOf(Triple("Well A", 27.70, 85.30), Triple("Well B", 27.72, 85.32))) {
                // GeoPackage header (little endian, no envelope) and a WKB point
                val blob = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN)
                    .put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(1).putInt(4326)
                    .put(1).putInt(1).putDouble(lon).putDouble(lat).array()
                // Each 29-byte blob is 8 header bytes (magic, version 0, flags 1 meaning little
                // endian with no envelope, srs id 4326) plus 21 WKB bytes (order byte, type 1,
                // then x as longitude and y as latitude). Both rows get depth 12.5.
                db.execSQL("INSERT INTO wells (geom, name, depth) VALUES (?, ?, 12.5)", arrayOf<Any>(blob, name))
            }
        }
        return file
    }

    /** Point shapefile taps.shp/.dbf/.prj in UTM zone 45N, one record per (name, easting, northing). */
    private fun shapefile(vararg taps: Triple<String, Double, Double>): File =
        shapefile(1, taps.map { (name, e, n) -> name to le(16).putDouble(e).putDouble(n).array() })

    /**
     * A little-endian buffer of [size] bytes. Shapefile record contents use this byte order,
     * unlike the big-endian file code and record headers.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** Shapefile taps.shp/.dbf/.prj in UTM zone 45N of shape [type], one record per (name, record content after its shape type). */
    private fun shapefile(type: Int, records: List<Pair<String, ByteArray>>): File {
        val dir = AppDirectories.shapefilesDirectory.apply { mkdirs() }
        // The 100-byte main header holds the file code 9994 and the file length in 16-bit words,
        // both big endian at bytes 0 and 24. Version 1000 and the shape type follow, little endian
        // at bytes 28 and 32. The bounding box is left zero.
        fun header(words: Int) = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24).putInt(words)
            .order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type)
        // Each record is an 8-byte big-endian header (1-based number, then content length in
        // words), the little-endian shape type and the content. A 16-byte point gives 2 + 8 = 10
        // words and a 28-byte record. Two taps make a 56-byte body and a file length of 50 + 28 =
        // 78 words.
        val body = records.mapIndexed { i, (_, content) ->
            ByteBuffer.allocate(12 + content.size).order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(2 + content.size / 2)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(type).put(content).array()
        }.fold(ByteArray(0)) { a, b -> a + b }
        File(dir, "taps.shp").writeBytes(header(50 + body.size / 2).array() + body)
        // The DBF has one 20-character NAME column, with its records written in the same order as
        // the shapes, so DBF row i describes shape i. close() completes the file.
        DBFWriter(File(dir, "taps.dbf")).apply {
            setFields(arrayOf(DBFField("NAME", DBFDataType.CHARACTER, 20)))
            records.forEach { addRecord(arrayOf<Any>(it.first)) }
            close()
        }
        // The projection is WGS84 UTM with central meridian 87 and false easting 500000, which is
        // zone 45N; the taps' eastings and northings are given in it.
        File(dir, "taps.prj").writeText("PROJCS[\"WGS_1984_UTM_Zone_45N\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]]," +
            "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0]," +
            "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",87.0],PARAMETER[\"Scale_Factor\",0.9996],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]")
        // Returns the .shp path, which the chooser is expected to list.
        return File(dir, "taps.shp")
    }

    /** A tile/WMS server on loopback: [answer] maps a request path to a body; every path asked is kept in [asked]. */
    private class Server(val answer: (String) -> ByteArray?) : AutoCloseable {
        /**
         * Dispatch runs on the mock server's threads while the test reads [asked] on the main
         * thread, so a copy-on-write list avoids concurrent modification.
         */
        val asked = CopyOnWriteArrayList<String>()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Records the path before answering, so requests that get a 404 are counted as
                    // well.
                    asked.add(request.path!!)
                    // A null body from [answer] becomes a 404.
                    val body = answer(request.path!!) ?: return MockResponse().setResponseCode(404)
                    return MockResponse().setBody(Buffer().write(body))
                }
            }
            // Starts on a free loopback port; url() resolves paths against it.
            start()
        }
        fun url(path: String) = server.url(path).toString()
        /**
         * Lets use { } shut the server down when a test ends, even on failure.
         */
        override fun close() = server.shutdown()
    }

    /**
     * Fragments currently held by the activity's support fragment manager, filtered by the reified
     * type; an empty list when none is shown.
     */
    private inline fun <reified T : Fragment> shown(activity: MapsActivity): List<T> =
        activity.supportFragmentManager.fragments.filterIsInstance<T>()

    /**
     * Creates [dir] if needed, writes [text] and returns the file.
     */
    private fun write(dir: File, name: String, text: String) = File(dir.apply { mkdirs() }, name).apply { writeText(text) }

    /**
     * Feature 0 is a closed polygon ring and feature 1 a point, both in longitude,latitude order.
     * The tests expect tags ending ||0 for the polygon and ||1 for the marker, and 27.705 as the
     * marker's latitude.
     */
    private fun wards() = write(AppDirectories.geojsonDirectory, "wards.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"W1"},"geometry":{"type":"Polygon","coordinates":[[[85.3,27.7],[85.31,27.7],[85.31,27.71],[85.3,27.7]]]}},
            {"type":"Feature","properties":{"name":"Tap"},"geometry":{"type":"Point","coordinates":[85.305,27.705]}}]}""")

    // Easting and northing of 27.70N 85.30E and 27.72N 85.32E in UTM zone 45N
    private val taps = arrayOf(Triple("Tap 1", 332377.023, 3065126.718), Triple("Tap 2", 334379.605, 3067315.620))

    @Test
    fun geoJsonLayerIsStoredAndDrawn() {
        val file = wards()
        val activity = Panel.open()
        add(activity, R.id.action_add_geojson, file, "Wards")

        // single() also asserts that exactly one GeoJSON row named Wards was stored.
        val (uuid, path) = Panel.rows("SELECT uuid, full_path FROM external_layers WHERE source_type='GEOJSON' AND name='Wards'").single()
        assertEquals(file.canonicalPath, path)
        val session = mapSession!!
        // Tags take the form DETAIL||uuid||index, where index is the feature's position in the
        // collection.
        assertEquals(listOf("DETAIL||$uuid||0"), session.pendingPolygons.map { it.tag })
        assertEquals(listOf("DETAIL||$uuid||1"), session.pendingMarkers.map { it.tag })
        assertEquals(27.705, session.pendingMarkers.single().point.lat, 1e-9)
    }

    @Test
    fun geoJsonAndGeoPackageLayersStoredWithoutTheirFileExtensionAreDrawnWhenTheProjectOpens() {
        val activity = Panel.open()
        val wells = addWells(activity, geoPackage())
        add(activity, R.id.action_add_geojson, wards(), "Wards")
        // Paths as stored without the extension of the file they name
        for ((uuid, path) in Panel.rows("SELECT uuid, full_path FROM external_layers"))
            // Strips the extension, so that ".../wells.gpkg" is stored as ".../wells".
            Project.current()!!.database.execSQL("UPDATE external_layers SET full_path=? WHERE uuid=?", arrayOf(path!!.substringBeforeLast('.'), uuid))

        // A fresh activity has to find both files again from the stripped paths.
        val again = Main.start("Layers")
        lookAtKathmandu(again)
        val wards = Panel.rows("SELECT uuid FROM external_layers WHERE name='Wards'").single()[0]
        // Three markers: one GeoJSON point and two wells.
        Panel.settle { mapSession!!.pendingMarkers.size == 3 }
        assertEquals(listOf("DETAIL||$wards||0"), mapSession!!.pendingPolygons.map { it.tag })
        assertEquals(setOf("DETAIL||$wards||1", "VL||$wells||wells||0", "VL||$wells||wells||1"), mapSession!!.pendingMarkers.map { it.tag }.toSet())
    }

    /** An MBTiles file of the zoom-1 tiles, all of [color]. */
    private fun mbtiles(name: String, color: Int) = File(AppDirectories.mbtilesDirectory.apply { mkdirs() }, "$name.mbtiles").also { file ->
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // Zoom 1 has 2×2 tiles, and all four are written, so every point on the map has a
            // tile, whichever direction tile_row is counted in.
            for (x in 0..1) for (y in 0..1)
                db.execSQL("INSERT INTO tiles VALUES (1, ?, ?, ?)", arrayOf<Any>(x, y, png(color)))
        }
    }

    @Test
    fun mbtilesLayerIsStoredAndItsTilesDrawn() {
        val file = mbtiles("valley", Color.RED)
        val activity = Panel.open()
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_mbtile, file, "Valley")

        val (uuid, path) = Panel.rows("SELECT uuid, full_path FROM external_layers WHERE source_type='MBTILES'").single()
        assertEquals(file.canonicalPath, path)
        // An MBTiles layer is a tile layer tagged with its uuid, not a set of features.
        assertEquals(listOf(uuid), mapSession!!.layerItems.map { it.tag })
        Panel.settle { centre(activity) == Color.RED }
    }

    @Test
    fun theMapDrawsTileLayersInTheListsOrder() {
        val activity = Panel.open()
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_mbtile, mbtiles("blue", Color.BLUE), "Blue")
        add(activity, R.id.action_add_mbtile, mbtiles("green", Color.GREEN), "Green")

        // The list puts the first one added on top, and so does the map, which draws its tile layers by ascending z
        assertEquals(listOf("Blue", "Green"), Panel.titles(activity))
        // Listed Green then Blue, the order expected from ascending zIndex.
        val ids = listOf("Green", "Blue").map { Panel.rows("SELECT uuid FROM external_layers WHERE name=?", it).single()[0] }
        // Green has the lower z and Blue the higher, so Blue is drawn on top, which is why the
        // centre becomes blue.
        assertEquals(ids, mapSession!!.layerItems.sortedBy { it.zIndex }.map { it.tag })
        Panel.settle { centre(activity) == Color.BLUE }
    }

    /** Adds wells.gpkg through the panel and ticks its table; returns the layer's uuid. */
    private fun addWells(activity: MapsActivity, file: File): String {
        // The view is framed before the layer is added.
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_geopackage, file, "Wells")
        // The table-choice dialog appears only after the package is read, so the test waits for
        // it.
        Panel.settle { shown<GeoPackageLayerDialog>(activity).isNotEmpty() }
        val tables = shown<GeoPackageLayerDialog>(activity).single().requireDialog() as AlertDialog
        val list = tables.findViewById<ListView>(R.id.LAYER_LIST)!!
        // geometry_columns names only the wells table, so exactly one row is offered.
        assertEquals(1, list.adapter.count)
        // Ticks the only table's checkbox on a row view built from the adapter.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.tableCheckBox)!!.performClick()
        tables.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the two wells to be drawn before returning.
        Panel.settle { mapSession!!.pendingMarkers.size == 2 }
        return Panel.rows("SELECT uuid FROM external_layers WHERE source_type='GEOPACKAGE' AND name='Wells'").single()[0]!!
    }

    @Test
    fun geoPackageLayerIsStoredAndItsTickedTableDrawn() {
        val file = geoPackage()
        val uuid = addWells(Panel.open(), file)
        // gpkg_layers holds the names of the ticked tables.
        assertEquals(listOf(listOf(file.canonicalPath, "wells")), Panel.rows("SELECT full_path, gpkg_layers FROM external_layers WHERE uuid=?", uuid))
        assertEquals(setOf("VL||$uuid||wells||0", "VL||$uuid||wells||1"), mapSession!!.pendingMarkers.map { it.tag }.toSet())
        // The tag ending in 1 is the second well, Well B, at 27.72N.
        assertEquals(27.72, mapSession!!.pendingMarkers.first { it.tag.endsWith("1") }.point.lat, 1e-9)
        // The project opened again draws the layer's ticked table again
        val again = Main.start("Layers")
        lookAtKathmandu(again)
        Panel.settle { mapSession!!.pendingMarkers.size == 2 }
    }

    @Test
    fun tapOnAGeoPackageFeatureShowsItsAttributes() {
        val activity = Panel.open()
        addWells(activity, geoPackage())
        // Well B's marker.
        val marker = mapSession!!.pendingMarkers.first { it.tag.endsWith("||1") }
        // The map's poll marks it in view; a drawn frame places it on the screen
        Panel.settle { marker.isInView }
        // Draws the frame that gives the marker its screenPoint.
        centre(activity)
        val at = marker.screenPoint
        val time = android.os.SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN then UP at the same point with the same down time, 50 ms apart, which is a
            // single tap.
            map(activity).dispatchTouchEvent(MotionEvent.obtain(time, time + 50, action, at.floatX, at.floatY, 0))
        // Advances the looper 500 ms so that delayed handling of the tap can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val panel = Main.panel(activity) as ShapeFilePropertiesFragment
        val texts = Main.all(panel.requireView().findViewById(R.id.recordContainer)!!).filterIsInstance<TextView>().map { it.text.toString() }
        // Field names and values alternate in column order: fid, name, depth.
        assertEquals(listOf("fid", "2", "name", "Well B", "depth", "12.5"), texts)
    }

    @Test
    fun shapefileLayerIsReprojectedAndDrawn() {
        val file = shapefile(*taps)
        val activity = Panel.open()
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_shapefile, file, "Taps")
        Panel.settle { mapSession!!.pendingMarkers.size == 2 }

        val (uuid, path) = Panel.rows("SELECT uuid, full_path FROM external_layers WHERE source_type='SHAPEFILE' AND name='Taps'").single()
        // A shapefile layer is stored by its path without ".shp".
        assertEquals(file.canonicalPath.removeSuffix(".shp"), path)
        // Sorting by tag puts record 0 before record 1.
        val points = mapSession!!.pendingMarkers.sortedBy { it.tag }
        // The table part of the tag is empty, giving VL||uuid||||index.
        assertEquals(listOf("VL||$uuid||||0", "VL||$uuid||||1"), points.map { it.tag })
        assertEquals(27.72, points[1].point.lat, 1e-6)
        assertEquals(85.32, points[1].point.lng, 1e-6)
        // The shapefile's attribute rows are kept under the empty table name, with NAME in column
        // 0.
        assertEquals(listOf("Tap 1", "Tap 2"), mapSession!!.featureOverlay.layers.single().tableDataByName[""]!!.rows.map { it[0] })
    }

    /** A PolygonZ record's content: [rings] of (easting, northing), all at 1300 m. */
    private fun polygonZ(vararg rings: List<Pair<Double, Double>>): ByteArray {
        // Points from all rings, in ring order.
        val points = rings.flatMap { it }
        // The content after the shape type is a 32-byte box (left zero), numParts, numPoints, 4
        // bytes per part start, 16 per point, a 16-byte Z range and 8 per Z. Two 5-point rings
        // need 40 + 8 + 240 + 16 = 304 bytes. No M values are written.
        val content = le(40 + 4 * rings.size + 24 * points.size + 16).position(32).putInt(rings.size).putInt(points.size)
        // Writes each ring's first point index, 0 and then 5 for two 5-point rings.
        rings.fold(0) { start, ring -> content.putInt(start); start + ring.size }
        points.forEach { (e, n) -> content.putDouble(e).putDouble(n) }
        // Skips the Z range, which stays zero.
        content.position(content.position() + 16)
        // Every point's Z is 1300.
        points.forEach { _ -> content.putDouble(1300.0) }
        return content.array()
    }

    @Test
    fun aPolygonZShapefilesInnerRingIsDrawnAsAHole() {
        // Both rings are squares centred on Tap 1.
        val (e, n) = taps[0].second to taps[0].third
        // The outer ring clockwise, the inner one counter-clockwise, as the format has them
        fun ring(d: Double, clockwise: Boolean) = listOf(-d to -d, -d to d, d to d, d to -d, -d to -d)
            .map { (x, y) -> if (clockwise) e + x to n + y else e + y to n + x }
        // Type 15 is PolygonZ: a 2000 m outer square and a 600 m inner square.
        val file = shapefile(15, listOf("Ward 1" to polygonZ(ring(1000.0, true), ring(300.0, false))))
        val activity = Panel.open()
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_shapefile, file, "Wards")
        Panel.settle { mapSession!!.pendingPolygons.isNotEmpty() }

        val uuid = Panel.rows("SELECT uuid FROM external_layers WHERE source_type='SHAPEFILE'").single()[0]
        // A single polygon tag shows that the inner ring did not become a second polygon.
        assertEquals(listOf("VL||$uuid||||0||0"), mapSession!!.pendingPolygons.map { it.tag })
    }

    @Test
    fun aShapefileWithATruncatedLastRecordIsReportedAndNotCached() {
        // Cuts 12 bytes from the last 28-byte record. Its header, its type and 4 bytes of its
        // easting are left, while the main header still states 78 words.
        val file = shapefile(*taps).apply { writeBytes(readBytes().dropLast(12).toByteArray()) }
        val activity = Panel.open()
        lookAtKathmandu(activity)
        add(activity, R.id.action_add_shapefile, file, "Taps")
        // Waits for either outcome, so the assertions below decide which one happened.
        Panel.settle { shown<ConfirmDialogFragment>(activity).isNotEmpty() || mapSession!!.pendingMarkers.isNotEmpty() }

        assertTrue(mapSession!!.pendingMarkers.isEmpty())
        // No ".cache" file may appear beside the broken .shp.
        assertTrue(!File(file.path + ".cache").exists())
        val message = shown<ConfirmDialogFragment>(activity).single().requireDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("Error reading SHP file."))
    }

    @Test
    fun wmsLayerReadsTheCapabilitiesAndDrawsGetMapTiles() = Server { path ->
        when {
            "GetCapabilities" in path -> """<WMS_Capabilities version="1.3.0"><Capability>
                <Request><GetMap><Format>image/jpeg</Format><Format>image/png</Format></GetMap></Request>
                <Layer><Title>Root</Title><CRS>EPSG:4326</CRS><Layer><Name>ward:wards</Name><Title>Wards</Title></Layer></Layer>
                </Capability></WMS_Capabilities>""".toByteArray()
            "GetMap" in path -> png(Color.BLUE)
            else -> null
        }
    }.use { server ->
        val activity = Panel.open()
        lookAtKathmandu(activity)
        Panel.addMenu(activity, R.id.action_add_wms)
        val dialog = Panel.latestDialog()
        dialog.findViewById<EditText>(R.id.txtName)!!.setText("Wards")
        // The service URL is "/wms" on the loopback server.
        dialog.findViewById<EditText>(R.id.txtUrl)!!.setText(server.url("/wms"))
        dialog.findViewById<View>(R.id.btnSelectWmsLayer)!!.performClick()
        // The layer list opens once the capabilities have been fetched.
        Panel.settle { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val choice = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // The layer is picked by its Title; single() requires exactly one such item.
        val wards = (0 until choice.adapter.count).single { choice.adapter.getItem(it) == "Wards" }
        choice.performItemClick(choice, wards, 0)
        // Picking by Title fills in the layer's Name.
        assertEquals("ward:wards", dialog.findViewById<EditText>(R.id.txtWmsName)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val (uuid, url, name) = Panel.rows("SELECT uuid, full_path, wms_layer_name FROM external_layers WHERE source_type='WMS'").single()
        assertEquals(listOf(server.url("/wms"), "ward:wards"), listOf(url, name))
        assertEquals(listOf(uuid), mapSession!!.layerItems.map { it.tag })
        Panel.settle { centre(activity) == Color.BLUE }
        // Version 1.3 with EPSG:4326 asks its boxes in latitude, longitude order
        val box = server.asked.first { "GetMap" in it }.substringAfter("BBOX=").substringBefore("&").split(",").map { it.toDouble() }
        // PNG is requested although JPEG is listed first; ':' and '/' are percent-encoded.
        assertTrue(server.asked.first { "GetMap" in it }.contains("LAYERS=ward%3Awards&FORMAT=image%2Fpng"))
        // In latitude-first order, box[0] and box[2] are latitudes no higher than 85.06. A
        // longitude-first box around Kathmandu would put about 85 in box[2] and about 27 in
        // box[1], failing both checks.
        assertTrue(box[0] in 0.0..box[2] && box[2] < 85.06 && box[1] in 45.0..box[3])
    }

    @Test
    fun wmsLayersMissingFromTheCapabilitiesOrWithoutAUsableSystemAskNoTilesAndStopNothing() = Server { path ->
        if ("GetCapabilities" in path) """<WMS_Capabilities version="1.3.0"><Capability>
            <Request><GetMap><Format>image/png</Format></GetMap></Request>
            <Layer><Title>Root</Title><Layer><Name>ward:wards</Name><Title>Wards</Title><CRS>EPSG:999999</CRS></Layer></Layer>
            </Capability></WMS_Capabilities>""".toByteArray() else null
    }.use { server ->
        // A tile thread's uncaught failure would end the app
        val crashes = CopyOnWriteArrayList<Throwable>()
        // Failures on any thread are collected instead of ending the run; the old handler is
        // restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val activity = Panel.open()
            lookAtKathmandu(activity)
            // ward:wards is listed only with EPSG:999999 and ward:roads is not listed at all; each
            // is typed in directly as a WMS name.
            for (name in listOf("ward:wards", "ward:roads")) {
                Panel.addMenu(activity, R.id.action_add_wms)
                val dialog = Panel.latestDialog()
                dialog.findViewById<EditText>(R.id.txtName)!!.setText(name)
                dialog.findViewById<EditText>(R.id.txtUrl)!!.setText(server.url("/wms"))
                dialog.findViewById<EditText>(R.id.txtWmsName)!!.setText(name)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // Waits until a crash is collected or the server has seen six capabilities requests.
            Panel.settle { crashes.isNotEmpty() || server.asked.count { "GetCapabilities" in it } >= 6 }
            // A real sleep gives background threads time to run, which advancing the looper clock
            // does not.
            Thread.sleep(200)
            Main.idle()
            // Comparing against an empty list prints any collected failures in the assertion
            // message.
            assertEquals(emptyList<Throwable>(), crashes)
            assertTrue(server.asked.none { "GetMap" in it })
        } finally {
            // Puts back the handler that was in place before the test.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun xyzLayerDrawsTilesFromItsUrlTemplateThenFromAnEditedOne() = Server { path ->
        if (path.startsWith("/tiles/")) png(Color.GREEN) else if (path.startsWith("/roads/")) png(Color.RED) else null
    }.use { server ->
        val activity = Panel.open()
        lookAtKathmandu(activity)
        Panel.addMenu(activity, R.id.action_add_xyz_tiles)
        val dialog = Panel.latestDialog()
        dialog.findViewById<EditText>(R.id.txtLayerName)!!.setText("Roads")
        // {-y} asks for rows counted from the south.
        dialog.findViewById<EditText>(R.id.txtURL)!!.setText(server.url("/tiles/") + "{z}/{x}/{-y}.png")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val (uuid, url) = Panel.rows("SELECT uuid, full_path FROM external_layers WHERE source_type='XYZ' AND name='Roads'").single()
        assertEquals(server.url("/tiles/") + "{z}/{x}/{-y}.png", url)
        assertEquals(listOf(uuid), mapSession!!.layerItems.map { it.tag })
        Panel.settle { centre(activity) == Color.GREEN }
        // The centre tile, with its row counted from the south ({-y})
        val z = map(activity).mapZoomLevel
        val x = ((85.3 + 180) / 360 * (1 shl z)).toInt()
        val lat = Math.toRadians(27.7)
        val y = ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 shl z)).toInt()
        // Counted from the south, that row is 2^z − 1 − y, for example 1023 − 429 = 594 at zoom
        // 10.
        assertTrue(server.asked.contains("/tiles/$z/$x/${(1 shl z) - 1 - y}.png"))

        // Edited from the row's gear, the layer is drawn from its new source at once
        Main.click(Panel.row(activity, "Roads"), R.id.btnSettings)
        val edit = Panel.latestDialog()
        // The new template uses {y} on /roads/, which the server answers in red.
        edit.findViewById<EditText>(R.id.txtURL)!!.setText(server.url("/roads/") + "{z}/{x}/{y}.png")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Panel.settle { centre(activity) == Color.RED }
    }

    @Test
    fun baseMapChoiceAndPhotoAndTrackVisibility() = Server { path -> if (path.startsWith("/tiles/a")) png(Color.YELLOW) else null }.use { server ->
        val activity = Main.start("Layers")
        // The tile server preference is stored without a trailing slash.
        preferences.edit().putString("pref_tile_server", server.url("/").trimEnd('/')).commit()
        // The photo lies at 27.74N 85.34E, inside the framed view.
        Photo("p1", 27.74, 85.34, 1300.0, "", 1000L, 1000L, 4, "p1.jpg").save()
        Track("t1", "Walk", "", Color.RED, ).apply {
            save()
            addPoint(GnssPoint(27.74, 85.26, 1300.0, 1290.0, 1000L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02))
            addPoint(GnssPoint(27.745, 85.27, 1300.0, 1290.0, 2000L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02))
        }
        // Reloads so that the saved photo and track reach the session.
        mapSession!!.reloadLayers()
        Panel.settle { mapSession!!.markers.any { it.tag == "PHOTO||p1" } && mapSession!!.polylines.any { it.tag == "TRACK||t1" } }
        Main.nav(activity, R.id.nav_layers)
        lookAtKathmandu(activity)

        val panel = Main.panel(activity)!!.requireView()
        val spinner = panel.findViewById<Spinner>(R.id.spinnerBackgroundMap)!!
        // The aerial item is selected by its label; single() requires exactly one match.
        spinner.setSelection((0 until spinner.count).single { spinner.getItemAtPosition(it) == activity.getString(R.string.bing_aerial) })
        Main.idle()
        assertEquals(BingTileKeys.aerialType, mapSession!!.backgroundMapType)
        Panel.settle { centre(activity) == Color.YELLOW }
        // Bing's quadkey path, on the server the setting names
        assertTrue(server.asked.any { it.matches(Regex("/tiles/a[0-3]{12}\\.jpeg\\?g=1")) })

        panel.findViewById<CheckBox>(R.id.checkboxShowPhotos)!!.performClick()
        panel.findViewById<CheckBox>(R.id.checkboxShowTracks)!!.performClick()
        // Unticking hides the photo marker and the track line but does not remove them.
        assertEquals(false, mapSession!!.markers.single { it.tag == "PHOTO||p1" }.enabled)
        assertEquals(false, mapSession!!.polylines.single { it.tag == "TRACK||t1" }.isEnabled)
        // The panel shows the session's choices when opened again
        Main.nav(activity, R.id.nav_layers)
        val again = Main.panel(activity)!!.requireView()
        assertEquals(false, again.findViewById<CheckBox>(R.id.checkboxShowPhotos)!!.isChecked)
        assertEquals(activity.getString(R.string.bing_aerial), again.findViewById<Spinner>(R.id.spinnerBackgroundMap)!!.selectedItem)
    }

    @Test
    fun geoJsonSymbolAndShapefileCategoryStylesAreSavedToLayerStyle() {
        val activity = Panel.open()
        add(activity, R.id.action_add_geojson, wards(), "Wards")
        add(activity, R.id.action_add_shapefile, shapefile(*taps), "Taps")
        Panel.settle { mapSession!!.featureOverlay.layers.isNotEmpty() }
        val (wards, tapsId) = listOf("Wards", "Taps").map { Panel.rows("SELECT uuid FROM external_layers WHERE name=?", it).single()[0]!! }

        // GeoJSON: line colour from the picker, fill derived from it
        Main.click(Panel.row(activity, "Wards"), R.id.btnSettings)
        val symbol = Panel.latestDialog()
        symbol.findViewById<View>(R.id.btnLineColor)!!.performClick()
        Main.idle()
        val picker = Panel.latestDialog()
        // Sets the picker's second to fourth seek bars to 255, 0 and 0, which the assertion below
        // expects to give Color.RED.
        Main.all(picker.window!!.decorView).filterIsInstance<SeekBar>().let { it[1].progress = 255; it[2].progress = 0; it[3].progress = 0 }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Derives the fill from the line colour.
        symbol.findViewById<View>(R.id.btnFromOutline)!!.performClick()
        symbol.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        val red = Color.RED.toString()
        // Colours are stored as decimal int text, so Color.RED becomes "-65536". The derived fill
        // is the same red with alpha 80.
        assertEquals(listOf(listOf(red, Color.argb(80, 255, 0, 0).toString())), Panel.rows("SELECT color, fill_color FROM layer_style WHERE layer_id=?", wards))
        assertEquals(Color.RED, mapSession!!.pendingPolygons.single { it.tag.startsWith("DETAIL||$wards") }.strokeColor)

        // Shapefile: one symbol per value of NAME
        Main.click(Panel.row(activity, "Taps"), R.id.btnSettings)
        val style = Panel.latestDialog()
        // Picks item 1 in the style dialog's second spinner, which is expected to give one symbol
        // per NAME value.
        Main.all(style.window!!.decorView).filterIsInstance<Spinner>()[1].setSelection(1)
        Main.idle()
        style.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        // One row has an empty field and value, followed by one row per NAME value. ORDER BY value
        // puts the empty row first.
        assertEquals(listOf(listOf("", ""), listOf("NAME", "Tap 1"), listOf("NAME", "Tap 2")),
            Panel.rows("SELECT field, value FROM layer_style WHERE layer_id=? ORDER BY value", tapsId))
    }

    @Test
    fun unreadableFilesAndBlankNamesAreRefused() {
        val activity = Panel.open()
        // A blank name: the chooser stays open and nothing is stored
        add(activity, R.id.action_add_geojson, wards(), " ")
        assertEquals(activity.getString(R.string.enter_layer_name), ShadowToast.getTextOfLatestToast())
        // The chooser stays open after the refusal.
        assertTrue(Panel.latestDialog().isShowing)
        // A file gone since the chooser listed it
        val gone = write(AppDirectories.mbtilesDirectory, "gone.mbtiles", "")
        Panel.addMenu(activity, R.id.action_add_mbtile)
        gone.delete()
        choose(gone, "Gone")
        assertEquals(activity.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast())
        // count(*) comes back as the text "0".
        assertEquals("0", Panel.rows("SELECT count(*) FROM external_layers").single()[0])

        // A GeoPackage that is no SQLite file, and a shapefile without its .dbf: stored, but reported and marked
        add(activity, R.id.action_add_geopackage, write(AppDirectories.geopackageDirectory, "broken.gpkg", "not a database"), "Broken")
        Panel.settle { shown<ConfirmDialogFragment>(activity).isNotEmpty() }
        // The first report is dismissed so that the next wait counts only the shapefile's.
        shown<ConfirmDialogFragment>(activity).single().dismiss()
        Main.idle()
        // Builds the taps shapefile and then deletes its .dbf.
        shapefile(*taps).resolveSibling("taps.dbf").delete()
        add(activity, R.id.action_add_shapefile, File(AppDirectories.shapefilesDirectory, "taps.shp"), "Taps")
        Panel.settle { shown<ConfirmDialogFragment>(activity).size == 1 }
        Main.nav(activity, R.id.nav_layers)
        // Each row shows its file's name followed by "(ERROR)". The GeoPackage row keeps the .gpkg
        // extension; the shapefile row shows "taps".
        assertEquals(listOf("broken.gpkg (ERROR)", "taps (ERROR)"), listOf("Broken", "Taps").map { Panel.row(activity, it).findViewById<TextView>(R.id.text)!!.text.toString() })
        // A package that cannot be read offers no table choice.
        assertTrue(shown<GeoPackageLayerDialog>(activity).isEmpty())
        assertTrue(mapSession!!.pendingMarkers.isEmpty())
    }
}
