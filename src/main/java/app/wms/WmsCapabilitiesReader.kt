/*
 * Downloads a WMS server's GetCapabilities XML and turns its layer tree into a flat list of
 * WmsLayerInfo. fetchLayers opens the connection and parses the document. It picks a default image
 * format from the GetMap block and reads the root element's version attribute, then hands each
 * top-level element to parseLayers. parseLayers walks the tree recursively. Each Layer inherits
 * format and CRS list from its parent when it declares none, and parents are listed before their
 * children.
 */
package app.wms

import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object WmsCapabilitiesReader {
    fun fetchLayers(server: String) : ArrayList<WmsLayerInfo>? {
        var connection: HttpURLConnection? = null
        try {
            // The query is appended after a question mark, so the server string is expected to
            // carry no query of its own.
            connection = URL("$server?service=WMS&REQUEST=GetCapabilities").openConnection() as HttpURLConnection
            // Connect and read each give up after 10 seconds, and a timeout ends in the catch
            // below with a null result.
            connection.readTimeout = 10000
            connection.connectTimeout = 10000

            val inputStream = connection.inputStream

            val dbFactory = DocumentBuilderFactory.newInstance()
            // external entities and external DTDs are not resolved
            for (feature in arrayOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd")) {
                try {
                    dbFactory.setFeature(feature, false)
                } catch (e: Exception) {
                    // feature not supported by this parser
                }
            }
            val dBuilder = dbFactory.newDocumentBuilder()
            val doc = dBuilder.parse(inputStream)
            doc.documentElement.normalize()
            println("Root Node:" + doc.documentElement.nodeName)

            // get <GetMap>
            val map = doc.getElementsByTagName("GetMap");
            // If the document has no GetMap element, the cast fails and the whole call returns
            // null.
            val getMap : Element = map.item(0) as Element;
            val formats = getMap.getElementsByTagName("Format");
            var format = ""
            // PNG wins as soon as it is seen, and JPEG is kept only until a PNG appears, while
            // other types are ignored. [image/jpeg, image/gif] gives jpeg, [image/jpeg, image/png]
            // gives png, and neither type gives an empty string.
            for (i in 0 until formats.length) {
                val t = formats.item(i).textContent
                if (t == "image/png") {
                    format = "png"
                    break
                }
                if (t == "image/jpeg") {
                    format = "jpeg"
                }
            }

            val wmsVersion = doc.documentElement.getAttribute("version")

            val layers = ArrayList<WmsLayerInfo>()

            val childNodes = doc.childNodes

            for (i in 0 until childNodes.length) {
                val node = childNodes.item(i)
                if (node is Element)
                    layers.addAll(parseLayers(node, wmsVersion, format, ArrayList()))
            }

            return layers

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        return null
    }

    fun parseLayers(node: Element,
                    wmsVersion: String,
                    defaultFormat: String,
                    defaultProjections: ArrayList<String>): ArrayList<WmsLayerInfo> {
        val layers = ArrayList<WmsLayerInfo>()
        if (node.nodeName == "Layer") {
            // getElementsByTagName searches all descendants, so a parent without its own CRS can
            // pick up a child's values; Name is taken from direct children only.
            val name = node.getElementsByTagName("Name").let { l -> (0 until l.length).map { l.item(it) }.filter { it.parentNode == node } }
            val title = node.getElementsByTagName("Title")
            val projections = node.getElementsByTagName("CRS")
            val formats = node.getElementsByTagName("Format");

            var format = ""
            for (i in 0 until formats.length) {
                val t = formats.item(i).textContent
                if (t == "image/png") {
                    format = "png"
                    break
                }
                if (t == "image/jpeg") {
                    format = "jpeg"
                }
            }
            // An empty result falls back to the format inherited from the enclosing layer, or to
            // the GetMap default at top level.
            if (format == "")
                format = defaultFormat

            val layerProjections = ArrayList<String>()

            for (i in 0 until projections.length) {
                layerProjections.add(projections.item(i).textContent)
            }

            // A layer listing no CRS inherits its parent's list, and that same list object is then
            // passed on to its children.
            val finalProjections = if (layerProjections.size == 0) defaultProjections else layerProjections

            // A Layer without a direct Name, or with a blank name or title, is only a grouping
            // node. It adds no entry, but its children are still visited below.
            if (name.isNotEmpty()) {
                val nameContent = name[0].textContent
                // Title falls back to the name when absent. The lookup covers descendants, so the
                // first Title in document order is used.
                val titleContent = if (title.length > 0) title.item(0).textContent else nameContent
                if(nameContent.isNotBlank() && titleContent.isNotBlank()) {
                    val layerInfo = WmsLayerInfo(
                        nameContent,
                        wmsVersion,
                        titleContent,
                        finalProjections,
                        format
                    )
                    layers.add(layerInfo)
                }
            }

            val childNodes = node.childNodes

            for (i in 0 until childNodes.length) {
                val cn = childNodes.item(i)
                if (cn is Element)
                    // Children receive this layer's resolved format and projections as their
                    // defaults.
                    layers.addAll(parseLayers(cn, wmsVersion, format, finalProjections))
            }
        }else{
            val childNodes = node.childNodes

            // Non-Layer elements pass the inherited defaults through unchanged, so Layer elements
            // nested at any depth are reached.
            for (i in 0 until childNodes.length) {
                val node = childNodes.item(i)
                if (node is Element)
                    layers.addAll(parseLayers(node, wmsVersion, defaultFormat, defaultProjections))
            }
        }
        return layers
    }
}
