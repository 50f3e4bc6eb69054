/*
 * Shows a recorded feature's details in a sidebar panel and keeps a live distance and bearing from
 * the current GNSS position to it. A marker tag passed in the arguments names the layer, the
 * feature and the point, and each action reloads the feature from that tag. onViewCreated
 * registers for location updates, fills the info text through the branch for the feature's
 * geometry type and embeds an AttributeFragment. Each position update then reformats the distance
 * text against the coordinates those branches stored. Delete, change-layer and save actions write
 * through Feature and the map session's gnssListener, then close the panel through the listener's
 * primary action.
 */
package app.gnss.recording

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.TrackPoint
import app.dialog.ConfirmDialogFragment
import app.dialog.SelectionDialog
import app.gnss.FixType
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.layers.FilteredListItem
import app.map.NavigationLauncher
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.getMapSession
import app.util.showFragmentToast
import geo.LatLng
import kotlin.math.atan2
import np.com.softwel.nwash_cu.R
import projection.DistanceCalculator
import projection.UtmProjection

/**
 * Listens to NmeaParser only between onViewCreated and onDestroyView, so location callbacks arrive
 * only while its layout exists.
 */
class PointInfoFragment() : SidebarFragment(), LocationListener {

    /**
     * Set from the "tag" argument in onCreateView; every loadFeature, loadLayer and getPointIndex
     * call reads it, so none may run before onCreateView.
     */
    private lateinit var markerTag: String
    private lateinit var attributeFragment: AttributeFragment

    // Location of the shown point, used as the reference for distance and bearing.
    private var easting: Double = 0.0
    private var northing: Double = 0.0

    /**
     * Set by the show methods and read by onPhotoClicked to pick which point to navigate to; POINT
     * until one of them runs.
     */
    private var geometryType: GeometryType = GeometryType.POINT

    override fun onPointChanged(point: GnssPoint)
    {
        // Posts the update to the UI thread, and the view check skips it when no layout exists.
        requireActivity().runOnUiThread {
            if (view != null) updateInfoText(point)
        }
    }

    private fun updateInfoText(point: GnssPoint)
    {
        // Both fields stay at 0.0 until a show method stores a point, so the distance line stays
        // hidden when the feature has no matching point.
        if (easting == 0.0 && northing == 0.0)
        {
            this.findViewCached<TextView>(ViewIds.tvDistance).visibility = View.GONE
            return
        }

        val origin = LatLng(easting, northing)
        val currentLatLng = LatLng(point.latitude, point.longitude)
        val length = DistanceCalculator.distance(origin, currentLatLng)

        val sb = StringBuilder()

        // Far away, only the straight distance from DistanceCalculator is shown; the UTM bearing
        // branch is used only within 20,000.
        if (length > 20_000)
        {
            sb.append("Distance from Current Location: ${UnitFormatter.formatDistanceShort(length)}")
        }
        else
        {
            // Both positions are projected in the UTM zone of the current longitude, so dx and dy
            // are grid offsets in that zone.
            val zone = UtmProjection.zoneFor(point.longitude)
            val utmProjection = UtmProjection.forZone(zone)

            val targetXY = utmProjection.project(currentLatLng)
            val originXY = utmProjection.project(origin)

            // dx and dy point from the current location towards the shown point.
            val dx = (originXY.x - targetXY.x)
            val dy = (originXY.y - targetXY.y)

            // atan2(dx, dy) measures clockwise from grid north: dx=100, dy=0 gives 90 (east);
            // dx=-100, dy=0 gives -90, which the next step turns into 270.
            var angleDegrees = atan2(dx, dy) * 180.0 / Math.PI
            if (angleDegrees < 0)
            {
                angleDegrees += 360.0
            }
            if (angleDegrees > 360)
            {
                angleDegrees -= 360.0
            }

            // The displayed distance in this branch is the planar length of the projected offset,
            // not the value computed above.
            val distance = originXY.minus(targetXY).length

            sb.appendLine("From Current Location:")
            sb.appendLine("Distance: ${UnitFormatter.formatDistanceShort(distance)}")
            sb.appendLine("Bearing: ${UnitFormatter.oneDecimalFormat.format(angleDegrees)}°")
            sb.append("dx= ${UnitFormatter.formatDistanceShort(dx)}  dy= ${UnitFormatter.formatDistanceShort(dy)}")
        }

        val textView = this.findViewCached<TextView>(ViewIds.tvDistance)
        textView.text = sb.toString()
        textView.visibility = View.VISIBLE
    }

