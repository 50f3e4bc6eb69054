/*
 * Shows the live GNSS position in a sidebar, lets the user pick a feature layer, optionally
 * filtered by group, and passes averaged positions to a child recording fragment for that layer.
 * Position updates come from `NmeaParser` through `locationListener`. Each update feeds the shared
 * `locationAverager` and refreshes the coordinate, elevation, fix and accuracy labels.
 * `onViewCreated` wires the buttons, reads the averaging preferences and fills the group and layer
 * spinners in that order. Any layer selection runs `refreshLayerView`, which swaps in a
 * `PointRecordFragment` or `LineRecordFragment`. Line tracking runs in `TrackFeatureService`;
 * while it runs, `disableRecordingControls` locks the layer spinner and `idle` stays true so each
 * new child fragment starts inactive.
 */
package app.gnss.recording

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.attributes.Described
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.dialog.NewLayerDialog
import app.gnss.GnssPoint
import app.gnss.FixType
import app.gnss.LocationAverager
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.gnss.base.LineRecordFragment
import app.gnss.base.PointFragment
import app.gnss.base.PointRecordFragment
import app.layers.LayerListAdapter2
import app.migration.Project
import app.util.AppPreferences
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.getLocationSource
import app.util.getPreferences
import app.util.showFragmentToastMessage

import export.visitor.LayerVisitor

import java.util.ArrayList

import kotlin.math.abs

import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.GnssConnectionService
import np.com.softwel.nwash_cu.tracking.TrackFeatureService

/**
 * Button actions go through `listener` from `SidebarFragment`, and the panel switches cast the
 * host activity to `MapsActivity`. This fragment must therefore be hosted by that activity.
 */
class RecordSidebarFragment : SidebarFragment() {

  /**
   * Gates the tracking button. While false, `onViewCreated` disables and hides `btnTrack`, and
   * `refreshLayerView` keeps it hidden for line and polygon layers.
   */
  private var recordEnabled = false

  /**
   * Returns the adapter used in the layer spinner.
   */
  lateinit var layersAdapter: LayerListAdapter2

  /**
   * Returns the adapter used in the group name spinner.
   */
  lateinit var groupAdapter: ArrayAdapter<String>

  /**
   * Returns the child [PointRecordFragment] or [LineRecordFragment] created
   * to handle user input from this fragment.
   */
  private var layerFragment: PointFragment? = null


  /**
   * Returns the [LocationAverager] used to perform averaging on GNSS positions
   * before they are recorded.
   */
  val locationAverager = LocationAverager()
  /**
   * True while the recording controls are locked, as they are during tracking, and false after
   * `enableRecordingControls`. `refreshLayerView` passes `!idle` to each new child fragment so a
   * layer switch keeps the current active state.
   */
  private var idle = true
  private var sampleCount = 1
  /**
   * Subtitle of the layer that `populateLayerSpinner` should preselect. When empty, the stored
   * `prev_layer` preference is used instead.
   */
  var pendingLayerId = ""
  /**
   * Group name handed to each new `LineRecordFragment`; point layers ignore it.
   */
  var layerGroup = ""
  /**
   * Exact `groupName` that layers must match to appear in the layer spinner; an empty string means
   * all layers.
   */
  var groupFilter = ""


