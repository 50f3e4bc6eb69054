package app.gnss

/**
 * Separate from android.location.LocationListener, which LocationTracker uses internally.
 */
interface LocationListener {
    /**
     * GNSS location changed
     * @param point location point
     */
    fun onPointChanged(point: GnssPoint)

    fun onFileReceived(fileName: String, size: Long)

    fun onUiRefresh()
}