    // Marker tag parts, separated by "||": [1] layer id, [2] feature uuid, [3] point sequence.
    private fun getMarkerTagParts() = markerTag.split("||")

    private fun onBackClicked(view: View) {
        // Leaves the panel; the same primary action closes it after deletes and layer changes.
        listener?.onPrimaryAction()
    }

    private fun onMaximizeClicked(view: View) {
        listener?.onSecondaryAction()
        // Re-reads the button after the secondary action so its icon matches the new state.
        val button = findViewCached<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(button)
    }

    private fun onDeletePointClicked(view: View)
    {
        // A feature must keep at least one point, so deleting its only point is refused with a
        // toast and no dialog.
        if (loadFeature().countPoints() <= 1)
        {
            showFragmentToast(R.string.cannot_delete_last_point)
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_point)
            .setMessage(R.string.delete_point_msg)
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton(R.string.yes) { dialog, which ->
                deletePoint(dialog, which)
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * The point is deleted on one loaded Feature, but addFeature is handed a fresh loadFeature().
     * That call re-reads the feature by uuid, so it relies on deletePoint having already
     * persisted the change.
     */
    private fun deletePoint(dialog: DialogInterface, which: Int) {
        loadFeature().deletePoint(getPointIndex())
        // Throws if no map session is available.
        val gnssListener = getMapSession()!!.gnssListener
        gnssListener.addFeature(loadFeature())
        Toast.makeText(context, R.string.point_deleted, Toast.LENGTH_SHORT).show()
        // Closes the panel, since the marker tag may now name a point that no longer exists.
        listener?.onPrimaryAction()
    }

    private fun onDeleteFeatureClicked(view: View) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_feature)
            .setMessage(getString(R.string.delete_feature_msg, loadLayer().title))
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton("Yes") { dialog, which ->
                deleteFeature(dialog, which)
            }
            .setNegativeButton("No", null)
            .show()
    }

    private fun deleteFeature(dialog: DialogInterface, which: Int)
    {
        // The toast text uses the layer title, read before the feature is removed.
        Toast.makeText(context,getString(R.string.feature_deleted, loadLayer().title),Toast.LENGTH_SHORT).show()

        val gnssListener = getMapSession()!!.gnssListener
        // Both the listener removal and delete() reload the feature by uuid; removeFeature is
        // called first, while the record still exists.
        gnssListener.removeFeature(loadFeature().uuid)
        loadFeature().delete()
        listener?.onPrimaryAction()
    }

    private fun onSaveClicked(view: View) {
        val feature = loadFeature()
        val remarksEditText = this.findViewCached<EditText?>(ViewIds.etRemarks)
        // If the remarks field is not found, the safe call yields null and toString() stores the
        // text "null".
        feature.remarks = remarksEditText?.text.toString()
        feature.save()
        showFragmentToast(R.string.saved)
    }

    private fun onPhotoClicked(view: View) {
        // Lines and polygons navigate to the point named in the tag; a single point uses the
        // feature's first point. Either case returns silently if no point is found.
        val point: TrackPoint = if (geometryType != GeometryType.POINT)
        {
            loadFeature().loadPoints().firstOrNull { it.seq == getPointIndex() } ?: return
        }
        else
        {
            loadFeature().loadPoints().firstOrNull() ?: return
        }

        NavigationLauncher.openDirections(requireContext(), point.location)
    }

