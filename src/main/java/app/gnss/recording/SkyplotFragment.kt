/*
 * Shows a satellite skyplot panel in the sidebar and redraws it whenever the NMEA parser reports a
 * new point or a UI refresh. The fragment registers with NmeaParser once its view is created and
 * unregisters on detach. Both callbacks post the redraw to the activity's UI thread. Close and
 * maximize buttons pass control to the activity through the inherited listener.
 */
package app.gnss.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.util.ViewIds
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.Skyplot

class SkyplotFragment : SidebarFragment(), LocationListener {

    val skyplotViewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Both this method and refreshSkyplot ask the Skyplot view to refresh. The nullable cast skips
     * the refresh when the view is not found.
     */
    private fun updateSkyplot() {
        (solidView(ViewIds.skyplot) as Skyplot?)?.refresh()
    }

    private fun refreshSkyplot() {
        (solidView(ViewIds.skyplot) as Skyplot?)?.refresh()
    }

    private fun onMaximizeClicked(v: View) {
        listener?.onSecondaryAction()
        updateMaximizeIcon(solidView(ViewIds.btnMaximize) as ImageButton)
    }

    private fun onBackClicked(v: View) {
        listener!!.onPrimaryAction()
    }

    override fun onPointChanged(point: GnssPoint) {
        // activity is null after detach, in which case the update is dropped.
        activity?.runOnUiThread {
            updateSkyplot()
        }
    }

    override fun onUiRefresh() {
        activity?.runOnUiThread {
            refreshSkyplot()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_skyplot, container, false)
    }

    override fun onDetach() {
        NmeaParser.removeListener(this)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (solidView(ViewIds.btnMaximize) as ImageButton?)!!.setOnClickListener { v: View -> this.onMaximizeClicked(v) }

        updateMaximizeIcon(solidView(ViewIds.btnMaximize) as ImageButton)

        // back
        (solidView(ViewIds.btnClose) as ImageButton?)!!.setOnClickListener { v -> onBackClicked(v) }

        // Registered last, after the buttons are wired, and removed again in onDetach.
        NmeaParser.addListener(this)
    }
    override fun onFileReceived(fileName: String, size: Long) {
        // do nothing fragment takes no action when a file is received
    }

    // Clears the cached view lookups
    override fun clearViews() {
        skyplotViewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // Looks up a view by id, caching the result
    fun solidView(id: Int): View? {
        var cached = skyplotViewCache[id]
        // Only found views are cached, so a missing id is searched again on the next call. The
        // cache is emptied when the view is destroyed, so views from a destroyed layout are not
        // returned.
        if (cached == null) {
            cached = view?.findViewById(id)
            if (cached != null) {
                skyplotViewCache[id] = cached
            }
        }
        return cached
    }
}
