package app.velnonor

import geo.Bounds
import geo.Vec2

/**
 * 3x3 affine transformation matrix for 2D homogenous coordinates
 * | x' | = | m00 m01 m02 | | x |
 * | y' |   | m10 m11 m12 | | y |
 * | w' |   | 0   0   1   | | 1 |
 */
class AffineTransform {
    // A row-major 3x3 matrix: [0:m00 1:m01 2:m02  3:m10 4:m11 5:m12  6:0 7:0 8:1]
    var forward = DoubleArray(9)
        /**
         * Setters are private so forward and inverse can only be replaced together, keeping
         * inverse the inverse of forward.
         */
        private set
    var inverse = DoubleArray(9)
        private set

    init {
        forward[0] = 1.0
        forward[4] = 1.0
        forward[8] = 1.0
        inverse[0] = 1.0
        inverse[4] = 1.0
        inverse[8] = 1.0
    }

    // Returns the given point transformed by the inverse of this transformation matrix.
    fun inverseTransform(pt: Vec2): Vec2 {
        // The bottom row is always 0 0 1, so w stays 1 and no division is needed.
        val tx = inverse[0] * pt.doubleX + inverse[1] * pt.doubleY + inverse[2]
        val ty = inverse[3] * pt.doubleX + inverse[4] * pt.doubleY + inverse[5]
        return Vec2(tx, ty)
    }

    // Returns the given Bounds transformed by this transformation matrix.
    fun transformBounds(b: Bounds): Bounds {
        val minPt = transform(Vec2(b.getLeft(), b.minY))
        // Only two corners are mapped; under rotation or shear the result is not the true
        // enclosing box.
        val maxPt = transform(Vec2(b.maxX, b.getTop()))
        return Bounds(minPt, maxPt)
    }

    // Returns the given point transformed by this transformation matrix.
    fun transform(pt: Vec2): Vec2 {
        val tx = forward[0] * pt.doubleX + forward[1] * pt.doubleY + forward[2]
        val ty = forward[3] * pt.doubleX + forward[4] * pt.doubleY + forward[5]
        return Vec2(tx, ty)
    }

    // Returns the result of this transformation matrix concatenated with the given transformation matrix.
    fun concat(other: AffineTransform): AffineTransform {
        val t = AffineTransform()
        t.forward = multiply(forward, other.forward)
        // The inverse of A*B is inv(B)*inv(A), hence the reversed order.
        t.inverse = multiply(other.inverse, inverse)
        return t
    }

    companion object {
        // Creates a new transformation matrix with the given scale.
        fun scaleUniform(s: Double): AffineTransform {
            return scale(s, s)
        }

        // Creates a new transformation matrix with the given scale.
        fun scale(sx: Double, sy: Double): AffineTransform {
            val t = AffineTransform()
            t.forward[0] = sx
            t.forward[4] = sy
            // A zero scale gives an infinite inverse.
            t.inverse[0] = 1.0 / sx
            t.inverse[4] = 1.0 / sy
            return t
        }

        // Creates a new transformation matrix that scales from the given center.
        fun scaleAbout(centerX: Double, centerY: Double, s: Double): AffineTransform {
            // Read right to left: move the centre to the origin, scale, then move it back, so the
            // centre point stays fixed; e.g. centre (10,0), s 2 maps (11,0) to (12,0).
            return translate(centerX, centerY)
                .concat(scaleUniform(s))
                .concat(translate(-centerX, -centerY))
        }

        // Creates a new transformation matrix with the given translation.
        fun translate(tx: Double, ty: Double): AffineTransform {
            val t = AffineTransform()
            t.forward[2] = tx
            t.forward[5] = ty
            t.inverse[2] = -tx
            t.inverse[5] = -ty
            return t
        }

        // Multiplies two 3x3 row-major matrices. Each matrix is represented as 9-element array in row-major order.
        fun multiply(matA: DoubleArray, matB: DoubleArray): DoubleArray {
            val rtn = DoubleArray(9)
            for (row in 0..2) {
                for (col in 0..2) {
                    // Each entry is written fresh, so the result never depends on prior array
                    // contents.
                    rtn[row * 3 + col] = 0.0
                    for (i in 0..2) {
                        rtn[row * 3 + col] += matA[row * 3 + i] * matB[i * 3 + col]
                    }
                }
            }
            return rtn
        }
    }
}
