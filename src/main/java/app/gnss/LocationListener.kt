package app.gnss

/**
 * Separate from android.location.LocationListener, which LocationTracker uses internally.
 */
interface LocationListener {
    /**
     * GNSS location changed
     * @param point location point
     */
    fun onLocationChanged(point: GnssPoint)

    fun onFileSaved(fileName: String, size: Long)

    fun onTrackingIdle()
}
