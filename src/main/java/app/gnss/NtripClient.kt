/*
 * Streams correction data from an NTRIP caster over a raw TCP socket, and separately lists a
 * caster's mount points. startConnection sets running and launches NtripConnection on a new
 * thread. That thread opens the socket, sends an HTTP/1.0 request with Basic authentication, then
 * loops reading up to 4096 bytes at a time into dataCallback while reporting to listener. Once a
 * chunk containing "ICY 200 OK" arrives, responseOk is set and, when useGga is on, GGA sentences
 * from NmeaParser are written back. disconnect clears running and closes the streams and socket;
 * the connection thread and outside callers share all these fields.
 */
package app.gnss

import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

class NtripClient(var Address: String,
                  var port: Int,
                  var MountPoint: String,
                  var UserName: String,
                  var Password: String,
                  var useGga: Boolean) {

    private var socket: Socket? = null
    /**
     * Wall-clock milliseconds of the last non-empty read, set only by the connection thread.
     */
    var lastDataTime: Long = 0
    var inputStream: InputStream? = null
    var outputStream: DataOutputStream? = null
    /**
     * Running count of received bytes, including the caster's text reply; nothing resets it, so it
     * keeps growing across reconnects.
     */
    var totalBytes: Long = 0
    /**
     * Whether the first GGA after acceptance has been sent; cleared on each start and disconnect
     * so a new connection sends one again.
     */
    private var sentGga = false
    /**
     * Set once a received chunk contains "ICY 200 OK"; it gates GGA sending and, in run's finally
     * block, decides whether to reconnect.
     */
    var responseOk = false
    var listener: GnssStatusListener? = null
    /**
     * Cleared by disconnect; the read loop checks it once per pass and leaves when it is false.
     */
    var running = false
    var dataCallback: (bv: ByteArray) -> Unit = { }
    var lastGgaTime: Long = 0

    private val timeout = 10000

    fun isSocketConnected(): Boolean
        = socket?.isConnected == true

    /**
     * Each call starts a new thread; run's finally block calls this again after an accepted
     * connection drops, so reconnects chain from thread to thread.
     */
    fun startConnection() {
        sentGga = false
        running = true
        Thread(NtripConnection()).start()
    }

    /**
     * Called from the loop, from run's finally block or from outside; closing the socket makes a
     * blocked read on the connection thread throw, which ends the loop through the catch and
     * finally path. listener is told on every call, so it can hear more than once per connection.
     */
    fun disconnect() {
        running = false
        inputStream?.close()
        outputStream?.close()
        socket?.close()
        sentGga = false
        Log.e("TCP_SERVER", "Connection closed")
        listener?.onNtripDisconnected()
    }

    /**
     * Returns false only when the write throws; if outputStream is still null nothing is written
     * and it returns true.
     */
    fun sendBytes(data: ByteArray): Boolean {
        try {
            outputStream?.write(data)
            val hb = String(data)
            Log.e("NTRIP", "Sent: $hb")
            return true
        } catch (e: Exception) {
            return false
        }
    }

    inner class NtripConnection : Runnable {

        @Throws(IOException::class)
        fun sendRequestHeader() {
            // NO_WRAP keeps the Base64 text on one line so it cannot split the Authorization
            // header.
            val authString = Base64.encodeToString(
                "$UserName:$Password".toByteArray(), Base64.NO_WRAP)
            val headers = ArrayList<String>().apply {
                add("GET /$MountPoint HTTP/1.0")
                add("User-Agent: NTRIP RENREREL")
                add("Authorization: Basic $authString")
                add("Accept: */*")
                add("Connection: close")
            }
            // Lines are joined with CRLF and the block ends with an empty line, which marks the
            // end of the request headers.
            val str = headers.joinToString("\r\n") + "\r\n\r\n"
            outputStream?.write(str.toByteArray(Charsets.US_ASCII))
            // The logged copy masks the credentials.
            Log.e("NTRIP", str.replace(authString, "<hidden>"))
        }

        override fun run() {
            try {
                // Reset so a reconnect waits for a fresh acceptance before sending GGA.
                responseOk = false
                val ip = InetAddress.getByName(Address)
                socket = Socket(ip, port)
                Log.e("TCP_SERVER", "Connection opened")
                socket!!.keepAlive = true
                // Reads block at most 30 s; a timeout leaves length at 0 below, so the loop keeps
                // running and can still send periodic GGA, though a resend can lag by up to that
                // wait.
                socket!!.soTimeout = 30000
                inputStream = socket!!.getInputStream()
                outputStream = DataOutputStream(socket!!.getOutputStream())
                sendRequestHeader()
                if (socket?.isConnected == true) {
                    listener?.onNtripConnected()
                }
                val buffer = ByteArray(4096)
                // Called once per connection, before any getGgaSentence call below.
                NmeaParser.buildGga()
                while (socket?.isConnected == true) {
                    if (!running) {
                        disconnect()
                        return
                    }
                    if (useGga && responseOk && !sentGga) {
                        sendBytes(NmeaParser.getGgaSentence().toByteArray(Charsets.US_ASCII))
                        lastGgaTime = System.currentTimeMillis()
                        sentGga = true
                    }
                    // Resends GGA once more than 5000 ms have passed since the last one; last sent
                    // at t=10000 gives the next at the first pass after t=15000.
                    if (useGga && responseOk && System.currentTimeMillis() - lastGgaTime > 5000) {
                        sendBytes(NmeaParser.getGgaSentence().toByteArray(Charsets.US_ASCII))
                        lastGgaTime = System.currentTimeMillis()
                    }
                    var length = 0
                    try {
                        length = inputStream!!.read(buffer)
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                    }
                    // A negative length means the caster closed the stream, which ends the loop
                    // and goes to the finally block.
                    if (length < 0) break
                    if (length > 0) {
                        // Copy exactly the bytes read, since buffer is reused on the next read.
                        val bytesRead = ByteArray(length)
                        buffer.copyInto(bytesRead, 0, 0, length)
                        dataCallback(bytesRead)
                        totalBytes += length
                        listener?.onBytesReceived(totalBytes)
                        lastDataTime = System.currentTimeMillis()
                        // Until acceptance, each chunk is also scanned as ASCII text for the
                        // caster's status line.
                        if (!responseOk) {
                            val str = String(bytesRead, Charsets.US_ASCII)
                            if (str.contains("401 Unauthorized")) {
                                listener?.onError("NTRIP Error. Check Username and Password.")
                                disconnect()
                            }
                            if (str.contains("ICY 200 OK")) {
                                responseOk = true
                                // The first GGA goes out right away and starts the 5000 ms timer.
                                sendBytes(NmeaParser.getGgaSentence().toByteArray(Charsets.US_ASCII))
                                lastGgaTime = System.currentTimeMillis()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // reconnect only if the caster had accepted the connection and we are still running
                if (running && responseOk) {
                    disconnect()
                    // disconnect clears running, so startConnection must come after it to set
                    // running again.
                    startConnection()
                } else {
                    disconnect()
                }
            }
            Log.e("NTRIP", "Exit")
        }

    }


    /**
     * Requests the caster's root path without credentials and hands the mount point names to
     * callback, which AsyncTask runs on the main thread.
     */
    class SourceTableFetcher(private var address: String,
                             private var port: Int,
                             private var callback: (mountPoints: ArrayList<String>) -> Unit)
        : AsyncTask<String, Int, ArrayList<String>>() {

        override fun doInBackground(vararg params: String?): ArrayList<String> {
            val headers = ArrayList<String>().apply {
                add("GET / HTTP/1.0")
                add("User-Agent: NTRIP RENREREL")
                add("Accept: */*")
            }
            try {
                val ip = InetAddress.getByName(address)
                val socket = Socket(ip, port)
                // A read waiting more than 10 s throws into the catch, which returns an empty list
                // and drops any text already read.
                socket.soTimeout = 10000
                val inputStream = socket.getInputStream()
                val outputStream = DataOutputStream(socket.getOutputStream())
                var str = headers.joinToString("\r\n") + "\r\n\r\n"
                outputStream.write(str.toByteArray(Charsets.US_ASCII))
                val buffer = ByteArray(128)
                var stringBuilder = ""
                while (socket.isConnected) {
                    val length = inputStream.read(buffer)
                    // The listing is complete when the caster closes the stream.
                    if (length <= 0) {
                        break
                    }
                    val bytesRead = ByteArray(length)
                    buffer.copyInto(bytesRead, 0, 0, length)
                    stringBuilder += String(bytesRead, Charsets.US_ASCII)
                    Log.e("NTRIP", String(bytesRead, Charsets.US_ASCII))
                }
                inputStream.close()
                str = stringBuilder
                Log.e("NTRIP", str)
                // A reply not starting with SOURCETABLE, such as an error status, gives an empty
                // list.
                return if (!str.startsWith("SOURCETABLE")) {
                    ArrayList()
                } else {
                    val result = ArrayList<String>()
                    val lines = str.split("\n").map { it.trim() }
                    for (i in lines.indices) {
                        // Only STR records are kept, and their second field is the mount point:
                        // "STR;MP1;..." adds "MP1".
                        if (lines[i].startsWith("STR;")) {
                            val items = lines[i].split(";")
                            result.add(items[1])
                        }
                    }
                    result
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ArrayList()
        }

        override fun onPostExecute(result: ArrayList<String>?) {
            // doInBackground never returns null, so this assertion holds.
            callback(result!!)
        }

    }

}
