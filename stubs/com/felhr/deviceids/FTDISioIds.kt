// Stand-in for the felHR85 UsbSerial library's FTDI device table (com.felhr.deviceids.FTDISioIds).
package com.felhr.deviceids

import android.hardware.usb.UsbDevice

object FTDISioIds {
    private const val VENDOR_FTDI = 0x0403

    // FT232R/FT245R, FT2232C/D/H, FT4232H, FT232H, FT-X series
    private val products = intArrayOf(0x6001, 0x6010, 0x6011, 0x6014, 0x6015)

    /**
     * Only FTDI's own vendor id counts here, unlike the library's table, which also lists other
     * vendors.
     */
    fun isDeviceSupported(device: UsbDevice): Boolean {
        return device.vendorId == VENDOR_FTDI && products.contains(device.productId)
    }
}
