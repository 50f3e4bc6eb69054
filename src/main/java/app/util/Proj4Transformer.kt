package app.util

import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import java.util.Locale
import kotlin.math.abs

/**
 * Reprojects shapefile coordinates to WGS84 longitude/latitude, with the source system read from
 * the WKT of a .prj or .qpj file. proj4j reads no WKT, so the WKT is turned into either its EPSG
 * code (when it names one) or a proj4 parameter string.
 */
object Proj4Transformer {
    private val crsFactory = CRSFactory()

    /**
     * True when the WKT describes plain WGS84 longitude/latitude: a test point taken through the
     * transform comes back with the same numbers, so coordinates can be used as they are.
     */
    fun isRoundTripValid(prjWkt: String): Boolean {
        // The test point is 85 E, 28 N; both coordinates must come back within 1e-9 degrees.
        val p = toWgs84(prjWkt).transform(ProjCoordinate(85.0, 28.0), ProjCoordinate())
        return abs(p.x - 85.0) < 1e-9 && abs(p.y - 28.0) < 1e-9
    }

    /**
     * Points are interleaved (x, y) pairs in the source system; the result holds (longitude,
     * latitude) pairs in the same order.
     */
    fun transformPoints(prjWkt: String, points: DoubleArray): DoubleArray {
        val transform = toWgs84(prjWkt)
        val result = DoubleArray(points.size)
        // One output object is reused for every point; its values are copied out before the next
        // call.
        val out = ProjCoordinate()
        // A trailing odd value is not transformed: for size 5, two pairs are done and result[4]
        // stays 0.0.
        for (i in 0 until points.size / 2) {
            transform.transform(ProjCoordinate(points[i * 2], points[i * 2 + 1]), out)
            result[i * 2] = out.x
            result[i * 2 + 1] = out.y
        }
        return result
    }

    private fun toWgs84(prjWkt: String): CoordinateTransform =
        CoordinateTransformFactory().createTransform(fromWkt(prjWkt), crsFactory.createFromName("EPSG:4326"))

    private fun fromWkt(wkt: String): CoordinateReferenceSystem {
        val root = WktNode.parse(wkt)
        val authority = root.child("AUTHORITY")
        // Only the root's own AUTHORITY counts. An EPSG code that appears only inside GEOGCS is
        // ignored, and the parameters are built instead.
        if (authority != null && authority.text(0).equals("EPSG", true)) {
            return crsFactory.createFromName("EPSG:" + authority.text(1))
        }
        // The root's first value, the CRS name, is passed as the proj4j name.
        return crsFactory.createFromParameters(root.text(0), proj4Parameters(root))
    }

    /**
     * Keys are lower case because the PROJECTION name is lowercased before lookup; a name not
     * listed throws.
     */
    private val projectionNames = mapOf(
        "transverse_mercator" to "tmerc", "gauss_kruger" to "tmerc", "mercator" to "merc",
        "mercator_1sp" to "merc", "mercator_2sp" to "merc", "mercator_auxiliary_sphere" to "merc",
        "lambert_conformal_conic" to "lcc", "lambert_conformal_conic_1sp" to "lcc",
        "lambert_conformal_conic_2sp" to "lcc", "albers" to "aea", "albers_conic_equal_area" to "aea",
        "polar_stereographic" to "stere", "stereographic" to "stere", "oblique_stereographic" to "sterea",
        "double_stereographic" to "sterea", "hotine_oblique_mercator" to "omerc", "cassini" to "cass",
        "cassini_soldner" to "cass", "equirectangular" to "eqc", "plate_carree" to "eqc",
        "lambert_azimuthal_equal_area" to "laea", "azimuthal_equidistant" to "aeqd",
        "polyconic" to "poly", "sinusoidal" to "sinu", "mollweide" to "moll"
    )

    /**
     * PARAMETER names not listed here are dropped silently.
     */
    private val parameterNames = mapOf(
        "false_easting" to "x_0", "false_northing" to "y_0", "central_meridian" to "lon_0",
        "longitude_of_center" to "lon_0", "longitude_of_origin" to "lon_0", "latitude_of_origin" to "lat_0",
        "latitude_of_center" to "lat_0", "scale_factor" to "k_0", "standard_parallel_1" to "lat_1",
        "standard_parallel_2" to "lat_2", "azimuth" to "alpha"
    )

