/*
 * Builds one zip archive from photo points, tracks and the feature layers the caller picked, so
 * the data can be saved or shared. The companion's start methods set a shared exporting flag and
 * pack the options into intent extras. onHandleIntent reads those extras on the service's worker
 * thread, writes shapefiles and FieldMap.csv into the export directory, zips them with any
 * referenced media, and then deletes the loose files. Every notification uses one id, so the
 * progress notice is either replaced by a completed or failed notice, or cancelled before the
 * share sheet opens.
 */
package np.com.softwel.nwash_cu.exports.shapefile

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import app.attributes.FeatureLayer
import app.attributes.Track
import app.photo.Photo
import app.util.AppDirectories as GeoPackagePaths
import app.util.createNwashChannel as createDefaultChannel

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import np.com.softwel.nwash_cu.R

import shapefile.LayerInfoWriter
import shapefile.ShapefileExporter

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Helper methods are available to start the service.
 */
class ShapeFileExportService : IntentService("ShapeFileExportService") {

    /**
     * One id for progress, completed and failed notifications, so each notify replaces the
     * previous one and cancel removes whichever is showing.
     */
    private val notificationId = 5

    /**
     * Works in three stages that must run in this order: collect the names of exported files,
     * stream them into the zip, then delete the originals. Deleting earlier would leave nothing to
     * zip.
     */
    override fun onHandleIntent(intent: Intent?) {

        if (intent == null) {
            return
        }

        // FILE_NAME and LAYERS have no defaults, so the !! throws if they are missing. Both
        // companion starters always supply them.
        val zipFileName = intent.getStringExtra("FILE_NAME")!!
        // The true and false defaults only apply when an extra is absent. The companion starters
        // set every flag explicitly.
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        val exportMediaFiles = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
        val export2D = intent.getBooleanExtra("EXPORT_2D", true)
        val export3D = intent.getBooleanExtra("EXPORT_3D", true)
        val layers = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)

        // files holds names relative to the export directory. photos holds media names relative to
        // the photos directory, and it is filled from both photo records and layer labels.
        val files = ArrayList<String>()
        val photos = ArrayList<String>()

        // Posted before any work starts, so the user sees progress during the long export calls
        // below.
        showProgressNotification(getString(R.string.exporting_shapefiles))

        // Collects one entry per exported layer and is written out as FieldMap.csv after the layer
        // loop.
        val layerInfoWriter = LayerInfoWriter()

        // Photos
        if (exportPhotos) {
            // Point shapefiles are exported only when at least one photo exists. Each photo's file
            // name is then queued so the media step can add it under Photos/.
            if (Photo.getAll().count() > 0) {
                files.addAll(ShapefileExporter.instance.exportPoints())

                for (photo in Photo.getAll()) {
                    photos.add(photo.fileName)
                }
            }
        }

        // Tracks
        if (exportTracks) {
            // With both 2D and 3D enabled, exportPolygons runs twice, once with true and once with
            // false, and both result lists are added.
            if (Track.loadAll().count() > 0) {
                if (export2D) {
                    files.addAll(ShapefileExporter.instance.exportPolygons(true))
                }

                if (export3D) {
                    files.addAll(ShapefileExporter.instance.exportPolygons(false))
                }
            }
        }

        // Keeps every layer whose title appears in the requested list. A layer missing from that
        // list is never exported, even if it has features.
        for (fl in FeatureLayer.dao.getAllLayers().filter { l -> layers.contains(l.title) }) {

            // A layer with no features is skipped entirely: no shapefile, no media labels and no
            // FieldMap row.
            if (fl.features.size == 0) {
                continue
            }

            // A layer whose table could not be written fails the whole export.
            try {
                if (export2D) {
                    files.addAll(ShapefileExporter.instance.exportLayer(fl, true))
                }

                if (export3D) {
                    files.addAll(ShapefileExporter.instance.exportLayer(fl, false))
                }
            } catch (e: Exception) {
                // Clears the flag and swaps the progress notice for the failed one, then returns
                // before any zip is created.
                Companion.exporting = false
                showFailedNotification()
                return
            }

            // Labels are added only after both exports for this layer have succeeded, so a failed
            // layer never contributes media or a FieldMap row.
            photos.addAll(fl.getLabels())
            layerInfoWriter.appendLayer(fl)
        }

