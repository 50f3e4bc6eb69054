// Stand-in for the felHR85 UsbSerial library's Prolific PL2303 device table (com.felhr.deviceids.PL2303Ids).
package com.felhr.deviceids

object PL2303Ids {
    private const val VENDOR_PROLIFIC = 0x067B

    // PL2303 (H/HX/TA) and the PL2303G family
    private val products = intArrayOf(0x2303, 0x23A3, 0x23B3, 0x23C3, 0x23D3, 0x23E3, 0x23F3)

    fun isDeviceSupported(vendorId: Int, productId: Int): Boolean {
        return vendorId == VENDOR_PROLIFIC && products.contains(productId)
    }
}
