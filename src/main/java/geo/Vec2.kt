package geo

import java.text.DecimalFormat
import kotlin.math.sqrt

/**
 * Represents a 2D vector
 */
data class Vec2(val x: Double = 0.0, val y: Double = 0.0) {

    /**
     * Float and Int values are widened to Double. No rounding happens beyond what the Float
     * already holds.
     */
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())
    constructor(x: Int, y: Int) : this(x.toDouble(), y.toDouble())

    /**
     * Computes dot product of this and v2 vectors
     * @param v2 other vector to compute dot product
     * @return the scalar dot product
     */
    fun dot(v2: Vec2): Double {
        return x * v2.x + y * v2.y
    }

    /**
     * Divides vector by scalar s
     * @param s the scalar value to divide
     * @return the new vector divided by the arg scalar
     */
    operator fun div(s: Double): Vec2 {
        return Vec2(x / s, y / s)
    }

    fun getFloatX(): Float {
        return x.toFloat()
    }

    fun getFloatY(): Float {
        return y.toFloat()
    }

    @get:JvmName("floatXValue")
    val floatX: Float
        get() = getFloatX()

    @get:JvmName("floatYValue")
    val floatY: Float
        get() = getFloatY()

    fun getDoubleX(): Double = x

    fun getDoubleY(): Double = y

    @get:JvmName("doubleXValue")
    val doubleX: Double
        get() = x

    @get:JvmName("doubleYValue")
    val doubleY: Double
        get() = y

    fun length(): Double = length

    fun subtract(v2: Vec2): Vec2 = minus(v2)

    fun multiply(s: Double): Vec2 = times(s)

    fun add(v2: Vec2): Vec2 = plus(v2)

    /**
     * This is computed on every access. For example, (3,4) has length 5.
     */
    val length: Double
        /**
         * Gets the length of vector
         * @return the length of this vector
         */
        get() = sqrt(x * x + y * y)

    /**
     * Normalizes the length of the vector
     * @return the normalized vector
     */
    fun normalize(): Vec2 {
        // A zero vector gives NaN components, because the division is 0/0.
        return div(length)
    }

    /**
     * Subtracts this vector with v2 producing new Vec2
     * @param v2 the right hand side of subtract operation
     * @return the new vector that is this - arg
     */
    operator fun minus(v2: Vec2): Vec2 {
        return Vec2(x - v2.x, y - v2.y)
    }

    /**
     * Adds two vectors together to generate a new vector
     * @param v2 the right hand side vector
     * @return result of addition
     */
    operator fun plus(v2: Vec2): Vec2 {
        return Vec2(x + v2.x, y + v2.y)
    }

    /**
     * Multiplies each component scalar with the arg s
     * @param s the scalar to multiply components of vector by
     * @return the new vector multiplied by the arg scalar
     */
    operator fun times(s: Double): Vec2 {
        return Vec2(x * s, y * s)
    }

    override fun toString(): String {
        // "#.0000" always prints four decimals and drops a leading zero, so 0.5 prints as ".5000"
        // and 2 prints as "2.0000".
        val format = DecimalFormat("#.0000")
        return "(" + format.format(x) + " , " + format.format(y) + ")"
    }

    /**
     * This empty companion lets extension functions be declared on Vec2.Companion.
     */
    companion object
}
