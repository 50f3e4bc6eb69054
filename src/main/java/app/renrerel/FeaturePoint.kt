package app.renrerel

import geo.LatLng
import java.util.UUID

/**
 * One row of points; the defaults give a new point a random uuid and zeroed readings.
 */
class FeaturePoint(
    //The unique identifier
    val id: String = UUID.randomUUID().toString(),
    //The feature this point is a node of
    val featureId: String = "",
    //The sequence of this point in the feature
    val seq: Int = 0,
    //The latitude of this point
    private val latitude: Double = 0.0,
    //The longitude of this point
    private val longitude: Double = 0.0,
    //The elevation at this point
    val elevation: Double = 0.0,
    //The orthometric height at this point
    private val orthoHeight: Double = 0.0,
    //The speed of the device at time of collection
    private val speed: Double = 0.0,
    //The time at the moment of collection
    private val time: Long = 0L,
    //The start time of this point
    private val startTime: Long = 0L,
    //The height of the instrument at collection
    private val instrumentHeight: Double = 0.0,
    //The fix quality of the collected point
    val fixQuality: Int = 0,
    //The id of the point this point is snapped to
    val snapId: String = "",
    //Any additional data appended to this point
    private val additionalData: String = "",
) {
    //Resolves the position of this point considering snapping
    fun resolveLocation(data: FeatureDataLoader): LatLng {
        // An empty snapId means the point uses its own coordinates.
        if (snapId == "") return LatLng(latitude, longitude)
        // Snap targets are searched in the loader's full point list, not only in this point's
        // feature.
        val pnt = data.points.firstOrNull { it.id == snapId }
        // Follows a chain of snaps to its last point; if the target id is not found, the stored
        // coordinates are used instead.
        return if (pnt != null) pnt.resolveLocation(data) else LatLng(latitude, longitude)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeaturePoint) return false

        if (id != other.id) return false
        if (featureId != other.featureId) return false
        if (seq != other.seq) return false
        // Double.compareTo treats NaN as equal to NaN and tells 0.0 apart from -0.0, so a point
        // with NaN coordinates still equals itself.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (elevation.compareTo(other.elevation) != 0) return false
        if (orthoHeight.compareTo(other.orthoHeight) != 0) return false
        if (speed.compareTo(other.speed) != 0) return false
        if (time != other.time) return false
        if (startTime != other.startTime) return false
        if (instrumentHeight.compareTo(other.instrumentHeight) != 0) return false
        if (fixQuality != other.fixQuality) return false
        if (snapId != other.snapId) return false
        if (additionalData != other.additionalData) return false

        return true
    }

    /**
     * Built from the same properties as equals, each folded in with the 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + featureId.hashCode()
        result = 31 * result + seq
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + elevation.hashCode()
        result = 31 * result + orthoHeight.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + instrumentHeight.hashCode()
        result = 31 * result + fixQuality
        result = 31 * result + snapId.hashCode()
        result = 31 * result + additionalData.hashCode()
        return result
    }

    /**
     * fixQuality is printed under the label FixID.
     */
    override fun toString(): String {
        return "RenreRelPoint(ID=$id, FeatureID=$featureId, Seq=$seq, Latitude=$latitude, Longitude=$longitude, Elevation=$elevation" +
                ", OrthoHeight=$orthoHeight, Speed=$speed, Time=$time, StartTime=$startTime, InstrumentHeight=$instrumentHeight" +
                ", FixID=$fixQuality, SnapID=$snapId, AdditionalData=$additionalData" + ")"
    }
}
