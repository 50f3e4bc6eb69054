package app.gnss

/**
 * Callbacks for connection state, text messages and counts of bytes received.
 */
interface GnssStatusListener {
    fun onNtripConnected()
    fun onNtripDisconnected()
    fun onError(msg: String)
    fun onBytesReceived(bytes: Long)
}