    private fun onChangeLayerClicked(view: View) {
        val allLayerGroups = FeatureLayer.getGroupNames()
        val groupSelectionDialog = SelectionDialog()
        // "[ALL]" is a fixed first entry that, when picked, skips the group filter below.
        groupSelectionDialog.items.add(FilteredListItem("[ALL]", "[ALL]"))
        groupSelectionDialog.setFilterText("Select Layer Group")
        for (group in allLayerGroups) {
            groupSelectionDialog.items.add(FilteredListItem(group, group))
        }
        // The second dialog is built only after a group is picked, so its list reflects the layers
        // at that moment.
        groupSelectionDialog.setOnItemSelected { item ->
            val layerSelectionDialog = SelectionDialog()
            layerSelectionDialog.setFilterText("Select Layer")
            val selectedGroup = item.displayName
            var allLayers: List<FeatureLayer> = FeatureLayer.getAllLayers()

            if (selectedGroup != "[ALL]") {
                allLayers = allLayers.filter { it.groupName == selectedGroup }
            }

            // Only layers with the feature's own geometry type are offered, so a point cannot be
            // moved into a line layer.
            allLayers = allLayers.filter { it.geomType == loadFeature().geometryType }

            for (layer in allLayers) {
                layerSelectionDialog.items.add(FilteredListItem(layer.subtitle, layer.title))
            }

            // Selection does not change anything yet; changeLayer asks for confirmation first.
            layerSelectionDialog.setOnItemSelected { layer ->
                changeLayer(layer.uuid)
            }

            layerSelectionDialog.show(parentFragmentManager, "")
        }
        groupSelectionDialog.show(parentFragmentManager, "")
    }

    fun changeLayer(layerID: String)
    {
        // An id that matches no layer ends the call without a dialog.
        val newLayer = FeatureLayer.findByUuid(layerID) ?: return

        val message = "Change layer of selected feature to \"${newLayer.title}\"? This will erase all attribute data."

        val dialog = ConfirmDialogFragment.factory.createWithText("Change Layer", message, "Yes", "No")

        dialog.setPositiveEnabled {
            val feature = loadFeature()
            // Attribute values are erased before the layer id changes, since they belong to the
            // old layer's attributes.
            feature.deleteAttributeValues()
            feature.layerId = layerID
            feature.save()

            val gnssListener = getMapSession()!!.gnssListener
            // The saved feature is handed to the GNSS listener again so it reflects the new layer.
            gnssListener.addFeature(feature)
            listener?.onPrimaryAction()

            Toast.makeText(context, "Layer Changed!", Toast.LENGTH_SHORT).show()
            true
        }

        dialog.show(parentFragmentManager, "")
    }

    private fun loadFeature(): Feature {
        val uuid = getMarkerTagParts()[2]
        // Reads the feature again on every call; throws if the uuid no longer matches a feature.
        return Feature.findByUuid(uuid)!!
    }

    private fun loadLayer(): FeatureLayer {
        val layerId = getMarkerTagParts()[1]
        // Throws if the tag's layer id matches no layer.
        return FeatureLayer.findByUuid(layerId)!!
    }

    private fun getPointIndex(): Int {
        // Falls back to the first stored point's seq when part [3] is missing or not an integer,
        // and to 0 if that also fails.
        return try {
            getMarkerTagParts()[3].toInt()
        } catch (e: Exception) {
            try { loadFeature().loadPoints()[0].seq } catch (e: Exception) { 0 }
        }
    }

