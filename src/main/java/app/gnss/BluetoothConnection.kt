/*
 * Base GnssConnection over a Bluetooth device; the name falls back to the address when the device
 * reports none.
 */
package app.gnss

import android.bluetooth.BluetoothDevice

abstract class BluetoothConnection(val device: BluetoothDevice): GnssConnection {
    override val name: String get() {
        return device.name ?: device.address;
    }

    override val address: String
        get() = device.address
}
