/*
 * Builds an XLS or ODS spreadsheet of photos, tracks and chosen feature layers on a background
 * worker, then either hands the file to an ACTION_SEND activity or posts a completion
 * notification. The companion's start methods pack the options into intent extras, set the shared
 * exporting flag and start the service. onHandleIntent reads those extras back, shows an ongoing
 * progress notification, feeds each non-empty section to one exporter and calls finish. All
 * notifications share one id, so each stage replaces or cancels the previous one.
 */
package np.com.softwel.nwash_cu.exports.spreadsheet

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
import app.util.createNwashChannel
import export.spreadsheet.ExportFormat
import export.spreadsheet.OdsExporter
import export.spreadsheet.XlsExporter
import np.com.softwel.nwash_cu.R
import java.io.File

/**
 * IntentService handles each started intent in turn on a single worker thread, so exports started
 * while one is running wait in a queue rather than running side by side.
 */
class SpreadsheetExportService : IntentService("SpreadsheetExportService") {

  companion object SpreadsheetExportCompanion {

    /**
     * Set true by both start methods and cleared by onHandleIntent once the exporter finishes; it
     * lives in the companion, so it is one value for the whole process.
     */
    private var exporting = false

    fun setExporting(value: Boolean) {
      exporting = value
    }

    /**
     * The extra keys written here must match those read in onHandleIntent. Layers travel as a
     * string ArrayList and the format as its label, which ExportFormat.fromLabel turns back into
     * the enum.
     */
    fun startExport(
      context: Context,
      fileName:String,
      exportTracks: Boolean,
      exportPhotos: Boolean,
      layers: ArrayList<String>,
      format: ExportFormat,
      zone: Int
    ) {

      setExporting(true)

      val intent = Intent(context, SpreadsheetExportService::class.java)
      intent.putExtra("FILE_NAME",fileName)
      intent.putExtra("EXPORT_PHOTOS",exportPhotos)
      intent.putExtra("EXPORT_TRACKS",exportTracks)
      intent.putExtra("LAYERS",layers)
      intent.putExtra("FORMAT",format.label)
      intent.putExtra("UTM_ZONE",zone)
      intent.putExtra("SHARE",false)

      context.startService(intent)
    }


    /**
     * Writes the same extras as startExport except that SHARE is true, which sends the finished
     * file to an ACTION_SEND activity instead of posting a completion notification.
     */
    fun startShareExport(
      context: Context,
      fileName:String,
      exportTracks: Boolean,
      exportPhotos: Boolean,
      layers: ArrayList<String>,
      format: ExportFormat,
      zone: Int
    ) {

      setExporting(true)

      val intent = Intent(context, SpreadsheetExportService::class.java)
      intent.putExtra("FILE_NAME",fileName)
      intent.putExtra("EXPORT_PHOTOS",exportPhotos)
      intent.putExtra("EXPORT_TRACKS",exportTracks)
      intent.putExtra("LAYERS",layers)
      intent.putExtra("FORMAT",format.label)
      intent.putExtra("SHARE",true)
      intent.putExtra("UTM_ZONE",zone)

      context.startService(intent)
    }
  }

  /**
   * Progress, completion and cancel all use this id, so a later notification replaces the earlier
   * one instead of stacking beside it.
   */
  private val notificationId = 5



  /**
   * Tapping the notification fires an immutable PendingIntent that views the export directory with
   * any MIME type.
   */
  private fun showCompletionNotification() {

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)as NotificationManager

    val selectedUri = Uri.parse(AppDirectories.getExportDirectory().absolutePath)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(selectedUri, "*/*")

    val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)


    val channelId = createNwashChannel()
    val builder = NotificationCompat.Builder(this,channelId)
      .setContentTitle(applicationContext.getString(R.string.app_name))
      .setContentText(getString(R.string.spreadsheet_export_completed))
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.ic_export_done_white_24dp)
      .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))


    // Builder.build() exists from Jelly Bean on; older platforms fall back to the builder's
    // notification property.
    val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      builder.build()
    } else {
      builder.notification
    }

    notificationManager.notify(notificationId, notification)

  }

  private fun cancelNotification() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId)
  }

  /**
   * setProgress(0, 0, true) draws an indeterminate bar, and the no-clear and ongoing flags stop
   * the user from swiping it away while the export runs.
   */
  private fun showProgressNotification(msg: String) {

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)as NotificationManager

    val channelId = createNwashChannel()

    val builder = NotificationCompat.Builder(this,channelId)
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
    notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

    notificationManager.notify(notificationId, notification)
  }

  override fun onHandleIntent(intent: Intent?) {

    if (intent == null)
      return





    // Missing flags default to true for photos and tracks and 0 for the zone, while FORMAT is
    // asserted non-null, so an intent without it throws.
    val fileName = intent.getStringExtra("FILE_NAME")
    val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS",true)
    val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS",true)
    val zone = intent.getIntExtra("UTM_ZONE",0)
    val format = ExportFormat.fromLabel(intent.getStringExtra("FORMAT")!!)
    val layerNames = intent.getStringArrayListExtra("LAYERS")
    val shareAfterExport = intent.getBooleanExtra("SHARE", false)
    val photoFileNames = ArrayList<String>()
    // File and exporter are both chosen by an exhaustive when on the format, so a new ExportFormat
    // value needs a branch in each.
    val file: File = when(format){
      ExportFormat.XLS -> File(AppDirectories.getExportDirectory(),"$fileName.xls")
      ExportFormat.ODS -> File(AppDirectories.getExportDirectory(),"$fileName.ods")
    }


    val exporter  = when(format) {
      ExportFormat.XLS -> XlsExporter(file, zone = zone)
      ExportFormat.ODS -> OdsExporter(file, zone = zone)
    }

    val exportTitle = getString(R.string.exporting_spreadsheet)
    showProgressNotification(exportTitle)

    // The photo sheet is written only when the flag is set and at least one photo exists.
    if (exportPhotos) {
      if (Photo.getAll().isNotEmpty()) {

        exporter.exportPhotos()

        Photo.getAll().forEach { photo ->
          photoFileNames.add(photo.fileName)
        }
      }
    }

    if (exportTracks && Track.loadAll().isNotEmpty()) {
      exporter.exportTracks()
    }


    // Layers are matched against the requested names by title, and a layer with no features is
    // skipped in the loop below.
    val layersToExport = FeatureLayer.dao.getAllLayers().filter {
      layerNames!!.contains(it.title)
    }

    layersToExport.forEach { layer ->
       if (layer.getFeatures().size != 0) {
       exporter.exportLayer(layer)
       photoFileNames.addAll(layer.getLabels())
      }
    }

    // finish runs once, after every section has been passed to the exporter.
    exporter.finish()


    exporting = false

    // Sharing cancels the progress notification first. The content URI comes from the FileProvider
    // authority packageName + ".provider", and FLAG_ACTIVITY_NEW_TASK is needed to start an
    // activity from a service context.
    if (shareAfterExport) {
      cancelNotification()
      val send = Intent()
      send.action = Intent.ACTION_SEND
      send.type = "application/zip"
      send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@SpreadsheetExportService,applicationContext.packageName+".provider",file))
      send.flags = Intent.FLAG_ACTIVITY_NEW_TASK

      startActivity(send)
    } else {
      showCompletionNotification()
    }
  }

}
