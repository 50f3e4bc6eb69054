/*
 * Shows a live GNSS status panel with the device supplying positions and, once there is a valid
 * fix, the fix time, coordinates, heights, dilution values, satellite counts, velocities and error
 * estimates. The fragment subscribes to NmeaParser when its view is created and unsubscribes when
 * the view is destroyed. Between those two points, each onUiRefresh callback rebuilds the text
 * from NmeaParser's current values. Point and file callbacks are ignored. The two panel buttons
 * forward to the inherited listener, and the maximize button also refreshes its own icon.
 */
package app.gnss.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.LocationSource2
import app.gnss.NmeaParser
import app.util.UnitFormatter
import app.util.ViewIds
import geoid.GeoidManager
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.GnssConnectionService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class GnssStatusFragment : SidebarFragment(), LocationListener {

    override fun onPointChanged(point: GnssPoint) {
    }

    override fun onFileReceived(fileName: String, size: Long) {
    }

    override fun onUiRefresh() {
        // The text is rebuilt on the UI thread because views may only be changed there; with no
        // attached activity the refresh is dropped.
        activity?.runOnUiThread { updateStatusText() }
    }

    private fun updateStatusText() {
        // The device line is set before the fix check, so it stays current even without a valid
        // fix; the ?. chain skips it when the view or TextView is missing.
        view?.findViewById<TextView>(ViewIds.deviceText)?.apply {
            text = when (NmeaParser.source) {
                LocationSource2.Internal -> if (NmeaParser.isFromNetwork) {
                    getString(R.string.device_internal_network_location)
                } else {
                    getString(R.string.device_internal_gps)
                }
                // An external source needs GnssConnectionService.instrument to be set, otherwise
                // the !! throws; the connection name and address fill the string's two
                // placeholders.
                LocationSource2.External -> getString(
                    R.string.device_external_gps,
                    GnssConnectionService.instrument!!.connection.name,
                    GnssConnectionService.instrument!!.connection.address
                )
                // Another app as source reuses the external-device string, with the same fixed
                // label in both placeholders.
                LocationSource2.ExtApp -> getString(
                    R.string.device_external_gps,
                    "External App",
                    "External App"
                )
            }
        }
        // With an invalid fix only a short notice is shown, and none of the position values are
        // read or formatted.
        if (NmeaParser.fixType == FixType.Invalid) {
            view?.findViewById<TextView>(ViewIds.gnssStatusText)?.setText(R.string.fix_type_invalid)
            return
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = NmeaParser.fixTime
        val dateFormat = SimpleDateFormat.getDateInstance()
        val timeFormat = SimpleDateFormat.getTimeInstance()
        // Both formatters use UTC, so the fixTime epoch milliseconds are shown in UTC whatever the
        // device time zone is.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val utmData = UnitFormatter.formatLatLonUtm(NmeaParser.latitude, NmeaParser.longitude)
        val velocityNorth = NmeaParser.velocityNorth
        val velocityEast = NmeaParser.velocityEast
        val altitudeError = NmeaParser.altitudeError
        val vertHorError = NmeaParser.horizontalSpeed
        val correctedAltitude =
            GeoidManager.getOrthometricHeight(NmeaParser.latitude, NmeaParser.longitude, NmeaParser.adjustedAltitude)
        // The geoid lookup turns the adjusted altitude into an orthometric height; a result of
        // exactly 0.0 falls back to the raw altitude.
        val altitude = if (correctedAltitude == 0.0) NmeaParser.altitude else correctedAltitude
        // A velocity or error of exactly 0.0 shows as N/A rather than a formatted zero; e.g.
        // velocityEast 0.0 gives N/A while 0.4 goes through formatDistance.
        val velocityEastStr =
            if (velocityEast == 0.0) "N/A" else UnitFormatter.formatDistance(velocityEast)
        val velocityNorthStr =
            if (velocityNorth == 0.0) "N/A" else UnitFormatter.formatDistance(velocityNorth)
        val altitudeErrorStr =
            if (altitudeError == 0.0) "N/A" else UnitFormatter.formatDistance(altitudeError)
        val horizontalErrorStr =
            if (vertHorError == 0.0) "N/A" else UnitFormatter.formatDistance(vertHorError)
        // Arguments fill R.string.gnss_status by position, so their order here, including
        // utmData[1] before utmData[0], must match the placeholders in that resource.
        view?.findViewById<TextView>(ViewIds.gnssStatusText)?.text =
            getString(
                R.string.gnss_status,
                dateFormat.format(calendar.time),
                timeFormat.format(calendar.time),
                UnitFormatter.formatCoordinate(NmeaParser.latitude),
                UnitFormatter.formatCoordinate(NmeaParser.longitude),
                utmData[1],
                utmData[0],
                UnitFormatter.formatLengthWhole(NmeaParser.adjustedAltitude),
                UnitFormatter.formatLengthWhole(altitude),
                NmeaParser.fixType,
                UnitFormatter.formatSpeed(NmeaParser.speed),
                NmeaParser.hdop.toString(),
                NmeaParser.vdop.toString(),
                NmeaParser.pdop.toString(),
                NmeaParser.satelliteCount.toString(),
                NmeaParser.activeSatelliteCount.toString(),
                velocityNorthStr,
                velocityEastStr,
                horizontalErrorStr,
                altitudeErrorStr
            )
    }

    private fun handlePrimaryClick(ignored: View) {
        // The listener must be set before this button is pressed; a null listener throws here.
        listener!!.onPrimaryAction()
    }

    private fun handleSecondaryClick(v: View) {
        // The icon is refreshed after the listener acts, so it shows the state that action leaves
        // behind.
        listener?.onSecondaryAction()
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.maximizeButton)!!
        updateMaximizeIcon(maximizeButton)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(ViewIds.primaryButton)!!.setOnClickListener { handlePrimaryClick(it) }
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.maximizeButton)!!
        maximizeButton.setOnClickListener { handleSecondaryClick(it) }

        val location = requireView().findViewById<ImageButton>(ViewIds.maximizeButton)!!
        updateMaximizeIcon(location)

        // Registration waits until the view exists, so refresh callbacks can find the status
        // TextViews.
        NmeaParser.addListener(this)
    }

    override fun onDestroyView() {
        // Unregistering before super stops NmeaParser from calling into a fragment whose view is
        // being torn down.
        NmeaParser.removeListener(this)
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gnss_status, container, false)
    }
}
