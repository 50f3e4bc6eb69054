/*
 * Runs a KML or KMZ export on the IntentService worker thread, then either posts a completion
 * notification or starts a send activity for the output file. Callers use start or startShared.
 * Both set the companion exportInProgress flag and queue an intent with the file name, flags and
 * layer titles. onHandleIntent shows an ongoing progress notification and hands the work to
 * KmlExporter. When that returns, it clears the flag and either shares the .kml or .kmz file or
 * posts the completed notification under the same ID.
 */
package np.com.softwel.nwash_cu.exports.kml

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
import app.export2.KmlExporter
import np.com.softwel.nwash_cu.R
import app.util.createNwashChannel
import app.util.AppDirectories as GeoPackagePaths
import java.io.File

class KmzExportService : IntentService("KmzExportService") {

    companion object {
        /**
         * The flag is shared across callers. It is set to true when an export is queued and
         * cleared in onHandleIntent after the exporter returns.
         */
        private var exportInProgress = false

        /**
         * isExportInProgress and isExporting both return the same flag.
         */
        val isExportInProgress: Boolean
            get() = exportInProgress

        fun isExporting() = exportInProgress

        fun setExportInProgress(value: Boolean) {
            exportInProgress = value
        }

        fun start(
            context: Context,
            fileName: String,
            exportPhotos: Boolean,
            exportTracks: Boolean,
            layers: ArrayList<String>,
            kmlOnly: Boolean
        ) {
            // The flag is set before queueing, so it reads true while the intent waits behind any
            // earlier export.
            setExportInProgress(true)
            val intent = Intent(context, KmzExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            // KML_ONLY picks both the exporter method and the file extension that is shared.
            intent.putExtra("KML_ONLY", kmlOnly)
            context.startService(intent)
        }

        fun startShared(
            context: Context,
            fileName: String,
            exportPhotos: Boolean,
            exportTracks: Boolean,
            layers: ArrayList<String>,
            kmlOnly: Boolean
        ) {
            setExportInProgress(true)
            val intent = Intent(context, KmzExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            intent.putExtra("KML_ONLY", kmlOnly)
            context.startService(intent)
        }
    }

    /**
     * showProgressNotification and showCompletedNotification assign this before using it.
     * cancelNotification looks up its own manager instead.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * This is the same ID value that GpkgExportService uses.
     */
    private val NOTIFICATION_ID = 5

    /**
     * This is posted only on the non-share path. onHandleIntent has no failure notification.
     */
    private fun showCompletedNotification() {
        notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

        // build intent
        val uri = Uri.parse(GeoPackagePaths.getExportDirectory().absolutePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "*/*")
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // build notification

        val notifyChannelId = createNwashChannel()
        val builder = NotificationCompat.Builder(this@KmzExportService, notifyChannelId)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.kmz_export_completed))
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }
        // The !! holds because the field is assigned at the top of this method.
        notificationManager!!.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        notifyManager.cancel(NOTIFICATION_ID)
    }

    /**
     * This shows an indeterminate, ongoing, non-clearable notification while the export runs.
     */
    private fun showProgressNotification(msg: String) {
        notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

        // build notification

        val notifyChannelId = createNwashChannel()

        val builder = NotificationCompat.Builder(this@KmzExportService, notifyChannelId)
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
        notification.flags = notification.flags or
                Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_NO_CLEAR
        notificationManager!!.notify(NOTIFICATION_ID, notification)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return

        // The !! throws if FILE_NAME is missing; both starters always put it.
        val title = intent.getStringExtra("FILE_NAME")!!
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        val layers = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)
        val kmlOnly = intent.getBooleanExtra("KML_ONLY", false)

        val msg = getString(R.string.exporting_kmz)
        showProgressNotification(msg)

        // The exporter receives the layer titles as given and does the matching and writing
        // itself.
        val exporter = KmlExporter(title, exportPhotos, exportTracks, layers)
        if (kmlOnly)
            exporter.exportKml()
        else
            exporter.exportKmz()

        // The flag is cleared as soon as the export call returns, before any sharing.
        exportInProgress = false

        if (share) {
            cancelNotification()

            val authority: String = applicationContext.packageName + ".provider"
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "application/zip"

            // The extension must match the exporter's output. For example, title "survey" with
            // kmlOnly true shares <export dir>/survey.kml, and with kmlOnly false it shares
            // survey.kmz.
            if (!kmlOnly)
                sendIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this@KmzExportService, authority,
                        File(GeoPackagePaths.getExportDirectory(), "$title.kmz")
                    )
                )
            else
                sendIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this@KmzExportService, authority,
                        File(GeoPackagePaths.getExportDirectory(), "$title.kml")
                    )
                )
            // NEW_TASK is required to start an activity from a Service context.
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this@KmzExportService.startActivity(sendIntent)

        } else showCompletedNotification()
    }
}
