/*
 * Turns a GeoPackage geometry blob into overlay features. parse checks the "GP" header and its
 * flags, skips the header's trailing int and the envelope, then peeks at the geometry's byte order
 * and type code. It rewinds and hands one shared ByteReader to an element reader. Each element
 * reader consumes its own order byte and type, and composite readers call simpler ones for each
 * nested element, so the reader's position advances through the whole blob. Counts go through
 * readCount, which depends on dataSize set by parse, so parse must come first and one instance
 * must not parse two blobs at once.
 */
package geopackage

import app.overlay.Feature
import app.overlay.MultiPartFeature
import app.overlay.PointFeature
import app.overlay.PolygonFeature
import app.overlay.Polyline
import layers.ByteReader
import java.nio.ByteOrder

/**
 * Holds per-layer values that are copied onto every feature built here, with tableName used as
 * each feature's label. They are vars, but nothing in this class reassigns them.
 */
class LayerParser(
    private var layerId: String,
    private var zIndex: Int,
    private var active: Boolean,
    private var tableName: String
) {

    /**
     * Length of the blob currently being parsed. It is written only by parse and read by readCount
     * to bound element counts, and it keeps the previous blob's size until the next parse call.
     */
    private var dataSize = 0

    fun parse(bytes: ByteArray): Feature? {

        val reader = ByteReader(bytes)
        // This must be set before any readCount call, so that count bounds are measured against
        // this blob and not the one before it.
        dataSize = bytes.size

        // The header bytes come in this order: two magic bytes, one byte that is read and ignored
        // with no check, then the flags byte.
        val m1 = reader.readByte()
        val m2 = reader.readByte()
        reader.readByte()
        val flags = reader.readByte()

        // A wrong magic gives null instead of an exception. A malformed count found later by
        // readCount still throws IllegalArgumentException out of parse.
        if (m1 != 'G'.code.toByte() || m2 != 'P'.code.toByte())
            return null

        // Bit 5 marks an empty geometry. For example, flags 0x21 gives (33 shr 5) and 1 = 1, so
        // parse returns null.
        val empty = (flags.toInt() shr 5) and 1
        if (empty == 1) return null

        // Bit 4 marks the extended binary type, which none of these readers handle, so such blobs
        // also yield null.
        val envelopeType = (flags.toInt() shr 4) and 1
        if (envelopeType == 1) return null

        // Bits 1 to 3 select the envelope length in bytes: four, six, six or eight doubles. For
        // example, flags 0x03 gives (3 shr 1) and 7 = 1, which means 32 bytes. Codes 5 to 7 return
        // null.
        val envelopeSize = when((flags.toInt() shr 1) and 7){
            0 -> 0
            1 -> 32
            2 -> 48
            3 -> 48
            4 -> 64
            else -> return null
        }

        // Bit 0 sets the byte order only for the header int below. The geometry carries its own
        // order byte, read separately.
        val headerOrder =
            if ((flags.toInt() and 1) == 0) ByteOrder.BIG_ENDIAN
            else ByteOrder.LITTLE_ENDIAN

        // This four-byte value is read only to move past it, and its value is discarded.
        reader.readInt(headerOrder)
        // After the skip, the reader sits on the geometry's first byte, its order flag.
        reader.skip(envelopeSize)

        val byteOrderByte = reader.readByte()

        // Any byte other than 1, including values other than 0, is taken as big-endian. The same
        // rule holds in every element reader.
        val order =
            if (byteOrderByte.toInt() == 1) ByteOrder.LITTLE_ENDIAN
            else ByteOrder.BIG_ENDIAN

        // The type is read only to pick a reader. After the rewind, the chosen reader reads the
        // order byte again and skips the type.
        val geomType = reader.readInt(order)

        // rewind to the start of the geometry so the element reader sees its own header
        reader.position = reader.position - 5
            // The thousands place picks the point layout: no offset reads two doubles, 1000 adds a
            // radius, 2000 adds an angle, and 3000 adds a radius and then an angle. The remainder
            // picks the shape, and several remainders share a reader, such as 2 and 13. Any code
            // not listed returns null.
            return when (geomType) {

                1 -> {
                    readPointElement(reader)
                }

                1001 -> {
                    readPoint3rElement(reader)
                }

                1005 -> {
                    readStripGroupC(reader)
                }

                1011 -> {
                    readStripGroupC(reader)
                }

                2001 -> {
                    readPoint3Element(reader)
                }

                3001 -> {
                    readPoint4Element(reader)
                }

                2 -> {
                    readStrip(reader)
                }

                13 -> {
                    readStrip(reader)
                }

                2005 -> {
                    readStripGroupB(reader)
                }

                2011 -> {
                    readStripGroupB(reader)
                }

                3002 -> {
                    readStripD(reader)
                }

                3005 -> {
                    readStripGroupD(reader)
                }

                3011 -> {
                    readStripGroupD(reader)
                }

                3013 -> {
                    readStripD(reader)
                }

                5 -> {
                    readStripGroup(reader)
                }

                11 -> {
                    readStripGroup(reader)
                }

                4 -> {
                    readListGroup(reader)
                }

                2002 -> {
                    readStripB(reader)
                }

                2004 -> {
                    readListGroupB(reader)
                }

                2013 -> {
                    readStripB(reader)
                }

                1002 -> {
                    readStripC(reader)
                }

                1004 -> {
                    readListGroupC(reader)
                }

                1013 -> {
                    readStripC(reader)
                }

                3004 -> {
                    readListGroupD(reader)
                }

                3 -> {
                    readSegments(reader)
                }

                14 -> {
                    readSegments(reader)
                }

                2003 -> {
                    readSegmentsB(reader)
                }

                2014 -> {
                    readSegmentsB(reader)
                }

                3003 -> {
                    readSegmentsD(reader)
                }

                3014 -> {
                    readSegmentsD(reader)
                }

                6 -> {
                    readSegmentGroup(reader)
                }

                12 -> {
                    readSegmentGroup(reader)
                }

                15 -> {
                    readSegmentGroup(reader)
                }

                16 -> {
                    readSegmentGroup(reader)
                }

                2006 -> {
                    readSegmentGroupB(reader)
                }

                2012 -> {
                    readSegmentGroupB(reader)
                }

                2015 -> {
                    readSegmentGroupB(reader)
                }

                2016 -> {
                    readSegmentGroupB(reader)
                }

                3006 -> {
                    readSegmentGroupD(reader)
                }

                3012 -> {
                    readSegmentGroupD(reader)
                }

                3015 -> {
                    readSegmentGroupD(reader)
                }

                3016 -> {
                    readSegmentGroupD(reader)
                }

                1003 -> {
                    readSegmentsC(reader)
                }

                1006 -> {
                    readSegmentGroupC(reader)
                }

                1012 -> {
                    readSegmentGroupC(reader)
                }

                1014 -> {
                    readSegmentsC(reader)
                }

                1015 -> {
                    readSegmentGroupC(reader)
                }

                1016 -> {
                    readSegmentGroupC(reader)
                }

                else -> null
            }
        }

    // ---------------------------
    // BASIC POINTS
    // ---------------------------

    private fun readPointElement(reader: ByteReader): PointFeature {

        // Reads a complete point element: order byte, four skipped type bytes, then two doubles.
        // It serves both as parse's target for code 1 and as the per-member reader in
        // readListGroup, where every point carries its own order byte.
        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        // The type bytes are skipped without being compared, so any code is accepted at this
        // point.
        reader.skip(4)

        return readPoint(reader, order)
    }

    /**
     * Same layout as readPointElement, but with a third double stored as angle. It is reached from
     * code 2001 and from readListGroupB.
     */
    private fun readPoint3Element(reader: ByteReader): PointFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        return readPoint3(reader, order)
    }

    /**
     * Same layout, but the third double is stored as radius. It is reached from code 1001 and from
     * readListGroupC.
     */
    private fun readPoint3rElement(reader: ByteReader): PointFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        return readPoint3r(reader, order)
    }

    /**
     * Reads four doubles after the header, with radius before angle. It is reached from code 3001
     * and from readListGroupD.
     */
    private fun readPoint4Element(reader: ByteReader): PointFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        return readPoint4(reader, order)
    }

    /**
     * Reads two bare doubles with no header: the first becomes y and the second x. Every point in
     * every geometry passes through here or a sibling reader, so changing this assignment order
     * changes all of them. The byte order comes from the enclosing element.
     */
    private fun readPoint(reader: ByteReader, order: ByteOrder): PointFeature {

        val p = PointFeature(layerId, zIndex, active)
        p.label = tableName
        p.y = reader.readDouble(order)
        p.x = reader.readDouble(order)

        return p
    }

    /**
     * Reads 24 bytes: y, x, then angle.
     */
    private fun readPoint3(reader: ByteReader, order: ByteOrder): PointFeature {

        val p = PointFeature(layerId, zIndex, active)
        p.label = tableName
        p.y = reader.readDouble(order)
        p.x = reader.readDouble(order)
        p.angle = reader.readDouble(order)

        return p
    }

    /**
     * Reads 24 bytes: y, x, then radius.
     */
    private fun readPoint3r(reader: ByteReader, order: ByteOrder): PointFeature {

        val p = PointFeature(layerId, zIndex, active)
        p.label = tableName
        p.y = reader.readDouble(order)
        p.x = reader.readDouble(order)
        p.radius = reader.readDouble(order)

        return p
    }

    /**
     * Reads 32 bytes in the order y, x, radius, angle, which must match the minimum of 32 used by
     * readPoint3ListCopy.
     */
    private fun readPoint4(reader: ByteReader, order: ByteOrder): PointFeature {

        val p = PointFeature(layerId, zIndex, active)
        p.label = tableName
        p.y = reader.readDouble(order)
        p.x = reader.readDouble(order)
        p.radius = reader.readDouble(order)
        p.angle = reader.readDouble(order)

        return p
    }

    // ---------------------------
    // LISTS / STRIPS
    // ---------------------------

    private fun readStrip(reader: ByteReader): MultiPartFeature {

        // Reads a single point sequence: header, then one point list in this element's order. It
        // is wrapped as a one-part MultiPartFeature so that group readers can merge its parts.
        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName
        mp.parts.add(readPointList(reader, order))

        return mp
    }

    /**
     * Same as readStrip, with points that carry an angle.
     */
    private fun readStripB(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName
        mp.parts.add(readPoint3List(reader, order))

        return mp
    }

    /**
     * Same as readStrip, with points that carry a radius.
     */
    private fun readStripC(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName
        mp.parts.add(readPoint3rList(reader, order))

        return mp
    }

    /**
     * Same as readStrip, with four-double points read through readPoint3ListCopy.
     */
    private fun readStripD(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName
        mp.parts.add(readPoint3ListCopy(reader, order))

        return mp
    }

    /**
     * The member count is read in the group's order, but each member strip reads its own order
     * byte, so members may differ in byte order. The minimum of 9 is 1 order byte, 4 type bytes
     * and a 4-byte count of an empty strip. For example, 90 bytes left allows at most 10 members.
     * All members' parts are flattened into one feature.
     */
    private fun readStripGroup(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName

        val count = readCount(reader, order, 9)

        repeat(count.toInt()) {

            val part = readStrip(reader)

            mp.parts.addAll(part.parts)
        }

        return mp
    }

    /**
     * Same as readStripGroup, with readStripB members.
     */
    private fun readStripGroupB(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName

        val count = readCount(reader, order, 9)

        repeat(count.toInt()) {

            val part = readStripB(reader)

            mp.parts.addAll(part.parts)
        }

        return mp
    }

    /**
     * Same as readStripGroup, with readStripC members.
     */
    private fun readStripGroupC(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName

        val count = readCount(reader, order, 9)

        repeat(count.toInt()) {

            val part = readStripC(reader)

            mp.parts.addAll(part.parts)
        }

        return mp
    }

    /**
     * Same as readStripGroup, with readStripD members.
     */
    private fun readStripGroupD(reader: ByteReader): MultiPartFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val mp = MultiPartFeature(layerId, zIndex, active)
        mp.label = tableName

        val count = readCount(reader, order, 9)

        repeat(count.toInt()) {

            val part = readStripD(reader)

            mp.parts.addAll(part.parts)
        }

        return mp
    }

    /**
     * Each member is a full point element: 5 header bytes plus 16 bytes of doubles, which gives
     * the minimum of 21. The points are gathered into one Polyline in the order they are read.
     */
    private fun readListGroup(reader: ByteReader): Polyline {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val line = Polyline(layerId, zIndex, active, arrayListOf())
        line.label = tableName

        val count = readCount(reader, order, 21)

        repeat(count.toInt()) {

            val p = readPointElement(reader)

            line.points.add(p)
        }

        return line
    }

    /**
     * The minimum of 29 is 5 header bytes plus 24 bytes for three doubles.
     */
    private fun readListGroupB(reader: ByteReader): Polyline {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val line = Polyline(layerId, zIndex, active, arrayListOf())
        line.label = tableName

        val count = readCount(reader, order, 29)

        repeat(count.toInt()) {

            val p = readPoint3Element(reader)

            line.points.add(p)
        }

        return line
    }

    /**
     * Same 29-byte minimum as readListGroupB, because the radius variant also reads three doubles.
     */
    private fun readListGroupC(reader: ByteReader): Polyline {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val line = Polyline(layerId, zIndex, active, arrayListOf())
        line.label = tableName

        val count = readCount(reader, order, 29)

        repeat(count.toInt()) {

            val p = readPoint3rElement(reader)

            line.points.add(p)
        }

        return line
    }

    /**
     * The minimum of 37 is 5 header bytes plus 32 bytes for four doubles.
     */
    private fun readListGroupD(reader: ByteReader): Polyline {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val line = Polyline(layerId, zIndex, active, arrayListOf())
        line.label = tableName

        val count = readCount(reader, order, 37)

        repeat(count.toInt()) {

            val p = readPoint4Element(reader)

            line.points.add(p)
        }

        return line
    }

    // ---------------------------
    // SEGMENTS (POLYGONS)
    // ---------------------------

    private fun readSegments(reader: ByteReader): PolygonFeature {

        // The ring count uses a minimum of 4 because the smallest ring is just its own count. The
        // first list becomes the outer ring and every later one a hole. For example, a count of 3
        // gives one ring and two holes.
        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val poly = PolygonFeature(layerId, zIndex, active)
        poly.label = tableName

        val count = readCount(reader, order, 4)

        poly.rings.add(readPointList(reader, order))

        for (i in 1 until count)
            poly.holes.add(readPointList(reader, order))

        return poly
    }

    /**
     * Same as readSegments, with points that carry an angle.
     */
    private fun readSegmentsB(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val poly = PolygonFeature(layerId, zIndex, active)
        poly.label = tableName

        val count = readCount(reader, order, 4)

        poly.rings.add(readPoint3List(reader, order))

        for (i in 1 until count)
            poly.holes.add(readPoint3List(reader, order))

        return poly
    }

    /**
     * Same as readSegments, with points that carry a radius.
     */
    private fun readSegmentsC(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val poly = PolygonFeature(layerId, zIndex, active)
        poly.label = tableName

        val count = readCount(reader, order, 4)

        poly.rings.add(readPoint3rList(reader, order))

        for (i in 1 until count)
            poly.holes.add(readPoint3rList(reader, order))

        return poly
    }

    /**
     * Same as readSegments, with four-double points.
     */
    private fun readSegmentsD(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val poly = PolygonFeature(layerId, zIndex, active)
        poly.label = tableName

        val count = readCount(reader, order, 4)

        poly.rings.add(readPoint3ListCopy(reader, order))

        for (i in 1 until count)
            poly.holes.add(readPoint3ListCopy(reader, order))

        return poly
    }

    /**
     * Each member is a full polygon element. The minimum of 13 is 5 header bytes, a 4-byte ring
     * count and one empty ring's 4-byte count. All members' rings and holes are appended to two
     * flat lists, so the result does not record which holes belonged to which ring.
     */
    private fun readSegmentGroup(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val result = PolygonFeature(layerId, zIndex, active)
        result.label = tableName

        val count = readCount(reader, order, 13)

        repeat(count.toInt()) {

            val poly = readSegments(reader)

            result.rings.addAll(poly.rings)
            result.holes.addAll(poly.holes)
        }

        return result
    }

    /**
     * Same as readSegmentGroup, with readSegmentsB members.
     */
    private fun readSegmentGroupB(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val result = PolygonFeature(layerId, zIndex, active)
        result.label = tableName

        val count = readCount(reader, order, 13)

        repeat(count.toInt()) {

            val poly = readSegmentsB(reader)

            result.rings.addAll(poly.rings)
            result.holes.addAll(poly.holes)
        }

        return result
    }

    /**
     * Same as readSegmentGroup, with readSegmentsC members.
     */
    private fun readSegmentGroupC(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val result = PolygonFeature(layerId, zIndex, active)
        result.label = tableName

        val count = readCount(reader, order, 13)

        repeat(count.toInt()) {

            val poly = readSegmentsC(reader)

            result.rings.addAll(poly.rings)
            result.holes.addAll(poly.holes)
        }

        return result
    }

    /**
     * Same as readSegmentGroup, with readSegmentsD members.
     */
    private fun readSegmentGroupD(reader: ByteReader): PolygonFeature {

        val byteOrder = reader.readByte()

        val order =
            if (byteOrder.toInt() == 1)
                ByteOrder.LITTLE_ENDIAN
            else
                ByteOrder.BIG_ENDIAN

        reader.skip(4)

        val result = PolygonFeature(layerId, zIndex, active)
        result.label = tableName

        val count = readCount(reader, order, 13)

        repeat(count.toInt()) {

            val poly = readSegmentsD(reader)

            result.rings.addAll(poly.rings)
            result.holes.addAll(poly.holes)
        }

        return result
    }

    /**
     * Points here have no per-point header, so each needs only 16 bytes. All of them use the order
     * passed in by the enclosing element.
     */
    private fun readPointList(reader: ByteReader, order: ByteOrder): ArrayList<PointFeature> {

        val list = arrayListOf<PointFeature>()

        val count = readCount(reader, order, 16)

        repeat(count.toInt()) {

            list.add(readPoint(reader, order))
        }

        return list
    }

    /**
     * The 24-byte minimum matches readPoint3's three doubles.
     */
    private fun readPoint3List(reader: ByteReader, order: ByteOrder): ArrayList<PointFeature> {

        val list = arrayListOf<PointFeature>()

        val count = readCount(reader, order, 24)

        repeat(count.toInt()) {

            list.add(readPoint3(reader, order))
        }

        return list
    }

    /**
     * The 24-byte minimum matches readPoint3r's three doubles.
     */
    private fun readPoint3rList(reader: ByteReader, order: ByteOrder): ArrayList<PointFeature> {

        val list = arrayListOf<PointFeature>()

        val count = readCount(reader, order, 24)

        repeat(count.toInt()) {

            list.add(readPoint3r(reader, order))
        }

        return list
    }

    /**
     * The 32-byte minimum matches readPoint4's four doubles, despite this method's name.
     */
    private fun readPoint3ListCopy(reader: ByteReader, order: ByteOrder): ArrayList<PointFeature> {

        val list = arrayListOf<PointFeature>()

        val count = readCount(reader, order, 32)

        repeat(count.toInt()) {

            list.add(readPoint4(reader, order))
        }

        return list
    }

    /**
     * Reads an unsigned 32-bit count and rejects it if the bytes left could not hold that many
     * elements of minElementSize. A corrupt count therefore fails before any loop runs. For
     * example, at position 40 of a 200-byte blob with a minimum of 16, the limit is 160 / 16 = 10.
     * Because the bound never exceeds dataSize, which is an Int, toInt does not truncate.
     */
    private fun readCount(reader: ByteReader, order: ByteOrder, minElementSize: Int): Int {

        val count = reader.readUnsignedInt(order)
        // The remaining bytes are measured after the count itself has been consumed.
        val remaining = (dataSize - reader.position).toLong()

        require(count >= 0 && count <= remaining / minElementSize) {
            "Element count $count exceeds remaining geometry data"
        }

        return count.toInt()
    }
}