    private fun showLine() {
        geometryType = GeometryType.LINE

        val feature = loadFeature()
        // Returns before any view is filled if no point has the tag's sequence, leaving the
        // reference location unset.
        val p = feature.loadPoints().firstOrNull { it.seq == getPointIndex() } ?: return

        val layerNameView = this.findViewCached<TextView?>(ViewIds.tvLayerName)
        layerNameView?.text = loadLayer().title

        val remarksEditText = this.findViewCached<EditText>(ViewIds.etRemarks)
        remarksEditText.setText(feature.remarks)

        val sb = StringBuilder()
        sb.append("ID: ${feature.name}")
        sb.append("\nLength: ${UnitFormatter.formatDistanceShort(feature.length)}")
        // Chainage is the line length measured up to this point's sequence.
        sb.append("\nChainage: ${UnitFormatter.formatDistanceShort(feature.getLengthUpTo(p.seq))}")

        val locationArr = UnitFormatter.formatLatLon(p.lat, p.lon, false)

        // These two fields store latitude and longitude, which updateInfoText passes straight to
        // LatLng.
        easting = p.lat
        northing = p.lon

        sb.append("\n\nPoint Sequence: ${p.seq}")
        sb.append("\nLat: ${locationArr[0]}")
        sb.append("\nLon: ${locationArr[1]}")
        sb.append("\nElv: ${UnitFormatter.formatLengthWhole(p.elevation)}")

        // Orthometric height and fix quality are shown only when they are non-zero.
        if (p.orthoHeight != 0.0) {
            sb.append("\nOrtho Ht: ${UnitFormatter.formatLengthWhole(p.orthoHeight)}")
        }

        sb.append("\nTime: ${UnitFormatter.formatDateTime(p.time)}")

        if (p.fixQuality != 0) {
            sb.append("\nFix Quality: ${FixType.fromCode(p.fixQuality).label}")
        }

        val textView = this.findViewCached<TextView?>(ViewIds.tvInfo)
        textView?.text = sb.toString()
    }

    private fun showPoint() {
        // A single-point feature cannot lose its only point, so the button is hidden.
        val deletePointButton = this.findViewCached<Button>(ViewIds.btnDeletePoint)
        deletePointButton.visibility = View.GONE

        val feature = loadFeature()

        val remarksEditText = this.findViewCached<EditText>(ViewIds.etRemarks)
        remarksEditText.setText(feature.remarks)

        val layerNameTextView = this.findViewCached<TextView?>(ViewIds.tvLayerName)
        layerNameTextView?.text = loadLayer().title

        geometryType = GeometryType.POINT

        // With no stored points the info text stays empty and the reference location stays at
        // zero.
        if (feature.loadPoints().size == 0) return

        val p = feature.loadPoints()[0]

        val sb = StringBuilder()

        val locationArr = UnitFormatter.formatLatLon(p.lat, p.lon, false)

        easting = p.lat
        northing = p.lon

        sb.append("ID: ${feature.rowId}")
        sb.append("\nLat: ${locationArr[0]}")
        sb.append("\nLon: ${locationArr[1]}")
        sb.append("\nElv: ${UnitFormatter.formatLengthWhole(p.elevation)}")

        if (p.orthoHeight != 0.0) {
            sb.append("\nOrtho Ht: ${UnitFormatter.formatLengthWhole(p.orthoHeight)}")
        }

        // Unlike the line and polygon views, the time shown is the feature's last modification,
        // not the point's time.
        sb.append("\nTime: ${feature.lastModifiedDate}")

        if (feature.loadPoints()[0].fixQuality != 0) {
            sb.append("\nFix Quality: ${FixType.fromCode(feature.loadPoints()[0].fixQuality).label}")
        }

        if (feature.loadPoints()[0].instrumentHeight != 0.0) {
            sb.append("\nInstrument Ht: ${UnitFormatter.formatLengthWhole(p.instrumentHeight)}")
        }

        val textView = this.findViewCached<TextView?>(ViewIds.tvInfo)
        textView?.text = sb.toString()
    }

