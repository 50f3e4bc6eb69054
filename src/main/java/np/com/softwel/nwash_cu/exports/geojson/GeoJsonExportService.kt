/*
 * Produces a zip of GeoJSON files plus referenced photos on the IntentService worker thread,
 * following the same flow as the CSV export service. startExport and startShare raise the
 * exporting flag and start the service with the user's choices as extras. onHandleIntent has
 * GeoJsonExporter write one file per non-empty data set into the export directory, then archives
 * those files and the matching photo files. It removes the loose files and then notifies or
 * shares. One notification id is used throughout, so progress, result and failure notifications
 * overwrite each other.
 */
package np.com.softwel.nwash_cu.exports.geojson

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
import app.util.AppDirectories
import app.util.createNwashChannel as createNotificationChannel
import geojson.GeoJsonExporter
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import np.com.softwel.nwash_cu.R

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class GeoJsonExportService : IntentService("GeoJsonExportService") {

    /**
     * Fixed id for every notification this service posts or cancels. It equals the CSV service's
     * id, so the two services' notifications share one slot.
     */
    private val notificationId = 5

    private fun showCompletedNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val uri = Uri.parse(AppDirectories.getExportDirectory().absolutePath) // a directory
        val mInstalledIntent = Intent(Intent.ACTION_VIEW)
        mInstalledIntent.setDataAndType(uri, "*/*")

        // The pending intent is immutable, so the code that fires it cannot add or change its
        // extras.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, mInstalledIntent, PendingIntent.FLAG_IMMUTABLE)

        val CHANNEL_ID = createNotificationChannel()

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.geojson_export_completed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        // Picks build() where it is available (Jelly Bean and later) and the deprecated
        // notification field otherwise.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Posted when no data set produced a file; shows the failure string and error icon under the
     * shared id.
     */
    private fun showFailedNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val uri = Uri.parse(AppDirectories.getExportDirectory().absolutePath) // a directory
        val mInstalledIntent = Intent(Intent.ACTION_VIEW)
        mInstalledIntent.setDataAndType(uri, "*/*")

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, mInstalledIntent, PendingIntent.FLAG_IMMUTABLE)
        val CHANNEL_ID = createNotificationChannel()

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.geojson_export_failed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.baseline_error_white_24)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Removes the ongoing progress notification. It is called before the share activity starts,
     * because no completed notification follows on that path.
     */
    private fun cancelNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancel(notificationId)
    }

    /**
     * The indeterminate bar, setProgress(0, 0, true), shows activity without a percentage, since
     * the export reports no progress steps.
     */
    private fun showProgressNotification(msg: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val CHANNEL_ID = createNotificationChannel()
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg).setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setProgress(0, 0, true)

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }

        notification.apply {
            // Adds FLAG_ONGOING_EVENT and FLAG_NO_CLEAR to the built notification so it survives
            // swipe and clear-all until it is replaced or cancelled.
            this.flags = this.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        }
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Runs on the IntentService's background thread, handling one queued request after another.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val fileName = intent.getStringExtra("FILE_NAME")
        // Absent flags mean include everything and do not share.
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val exportMediaFiles = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        // Non-null assertion: a start intent without LAYERS raises NullPointerException here.
        val layers = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)

        val filesToExport = ArrayList<String>()
        val mediaFilesToExport = ArrayList<String>()

        val msg = getString(R.string.exporting_geojson)

        showProgressNotification(msg)
        if (exportPhotos) {
            if (Photo.getAll().size > 0) {
                // GeoJsonExporter returns a name relative to the export directory, and the zip and
                // cleanup loops resolve it there.
                filesToExport.add(GeoJsonExporter.exportPhotos())
                val photos = Photo.getAll()
                for (photo in photos) {
                    // Only names are kept here; the files are read from the photos directory
                    // later, and only if EXPORT_MEDIA_FILES is set.
                    mediaFilesToExport.add(photo.fileName)
                }
            }
        }

        if (exportTracks) {
            if (Track.loadAll().size > 0) {
                filesToExport.add(GeoJsonExporter.exportTracks())
            }
        }

        val layersList = ArrayList<FeatureLayer>()
        val flayers = FeatureLayer.dao.getAllLayers()
        for (flayer in flayers) {
            // Selection is by title: every stored layer whose title appears in the LAYERS list is
            // exported.
            if (layers.contains(flayer.title)) {
                layersList.add(flayer)
            }
        }

        for (layer in layersList) {
            val features = layer.getFeatures()
            // Empty layers are skipped. A layer with features contributes its exported file, and
            // its labels as media names.
            if (features.size != 0) {
                filesToExport.add(GeoJsonExporter.exportLayer(layer))
                val labels = layer.getLabels()
                mediaFilesToExport.addAll(labels)
            }
        }
        // No files means no archive, and the failed notification takes the progress notification's
        // place.
        if (filesToExport.size == 0) {
            showFailedNotification()
            return
        }

        // An existing archive of the same name is deleted, and an empty file is created before
        // writing.
        val recordsZip = File(AppDirectories.getExportDirectory(), "$fileName.zip")
        if (recordsZip.exists()) {
            recordsZip.delete()
        }

        recordsZip.createNewFile()

        val fos = FileOutputStream(recordsZip)
        val zos = ZipOutputStream(BufferedOutputStream(fos))

        // Names are made unique first, because adding a duplicate entry name makes ZipOutputStream
        // throw ZipException.
        for (fileToExport in filesToExport.distinct()) {
            val zipEntry = ZipEntry(fileToExport)
            zos.putNextEntry(zipEntry)
            val fileExport = File(AppDirectories.getExportDirectory(), fileToExport)
            // The buffer length is the file size, so the entire file is held in memory while it is
            // copied into its entry.
            val byteBuffer = ByteArray(fileExport.length().toInt())
            FileInputStream(fileExport).use { bis -> bis.read(byteBuffer) }
            zos.write(byteBuffer)
            zos.closeEntry()
        }
        if (exportMediaFiles) {
            // Photos land under a Photos/ folder in the archive; blank names and missing files are
            // passed over.
            for (photo in mediaFilesToExport) {
                if (photo.isNotBlank()) {
                    val filePhoto = File(AppDirectories.getPhotosDirectory(), photo)
                    if (filePhoto.exists()) {
                        zos.putNextEntry(ZipEntry("Photos/$photo"))
                        val byteBuffer = ByteArray(filePhoto.length().toInt())
                        FileInputStream(filePhoto).use { bis -> bis.read(byteBuffer) }
                        zos.write(byteBuffer)
                        zos.closeEntry()
                    }
                }
            }
        }
        // Finalizes the archive; it must be closed before it is shared or the completion
        // notification points to it.
        zos.close()
        // Deletes the GeoJSON files now that they are in the zip.
        for (fileToDelete in filesToExport) {
            val fileExport = File(AppDirectories.getExportDirectory(), fileToDelete)
            fileExport.delete()
        }

        // Reset once the zip is complete.
        exporting = false

        if (share) {
            cancelNotification()
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "application/zip"
            // The zip is shared through the FileProvider registered under packageName + .provider.
            // getUriForFile throws IllegalArgumentException if that provider does not cover the
            // export directory.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.applicationContext.packageName + ".provider", File(
                AppDirectories.getExportDirectory(), "$fileName.zip")))
            // A service has no task of its own, so the share activity needs FLAG_ACTIVITY_NEW_TASK
            // to start.
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(shareIntent)
        }
        else {
            showCompletedNotification()
        }
    }

    companion object {

        /**
         * Static flag that callers can read while an export is queued or running.
         */
        var exporting :Boolean = false

        /**
         * Starts an export that ends with the completed notification (SHARE false).
         */
        fun startExport(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            layers: ArrayList<String>
        ) {
            exporting = true
            val intent = Intent(context, GeoJsonExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            context.startService(intent)
        }

        /**
         * Starts an export that ends by handing the zip to ACTION_SEND (SHARE true) instead of
         * notifying completion.
         */
        fun startShare(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            layers: ArrayList<String>
        ) {
            exporting = true
            val intent = Intent(context, GeoJsonExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            context.startService(intent)
        }
    }
}