    private fun proj4Parameters(root: WktNode): String {
        val params = StringBuilder()
        // A geographic WKT becomes longlat; a projected one must contain GEOGCS and PROJECTION, or
        // this throws.
        val geogcs = if (root.name == "GEOGCS") root else root.child("GEOGCS") ?: throw IllegalArgumentException("No GEOGCS in WKT")
        if (root.name == "GEOGCS") {
            params.append("+proj=longlat")
        } else {
            val projection = root.child("PROJECTION")!!.text(0).lowercase(Locale.ROOT)
            params.append("+proj=").append(projectionNames[projection] ?: throw IllegalArgumentException("Unsupported projection $projection"))
            // Linear values in the WKT are in the projection's unit, proj4 takes false easting and
            // northing in metres.
            val toMeter = root.child("UNIT")?.number(1) ?: 1.0
            for (p in root.children("PARAMETER")) {
                val key = p.text(0).lowercase(Locale.ROOT)
                val name = parameterNames[key] ?: continue
                // Only x_0 and y_0 are converted; angles and the scale factor are written as
                // given.
                val value = if (name == "x_0" || name == "y_0") p.number(1) * toMeter else p.number(1)
                params.append(" +").append(name).append('=').append(value)
            }
            // mercator_2sp also needs lat_ts, taken from standard_parallel_1; first() throws if
            // that parameter is missing.
            if (projection == "mercator_2sp") params.append(" +lat_ts=").append(root.children("PARAMETER")
                .first { it.text(0).equals("standard_parallel_1", true) }.number(1))
            // For the 1sp form, the single standard parallel is latitude_of_origin.
            if (projection == "lambert_conformal_conic_1sp") params.append(" +lat_1=").append(root.children("PARAMETER")
                .first { it.text(0).equals("latitude_of_origin", true) }.number(1))
            // Web Mercator uses a sphere of radius 6378137 m.
            if (projection == "mercator_auxiliary_sphere") params.append(" +a=6378137 +b=6378137")
            if (toMeter != 1.0) params.append(" +to_meter=").append(toMeter)
        }
        val datum = geogcs.child("DATUM")!!
        // For example, "D_WGS_1984" and "WGS_1984" both become "wgs1984", and "WGS84" becomes
        // "wgs84".
        val datumName = datum.text(0).lowercase(Locale.ROOT).replace("d_", "").replace("_", "")
        // The auxiliary sphere above already gives the shape of the earth.
        if (!params.contains("+a=")) {
            if (datumName == "wgs1984" || datumName == "wgs84") {
                params.append(" +datum=WGS84")
            } else {
                val spheroid = datum.child("SPHEROID")!!
                // For example, SPHEROID["GRS_1980",6378137,298.257222101] gives a +b of about
                // 6356752.314.
                val a = spheroid.number(1)
                val rf = spheroid.number(2)
                // Given as the semi-minor axis, since proj4j 0.1.0 misreads +rf. An inverse
                // flattening of 0 marks a sphere.
                params.append(" +a=").append(a).append(" +b=").append(if (rf == 0.0) a else a * (1 - 1 / rf))
                // All TOWGS84 values are passed in their WKT order; without that element no datum
                // shift is written.
                datum.child("TOWGS84")?.let { t -> params.append(" +towgs84=").append(t.values.joinToString(",")) }
            }
        }
        params.append(" +no_defs")
        return params.toString()
    }

    /**
     * One WKT element: KEYWORD["text", 1.0, CHILD[...], ...]. Quoted and plain values are kept as
     * strings in values, nested elements in nodes.
     */
    private class WktNode(val name: String) {
        val values = ArrayList<String>()
        val nodes = ArrayList<WktNode>()

        fun child(name: String): WktNode? = nodes.firstOrNull { it.name == name }

        fun children(name: String): List<WktNode> = nodes.filter { it.name == name }

        /**
         * Both throw when the element has fewer values; number() also throws on text that is not a
         * number.
         */
        fun text(i: Int): String = values[i]

        fun number(i: Int): Double = values[i].toDouble()

        companion object {
            fun parse(wkt: String): WktNode {
                var pos = 0

                fun node(): WktNode {
                    val start = pos
                    // The keyword is the text before the first bracket, trimmed and upper-cased;
                    // round brackets are accepted like square ones.
                    while (wkt[pos] != '[' && wkt[pos] != '(') pos++
                    val result = WktNode(wkt.substring(start, pos).trim().uppercase(Locale.ROOT))
                    pos++
                    while (true) {
                        while (wkt[pos].isWhitespace() || wkt[pos] == ',') pos++
                        when {
                            wkt[pos] == ']' || wkt[pos] == ')' -> { pos++; return result }
                            wkt[pos] == '"' -> {
                                // Quoted text has no escapes and ends at the next quote; an
                                // unclosed quote makes substring throw.
                                val end = wkt.indexOf('"', pos + 1)
                                result.values.add(wkt.substring(pos + 1, end))
                                pos = end + 1
                            }
                            else -> {
                                val start2 = pos
                                // A bare token that stops at an opening bracket was a keyword, so
                                // pos rewinds and it is parsed as a nested element.
                                while (wkt[pos] !in ",[]()") pos++
                                if (wkt[pos] == '[' || wkt[pos] == '(') {
                                    pos = start2
                                    result.nodes.add(node())
                                } else {
                                    // Numbers and bare words are kept as trimmed strings.
                                    result.values.add(wkt.substring(start2, pos).trim())
                                }
                            }
                        }
                    }
                }
                // Only the first top-level element is read, and text after it is ignored. Input
                // that ends before its closing bracket throws StringIndexOutOfBoundsException.
                return node()
            }
        }
    }
}
