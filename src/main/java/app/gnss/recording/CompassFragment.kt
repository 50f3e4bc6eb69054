/*
 * Shows a compass panel in the sidebar whose hand image rotates to follow bearing updates from the
 * shared CompassManager. onViewCreated starts the manager, registers this fragment as a bearing
 * listener and wires the close and maximize buttons. Each onBearingChanged call animates the hand
 * from the last applied angle and updates the title text. The listener is removed on close and
 * again on detach, and view lookups go through a per-fragment cache that is emptied when the view
 * is destroyed.
 */
package app.gnss.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.gnss.CompassManager
import app.gnss.LocationSource
import app.util.ViewIds
import np.com.softwel.nwash_cu.R

class CompassFragment : SidebarFragment(), LocationSource.BearingListener {

    /**
     * Last rotation applied to the hand, in degrees. It holds the negated bearing, so the next
     * animation starts where the previous one ended.
     */
    private var bearing = 0f
    val compassViewCache: MutableMap<Int, View> = mutableMapOf()

    private fun setBearingText(bearing: Int) {
        (solidView(ViewIds.txtCompassTitle) as TextView?)?.text = getString(R.string.compass_title,
              bearing)
    }

    private fun onCloseClicked(v: View) {

        // Unregisters before handing control to the activity, so no further bearing callbacks
        // reach this panel.
        CompassManager.getInstance().removeBearingListener(this)
        listener?.onPrimaryAction()
    }

    private fun onMaximizeClicked(v: View) {
        listener?.onSecondaryAction()
        updateMaximizeIcon(solidView(ViewIds.btnMaximize) as ImageButton)
    }

    override fun onBearingChanged(bearing: Int) {

        // rotate from the last applied angle to the new one
        val to = -bearing.toFloat()
        val from = this.bearing

        var sideAnim: RotateAnimation?

        sideAnim = RotateAnimation(
            from, to,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )

            // For example, with a stored angle of 0 and a bearing of 90, the hand turns from 0 to
            // -90 degrees about its centre over 250 ms. fillAfter keeps it at -90 after the
            // animation ends instead of snapping back.
            sideAnim.duration = 250
            sideAnim.fillAfter = true

            val imgCompassHand = solidView(ViewIds.imgCompassHand) as ImageView?
            imgCompassHand?.startAnimation(sideAnim)

            this.bearing = to
        activity?.runOnUiThread { setBearingText(bearing) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_compass, container, false)
    }

    override fun onDetach() {
        CompassManager.getInstance().removeBearingListener(this)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CompassManager.getInstance().start()
        CompassManager.getInstance().addBearingListener(this)

        // close
        (solidView(ViewIds.btnClose) as ImageButton).setOnClickListener { v: View ->
            this.onCloseClicked(
                v
            )
        }

        (solidView(ViewIds.btnMaximize) as ImageButton).setOnClickListener { v: View ->
            this.onMaximizeClicked(
                v
            )
        }
        updateMaximizeIcon(solidView(ViewIds.btnMaximize) as ImageButton)
    }

    // Clears the cached view lookups
    override fun clearViews() {
        compassViewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews() // Clear the cached views
    }

    // Looks up a view by id, caching the result
    fun solidView(id: Int): View? {
        var cached = compassViewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id)
            if (cached != null) {
                compassViewCache[id] = cached
            }
        }
        return cached
    }
}
