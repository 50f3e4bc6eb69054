package app.overlay

import geo.LatLng
import geo.Vec2

/**
 * Simplifies lat/lng lines with Ramer-Douglas-Peucker, treating longitude and latitude as plane
 * x/y, so epsilon is in degrees.
 */
object LineSimplifier {

    //-------------------------------------------------------------------------------------------//
    // REGION: The Ramer-Douglas-Peucker algorithm
    //-------------------------------------------------------------------------------------------//
    private fun perpendicularDistance(pt: Vec2, lpt1: Vec2, lpt2: Vec2): Double{
        // Distance from pt to the infinite line through lpt1 and lpt2. For pt (0,1) and the line
        // (0,0)-(2,0): num = -2 and den = 2, which gives 1.
        val ld = lpt2.subtract(lpt1)
        val den = ld.length()
        val num = (lpt2.y - lpt1.y)*pt.x - (lpt2.x - lpt1.x)*pt.y + lpt2.x*lpt1.y - lpt2.y*lpt1.x
        return Math.abs(num / den)
    }
    /**
     * Returns the kept indices from 'from' to 'to' inclusive, in ascending order, with no repeats.
     */
    private fun simplifyRange(points: List<LatLng>, epsilon: Double, from: Int, to: Int): ArrayList<Int>{
        var result = ArrayList<Int>()

        // Find the point with the maximum distance
        var dmax = 0.0
        // dmax starts at 0, so a range with no interior points (to == from+1) keeps just its two
        // ends.
        var index = 0
        for (i in (from+1) until to){
            var d = perpendicularDistance(
                points[i].toVector(),
                points[from].toVector(),
                points[to].toVector()
            )
            if (d > dmax){
                index = i
                dmax = d
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon){
            // Recursive call
            val recResult1 = simplifyRange(points, epsilon, from, index)
            // The left half ends with index and the right half starts with it. Dropping the last
            // element keeps index only once; indices are ascending and unique, so the value
            // removed is always that last element.
            result.addAll(recResult1)

            //Remove final point in list (will be added on the recursive iteration on the other part of the range).
            result.remove(result.last())

            val recResult2 = simplifyRange(points, epsilon, index, to)
            result.addAll(recResult2)
        }
        else{
            result.add(from)
            result.add(to)
        }
        return result
    }

    // Longitude goes on the x axis, latitude on the y axis
    private fun LatLng.toVector(): Vec2 {
        // Longitude goes first so that x is east-west and y is north-south.
        return Vec2(this.lng, this.lat)
    }

    /**
     * Top-level run over the whole list, from index 0 to size-1. It repeats the first step of
     * simplifyRange and then maps the kept indices back to points.
     */
    fun simplify(PointList: ArrayList<LatLng>, epsilon: Double): ArrayList<LatLng>{
        var result = ArrayList<Int>()

        // Find the point with the maximum distance
        var dmax = 0.0
        var index = 0
        val end = PointList.size - 1

        for (i in (1) until end){
            var d = perpendicularDistance(
                PointList[i].toVector(),
                PointList[0].toVector(),
                PointList[end].toVector()
            )
            if (d > dmax){
                index = i
                dmax = d
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon){
            // Recursive call
            val recResult1 = simplifyRange(PointList, epsilon, 0, index)
            result.addAll(recResult1)

            //Remove final point in list (will be added on the recursive iteration on the other part of the range).
            result.remove(result.last())

            val recResult2 = simplifyRange(PointList, epsilon, index, end)
            result.addAll(recResult2)
        }
        else{
            result.add(0)
            result.add(end)
        }
        // The indices are ascending, so the output keeps the input order.
        var simplifiedPoints = ArrayList<LatLng>()
        for (i in result){
            simplifiedPoints.add(PointList[i])
        }
        return simplifiedPoints
    }
    //-------------------------------------------------------------------------------------------//
    //-------------------------------------------------------------------------------------------//

    fun simplifyRing(PointList: ArrayList<LatLng>, epsilon: Double): ArrayList<LatLng>{
        var result = ArrayList<Int>()

        // Find the point with the maximum distance
        var dmax = 0.0
        var index = 0
        val end = PointList.size - 2

        for (i in (1) until end){
            var d = perpendicularDistance(
                PointList[i].toVector(),
                PointList[0].toVector(),
                PointList[end].toVector()
            )
            if (d > dmax){
                index = i
                dmax = d
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon){
            // Recursive call
            val recResult1 = simplifyRange(PointList, epsilon, 0, index)
            result.addAll(recResult1)

            //Remove final point in list (will be added on the recursive iteration on the other part of the range).
            result.remove(result.last())

            val recResult2 = simplifyRange(PointList, epsilon, index, end)
            result.addAll(recResult2)
        }
        else{
            result.add(0)
            result.add(end)
        }
        var simplifiedPoints = ArrayList<LatLng>()
        for (i in result){
            simplifiedPoints.add(PointList[i])
        }
        return simplifiedPoints
    }
}
