/*
 * Lets the user pick a paired Bluetooth device or an attached USB serial device as a GNSS
 * receiver, match it with an instrument model and height, and start or stop GnssConnectionService.
 * The mode is fixed by bluetoothMode, which newInstance sets before the view exists. onViewCreated
 * then builds the device list, wires the buttons and registers with GnssConnectionService and
 * NmeaSource, and onDestroyView removes those registrations again. refreshUi is the one place that
 * rebuilds the model spinner and matches selection and enabled state to the service's connection
 * state, so connect and disconnect callbacks, device reloads and dialog saves all call it. The
 * last device, interface, baud rate and raw-recording choice are kept in preferences and restored
 * while not connected.
 */
package app.gnss.recording

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.felhr.deviceids.CH34xIds
import com.felhr.deviceids.CP210xIds
import com.felhr.deviceids.FTDISioIds
import com.felhr.deviceids.PL2303Ids
import com.felhr.usbserial.UsbSerialDevice
import com.google.android.material.navigation.NavigationView

import app.dialog.InstrumentDialog
import app.layers.DeviceListAdapter
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.getPreferences
import app.gnss.BluetoothConnection
import app.gnss.BluetoothInstrumentConnection
import app.gnss.ClassicBluetoothConnection
import app.gnss.FixType
import app.gnss.GnssDataListener
import app.gnss.GnssPoint
import app.gnss.InstrumentModel
import app.gnss.InstrumentModels
import app.gnss.InstrumentPreferences
import app.gnss.LocationListener
import app.gnss.LocationSource2
import app.gnss.NmeaSource
import app.gnss.UsbDeviceInterface
import app.gnss.UsbInstrumentConnection

import java.text.SimpleDateFormat

import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.GnssConnectionService

/**
 * Implements GnssDataListener and LocationListener so that service connection events and
 * NmeaSource position updates reach this fragment. Both registrations made in onViewCreated must
 * be undone in onDestroyView, or the sources keep calling into a view that no longer exists.
 */
class GnssConnectionFragment : SidebarFragment(), GnssDataListener, LocationListener {

    /**
     * Replaced, not updated, by reloadDevices, so any selection is lost and has to be restored by
     * refreshUi. It must be assigned before refreshUi runs, because refreshUi reads it without a
     * check.
     */
    lateinit var deviceAdapter: DeviceListAdapter
    /**
     * Recreated on every refreshUi call from InstrumentModels.all, so spinner positions equal the
     * list indexes that getSelectedModel uses.
     */
    lateinit var modelAdapter: ArrayAdapter<InstrumentModel>

    /**
     * True selects Bluetooth and false selects USB for the whole life of the view. onViewCreated,
     * refreshUi, reloadDevices and onDestroyView all read it, so it must be set before the view is
     * created, as newInstance does.
     */
    var bluetoothMode = true

    /**
     * Shown in the position label right after a manual disconnect.
     */
    private var placeholderText = "Latitude:\nLongitude:\nElevation:\nFix Type:"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gnss_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loaded first, because the device click handler and refreshUi look up each device's saved
        // model through InstrumentPreferences.modelFor.
        InstrumentPreferences.load()

        requireView().findViewById<android.widget.ImageButton>(ViewIds.btnPrimaryAction).setOnClickListener {
            listener?.onPrimaryAction()
        }
        requireView().findViewById<android.widget.ImageButton>(ViewIds.btnMaximize).setOnClickListener {
            if (listener != null) {
                listener?.onSecondaryAction()
            }
            // The icon is updated after the action, and once more during setup, so it shows the
            // state the listener left.
            updateMaximizeIcon(requireView().findViewById(ViewIds.btnMaximize))
        }

        updateMaximizeIcon(requireView().findViewById(ViewIds.btnMaximize))

