/*
 * Writes the current project to a .swmz file through ProjectExporter and then shares it, uploads
 * it by FTP or just reports success. The companion builds intents whose SHARE and UPLOAD flags
 * pick the branch, and onHandleIntent checks SHARE first. During an upload, uploadProject sets
 * totalBytes before storeFile, and progressListener reads it to turn transferred bytes into a
 * percentage. Every notification method reassigns notificationManager and posts under the same id,
 * so indeterminate progress, upload percentage and the final message replace one another in turn.
 */
package np.com.softwel.nwash_cu.exports.swmz

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import app.migration.Project
import app.migration.ProjectExporter
import app.util.AppDirectories
import app.util.createNwashChannel
import np.com.softwel.nwash_cu.R
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.io.CopyStreamAdapter
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

class ProjectExportService : IntentService("ProjectExportService") {

  /**
   * Length of the .swmz file being uploaded, stored before storeFile starts so the listener has a
   * denominator.
   */
  private var totalBytes = 0L
  private val logTag = "EXPORT"
  private val notificationId = 87
  /**
   * Nullable because each notification method assigns it just before calling notify through it.
   */
  private var notificationManager: NotificationManager? = null

  companion object ProjectExportCompanion {
    /**
     * Only FILE_NAME matters here; with SHARE and UPLOAD both false, onHandleIntent ends with a
     * "Project exported!" notification.
     */
    fun startExport(context: Context,fileName: String) {
        val intent = Intent(context,ProjectExportService::class.java)
        intent.putExtra("FILE_NAME",fileName)
        intent.putExtra("SHARE",false)
        intent.putExtra("UPLOAD",false)
        context.startService(intent)
    }

    fun startShare(context: Context,fileName: String) {
        val intent = Intent(context,ProjectExportService::class.java)
        intent.putExtra("FILE_NAME",fileName)
        intent.putExtra("SHARE",true)
        intent.putExtra("UPLOAD",false)
        context.startService(intent)
    }

    /**
     * Server, folder and credentials ride along as string extras and are read, asserted non-null,
     * in the upload branch of onHandleIntent.
     */
    fun startUpload(context: Context,fileName: String,server: String,folder: String,user: String,password: String) {
        val intent = Intent(context,ProjectExportService::class.java)
        intent.putExtra("FILE_NAME",fileName)
        intent.putExtra("SHARE",false)
        intent.putExtra("UPLOAD",true)
        intent.putExtra("SERVER",server)
        intent.putExtra("FOLDER",folder)
        intent.putExtra("USER",user)
        intent.putExtra("PASSWORD",password)
        context.startService(intent)
    }
  }

  /**
   * Redraws the upload notification only when the percentage has risen by at least 5 points since
   * the last redraw, so it is not rebuilt for every buffer copied.
   */
  private var progressListener =   object : CopyStreamAdapter() {

    private var lastReportedPercent = 0

    override fun bytesTransferred(
      totalBytesTransferred: Long,
      bytesTransferred: Int,
      streamSize: Long
    ) {
      // Example: with totalBytes 2,000,000 and 130,000 bytes sent, 6.5 rounds to 7; since 7 >= 0 +
      // 5 the bar updates and the next update waits for 12 or more.
      val percent = ((totalBytesTransferred.toDouble()/totalBytes.toDouble())*100).roundToInt()

      if ( percent >= lastReportedPercent + 5) {
        showUploadProgress("Uploading Project", percent)
        lastReportedPercent = percent
        Log.e(logTag,"Upload progress ${percent}%")
      }
    }
  }

  /**
   * On success the notification opens the export directory as application/zip when tapped and uses
   * the done icon; on failure it shows the error icon and has no tap action. Neither flag is set
   * here, so the user can dismiss it.
   */
  private fun showCompletionNotification(msg: String,success: Boolean) {

    Log.e(logTag,"Completion Notification=$msg")

    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val selectedUri = Uri.parse(AppDirectories.getExportDirectory().absolutePath)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(selectedUri, "application/zip")

    val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)

    val channelId = createNwashChannel()

