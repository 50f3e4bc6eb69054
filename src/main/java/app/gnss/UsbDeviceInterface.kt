/*
 * Pairs a USB device with an interface index and picks a readable name for it.
 */
package app.gnss

import android.hardware.usb.UsbDevice
import android.os.Build

data class UsbDeviceInterface(val device: UsbDevice, val interfaceIndex: Int) {
    val displayName: String
        get() {
            // productName exists only from Lollipop on and may be null; in that case the device
            // name is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return device.productName ?: device.deviceName
            } else {
                return device.deviceName
            }
        }

}