        // Saved after the loop so the CSV holds every layer appended above. Its name is added to
        // files so it is zipped and then deleted like the shapefiles.
        val fieldmapFile = File(GeoPackagePaths.getExportDirectory(), "FieldMap.csv")
        layerInfoWriter.save(fieldmapFile)
        files.add(fieldmapFile.name)

        if (files.size == 0) {
            showFailedNotification()
            return
        }

        // Any existing archive with the same name is deleted first, so the new export replaces it
        // instead of mixing with it.
        val zipFile = File(GeoPackagePaths.getExportDirectory(), "$zipFileName.zip")

        if (zipFile.exists()) {
            zipFile.delete()
        }

        zipFile.createNewFile()

        val fileOutputStream = FileOutputStream(zipFile)
        val zipOutputStream = ZipOutputStream(BufferedOutputStream(fileOutputStream))

        // distinct() matters because ZipOutputStream throws on a duplicate entry name. If two
        // exports return the same file, it is zipped only once.
        for (file in files.distinct()) {

            // The entry name is the bare file name, so the shapefiles and FieldMap.csv sit at the
            // root of the archive.
            zipOutputStream.putNextEntry(ZipEntry(file))
            val toExport = File(GeoPackagePaths.getExportDirectory(), file)

            // Each file is read into a single buffer sized from its length and written as one
            // block.
            val data = ByteArray(toExport.length().toInt())

            val exportFileStream = FileInputStream(toExport)
            exportFileStream.use { it.read(data) }

            zipOutputStream.write(data)

            zipOutputStream.closeEntry()
        }

        // Media goes under a Photos/ folder in the zip. Blank names and files missing from the
        // photos directory are skipped without error.
        if (exportMediaFiles) {
            for (mediaFile in photos.distinct()) {

                if (mediaFile.isBlank()) {
                    continue
                }

                val toExport = File(GeoPackagePaths.getPhotosDirectory(), mediaFile)

                if (toExport.exists()) {
                    zipOutputStream.putNextEntry(ZipEntry("Photos/$mediaFile"))

                    val data = ByteArray(toExport.length().toInt())

                    val exportFileStream = FileInputStream(toExport)
                    exportFileStream.use { it.read(data) }

                    zipOutputStream.write(data)

                    zipOutputStream.closeEntry()
                }
            }
        }

        // Closing writes the zip's central directory and closes the wrapped streams. The archive
        // is not complete until this runs, so it must come before sharing.
        zipOutputStream.close()

        // Clean up
        for (file in files) {
            // Removes the loose exported files, FieldMap.csv included, and leaves only the zip. A
            // name listed twice just makes the second delete return false.
            File(GeoPackagePaths.getExportDirectory(), file).delete()
        }

        // Cleared before sharing or notifying, so isExporting reports false once the archive
        // exists.
        Companion.exporting = false

