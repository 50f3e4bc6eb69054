package np.com.softwel.nwash_cu.gps

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast

import androidx.core.app.NotificationCompat

import app.gnss.GnssConnection
import app.gnss.GnssDataListener
import app.gnss.GnssPoint
import app.gnss.GnssSession
import app.gnss.GnssStatusListener
import app.gnss.InstrumentModel
import app.gnss.LocationListener
import app.gnss.LocationSource2
import app.gnss.NmeaParser
import app.gnss.NtripClient
import app.util.AppDirectories
import app.util.UnitFormatter
import app.util.createInstrumentChannel
import app.util.getMapSession

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

import app.gnss.NtripSettings

/**
 * Foreground service that relays instrument bytes to NmeaParser and the raw log, and passes NTRIP
 * corrections back to the instrument. Connection state lives in the companion object, so it is
 * shared and outlives any one service instance.
 */
class GnssConnectionService : Service(), GnssDataListener, LocationListener, GnssStatusListener {
    private val binder: IBinder = LocalBinder()
    private val notificationId = 415

    private var lastFixTime: Long = 0L

    /* -----------------------  service callbacks ----------------------- */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * The notification and the parser listener are removed before the instrument is disconnected.
     */
    override fun onDestroy() {
        cancelNotification()
        NmeaParser.removeListener(this)
        getInstrument()?.disconnect()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // connect() must run before the service is started; without an instrument the service does
        // nothing and is not restarted.
        val instrument = getInstrument() ?: return START_NOT_STICKY
        showNotification(App.AppContext,"GNSS Service Started","")
        instrument.connection.listener = this
        NmeaParser.addListener(this)
        try {
            instrument.connect()
        } catch (e: IOException) {
            e.printStackTrace()
            cancelNotification()
            return START_NOT_STICKY
        }

        ntripClient?.let {
            try {
                it.startConnection()
            } catch (e: IOException) {
                e.printStackTrace()
                cancelNotification()
                return START_NOT_STICKY
            }
            ntripClient!!.listener = this
        }
        return START_STICKY
    }

