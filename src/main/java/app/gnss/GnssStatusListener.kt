package app.gnss

/**
 * Callbacks for connection state, text messages and counts of bytes sent.
 */
interface GnssStatusListener {
    fun onConnected()
    fun onDisconnected()
    fun onMessage(msg: String)
    fun onBytesSent(bytes: Long)
}
