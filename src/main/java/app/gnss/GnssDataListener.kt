/*
 * Callbacks a connection uses to report incoming bytes, errors and link state.
 */
package app.gnss

interface GnssDataListener {
    fun onData(data: ByteArray)

    fun onError(ex: Exception)

    fun onConnected()

    fun onDisconnected()
}
