package app.gnss

import android.bluetooth.BluetoothDevice

/**
 * Shared base that holds the device and reports its Bluetooth name.
 */
abstract class BluetoothConnection(val device: BluetoothDevice): GnssConnection {
    override fun getName(): String {
        return device.name;
    }
}
