/*
 * Drives the map's drawing menu: it lets the user pick a drawn layer and one of its features, then
 * turns map and marker clicks into edits that add, insert, snap or delete points, or attach a
 * photo. The chosen layer and feature live only in preferences ("DrawLayerName", "DrawnItemID"),
 * and every getter re-reads them and queries the layer DAO, so a selection holds across menu
 * sessions. Each edit goes through pushUndo, which applies the action and keeps it on a stack that
 * undo pops. The mode setter recolours and relabels the buttons, and opening or closing the menu
 * resets the mode, the highlights and the undo history.
 */
package app.map

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.dialog.ConfirmDialogFragment
import app.dialog.NewLayerDialog
import app.dialog.TextInputDialog
import app.gnss.recording.RecordSidebarFragment
import app.layers.FilteredListItem
import app.util.AppPreferences
import app.util.LatLngHeight
import app.util.mapSession
import app.util.preferences
import app.util.showToastMessage
import app.util.vibrate2
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import geo.LatLng
import java.util.ArrayDeque
import map.edit.FeatureEditAction
import map.edit.EditAction
import map.edit.LayerPointAction
import map.edit.VertexInsertAction
import map.edit.VertexSelectAction
import map.edit.VertexSnapAction
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

/**
 * Needs the menu, its buttons, the undo button and the photo button up front, because init wires
 * their listeners and colours the snap button straight away.
 */
