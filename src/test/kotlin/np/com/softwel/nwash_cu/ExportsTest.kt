package np.com.softwel.nwash_cu

import android.app.AlertDialog
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.widget.CompoundButton
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.attributes.Track
import app.photo.Photo
import app.gnss.FixType
import app.gnss.GnssPoint
import app.util.AppDirectories
import np.com.softwel.nwash_cu.exports.csv.CsvExportService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExportsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens project "Site" holding a point, a line and a polygon layer, one feature each, with values. */
    private fun seed(): MapsActivity {
        val activity = Main.start("Site")
        val wells = FeatureLayer.createLayer("Wells", GeometryType.POINT, PointMarker.createRandom(), false)
        val pipes = FeatureLayer.createLayer("Pipes", GeometryType.LINE, PointMarker.createRandom(), false)
        val ponds = FeatureLayer.createLayer("Ponds", GeometryType.POLYGON, PointMarker.createRandom(), false)
        val coords = mapOf(
            wells to listOf(27.70 to 85.30),
            pipes to listOf(27.70 to 85.30, 27.71 to 85.31),
            ponds to listOf(27.70 to 85.30, 27.70 to 85.31, 27.71 to 85.31),
        )
        for ((l, pts) in coords) {
            FeatureLayer.saveLayer(l)
            val depth = AttributeField(UUID.randomUUID().toString(), "Depth", AttributeType.NUMERIC, l.subtitle, "")
            val owner = AttributeField(UUID.randomUUID().toString(), "Owner", AttributeType.TEXT, l.subtitle, "")
            depth.save(); owner.save()
            val feature = Feature(0, layerId = l.subtitle, name = "${l.title} 1", remarks = "ok")
            feature.save()
            pts.forEachIndexed { i, (lat, lon) ->
                feature.appendPoint(GnssPoint(lat, lon, 1300.0 + i, 1290.0 + i, 1000L + i * 1000, 1000L, 0.0, FixType.RtkFix, 0.0, 1.5, 0.01, 0.02), null)
            }
            AttributeValue(feature.uuid, depth.uuid, AttributeType.NUMERIC.typeName, "12.5").save()
            AttributeValue(feature.uuid, owner.uuid, AttributeType.TEXT.typeName, "Ward ${l.title}").save()
        }
        // A photo attribute on the wells, whose file the media exports carry
        val photo = AttributeField(UUID.randomUUID().toString(), "Photo", AttributeType.PHOTO, wells.subtitle, "")
        photo.save()
        AttributeValue(FeatureLayer.getFeaturesByLayer(wells.subtitle).single().uuid, photo.uuid, AttributeType.PHOTO.typeName, "well.jpg").save()
        AppDirectories.photosDirectory.mkdirs()
        File(AppDirectories.photosDirectory, "well.jpg").writeBytes(byteArrayOf(1, 2, 3))
        Photo("P1", 27.72, 85.32, 1310.0, "gate", 4000L, 4000L, 4, "gate.jpg").save()
        File(AppDirectories.photosDirectory, "gate.jpg").writeBytes(byteArrayOf(4, 5))
        val track = Track("T1", "Walk", "survey walk", Color.RED)
        track.save()
        track.addPoint(GnssPoint(27.70, 85.30, 1300.0, 1290.0, 5000L, 5000L, 0.0, FixType.RtkFix, 0.0, 0.0, 0.01, 0.02))
        track.addPoint(GnssPoint(27.70, 85.31, 1300.0, 1290.0, 6000L, 5000L, 0.0, FixType.RtkFix, 0.0, 0.0, 0.01, 0.02))
        return activity
    }

    /** Picks the drawer item, presses the dialog's positive button, and runs the service the program started. */
    private fun export(activity: MapsActivity, item: Int, vararg ticks: Int) {
        Main.nav(activity, item)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        for (id in ticks) dialog.findViewById<CompoundButton>(id)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        runService()
    }

    private fun runService() {
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<IntentService>
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy()
    }

    private fun notificationText(id: Int = 5): String {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(id).extras.getCharSequence("android.text").toString()
    }

    private fun zipEntries(file: File): Map<String, ByteArray> = ZipFile(file).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() }
    }

    @Test
    fun csvExportWritesAZipOfLayerCsvsWithMedia() {
        val activity = seed()
        export(activity, R.id.nav_export_csv, R.id.chkMediaFiles, R.id.chkPhotos, R.id.chkTracks)

        val zip = zipEntries(File(AppDirectories.exportDirectory, "Site CSV.zip"))
        assertEquals(setOf("Site_Wells.csv", "Site_Pipes.csv", "Site_Ponds.csv", "Site_PHOTOS.csv", "Site_TRACKS.csv",
            "Photos/well.jpg", "Photos/gate.jpg"), zip.keys)
        val wells = String(zip["Site_Wells.csv"]!!).split("\r\n")
        assertEquals("ID,Geometry,Remarks,Depth,Owner,Photo", wells[0])
        assertTrue(wells[1], wells[1].endsWith(",POINT Z (85.30000000 27.70000000 1300.000),ok,12.5,Ward Wells,well.jpg"))
        assertTrue(String(zip["Site_PHOTOS.csv"]!!).contains(",POINT Z (85.32000000 27.72000000 1310.000),27.72,85.32,1310.0,gate,gate.jpg\r\n"))
        assertTrue(String(zip["Site_TRACKS.csv"]!!).startsWith("Name,Geometry,Remarks,Color,Length\r\nWalk,"))
        assertEquals(app.getString(R.string.csv_export_completed), notificationText())
        assertTrue(!CsvExportService.exporting)
    }
}
