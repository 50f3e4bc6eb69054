// Stand-in for the felHR85 UsbSerial library's WCH CH340/CH341 device table (com.felhr.deviceids.CH34xIds).
package com.felhr.deviceids

object CH34xIds {
    private const val VENDOR_WCH = 0x1A86

    // CH340, CH341A and CH341 in serial mode
    private val products = intArrayOf(0x7523, 0x7522, 0x5523)

    fun isDeviceSupported(vendorId: Int, productId: Int): Boolean {
        return vendorId == VENDOR_WCH && products.contains(productId)
    }
}
