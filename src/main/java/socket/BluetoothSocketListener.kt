package socket

/**
 * Events of a [BluetoothSocketConnection]; all but onReady may arrive on its reader thread.
 */
interface BluetoothSocketListener {
    fun onReady()

    /**
     * Each call gets a fresh array holding exactly the bytes of one read.
     */
    fun onDataReceived(message: ByteArray?)

    fun onReadError(ex: Exception?)

    fun onWriteError(ex: Exception?)
}
