/*
 * Holds one RFCOMM socket at a time. connect creates the socket and starts a thread that connects,
 * publishes the output stream and then reads until an exception ends it. The closing flag tells
 * that thread whether the exception came from disconnect, so a requested close is not reported as
 * a read error. write runs on the caller's thread through the stored stream and reports failures
 * to the listener instead of throwing.
 */
package socket

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Serial Port Profile (RFCOMM) link to a paired device. connect() returns at once; the socket is
 * opened on a reader thread, which reports onReady and then every chunk of bytes received.
 */
class BluetoothSocketConnection(private val context: Context, private val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    private var listener: BluetoothSocketListener? = null

    @Volatile
    private var connected = false

    @Volatile
    private var closing = false

    fun isConnected(): Boolean = connected

    @Throws(IOException::class)
    fun connect(listener: BluetoothSocketListener) {
        this.listener = listener
        // Reset so that, after a disconnect, the next connection reports its errors again.
        closing = false
        val newSocket = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (e: SecurityException) {
            throw IOException(e)
        }
        socket = newSocket
        Thread {
            try {
                cancelDiscovery()
                newSocket.connect()
                output = newSocket.outputStream
                connected = true
                listener.onReady()
                readLoop(newSocket.inputStream, listener)
            } catch (e: Exception) {
                // Closing the socket in disconnect unblocks connect or read with an exception;
                // closing is set first, so that exception is not reported.
                if (!closing) listener.onReadError(e)
            } finally {
                connected = false
            }
        }.start()
    }

    fun disconnect() {
        closing = true
        // The reader thread's finally also clears this flag.
        connected = false
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        socket = null
        output = null
    }

    fun write(data: ByteArray) {
        try {
            // Before the reader thread publishes the stream, or after disconnect, a write fails
            // through onWriteError.
            val stream = output ?: throw IOException("Not connected")
            stream.write(data)
            stream.flush()
        } catch (e: IOException) {
            listener?.onWriteError(e)
        }
    }

    private fun readLoop(input: InputStream, listener: BluetoothSocketListener) {
        val buffer = ByteArray(1024)
        while (true) {
            val length = input.read(buffer)
            // End of stream leaves the loop through the same error path as a broken socket, so the
            // listener hears onReadError unless disconnect was called.
            if (length < 0) throw IOException("Connection closed by the device")
            // Only the bytes read are copied, since the buffer is reused by the next read.
            if (length > 0) listener.onDataReceived(buffer.copyOf(length))
        }
    }

    /**
     * Discovery slows a connection down, so it is stopped first where the app may do so.
     */
    private fun cancelDiscovery() {
        try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            manager?.adapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The well-known Serial Port Profile service UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