  /**
   * Registered in `onViewCreated` and removed in `onDetach`. UI work is posted with
   * `runOnUiThread`, and each view lookup uses `view?` so an update arriving after the view is
   * gone changes nothing.
   */
  private val locationListener = object : LocationListener {
    override fun onPointChanged(point: GnssPoint) {
      // Every point is offered to the averager, which averages it or takes it alone as the
      // averaging flag says, before the UI branch below decides what to display.
      locationAverager.accept(point)
      activity?.runOnUiThread {
        // Index 0 of the formatted pair is the latitude text and index 1 the longitude. The pair
        // comes from the averaged position, not from the raw point.
        val formattedCoordinate =
          UnitFormatter.formatLatLon(locationAverager.latitude, locationAverager.longitude, false)

        // An invalid fix blanks the position fields and returns early. Because of that return, the
        // averaging label is not refreshed for this update.
        if (point.fixType == FixType.Invalid) {
          view?.findViewById<TextView>(ViewIds.tvLatitude)
            ?.setText(R.string.txt_no_data)
          view?.findViewById<TextView>(ViewIds.tvLongitude)
            ?.setText(R.string.txt_no_data)
          view?.findViewById<TextView>(ViewIds.tvElevation)
            ?.setText(R.string.txt_no_data)

          view?.findViewById<TextView>(ViewIds.tvFixType)
            ?.setText(point.fixType.label)
          // report accuracy level
          view?.findViewById<TextView>(ViewIds.tvAccuracy)
            ?.text = "N/A"

          return@runOnUiThread
        }

        // display  coordinates as text
        view?.findViewById<TextView>(ViewIds.tvLatitude)
          ?.setText(formattedCoordinate[0])
        view?.findViewById<TextView>(ViewIds.tvLongitude)
          ?.setText(formattedCoordinate[1])

        // display altitude with supporting geoid separation as text
        if (point.altitude != 0.0) {
          var elevationText =
            UnitFormatter.formatLengthWhole(locationAverager.altitude)
          val orthometricHeight = locationAverager.geoidHeight
          if (orthometricHeight != 0.0) {
            elevationText += " (" + UnitFormatter.formatLengthWhole(
              orthometricHeight
            ) + ")"
          }
          view?.findViewById<TextView>(ViewIds.tvElevation)
            ?.setText(elevationText)
        } else {
          // no valid elevation sent in
          view?.findViewById<TextView>(ViewIds.tvElevation)
            ?.setText(R.string.txt_no_data)
        }

        view?.findViewById<TextView>(ViewIds.tvFixType)
          ?.setText(point.fixType.label)

        // While averaging is on, the checkbox label carries the averager's current sample count,
        // so the user can see how many fixes the next record will combine.
        if (locationAverager.isEnabled)
          view?.findViewById<CheckBox>(ViewIds.cbAveraging)
            ?.text = resources.getString(
            R.string.averaging_on,
            locationAverager.sampleCount
          )
        else
          view?.findViewById<CheckBox>(ViewIds.cbAveraging)
            ?.setText(R.string.averaging_off)

        // Zero horizontal error shows "N/A". A horizontal error with zero vertical error shows one
        // distance. Both nonzero show "H: <h> V: <v>".
        if (point.horizontalError == 0.0)
          view?.findViewById<TextView>(ViewIds.tvAccuracy)
            ?.text = "N/A"
        else if (point.verticalError == 0.0) {
          view?.findViewById<TextView>(ViewIds.tvAccuracy)
            ?.text = UnitFormatter.formatDistance(point.horizontalError)
        } else {
          view?.findViewById<TextView>(ViewIds.tvAccuracy)
            ?.text =
            "H: " + UnitFormatter.formatDistance(point.horizontalError) + " " + "V: " + UnitFormatter.formatDistance(
              point.verticalError
            )
        }
      }
    }

    // File and refresh callbacks need no handling in this sidebar.
    override fun onFileReceived(filename: String, bytesWritten: Long) {}
    override fun onUiRefresh() {}
  }

