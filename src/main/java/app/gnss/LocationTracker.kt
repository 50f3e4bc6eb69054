/*
 * Holds Android's LocationManager for the device's own receiver. On first access it picks the best
 * enabled fine-accuracy provider and subscribes both to fixes and to raw NMEA sentences. NMEA text
 * goes to NmeaParser tagged Internal. Fixes go to NmeaParser.onLocation, and only accepted fixes
 * update the accuracy fields. startUpdates always calls stopUpdates first, so repeated starts do
 * not stack listeners, and below API 24 the NMEA listener is added and removed by reflection.
 */
package app.gnss

import android.content.Context
import android.location.Criteria
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.lang.reflect.Method
import np.com.softwel.nwash_cu.App

object LocationTracker {
    private val locationManager: LocationManager
    // legacy NMEA listener methods, called by reflection below API 24
    private val addNmeaListenerMethod: Method
    private val removeNmeaListenerMethod: Method
    /**
     * One instance is created in init, so the same object is passed to both the add and remove
     * calls, which removal requires.
     */
    private val nmeaCallback: GpsStatus.NmeaListener
    /**
     * A fresh listener is made on each start and kept here so stopUpdates can unregister that
     * exact object.
     */
    private var nmeaListener: OnNmeaMessageListener? = null
    private var provider: String? = null

    private val locationListener = object: LocationListener {
        override fun onLocationChanged(loc: Location) {
            onLocation(loc)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        // The restart happens only while the selected source is Internal, so re-enabling the
        // provider does not resubscribe while another source is in use.
        override fun onProviderEnabled(provider: String) {
            if (NmeaParser.source == LocationSource2.Internal)
                startUpdates() //re-start updates when provider is re-enabled
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    init {
        locationManager = App.AppContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both reflective lookups run once at initialization, and the resulting Method objects are
        // reused by every start and stop.
        addNmeaListenerMethod = LocationManager::class.java.getMethod("addNmeaListener", GpsStatus.NmeaListener::class.java)
        removeNmeaListenerMethod = LocationManager::class.java.getMethod("removeNmeaListener", GpsStatus.NmeaListener::class.java)
        nmeaCallback = GpsStatus.NmeaListener {timestamp, nmea ->
            onLegacyNmeaMessage(timestamp, nmea)
        }

        // startUpdates selects the provider again, so the provider is chosen twice on first
        // access.
        selectProvider()
        startUpdates()
    }

    /**
     * Both NMEA paths end up in the same parser call, tagged Internal, and pass only the sentence
     * text.
     */
    private fun onNmeaMessage(message: String, timestamp: Long) {
        NmeaParser.parseSentence(LocationSource2.Internal, message)
    }

    private fun onLegacyNmeaMessage(timestamp: Long, nmea: String) {
        NmeaParser.parseSentence(LocationSource2.Internal, nmea)
    }

    /**
     * SecurityException and IllegalArgumentException are printed rather than thrown, so stopping
     * when nothing is registered does not fail the caller.
     */
    fun stopUpdates() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                if (nmeaListener != null)
                    locationManager.removeNmeaListener(nmeaListener!!)
            } else
                removeNmeaListenerMethod.invoke(locationManager, nmeaCallback)

            locationManager.removeUpdates(locationListener)
        } catch (sex: SecurityException) {
            sex.printStackTrace()
        } catch (iex: IllegalArgumentException) {
            iex.printStackTrace()
        }
    }

    fun startUpdates() {
        // Clearing the old registrations first keeps a second start from adding duplicate
        // listeners.
        stopUpdates()
        try {
            selectProvider()
            if (Build.VERSION.SDK_INT >= 24) {
                nmeaListener = OnNmeaMessageListener { message, timestamp -> onNmeaMessage(message, timestamp) }
                locationManager.addNmeaListener(nmeaListener!!)
            } else
                addNmeaListenerMethod.invoke(locationManager, nmeaCallback)

            // Without a provider, only the NMEA listener is active. Otherwise fixes are requested
            // at most every 1000 ms with no minimum distance.
            if (provider != null)
                locationManager.requestLocationUpdates(provider!!, 1000, 0.0f, locationListener)
        } catch (sex: SecurityException) {
            sex.printStackTrace()
        } catch (iex: IllegalArgumentException) {
            iex.printStackTrace()
        }

    }

    /**
     * Criteria asks for fine accuracy with any power use, and getBestProvider with enabledOnly
     * true gives null when no matching provider is enabled. Exceptions are printed.
     */
    fun selectProvider() {
try {
    val provCriteria = Criteria()
    provCriteria.accuracy = Criteria.ACCURACY_FINE
    provCriteria.powerRequirement = Criteria.NO_REQUIREMENT
    provider = locationManager.getBestProvider(provCriteria, true)
} catch (e: Exception) {e.printStackTrace()}
    }

    /**
     * Horizontal accuracy in meters from the last Location that NmeaParser accepted.
     */
    var accuracy: Double = 0.0
        private set
    var verticalAccuracy: Double = 0.0
        private set

    fun onLocation(loc: Location) {
        Log.v("LOCATION", "Internal location update. Provider: " + loc.provider)
        if (NmeaParser.onLocation(loc)) {
            accuracy = loc.accuracy.toDouble()
            // Vertical accuracy is read only on API 26 and above; on older devices it is 0.0.
            verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) loc.verticalAccuracyMeters.toDouble() else 0.0
        }
    }

    /**
     * Selects a provider lazily when none is set, and returns null when there is still no provider
     * or when any exception is thrown.
     */
    fun getLastLocation(): Location? {
        try {
            if (provider == null)
                selectProvider()
            return if (provider != null) locationManager.getLastKnownLocation(provider!!) else null
        } catch (sex: SecurityException) {
            sex.printStackTrace()
            return null
        }catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }
}
