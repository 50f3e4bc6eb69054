/*
 * Base class for the map sidebar panels. On attach it requires the hosting activity to act as
 * their PanelActionListener, and it sets the maximize button's icon from the current width of the
 * sidebar container in MapsActivity.
 */
package app.gnss.recording

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.util.ViewIds
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

open class SidebarFragment : Fragment() {

    protected var listener: PanelActionListener? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attachment fails with a ClassCastException when the activity does not implement the
        // listener interface.
        listener = try {
            activity as PanelActionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ISidebarListener")
        }
    }

    fun updateMaximizeIcon(btnMaximize: ImageButton)
    {
        // if the panel is not in full screen mode show the maximize icon
        val mapsActivity = activity as MapsActivity
        val params = (mapsActivity.findCachedViewById(ViewIds.sidebarContainer) as FrameLayout).layoutParams

        val layoutParams = params as RelativeLayout.LayoutParams

        // A container as wide as its parent counts as full screen and gets the exit icon. Any
        // other width gets the enter icon.
        if (layoutParams.width == FrameLayout.LayoutParams.FILL_PARENT) {
            // full screen
            btnMaximize.setImageResource(R.drawable.ic_fullscreen_exit_black_36dp)
        } else {
            // not in full screen mode
            btnMaximize.setImageResource(R.drawable.ic_fullscreen_black_36dp)
        }
    }
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    // Clears the cached view lookups
    open fun clearViews() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clearViews dispatches to a subclass override, so each panel's own cache is emptied here.
        clearViews() // Clear the cached views
    }
}
