package gatt

/**
 * Events of a [BluetoothGattConnection]; they arrive on the Bluetooth binder threads.
 */
interface BluetoothConnectionCallback {
    fun onBluetoothUnsupported()

    fun onStatusMessage(message: String?)

    fun onDeviceDisconnected()

    fun onScanFinished()

    /**
     * The bytes are a copy, so the listener may keep them.
     */
    fun onDataReceived(message: ByteArray?)

    fun onServiceDisconnected()

    fun onDeviceReady(name: String?, address: String?)
}
