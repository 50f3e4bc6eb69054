package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Vibrator
import android.preference.PreferenceManager
import app.map.DrawingController
import app.map.MapLayerController
import app.map.MeasureTool
import np.com.softwel.nwash_cu.App

var mapSession: MapLayerController? = null
var locationSource: DrawingController? = null
var dataStore: MeasureTool? = null

/**
 The first letter of a feature attribute Name
 cannot be a number
 and must not have white spaces or
 special characters within the name
 */
fun sanitizeAttributeName(attrName: String): String {
    // Whitespace is turned into underscores only at the end, after runs of spaces have been
    // collapsed to one.
    val striped = "\\s".toRegex()
    val any = "[^A-Za-z0-9]".toRegex()

    val trimmed = attrName.trim()
    if (trimmed.isBlank()) {
        return "__blank__"
    }

    // Special characters become spaces first so they merge with real spaces, e.g. " 3 road-name!!
    // " gives "3_road_name", then "_3_road_name".
    var clean = trimmed
        .replace(any, " ")
        .trim()
        .replace("\\s+".toRegex(), " ")
        .replace(striped, "_")

    // nothing but special characters was given
    if (clean.isEmpty()) {
        // Input such as "@#!" trims down to an empty string, so it gets the same placeholder as
        // blank input.
        return "__blank__"
    }

    // if name begins with a digit prefix it with an underscore
    if (clean.first().isDigit()) {
        clean = "_$clean"
    }
    return clean
}

/**
Replace non alpha numeric characters with _ in the layer name
 */
fun sanitizeLayerName(layerName: String) : String {
    // Dots and hyphens are kept, unlike attribute names, so "roads v1.2-a" becomes "roads_v1.2-a".
    return layerName.replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_")
}

/**
 * The duration is in milliseconds and the single-argument vibrate call is deprecated, hence the
 * suppression.
 */
fun vibrate2(duration: Long = 200) {
    @Suppress("deprecation")
    (App.AppContext
        .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        .vibrate(duration)
}

/**
 * Returns an empty channel id below Android O, where notifications take no channel.
 */
fun createInstrumentChannel(): String {
    // NotificationChannels are required for Notifications on Android O and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = "nwash_instrument"
        val channel = NotificationChannel(channelId, "NWASH Instrument",
            NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        // The importance is also set in the constructor, so this line changes nothing.
        channel.importance = NotificationManager.IMPORTANCE_LOW
        channel.enableLights(true)
        channel.enableVibration(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Registering an id that already exists is harmless, so this may run each time a
        // notification is built.
        channel.setShowBadge(false)
        (App.AppContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
        return channelId
    }

    return ""
}

/**
 * Same settings as the instrument channel, under a separate id so the two can be controlled apart.
 */
fun createNwashChannel(): String {
    // NotificationChannels are required for Notifications on Android O and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = "nwash"
        val channel = NotificationChannel(channelId, "NWASH",
            NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        channel.importance = NotificationManager.IMPORTANCE_LOW
        channel.enableLights(true)
        channel.enableVibration(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(false)
        (App.AppContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
        return channelId
    }

    return ""
}

/**
 * Every caller shares the single default preferences file of the app context.
 */
fun getPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(App.AppContext)
}
