/*
 * Drives an NTRIP correction-stream panel in a sidebar. onViewCreated binds to
 * GnssConnectionService for a local handle, fills the inputs from preferences, and registers this
 * fragment with GnssConnectionService and NtripSettings. The Connect button saves the inputs and
 * hands them to the service, and a separate button fetches a source table so a mountpoint can be
 * picked. Listener callbacks update the button, data rate and antenna text through runOnUiThread.
 * onDestroyView unregisters both listeners and empties the view cache, and onDestroy unbinds the
 * service.
 */
package app.gnss.recording

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import app.gnss.GnssStatusListener
import app.gnss.NtripClient
import app.gnss.NtripSettings
import app.util.ViewIds
import app.util.getPreferences
import com.google.android.material.textfield.TextInputEditText
import kotlin.math.roundToInt
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.GnssConnectionService

class NtripFragment : SidebarFragment(), GnssStatusListener, NtripSettings.NtripSettingsListener {
    /**
     * Stays null until the bind completes and again after a disconnect, so calls made through it
     * with ?. are skipped in those windows.
     */
    private var gnssService: GnssConnectionService? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast to LocalBinder only holds when the service runs in the same process as this
            // fragment.
            gnssService = (service as GnssConnectionService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            gnssService = null
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ntrip, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindGnssService()
    }

    /**
     * Listeners are removed before the views go away, and the cache is cleared so that a recreated
     * view hierarchy never gets widgets from the destroyed one.
     */
    override fun onDestroyView() {
        GnssConnectionService.removeOtherListener(this)
        NtripSettings.removeListener(this)
        super.onDestroyView()
        clearViews()
    }
    /**
     * Start of the current rate-measuring interval; the first interval is counted from the moment
     * the fragment is constructed.
     */
    private var lastTimeMillis = System.currentTimeMillis()
    /**
     * Zero means no byte count has been seen yet, and onBytesReceived uses it to skip the first
     * display.
     */
    private var lastBytes = 0L
    /**
     * Held in a field so each fetch reuses the same callback instance.
     */
    private val mountpointCallback: (ArrayList<String>) -> Unit = MountpointCallback()