        val baudSpinner = requireView().findViewById<Spinner>(ViewIds.spnBaudRate)
        // The baud rate only applies to USB serial links, so its spinner and label are hidden in
        // Bluetooth mode.
        baudSpinner.visibility = if (bluetoothMode) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.lblBaudRate)
            .visibility = if (bluetoothMode) View.GONE else View.VISIBLE
        if (bluetoothMode) {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // If Bluetooth is off, the activity is asked to enable it, but the bonded list is read
            // right away without waiting for that request.
            if (!mBluetoothAdapter.isEnabled) {
                (activity as MapsActivity).enableBluetooth()
            }
            deviceAdapter =
                DeviceListAdapter(requireContext(), getBondedBluetoothDevices())
        } else {
            deviceAdapter = DeviceListAdapter(requireContext(), getUsbDevices())
            // Restores the last baud rate, or 115200 when none was saved. indexOf gives -1 when
            // the saved value is not in the baud_rate array.
            val baud = getPreferences().getInt("BaudRate", 115200)
            baudSpinner.setSelection(
                resources.getStringArray(R.array.baud_rate).indexOf(baud.toString())
            )

            // The receiver is registered only in USB mode, matching the unregister that
            // onDestroyView guards with the same flag. Only the attach and detach actions lead to
            // a reload.
            val filter = IntentFilter("com.android.example.USB_PERMISSION").apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction("permission")
                addAction("com.android.example.USB_PERMISSION")
            }
            // From Tiramisu the export flag is passed. RECEIVER_NOT_EXPORTED keeps other apps from
            // sending to this receiver, while system USB broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                requireContext().registerReceiver(usbReceiver, filter)
            }
        }

        requireView().findViewById<ListView?>(ViewIds.lstDevices)?.adapter = deviceAdapter
        requireView().findViewById<ListView?>(ViewIds.lstDevices)
            ?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                deviceAdapter.selectPosition(position)
                // Picking a device preselects the model last saved for that device name. The loop
                // keeps the last matching index and falls back to 0 when nothing matches. Example:
                // if "Rover" was saved with the third model, modelIdx ends as 2.
                val modelName = InstrumentPreferences.modelFor(deviceAdapter.getSelectedName())
                var modelIdx = 0
                for (model in InstrumentModels.all) {
                    if (model.name == modelName) modelIdx = InstrumentModels.all.indexOf(model)
                }
                requireView().findViewById<Spinner?>(ViewIds.spnInstrumentModel)?.setSelection(modelIdx)
            }

        // Refresh
        requireView().findViewById<ImageButton>(ViewIds.btnRefresh).setOnClickListener {
            // Rebuilds the list from the devices bonded or attached now; see reloadDevices.
            reloadDevices()
        }

        // Add new model
        requireView().findViewById<ImageButton>(ViewIds.btnAddModel).setOnClickListener {
            val dialog = InstrumentDialog()
            dialog.setListener(object : InstrumentDialog.InstrumentListener {
                override fun onModelSaved() {
                    // The dialog may add a model, so the spinner is rebuilt from
                    // InstrumentModels.all when it saves.
                    refreshUi()
                }
            })
            dialog.show(parentFragmentManager, "")
        }

        // Must come after deviceAdapter is created, because refreshUi selects items in that
        // adapter.
        refreshUi()
        // Matched by the removeListener calls in onDestroyView.
        GnssConnectionService.addListener(this)
        NmeaSource.addListener(this)

        // Connect or disconnect
        requireView().findViewById<Button>(ViewIds.btnConnect).setOnClickListener {
            // The button toggles. While the service reports a live connection it disconnects;
            // otherwise it connects in the current mode.
            if (GnssConnectionService.isGnssConnected) {
                // Disconnect
                (activity as MapsActivity).findViewById<NavigationView>(ViewIds.navView).menu.findItem(R.id.nav_gps_ntrip).isVisible =
                    false
                requireActivity().application.stopService(
                    Intent(
                        context, GnssConnectionService::class.java
                    )
                )

                // The button text and the label are reset here directly rather than through a
                // callback.
                requireView().findViewById<Button?>(ViewIds.btnConnect)?.setText(R.string.connect)
                requireView().findViewById<TextView?>(ViewIds.lblPosition)?.text = placeholderText
            } else {
                if (bluetoothMode) {
                    connectBluetooth()
                } else {
                    connectUsb()
                }
            }
        }

        // Edit existing model
        requireView().findViewById<ImageButton>(ViewIds.btnEditModel).setOnClickListener {
            val model = getSelectedModel()
            // Default models are read-only; only user-defined models open in the dialog for
            // editing.
            if (model.isDefault) {
                Toast.makeText(context, "Cannot edit default model", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val dialog = InstrumentDialog()
            dialog.setModel(model)
            dialog.setListener(object : InstrumentDialog.InstrumentListener {
                override fun onModelSaved() {
                    refreshUi()
                }
            })
            dialog.show(parentFragmentManager, "")
        }


        // Update instrument height
        requireView().findViewById<ImageButton>(ViewIds.btnUpdateHeight).setOnClickListener {
            // Height changes go to the live instrument only while connected. Otherwise the field
            // is just read by the next connect.
            if (GnssConnectionService.isGnssConnected) {
                try {
                    val instrumentHeight =
                        "${requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.text}".toDouble()
                    GnssConnectionService.instrument?.height = instrumentHeight

                    Toast.makeText(context, "Instrument height updated", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.setText("0")
                    GnssConnectionService.instrument?.height = 0.0
                }
            }
        }
        // Starts the field at the current instrument's height, or at 0 when there is no
        // instrument.
        if (GnssConnectionService.instrument != null) {
            val ih = GnssConnectionService.instrument?.height.toString()
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.setText(ih)
        } else {
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.setText("0")
        }

    }

    /**
     * Reads the spinner position as an index into InstrumentModels.all. This works because
     * refreshUi builds the spinner from that same list, so the positions line up.
     */
    fun getSelectedModel(): InstrumentModel {
        val models = InstrumentModels.all
        val modelIdx = requireView().findViewById<Spinner>(ViewIds.spnInstrumentModel).selectedItemPosition
        return models.get(modelIdx)
    }

    // Update the UI.
    fun refreshUi() {
        // Callbacks can arrive after the fragment is detached. requireContext would then throw, so
        // the refresh is skipped.
        if (context == null) return

        val gpsModels = if (bluetoothMode) {
            InstrumentModels.all
        } else {
            InstrumentModels.all.filter { !it.usesBLE }
        }

        // Instrument models
        modelAdapter = ArrayAdapter(
            requireContext(),
            androidx.transition.R.layout.support_simple_spinner_dropdown_item,
            InstrumentModels.all
        )
        requireView().findViewById<Spinner?>(ViewIds.spnInstrumentModel)?.adapter = modelAdapter

        // Record Raw GPS
        val recordGpsRawCb = requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw)
        // Restores the checkbox from the RecordGpsRaw value that connectBluetooth and connectUsb
        // save.
        recordGpsRawCb.isChecked = getPreferences().getBoolean("RecordGpsRaw", false)

        if (GnssConnectionService.isGnssConnected) {
            // Connected
            var modelIdx = 0
            // Finds the spinner index of the connected instrument's model. The last match wins,
            // and the index stays 0 if nothing matches.
            for (model in InstrumentModels.all) {
                if (model.name == GnssConnectionService.instrument?.model?.name) modelIdx =
                    InstrumentModels.all.indexOf(model)
            }

            // The connection type decides how the active device is found in the list. A
            // Bluetooth connection seen from the USB panel selects no device.
            if (bluetoothMode && GnssConnectionService.instrument?.connection is BluetoothConnection) {
                // Selected device
                val btGps =
                    GnssConnectionService.instrument?.connection as BluetoothConnection
                // Bluetooth entries are looked up with interface 0. A device with a null name is
                // searched for as the empty string.
                val name = btGps.device.name ?: ""

                deviceAdapter.selectPosition(deviceAdapter.findPosition(name, 0))
            } else if (GnssConnectionService.instrument?.connection is UsbInstrumentConnection) {
                // USB
                val btGps =
                    GnssConnectionService.instrument?.connection as UsbInstrumentConnection
                // USB entries are matched on both name and interface index, because getUsbDevices
                // can list one device once for each matching interface.
                deviceAdapter.selectPosition(
                    deviceAdapter.findPosition(
                        btGps.name,
                        btGps.device.interfaceIndex
                    ))
            }

            requireView().findViewById<Spinner?>(ViewIds.spnInstrumentModel)?.setSelection(modelIdx)
            requireView().findViewById<Button>(ViewIds.btnConnect).setText(R.string.disconnect)

            // Disable connecting
            requireView().findViewById<ListView>(ViewIds.lstDevices).setEnabled(false) // List
            requireView().findViewById<Spinner>(ViewIds.spnInstrumentModel).setEnabled(false) // Instrument models
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate).setEnabled(false) // Baud rates
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).setEnabled(false) // Record Raw GPS
        } else {
            // Not connected
            requireView().findViewById<TextView?>(ViewIds.lblPosition)?.text = ""

            // Find the last paired instrument to auto-select it.
            val pKeyName = if (bluetoothMode) "LastBtGps" else "LastUsbGps"
            // Restores the last connected device from "LastBtGps" or "LastUsbGps", plus the saved
            // interface index for USB (0 for Bluetooth). A blank or missing name leaves the
            // selection unchanged.
            val lastGpsName = getPreferences().getString(pKeyName, "")
            val pKeyInterface = if (bluetoothMode) 0 else getPreferences().getInt(
                "LastUsbGpsInterface", 0
            )
            if (!lastGpsName.isNullOrBlank()) {
                deviceAdapter.selectPosition(
                    deviceAdapter.findPosition(lastGpsName, pKeyInterface))
            }

            // Find the last-selected model
            var modelIdx = 0
            // Looks up the saved model for the selected device. Any exception leaves modelIdx at
            // the value it had reached, 0 by default.
            try {
                for (model in InstrumentModels.all) {
                    val prevModel = InstrumentPreferences.modelFor(deviceAdapter.getSelectedName())
                    if (model.name == prevModel) modelIdx = InstrumentModels.all.indexOf(model)
                }
            } catch (ex: Exception) {
            }

            requireView().findViewById<Spinner?>(ViewIds.spnInstrumentModel)?.setSelection(modelIdx)
            requireView().findViewById<Button>(ViewIds.btnConnect).setText(R.string.connect)

            // Enable connecting
            requireView().findViewById<ListView>(ViewIds.lstDevices).setEnabled(true) // List
            requireView().findViewById<Spinner>(ViewIds.spnInstrumentModel).setEnabled(true) // Instrument models
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate).setEnabled(true) // Baud rates
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).setEnabled(true) // Record Raw GPS
        }
    }

    /**
     * Turns the current UI state into a Bluetooth connection. It saves preferences, checks the
     * selection and SSAGE compatibility, reads the height and picks a raw log name, then calls
     * GnssConnectionService.connect before starting the service. Every early return comes before
     * connect, so on those paths no service is started.
     */
    fun connectBluetooth() {
        // Save prefs
        getPreferences().edit().putBoolean(
            "RecordGpsRaw",
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isChecked
        ).apply()

        // Get the selected device
        val bleDevice = deviceAdapter.getSelectedItem() as BluetoothDevice? ?: run {
            // With no device selected, the method stops after a toast, but the RecordGpsRaw value
            // saved just above stays saved.
            Toast.makeText(context, R.string.no_device_selected, Toast.LENGTH_SHORT).show()
            return
        }

        val selectedModel = getSelectedModel()
        val modelNameSelected = selectedModel.name
        val modelBLESelected = selectedModel.usesBLE

        val bleDeviceName = bleDevice.name ?: ""
        // The name is stored as the last Bluetooth receiver before the compatibility check, so a
        // device that is then rejected is still the one preselected next time.
        getPreferences().edit().putString("LastBtGps", bleDeviceName).apply()

        // Check receiver compatibility for SSAGE.
        if (modelNameSelected == "SSAGE" && !bleDeviceName.startsWith("SSAGE")) {
            // The SSAGE model is only accepted with a device whose name starts with "SSAGE". A
            // device named "Rover1" with that model stops here.
            Toast.makeText(requireActivity(), "Incompatible Receiver!", Toast.LENGTH_SHORT).show()
            return
        }

        // Save the selected model
        InstrumentPreferences.saveSelection(deviceAdapter.getSelectedName(), modelNameSelected)

        // Get the instrument height
        var instrumentHeight = 0.0
        // If parsing fails, the field is reset to "0" and the height stays 0.0, which raises the
        // zero-height toast below. That toast does not stop the connection.
        try {
            instrumentHeight =
                "${requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.text}".toDouble()
        } catch (e: Exception) {
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.setText("0")
            e.printStackTrace()
        }

        if (instrumentHeight == 0.0) {
            Toast.makeText(requireContext(), "Instrument height is zero!", Toast.LENGTH_SHORT).show()
        }
        // Besides being passed to connect, the height is set as NmeaSource.seaLevelOffset.
        NmeaSource.seaLevelOffset = instrumentHeight

        // Choose the raw data log file, if recording is enabled
        val formatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        // The file name is the local time in this pattern plus an extension chosen by model name:
        // ".sbf" for the two names in the first branch, ".ubx" for the six in the second, ".log"
        // otherwise. With recording off the name is the empty string. Example: model "u-blox" at
        // 14:05:09 gives a name ending "_14_05_09.ubx".
        val date = formatter.format(System.currentTimeMillis())
        val recordFile = if (requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isChecked) {
            when (modelNameSelected) {
                "Septentrio", "Pentax G3100-R1/R2" -> "$date.sbf"
                "SW Maps GNSS", "u-blox RTK", "u-blox RTK (Bluetooth LE)", "u-blox", "SSAGE", "SparkFun RTK Surveyor" -> "$date.ubx"
                else -> "$date.log"
            }
        } else ""

        // Create the Bluetooth connection
        val connection: BluetoothConnection =
            if (modelBLESelected) {
                // A model whose usesBLE flag is set gets ClassicBluetoothConnection; any other
                // model gets BluetoothInstrumentConnection. Below KitKat, a usesBLE model is
                // refused with a toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(
                        context,
                        "Bluetooth LE not supported on this device.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                ClassicBluetoothConnection(bleDevice)
            } else {
                BluetoothInstrumentConnection(bleDevice)
            }

        // connect receives the model, connection, height and file name first; only then is the
        // service started. From Android O it is started as a foreground service.
        GnssConnectionService.connect(
            type = selectedModel,
            connection = connection,
            instrumentHeight,
            recordFile
        )
        val serviceIntent = Intent(context, GnssConnectionService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(serviceIntent)
        } else {
            requireContext().startService(serviceIntent)
        }

    }

    /**
     * Follows the same steps as connectBluetooth for a USB serial link. In addition, the baud rate
     * is read from the spinner, saved and passed to UsbInstrumentConnection.
     */
    fun connectUsb() {
        // Get the baud rate
        val baudRate =
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate).selectedItem.toString().toInt()

        // Save prefs
        getPreferences().edit().putBoolean(
            "RecordGpsRaw",
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isChecked
        ).apply()
        // Saved before the device check, so the rate is restored next time even when no device was
        // selected.
        getPreferences().edit().putInt("BaudRate", baudRate).apply()

        // Get the selected device
        val deviceItem = deviceAdapter.getSelectedItem() as UsbDeviceInterface? ?: run {
            Toast.makeText(context, R.string.no_device_selected, Toast.LENGTH_SHORT).show()
            return
        }

        val modelNameSelected = getSelectedModel().name
        val deviceName = deviceItem.displayName
        getPreferences().edit().putString("LastUsbGps", deviceName).apply()
        // The name and the interface index are both saved, so refreshUi can reselect the same
        // interface of a device with several interfaces.
        getPreferences().edit().putInt("LastUsbGpsInterface", deviceItem.interfaceIndex).apply()

        // Check receiver compatibility for SSAGE.
        if (modelNameSelected == "SSAGE" && !deviceName.startsWith("SSAGE")) {
            // Same SSAGE name rule as in connectBluetooth. As there, the last-device preferences
            // are written before the check.
            Toast.makeText(requireActivity(), "Incompatible Receiver!", Toast.LENGTH_SHORT).show()
            return
        }

        // Save the selected model
        InstrumentPreferences.saveSelection(
            deviceAdapter.getSelectedName(),
            getSelectedModel().name
        )

        // Get the instrument height
        var instrumentHeight = 0.0
        try {
            instrumentHeight =
                "${requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.text}".toDouble()
        } catch (e: Exception) {
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)?.setText("0")
            e.printStackTrace()
        }

        if (instrumentHeight == 0.0) {
            Toast.makeText(requireContext(), "Instrument height is zero!", Toast.LENGTH_SHORT).show()
        }
        NmeaSource.seaLevelOffset = instrumentHeight

        // Choose the raw data log file, if recording is enabled
        val formatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val date = formatter.format(System.currentTimeMillis())
        val recordFile = if (requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isChecked) {
            when (modelNameSelected) {
                "Septentrio", "Pentax G3100-R1/R2" -> "$date.sbf"
                "SW Maps GNSS", "u-blox RTK", "u-blox RTK (Bluetooth LE)", "u-blox", "SSAGE", "SparkFun RTK Surveyor" -> "$date.ubx"
                else -> "$date.log"
            }
        } else ""

        // Create the USB connection
        val connection = UsbInstrumentConnection(deviceItem, baudRate)

        // getSelectedModel is read again here; it gives the same model as modelNameSelected,
        // because nothing changes the spinner in between.
        GnssConnectionService.connect(
            type = getSelectedModel(),
            connection = connection,
            instrumentHeight,
            recordFile
        )
        val serviceIntent = Intent(context, GnssConnectionService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(serviceIntent)
        } else {
            requireContext().startService(serviceIntent)
        }
    }

    override fun onData(data: ByteArray) {

    }

    override fun onError(ex: Exception) {
        // Listener callbacks may come from another thread, so the toast is posted to the UI
        // thread. With no activity attached, nothing is shown.
        activity?.runOnUiThread { Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show() }
    }

    override fun onPointChanged(point: GnssPoint) {
        // Ignores points unless the position source is the external receiver, so other location
        // updates do not overwrite the label.
        if (NmeaSource.source != LocationSource2.External) return

        activity?.runOnUiThread {
            val sb = StringBuilder()
            // An invalid fix shows only its type. Otherwise the label shows latitude, longitude,
            // elevation formatted by formatLengthWhole, and fix type, one per line.
            if (point.fixType == FixType.Invalid) {
                sb.append("Fix type: ${point.fixType.label()}\n")
            } else {

                val coordinates = UnitFormatter.formatLatLon(point.latitude, point.longitude, false)
                sb.append("Lat: ${coordinates[0]}\n")
                sb.append("Lon: ${coordinates[1]}\n")
                sb.append("Elev: ${UnitFormatter.formatLengthWhole(point.altitude)}\n")
                sb.append("Fix type: ${point.fixType.label()}")
            }
            // Uses view? because the view may be gone by the time the posted block runs.
            view?.findViewById<TextView>(ViewIds.lblPosition)?.text = sb.toString()
        }
    }

    override fun onFileReceived(fileName: String, size: Long) {
    }

    override fun onUiRefresh() {
    }

    /**
     * Sets the disconnect text and lets refreshUi disable the controls and select the active
     * device.
     */
    override fun onConnected() {
        activity?.runOnUiThread {
            view?.findViewById<Button>(ViewIds.btnConnect)?.setText(R.string.disconnect)
            refreshUi()
        }
    }

    override fun onDisconnected() {
        activity?.runOnUiThread {
            refreshUi()
        }
    }

    override fun onDestroyView() {
        // Unregisters only in USB mode, matching registration. A failing unregister is logged
        // rather than thrown.
        if (!bluetoothMode) {
            try {
                requireContext().unregisterReceiver(usbReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Undoes both registrations from onViewCreated before the view is destroyed.
        GnssConnectionService.removeListener(this as GnssDataListener)
        NmeaSource.removeListener(this as LocationListener)
        super.onDestroyView()
    }

    /**
     * Reacts only to USB attach and detach. The other registered actions reach onReceive but
     * change nothing. Reloads lock on the receiver object, so overlapping broadcasts reload one at
     * a time.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action || UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                synchronized(this) {
                    reloadDevices()
                }
            }
        }
    }

    /**
     * Builds a fresh adapter instead of updating the old one, so the old selection is not carried
     * over. refreshUi then reapplies the connected device or the last used one.
     */
    fun reloadDevices() {
        if (bluetoothMode) {
            deviceAdapter =
                DeviceListAdapter(requireContext(), getBondedBluetoothDevices())
        } else {
            deviceAdapter = DeviceListAdapter(requireContext(), getUsbDevices())
        }
        requireView().findViewById<ListView?>(ViewIds.lstDevices)?.adapter = deviceAdapter
        refreshUi()
    }

    companion object {
        /**
         * From KitKat on, bonded devices of type DEVICE_TYPE_UNKNOWN are dropped; on older
         * versions every bonded device is kept.
         */
        fun getBondedBluetoothDevices(): ArrayList<BluetoothDevice> {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val bondedDevices = mBluetoothAdapter.bondedDevices
            return ArrayList(bondedDevices.filter {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    it.type != BluetoothDevice.DEVICE_TYPE_UNKNOWN
                } else {
                    true
                }
            })
        }

        /**
         * Uses the application context, so it can run without a fragment. Devices found in the
         * FTDI, CP210x, PL2303 or CH34x id tables are listed once with interface -1. Other devices
         * that UsbSerialDevice treats as CDC are listed once for each interface of class 10 or
         * 255, with that interface's index. Devices matching none of these are left out. Example:
         * a CDC device whose interfaces 0 and 1 have classes 2 and 10 yields one entry, with index
         * 1.
         */
        fun getUsbDevices(): ArrayList<UsbDeviceInterface> {
            val usbManager: UsbManager =
                App.appContext
                    .getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            val devices = deviceList.values.toList()
            val result = arrayListOf<UsbDeviceInterface>()
            for (device in devices) {
                val deviceVendorId = device.vendorId
                val deviceProductId = device.productId
                if (FTDISioIds.isDeviceSupported(device)) {
                    result.add(UsbDeviceInterface(device, -1))
                } else if (CP210xIds.isDeviceSupported(deviceVendorId, deviceProductId)) {
                    result.add(UsbDeviceInterface(device, -1))
                } else if (PL2303Ids.isDeviceSupported(deviceVendorId, deviceProductId)) {
                    result.add(UsbDeviceInterface(device, -1))
                } else if (CH34xIds.isDeviceSupported(deviceVendorId, deviceProductId)) {
                    result.add(UsbDeviceInterface(device, -1))
                } else if (UsbSerialDevice.isCdcDevice(device)) {
                    // Find the CDC interfaces
                    for (j in 0 until device.interfaceCount) {
                        val intf = device.getInterface(j)
                        if (intf.interfaceClass == 10 || intf.interfaceClass == 255) {
                            result.add(UsbDeviceInterface(device, j))
                        }
                    }
                }
            }

            return result
        }

        /**
         * Sets bluetoothMode on a new fragment before onViewCreated can read it.
         */
        fun newInstance(bluetoothMode: Boolean): GnssConnectionFragment {
            val fragment = GnssConnectionFragment()
            fragment.bluetoothMode = bluetoothMode
            return fragment
        }
    }

}
