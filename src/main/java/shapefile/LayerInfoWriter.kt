package shapefile

import app.attributes.FeatureLayer
import app.util.StorageHelper
import java.io.File

internal class LayerInfoWriter {

    private var content = ""

    /**
     * Appends the layer title, then one "key,value" line per field from DbfWriter.buildDbfFieldNames, then a
     * blank line; lines end in CRLF.
     */
    fun appendLayer(lyr: FeatureLayer) {
        val def = DbfWriter.buildDbfFieldNames(lyr.attributeFields)
        content += "${lyr.title}\r\n"
        for (key in def.keys) {
            content += "$key,${def[key]!!}\r\n"
        }
        content += "\r\n"
    }

    fun save(file: File) {
        StorageHelper.writeText(file, content)
    }
}
