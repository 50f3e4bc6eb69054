package geo

/**
 * Class represents bounds
 */
class Bounds {
    /**
     * An empty Bounds starts inverted, with min above max, so the first expandToInclude sets each
     * extent to that point. -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest
     * positive value, not the most negative.
     */
    var minX = Double.MAX_VALUE
        private set
    var minY = Double.MAX_VALUE
        private set
    var maxX = -Double.MAX_VALUE
        private set
    var maxY = -Double.MAX_VALUE
        private set

    /**
     * The two corners may be given in any order. Each axis is sorted separately, so (3,1) and
     * (1,4) give min (1,1) and max (3,4).
     */
    constructor(p1: Vec2, p2: Vec2) {
        if (p1.x > p2.x) {
            minX = p2.x
            maxX = p1.x
        } else {
            minX = p1.x
            maxX = p2.x
        }

        if (p1.y > p2.y) {
            minY = p2.y
            maxY = p1.y
        } else {
            minY = p1.y
            maxY = p2.y
        }


    }

    /**
     * Constructs new bound from single point (0 size bound)
     * @param pt the point
     */
    constructor(pt: Vec2) {
        minX = pt.x
        minY = pt.y
        maxX = pt.x
        maxY = pt.y
    }

    /**
     * Constructs a Bound from its minimum and maximum extents
     *
     * @param min_x the smallest x-value
     * @param min_y the smallest y-value
     * @param max_x the largest x-value
     * @param max_y the largest y-value
     */
    constructor(min_x: Double, min_y: Double, max_x: Double, max_y: Double) {
        // The values are stored as given, so the caller must pass min_x <= max_x and min_y <=
        // max_y.
        minX = min_x
        maxX = max_x
        minY = min_y
        maxY = max_y
    }

    /**
     * Creates bounds that include all arg points
     * @param pts points to be included in bounds
     */
    constructor(vararg pts: Vec2) {
        // With no points the bounds stay inverted. contains then always returns false, and the
        // width and height are negative.
        for (pt in pts) expandToInclude(pt)
    }

    /**
     * Creates bounds that include all points in arg list
     * @param pt1 list of points to include
     */
    constructor(pt1: List<Vec2>) {
        for (pt in pt1) expandToInclude(pt)
    }

    /**
     * Expands bounds to include arg point
     * @param pt the point to include in bounds
     */
    fun expandToInclude(pt: Vec2) {
        minX = kotlin.math.min(pt.x, minX)
        minY = kotlin.math.min(pt.y, minY)

        maxX = kotlin.math.max(pt.x, maxX)
        maxY = kotlin.math.max(pt.y, maxY)
    }

    /**
     * Tests if arg point lies within bounds
     * @param p point to test
     * @return true if p is in bounds (including on boundary), false otherwise
     */
    operator fun contains(p: Vec2): Boolean {
        // Both ends are inclusive, so a point on an edge or corner counts as inside.
        return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY
    }

    /**
     * Test if any part of arg bounds intersects u (vice versa)
     * @param b bounds to test
     * @return true if b intersects u, false otherwise
     */
    fun intersects(b: Bounds): Boolean {
        // The checks are strict, so bounds that only share an edge or corner still intersect.
        return !(minX > b.maxX || b.minX > maxX || minY > b.maxY || b.minY > maxY)
    }

    /**
     * Computes Bounds bottom right point
     * @return bottom right point
     */
    fun getBottomRight(): Vec2 {
        // The y axis grows upward here: the bottom is minY and the top is maxY.
        return Vec2(maxX, minY)
    }

    /**
     * Computes Bounds center point
     * @return center point
     */
    fun getCenter(): Vec2 {
        // For example, (0,0) to (4,2) gives a center of (2,1).
        return Vec2((minX + maxX) / 2, (minY + maxY) / 2)
    }

    fun getHeight(): Double {
        return maxY - minY
    }

    fun getLeft(): Double {
        return minX
    }

    fun getBottom(): Double {
        return minY
    }

    fun getRight(): Double {
        return maxX
    }

    fun getTop(): Double {
        return maxY
    }

    fun getTopLeft(): Vec2 {
        return Vec2(minX, maxY)
    }

    @get:JvmName("widthValue")
    val width: Double
        get() = getWidth()

    @get:JvmName("heightValue")
    val height: Double
        get() = getHeight()

    @get:JvmName("centerValue")
    val center: Vec2
        get() = getCenter()

    fun getWidth(): Double {
        return maxX - minX
    }

    override fun toString(): String {
        return "BOUNDS: $minX,$minY,$maxX,$maxY"
    }
}
