/*
 * Holds one layer advertised by a WMS server, as built by WmsCapabilitiesReader, and derives from
 * its CRS list the EPSG code to request. Equality and hashing cover all five constructor values.
 */
package app.wms

import org.osgeo.proj4j.CRSFactory

class WmsLayerInfo(val layerName : String, val wmsVersion: String, val layerTitle: String, private val projections : ArrayList<String>, private val format : String) {

    val formatName: String get() {
        return format.replace("image/", "")
    }

    /**
     * EPSG:4326 is chosen whenever it is listed or no CRS is known. Otherwise the first entry
     * proj4j can resolve gives the number after its last colon, so EPSG:3857 gives 3857, and -1
     * means no entry resolved.
     */
    val epsgCode: Int get() {
        if(projections.contains("EPSG:4326"))
            return 4326

        if (projections.size == 0)
            return 4326

        val factory = CRSFactory()
        for (p in projections) {
            try {
                val crs = factory.createFromName(p) ?: continue

                return p.split(":").last().toInt()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        return -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is WmsLayerInfo) return false

        if (this.layerName != other.layerName) return false
        if (this.wmsVersion != other.wmsVersion) return false
        if (this.layerTitle != other.layerTitle) return false
        if (this.projections != other.projections) return false
        if (this.format != other.format) return false

        return true
    }

    override fun hashCode(): Int {
        var result = layerName.hashCode()
        result = 31 * result + wmsVersion.hashCode()
        result = 31 * result + layerTitle.hashCode()
        result = 31 * result + projections.hashCode()
        result = 31 * result + format.hashCode()
        return result
    }

    override fun toString(): String {
        return "WmsLayerInfo(layerName=$layerName, WmsVersion=$wmsVersion, LayerTitle=$layerTitle, Projections=$projections, Format=$format)"
    }
}
