/*
 * Builds one position from a stream of GnssPoint fixes. accept drops points at (0,0), then either
 * overwrites the stored position with setFirstPoint when isEnabled is false, or folds the point
 * into incremental means with addPoint. The mean keeps only fixes of the best rank seen: a
 * better-ranked point restarts it and a worse one is refused. point turns the current state into a
 * new GnssPoint, taking the orthometric height from GeoidManager and the sea-level offset from
 * NmeaParser.
 */
package app.gnss

import geoid.GeoidManager

class LocationAverager {
    val point: GnssPoint
        get() {
            return GnssPoint(
                latitude,
                longitude,
                altitude,
                geoidHeight,
                time,
                startTime,
                speed,
                FixType.findByNmeaId(nmeaId),
                0.0,
                NmeaParser.seaLevelOffset,
                hdop,
                vdop,
            )
    }

    fun average() = point

    var latitude = 0.0
        private set

    var longitude = 0.0
        private set

    var altitude = 0.0
        private set
    /**
     * Recomputed on every read from the current averaged latitude, longitude and altitude.
     */
    val geoidHeight: Double
        get() = GeoidManager.getOrthometricHeight(latitude, longitude, altitude)

    private var speed = 0.0

    /**
     * Kept apart from sampleCount because points with elevation 0.0 still count toward the
     * horizontal mean but are left out of the altitude mean.
     */
    private var altitudeCount = 0

    var sampleCount = 0
        private set

    var time = 0L
        private set
    private var nmeaId = 1
    private var startTime = 0L

    var isEnabled = false// when false, each accepted location replaces the current one

    var qualityLevel = FixType.Single.qualityLevel
        get
        private set
    private var hdop = 0.0
    private var vdop = 0.0

    /**
     * Adds location to the running average.
     */
    fun addPoint(point: GnssPoint): Boolean {
        // Example: the current rank is 5 (Single) and an RtkFloat point of rank 3 arrives. 3 < 5,
        // so the average is reset and the rank becomes 3. A later Single point has 5 > 3 and is
        // refused.
        if (point.fix.qualityLevel > qualityLevel) {
            return false
        } else if (point.fix.qualityLevel < qualityLevel) {// new best fix available, dump average
            reset()
            qualityLevel = point.fix.qualityLevel
        }
        // startTime marks the first sample of the current averaging run and is handed to GnssPoint
        // alongside the latest time.
        if (sampleCount == 0) startTime = point.time//mark the start time of the running average
        sampleCount++
        latitude = (latitude * (sampleCount - 1) + point.latitude) / sampleCount
        longitude = (longitude * (sampleCount - 1) + point.longitude) / sampleCount
        speed = (speed * (sampleCount - 1) + point.speed) / sampleCount
        // Time and fix id are not averaged; they always come from the newest accepted point.
        time = point.time
        nmeaId = point.fix.nmeaId
        if (point.elevation != 0.0) {
            altitudeCount++
            altitude = (altitude * (altitudeCount - 1) + point.elevation) / altitudeCount
        }
        // The horizontal and vertical accuracies are averaged into hdop and vdop, which point
        // passes to the snapshot.
        hdop = (hdop * (sampleCount - 1) + point.hzAccuracy) / sampleCount
        vdop = (vdop * (sampleCount - 1) + point.vAccuracy) / sampleCount
        return true
    }

    fun accept(loc: GnssPoint): Boolean {
        if (loc.latitude == 0.0 && loc.longitude == 0.0)
            return false
        return if (isEnabled)
            addPoint(loc)
        else
            setFirstPoint(loc)
    }

    /**
     * Replaces the state with this one sample and refuses Invalid fixes. When elevation is 0.0,
     * the earlier altitude and altitudeCount stay as they were.
     */
    fun setFirstPoint(point: GnssPoint): Boolean {
        if (point.fix == FixType.Invalid)
            return false
        sampleCount = 1
        latitude = point.latitude
        longitude = point.longitude
        time = point.time
        speed = point.speed
        nmeaId = point.fix.nmeaId
        startTime = point.time
        qualityLevel = point.fix.qualityLevel
        hdop = point.hzAccuracy
        vdop = point.vAccuracy
        if (point.elevation != 0.0) {
            altitudeCount = 1
            altitude = point.elevation
        }
        return true
    }

    /**
     * Rank is set to Invalid's 6, so the next addPoint accepts a point of any rank. Speed and the
     * accuracy means are not cleared here, but the first addPoint after a reset overwrites them
     * because their weight is 0.
     */
    fun reset() {
        sampleCount = 0
        latitude = 0.0
        longitude = 0.0
        altitude = 0.0
        altitudeCount = 0
        qualityLevel = FixType.Invalid.qualityLevel
    }
}
