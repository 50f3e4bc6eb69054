package np.com.softwel.nwash_cu.tracking

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import app.attributes.Feature
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.util.AppPreferences
import app.util.createNwashChannel
import app.util.mapSession

import export.visitor.LayerVisitor

import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

/**
 * Foreground service that appends each GNSS position meeting the minimum fix quality to the
 * feature given by [setTrack], and redraws the feature on the map.
 */
class TrackFeatureService : Service(), LocationListener {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        // Set before registering, so isRecording is already true when the first position arrives.
        isRecording = true
        NmeaParser.addListener(this)
        return START_STICKY
    }

    override fun onDestroy() {
        NmeaParser.removeListener(this)
        isRecording = false
        // Tells the listener that tracking has ended. The track and the listener stay set in the
        // companion and are reused on the next start.
        pointListener?.visitEnd()
        super.onDestroy()
    }

    override fun onPointChanged(point: GnssPoint) {
        val feature = track ?: return
        if (point.fix == FixType.Invalid) return
        // Positions whose quality level exceeds the preferred minimum are skipped, so only levels
        // up to that setting are appended.
        if (point.fix.qualityLevel > AppPreferences.instance.minFixQuality) return
        feature.appendPoint(point, null)
        val count = feature.countPoints()
        // Only the count crosses to the main thread, so the listener gets the number as it stood
        // right after this point was added.
        mainHandler.post { pointListener?.visitCount(count) }
        val session = mapSession ?: return
        session.activityRef.get()?.runOnUiThread {
            session.gnssListener.addFeature(feature)
        }
    }

    override fun onFileReceived(fileName: String, size: Long) {
        // Receiver file reports play no part in tracking.
    }

    override fun onUiRefresh() {
        // Only positions are recorded.
    }

    /**
     * Built once at start, so the text names the track set at that moment; a later setTrack leaves
     * it unchanged.
     */
    private fun buildNotification(): Notification = trackingNotification(NOTIFICATION_ID, "Tracking ${track?.name ?: ""}")

    companion object {
        private const val NOTIFICATION_ID = 417

        private var track: Feature? = null
        private var pointListener: LayerVisitor? = null

        var isRecording = false
            private set

        /**
         * The line or polygon feature the positions are appended to.
         */
        fun setTrack(feature: Feature) {
            track = feature
        }

        /**
         * Hears the number of points after each one is added, and the end of tracking.
         */
        fun setPointListener(listener: LayerVisitor?) {
            pointListener = listener
        }
    }
}