        if (share) {

            // In share mode the progress notice is removed rather than replaced, because the share
            // sheet itself shows the result.
            cancelNotification()

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "application/zip"

            val shareFile = File(GeoPackagePaths.getExportDirectory(), "$zipFileName.zip")
            // The authority is the package name plus ".provider". It has to match a FileProvider
            // declared for the app, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider", shareFile)

            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Needed because the activity is started from a service context, which has no activity
            // task to join.
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(sendIntent)

        } else {
            showCompletedNotification()
        }
    }

    /**
     * Replaces the progress notice under the same id. Tapping it sends ACTION_VIEW for the export
     * directory path with any MIME type.
     */
    private fun showCompletedNotification() {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val exportDir = Uri.parse(GeoPackagePaths.getExportDirectory().absolutePath)

        val exportIntent = Intent(Intent.ACTION_VIEW)
        exportIntent.setDataAndType(exportDir, "*/*")
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, exportIntent, PendingIntent.FLAG_IMMUTABLE)

        val channelId = createDefaultChannel()

        val builder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(getString(R.string.shapefile_export_completed))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_export_done_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        // build() is used on API 16 and above, and the older notification property below that.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        }

        else {
            builder.notification
        }

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Same as the completed notice except for its text and error icon. Sharing the id means it
     * replaces the progress notice.
     */
    private fun showFailedNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val exportDir = Uri.parse(GeoPackagePaths.getExportDirectory().absolutePath)

        val exportIntent = Intent(Intent.ACTION_VIEW)
        exportIntent.setDataAndType(exportDir, "*/*")
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, exportIntent, PendingIntent.FLAG_IMMUTABLE)

        val channelId = createDefaultChannel()

        val builder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(getString(R.string.shapefile_export_failed))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.baseline_error_white_24)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        }
        else {
            builder.notification
        }

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Removes whichever notification currently holds the shared id.
     */
    private fun cancelNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    /**
     * Shows an indeterminate progress bar, since setProgress(0, 0, true) has no max or current
     * value.
     */
    private fun showProgressNotification(message: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = createDefaultChannel()

        val builder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_export_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setProgress(0, 0, true)

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        }

        else {
            builder.notification
        }

        // NO_CLEAR and ONGOING stop the user from dismissing the notice while the export runs. The
        // next notify with the same id replaces it.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or NotificationCompat.FLAG_ONGOING_EVENT
        notificationManager.notify(notificationId, notification)
    }

    companion object {

        /**
         * Held in the companion, so it is shared by the whole process rather than by each service
         * instance.
         */
        private var exporting: Boolean = false

        fun isExporting(): Boolean {
            return exporting
        }

        fun setExporting(value: Boolean) {
            exporting = value
        }

        /**
         * Sets the flag before startService, so isExporting is already true when the call returns.
         * SHARE false makes the service end with the completed notification.
         */
        fun startExport(context: Context,
                        fileName: String,
                        exportPhotos: Boolean,
                        exportTracks: Boolean,
                        exportMediaFiles: Boolean,
                        export2D: Boolean,
                        export3D: Boolean,
                        layers: ArrayList<String>) {

            setExporting(true)
            val intent = Intent(context, ShapeFileExportService::class.java).apply {
                putExtra("FILE_NAME", fileName)
                putExtra("EXPORT_PHOTOS", exportPhotos)
                putExtra("EXPORT_TRACKS", exportTracks)
                putExtra("EXPORT_MEDIA_FILES", exportMediaFiles)
                putExtra("EXPORT_2D", export2D)
                putExtra("EXPORT_3D", export3D)
                putExtra("LAYERS", layers)
                putExtra("SHARE", false)
            }

            context.startService(intent)
        }

        /**
         * Identical to startExport except SHARE is true, so the service cancels its notification
         * and opens a share chooser for the zip.
         */
        fun startExportAndShare(context: Context,
                                fileName: String,
                                exportPhotos: Boolean,
                                exportTracks: Boolean,
                                exportMediaFiles: Boolean,
                                export2D: Boolean,
                                export3D: Boolean,
                                layers: ArrayList<String>) {

            setExporting(true)
            val intent = Intent(context, ShapeFileExportService::class.java).apply {
                putExtra("FILE_NAME", fileName)
                putExtra("EXPORT_PHOTOS", exportPhotos)
                putExtra("EXPORT_TRACKS", exportTracks)
                putExtra("EXPORT_MEDIA_FILES", exportMediaFiles)
                putExtra("EXPORT_2D", export2D)
                putExtra("EXPORT_3D", export3D)
                putExtra("LAYERS", layers)
                putExtra("SHARE", true)
            }

            context.startService(intent)
        }
    }
}
