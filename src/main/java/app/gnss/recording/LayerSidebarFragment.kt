/*
 * Implements a map sidebar where the user picks a background map, toggles photos and tracks, and
 * adds external layers. onViewCreated wires the buttons and the spinner, seeds the checkboxes from
 * mapSession, then builds the layer list. The add-layer popup either opens a file chooser or opens
 * a layer dialog. A file chooser callback saves a layer record, hands it to a map overlay and
 * rebuilds the list. getBasemapName and getBasemapType translate between spinner strings and
 * integer basemap codes, so both must agree with the string array the spinner shows.
 */
package app.gnss.recording

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.PopupMenu
import app.dialog.GeoPackageLayerDialog
import app.dialog.NewLayerDialog
import app.dialog.WmsLayerDialog
import app.dialog.TileLayerDialog
import app.layers.LayerListAdapter
import app.attributes.MapLayer
import app.migration.Project
import app.mbtiles.MbtilesLayer
import app.shapefile.ShapefileLayer
import app.util.AppDirectories
import app.util.StorageHelper
import app.util.ViewIds
import app.util.mapSession
import app.util.showFragmentToast
import app.util.showFragmentToastMessage
import geojson2.ExternalLayer
import geopackage.GpkgLayer
import java.io.File
import map.tiles.BingOfflineProvider.BingTileKeys
import map.tiles.GoogleOfflineProvider.GoogleConstants
import unnamed.FileChooserDialog

/**
 * Registers itself as the item-selected listener of the basemap spinner, so onItemSelected must
 * filter which view fired.
 */
class LayerSidebarFragment : SidebarFragment(), AdapterView.OnItemSelectedListener {
    /**
     * Folder name joined to each external storage root to build extra start folders for the file
     * choosers; for a root R the GeoJSON chooser also opens R/NwashWaterQuality/Maps/geojson/.
     */
    private val appDirName = "NwashWaterQuality"