    val builder = NotificationCompat.Builder(this,channelId)
      .setContentTitle(applicationContext.getString(R.string.app_name))
      .setContentText(msg)
      .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))


    if (success) {
      builder.setContentIntent(pendingIntent)
      builder.setSmallIcon(R.drawable.ic_export_done_white_24dp)
    } else {
      builder.setSmallIcon(R.drawable.baseline_error_white_24)
    }


    val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      builder.build()
    } else {
      builder.notification
    }



    notificationManager!!.notify(notificationId, notification)

  }

  /**
   * Removes whichever notification currently holds the shared id.
   */
  private fun cancelNotification() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId)
  }

  /**
   * Indeterminate bar for the export step, made non-clearable by the same flags as the upload bar.
   */
  private fun showProgressNotification(msg: String) {

    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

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

    notificationManager!!.notify(notificationId, notification)
  }

  /**
   * A determinate bar from 0 to 100 that takes the place of the indeterminate one, because it
   * posts under the same id.
   */
  private fun showUploadProgress(msg: String, percent: Int) {

    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val channelId = createNwashChannel()

    val builder = NotificationCompat.Builder(this,channelId)
      .setContentTitle(applicationContext.getString(R.string.app_name))
      .setContentText(msg)
      .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
      .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
      .setProgress(100, percent, false)
      .setOngoing(true)


    val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      builder.build()
    } else {
      builder.notification
    }

    notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

    notificationManager!!.notify(notificationId, notification)

  }


  /**
   * The listener is attached before the transfer so that storeFile reports through it. The local
   * file and the remote name both come from Project.current()'s name, and the remote path is
   * "/Folder/name.swmz". Any exception, from connecting onward, ends in an "Upload Failed!"
   * notification.
   */
  fun uploadProject(ServerName: String, Folder: String, Username: String, Password: String) {

    try {

      val ftpClient = FTPClient()

      ftpClient.connect(ServerName)

      ftpClient.copyStreamListener = progressListener


      if (ftpClient.login(Username, Password)) {
        // In passive mode the client opens the data connection itself. The binary file type stops
        // FTP from applying ASCII line-ending translation to the archive bytes.
        ftpClient.enterLocalPassiveMode()
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE)


        val file = File(AppDirectories.getExportDirectory(),"${Project.current()!!.name}.swmz")

        totalBytes = file.length()

        val inputStream = FileInputStream(file)


        Log.e(logTag,"Upload Started")
        // storeFile blocks until the transfer ends, calling the listener as it goes, and returns
        // whether the server accepted the file.
        val result = ftpClient.storeFile("/$Folder/${Project.current()!!.name}.swmz", inputStream)
        Log.e(logTag,"Upload Ended")

        inputStream.close()
        Log.e(logTag,"Stream closed")
        Log.e(logTag,"Upload Result=$result")

        // The result picks success or failure wording; logout and disconnect run after the
        // notification in either case.
        if (result)
          showCompletionNotification("Upload complete",true)
        else
          showCompletionNotification("Upload Failed!",false)


        ftpClient.logout()
        ftpClient.disconnect()

      } else {
        showCompletionNotification("Incorrect Username or Password",false)

      }

    } catch (ex: Exception) {
      ex.printStackTrace()
      showCompletionNotification("Upload Failed!",false)

    }
  }

  /**
   * A null intent does nothing. The export runs synchronously before any branch, and when SHARE
   * and UPLOAD are both true, only sharing happens.
   */
  override fun onHandleIntent(intent: Intent?) {

    intent?.let {
      val fileName = intent.getStringExtra("FILE_NAME")!!
      val shareAfterExport = intent.getBooleanExtra("SHARE", false)
      val uploadAfterExport = intent.getBooleanExtra("UPLOAD", false)


      val exportTitle = getString(R.string.exporting_project)
      showProgressNotification(exportTitle)

      ProjectExporter.exportProject(fileName)

      if (shareAfterExport) {
        cancelNotification()
        val send = Intent()
        send.action = Intent.ACTION_SEND
        send.type = "application/zip"
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ProjectExportService,applicationContext.packageName+".provider",File(AppDirectories.getExportDirectory(),fileName+".swmz")))
        send.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The read grant lets the receiving app open the content URI the FileProvider produced.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(send)

      } else if (uploadAfterExport) {
        val server = intent.getStringExtra("SERVER")!!
        val folder = intent.getStringExtra("FOLDER")!!
        val user = intent.getStringExtra("USER")!!
        val password = intent.getStringExtra("PASSWORD")!!

        uploadProject(server,folder,user,password)
      } else {
        showCompletionNotification("Project exported!",true)
      }
    }
  }
}