  // #region TRACKING
  /**
   * Starts tracking the selected feature of the current line layer.
   */
  private fun startTracking() {

    // Tracking needs a line-type child fragment; point layers return here without starting
    // anything.
    if (layerFragment !is LineRecordFragment) {
      return // this works only for lines
    }
    // A latitude of exactly 0.0 is taken as "no position yet", and tracking does not start.
    if (locationAverager.latitude != 0.0) {
      // The instrument is started only while a GNSS connection is reported. The `!!` assumes
      // `instrument` is set whenever `isGnssConnected` is true.
      if (GnssConnectionService.isGnssConnected) {
        val instrument = GnssConnectionService.instrument
        instrument!!.start()
      }
      // The current average is first recorded as a vertex. Only when `handlePoint` reports success
      // is the selected feature handed to the service. If no feature is selected, the point is
      // still handled but tracking does not start.
      if (layerFragment?.handlePoint(locationAverager.average(), null) == true) {
        val body = (layerFragment as LineRecordFragment).getSelectedFeature()
        if (body != null) {
          TrackFeatureService.setTrack(body)
          val intent = Intent(context, TrackFeatureService::class.java);

          // From Android O on, a background-capable service has to be started with
          // `startForegroundService`.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
          } else {
            requireContext().startService(intent);
          }
          Toast.makeText(context, "Tracking Started", Toast.LENGTH_SHORT).show()
          // Locks the layer spinner, the add-layer button and the averaging controls, and switches
          // the track icon to its stop form while the service runs.
          disableRecordingControls()
        }
      }
    }
  }
  //#endregion

  private fun onPanelClose(view: View) {

    // Closing the panel and `onDismissClick` both report the same primary action to the listener.
    listener?.onPrimaryAction()
  }

  /**
   * The listener toggles the maximized state first, and only then is the icon refreshed so it
   * matches the new state.
   */
  private fun onMaximizeClick(view: View) {
    listener?.onSecondaryAction()
    // Update icon after toggle
    val maximizeBtn = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
    updateMaximizeIcon(maximizeBtn)
  }

  private fun onDismissClick(view: View) {
    listener?.onPrimaryAction()
  }

  /**
   * The choice is persisted under `AVERAGE_LOCATION`, the key `onViewCreated` reads back. The
   * reset button is shown only while averaging is on. Turning averaging off resets the label at
   * once instead of waiting for the next position update.
   */
  private fun onAveragingToggled(button: CompoundButton, checked: Boolean) {
    getPreferences().edit()
      .putBoolean("AVERAGE_LOCATION", checked)
      .apply()
    locationAverager.isEnabled =
      requireView().findViewById<CheckBox>(ViewIds.cbAveraging).isChecked
    if (locationAverager.isEnabled)
      requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility =
        View.VISIBLE
    else {
      requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility =
        View.GONE
      requireView().findViewById<CheckBox>(ViewIds.cbAveraging)
        .setText(R.string.averaging_off)
    }
  }

  /**
   * Wired to `btnAddLayer`: it opens the new-layer dialog with this fragment as its owner.
   */
  private fun showHelpDialog(view: View) {
    NewLayerDialog.factory.create(false, this)
      .show(
        parentFragmentManager,
        null
      )
  }

  /**
   * Records the current average with no extra attribute data.
   */
  private fun recordCurrentPosition(view: View) {
    saveRecordedPoint(null)
  }

  /**
   * Discards the collected samples so averaging starts over from the next position update.
   */
  private fun resetAverager(view: View) {
    locationAverager.reset()
  }

  /**
   * Pushes the selected layer to the location source before opening the draw menu. For non-point
   * layers it also pushes the child fragment's selected feature.
   */
  private fun onLayerMenuClick(view: View) {
    listener?.onPrimaryAction()

    getLocationSource()?.selectLayer(getSelectedLayer())
    if (getSelectedLayer() != null && getSelectedLayer()?.geomType != GeometryType.POINT) {

      // This cast assumes every non-point layer has a LineRecordFragment, which holds for LINE and
      // POLYGON in refreshLayerView; a null selected layer skips this branch.
      getLocationSource()?.selectFeature((layerFragment as LineRecordFragment).getSelectedFeature())
    }
    // The draw menu is opened whether or not a layer is selected.
    getLocationSource()?.DrawMenu?.open(true)
  }

  /**
   * Called when the user presses the tracking button.
   */
  private fun onTrackToggle(view: View) {

    // The service's recording flag, not the `idle` field, decides whether this press stops or
    // starts tracking.
    if (TrackFeatureService.isRecording) { // sth is being recorded
      requireActivity().stopService(Intent(context, TrackFeatureService::class.java))
      enableRecordingControls()

    } else {
      startTracking()
    }
  }

  /**
   * Switches the activity to record mode, then swaps the sidebar bars to the record set.
   */
  private fun openMapsPanel(view: View) {
    val activity = activity as MapsActivity
    activity.showRecordMode()

    //adjust immediately
    val maximizeBtn = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
    updateMaximizeIcon(maximizeBtn)
    showRecordControls()
  }

  /**
   * Mirror of `openMapsPanel`: it returns the activity to main mode and restores the main bar.
   */
  private fun openLayersPanel(view: View) {
    val activity = activity as MapsActivity
    activity.showMainMode()

    //adjust immediately
    val maximizeBtn = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
    updateMaximizeIcon(maximizeBtn)
    showMainControls()
  }


  /**
   * `showMainControls` and `showRecordControls` are mirror images. Each shows one set of views,
   * hides the other set, and moves the `fragment_bg` background onto the bar that stays visible.
   * The add-layer button is hidden for a read-only project here, and always hidden in record mode.
   */
  fun showMainControls() {
    requireView().findViewById<TextView>(ViewIds.tvSidebarTitle)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnMapsPanel)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnClose)
      .visibility = View.VISIBLE
    requireView().findViewById<ScrollView>(ViewIds.svPositionInfo)
      .visibility = View.VISIBLE
    requireView().findViewById<TextView>(ViewIds.tvLayerCaption)
      .visibility = View.VISIBLE
    requireView().findViewById<Spinner>(ViewIds.spLayers)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).visibility = if (Project.current()?.isReadOnly() == true) View.GONE else View.VISIBLE
    // hide everything else
    requireView().findViewById<TextView>(ViewIds.tvRecordTitle)
      .visibility = View.GONE
    requireView().findViewById<TextView>(ViewIds.tvCurrentLayer)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnLayersPanel)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnDone)
      .visibility = View.GONE
    requireView().findViewById<ConstraintLayout>(ViewIds.clRecordBar)
      .setBackgroundColor(Color.TRANSPARENT)
    requireView().findViewById<ConstraintLayout>(ViewIds.clMainBar)
      .setBackgroundColor(
        ContextCompat.getColor(
          requireContext(),
          R.color.fragment_bg
        )
      )
  }

  fun showRecordControls() {
    requireView().findViewById<TextView>(ViewIds.tvSidebarTitle)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnMapsPanel)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnClose)
      .visibility = View.GONE
    requireView().findViewById<ScrollView>(ViewIds.svPositionInfo)
      .visibility = View.GONE
    requireView().findViewById<TextView>(ViewIds.tvLayerCaption)
      .visibility = View.GONE
    requireView().findViewById<Spinner>(ViewIds.spLayers)
      .visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer)
      .visibility = View.GONE
    requireView().findViewById<TextView>(ViewIds.tvRecordTitle)
      .visibility = View.VISIBLE
    requireView().findViewById<TextView>(ViewIds.tvCurrentLayer)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnLayersPanel)
      .visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnDone)
      .visibility = View.VISIBLE
    requireView().findViewById<ConstraintLayout>(ViewIds.clMainBar)
      .setBackgroundColor(Color.TRANSPARENT)
    requireView().findViewById<ConstraintLayout>(ViewIds.clRecordBar)
      .setBackgroundColor(
        ContextCompat.getColor(
          requireContext(),
          R.color.fragment_bg
        )
      )
  }


  /**
   * save the averaged point
   */
  fun saveRecordedPoint(additionalData: Described?) {
    // Lat, lon and altitude all within 0.000001 of zero, together with a time of 0, are read as an
    // averager that has never received a fix. Any one nonzero value lets recording continue.
    if (
      abs(locationAverager.latitude) < 0.000001 &&
      abs(locationAverager.longitude) < 0.000001 &&
      abs(locationAverager.altitude) < 0.000001 &&
      locationAverager.time == 0L
    ) {
      Toast.makeText(
        context,
        getString(R.string.no_position_available), Toast.LENGTH_SHORT
      ).show()
      return
    }
    // A larger `qualityLevel` is treated as worse. For example, with `minFixQuality` 2, a level of
    // 3 is rejected and a level of 2 is accepted.
    if (locationAverager.qualityLevel > AppPreferences.instance.minFixQuality) {
      Toast.makeText(
        context, getString(R.string.position_quality_below_min), Toast.LENGTH_SHORT
      ).show()
      return
    }

    // The averager is reset after every record, even if no child fragment exists or `handlePoint`
    // declines the point, so the next record starts from fresh samples.
    val averagedPoint = locationAverager.average()
    layerFragment?.handlePoint(averagedPoint, additionalData)
    locationAverager.reset()
  }

  /**
   * Restores the controls after tracking ends. The averaging checkbox returns only when averaging
   * is allowed app-wide, and the reset button only when the averager itself is on.
   */
  fun enableRecordingControls() {
    idle = false
    if (isAveragingEnabled) {
      requireView().findViewById<CheckBox>(ViewIds.cbAveraging).visibility = View.VISIBLE
    } else
      requireView().findViewById<CheckBox>(ViewIds.cbAveraging).visibility = View.GONE
    requireView().findViewById<TextView>(ViewIds.tvTrackingStatus).visibility = View.GONE
    requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).isEnabled = true
    requireView().findViewById<ImageButton>(ViewIds.btnTrack).setImageResource(
      R.drawable.record_feature_black_24dp
    )
    if (locationAverager.isEnabled)
      requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.VISIBLE
    else
      requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.GONE
    requireView().findViewById<Spinner>(ViewIds.spLayers).isEnabled = true
    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).isEnabled = true

    layerFragment?.setActive(true)
  }

  /**
   * Called when tracking starts or is already running. It sets `idle` so later layer switches
   * create inactive child fragments, and it locks layer selection.
   */
  fun disableRecordingControls() {
    idle = true
    requireView().findViewById<CheckBox>(ViewIds.cbAveraging).visibility = View.GONE
    requireView().findViewById<TextView>(ViewIds.tvTrackingStatus).visibility = View.VISIBLE
    requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).isEnabled = false
    requireView().findViewById<ImageButton>(ViewIds.btnTrack).setImageResource(R.drawable.stop_record_feature_red_24dp)
    requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.GONE
    layerFragment?.setActive(false)
    requireView().findViewById<Spinner>(ViewIds.spLayers).isEnabled = false
    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).isEnabled = false
  }

  /**
   * Recreates the child [PointRecordFragment] or [LineRecordFragment] used to record
   * points on lines or points layers. This is necessary whenever another layer is
   * selected from the layers spinner. A new child fragment is created and associated
   * to the activity for the duration of user input.
   */
  @SuppressLint("SetTextI18n")
  fun refreshLayerView() {

    // With no selected layer, nothing changes, and the current child fragment and preference stay
    // as they are.
    val geomType = getSelectedLayer()?.geomType ?: return
    when (geomType) {
      GeometryType.POINT -> {
        layerFragment = PointRecordFragment.create(getSelectedLayer()!!.subtitle)
        requireView().findViewById<ImageButton>(ViewIds.btnTrack).visibility =
          View.GONE
      }

      GeometryType.LINE ->  {
        // Line and polygon layers both get a `LineRecordFragment`, which the casts in
        // `startTracking` and `onLayerMenuClick` rely on.
        layerFragment = LineRecordFragment.create(getSelectedLayer()!!.subtitle, layerGroup)
        requireView().findViewById<ImageButton>(ViewIds.btnTrack).visibility =
          if (recordEnabled)
            View.VISIBLE
          else
            View.GONE
      }
      GeometryType.POLYGON ->  {
        layerFragment = LineRecordFragment.create(getSelectedLayer()!!.subtitle, layerGroup)

        requireView().findViewById<ImageButton>(ViewIds.btnTrack).visibility =
          if (recordEnabled)
            View.VISIBLE
          else
            View.GONE
      }
      else -> {}
    }
    // place fragment onto the layout with new data
    requireActivity().supportFragmentManager.beginTransaction()
      .replace(R.id.FragmentContainer, layerFragment!!)
      .commit()

    // remember last active layer
    getPreferences().edit()
      .putString("prev_layer", getSelectedLayer()!!.subtitle)
      .apply()
    // `commit()` only schedules the replacement, so this call reaches the new fragment before the
    // transaction has run.
    layerFragment!!.setActive(!idle)
    // The header reads "Layer: " followed by the layer title, or by nothing when the title is
    // null.
    view?.findViewById<TextView>(ViewIds.tvCurrentLayer)?.setText("Layer: ${getSelectedLayer()?.title.orEmpty()}")
  }

  /**
   * Loads the group names, hides the group row when there is at most one, and installs a listener
   * that refilters the layer spinner.
   */
  fun populateGroupSpinner() {

    //read all available groups
    val groupNames = FeatureLayer.dao.getGroupNames()

    // The size is checked before blank names are removed. For example, ["", "Water"] counts as
    // two, so the spinner shows with the entries [ALL] and Water.
    if (groupNames.size <= 1) {
      requireView().findViewById<Spinner>(ViewIds.spGroups).visibility = View.GONE
      requireView().findViewById<TextView>(ViewIds.tvGroupCaption).visibility = View.GONE
    } else {
      requireView().findViewById<Spinner>(ViewIds.spGroups).visibility = View.VISIBLE
      requireView().findViewById<TextView>(ViewIds.tvGroupCaption).visibility = View.VISIBLE
    }
  //  reusable empty predicate function
    val blankStringPredicate: (String) -> Boolean = { field -> field.isBlank() }
   // remove empty entry
    groupNames.removeAll(blankStringPredicate)
    // Position 0 is always the "[ALL]" entry, which `onItemSelected` maps back to an empty filter.
    groupNames.add(0, "[ALL]")
    groupAdapter = ArrayAdapter(
      requireActivity(),
      android.R.layout.simple_spinner_dropdown_item,
      groupNames
    )
    requireView().findViewById<Spinner>(ViewIds.spGroups)
      .adapter = groupAdapter
    requireView().findViewById<Spinner>(ViewIds.spGroups)
      .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(
        arg0: AdapterView<*>?, arg1: View?,
        pos: Int, id: Long
      ) {
        // Every selection, including position 0, rebuilds the layer adapter through
        // `populateLayerSpinner`.
        if (pos == 0)
          groupFilter = "" //not specific
        else
          groupFilter = groupAdapter.getItem(pos) ?: ""
        populateLayerSpinner()
      }

      override fun onNothingSelected(arg0: AdapterView<*>?) {
        groupFilter = ""
        populateLayerSpinner() // all layers

      }
    }
  }

  /**
   * Reads all existing layer records into the adapter used by the layer spinner.
   */
  fun populateLayerSpinner() {
    // Loads all layers, or only those whose `groupName` equals `groupFilter` exactly.
    val layers: List<FeatureLayer>
    if (groupFilter == "") { // open filter
      layers = FeatureLayer.dao.getAllLayers()
    } else {
      layers = ArrayList<FeatureLayer>()
      for (layer in FeatureLayer.dao.getAllLayers())
        if (layer.groupName == groupFilter)
          layers.add(layer)
    }

    layersAdapter = LayerListAdapter2(
      requireActivity(),
      layers // no filtering here
    )
    requireView().findViewById<Spinner>(ViewIds.spLayers).adapter = layersAdapter
    // `pendingLayerId` takes precedence over the stored `prev_layer`, and it is not cleared here,
    // so it keeps winning on later calls.
    var id: String = pendingLayerId
    if (id == "") { // use previous if not set
      // The `!!` relies on `getString` returning the non-null default when the key is absent.
      id = getPreferences().getString("prev_layer", "")!!
    }
    // find position by id and set it
    val layerCount = layersAdapter.count
    var position = -1
    // Linear search by subtitle, the same value `refreshLayerView` stores as `prev_layer`. For
    // example, with an id "L2" and layers [L1, L2], the position becomes 1.
    for (i in 0 until layerCount) {
      if (layersAdapter.getLayers()[i].subtitle == id) {
        position = i
        break
      }
    }
    // Both branches rebuild the child fragment. Only a found id moves the spinner; otherwise the
    // spinner keeps whatever row it already selects.
    if (id.isEmpty() || position == -1) {// never set or cleared
      // do not call listener if prev_layer is not set
      refreshLayerView()

    } else {
      requireView().findViewById<Spinner>(ViewIds.spLayers)
        .setSelection(position)
      refreshLayerView()
    }
    // The listener is attached after the initial refresh, so later user choices trigger
    // `refreshLayerView`.
    requireView().findViewById<Spinner>(ViewIds.spLayers).onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          arg0: AdapterView<*>?, arg1: View?, arg2: Int, arg3: Long
        ) {
          refreshLayerView()
        }

        override fun onNothingSelected(arg0: AdapterView<*>?) {}
      }
  }

  /**
   * Returns the selected layer or `null` if there is no selection.
   */
  fun getSelectedLayer(): FeatureLayer? {
    // A missing view or an empty selection gives -1 and returns null before `layersAdapter` is
    // read.
    val pos =
      view?.findViewById<Spinner>(ViewIds.spLayers)?.selectedItemPosition ?: -1
    return if (pos >= 0) layersAdapter.getLayers()[pos] else null
  }


  /**
   * App-wide switch, read fresh on every access. It differs from `locationAverager.isEnabled`,
   * which follows the user's checkbox.
   */
  val isAveragingEnabled: Boolean
    get() = AppPreferences.instance.isAveragingEnabled


  /**
   * Handles results sent back to this fragment. Picks the added
   * layer for display in this fragment.
   */
  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Request 10000 with result code 0 is treated as "layer added". The returned `LayerID` is
    // stored as `prev_layer` so the refilled spinner selects it, unless `pendingLayerId` is set.
    if (requestCode == 10000 && resultCode == 0) {
      showFragmentToastMessage(this@RecordSidebarFragment, "Layer Added")

      getPreferences().edit()
        .putString("prev_layer", data?.getStringExtra("LayerID"))
        .apply()
      populateLayerSpinner()
    } else if (requestCode == 10001 && resultCode == 0) {
      // Request 10001 with result 0 closes the sidebar when no layers remain.
      if (FeatureLayer.dao.countAll() == 0) {
        listener?.onPrimaryAction()
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    // `attachToRoot` is false because the fragment manager adds the returned view itself.
    return inflater.inflate(
      R.layout.fragment_record_sidebar,
      container,
      false
    )

  }

  /**
   * Unregisters both callbacks so neither the NMEA parser nor the tracking service keeps calling
   * into this fragment after it detaches.
   */
  override fun onDetach() {
    NmeaParser.removeListener(locationListener)
    TrackFeatureService.setPointListener(null)
    super.onDetach()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<ImageButton>(ViewIds.btnClose)
      .setOnClickListener {
        onPanelClose(
          it
        )
      }

    requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
      .setOnClickListener {
        onMaximizeClick(
          it
        )
      }

    //current icon
    val maximizeBtn = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
    updateMaximizeIcon(maximizeBtn)


    // When averaging is disabled app-wide, the averager is forced off and the checkbox hidden,
    // whatever the stored choice. Otherwise the stored `AVERAGE_LOCATION` value applies,
    // defaulting to off.
    if (!isAveragingEnabled) {
      locationAverager.isEnabled = false
      requireView().findViewById<CheckBox>(ViewIds.cbAveraging).visibility = View.GONE
    } else
      locationAverager.isEnabled =
        getPreferences().getBoolean("AVERAGE_LOCATION", false)

    if (!recordEnabled) {
      requireView().findViewById<ImageButton>(ViewIds.btnTrack).isEnabled = false
      requireView().findViewById<ImageButton>(ViewIds.btnTrack).visibility = View.GONE
    }

    // The checked state is set before the change listener is attached, so this initial value does
    // not run `onAveragingToggled` or rewrite the preference.
    requireView().findViewById<CheckBox>(ViewIds.cbAveraging).isChecked =
      locationAverager.isEnabled

    requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility =
      if (requireView().findViewById<CheckBox>(ViewIds.cbAveraging).isChecked)
        View.VISIBLE
      else
        View.GONE

    requireView().findViewById<CheckBox>(ViewIds.cbAveraging)
      .setOnCheckedChangeListener { button, isChecked -> onAveragingToggled(button, isChecked) }

    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer)
      .visibility = if (Project.current()?.isReadOnly() == true) View.GONE else View.VISIBLE

    requireView().findViewById<ImageButton>(ViewIds.btnAddLayer)
      .setOnClickListener { showHelpDialog(it) }

    requireView().findViewById<ImageButton>(ViewIds.btnRecordPoint)
      .setOnClickListener { recordCurrentPosition(it) }

    requireView().findViewById<ImageButton>(ViewIds.btnResetAverage)
      .setOnClickListener { resetAverager(it) }

    requireView().findViewById<ImageButton>(ViewIds.btnDrawMenu)
      .setOnClickListener { onLayerMenuClick(it) }

    // Groups are filled first so `groupFilter` and the group spinner exist before the layer list
    // is built.
    populateGroupSpinner()
    populateLayerSpinner()

    // Tracking can outlive this view, so the control state is taken from the service's recording
    // flag.
    if (TrackFeatureService.isRecording) {
      disableRecordingControls()
    } else
      enableRecordingControls()

    requireView().findViewById<ImageButton>(ViewIds.btnTrack)
      .setOnClickListener { onTrackToggle(it) }

    // Registered only after the spinners and child fragment exist, so the first position update
    // finds its views in place.
    NmeaParser.addListener(locationListener)

    // The sidebar always opens in main mode, whatever mode the activity was left in.
    showMainControls()

    requireView().findViewById<ImageButton>(ViewIds.btnMapsPanel)
      .setOnClickListener { openMapsPanel(it) }

    // display list of layers
    requireView().findViewById<ImageButton>(ViewIds.btnLayersPanel)
      .setOnClickListener { openLayersPanel(it) }

    // done
    requireView().findViewById<ImageButton>(ViewIds.btnDone)
      .setOnClickListener { onDismissClick(it) }

    // The tracking service reports its progress here. `visitCount` posts "Tracking (<count>)" to
    // the status label on the UI thread. `visitEnd` uses the application context because this
    // fragment may already be detached.
    TrackFeatureService.setPointListener(object : LayerVisitor {
      override fun visitLocation(location: GnssPoint) {
        // nop
      }

      override fun visitCount(count: Int) {
        activity?.runOnUiThread {
          this@RecordSidebarFragment.view?.findViewById<TextView>(ViewIds.tvTrackingStatus)?.setText("Tracking ($count)")
        }
      }

      override fun visitEnd() {
        Toast.makeText(App.appContext(), "Tracking Stopped", Toast.LENGTH_SHORT).show()
      }
    })
  }
}
