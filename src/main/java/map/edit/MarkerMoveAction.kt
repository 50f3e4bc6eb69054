package map.edit

import app.attributes.Feature
import app.attributes.TrackPoint
import app.map.MapMarker
import app.photo.Photo
import app.util.mapSession
import geo.LatLng

// The lastPosition variable is the initial position of the marker
// before it was moved
class MarkerMoveAction(private val marker: MapMarker) : EditAction {
    /**
     * Set by each move, so a later redo that is then undone goes back to the spot before that
     * redo.
     */
    private var lastPosition: LatLng?=null

    override fun undo() {
        val prevLocation = lastPosition  ?: return
        moveToPosition(prevLocation)
    }

    override fun redo() {
        moveToPosition(marker.point)
    }

    fun moveToPosition(position: LatLng) {
        // The tag is read by position: FEATURE||?||featureId||seq||refs, or PHOTO||photoId.
        val tag = marker.tag.toString().split("||")

        // Moving a Feature vertex
        if (tag[0] == "FEATURE") {
            val featureId = tag[2]
            // A tag whose seq is not a number makes parseInt throw.
            val seq = Integer.parseInt(tag[3])
            val featureRefs = tag[4]

            val feature = Feature.findByUuid(featureId) ?: return

            val trackPoint = feature.loadPoints().find { it.seq == seq } ?: return
            // Save current position
            lastPosition = trackPoint.location
            feature.updatePoint(seq, position)
            mapSession?.gnssListener?.updateFeatureCoords(feature)  // Draw geometries on the map window

            // if the vertex edited is a snap connection also update the snapped vertices
            // inside the referenced features
            val allRefs = TrackPoint.findFidSeqsBySnapId(featureRefs)
            val refFeats = mutableListOf<Feature>()
            for (ref in allRefs) {
                val refFeature = ref.first
                val refSeq = ref.second
                refFeature.updatePoint(refSeq, position)
                refFeats.add(refFeature)
            }

            // A feature may be referenced more than once, so each one is redrawn only a single
            // time.
            for (feat in refFeats.distinct()) {
                mapSession?.gnssListener?.updateFeatureCoords(feat)  // Draw geometries on the map window
            }
        }

        // Moving a Photo Icon
        if (tag[0] == "PHOTO") {
            val photoId = tag[1]
            val media = Photo.findByUuid(photoId) ?: return
            // Save the current position of the media
            lastPosition = media.location
            media.updatePosition(position)
        }

        // Change the position of the marker on the map
        val markerMatches = mapSession?.markers?.filter { it.tag == marker.tag.toString() } ?: return
        for (marker in markerMatches) marker.point = position
    }
}
