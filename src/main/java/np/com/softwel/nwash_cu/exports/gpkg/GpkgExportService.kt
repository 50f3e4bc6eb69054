/*
 * Runs a GeoPackage export on the IntentService worker thread and then either posts a completion
 * notification or hands the file to a send activity. Callers go through start or startShared. Both
 * set the shared exportInProgress flag and queue an intent whose extras are read back in
 * onHandleIntent. That method shows an indeterminate progress notification and creates the writer.
 * It adds the selected layers, optional point layers, photos and tracks, then closes the writer.
 * All notifications share one ID, so each new one replaces the one before it.
 */
package np.com.softwel.nwash_cu.exports.gpkg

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
import app.attributes.GeometryType
import geopackage2.GeoPackageWriter
import np.com.softwel.nwash_cu.R
import app.util.createNwashChannel
import app.util.AppDirectories as GeoPackagePaths
import java.io.File

class GpkgExportService : IntentService("GpkgExportService") {

    /**
     * The progress, completed and failed notifications all post under this one ID, so each
     * replaces the previous one. KmzExportService also uses 5, so notifications from the two
     * services overwrite each other.
     */
    private val NOTIFICATION_ID = 5

    companion object {
        /**
         * This flag is companion-wide, so it is shared by every caller and service instance. start
         * and startShared set it to true, and onHandleIntent clears it after writer.close().
         */
        private var exportInProgress = false

        fun setExportInProgress(value: Boolean) {
            exportInProgress = value
        }

        /**
         * start and startShared differ only in the SHARE extra. The extra keys here must match the
         * ones read in onHandleIntent.
         */
        fun start(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            exportLinePoints: Boolean,
            layers: ArrayList<String>
        ) {

            // The flag is set before startService, so it already reads true while the intent waits
            // in the IntentService queue, which handles intents one at a time.
            setExportInProgress(true)
            val intent = Intent(context, GpkgExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("EXPORT_LINE_POINTS", exportLinePoints)
            intent.putExtra("LAYERS", layers)
            // With SHARE false, onHandleIntent ends by posting the completed notification.
            intent.putExtra("SHARE", false)
            context.startService(intent)
        }

        fun startShared(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            exportLinePoints: Boolean,
            layers: ArrayList<String>
        ) {

            setExportInProgress(true)
            val intent = Intent(context, GpkgExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("EXPORT_LINE_POINTS", exportLinePoints)
            intent.putExtra("LAYERS", layers)
            // With SHARE true, onHandleIntent cancels the progress notification and starts an
            // ACTION_SEND activity for the .gpkg file instead of notifying.
            intent.putExtra("SHARE", true)
            context.startService(intent)
        }
    }

    private fun showCompletedNotification() {
        val notifyManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // build intent
        val uri = Uri.parse(GeoPackagePaths.getExportDirectory().absolutePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "*/*")
        val contentIntent = PendingIntent.getActivity(applicationContext,
                0, intent, PendingIntent.FLAG_IMMUTABLE)

        // build notification
        notifyManager.apply {
            // Inside apply, the bare notify call goes to the NotificationManager, so the builder
            // needs the explicit service reference as its Context.
            val notifyChannelId = createNwashChannel()
            val builder = NotificationCompat.Builder(this@GpkgExportService, notifyChannelId)
                    .setContentTitle(applicationContext.getString(R.string.app_name))
                    .setContentText(getString(R.string.geopackage_export_completed))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_export_done_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

            // Before Jelly Bean, the deprecated notification property is used instead of build().
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.build()
            } else {
                builder.notification
            }
            notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * This is posted only when writer.create() fails. It overwrites the progress notification and
     * uses the same tap intent as the completed notification.
     */
    private fun showFailedNotification() {
        val notifyManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // build intent
        val uri = Uri.parse(GeoPackagePaths.getExportDirectory().absolutePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "*/*")
        val contentIntent = PendingIntent.getActivity(applicationContext,
                0, intent, PendingIntent.FLAG_IMMUTABLE)

        // build notification

        notifyManager.apply {
            val notifyChannelId = createNwashChannel()
            val builder = NotificationCompat.Builder(this@GpkgExportService, notifyChannelId)
                    .setContentTitle(applicationContext.getString(R.string.app_name))
                    .setContentText(getString(R.string.geopackage_export_failed))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.baseline_error_white_24)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.build()
            } else {
                builder.notification
            }
            notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * This removes whatever notification is posted under the shared ID. It is used on the share
     * path so the progress notification does not linger.
     */
    private fun cancelNotification() {
        val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        notifyManager.cancel(NOTIFICATION_ID)
    }

    /**
     * setProgress(0, 0, true) gives an indeterminate bar, since the export reports no step counts.
     */
    private fun showProgressNotification(msg: String) {
        val notifyManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // build notification

        notifyManager.apply {
            val notifyChannelId = createNwashChannel()

            val builder = NotificationCompat.Builder(this@GpkgExportService, notifyChannelId)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_export_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setProgress(0, 0, true)

            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.build()
            } else {
                builder.notification
            }
            // keep the progress notification ongoing and not clearable
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or
                    Notification.FLAG_NO_CLEAR
            notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Steps run in a fixed order: read the extras, show progress, create the file, add layers, add
     * photos and tracks, close, then share or notify.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return

        val title = intent.getStringExtra("FILE_NAME")
        // The true defaults apply only when an extra is missing; start and startShared always set
        // every flag.
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val exportMedia = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        val exportLinePoints = intent.getBooleanExtra("EXPORT_LINE_POINTS", true)
        // The !! throws if LAYERS is absent; both companion starters always supply it.
        val layers = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)

        val msg = getString(R.string.exporting_geopackage)
        showProgressNotification(msg)

        // For example, FILE_NAME "survey" gives <export dir>/survey.gpkg. The share step rebuilds
        // the same path.
        val exportFileName = File(GeoPackagePaths.getExportDirectory(), "$title.gpkg").absolutePath

        val writer = GeoPackageWriter(exportFileName)

        // If create fails, the failed notification replaces progress and nothing further is
        // written.
        if (!writer.create()) {
            showFailedNotification()
            return
        }

        val layerList = FeatureLayer.getAllLayers()
        val exportLayers = ArrayList<FeatureLayer>()
        // Layers are matched by title, in FeatureLayer.getAllLayers() order and not the caller's order.
        // Titles with no matching layer are skipped.
        for (featureLayer in layerList) {
            if (layers.contains(featureLayer.title)) {
                exportLayers.add(featureLayer)
            }
        }

        // Every selected layer gets addLayer with the media flag. LINE and POLYGON layers also get
        // addPointLayer when exportLinePoints is true, while other geometry types never do. For
        // example, a polygon layer with exportLinePoints true produces two writer calls.
        for (layer in exportLayers) {
            writer.addLayer(layer, exportMedia)

            if (exportLinePoints &&
                (layer.geomType == GeometryType.LINE || layer.geomType == GeometryType.POLYGON)
            ) {

                writer.addPointLayer(layer)
            }
        }

        // export photos / tracks
        if (exportPhotos) writer.addPhotos()
        if (exportTracks) writer.addTracks()

        // The writer is closed before the file is shared or reported as done.
        writer.close()

        exportInProgress = false

        if (share) {
            cancelNotification()

            // getUriForFile needs this authority to match a FileProvider registered under that
            // name.
            val authority: String = applicationContext.packageName + ".provider"
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "application/zip"

            sendIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this@GpkgExportService, authority,
                    File(GeoPackagePaths.getExportDirectory(), title + ".gpkg")))
            // NEW_TASK is needed because the activity is started from a Service rather than an
            // Activity context.
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this@GpkgExportService.startActivity(sendIntent)

        } else showCompletedNotification()
    }
}
