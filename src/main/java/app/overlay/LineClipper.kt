package app.overlay

import geo.Bounds
import geo.LatLng
import geo.LatLngBounds
import geo.Vec2

/**
 * Both clippers return a list of runs. Runs with fewer than two points are dropped, so an empty
 * result means nothing was kept.
 */
object LineClipper {

    //-------------------------------------------------------------------------------------------//
    // REGION: Segment clipping - useful for lines
    //-------------------------------------------------------------------------------------------//
    // Simple algorithm for filtering out from a line all segments that lay entirely outside of the
    // given bounding box. Then new split lines are formed from the remaining segments (in case there's discontinuities).
    // This doesn't clip the segments contained in the viewport like Cohen-Sutherland or Liang-Barsky algorithms.
    // CAUTION: Assumes that the bbox and line are using the same coordinates system
    //
    fun clipSegments(bbox: Bounds, line:List<Vec2>): ArrayList<ArrayList<Vec2>> {
        val splitLine = ArrayList<ArrayList<Vec2>>()
        splitLine.add(ArrayList<Vec2>())
        val lastSegment = line.size - 1
        for (i in 0 until lastSegment) {

            // Each segment is tested through its own bounding box, so a segment can pass without
            // crossing bbox itself, for example a diagonal near a corner.
            val seg = Bounds(
                line[i],
                line[i+1]
            )
            if( bbox.intersects(seg)) {
                // The start point is added only when a new run begins. Otherwise it is already
                // there as the previous segment's end.
                if (splitLine.last().size == 0) {
                    splitLine.last().add(
                        line[i]
                    )
                }
                splitLine.last().add(line[i+1]
                )
            } else {
                // A new run is opened only when the current one has points, so a series of outside
                // segments makes no empty runs.
                if (splitLine.last().size > 0) {
                    // Add a new polyline to the list (to represent broken segments)
                    splitLine.add(ArrayList<Vec2>())
                }
            }
        }
        // Remove lines with at most one point
        splitLine.removeAll { it.size <= 1 }
        return splitLine
    }
    //-------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------------------------------------//

    //-------------------------------------------------------------------------------------------//
    // REGION: Point clipping algorithm - useful for points, multipoints and polygons
    //-------------------------------------------------------------------------------------------//
    fun clipPoints(bbox: LatLngBounds, line: ArrayList<LatLng>): ArrayList<ArrayList<LatLng>> {
        val splitLine = ArrayList<ArrayList<LatLng>>()
        var lastState = 0   // initial state
        for (i in 0 until line.size) {
            if (lastState == 0){
                if (bbox.contains(line[i])) {
                    // Code entering the bounds
                    splitLine.add(ArrayList<LatLng>())
                    // At index 0 there is no previous vertex to add.
                    if (i!=0) {
                        splitLine.last().add(
                            line[i-1]
                        )
                    }
                    splitLine.last().add(
                        line[i]
                    )
                    lastState = 1
                }
            } else {
                // Adds the next verts within or just outside the bounds
                splitLine.last().add(
                    line[i]
                )
                // No more checks are implemented since the last state is already either "inside" or "entering"
                // If we are now out of bounds, just do another checking cycle (discard)
                if( !bbox.contains(line[i])) {
                    // Just finished an out of bound segment
                    lastState = 0
                }
            }
        }
        // Remove lines with at most one point
        splitLine.removeAll { it.size <= 1 }
        return splitLine
    }
    //-------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------------------------------------//
}
