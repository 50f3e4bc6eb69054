// Stand-in for the felHR85 UsbSerial library's Silicon Labs CP210x device table (com.felhr.deviceids.CP210xIds).
package com.felhr.deviceids

object CP210xIds {
    private const val VENDOR_SILABS = 0x10C4

    // CP2102/CP2109, CP2105, CP2108, CP2110 and CP210x variants
    private val products = intArrayOf(0xEA60, 0xEA61, 0xEA70, 0xEA71, 0xEA80)

    fun isDeviceSupported(vendorId: Int, productId: Int): Boolean {
        return vendorId == VENDOR_SILABS && products.contains(productId)
    }
}
