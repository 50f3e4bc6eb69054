/*
 * Abstract base fragment whose subclasses handle a GNSS point with optional described data and can
 * be switched active or inactive.
 */
package app.gnss.base

import androidx.fragment.app.Fragment
import app.attributes.Described
import app.gnss.GnssPoint
import app.gnss.recording.AttributeFragment

abstract class PointFragment: Fragment() {

    internal var listener: AttributeFragment? = null

    var title: String = ""

    abstract fun handlePoint(pt: GnssPoint, additionalData: Described?): Boolean

    abstract fun setActive(active: Boolean)
}
