/*
 * Wraps a BluetoothSocketConnection as a GnssConnection. connect opens the socket with this object
 * as its listener, and the socket's callbacks reach the optional GnssDataListener as onConnected,
 * onData and onError. write sends bytes as given, and sendLine appends CRLF before writing.
 */
package app.gnss

import android.bluetooth.BluetoothDevice
import android.os.Build

import androidx.annotation.RequiresApi

import java.io.IOException

import np.com.softwel.nwash_cu.App

import socket.BluetoothSocketConnection
import socket.BluetoothSocketListener

@RequiresApi(Build.VERSION_CODES.KITKAT)
class BluetoothInstrumentConnection(dev: BluetoothDevice): BluetoothConnection(dev), BluetoothSocketListener {
    override var listener: GnssDataListener? = null

    /**
     * The listener hears onDisconnected only when the socket was connected, so a repeated call
     * stays silent.
     */
    override fun disconnect() {
        if(connection.isConnected()){
            connection.disconnect()
            listener?.onDisconnected()
        }
    }

    @Throws(IOException::class)
    override fun connect() {
        try {
            // Any open socket is dropped first, so connect can be called again on the same object.
            if (connection.isConnected())
                connection.disconnect()

            connection.connect(this);
        } catch (ex: IOException) {
            listener?.onError(ex)
            throw ex
        }
    }

    override fun sendLine(msg: String) {
        val data = "$msg\r\n".toByteArray();
        connection.write(data);
    }

    override fun onReadError(ex: Exception?) {
        ex?.let { listener?.onError(ex) }
    }

    override fun onDataReceived(message: ByteArray?) {
        message?.let { listener?.onData(message) }
    }

    override fun onWriteError(ex: Exception?) {
        ex?.let { listener?.onError(ex) }
    }

    private val connection = BluetoothSocketConnection(App.Companion.getContext(), dev)
    private var connected = false;

    override fun write(data: ByteArray) {
        connection.write(data);
    }

    override fun onReady() {
        connected = true;
        listener?.onConnected()
    }

}
