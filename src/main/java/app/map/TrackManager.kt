/*
 * Keeps track polylines in the map controller's polyline list in step with track records, finding
 * each by the tag "TRACK||" plus the track's uuid. addTrack replaces any existing line for that
 * track; the update methods change colour or points in place and fall back to adding when no line
 * exists. postTrackUpdate runs the point reload on the activity's UI thread.
 */
package app.map

import app.attributes.Track
import app.util.displayDensityScale

class TrackManager(private val map: MapLayerController) {
    private fun applyTrackUpdate(t: Track) {
        val tag = "TRACK||${t.uuid}"
        val r = map.polylines.firstOrNull { it.tag == tag }
        if (r != null) {
            r.setPoints(t.loadPoints().map { it.location })
        } else {
            addTrack(t)
        }
    }

    fun addTrack(t: Track) {
        // Removing first keeps at most one line per track tag.
        removeTrack(t.uuid)
        val tag = "TRACK||${t.uuid}"
        val options = LineOptions().apply {
            strokeColor = t.color
            isVisible = true
            strokeWidth = 4 * displayDensityScale
            zIndex = 20000f
            isEnabled = map.isShowTracks
            addPoints(t.loadPoints().map { it.location })
        }
        val r = RouteOverlay(options, tag)
        map.polylines.add(r)
    }

    fun removeTrack(trackID: String) {
        val tag = "TRACK||${trackID}"
        val toRemove = map.polylines.filter { it.tag == tag }
        toRemove.forEach { map.polylines.remove(it) }
    }

    fun updateTrack(t: Track) {
        val tag = "TRACK||${t.uuid}"
        val r = map.polylines.firstOrNull { it.tag == tag }
        if (r != null) {
            r.setColor(t.color)
        } else {
            addTrack(t)
        }
    }

    fun postTrackUpdate(t: Track) {
        val act = map.activityRef.get() ?: return
        // Nothing happens once the activity reference has been cleared.
        act.runOnUiThread { applyTrackUpdate(t) }
    }

    fun setTracksVisible(visible: Boolean) {
        val toUpdate = map.polylines.filter { it.tag.startsWith("TRACK") }
        for (r in toUpdate) {
            r.setEnabled(visible)
        }
    }
}