    @SuppressLint("ObsoleteSdkInt")
    fun showNotification(ctx: Context, msg: String, coordText: String) {
        /* ---  main app */
        val notificationIntent =
            Intent(ctx, MapsActivity::class.java)
        /*Passing data to notification*/
        val b = Bundle()
        b.putString("ExternalGPS", "GPS")
        notificationIntent.putExtras(b)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // notificationId doubles as the request code; FLAG_UPDATE_CURRENT swaps in the new extras,
        // and FLAG_IMMUTABLE is required from Android 12.
        val intent = PendingIntent.getActivity(ctx, notificationId/*anything*/, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val channelId = createInstrumentChannel()
        val notificationBuilder = NotificationCompat.Builder(ctx,channelId).setContentTitle(ctx.getString(R.string.app_name)).setContentText(msg)
            .setContentIntent(intent).setSmallIcon(R.drawable.ic_my_location_white_48dp).setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)).setPriority(Notification.PRIORITY_MAX).setOngoing(true)

        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText("$msg\n$coordText"))
        val notification: Notification
        if (Build.VERSION.SDK_INT >= 16) {
            notification = notificationBuilder.build()
        } else {
            notification = notificationBuilder.notification
        }
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        // Reusing one id makes each call replace the same ongoing notification instead of adding
        // another.
        startForeground(notificationId, notification)
    }

    /* -----------------------  NTRIP controls ----------------------- */
    fun connectNtrip(
        address: String, port: Int, mountPoint: String,
        user: String, password: String, sendGGA: Boolean
    ) {
        // Any live client is closed before being replaced, so only one caster socket is open at a
        // time.
        if (ntripClient?.isSocketConnected() == true) ntripClient!!.disconnect()
        ntripClient = NtripClient(address, port, mountPoint, user, password, sendGGA).apply {
            dataCallback = dataHandler
            listener = this@GnssConnectionService
        }
        ntripClient?.let {
            try {
                // A failed connect is only logged; the notification below shows whether the socket
                // actually came up.
                it.startConnection()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            val text = if (ntripClient?.isSocketConnected() == true) {
                getResources().getString(R.string.external_gps_connected_ntrip)
            } else {
                getResources().getString(R.string.external_gps_connected)
            }
            showNotification(App.AppContext,text,"")
        }
    }

    fun disconnectNtrip() {
        ntripClient?.disconnect()
        ntripClient = null
       val text = getResources().getString(R.string.external_gps_connected)
       showNotification(App.AppContext,text,"")
    }


    /* -----------------------  inner binder ----------------------- */
    inner class LocalBinder : Binder() {
        fun getService(): GnssConnectionService {
            return this@GnssConnectionService
        }
    }

    /* -----------------------  GnnsDataListener ----------------------- */
    override fun onPointChanged(point: GnssPoint) {
        // An all-zero point is treated as no fix and dropped, so the notification keeps its last
        // text.
        if (point.latitude == 0.0 && point.longitude == 0.0 && point.elevation == 0.0) return

        ntripClient?.let {
            if (it.isSocketConnected() && it.useGga) {
                // Updates lastFixTime at most once every 4500 ms, and only while the NTRIP socket
                // is up with GGA enabled.
                if (System.currentTimeMillis() - lastFixTime > 4500) {
                    lastFixTime = System.currentTimeMillis()
                }
            }
        }

       val latLon = UnitFormatter.formatLatLon(point.latitude, point.longitude, false)
       val text = getString(R.string.external_gps_location,
           latLon[0],
           latLon[1],
           UnitFormatter.formatLengthWhole(point.elevation),
           point.fix.label)

        val id = if (ntripClient?.isSocketConnected() == true) {
            R.string.external_gps_connected_ntrip
        } else {
            R.string.external_gps_connected
        }
        showNotification(App.AppContext,getResources().getString(id),text)
    }

    override fun onFileReceived(fileName: String, size: Long) {

    }

    override fun onData(data: ByteArray) {
        try {
            // Logging failures are swallowed so the parser below still receives every chunk.
            getLogStream()?.write(data)
            getLogStream()?.flush()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        NmeaParser.feed(data)

    }

    /**
     * Resets the parser, falls back to the internal location source, closes the log, drops NTRIP
     * and stops the service.
     */
    override fun onError(ex: Exception) {
        gnssConnected = false
        NmeaParser.reset()
        NmeaParser.setSource(LocationSource2.Internal)
        for (lis: GnssDataListener in listeners) {
            lis.onError(ex)
        }
        getLogStream()?.close()
        ntripClient?.disconnect()
        ntripClient = null

        val activityRef = getMapSession()?.activityRef
        // The toast appears only while the map session still holds a live activity.
        activityRef?.get()?.runOnUiThread(Runnable { showFailureToast() })
        stopSelf()
    }

    override fun onUiRefresh() {

    }

    override fun onConnected() {
        gnssConnected = true
        // Requires an instrument to still be set when the connect callback arrives.
        getInstrument()!!.sendConnectCommandsAsync()
        for (lis: GnssDataListener in listeners) {
            lis.onConnected()
        }
        // The parser switches to the external source only after listeners have been told about the
        // connection.
        NmeaParser.setSource(LocationSource2.External)

        val text = if (ntripClient?.isSocketConnected() == true) {
            getResources().getString(R.string.external_gps_connected_ntrip)
        } else {
            getResources().getString(R.string.external_gps_connected)
        }

       showNotification(App.AppContext,text,"")
    }

    override fun onNtripConnected() {
        ntripConnected = true
        for (lis: GnssStatusListener in otherListeners) {
            lis.onNtripConnected()
        }
       showNotification(App.AppContext,App.AppContext.getString(R.string.external_gps_connected_ntrip),"")
    }

    override fun onNtripDisconnected() {
        ntripConnected = false
        for (lis: GnssStatusListener in otherListeners) {
            lis.onNtripDisconnected()
        }
       showNotification(App.AppContext,App.AppContext.getString(R.string.external_gps_connected),"")
    }

    override fun onDisconnected() {
        gnssConnected = false
        NmeaParser.reset()
        for (lis: GnssDataListener in listeners) {
            lis.onDisconnected()
        }

        ntripClient?.disconnect()
        ntripClient = null
        getLogStream()?.close()

        val activityRef = getMapSession()?.activityRef
        activityRef?.get()?.runOnUiThread(Runnable { showDisconnectedToast() })
        stopSelf()
    }

    override fun onError(msg: String) {
        for (lis: GnssStatusListener in otherListeners) {
            lis.onError(msg)
        }
    }

    override fun onBytesReceived(bytes: Long) {
        for (lis: GnssStatusListener in otherListeners) {
            lis.onBytesReceived(bytes)
        }
    }

    fun cancelNotification() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun showFailureToast() {
        Toast.makeText(App.AppContext,"GNSS Instrument Connection Failed!",Toast.LENGTH_SHORT).show()
    }

    private fun showDisconnectedToast() {
        Toast.makeText(App.AppContext,"GNSS Instrument Disconnected!",Toast.LENGTH_SHORT).show()
        // The switch back to the internal source runs on the UI thread, after the toast is shown.
        NmeaParser.setSource(LocationSource2.Internal)
    }

    companion object {
        private var gnssConnected = false
        /**
         * JvmName keeps the generated getter from clashing with the explicit getInstrument() on
         * the JVM.
         */
        @get:JvmName("instrumentValue") @set:JvmName("instrumentValue") var instrument: GnssSession? = null
        private var logFileName = ""
        private var listeners = ArrayList<GnssDataListener>()


        private var logStream: FileOutputStream? = null
        private var otherListeners = ArrayList<GnssStatusListener>()


        fun setLogFileName(logFileName: String) {
            this.logFileName = logFileName
        }

        fun setInstrument(ins: GnssSession?) {
            instrument = ins
        }

        fun setLogStream(logStream: FileOutputStream?) {
            GnssConnectionService.logStream = logStream
        }


        fun addListener(lis: GnssDataListener) {
            getListeners().add(lis)
        }

        fun addOtherListener(lis: GnssStatusListener) {
            getOtherListeners().add(lis)
        }

        val isGnssConnected: Boolean get() {
            return gnssConnected
        }

        fun getInstrument(): GnssSession? {
            return instrument
        }



        fun getListeners(): ArrayList<GnssDataListener> {
            return listeners
        }

        fun getLogStream(): FileOutputStream? {
            return logStream
        }

        /**
         * Renamed getter avoids a JVM signature clash with getNtripClient().
         */
        @get:JvmName("ntripClientValue") var ntripClient: NtripClient? = null
        private var ntripConnected = false
        fun getNtripClient(): NtripClient? {
            return ntripClient
        }

        fun isNtripConnected(): Boolean {
            return ntripConnected
        }

        /* -----------------------  helper singletons ----------------------- */
        fun getOtherListeners(): ArrayList<GnssStatusListener> {
            return otherListeners
        }

        fun removeListener(lis: GnssDataListener) {
            getListeners().remove(lis)
        }

        fun removeOtherListener(lis: GnssStatusListener) {
            getOtherListeners().remove(lis)
        }

        /* -----------------------  data intake ----------------------- */
        fun connect(
            type: InstrumentModel,
            connection: GnssConnection,
            height: Double,
            logFile: String
        ) {
            // The previous instrument and log stream are closed before being replaced, so repeated
            // calls do not leak them.
            if (getInstrument() != null) {
                getInstrument()?.disconnect()
            }

            if(getLogStream()?:null != null){
                getLogStream()?.close()
            }

            setLogFileName(logFile)

            setInstrument(GnssSession(connection, type, height))

            if (logFile.isNotBlank()) {
                // FileOutputStream without append truncates an existing file of the same name. A
                // blank name turns raw logging off.
                setLogStream(FileOutputStream(File(AppDirectories.rawDataDirectory, logFile)))
            } else {
                setLogStream(null)
            }
        }

        /**
         * Correction bytes from the caster are written to the instrument; they are dropped when no
         * instrument is set.
         */
        private val dataHandler: (ByteArray) -> Unit = { bytes ->
            //send data to receiver
            NtripSettings.feedBytes(bytes)
            getInstrument()?.connection?.write(bytes)
        }
    }
}
