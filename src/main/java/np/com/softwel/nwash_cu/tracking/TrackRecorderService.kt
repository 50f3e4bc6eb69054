package np.com.softwel.nwash_cu.tracking

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import app.attributes.Track
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.util.createNwashChannel
import app.util.mapSession

import export.visitor.LayerVisitor

import geo.LatLng

import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

/**
 * Foreground service that writes GNSS positions into [track] while it runs, keeping only points
 * that pass the accuracy, time and distance filters.
 */
class TrackRecorderService : Service(), LocationListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastPoint: GnssPoint? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        // Each start begins the filters afresh, so the first position is not compared with a point
        // kept in an earlier run.
        lastPoint = null
        running = true
        NmeaParser.addListener(this)
        return START_STICKY
    }

    override fun onDestroy() {
        NmeaParser.removeListener(this)
        running = false
        super.onDestroy()
    }

    override fun onPointChanged(point: GnssPoint) {
        // Every position goes to the panel, even while paused, with no track, or when the filters
        // below drop it, so the live location keeps updating.
        mainHandler.post { pointListener?.visitLocation(point) }
        val t = trackLine ?: return
        if (isPaused || point.fix == FixType.Invalid) return
        // With minAccuracy at Int.MAX_VALUE no position is dropped here.
        if (point.hzAccuracy > minAccuracy) return
        val last = lastPoint
        // The first position after a start has nothing to compare with, so it is kept whenever it
        // passes the accuracy check.
        if (last != null) {
            // Measured from the last kept point, not the last received one. Example: with minTime
            // 1000 and a point kept at 10 000 ms, positions at 10 400 and 10 900 are dropped and
            // the next one kept is at 11 000 or later.
            if (point.time - last.time < minTime) return
            if (point.distanceTo(last) < minDist) return
        }
        t.addPoint(point)
        lastPoint = point
        val count = t.countPoints()
        // The panel reads the track again, which stopTracking may have cleared meanwhile.
        mainHandler.post { if (trackLine != null) pointListener?.visitCount(count) }
        val session = mapSession ?: return
        session.trackOverlay.postTrackUpdate(t)
        if (isMoveMap) {
            session.activityRef.get()?.runOnUiThread {
                // The camera follows only kept points; positions dropped by the filters do not
                // move it.
                session.cadControl.cameraTarget = LatLng(point.latitude, point.longitude)
            }
        }
    }

    override fun onFileReceived(fileName: String, size: Long) {
        // Receiver file reports play no part in track recording.
    }

    override fun onUiRefresh() {
        // Only positions are recorded.
    }

    /**
     * track and trackLine hold the same value, so this names the track being recorded at start.
     */
    private fun buildNotification(): Notification = trackingNotification(NOTIFICATION_ID, "Recording track ${track?.name ?: ""}")

    companion object {
        private const val NOTIFICATION_ID = 416

        private var running = false

        /**
         * True while the service runs with a track to write into; deleting the live track ends it.
         */
        val isRecording: Boolean
            get() = running && trackLine != null
        var isPaused = false
        var isMoveMap = false
        var color = Color.BLUE

        /**
         * Largest accepted horizontal error in metres; Int.MAX_VALUE accepts every point.
         */
        var minAccuracy = Int.MAX_VALUE

        /**
         * Shortest time between two recorded points, in milliseconds.
         */
        var minTime = 1000

        /**
         * Shortest distance between two recorded points, in metres.
         */
        var minDist = 0

        var pointListener: LayerVisitor? = null

        /**
         * The track being recorded; set to null to stop writing into it.
         */
        var trackLine: Track? = null

        // An alias for trackLine; setting either one sets both.
        var track: Track?
            get() = trackLine
            set(value) {
                trackLine = value
            }

        /**
         * Stops taking points before the service itself is stopped.
         */
        fun stopTracking() {
            // Clears isPaused so the next recording does not start paused.
            trackLine = null
            isPaused = false
        }
    }
}

/** The ongoing notification of a tracking service; a tap opens the map. */
internal fun Service.trackingNotification(id: Int, text: String): Notification {
    // The notification id is used as the request code, so the two services keep separate pending
    // intents. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
    val intent = PendingIntent.getActivity(
        this, id, Intent(this, MapsActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, createNwashChannel())
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_my_location_white_48dp)
        .setContentIntent(intent)
        .setOngoing(true)
        .build()
}
