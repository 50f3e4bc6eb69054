/*
 * Drives every export path of the program end to end under Robolectric. seed builds project "Site"
 * with a point, a line and a polygon layer plus attributes, a photo and a track. export then picks
 * a drawer item on the real activity, ticks boxes in the dialog and presses its positive button,
 * and runService runs the IntentService that the click started, synchronously on the test thread.
 * Each test then reads the file the service wrote in the export directory, through a zip, JSON,
 * SQLite, DBF or spreadsheet reader, and checks its contents together with the notification
 * posted. The order of these calls matters: until runService builds the service, it exists only as
 * a started intent recorded by the shadow application.
 */
package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.attributes.Track
import app.gnss.FixType
import app.gnss.GnssPoint
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.ViewIds
import com.linuxense.javadbf.DBFReader
import jxl.NumberCell
import jxl.Workbook
import np.com.softwel.nwash_cu.exports.csv.CsvExportService
import np.com.softwel.nwash_cu.exports.kml.KmzExportService
import np.com.softwel.nwash_cu.exports.shapefile.ShapeFileExportService
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExportsTest {
    /**
     * The Robolectric application; started services, started activities and notifications are read
     * from its shadow.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens project "Site" holding a point, a line and a polygon layer, one feature each, with values. */
    private fun seed(): MapsActivity {
        val activity = Main.start("Site")
        val wells = FeatureLayer.createLayer("Wells", GeometryType.POINT, PointMarker.createRandom(), false)
        val pipes = FeatureLayer.createLayer("Pipes", GeometryType.LINE, PointMarker.createRandom(), false)
        val ponds = FeatureLayer.createLayer("Ponds", GeometryType.POLYGON, PointMarker.createRandom(), false)
        // Pairs are latitude to longitude, appended in list order. The polygon gets three distinct
        // vertices, so the ring-closing checks further down test what each export adds.
        val coords = mapOf(
            wells to listOf(27.70 to 85.30),
            pipes to listOf(27.70 to 85.30, 27.71 to 85.31),
            ponds to listOf(27.70 to 85.30, 27.70 to 85.31, 27.71 to 85.31),
        )
        // The wells carry a PNG symbol of their own, which the KMZ packs as the layer icon
        wells.style = wells.style.apply { photoBytes = byteArrayOf(9, 8, 7) }
        for ((l, pts) in coords) {
            FeatureLayer.saveLayer(l)
            // Every layer gets its own Depth and Owner fields with fresh ids, tied to the layer
            // through its subtitle.
            val depth = AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, l.subtitle, "")
            val owner = AttributeField(UUID.randomUUID().toString(), "Owner", AttributeType.TEXT, l.subtitle, "")
            depth.save(); owner.save()
            val feature = Feature(0, layerId = l.subtitle, name = "${l.title} 1", remarks = "ok")
            feature.save()
            pts.forEachIndexed { i, (lat, lon) ->
                feature.appendPoint(GnssPoint(lat, lon, 1300.0 + i, 1290.0 + i, 1000L + i * 1000, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null)
            }
            // Numeric values are stored as text: "12.5" is read back as the number 12.5 by the
            // GeoJSON, GeoPackage and DBF checks.
            AttributeValue(feature.uuid, depth.uuid, AttributeType.NUMERIC.typeName, "12.5").save()
            AttributeValue(feature.uuid, owner.uuid, AttributeType.TEXT.typeName, "Ward ${l.title}").save()
        }
        // A photo attribute on the wells, whose file the media exports carry
        val photo = AttributeField(UUID.randomUUID().toString(), "Photo", AttributeType.PHOTO, wells.subtitle, "")
        photo.save()
        AttributeValue(FeatureLayer.getFeaturesByLayer(wells.subtitle).single().uuid, photo.uuid, AttributeType.PHOTO.typeName, "well.jpg").save()
        // Media exports copy files from the photos directory, so these bytes are what the archives
        // and the GeoPackage blob must hold.
        AppDirectories.photosDirectory.mkdirs()
        File(AppDirectories.photosDirectory, "well.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // A stand-alone photo at 27.72, 85.32 and 1310 m, separate from the layers; it appears
        // only when the photos box is ticked.
        Photo("P1", 27.72, 85.32, 1310.0, "gate", 4000L, 4000L, 4, "gate.jpg").save()
        File(AppDirectories.photosDirectory, "gate.jpg").writeBytes(byteArrayOf(4, 5))
        // A two-point track; the track exports write it as a line.
        val track = Track("T1", "Walk", "survey walk", Color.RED)
        track.save()
        track.addPoint(GnssPoint(27.70, 85.30, 1300.0, 1290.0, 5000L, 5000L, 0.0, FixType.RtkFix, 0.0, 0.0, 0.01, 0.02))
        track.addPoint(GnssPoint(27.70, 85.31, 1300.0, 1290.0, 6000L, 5000L, 0.0, FixType.RtkFix, 0.0, 0.0, 0.01, 0.02))
        return activity
    }

    /** Picks the drawer item, presses the dialog's positive button, and runs the service the program started. */
    private fun export(activity: MapsActivity, item: Int, vararg ticks: Int, setup: (AlertDialog) -> Unit = {}) {
        Main.nav(activity, item)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Each id names a check box or radio button that gets set; boxes not listed keep the
        // dialog's defaults.
        for (id in ticks) dialog.findViewById<CompoundButton>(id)!!.isChecked = true
        setup(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click may post work to the main looper, so the looper is drained before the service
        // is looked for.
        Main.idle()
        runService()
    }

    private fun runService() {
        // nextStartedService pops the oldest started intent, so each call consumes exactly one
        // service start.
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<IntentService>
        // create, handleIntent and destroy run in sequence on the test thread, so the output file
        // exists as soon as this returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy()
    }

    /**
     * The default id is the one the format exports are checked under; the project export tests
     * pass 87.
     */
    private fun notificationText(id: Int = 5): String {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).getNotification(id)
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable
        notification.contentIntent?.let { assertTrue(shadowOf(it).isImmutable) }
        // "android.text" is the key of Notification.EXTRA_TEXT, the notification's body line.
        return notification.extras.getCharSequence("android.text").toString()
    }

    /**
     * Reads every entry of the archive into memory, keyed by entry name.
     */
    private fun zipEntries(file: File): Map<String, ByteArray> = ZipFile(file).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() }
    }

    @Test
    fun csvExportWritesAZipOfLayerCsvsWithMedia() {
        val activity = seed()
        export(activity, R.id.nav_export_csv, R.id.chkMediaFiles, R.id.chkPhotos, R.id.chkTracks)

        // The archive takes its name from the project name followed by " CSV.zip".
        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site CSV.zip"))
        assertEquals(setOf("Site_Wells.csv", "Site_Pipes.csv", "Site_Ponds.csv", "Site_PHOTOS.csv", "Site_TRACKS.csv",
            "Photos/well.jpg", "Photos/gate.jpg"), zip.keys)
        // Rows are separated by CRLF.
        val wells = String(zip["Site_Wells.csv"]!!).split("\r\n")
        assertEquals("ID,Geometry,Remarks,Depth,Owner,Photo", wells[0])
        // WKT puts longitude before latitude, with eight decimals for both and three for the
        // elevation.
        assertTrue(wells[1], wells[1].endsWith(",\"POINT Z (85.30000000 27.70000000 1300.000)\",ok,12.5,Ward Wells,well.jpg"))
        // The geometry of a line holds commas, so it is quoted
        assertEquals("Pipes 1,\"LINESTRING Z(85.30000000 27.70000000 1300.000, 85.31000000 27.71000000 1301.000)\",ok,12.5,Ward Pipes",
            String(zip["Site_Pipes.csv"]!!).split("\r\n")[1])
        // The photos table repeats the position as plain latitude, longitude and elevation columns
        // after the WKT point.
        assertTrue(String(zip["Site_PHOTOS.csv"]!!).contains(",POINT Z (85.32000000 27.72000000 1310.000),27.72,85.32,1310.0,gate,gate.jpg\r\n"))
        assertTrue(String(zip["Site_TRACKS.csv"]!!).startsWith("Name,Geometry,Remarks,Color,Length\r\nWalk,"))
        assertEquals(app.getString(R.string.csv_export_completed), notificationText())
        // The exporting flag must be back to false once the service has finished.
        assertFalse(CsvExportService.exporting)
    }

    @Test
    fun csvExportQuotesRemarksAndValuesHoldingCommasOrQuotes() {
        val activity = seed()
        val wells = FeatureLayer.getAllLayers().single { it.title == "Wells" }
        // A remark holding a comma, together with an owner value holding quotes, to test CSV
        // quoting.
        val well = wells.getFeatures().single().apply { remarks = "ok, checked"; save() }
        AttributeValue(well.uuid, wells.findAttributeField("Owner")!!.uuid, AttributeType.TEXT.typeName, "Ward \"A\"").save()
        export(activity, R.id.nav_export_csv)

        val row = String(zipEntries(File(AppDirectories.exportDirectory, "Site CSV.zip"))["Site_Wells.csv"]!!).split("\r\n")[1]
        // A field holding a comma or a quote is wrapped in quotes, and inner quotes are doubled:
        // Ward "A" is written as "Ward ""A""".
        assertTrue(row, row.endsWith(",\"ok, checked\",12.5,\"Ward \"\"A\"\"\",well.jpg"))
    }

    @Test
    fun csvExportPacksLayersOfTheSameNameFromDifferentGroups() {
        val activity = seed()
        // A second layer titled "Wells" in another group, with one feature at 27.75, 85.35.
        val north = FeatureLayer.createLayer("Wells", GeometryType.POINT, PointMarker.createRandom(), false).apply { groupName = "North" }
        FeatureLayer.saveLayer(north)
        Feature(0, layerId = north.subtitle, name = "North well", remarks = "").apply { save() }
            .appendPoint(GnssPoint(27.75, 85.35, 1300.0, 1290.0, 2500L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null)
        // Guards the setup: both layers with the title must exist before the export runs.
        assertEquals(2, FeatureLayer.getAllLayers().count { it.title == "Wells" })

        // The export must still complete and write the Wells file despite the title being used
        // twice.
        export(activity, R.id.nav_export_csv)
        assertTrue(zipEntries(File(AppDirectories.exportDirectory, "Site CSV.zip")).containsKey("Site_Wells.csv"))
        assertEquals(app.getString(R.string.csv_export_completed), notificationText())
    }

    @Test
    fun geoJsonExportWritesOneFeatureCollectionPerLayer() {
        val activity = seed()
        export(activity, R.id.nav_export_geojson, R.id.chkMediaFiles, R.id.chkTracks)

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site GeoJSON.zip"))
        // No photos table is written because the photos box was not ticked; the media tick still
        // packs the attribute's well.jpg, but not gate.jpg.
        assertEquals(setOf("Site_Wells.geojson", "Site_Pipes.geojson", "Site_Ponds.geojson", "Site_TRACKS.geojson", "Photos/well.jpg"), zip.keys)
        val well = JSONObject(String(zip["Site_Wells.geojson"]!!)).getJSONArray("features").getJSONObject(0)
        assertEquals(12.5, well.getJSONObject("properties").getDouble("Depth"), 0.0)
        assertEquals("Ward Wells", well.getJSONObject("properties").getString("Owner"))
        // org.json writes whole-valued doubles without a fraction, so 1300.0 appears as 1300.
        assertEquals("[85.3,27.7,1300]", well.getJSONObject("geometry").getJSONArray("coordinates").toString())
        val pond = JSONObject(String(zip["Site_Ponds.geojson"]!!)).getJSONArray("features").getJSONObject(0)
        assertEquals("Ponds 1", pond.getJSONObject("properties").getString("NAME"))
        val ring = pond.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)
        // Three stored vertices plus the closing copy of the first make 4 positions, and the last
        // one must equal the first.
        assertEquals(4, ring.length())
        assertEquals(ring.getJSONArray(0).toString(), ring.getJSONArray(3).toString())
        val walk = JSONObject(String(zip["Site_TRACKS.geojson"]!!)).getJSONArray("features").getJSONObject(0)
        // Both track points appear in order as a single line.
        assertEquals(2, walk.getJSONObject("geometry").getJSONArray("coordinates").length())
        assertEquals(app.getString(R.string.geojson_export_completed), notificationText())
    }

    @Test
    fun geoPackageExportWritesALayerTableWithMediaAndVertexLayers() {
        val activity = seed()
        export(activity, R.id.nav_export_gpkg, R.id.chkMediaFiles, R.id.chkPhotos, R.id.chkTracks)

        val db = SQLiteDatabase.openDatabase(File(AppDirectories.exportDirectory, "Site GPKG.gpkg").path, null, SQLiteDatabase.OPEN_READONLY)
        db.use {
            // Reads every table registered in gpkg_contents; the set below also shows that only
            // the line and polygon layers get a vertex table.
            val contents = db.rawQuery("SELECT table_name FROM gpkg_contents", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
            assertEquals(setOf("Wells", "Pipes", "Ponds", "Pipes_points", "Ponds_points", "Photos", "Tracks"), contents)
            db.rawQuery("SELECT Depth, Owner, Photo, latitude FROM Wells", null).use { c ->
                assertTrue(c.moveToFirst())
                assertEquals(12.5, c.getDouble(0), 0.0)
                assertEquals("Ward Wells", c.getString(1))
                // The photo attribute is stored as a blob holding the file's bytes, not the file
                // name.
                assertArrayEquals(byteArrayOf(1, 2, 3), c.getBlob(2))
                assertEquals(27.7, c.getDouble(3), 1e-9)
            }
            // The vertex table keeps the three stored vertices, without the closing point.
            assertEquals(3, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM Ponds_points", null))
            // The polygon's ring (after the 8-byte GeoPackage header and the WKB type) is closed: 4 points, last = first
            val ring = ByteBuffer.wrap(db.rawQuery("SELECT geom FROM Ponds", null).use { c -> c.moveToFirst(); c.getBlob(0) }).order(ByteOrder.LITTLE_ENDIAN)
            // 1003 is the ISO WKB code for a Polygon Z. After the header, byte 8 holds the byte
            // order, bytes 9 to 12 the type, 13 to 16 the ring count and 17 to 20 the point count.
            // Points start at 21 and take 24 bytes each (x, y, z), so the fourth point begins 72
            // bytes after the first.
            assertEquals(1003, ring.getInt(9))
            assertEquals(4, ring.getInt(17))
            assertEquals((0 until 3).map { ring.getDouble(21 + 8 * it) }, (0 until 3).map { ring.getDouble(21 + 72 + 8 * it) })
            // The Pipes layer is registered with geometry type LINESTRING.
            assertEquals("LINESTRING", DatabaseUtils.stringForQuery(db, "SELECT geometry_type_name FROM gpkg_geometry_columns WHERE table_name='Pipes'", null))
        }
        assertEquals(app.getString(R.string.geopackage_export_completed), notificationText())
    }

    @Test
    fun geoPackageExportKeepsFieldsOfTheSameNameInTheirOwnColumns() {
        val activity = seed()
        val wells = FeatureLayer.getAllLayers().single { it.title == "Wells" }
        // A second field with the same name as an existing one, on the same layer, holding 30.
        val depth2 = AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, wells.subtitle, "")
        depth2.save()
        AttributeValue(wells.getFeatures().single().uuid, depth2.uuid, AttributeType.NUMERIC.typeName, "30").save()
        export(activity, R.id.nav_export_gpkg)

        SQLiteDatabase.openDatabase(File(AppDirectories.exportDirectory, "Site GPKG.gpkg").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT Depth, Depth_1 FROM Wells", null).use { c ->
                assertTrue(c.moveToFirst())
                assertEquals(12.5, c.getDouble(0), 0.0)
                assertEquals(30.0, c.getDouble(1), 0.0)
            }
        }
    }

    @Test
    fun kmzExportHoldsPlacemarksIconsAndMedia() {
        val activity = seed()
        export(activity, R.id.nav_export_kml, R.id.chkPhotos, R.id.chkTracks)

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site.kmz"))
        // The wells' style image is packed under files/icons with the layer's name, and the photos
        // under files/.
        assertEquals(setOf("doc.kml", "files/well.jpg", "files/gate.jpg", "files/image.png", "files/icons/Wells.png"), zip.keys)
        val kml = String(zip["doc.kml"]!!)
        // One placemark per feature, photo and track, and one per vertex of the line and polygon
        assertEquals(3 + 1 + 1 + 2 + 3, Regex("<Placemark>").findAll(kml).count())
        assertTrue(kml.contains("<coordinates>85.3,27.7,1300.0</coordinates>"))
        assertTrue(kml.contains("<href>files/icons/Wells.png</href>"))
        // Attribute values appear as name and value cells of an HTML table in the placemark's
        // description.
        assertTrue(kml.contains("<td>Depth</td><td>12.5</td>"))
        assertEquals(app.getString(R.string.kmz_export_completed), notificationText())
        assertFalse(KmzExportService.isExporting())
    }

    @Test
    fun shapefileExportWrites2dAnd3dShapesWithTheirDbf() {
        val activity = seed()
        export(activity, R.id.nav_export_shapefile, R.id.chk2D, R.id.chk3D, R.id.chkTracks, R.id.chkMediaFiles)

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site Shapefiles.zip"))
        // Every layer and the tracks appear twice: under their own name with elevation, and with
        // the suffix "_2d" without it.
        val shapes = listOf("Wells", "Wells_2d", "Pipes", "Pipes_2d", "Ponds", "Ponds_2d", "tracks", "tracks_2d")
        // Four files per shape set, plus the field map and the packed attribute photo.
        assertEquals(shapes.flatMap { n -> listOf("shp", "shx", "dbf", "prj").map { "$n.$it" } }.toSet() + "FieldMap.csv" + "Photos/well.jpg", zip.keys)
        // In a shapefile's 100-byte main header, the shape type is a little-endian int at offset
        // 32.
        fun shapeType(name: String) = ByteBuffer.wrap(zip["$name.shp"]!!).order(ByteOrder.LITTLE_ENDIAN).getInt(32)
        // These are the shapefile type codes: 11 PointZ, 1 Point, 13 PolyLineZ, 3 PolyLine, 15
        // PolygonZ and 5 Polygon, with tracks written as lines.
        assertEquals(listOf(11, 1, 13, 3, 15, 5, 13, 3), shapes.map { shapeType(it) })
        // The first record follows the 100-byte header, an 8-byte record header and a 4-byte shape
        // type, so X sits at 112, Y at 120 and Z at 128.
        val point = ByteBuffer.wrap(zip["Wells.shp"]!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(85.3, point.getDouble(112), 1e-9)
        assertEquals(1300.0, point.getDouble(128), 1e-9)

        val dbf = DBFReader(ByteArrayInputStream(zip["Wells.dbf"]!!))
        // Columns are found by name, since the DBF's column order is not fixed by this test.
        val names = (0 until dbf.fieldCount).map { dbf.getField(it).name }
        val row = dbf.nextRecord()
        assertEquals(12.5, (row[names.indexOf("Depth")] as Number).toDouble(), 0.0)
        assertEquals("Ward Wells", row[names.indexOf("Owner")].toString().trim())
        assertEquals(27.7, (row[names.indexOf("_LATITUDE")] as Number).toDouble(), 1e-9)
        // The field map lists each layer name and an "original,written" pair for every field; here
        // the names are short enough to stay the same.
        assertTrue(String(zip["FieldMap.csv"]!!).split("\r\n").containsAll(listOf("Wells", "Pipes", "Ponds", "Depth,Depth", "Owner,Owner")))
        assertEquals(app.getString(R.string.shapefile_export_completed), notificationText())
        assertFalse(ShapeFileExportService.isExporting())
    }

    @Test
    fun shapefileExportSkipsAPointFeatureWithoutVerticesAndWritesTheRestOfTheDbf() {
        val activity = seed()
        val taps = FeatureLayer.createLayer("Taps", GeometryType.POINT, PointMarker.createRandom(), false)
        FeatureLayer.saveLayer(taps)
        // Taps 1 has no vertex at all, while Taps 2 has one point at 27.75, 85.35.
        Feature(0, layerId = taps.subtitle, name = "Taps 1", remarks = "").save()
        Feature(0, layerId = taps.subtitle, name = "Taps 2", remarks = "").apply { save() }
            .appendPoint(GnssPoint(27.75, 85.35, 1300.0, 1290.0, 2500L, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null)
        export(activity, R.id.nav_export_shapefile, R.id.chk3D)

        val dbf = DBFReader(ByteArrayInputStream(zipEntries(File(AppDirectories.exportDirectory, "Site Shapefiles.zip"))["Taps.dbf"]!!))
        val names = (0 until dbf.fieldCount).map { dbf.getField(it).name }
        // Only the feature with a vertex is written, so the first record is Taps 2 and no second
        // record follows.
        assertEquals(27.75, (dbf.nextRecord()[names.indexOf("_LATITUDE")] as Number).toDouble(), 1e-9)
        assertNull(dbf.nextRecord())
        assertEquals(app.getString(R.string.shapefile_export_completed), notificationText())
    }

    @Test
    fun xlsExportHoldsASheetPerLayerWithUtmColumns() {
        val activity = seed()
        // The test expects the spinner position 45 to produce the same X and Y that utm45
        // computes.
        export(activity, R.id.nav_export_spreadsheet, R.id.chkPhotos) { dialog ->
            dialog.findViewById<Spinner>(R.id.spnUTM)!!.setSelection(45)
        }

        val book = Workbook.getWorkbook(File(AppDirectories.exportDirectory, "Site.xls"))
        // The assertion requires this exact sheet order; no TRACKS sheet appears because the
        // tracks box was not ticked.
        assertEquals(listOf("PHOTOS", "Pipes", "Ponds", "Wells"), book.sheetNames.toList())
        val wells = book.getSheet("Wells")
        val header = wells.getRow(0).map { it.contents }
        assertEquals(listOf("ID", "Remarks", "Time", "Geometry", "Latitude", "Longitude", "X", "Y", "Elevation",
            "Ortho Height", "Instrument Ht", "Fix ID", "Depth", "Owner", "Photo"), header)
        val utm = utm45(27.70, 85.30)
        // Columns 6 and 7 are X and Y in the header above; a tolerance of 0.001 allows a
        // millimetre.
        assertEquals(utm.x, (wells.getCell(6, 1) as NumberCell).value, 0.001)
        assertEquals(utm.y, (wells.getCell(7, 1) as NumberCell).value, 0.001)
        assertEquals("Ward Wells", wells.getCell(13, 1).contents)
        assertEquals("Pipes 1", book.getSheet("Pipes").getCell(0, 1).contents)
        // The polygon's WKT is closed by repeating the first vertex, with elevations 1300, 1301
        // and 1302 from the seed.
        assertEquals("POLYGON Z((85.30000000 27.70000000 1300.000,85.31000000 27.70000000 1301.000,85.31000000 27.71000000 1302.000," +
            "85.30000000 27.70000000 1300.000))", book.getSheet("Ponds").getCell(3, 1).contents)
        assertEquals(app.getString(R.string.spreadsheet_export_completed), notificationText())
    }

    @Test
    fun odsExportHoldsASheetPerLayer() {
        val activity = seed()
        export(activity, R.id.nav_export_spreadsheet, R.id.rdoOds, R.id.chkTracks)

        // An ODS file is a zip archive whose sheets live in content.xml.
        val content = String(zipEntries(File(AppDirectories.exportDirectory, "Site.ods"))["content.xml"]!!)
        for (sheet in listOf("TRACKS", "Wells", "Pipes", "Ponds")) assertTrue(sheet, content.contains("table:name=\"$sheet\""))
        assertTrue(content.contains("office:string-value=\"Ward Ponds\""))
        // No UTM zone chosen: no X/Y columns
        assertTrue(content.contains("office:string-value=\"Longitude\""))
        assertFalse(content.contains("office:string-value=\"X\""))
        assertEquals(app.getString(R.string.spreadsheet_export_completed), notificationText())
    }

    @Test
    fun odsExportKeepsTheUtmNorthingAtFullPrecision() {
        val activity = seed()
        export(activity, R.id.nav_export_spreadsheet, R.id.rdoOds) { dialog ->
            dialog.findViewById<Spinner>(R.id.spnUTM)!!.setSelection(45)
        }

        val content = String(zipEntries(File(AppDirectories.exportDirectory, "Site.ods"))["content.xml"]!!)
        // Collects every numeric office:value attribute; a northing in the millions of metres
        // would miss the 0.001 tolerance if it were written with only a few significant digits.
        val numbers = Regex("office:value=\"([^\"]+)\"").findAll(content).map { it.groupValues[1].toDouble() }.toList()
        val northing = utm45(27.70, 85.30).y
        assertTrue(numbers.toString(), numbers.any { Math.abs(it - northing) < 0.001 })
    }

    @Test
    fun projectExportPacksTheDatabaseMediaAndRawLogsOfItsTimeSpan() {
        val activity = seed()
        AppDirectories.rawDataDirectory.mkdirs()
        // Four raw logs, named by times that lie before, inside and after the seeded features,
        // photo and track.
        for (t in listOf(100, 500, 2000, 7000)) File(AppDirectories.rawDataDirectory, "$t.ubx").writeText("log $t")
        Main.nav(activity, R.id.nav_export_project)
        runService()

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site.swmz"))
        // The assertions require 500 and 2000 to be packed while 100 and 7000 are left out.
        assertEquals(setOf("Projects/Site.swm2", "Photos/well.jpg", "Photos/gate.jpg", "RawData/500.ubx", "RawData/2000.ubx"), zip.keys)
        // Logs that nothing holds locked are packed as they are, without a copy aside
        assertFalse(File(AppDirectories.tempDirectory, "500.ubx").exists())
        val copy = File.createTempFile("copy", ".swm2").apply { writeBytes(zip["Projects/Site.swm2"]!!) }
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use {
            // The packed database holds the three seeded features.
            assertEquals(3, DatabaseUtils.longForQuery(it, "SELECT count(*) FROM features", null))
        }
        // The project export service posts its notification under id 87.
        assertEquals("Project exported!", notificationText(87))
    }

    @Test
    fun projectExportPacksTheRecordingUnderWayAtProjectStart() {
        val activity = seed()
        AppDirectories.rawDataDirectory.mkdirs()
        // Both logs are named with times before the seeded data.
        for (t in listOf(100, 500)) File(AppDirectories.rawDataDirectory, "$t.ubx").writeText("log $t")
        Main.nav(activity, R.id.nav_export_project)
        runService()

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site.swmz"))
        // Only the later of the two logs, the recording under way when the data begins, is packed,
        // and its content is kept unchanged.
        assertEquals(setOf("RawData/500.ubx"), zip.keys.filter { it.startsWith("RawData/") }.toSet())
        assertEquals("log 500", String(zip["RawData/500.ubx"]!!))
    }

    @Test
    fun projectExportUploadsTheSwmzToAnFtpServer() {
        val activity = seed()
        // The FTP user's home folder, with the target folder created in advance.
        val home = File(app.filesDir, "ftp").apply { File(this, "uploads").mkdirs() }
        val server = ftpServer(home)
        try {
            // The drawer's item asks for the upload target, which the service gets as typed
            fun upload(password: String) {
                Main.nav(activity, R.id.nav_upload_project)
                val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                val inputs = Main.all(dialog.window!!.decorView).filterIsInstance<EditText>()
                listOf("127.0.0.1", "uploads", "surveyor", password).forEachIndexed { i, v -> inputs[i].setText(v) }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Main.idle()
                runService()
            }
            upload("wrong")
            // A rejected login posts this text and leaves no file on the server.
            assertEquals("Incorrect Username or Password", notificationText(87))
            assertFalse(File(home, "uploads/Site.swmz").exists())
            upload("secret")
            assertEquals("Upload complete", notificationText(87))
            // The uploaded archive must match, byte for byte, the one written to the export
            // directory.
            assertArrayEquals(File(AppDirectories.exportDirectory, "Site.swmz").readBytes(), File(home, "uploads/Site.swmz").readBytes())
        } finally {
            server.stop()
        }
    }

    @Test
    fun kmlShareSendsThePlainKmlThroughTheFileProvider() {
        val activity = seed()
        Main.nav(activity, R.id.nav_share_kml)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The share variant relabels the positive button.
        assertEquals(app.getString(R.string.share), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.findViewById<CompoundButton>(R.id.rdoKml)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        runService()

        val kml = app.contentResolver.openInputStream(sent())!!.use { String(it.readBytes()) }
        // Three feature placemarks plus two line vertices and three polygon vertices; no photo or
        // track placemarks, since those boxes stay at their defaults.
        assertEquals(3 + 2 + 3, Regex("<Placemark>").findAll(kml).count())
        // Plain KML refers to no packed icon
        assertFalse(kml.contains("files/icons/"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sharing posts no notification under the export id.
        assertNull(shadowOf(nm).getNotification(5))
    }

    @Test
    fun theShareItemsSendTheirExportAndTheProject() {
        val activity = seed()
        val files = mapOf(R.id.nav_share_csv to "Site CSV.zip", R.id.nav_share_geojson to "Site GeoJSON.zip",
            R.id.nav_share_gpkg to "Site GPKG.gpkg", R.id.nav_share_shapefile to "Site Shapefiles.zip", R.id.nav_share_spreadsheet to "Site.xls")
        for ((item, name) in files) {
            // Only the shapefile share ticks the 3D box; the other dialogs use their defaults.
            export(activity, item, *(if (item == R.id.nav_share_shapefile) intArrayOf(R.id.chk3D) else intArrayOf()))
            val uri = sent()
            // The URI's last segment is encoded, so "Site CSV.zip" arrives as "Site%20CSV.zip" and
            // is decoded before comparing.
            assertEquals(name, Uri.decode(uri.lastPathSegment))
            assertArrayEquals(File(AppDirectories.exportDirectory, name).readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
        Main.nav(activity, R.id.nav_share_project)
        runService()
        // The project share goes straight to its service, with no dialog in between.
        assertEquals("Site.swmz", sent().lastPathSegment)
    }

    /** The share sheet's file: the ACTION_SEND the program started, through the FileProvider. */
    private fun sent(): Uri {
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared file is carried in EXTRA_STREAM.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must come from the app's FileProvider authority.
        assertEquals("np.com.softwel.nwash_cu.provider", uri.authority)
        return uri
    }

    @Test
    fun nothingTickedIsRefusedOrEndsInTheFailedNotification() {
        val activity = seed()
        fun untickAll(dialog: AlertDialog) {
            // Clears the all-layers box and every box inside the layer list.
            dialog.findViewById<CompoundButton>(R.id.chkAllLayers)!!.isChecked = false
            Main.all(dialog.findViewById(R.id.layersLayout)!!).filterIsInstance<CompoundButton>().forEach { it.isChecked = false }
        }
        // With a photo and a track in the project the dialog lets it through, and the service finds nothing to write
        export(activity, R.id.nav_export_csv, setup = ::untickAll)
        // With nothing written, the failed notification is posted and no archive is left behind.
        assertEquals(app.getString(R.string.csv_export_failed), notificationText())
        assertFalse(File(AppDirectories.exportDirectory, "Site CSV.zip").exists())

        // With no photo and no track left, each dialog refuses with a toast, stays open and starts
        // no service.
        Photo.getAll().forEach { it.delete() }
        Track.loadAll().forEach { it.delete() }
        for (item in listOf(R.id.nav_export_csv, R.id.nav_export_geojson, R.id.nav_export_gpkg, R.id.nav_export_kml,
                R.id.nav_export_shapefile, R.id.nav_export_spreadsheet)) {
            Main.nav(activity, item)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            untickAll(dialog)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Main.idle()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to"))
            assertTrue(dialog.isShowing)
            assertNull(shadowOf(app).nextStartedService)
            dialog.dismiss()
        }
    }

    @Test
    fun anotherProjectCannotBeOpenedWhileAnExportRuns() {
        val activity = seed()
        // After this, a project named Other is listed for pick to find.
        Project("Other").close()
        fun pick(name: String) {
            Main.nav(activity, R.id.nav_projects)
            val list = Main.panel(activity)!!.requireView().findViewById<ListView>(ViewIds.lvProjects)!!
            // Clicks the list row whose item text equals the name.
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }, 0)
            Main.idle()
        }
        // The drawer item starts the service; until it has run the export counts as under way
        Main.nav(activity, R.id.nav_export_kml)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        pick("Other")
        // While the export is pending, switching projects is refused and Site stays open.
        assertEquals("Project is being exported. Please wait...", ShadowToast.getTextOfLatestToast())
        assertEquals("Site", Project.current()!!.name)

        // Once the service has run, the same pick succeeds.
        runService()
        pick("Other")
        assertEquals("Other", Project.current()!!.name)
    }

    private fun ftpServer(home: File): FtpServer {
        val factory = FtpServerFactory()
        // A local FTP listener for the upload test; the address and user match what upload types
        // into the dialog.
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 21 }.createListener())
        factory.userManager.save(BaseUser().apply {
            // WritePermission lets the user store the uploaded archive in its home folder.
            name = "surveyor"; password = "secret"; homeDirectory = home.path; authorities = listOf(WritePermission())
        })
        return factory.createServer().apply { start() }
    }

    /**
     * Converts a WGS84 position to UTM zone 45 with proj4j; the input takes longitude as x and
     * latitude as y, and the result holds easting as x and northing as y.
     */
    private fun utm45(lat: Double, lon: Double): ProjCoordinate {
        val crs = CRSFactory()
        val transform = CoordinateTransformFactory().createTransform(
            crs.createFromParameters("wgs84", "+proj=longlat +datum=WGS84"),
            crs.createFromParameters("utm45", "+proj=utm +zone=45 +datum=WGS84"))
        return ProjCoordinate().also { transform.transform(ProjCoordinate(lon, lat), it) }
    }
}
