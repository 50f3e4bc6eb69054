/*
 * Keeps a map feature in the open project's SQLite database and works out its geometry from the
 * rows in the points table that share its fid. The companion reads and dedupes feature rows.
 * Instance methods add, insert, renumber, update and delete points, keeping each feature's seq
 * values contiguous from 0. They also derive the feature's length, area, WKT text and camera
 * framing from those points. Most members read and write through Project.current() and do nothing
 * or return defaults when no project is open. Deleting points clears snap_id links to them and
 * re-adds the affected features to the map session's GNSS listener.
 */
package app.attributes

import android.annotation.SuppressLint
import android.content.ContentValues
import android.util.Log
import app.velnonor.MapCamera
import app.gnss.GnssPoint
import app.migration.Project
import app.util.LatLngHeight
import app.util.UnitFormatter
import app.util.getIntOrDefault
import app.util.getLongValue
import app.util.getMapSession
import app.util.getStringOrEmpty
import geo.LatLng
import geo.LatLngBounds
import geo.Vec2
import geoid.GeoidManager
import projection.DistanceCalculator
import projection.UtmProjection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.math.min

/**
 * Instances are identified by id, which is written to the uuid column; rowId is the SQLite rowid
 * and is reassigned whenever save inserts a new row.
 */
class Feature
	(
	var rowId: Long,
	val id: String = UUID.randomUUID().toString(),
	var layerId: String,
	val name: String = "",
	var remarks: String = ""
	) {

	@SuppressLint("SimpleDateFormat")
	private val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z")

	val uuid: String
		get() = id

	val lastSeq: Int
		get() {
			// With no points, returning -1 makes callers that use lastSeq + 1 start numbering at
			// seq 0.
			if (countPoints() == 0)
				return -1
			val cur =
				Project.current()?.database?.rawQuery("SELECT MAX(seq) FROM points WHERE fid=?", arrayOf(id))
			var seq = -1

			if (cur?.moveToFirst() == true) {
				seq = cur.getInt(0)
			}
			cur?.close()
			return seq
		}

	companion object dao {

		/**
		 * Builds a fresh Feature for every row in the features table, so rows that share a uuid
		 * come back as separate objects.
		 */
		val all: ArrayList<Feature>
			get() {
				val features = ArrayList<Feature>()
				var cur = Project.current()?.database?.rawQuery("SELECT rowid,* FROM features", null)
				if (cur?.moveToFirst() == true) {
					do {
						features.add(
							Feature(
								cur.getLongValue("rowid"), cur.getStringOrEmpty("uuid"),
								cur.getStringOrEmpty("layer_id"), cur.getStringOrEmpty("name"),
								cur.getStringOrEmpty("remarks")
							)
						)
					} while (cur.moveToNext())
				}
				cur?.close()
				return features
			}

		fun findByUuid(featureID: String): Feature? {
			val cur =
				Project.current()?.database?.rawQuery("SELECT rowid,* FROM features WHERE uuid =?", arrayOf(featureID))
			val f: Feature?
			f = if (cur?.moveToFirst() == true) {
				Feature(
					cur.getLongValue("rowid"), cur.getStringOrEmpty("uuid"),
					cur.getStringOrEmpty("layer_id"), cur.getStringOrEmpty("name"),
					cur.getStringOrEmpty("remarks")
				)
			} else {
				null
			}
			cur?.close()
			return f
		}

		/**
		 * Gets the next available row ID for a new feature
		 */
		val nextRowId: Int
			get() {
				// The result is the largest rowid plus one, or 0 when no project is open.
				val cur = Project.current()?.query("SELECT max(rowid) from features;")
				var newRowId = 0
				if (cur != null) {
					cur.moveToFirst()
					newRowId = cur.getInt(0) + 1
					cur.close()
				}
				return newRowId
			}

		fun removeDuplicates() {
			// For each uuid that is found on more than one row, all of its rows are deleted and
			// the first loaded copy is saved again. Because findByUuid then finds nothing, that
			// save inserts the copy as a new row. For example, rows 5 and 9 sharing a uuid become
			// one new row carrying row 5's name and remarks.
			val features = all
			val uuids = HashSet<String>()
			val noDuplicatesFeatures = ArrayList<Feature>()
			features.forEach {
				if (uuids.add(it.id)) {
					noDuplicatesFeatures.add(it)
				}
			}
			if (noDuplicatesFeatures.size != features.size) {
				noDuplicatesFeatures.forEach { feature ->
					val fs = ArrayList<Feature>()
					features.forEach { f ->
						if (f.id == feature.id) {
							fs.add(f)
						}
					}
					if (fs.size != 1) {
						//there are duplicates to delete
						Log.e("FEATURE", "Deleting Duplicate feature ${feature.id}")
						Project.current()?.database?.execSQL("DELETE FROM features WHERE uuid = ?;", arrayOf(feature.id))
						feature.save()
					}
				}
			}
		}
	}

	val length: Double
		get() {
			// For a line this sums the distances between consecutive points. A polygon also adds
			// the closing edge from the last point back to the first, so legs of 10 m and 20 m
			// give 30 m for a line, or 30 m plus the C-to-A distance for a polygon.
			var length = 0.0
			val points = loadPoints()
			when (geometryType) {
				GeometryType.POINT -> {}
				GeometryType.LINE -> {
					if (points.size <= 0)
						return 0.0
					for (i in 1 until points.size) {
						length += DistanceCalculator.distance(points[i].location, points[i - 1].location)
					}
				}
				GeometryType.POLYGON -> {
					if (points.size <= 0)
						return 0.0
					for (i in 1 until points.size) {
						length += DistanceCalculator.distance(points[i].location, points[i - 1].location)
					}

					length += DistanceCalculator.distance(points.first().location, points.last().location)

				}
			}
			return length
		}

	fun countPoints(): Int {
		val cur = Project.current()?.database?.rawQuery("SELECT COUNT(seq) FROM points WHERE fid=?", arrayOf(id))
		var cnt = -1

		if (cur?.moveToFirst() == true) {
			cnt = cur.getInt(0)
		}
		cur?.close()
		return cnt
	}

	fun loadPoints(): ArrayList<TrackPoint> {
		val pts = ArrayList<TrackPoint>()
		val cur = Project.current()?.database?.rawQuery("SELECT * FROM points WHERE fid=? ORDER BY seq asc;", arrayOf(id))
		if (cur!!.moveToFirst()) {
			do {
				pts.add(TrackPoint.fromCursor(cur))
			} while (cur.moveToNext())
		}
		cur.close()

		// Gaps in seq are closed here: stored seqs 0, 2, 3 become 0, 1, 2, and the whole set of
		// points is rewritten through savePoints. A null cursor, which happens when no project is
		// open, throws at the !! above.
		var needToFix = false
		for (i in 0 until pts.size) {
			if (pts[i].seq != i) {
				pts[i].seq = i
				needToFix = true
			}
		}

		if (needToFix) {
			savePoints(pts)
		}

		return pts
	}

	val lastModifiedDate: String
		get() {
			// Returns the time of the newest point in dateFormat's pattern. Because the comparison
			// is strict, an equal time keeps the point seen earlier. A feature with no points
			// formats time 0.
			var record: TrackPoint? = null
			val pt = dateFormat
			val pointIterator = loadPoints().iterator()
			if (pointIterator.hasNext()) {
				record = pointIterator.next()
				if (pointIterator.hasNext()) {
					var time = record.time
					do {
						val next = pointIterator.next()
						val newTime = next.time
						if (time < newTime) {
							record = next
							time = newTime
						}
					} while (pointIterator.hasNext())
				}
			}

			return pt.format(Date(record?.time ?: 0L)) ?: ""
		}

	fun savePoints(pts: ArrayList<TrackPoint>) {
		// Replaces every point of this feature, so the order of pts becomes the seq order. Each
		// point's fid is also set to this feature's id before it is inserted.
		Project.current()?.database?.execSQL("DELETE FROM points WHERE fid=?", arrayOf(id))
		for (i in 0 until pts.size) {
			pts[i].seq = i
			pts[i].fid = id
		}
		for (tp in pts) {
			Project.current()?.database?.insert("points", null, tp.toContentValues())
		}
	}

	fun addPoint(pt: LatLng, snapId: String = "", elv: Double = 0.0): Int {
		val time = System.currentTimeMillis()
		// A point snapped to snapId copies that point's elevation and orthometric height.
		// Otherwise elv is used, and the geoid model derives the orthometric height from it.
		val snapPt = TrackPoint.findByUuid(snapId)
		val elevation = snapPt?.elevation ?: elv
		val orthoHeight = snapPt?.orthoHeight ?: GeoidManager.getOrthometricHeight(pt.latitude, pt.longitude, elv)
		val trackPoint = TrackPoint(
			UUID.randomUUID().toString(),
			id,
			lastSeq + 1,
			pt.latitude,
			pt.longitude,
			elevation,
			orthoHeight,
			time,
			time,
			0.0,
			0,
			0.0,
			snapId,
			""
		)
		Project.current()?.database?.insert("points", null, trackPoint.toContentValues())
		return trackPoint.seq
	}

	fun appendPoint(pt: GnssPoint, additionalData: Described?) {
		// A POINT-layer feature keeps only one location. Its old points are deleted first, so
		// lastSeq becomes -1 and the new point gets seq 0.
		if (layer.geomType == GeometryType.POINT) {
			Project.current()?.database?.execSQL("DELETE FROM points WHERE fid=?", arrayOf(id))
		}
		val trackPoint = TrackPoint(UUID.randomUUID().toString(), id, lastSeq + 1, pt)
		trackPoint.additionalData = additionalData?.description ?: ""
		Project.current()?.database?.insert("points", null, trackPoint.toContentValues())
	}

	fun deleteAttributeValues() {
		Project.current()?.database?.execSQL("DELETE FROM attribute_values WHERE item_id=?", arrayOf(id))
	}

	fun delete() {
		// The features snapped to each of this feature's points are collected before those points
		// are deleted. Their snap_id links are cleared, and after the deletes each of those
		// features is passed to the GNSS listener once.
		val fids = ArrayList<String>()
		loadPoints().forEach { trackPoint ->
			fids.addAll(TrackPoint.findFidsBySnapId(trackPoint.uuid))
			Project.current()!!.database.execSQL("UPDATE points set snap_id=? WHERE snap_id=?", arrayOf("", trackPoint.uuid))
		}
		Project.current()!!.database.execSQL("DELETE FROM features WHERE uuid=?", arrayOf(id))
		Project.current()!!.database.execSQL("DELETE FROM points WHERE fid=?", arrayOf(id))
		Project.current()!!.database.execSQL("DELETE FROM attribute_values WHERE item_id=?", arrayOf(id))
		fids.distinct().forEach { featureId ->
			findByUuid(featureId)?.let { f ->
				getMapSession()?.gnssListener?.addFeature(f)
			}
		}
	}

	fun deletePoint(seq: Int, currentFeature: Feature? = null) {
		val point = TrackPoint.findByFidAndSeq(id, seq) ?: return
		val fids = TrackPoint.findFidsBySnapId(point.uuid)
		// When the point belongs to another feature that currentFeature is snapped to, only
		// currentFeature's snapped copy is removed, and this feature keeps its own point.
		if (currentFeature != null && currentFeature.id != id && fids.contains(currentFeature.id)){
			//snapped to the current feature so we should delete it from the feature we're snapped to as well
			val cur = Project.current()?.database?.rawQuery("SELECT seq FROM points WHERE fid=? AND snap_id = ?",
				arrayOf(currentFeature.id, point.uuid))
			if (cur?.moveToFirst() == true){
				val suid = cur.getIntOrDefault("seq")
				Project.current()?.database?.execSQL("DELETE FROM points WHERE fid=? AND snap_id = ?", arrayOf(currentFeature.id, point.uuid))
				// Shifting every later seq down by one keeps the numbering contiguous; deleting
				// seq 2 of points 0 to 4 turns seqs 3 and 4 into 2 and 3.
				Project.current()?.database?.execSQL("UPDATE points SET seq=seq-1 WHERE fid=? AND seq > ?", arrayOf(currentFeature.id, suid))
			}
			cur?.close()
			getMapSession()?.gnssListener?.addFeature(currentFeature)
		} else {
			// Snap links to this point are cleared before the point itself is deleted, and the
			// features that were snapped to it are re-added to the GNSS listener.
			Project.current()!!.database.execSQL("UPDATE points set snap_id=? WHERE snap_id=?", arrayOf("", point.uuid))
			fids.distinct().forEach { featureId ->
				findByUuid(featureId)?.let { f ->
					getMapSession()?.gnssListener?.addFeature(f)
				}
			}
			Project.current()?.database?.execSQL("DELETE FROM points WHERE fid=? AND seq = ?", arrayOf(id, seq))
			Project.current()?.database?.execSQL("UPDATE points SET seq=seq-1 WHERE fid=? AND seq > ?", arrayOf(id, seq))
		}
	}

	fun getShape(): MapCamera? {
		val points = loadPoints()
		// A single point is framed at zoom 18. Two or more points are framed by their bounding
		// box, and a feature with no points gives null.
		return when {
			points.size == 1 -> {
				MapCamera.fromCenter(points[0].location, 18f)
			}
			points.size > 1 -> {
				val builder = LatLngBounds.builder()
				points.forEach { trackPoint ->
					builder.extend(trackPoint.location)
				}
				MapCamera.fromBounds(builder.build())
			}
			else -> {
				null
			}
		}
	}

	val label: String
		get() {
			val sb = StringBuilder()
			sb.append(layer.title)
			sb.append(' ')
			// POINT features are labelled with the layer title and rowId; lines and polygons use
			// the layer title and the quoted name.
			sb.append(if (geometryType == GeometryType.POINT) rowId.toString() else "\"$name\"")
			return sb.toString()
		}

	// Coordinates are written as longitude, latitude and elevation, with eight decimals for the
	// angles and three for elevation.
	fun toWkt(): String {
		if (loadPoints().size == 0) {
			return ""
		}
		val sb = StringBuilder()
		when (geometryType) {
			GeometryType.POINT -> {
				sb
					.append("POINT Z (")
					.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[0].lon))
					.append(" ")
					.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[0].lat))
					.append(" ")
					.append(UnitFormatter.threeDecimalFormat.format(loadPoints()[0].elevation))
					.append(")")
			}
			GeometryType.LINE -> {
				sb.append("LINESTRING Z(")
				for (i in loadPoints().indices) {
					sb.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[i].lon))
						.append(" ")
						.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[i].lat))
						.append(" ")
						.append(UnitFormatter.threeDecimalFormat.format(loadPoints()[i].elevation))
					if (i != loadPoints().size - 1) {
						sb.append(", ")
					}
				}
				sb.append(")")
			}
			GeometryType.POLYGON -> {
				sb.append("POLYGON Z((")
				for (i in loadPoints().indices) {
					sb.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[i].lon))
						.append(" ")
						.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[i].lat))
						.append(" ")
						.append(UnitFormatter.threeDecimalFormat.format(loadPoints()[i].elevation)).append(",")
				}
				// The first vertex is appended again so that the polygon ring closes.
				sb
					.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[0].lon))
					.append(" ")
					.append(UnitFormatter.eightDecimalFormat.format(loadPoints()[0].lat))
					.append(" ")
					.append(UnitFormatter.threeDecimalFormat.format(loadPoints()[0].elevation))
					.append("))")
			}
		}
		return sb.toString()
	}

	val coordinates: List<LatLngHeight>
		get() = loadPoints().map { LatLngHeight(it.lat, it.lon, it.elevation) }

	fun insertPointOnSegment(dpt: LatLng, snapId: String): Int {
		// With fewer than two points there is no segment to project onto, so the new point is
		// appended instead.
		if (countPoints() < 2)
			return addPoint(dpt)

		val allPoints = loadPoints()
		// Every point is projected into the UTM zone of the first point, so the distances compared
		// below are planar.
		val utmProjection = UtmProjection.forZone(UtmProjection.zoneOf(allPoints.first().lon))
		val pt = utmProjection.project(dpt)

		val points = ArrayList<Vec2>(allPoints.size)
		allPoints.forEach { trackPoint ->
			points.add(utmProjection.project(trackPoint.location))
		}

		// A value of -1 means the new point goes before seq 0. This is the result when the first
		// vertex stays closest and no segment point is strictly nearer.
		var insertBeforePoint = -1

		var closestPointOnSegment = points.first()
		var shortestDistance = closestPointOnSegment.subtract(pt).length()

		val snapPt = TrackPoint.findByUuid(snapId)
		val elevation = snapPt?.elevation ?: 0.0
		val orthoHeight = snapPt?.orthoHeight ?: 0.0

		for (i in 1 until points.size) {
			val u = points[i].subtract(points[i - 1]).normalize()
			val v = point(pt, points[i - 1])
			val perp = u.multiply(v.dot(u))

			// The projection of pt onto the segment is clamped to the segment's ends. A dot
			// product below 0 falls before the start, and one beyond the segment length falls past
			// the end.
			val pOnLine = when {
				v.dot(u) < 0 -> points[i-1]
				v.dot(u) > (points[i].subtract(points[i-1])).length() -> points[i]
				else -> points[i-1].add(perp)
			}

			val distance = pOnLine.subtract(pt).length()
			if (distance < shortestDistance) {
				shortestDistance = distance
				closestPointOnSegment = pOnLine
				// i - 1 is the seq of the start of the closest segment, and the new point takes
				// seq i.
				insertBeforePoint = i - 1
			}
		}

		// When the closest point lands on the last vertex, the new point is placed after it at seq
		// size. Three points then give the new point seq 3.
		if (closestPointOnSegment.subtract(points.last()).length() < 0.001) {
			//if the closest point on the segment is equal to the last point on the line, append instead
			val distance = points.last().subtract(pt).length()
			insertBeforePoint = points.size-1
		}

		val time = System.currentTimeMillis()

		// The later points are moved up by one before the insert. With seqs 0, 1, 2 and
		// insertBeforePoint 1, seq 2 becomes 3 and the new point takes seq 2.
		Project.current()?.database?.execSQL(
			"UPDATE points SET seq = seq +1 WHERE fid = ? AND seq > ?",
			arrayOf(id, insertBeforePoint)
		)

		val trackPoint = TrackPoint(
			UUID.randomUUID().toString(),
			id,
			insertBeforePoint + 1,
			dpt.latitude,
			dpt.longitude,
			elevation,
			orthoHeight,
			time,
			time,
			0.0,
			0,
			0.0,
			snapId,
			""
		)
		Project.current()?.database?.insert("points", null, trackPoint.toContentValues())

		return trackPoint.seq
	}

	/**
	 * Offset of [pt] from the segment start; the normalized copy is not used,
	 * so the projection onto the segment keeps its real length.
	 */
	private fun point(pt: Vec2, start: Vec2): Vec2 {
		val v = pt.subtract(start)
		v.normalize()
		return v
	}

	fun getLengthUpTo(seq: Int): Double {
		var length = 0.0
		val points = loadPoints()
		when (geometryType) {
			GeometryType.POINT -> return length
			GeometryType.LINE, GeometryType.POLYGON -> {
				// This sums the edges up to seq, limited to the last index. A seq of 0 gives an
				// empty range and a length of 0, and a seq of 2 adds edges 0-1 and 1-2. No closing
				// edge is added for polygons.
				for (i in 1..min(seq, points.size - 1)) {
					length += DistanceCalculator.distance(points[i].location, points[i - 1].location)
				}
			}
		}
		return length
	}

	fun save(withRowId: Boolean = false) {
		val cv = ContentValues()
		// The rowid is written explicitly only when it is asked for and rowId already holds a
		// value.
		if (withRowId && rowId != -1L) {
			cv.put("rowid", rowId)
		}
		cv.put("uuid", id)
		cv.put("layer_id", layerId)
		cv.put("name", name)
		cv.put("remarks", remarks)

		val f = findByUuid(id)
		if (f != null) {
			// An existing uuid is updated in place; otherwise the insert result becomes rowId,
			// or -1 if no project.
			Project.current()?.database?.update("features", cv, "uuid=?", arrayOf(id))
		} else {
			rowId = Project.current()?.database?.insert("features", null, cv) ?: -1
		}
	}

	fun updatePoint(seq: Int, pt: LatLng) {
		// Points of layers that are not drawn are refused. Moving a point also sets its
		// fix_quality to 0.
		if (!layer.drawn) {
			throw Exception("Cannot update a non drawn layer")
		}
		Project.current()?.database?.execSQL("UPDATE points SET lat=?, lon=?, fix_quality=?  WHERE fid=? AND seq = ?",
			arrayOf(pt.latitude, pt.longitude, 0, id, seq))
	}

	val area: Double
		get() {
			if (loadPoints().size <= 0) {
				return 0.0
			}
			// Only polygons have an area; points and lines return 0.
			if (geometryType == GeometryType.POLYGON) {
				return DistanceCalculator.polygonArea(loadPoints().map { point -> point.location })
			}
			return 0.0
		}

	// The JVM name keeps this getter from clashing with the getAttributeValues() function below,
	// which would otherwise compile to the same signature.
	@get:JvmName("attributeValueMap")
	val attributeValues: HashMap<String, AttributeValue>
		get() = AttributeValue.getByItemId(id)

	fun getAttributeValues(): HashMap<String, AttributeValue> = attributeValues

	// This throws when layerId no longer matches a stored layer.
	val layer: FeatureLayer
		get() = FeatureLayer.findByUuid(layerId)!!

	val geometryType: GeometryType
		get() = layer.geomType

	fun hasMedia(): Boolean {
		// Only photo, audio and video values that are not blank count as media.
		return attributeValues.values.any { attVal ->
			(attVal.dataType == AttributeType.PHOTO || attVal.dataType == AttributeType.AUDIO || attVal.dataType == AttributeType.VIDEO) && !attVal.value.isBlank()
		}
	}

	// This is the value this feature holds for its layer's label field, or empty when it has none.
	val primaryValue: String
		get() = AttributeValue.find(id, layer.labelFieldId)?.value ?: ""

	override fun toString(): String {
		return name
	}
}