class DrawingController(
    val activity: MapsActivity,
    val DrawMenu: FloatingActionMenu,
    private val DrawMenuAddPoint: FloatingActionButton,
    private val DrawMenuLayer: FloatingActionButton,
    private val DrawMenuItem: FloatingActionButton,
    private val DrawMenuDeletePoint: FloatingActionButton,
    private val DrawMenuSnap: FloatingActionButton,
    private val DrawMenuRecGPS: FloatingActionButton,
    private val UndoButton: ImageButton,
    private val DrawPhotoButton: ImageButton
) {

    /**
     * Only one mode is active at a time. NONE means map clicks are ignored, except in ADD_PHOTO,
     * which works even when the menu is closed.
     */
    enum class DrawMode {
        NONE, ADD_POINT, INSERT_POINT, DELETE_POINT, ADD_PHOTO
    }

    /**
     * Runs a fresh DAO query on every read, keyed by the selected layer's subtitle. If no drawn
     * layer exists, it returns an empty list.
     */
    private val layerFeatures: ArrayList<Feature>
        get() {
            val result = ArrayList<Feature>()
            val layer = selectedLayer ?: return result
            result.addAll(FeatureLayer.dao.getFeaturesByLayer(layer.subtitle))
            return result
        }

    /**
     * Every read re-queries the drawn layers, so the list reflects layers created while the menu
     * is open.
     */
    private val layers: ArrayList<FeatureLayer>
        get() {
            val r = ArrayList<FeatureLayer>()
            r.addAll(FeatureLayer.dao.getDrawnLayers())
            return r
        }

    /**
     * Resolves the stored feature id within the selected layer and falls back to the layer's first
     * feature. The getter also refreshes cachedParts as a side effect, so each read runs two layer
     * queries and copies the coordinates.
     */
    val selectedFeature: Feature?
        get() {
            val uuid = preferences.getString("DrawnItemID", "")
            var item = layerFeatures.firstOrNull { it.uuid == uuid }
            item = item ?: layerFeatures.firstOrNull()
            cachedParts = item?.coordinates?.let { ArrayList(it) }
            return item
        }

    /**
     * A stored subtitle that no longer matches, such as a deleted layer, falls back to the first
     * drawn layer. The result is null only when no drawn layer exists.
     */
    val selectedLayer: FeatureLayer?
        get() {
            val lname = preferences.getString("DrawLayerName", "")
            var layer = layers.firstOrNull { it.subtitle == lname }
            layer = layer ?: layers.firstOrNull()
            return layer
        }

    /**
     * Is false when there is no layer, so code that branches on it treats "no layer" like a line
     * or polygon layer.
     */
    val isPointLayer: Boolean
        get() {
            val selectedLayer = this.selectedLayer
            return selectedLayer != null && selectedLayer.geomType == GeometryType.POINT
        }

    val isMenuOpen: Boolean get() = DrawMenu.isOpened
    /**
     * Defaults to on when nothing is stored. Setting it persists the value and recolours the snap
     * button, but the label is updated separately by toggleSnap and refreshLayerState.
     */
    var isSnapOn: Boolean
        get() = preferences.getBoolean("Snap", true)
        set(value) {
            preferences.edit().putBoolean("Snap", value).apply()
            if (value) {
                DrawMenuSnap.colorNormal =
                    ContextCompat.getColor(activity, R.color.floating_menu_active)
            } else {
                DrawMenuSnap.colorNormal =
                    ContextCompat.getColor(activity, R.color.floating_menu)
            }
        }

    /**
     * Last in, first out: pushUndo pushes, undo pops. It is cleared whenever the menu opens or
     * closes and on cancelDrawing, so undo never reaches past the current menu session.
     */
    private var undoStack = ArrayDeque<EditAction>()
    /**
     * A copy of the selected feature's coordinates, rewritten on each selectedFeature read and on
     * each selectFeature call.
     */
    private var cachedParts: ArrayList<LatLngHeight>? = null

    /**
     * Assigning a mode, even the same one, restyles the add, delete and photo buttons. In NONE the
     * add label depends on the layer type, so it has to be reassigned after a layer change.
     */
    var mode: DrawMode = DrawMode.NONE
        set(value) {
            field = value
            when (value) {
                DrawMode.NONE -> {
                    DrawMenuDeletePoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu)
                    DrawMenuAddPoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu)
                    // Line and polygon layers cycle through add and insert, so the idle label
                    // names both. Point layers only add.
                    DrawMenuAddPoint.labelText = if (!isPointLayer) {
                        "Add/Insert Point"
                    } else {
                        "Add Point"
                    }
                    DrawPhotoButton.setBackgroundResource(R.drawable.roundcorner)
                }
                DrawMode.ADD_POINT -> {
                    DrawMenuDeletePoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu)
                    DrawMenuAddPoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu_active)
                    DrawPhotoButton.setBackgroundResource(R.drawable.roundcorner)
                    DrawMenuAddPoint.labelText = "Add Point"
                }
                DrawMode.INSERT_POINT -> {
                    DrawMenuDeletePoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu)
                    DrawMenuAddPoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu_active_2)
                    DrawPhotoButton.setBackgroundResource(R.drawable.roundcorner)
                    DrawMenuAddPoint.labelText = "Insert Point"
                }
                DrawMode.DELETE_POINT -> {
                    DrawMenuDeletePoint.colorNormal = Color.RED
                    DrawMenuAddPoint.colorNormal =
                        ContextCompat.getColor(activity, R.color.floating_menu)
                    DrawPhotoButton.setBackgroundResource(R.drawable.roundcorner)
                }
                // Only the photo button is touched here, so the add and delete buttons keep
                // whatever colours the previous mode gave them.
                DrawMode.ADD_PHOTO -> {
                    DrawPhotoButton.setBackgroundColor(Color.GREEN)
                }
                else -> {}
            }
        }


    /**
     * Holds features created through addNewFeature. When the menu closes, any of them still
     * without points are deleted.
     */
    val newFeatures: ArrayList<Feature> = ArrayList()

    /**
     * Called when the menu opens. With no drawn layers it offers to create one and closes the menu
     * without animation, but it still goes on to refresh the labels and buttons.
     */
    private fun refreshLayerState() {
        DrawMenuSnap.labelText =
            if (isSnapOn) "Snap On" else "Snap Off"

        if (layers.size == 0) {
            val alert = AlertDialog.Builder(activity)
            alert.setIcon(R.drawable.ic_warning_black_36dp)
            alert.setTitle(activity.getString(R.string.draw_feature))
            alert.setMessage(activity.getString(R.string.drawn_feature_layer_not_found))
            alert.setPositiveButton(activity.getString(R.string.yes))
            { di, i ->
                onNoLayerConfirm(di, i)
            }
            alert.setNegativeButton(activity.getString(R.string.no), null)
            alert.show()
            DrawMenu.close(false)
        }

        DrawMenuLayer.labelText = selectedLayer?.title ?: ""

        if (isPointLayer) {
            DrawMenuItem.visibility = View.GONE
        } else {
            DrawMenuItem.visibility = View.VISIBLE
        }
        refreshButtons()

    }

    /**
     * On a line or polygon layer with no features, the add and delete buttons are hidden, because
     * there is nothing to add vertices to. Otherwise a non-empty layer makes selectedFeature
     * non-null, which the label line relies on.
     */
    private fun refreshButtons() {
        val pointLayer = isPointLayer
        if (pointLayer) {
            DrawMenuAddPoint.visibility = View.VISIBLE
            DrawMenuDeletePoint.visibility = View.VISIBLE
        } else {
            if (layerFeatures.size == 0) {
                DrawMenuItem.labelText = activity.getString(R.string.no_features_found)
                DrawMenuItem.setLabelTextColor(Color.RED)
                DrawMenuAddPoint.visibility = View.GONE
                DrawMenuDeletePoint.visibility = View.GONE
            } else {
                DrawMenuItem.setLabelTextColor(Color.WHITE)
                DrawMenuItem.labelText = selectedFeature!!.name
                DrawMenuAddPoint.visibility = View.VISIBLE
                DrawMenuDeletePoint.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Lists the layer's features by name under a first "New Feature" entry. Picking one resets the
     * mode and selects the first feature with that name, so duplicate names resolve to the
     * earliest.
     */
    private fun showFeatureMenu() {
        val popUp = PopupMenu(activity, DrawMenuItem)
        val menu = popUp.menu
        menu.add("New Feature")
        for (ln in layerFeatures) {
            menu.add(ln.name)
        }
        popUp.setOnMenuItemClickListener {
            mode = DrawMode.NONE
            if (it.title == activity.getString(R.string.new_feature)) {
                addNewFeature()
            } else {
                val featureName = it.title.toString()
                val feature = layerFeatures.first { f -> f.name == featureName }
                selectFeature(feature)
            }
            true
        }
        popUp.show()
    }

    /**
     * With ten or more drawn layers, the group and layer dialogs replace the popup.
     */
    private fun showLayerMenu() {

        if (selectLayerGroup()) return

        val popUp = PopupMenu(activity, DrawMenuLayer)
        val menu = popUp.menu
        for (ln in layers) {
            menu.add(ln.title)
        }
        popUp.setOnMenuItemClickListener {
            mode = DrawMode.NONE
            val layerName = it.title.toString()
            // Matches on title, so when two layers share a title the first one is selected.
            val lyr = layers.first { l -> l.title == layerName }
            selectLayer(lyr)
            true
        }
        popUp.show()
    }

    private fun onNoLayerConfirm(di: DialogInterface, i: Int) {
        NewLayerDialog.factory.create(true, null).show(activity.supportFragmentManager,"")
    }

    /**
     * The "[ALL]" entry is turned into an empty group name, which showLayerChooser reads as no
     * filter.
     */
    private fun onGroupItemClick(items: ArrayList<CharSequence>, di: DialogInterface, i: Int) {
        val group = items[i]
        if (group=="[ALL]")
            showLayerChooser("")
        else
            showLayerChooser(group.toString())
    }

    /**
     * A FilteredListItem's uuid is the layer subtitle, as built in showLayerChooser, so the lookup
     * is by subtitle.
     */
    private fun onLayerChooserItemClick(items: ArrayList<FilteredListItem>, di: DialogInterface, i: Int) {
        val uuid = items[i].uuid
        val lyr = layers.first { it.subtitle == uuid }
        selectLayer(lyr)
    }

    /**
     * Proposes a default name, then creates the feature only when the dialog's validator accepts
     * the typed name.
     */
    private fun addNewFeature() {
        val parent = selectedLayer?.title ?: ""
        // find the first "<layer> <n>" name that no feature uses yet
        var i = 0
        // Example: with features "Roads 1" and "Roads 2" in layer "Roads", i stops at 3 and "Roads
        // 3" is proposed.
        while (true) {
            ++i
            val exists = layerFeatures.firstOrNull { it.name == "$parent $i" } ?: break
        }
        TextInputDialog.factory.create(
            activity.getString(R.string.new_feature),
            activity.getString(R.string.new_feature_msg),
            activity.getString(R.string.feature_name),
            activity.getString(R.string.add),
            activity.getString(R.string.cancel),
            true, true, "$parent $i"
        ).apply {
            // Returning false keeps the dialog open. A name already used in the layer is rejected
            // with a toast, and a missing layer is rejected silently.
            positiveValidator = f@{ text ->
                val exists = layerFeatures.firstOrNull { feature -> feature.name == text }
                if (exists != null) {
                    showToastMessage(
                        this@DrawingController.activity,
                        this@DrawingController.activity.getString(R.string.line_exists, text)
                    )
                    return@f false
                }
                val layerId = selectedLayer?.subtitle ?: return@f false
                // An id of -1 is passed for a feature that does not exist yet. After saving, the
                // feature becomes the selection and is tracked in newFeatures so it can be removed
                // if it is left empty.
                val feature = Feature(-1, layerId = layerId, name = text, remarks = "")
                feature.save()
                selectFeature(feature)
                newFeatures.add(feature)
                return@f true
            }
        }.show(activity.supportFragmentManager, "")
    }

    private fun onFeatureButtonClick(view: View) {
        showFeatureMenu()
    }

    private fun onDeletePointButtonClick(view: View) {
        toggleDeleteMode()
    }

    private fun onSnapButtonClick(view: View) {
        toggleSnap()
    }

    private fun onRecGpsButtonClick(view: View) {
        openFeatureDetails()
    }

    private fun onUndoButtonClick(view: View) {
        undo()
    }

    /**
     * Reads DrawMenu.isOpened rather than the callback argument to tell opening from closing. If
     * an overlay is active, the toggle cancels drawing instead.
     */
    private fun onMenuToggled(opened: Boolean) {

        undoStack.clear()
        if (activity.activeOverlay() != null) {
            cancelDrawing()
        } else if (isMenuOpen) {
            // The map session enters drawing view only when the feature preference is on. The
            // controller's own mode is reset either way.
            if (AppPreferences.isFeatureEnabled)
                mapSession?.drawMode = ViewMode.DRAWING
            mode = DrawMode.NONE
            DrawMenuSnap.labelText = if (isSnapOn) "Snap On" else "Snap Off"
            refreshLayerState()
            refreshHighlights()
        } else {
            mode = DrawMode.NONE
            // drop features created in this session that never got a point
            for (f in newFeatures) {
                if (f.countPoints() == 0)
                    f.delete()
            }
            UndoButton.visibility = View.GONE
            clearHighlights()
        }
    }

    /**
     * Hooks every menu button to its handler and matches the snap button's colour to the stored
     * setting before the user first opens the menu.
     */
    init {
        DrawMenu.setOnMenuToggleListener(this::onMenuToggled)
        DrawMenuAddPoint.setOnClickListener(this::onAddPointButtonClick)
        DrawMenuLayer.setOnClickListener(this::onLayerButtonClick)
        DrawMenuItem.setOnClickListener(this::onFeatureButtonClick)
        DrawMenuDeletePoint.setOnClickListener(this::onDeletePointButtonClick)
        DrawMenuSnap.setOnClickListener(this::onSnapButtonClick)
        DrawMenuRecGPS.setOnClickListener(this::onRecGpsButtonClick)
        if (isSnapOn) {
            DrawMenuSnap.colorNormal =
                ContextCompat.getColor(activity, R.color.floating_menu_active)
        } else {
            DrawMenuSnap.colorNormal =
                ContextCompat.getColor(activity, R.color.floating_menu)
        }

        UndoButton.setOnClickListener(this::onUndoButtonClick)
    }

    private fun onAddPointButtonClick(view: View) {
        cycleAddMode()
    }

    private fun onLayerButtonClick(view: View) {
        showLayerMenu()
    }

    /**
     * Unselects every marker and turns off halos on every polyline and polygon in the session,
     * then redraws.
     */
    fun clearHighlights() {
        mapSession!!.apply {
            for (m in markers) {
                m.selected = false
            }
            for (p in polylines) {
                p.setHaloEnabled(false)
            }
            for (p in polygons) {
                p.haloEnabled = false
            }
        }
        mapSession?.cadControl?.invalidate()
    }

    /**
     * Highlights shapes whose tag contains the stored feature id, so only the selected feature's
     * parts stand out. With no feature selected, it clears all highlights.
     */
    fun refreshHighlights() {

        if (selectedFeature == null) {
            clearHighlights()
            return
        }
        val itemId = preferences.getString("DrawnItemID", "") ?: return
        mapSession!!.apply {
            for (m in markers) {
                val mine = m.tag.contains(itemId)
                m.selected = mine
            }
            for (p in polylines) {
                p.setHaloEnabled(p.tag.contains(itemId))
            }
            for (p in polygons) {
                p.haloEnabled = p.tag.contains(itemId)
            }
        }
        mapSession?.cadControl?.invalidate()
    }

    /**
     * Photo placement is checked first and does not need the open menu. Points are added only in
     * ADD_POINT or INSERT_POINT, and the map click is always reported as not consumed.
     */
    fun onMapClick(pt: LatLng): Boolean {
        if (mode == DrawMode.ADD_PHOTO) {
            attachPhoto(pt)
            return false
        }
        if (!isMenuOpen) {
            return false
        }
        if (mode != DrawMode.ADD_POINT && mode != DrawMode.INSERT_POINT) {
            return false
        }
        if (isPointLayer) {
            addPointToLayer(pt)
        } else {
            // Line and polygon layers need a feature to receive the vertex. Point layers create a
            // new point feature per click.
            if (selectedFeature == null) return false
            if (mode == DrawMode.ADD_POINT)
                addPointEdit(pt)
            else if (mode == DrawMode.INSERT_POINT)
                insertPointEdit(pt)
        }
        return false
    }

    /**
     * Marker tags are split on "||": part 0 "FEATURE", part 1 the layer id, part 2 the feature id,
     * then optional parts. Markers without the "FEATURE" prefix are consumed without action while
     * the menu is open.
     */
    fun onMarkerClick(m: MapMarker, drawingMode: Boolean, position: LatLng): Boolean {

        if (!isMenuOpen) return false

        val t = m.tag.toString()

        if (!t.startsWith("FEATURE")) return true

        if (mode == DrawMode.DELETE_POINT) {
            return if (selectedLayer!!.geomType === GeometryType.POINT)
                confirmDeleteNode(position, t)
            else
                confirmDeleteFeaturePoint(position, t)

        } else if (mode == DrawMode.ADD_POINT || mode == DrawMode.INSERT_POINT) {
            return handleSnapTag(t, position)
        }

        // In NONE or ADD_PHOTO mode, tapping a drawn feature's marker makes it the current layer
        // and feature.
        return selectFeatureByTag(t)

    }

    /**
     * Accepts a tag only for drawn layers while the menu is open and no mode is active. Example:
     * "FEATURE||L1||F1" selects layer L1 and then feature F1.
     */
    fun handleTag(tagString: String): Boolean {
        val tag = tagString.split("||")
        if (tag[0] != "FEATURE") return false
        if (!isMenuOpen) return false
        if (mode != DrawMode.NONE) return false
        if (tag[0] == "FEATURE") {
            val layer = FeatureLayer.dao.findByUuid(tag[1]) ?: return false
            if (!layer.isDrawn) return false
            selectLayer(layer)
            selectFeature(Feature.findByUuid(tag[2]))
            return true
        }
        return false
    }


    /**
     * The action is pushed before redo() applies it, and the undo button is shown on the first
     * push.
     */
    fun pushUndo(ea: EditAction) {
        undoStack.push(ea)
        UndoButton.visibility = View.VISIBLE
        if (AppPreferences.isVibrateOnRecord) vibrate2(50)
        // The edit takes effect here through redo(), and highlights are refreshed so new geometry
        // of the selected feature is marked.
        ea.redo()
        refreshHighlights()
    }

    /**
     * Hands the selected layer's subtitle and feature uuid to a new recording sidebar. Empty
     * strings stand for no selection.
     */
    fun openFeatureDetails() {
        val rsbf = RecordSidebarFragment()
        val parentLayerId = selectedLayer?.subtitle ?: ""
        rsbf.pendingLayerId = parentLayerId
        val groupName = selectedFeature?.uuid ?: ""
        rsbf.layerGroup = groupName
        activity.openSidebar(rsbf)
    }

    /**
     * Returns true when it showed a dialog, so the caller skips its popup. Example: 9 drawn layers
     * returns false, while 12 layers with no groups opens the flat layer list.
     */
    fun selectLayerGroup(): Boolean {
        val dao = FeatureLayer.dao
        val count = dao.countDrawn()
        if (count < 10) return false
        val groups = dao.getGroupNames()
        if (groups.size == 0)
            showLayerChooser("")
        else
            showGroupChooser(groups)
        return true
    }

    /**
     * Returns true for a found feature even when its layer is not drawn, consuming the click
     * without changing the selection.
     */
    fun selectFeatureByTag(tag: String): Boolean {
        val t = tag.split("||")
        val path = t[2]
        val ln = Feature.findByUuid(path) ?: return false
        if (!ln.layer.isDrawn) return true
        selectLayer(ln.layer)
        selectFeature(ln)
        return true
    }

    /**
     * The "[ALL]" entry is first, so index 0 in the click handler means every drawn layer.
     */
    fun showGroupChooser(groups: ArrayList<String>) {
        val items = ArrayList<CharSequence>()
        items.add("[ALL]")
        groups.forEach { items.add(it) }
        val alert = AlertDialog.Builder(activity)
        alert.setTitle("Select Layer Group")
        alert.setItems(items.toTypedArray(),
            DialogInterface.OnClickListener(function = { di, i ->
                onGroupItemClick(items, di, i)
            }))
        val dialog = alert.create()
        dialog.show()
    }

    /**
     * An empty group name lists all drawn layers; any other name keeps only layers with exactly
     * that groupName.
     */
    fun showLayerChooser(groupName: String) {

        val items = ArrayList<FilteredListItem>()

        val filteredLayers = if (groupName=="") {
            FeatureLayer.dao.getDrawnLayers()
        } else {
            FeatureLayer.dao.getDrawnLayers().filter { it.groupName==groupName }
        }

        filteredLayers.forEach {
            items.add(FilteredListItem( it.subtitle, it.title))
        }
        val alert = AlertDialog.Builder(activity)
        alert.setTitle("Select Layer")
        alert.setItems(items.map { it.displayName }.toTypedArray(),
            DialogInterface.OnClickListener(function = { di, i ->
                onLayerChooserItemClick(items, di, i)
            }))
        val dialog = alert.create()
        dialog.show()
    }

    /**
     * Writes the flipped value through isSnapOn's setter, which stores and recolours it, and then
     * updates the label.
     */
    fun toggleSnap() {
        isSnapOn = !isSnapOn
        if (isSnapOn)
            DrawMenuSnap.labelText = "Snap On"
        else
            DrawMenuSnap.labelText = "Snap Off"
    }

    /**
     * Reverses only the most recent action, and hides the undo button once the stack is empty. An
     * empty stack is a no-op.
     */
    fun undo() {
        if (undoStack.size <= 0) return
        if (AppPreferences.isVibrateOnRecord) vibrate2(50)
        val ea = undoStack.pop()
        ea.undo()
        if (undoStack.size == 0)
            UndoButton.visibility = View.GONE
    }

    /**
     * Closing the menu with animation also fires onMenuToggled, which resets the mode and
     * highlights.
     */
    fun cancelDrawing() {
        undoStack.clear()
        UndoButton.visibility = View.GONE
        DrawMenu.close(true)
    }

    /**
     * Persists the feature id first so refreshHighlights reads the new one. An empty stored id
     * then makes selectedFeature fall back to the layer's first feature. Point layers stop here
     * because they have no feature button.
     */
    fun selectFeature(value: Feature?) {
        cachedParts = value?.coordinates?.let { ArrayList(it) }
        preferences.edit().putString("DrawnItemID", value?.uuid ?: "").apply()
        refreshHighlights()
        if (isPointLayer) return

        DrawMenuItem.labelText = value?.name ?: activity.getString(R.string.no_features_found)
        if (DrawMenuItem.labelText == activity.getString(R.string.no_features_found)) {
            DrawMenuItem.setLabelTextColor(Color.RED)
        } else {
            DrawMenuItem.setLabelTextColor(Color.WHITE)
        }
        DrawMenuAddPoint.visibility = if (value == null) View.GONE else View.VISIBLE
        DrawMenuDeletePoint.visibility = if (value == null) View.GONE else View.VISIBLE
    }

    /**
     * The layer key must be stored before layerFeatures is read at the end, because that getter
     * looks up the layer through the preferences. Resetting the mode also restores the idle add
     * label for the new layer type.
     */
    fun selectLayer(value: FeatureLayer?) {
        preferences.edit().putString("DrawLayerName", value?.subtitle ?: "").apply()
        DrawMenuLayer.labelText =
            value?.title ?: ""
        mode = DrawMode.NONE
        if (value != null && value.geomType == GeometryType.POINT) {
            DrawMenuItem.visibility = View.GONE
        } else {
            DrawMenuItem.visibility = View.VISIBLE
        }
        selectFeature(layerFeatures.firstOrNull())
        refreshButtons()
    }

    /**
     * Point layers switch between ADD_POINT and NONE. Line and polygon layers go NONE → ADD_POINT
     * → INSERT_POINT → NONE, and DELETE_POINT or ADD_PHOTO jump straight to ADD_POINT.
     */
    private fun cycleAddMode() {
        if (isPointLayer) {
            mode = when (mode) {
                DrawMode.ADD_POINT -> DrawMode.NONE
                else -> DrawMode.ADD_POINT
            }
        } else {
            mode = when (mode) {
                DrawMode.ADD_POINT -> DrawMode.INSERT_POINT
                DrawMode.INSERT_POINT -> DrawMode.NONE
                else -> DrawMode.ADD_POINT
            }
        }
    }

    /**
     * Adds a vertex to the selected feature. A non-empty snapId names the item snapped to, as
     * taken from a five-part marker tag.
     */
    private fun addPointEdit(pt: LatLng, snapId: String = "") {
        val ln = selectedFeature ?: return
        pushUndo(VertexInsertAction(ln.uuid, pt, snapId))
    }

    /**
     * Restores the photo button's background and leaves photo mode after a single placement.
     */
    private fun attachPhoto(pt: LatLng) {
        DrawPhotoButton.background = ContextCompat.getDrawable(
            activity,
            R.drawable.roundcorner
        )
        val phl = activity.photoLinker()
        phl.attachAt(pt)
        mode = DrawMode.NONE
    }

    /**
     * Switches photo placement on with a short toast, or off when it is already active.
     */
    fun togglePhotoMode() {
        if (mode != DrawMode.ADD_PHOTO) {
            Toast.makeText(
                activity, "Pick Photo Point on Map",
                Toast.LENGTH_SHORT
            ).show()
            mode = DrawMode.ADD_PHOTO
        } else
            mode = DrawMode.NONE
    }

    /**
     * Insert mode uses a VertexSnapAction rather than VertexInsertAction, passing the same uuid,
     * point and snapId.
     */
    private fun insertPointEdit(pt: LatLng, snapId: String="") {
        val ln = selectedFeature ?: return
        pushUndo(VertexSnapAction(ln.uuid, pt, snapId))
    }

    private fun toggleDeleteMode() {
        mode = if (mode == DrawMode.DELETE_POINT)
            DrawMode.NONE
        else
            DrawMode.DELETE_POINT
    }

    /**
     * Each click on a point layer creates one point through LayerPointAction, keyed by the layer
     * subtitle.
     */
    private fun addPointToLayer(pt: LatLng) {
        val layer = selectedLayer ?: return
        pushUndo(LayerPointAction(layer.subtitle, pt))
    }

    /**
     * When the tapped marker belongs to another layer, the code searches the selected layer for a
     * feature whose first point equals the tap position exactly. If several match, the last one
     * wins. With no match, the tap is not consumed.
     */
    fun confirmDeleteNode(position: LatLng, tag: String): Boolean {
        val t = tag.split("||")
        val layerId = t[1]
        var nodeId = ""
        if (selectedLayer == null) return false
        if (selectedLayer!!.subtitle != layerId) {
            for (f in selectedLayer!!.features) {
                val node = f.loadPoints().firstOrNull()
                if (node != null && node.lat == position.latitude && node.lon == position.longitude) {
                    nodeId = f.uuid
                }
            }
        } else {
            nodeId = t[2]
        }

        if (nodeId == "") return false

        val dialog = ConfirmDialogFragment.factory.create(
            R.string.delete_point,
            R.string.delete_point_msg,
            R.string.yes,
            R.string.no, true
        )
        // The feature is removed from the GNSS listener before the undoable delete action is
        // applied, and both happen only when the user confirms.
        dialog.setPositiveEnabled {
            mapSession?.gnssListener?.removeFeature(nodeId)
            pushUndo(FeatureEditAction(nodeId))
            true
        }
        dialog.show(activity.supportFragmentManager, "")
        return true
    }

    /**
     * Finds the sequence number of the tapped vertex. A tag for the selected feature carries it in
     * part 3; otherwise the selected feature's points are scanned for an exact position match.
     */
    fun confirmDeleteFeaturePoint(position: LatLng, tag: String): Boolean {
        if (selectedFeature == null) return false
        val t = tag.split("||")
        val featureId = t[2]
        var point = -1
        if (selectedFeature!!.uuid == featureId)
            point = t[3].toInt()
        else {
            val nodes = selectedFeature!!.loadPoints()
            nodes.forEach {
                if (it.lat == position.latitude && it.lon == position.longitude)
                    point = it.seq
            }
        }

        if (point == -1) return false

        val dialog = ConfirmDialogFragment.factory.create(
            R.string.delete_point,
            R.string.delete_point_msg,
            R.string.yes,
            R.string.no, true
        )
        // Points are reloaded at confirm time and matched by seq, so the vertex is looked up again
        // rather than taken from the earlier scan.
        dialog.setPositiveEnabled {
            val node = selectedFeature!!.loadPoints().firstOrNull { it.seq == point }
            if (node != null) {
                pushUndo(VertexSelectAction(selectedFeature!!.uuid, node.uuid))
            }
            true
        }
        dialog.show(activity.supportFragmentManager, "")
        return true
    }

    /**
     * With snap off, the click is a plain add or insert at the marker position. With snap on, only
     * a five-part tag carries the snap target. With snap on, point layers consume the click
     * without adding anything.
     */
    fun handleSnapTag(tag: String, position: LatLng): Boolean {
        // The parts are only read in the snap branch below.
        val e = tag.split("||")
        if (!isSnapOn) {
            if (isPointLayer)
                addPointToLayer(position)
            else if (mode == DrawMode.ADD_POINT)
                addPointEdit(position)
            else if (mode == DrawMode.INSERT_POINT) {
                insertPointEdit(position)
            }
            return true
        }
        if (!isPointLayer) {
            // the fifth tag part is the id of the item snapped to
            if (selectedFeature == null || e.size != 5) return false
            if (mode == DrawMode.ADD_POINT)
                addPointEdit(position, e[4])
            else if (mode == DrawMode.INSERT_POINT)
                insertPointEdit(position, e[4])
            return true
        }
        // Point layers with snap on fall through to here.
        return true
    }
}