    private fun showPolygon() {
        geometryType = GeometryType.POLYGON

        val feature = loadFeature()
        // Like showLine, stops early if the tag's point sequence is not found.
        val p = feature.loadPoints().firstOrNull { it.seq == getPointIndex() } ?: return

        val layerNameView = this.findViewCached<TextView?>(ViewIds.tvLayerName)
        layerNameView?.text = loadLayer().title

        val remarksEditText = this.findViewCached<EditText>(ViewIds.etRemarks)
        remarksEditText.setText(feature.remarks)

        val sb = StringBuilder()
        sb.append("ID: ${feature.name}")
        // Perimeter reuses the feature's length value.
        sb.append("\nArea: ${UnitFormatter.formatArea(feature.area)}")
        sb.append("\nPerimeter: ${UnitFormatter.formatDistanceShort(feature.length)}")

        val locationArr = UnitFormatter.formatLatLon(p.lat, p.lon, false)

        easting = p.lat
        northing = p.lon

        sb.append("\n\nPoint Sequence: ${p.seq}")
        sb.append("\nLat: ${locationArr[0]}")
        sb.append("\nLon: ${locationArr[1]}")
        sb.append("\nElv: ${UnitFormatter.formatLengthWhole(p.elevation)}")

        if (p.orthoHeight != 0.0) {
            sb.append("\nOrtho Ht: ${UnitFormatter.formatLengthWhole(p.orthoHeight)}")
        }

        sb.append("\nTime: ${UnitFormatter.formatDateTime(p.time)}")

        if (p.fixQuality != 0) {
            sb.append("\nFix Quality: ${FixType.fromCode(p.fixQuality).label}")
        }

        val textView = this.findViewCached<TextView?>(ViewIds.tvInfo)
        textView?.text = sb.toString()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onFileReceived(fileName: String, size: Long) {}

    override fun onUiRefresh()
    {

    }

    // Looks up a view of this fragment's layout, caching it by id.
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewCached(id: Int): T {
        // Only non-null lookups are cached, so a miss before the layout exists is retried next
        // time. The cast is unchecked, so asking for the wrong type fails at the caller.
        var cached = viewCache[id]
        if (cached == null) {
            cached = this.view?.findViewById<View>(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached as T
    }

    override fun clearViews() {
        // Called from onDestroyView so a recreated layout never receives views from the old one.
        viewCache.clear()
    }

    private fun setupAttributeFragment() {
        val feature = this.loadFeature()
        // Other geometry types fill no info text but still get the attribute fragment.
        when (feature.geometryType) {
            GeometryType.POINT   -> showPoint()
            GeometryType.LINE    -> showLine()
            GeometryType.POLYGON -> showPolygon()
            else -> {}
        }
        attributeFragment = AttributeFragment.create(loadFeature())
        try {
            // commit() throws once the activity has saved its state; the fallback commits anyway
            // and accepts that the transaction may be lost.
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.attrFragmentContainer, attributeFragment).commit()
        } catch (e: Exception) {
            e.printStackTrace()
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.attrFragmentContainer, attributeFragment).commitAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered before the info text is built; position updates show distance only after a
        // show method stores a reference.
        NmeaParser.addListener(this)

        setupAttributeFragment()

        this.findViewCached<ImageButton>(ViewIds.btnBack).setOnClickListener { view -> onBackClicked(view) }
        this.findViewCached<ImageButton>(ViewIds.btnMaximize).setOnClickListener { view -> onMaximizeClicked(view) }
        this.findViewCached<ImageButton>(ViewIds.btnDeleteFeature).setOnClickListener { view -> onDeleteFeatureClicked(view) }
        this.findViewCached<ImageButton>(ViewIds.btnSave).setOnClickListener { view -> onSaveClicked(view) }
        // The navigate button opens directions through onPhotoClicked.
        this.findViewCached<Button>(ViewIds.btnNavigate).setOnClickListener { view -> onPhotoClicked(view) }
        this.findViewCached<Button>(ViewIds.btnChangeLayer).setOnClickListener { view -> onChangeLayerClicked(view) }
        this.findViewCached<Button>(ViewIds.btnDeletePoint).setOnClickListener { view -> onDeletePointClicked(view) }
    }

    override fun onDestroyView() {
        // Unregisters before the view goes away, matching the registration in onViewCreated.
        NmeaParser.removeListener(this)
        super.onDestroyView()
        clearViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment was created without a "tag" argument; newInstance always supplies
        // one.
        markerTag = arguments?.getString("tag")!!
        return inflater.inflate(R.layout.fragment_point_info, container, false)
    }

    companion object factory {

        /**
         * Stores the marker tag in the arguments bundle so it is read back in onCreateView.
         */
        fun newInstance(tag: String): PointInfoFragment {
            val fragment = PointInfoFragment()
            val args = Bundle()
            args.putString("tag", tag)
            fragment.arguments = args
            return fragment
        }

        /**
         * Same as newInstance.
         */
        fun create(tag: String) = newInstance(tag)
    }
}
