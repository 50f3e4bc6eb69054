/*
 * Connects through a BluetoothGattConnection built on each connect call, with this object as its
 * callback. GATT events map onto the GnssDataListener: device ready becomes onConnected, a device
 * or service disconnect becomes onDisconnected, and received bytes become onData. Unsupported
 * Bluetooth shows a short toast instead of reaching the listener.
 */
package app.gnss

import android.bluetooth.BluetoothDevice
import android.widget.Toast

import gatt.BluetoothConnectionCallback
import gatt.BluetoothGattConnection

import java.io.IOException

import np.com.softwel.nwash_cu.App

class ClassicBluetoothConnection(dev: BluetoothDevice): BluetoothConnection(dev), BluetoothConnectionCallback {
    override var listener: GnssDataListener? = null;

    override fun disconnect() {
        // The listener is told of disconnection even when no GATT connection was ever made.
        gattConnection?.disconnect()
        listener?.onDisconnected()
    }

    private var gattConnection :BluetoothGattConnection? = null


    @Throws(IOException::class)
    override fun connect() {
        try{
            // The new GATT object is initialized before it connects to the device held by the base
            // class.
            gattConnection = BluetoothGattConnection(App.Companion.getContext(), this);
            gattConnection?.initialize()
            gattConnection?.connect(device)
        }catch (ex: IOException){
            listener?.onError(ex)
            throw ex;
        }
    }

    override fun onBluetoothUnsupported() {
        Toast.makeText(App.Companion.getContext(), "Bluetooth not supported!", Toast.LENGTH_SHORT).show()
    }

    override fun onStatusMessage(message: String?) {

    }

    override fun onDeviceDisconnected() {
        listener?.onDisconnected()
    }

    override fun onScanFinished() {

    }

    override fun sendLine(msg: String) {
        // Text goes to the GATT object's sendMessage, while write passes raw bytes. Before
        // connect, both do nothing because the field is still null.
        gattConnection?.sendMessage(msg)
    }

    override fun onDataReceived(message: ByteArray?) {
        message?.let { listener?.onData(message) }
    }

    override fun write(data: ByteArray) {
        gattConnection?.write(data);
    }


    override fun onServiceDisconnected() {
        listener?.onDisconnected()
    }

    override fun onDeviceReady(name: String?, address: String?) {
        listener?.onConnected()
    }
}
