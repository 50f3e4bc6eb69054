/*
 * Callbacks for a layer's point locations, a count, and an end signal.
 */
package export.visitor

import app.gnss.GnssPoint

interface LayerVisitor {
    fun visitLocation(loc: GnssPoint)
    fun visitCount(n: Int)
    fun visitEnd()
}
