/*
 * Transport contract for a receiver link: open, send lines or bytes, close, report events.
 */
package app.gnss

import java.io.IOException

interface GnssConnection {
    val name: String
    val address: String
    var listener: GnssDataListener?

    @Throws(IOException::class)
    fun connect()

    fun sendLine(msg: String)
    fun write(data: ByteArray)

    fun disconnect()
}