    fun bindGnssService() {
        val intent = Intent(activity, GnssConnectionService::class.java)
        requireActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindGnssService()

        // The base PCO checkbox is shown only when the connected instrument's model name is one of
        // NtripSettings.receiverNames; with no instrument there is no name to match and it stays
        // hidden.
        if (NtripSettings.receiverNames
                .contains(GnssConnectionService.instrument?.model?.name)
        ) {
            findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.visibility = View.VISIBLE
        } else {
            findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.visibility = View.GONE
        }
        // loadPreferences further down overwrites this with the saved NtripBasePco value.
        findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.isChecked = NtripSettings.isEnabled
        NtripSettings.addListener(this)
        // Find the Maximize Button
        val maximizeButton = findViewById<ImageButton>(ViewIds.maximizeButton)!!
        maximizeButton.setOnClickListener {
            listener?.onSecondaryAction()
            updateMaximizeIcon(maximizeButton)
        }
        updateMaximizeIcon(maximizeButton)
        val closeButton = findViewById<ImageButton>(ViewIds.closeButton)!!
        closeButton.setOnClickListener {
            listener!!.onPrimaryAction()
        }
        findViewById<Button>(ViewIds.connectButton)?.apply {
            setText(
                if (GnssConnectionService.ntripClient?.isSocketConnected() == true) "Disconnect" else "Connect"
            )
        }
        // setConnectedState replaces the button text set just above with string resources and also
        // locks or unlocks the inputs.
        setConnectedState(GnssConnectionService.ntripClient?.isSocketConnected() == true)
        loadPreferences()
        // toInt throws on an empty or non-numeric port, and the catch turns that into the "Invalid
        // Address/Port." toast.
        findViewById<ImageButton>(ViewIds.fetchMountpointsButton)!!.setOnClickListener {
            try {
                var Server = findViewById<TextInputEditText>(ViewIds.ntripAddressInput)!!.text.toString()
                val Port = findViewById<TextInputEditText>(ViewIds.ntripPortInput)!!.text.toString().toInt()
                var Counter = 0
                for (element in Server) {
                    if (element==',') Counter++
                }
                if (Counter == 3) Server = Server.replace(',', '.')

                Toast.makeText(context, "Getting Mountpoints", Toast.LENGTH_SHORT).show()
                // The fetched mountpoint names are delivered to mountpointCallback, which shows
                // the picker.
                NtripClient.SourceTableFetcher(Server, Port, mountpointCallback).execute()
            } catch (e: Exception) {
                Toast.makeText(context, "Invalid Address/Port.", Toast.LENGTH_SHORT).show()
            }
        }
        GnssConnectionService.addOtherListener(this)
        findViewById<Button>(ViewIds.connectButton)!!.setOnClickListener {
            // Inputs are saved before anything is validated, so even an unparsable port is stored.
            savePreferences()
            NtripSettings.setSendGga(NtripSettings.isSendGga())
            // The button text changes at once here; onNtripDisconnected sets it again when the
            // service reports the disconnect.
            if (GnssConnectionService.isNtripConnected()) {
                gnssService?.disconnectNtrip()
                findViewById<Button>(ViewIds.connectButton)?.setText(R.string.connect)
            } else {
                // Same three-comma normalisation as the mountpoint fetch above.
                var Server = findViewById<TextInputEditText>(ViewIds.ntripAddressInput)?.text.toString()
                var Counter = 0
                for (element in Server) {
                    if (element==',') Counter++
                }
                if (Counter == 3) Server = Server.replace(',', '.')
                // The PCO choice goes into NtripSettings before the connect call, so it is in
                // place when the session starts.
                NtripSettings.setEnabled(findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.isChecked)

                gnssService?.connectNtrip(
                    Server,
                    findViewById<TextInputEditText>(ViewIds.ntripPortInput)?.text.toString().toIntOrNull() ?: run {
                        Toast.makeText(context, "Invalid Address/Port.", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    },
                    findViewById<TextInputEditText>(ViewIds.ntripMountpointInput)?.text.toString(),
                    findViewById<TextInputEditText>(ViewIds.ntripUserInput)?.text.toString(),
                    findViewById<TextInputEditText>(ViewIds.ntripPasswordInput)?.text.toString(),
                    findViewById<CheckBox>(ViewIds.sendGgaCheckBox)?.isChecked ?: false
                )
            }
        }
    }

    /**
     * Keys mirror savePreferences; a missing key yields an empty field or an unchecked box.
     */
    fun loadPreferences() {
        findViewById<TextInputEditText>(ViewIds.ntripAddressInput)!!.setText(
            getPreferences().getString("NtripAddress", "")
        )
        findViewById<TextInputEditText>(ViewIds.ntripPortInput)!!.setText(
            getPreferences().getString("NtripPort", "")
        )
        findViewById<TextInputEditText>(ViewIds.ntripMountpointInput)!!.setText(
            getPreferences().getString("NtripMp", "")
        )
        findViewById<TextInputEditText>(ViewIds.ntripUserInput)!!.setText(
            getPreferences().getString("NtripUser", "")
        )
        findViewById<TextInputEditText>(ViewIds.ntripPasswordInput)!!.setText(
            getPreferences().getString("NtripPwd", "")
        )
        findViewById<CheckBox>(ViewIds.sendGgaCheckBox)!!.setChecked(
            getPreferences().getBoolean("NtripSendGGA", false)
        )
        findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.setChecked(
            getPreferences().getBoolean("NtripBasePco", false)
        )
    }

    /**
     * Every value gets its own edit().apply(); each one is written asynchronously by
     * SharedPreferences.
     */
    fun savePreferences() {
        getPreferences().edit().putString(
            "NtripAddress", findViewById<TextInputEditText>(ViewIds.ntripAddressInput)?.text.toString()
        ).apply()
        getPreferences().edit().putString(
            "NtripPort", findViewById<TextInputEditText>(ViewIds.ntripPortInput)?.text.toString()
        ).apply()
        getPreferences().edit().putString(
            "NtripMp", findViewById<TextInputEditText>(ViewIds.ntripMountpointInput)?.text.toString()
        ).apply()
        getPreferences().edit().putString(
            "NtripUser", findViewById<TextInputEditText>(ViewIds.ntripUserInput)?.text.toString()
        ).apply()
        getPreferences().edit().putString(
            "NtripPwd", findViewById<TextInputEditText>(ViewIds.ntripPasswordInput)?.text.toString()
        ).apply()
        getPreferences().edit().putBoolean(
            "NtripSendGGA", findViewById<CheckBox>(ViewIds.sendGgaCheckBox)?.isChecked ?: false
        ).apply()
        getPreferences().edit().putBoolean(
            "NtripBasePco", findViewById<CheckBox>(ViewIds.basePcoCheckBox)?.isChecked ?: false
        ).apply()
    }
    @SuppressLint("SetTextI18n")
    override fun onBytesReceived(totalBytes: Long) {
        val currentTimeMillis = System.currentTimeMillis()
        val timeDiffSeconds = (currentTimeMillis - lastTimeMillis) / 1000.0

        // Update only if more than half a second has passed
        if (timeDiffSeconds > 0.5) {
            val bytesThisInterval = totalBytes - lastBytes
            // If the total drops below the previous count, the negative rate is clamped to 0.
            val rate = maxOf(bytesThisInterval / timeDiffSeconds, 0.0)

            // Skip the UI update while there is no previous byte count
            if(lastBytes!=0L)activity?.runOnUiThread {
                findViewById<TextView>(ViewIds.dataRateText)!!.text = "${rate.roundToInt()} B/s"
            }
            // The baseline moves even when the display was skipped, so the next rate is measured
            // from this sample.
            lastTimeMillis = currentTimeMillis
            lastBytes = totalBytes
        }
    }

    override fun onNtripConnected() {
        activity?.runOnUiThread {
            findViewById<Button>(ViewIds.connectButton)?.text = getString(R.string.disconnect)
            findViewById<TextView>(ViewIds.dataRateText)?.text = "0 B/s"  // Always show 0 B/s when connected
            // The button and inputs follow the client's socket state at the time of the callback
            // rather than assuming a live connection.
            setConnectedState(GnssConnectionService.ntripClient?.isSocketConnected() == true)
        }
    }

    override fun onNtripDisconnected() {
        activity?.runOnUiThread {
            findViewById<Button>(ViewIds.connectButton)?.text = getString(R.string.connect)
            findViewById<TextView>(ViewIds.dataRateText)?.setText(R.string.not_connected)
            setConnectedState(false)
        }
    }

    /**
     * Unlike setConnectedState, this writes the antenna text whether or not NtripSettings is
     * enabled or a stream is connected.
     */
    override fun onAntennaChanged() {
        activity?.runOnUiThread {
            findViewById<TextView>(ViewIds.baseAntennaText)!!.text =
                "Base Antenna: " + NtripSettings.currentAntenna.Name + "\ndZ=" + NtripSettings.currentAntenna.U + "mm"
        }
    }

    override fun onError(msg: String) {
        activity?.runOnUiThread {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * While connected, every input and both checkboxes are disabled, so the fields cannot be
     * edited during a session; the antenna line appears only when connected with NtripSettings
     * enabled.
     */
    fun setConnectedState(connected: Boolean) {
        findViewById<Button>(ViewIds.connectButton)!!.setText(if (connected) R.string.disconnect else R.string.connect)
        if (connected) {
            findViewById<TextView>(ViewIds.dataRateText)!!.text = "0 B/s"  // Always start at 0 B/s when connecting
        } else {
            findViewById<TextView>(ViewIds.dataRateText)!!.setText(R.string.not_connected)
        }
        findViewById<TextInputEditText>(ViewIds.ntripAddressInput)!!.isEnabled = !connected
        findViewById<TextInputEditText>(ViewIds.ntripPortInput)!!.isEnabled = !connected
        findViewById<TextInputEditText>(ViewIds.ntripMountpointInput)!!.isEnabled = !connected
        findViewById<TextInputEditText>(ViewIds.ntripUserInput)!!.isEnabled = !connected
        findViewById<TextInputEditText>(ViewIds.ntripPasswordInput)!!.isEnabled = !connected
        findViewById<CheckBox>(ViewIds.sendGgaCheckBox)!!.isEnabled = !connected
        findViewById<CheckBox>(ViewIds.basePcoCheckBox)!!.isEnabled = !connected
        if (connected && NtripSettings.isEnabled) {
            findViewById<TextView>(ViewIds.baseAntennaText)!!.text =
                "Base Antenna: " + NtripSettings.currentAntenna.Name + "\ndZ=" + NtripSettings.currentAntenna.U + "mm"
        } else {
            findViewById<TextView>(ViewIds.baseAntennaText)!!.text = ""
        }
    }

    /**
     * An empty list only shows a toast; otherwise a dialog lists the names, and tapping one writes
     * it into the mountpoint field.
     */
    private inner class MountpointCallback : (ArrayList<String>) -> Unit {
        override fun invoke(p1: ArrayList<String>) {
            if (p1.size == 0) {
                Toast.makeText(context, "No mountpoints found!", Toast.LENGTH_SHORT).show()
            } else {
                // The dialog handler indexes this same array, so position i matches the name
                // shown.
                val items = p1.toTypedArray<CharSequence>()
                val builder = AlertDialog.Builder(context)
                builder.setItems(items) { _: DialogInterface, i: Int ->
                    findViewById<TextInputEditText>(ViewIds.ntripMountpointInput)!!.setText(items[i])
                }
                builder.create().show()
            }
        }
    }

    fun unbindGnssService() {
        requireActivity().unbindService(serviceConnection)
    }

    /**
     * Lazily filled cache from view id to widget; only lookups that find a view are stored, and
     * while the fragment has no view, lookups return null and store nothing.
     */
    val views = mutableMapOf<Int, View>()
    /**
     * The cast is unchecked, so asking for the wrong widget type surfaces as a ClassCastException
     * where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(id: Int): T? =
        (views[id] ?: view?.findViewById<View>(id)?.also { views[id] = it }) as T?
    override fun clearViews() {
        // Called from onDestroyView so the next view hierarchy starts with an empty cache.
        views.clear()
    }
}