    /**
     * Replaced by a new instance on every refreshLayerList call rather than updated in place.
     */
    private lateinit var layerListAdapter: LayerListAdapter
    /**
     * Holds the spinner strings; its getPosition is used to find the initial spinner entry from
     * the session's basemap code.
     */
    private lateinit var backgroundMapAdapter: ArrayAdapter<String>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 10000 paired with a canceled result triggers the toast and the list
        // rebuild; every other code or result is ignored here.
        if (requestCode == 10000 && resultCode == Activity.RESULT_CANCELED) {
            showFragmentToastMessage("Layer Added")
            refreshLayerList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(np.com.softwel.nwash_cu.R.layout.fragment_layer_sidebar, container, false)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Compares by identity with the basemap spinner, so a selection from any other adapter
        // view leaves the basemap unchanged.
        if (adapterView == requireView().findViewById<Spinner>(ViewIds.spinnerBackgroundMap)) {
            // The selected string becomes a code; for example the bing_road string gives
            // BingTileKeys.roadType, and an unmatched string gives -66.
            val selection = requireView().findViewById<Spinner>(ViewIds.spinnerBackgroundMap).adapter.getItem(pos) as String
            // With no map session the choice is dropped silently.
            mapSession?.backgroundMapType = getBasemapType(selection)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClick(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener { onMaximizeClick(it) }
        // Sets the icon once at creation so it matches the session's current maximized state
        // before any click.
        updateMaximizeIcon(requireView().findViewById<ImageButton>(ViewIds.btnMaximize))

        requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).setOnClickListener { onAddLayerButtonClick(it) }

        // Create an ArrayAdapter using the string array and a spinner
        backgroundMapAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(np.com.softwel.nwash_cu.R.array.google_map_layers_release)
        )
        // Apply the adapter to the spinner
        requireView().findViewById<Spinner>(ViewIds.spinnerBackgroundMap).adapter = backgroundMapAdapter
        // Set initial value for the spinner
        requireView().findViewById<Spinner>(ViewIds.spinnerBackgroundMap)
            .setSelection(backgroundMapAdapter.getPosition(getBasemapName(mapSession?.backgroundMapType ?: -66)))
        // Set listener for 'spinner' item
        requireView().findViewById<Spinner>(ViewIds.spinnerBackgroundMap).onItemSelectedListener = this

        // Without a session both checkboxes default to checked.
        requireView().findViewById<CheckBox>(ViewIds.checkboxShowPhotos).isChecked = mapSession?.isPhotosShown() ?: true
        requireView().findViewById<CheckBox>(ViewIds.checkboxShowTracks).isChecked = mapSession?.isTracksShown() ?: true

        // Listeners are attached only after isChecked is set above, so seeding the boxes does not
        // echo the same values back into the session.
        requireView().findViewById<CheckBox>(ViewIds.checkboxShowPhotos).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onFirstOptionChanged(buttonView, isChecked) }
        requireView().findViewById<CheckBox>(ViewIds.checkboxShowTracks).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onSecondOptionChanged(buttonView, isChecked) }

        // Runs last because it needs the inflated ListView and the session that the steps above
        // already use.
        refreshLayerList()
    }

    /**
     * Only defers to the superclass; the view-held adapters are rebuilt on the next onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Type 0 means no basemap, -66 is OpenStreetMap
    private fun getBasemapName(type: Int): String {
        // Branches are tested top to bottom, so if two constants share a value the earlier label
        // wins. Code 0 yields the literal "NONE" rather than a resource string, and any unknown
        // code falls back to the OpenStreetMap label just like -66.
        return when {
            type == 0 -> "NONE"
            type == BingTileKeys.aerialType -> getString(np.com.softwel.nwash_cu.R.string.bing_aerial)
            type == BingTileKeys.roadType -> getString(np.com.softwel.nwash_cu.R.string.bing_road)
            type == GoogleConstants.normalType -> getString(np.com.softwel.nwash_cu.R.string.google_maps)
            type == GoogleConstants.satelliteType -> getString(np.com.softwel.nwash_cu.R.string.google_satellite)
            type == GoogleConstants.hybridType -> getString(np.com.softwel.nwash_cu.R.string.google_hybrid)
            type == GoogleConstants.terrainType -> getString(np.com.softwel.nwash_cu.R.string.google_terrain)
            type == -66 -> getString(np.com.softwel.nwash_cu.R.string.openstreetmap)
            else -> getString(np.com.softwel.nwash_cu.R.string.openstreetmap)
        }
    }

    /**
     * Reverse of getBasemapName: the input is compared with each resource string, looked up on
     * every call, and the first match decides the code. Unmatched input gives -66.
     */
    private fun getBasemapType(type: String): Int {
        return when (type) {
            // The none entry maps to code 0, matching the 0 branch of getBasemapName.
            getString(np.com.softwel.nwash_cu.R.string.basemap_none) -> 0
            getString(np.com.softwel.nwash_cu.R.string.bing_road) -> BingTileKeys.roadType
            getString(np.com.softwel.nwash_cu.R.string.bing_aerial) -> BingTileKeys.aerialType
            getString(np.com.softwel.nwash_cu.R.string.google_maps) -> GoogleConstants.normalType
            getString(np.com.softwel.nwash_cu.R.string.google_satellite) -> GoogleConstants.satelliteType
            getString(np.com.softwel.nwash_cu.R.string.google_hybrid) -> GoogleConstants.hybridType
            getString(np.com.softwel.nwash_cu.R.string.google_terrain) -> GoogleConstants.terrainType
            getString(np.com.softwel.nwash_cu.R.string.openstreetmap) -> -66
            else -> -66
        }
    }

    private fun refreshLayerList() {
        // Reads the stored layers fresh on each call, so layers saved by the add methods appear
        // after a rebuild.
        val layerList = MapLayer.getAllLayers()
        // The list renumbers the stored order; the map takes it at once
        layerList.filterIsInstance<layers.ExternalLayer>().forEach { mapSession?.updateZIndex(it) }
        // A fresh adapter means any previous selectedPosition is not carried over after a refresh.
        layerListAdapter = LayerListAdapter(this, requireContext())
        layerListAdapter.Data = layerList
        requireView().findViewById<ListView>(ViewIds.layerList).adapter = layerListAdapter

        // A tap only records the position and redraws so the adapter can highlight the row; it
        // does not change the map.
        requireView().findViewById<ListView>(ViewIds.layerList).setOnItemClickListener { parent, view, position, id ->
            layerListAdapter.selectedPosition = position
            layerListAdapter.notifyDataSetChanged()
        }

        // Forces the ListView to draw the new data at once.
        layerListAdapter.notifyDataSetChanged()
    }

    /**
     * Returns false after a toast when the name is empty or only whitespace; otherwise it saves
     * the layer, loads it into the polygon overlay, rebuilds the list and returns true.
     */
    private fun addGeoJsonLayer(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showFragmentToast(np.com.softwel.nwash_cu.R.string.enter_layer_name)
            return false
        } else {
            // canonicalPath resolves "." and ".." segments and can throw IOException on a bad
            // path.
            val path = file.canonicalPath
            // Every newly added layer starts active at z-index 9000; refreshLayerList then pushes
            // the stored order to the map.
            val layer = geojson2.ExternalLayer(name = name, fullPath = path, active = true, zIndex = 9000)
            layer.save()
            // Loading here is a direct call, so the list refresh that follows runs right after it.
            mapSession?.polygonOverlayRef!!.loadLayer(layer)
            refreshLayerList()
        }
        return true
    }

    private fun addGeoPackageLayer(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showFragmentToast(np.com.softwel.nwash_cu.R.string.enter_layer_name)
            return false
        } else {
            val path = file.canonicalPath
            // The layer is saved with active_tables empty before the overlay loads it.
            val layer = GpkgLayer(name = name, fullPath = path, active = true, z_index = 9000, active_tables = "")
            layer.save()
            // The refresh and the GeoPackageLayerDialog run in the load callback, so the dialog
            // opens only after the overlay has finished loading this layer.
            mapSession?.featureOverlay!!.loadLayer(layer, true) {
                refreshLayerList()
                GeoPackageLayerDialog.newInstance(layer).show(parentFragmentManager, "")
            }
        }
        return true
    }

    private fun addShapefileLayer(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showFragmentToast(np.com.softwel.nwash_cu.R.string.enter_layer_name)
            return false
        } else {
            val abs_path = file.canonicalPath
            // Every ".shp" in the path is removed, not just the suffix; for example
            // "/maps/roads.shp" is stored as "/maps/roads".
            val layer = ShapefileLayer(name = name, fullPath = abs_path.replace(".shp", ""), active = true, z_index = 9000)
            layer.save()
            // As with GeoPackage, the list is rebuilt only once the overlay reports the load done.
            mapSession?.featureOverlay!!.loadLayer(layer, true) {
                refreshLayerList()
            }
        }
        return true
    }

    private fun addMbtilesLayer(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showFragmentToast(np.com.softwel.nwash_cu.R.string.enter_layer_name)
            return false
        } else {
            val path = file.canonicalPath
            // MBTiles layers go through addDrawingLayer instead of a feature overlay, and the list
            // is rebuilt immediately afterwards.
            val layer = app.mbtiles.MbtilesLayer(name = name, filePath = path, isVisible = true, zIndex = 9000)
            layer.save()
            mapSession?.addDrawingLayer(layer)
            refreshLayerList()
        }
        return true
    }

    private fun showAddGeoJsonDialog() {
        // The app's own GeoJSON folder comes first, followed by one candidate folder per external
        // storage root.
        val paths = arrayListOf(AppDirectories.geojsonDirectory)
        paths.addAll(StorageHelper.getExternalStorageRoots().map { File("$it/$appDirName/Maps/geojson/") })
        // The chooser is limited to .geojson files and hands the typed name and the picked file to
        // addGeoJsonLayer.
        FileChooserDialog.factory.create(
            title = getString(np.com.softwel.nwash_cu.R.string.add_layer_geojson_title),
            positiveButtonText = getString(np.com.softwel.nwash_cu.R.string.add),
            negativeButtonText = getString(np.com.softwel.nwash_cu.R.string.cancel),
            startPaths = paths,
            dialogueListener = { name, file ->
                addGeoJsonLayer(name, file)
            },
            fileExtensions = arrayListOf("geojson")
        ).show(requireActivity().supportFragmentManager, "")
    }

    private fun showAddGeoPackageDialog() {
        // Same start-path scheme as GeoJSON, with a GeoPackage subfolder and the gpkg extension.
        val paths = arrayListOf(AppDirectories.geopackageDirectory)
        paths.addAll(StorageHelper.getExternalStorageRoots().map { File("$it/$appDirName/Maps/GeoPackage/") })
        FileChooserDialog.factory.create(
            title = getString(np.com.softwel.nwash_cu.R.string.add_layer_geopackage_title),
            positiveButtonText = getString(np.com.softwel.nwash_cu.R.string.add),
            negativeButtonText = getString(np.com.softwel.nwash_cu.R.string.cancel),
            startPaths = paths,
            dialogueListener = { name, file ->
                addGeoPackageLayer(name, file)
            },
            fileExtensions = arrayListOf("gpkg")
        ).show(requireActivity().supportFragmentManager, "")
    }

    private fun showAddMbtilesDialog() {
        // Same start-path scheme, using the mbtiles subfolder and extension.
        val paths = arrayListOf(AppDirectories.mbtilesDirectory)
        paths.addAll(StorageHelper.getExternalStorageRoots().map { File("$it/$appDirName/Maps/mbtiles/") })
        FileChooserDialog.factory.create(
            title = getString(np.com.softwel.nwash_cu.R.string.add_layer_mbtiles_title),
            positiveButtonText = getString(np.com.softwel.nwash_cu.R.string.add),
            negativeButtonText = getString(np.com.softwel.nwash_cu.R.string.cancel),
            startPaths = paths,
            dialogueListener = { name, file ->
                addMbtilesLayer(name, file)
            },
            fileExtensions = arrayListOf("mbtiles")
        ).show(requireActivity().supportFragmentManager, "")
    }

    private fun showAddShapefileDialog() {
        // Same start-path scheme, using the shapefiles subfolder and only .shp files;
        // addShapefileLayer then removes the extension.
        val paths = arrayListOf(AppDirectories.shapefilesDirectory)
        paths.addAll(StorageHelper.getExternalStorageRoots().map { File("$it/$appDirName/Maps/shapefiles/") })
        FileChooserDialog.factory.create(
            title = getString(np.com.softwel.nwash_cu.R.string.add_layer_shapefile_title),
            positiveButtonText = getString(np.com.softwel.nwash_cu.R.string.add),
            negativeButtonText = getString(np.com.softwel.nwash_cu.R.string.cancel),
            startPaths = paths,
            dialogueListener = { name, file ->
                addShapefileLayer(name, file)
            },
            fileExtensions = arrayListOf("shp")
        ).show(requireActivity().supportFragmentManager, "")
    }

    /**
     * The flag separates the drawn-layer menu entry (true) from the feature-layer entry (false).
     */
    private fun showAddFeatureLayerDialog(isDrawingLayer: Boolean) {
        NewLayerDialog.factory.create(
            isDrawingLayer,
            this@LayerSidebarFragment
        ).show(parentFragmentManager, "")
    }

    private fun showAddWmsDialog() {
        // Passes this fragment to the dialog and shows it through the parent fragment manager, as
        // the XYZ tiles dialog below does.
        WmsLayerDialog.newInstance(this@LayerSidebarFragment).show(parentFragmentManager, "")
    }

    private fun showAddXyzTilesDialog() {
        TileLayerDialog.newInstance(this@LayerSidebarFragment).show(parentFragmentManager, "")
    }

    private fun showAddLayerMenu(v: View) {
        val menu = PopupMenu(requireContext(), v)
        // A read-only project gets the reduced menu; when there is no current project the
        // comparison with true fails, so the full menu is shown.
        if (Project.current?.isReadOnly == true) {
            menu.menuInflater.inflate(np.com.softwel.nwash_cu.R.menu.add_layer_readonly_menu, menu.menu)
        } else {
            menu.menuInflater.inflate(np.com.softwel.nwash_cu.R.menu.add_layer_menu, menu.menu)
        }

        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                np.com.softwel.nwash_cu.R.id.action_add_geopackage -> showAddGeoPackageDialog()
                np.com.softwel.nwash_cu.R.id.action_add_wms -> showAddWmsDialog()
                np.com.softwel.nwash_cu.R.id.action_add_mbtile -> showAddMbtilesDialog()
                np.com.softwel.nwash_cu.R.id.action_add_geojson -> showAddGeoJsonDialog()
                np.com.softwel.nwash_cu.R.id.action_add_shapefile -> showAddShapefileDialog()
                np.com.softwel.nwash_cu.R.id.action_add_feature_layer -> showAddFeatureLayerDialog(false)
                np.com.softwel.nwash_cu.R.id.action_add_drawn_layer -> showAddFeatureLayerDialog(true)
                np.com.softwel.nwash_cu.R.id.action_add_xyz_tiles -> showAddXyzTilesDialog()
            }
            // Reports every click as handled, including item ids that match no branch above.
            true
        }
        menu.show()
    }

    // UI Click Handlers

    private fun onCloseClick(v: View) {
        // listener may be null, in which case closing does nothing.
        listener?.onPrimaryAction()
    }

    private fun onMaximizeClick(v: View) {
        // The icon is refreshed after the secondary action, so it shows the state that action
        // produced.
        listener?.onSecondaryAction()
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(maximizeButton)
    }

    private fun onAddLayerButtonClick(v: View) {
        // The menu is anchored to the add-layer button itself, looked up again from the view.
        val addButton = requireView().findViewById<ImageButton>(ViewIds.btnAddLayer)
        showAddLayerMenu(addButton)
    }

    // Map option changes

    private fun onFirstOptionChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The photos checkbox controls photo visibility; with no session the toggle has no effect.
        mapSession?.setPhotosVisible(isChecked)
    }

    private fun onSecondOptionChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The tracks checkbox controls track visibility; with no session the toggle has no effect.
        mapSession?.setTracksVisible(isChecked)
    }
}
