/*
 * Backs the layer sidebar's list: each row shows one entry of Data, and getView reuses or inflates
 * the row layout and hands it to a binder chosen by the layer's runtime type. Feature layers get
 * style, settings and delete buttons. MBTiles, shapefile, GeoPackage, GeoJSON, WMS and XYZ layers
 * share an options strip with up, down and delete buttons, and a settings button on some types;
 * the strip is visible only on the row at selectedPosition. Visibility checkboxes save the layer
 * and pass the change to mapSession, and reordering swaps neighbouring entries along with their
 * zIndex values. Each removal or swap in Data is followed by notifyDataSetChanged, which rebinds
 * the rows so the positions captured by their click handlers are current again.
 */
package app.layers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attributes.FeatureLayer
import app.attributes.MapLayer
import app.attributes.PointMarker
import app.dialog.ConfirmDialogFragment
import app.dialog.GeoPackageLayerDialog
import app.dialog.LayerSettingsDialog
import app.dialog.SymbolPicker
import app.dialog.SymbolStyleDialog
import app.dialog.WmsLayerDialog
import app.dialog.TileLayerDialog
import app.gnss.recording.LayerSidebarFragment
import app.mbtiles.MbtilesLayer
import app.migration.Project
import app.shapefile.ShapefileLayer
import app.util.mapSession
import app.util.showToast
import app.wms.ExternalLayer as WmsLayer
import geojson2.ExternalLayer as GeojsonLayer
import geopackage.GpkgLayer
import java.io.File
import layers.ExternalLayer
import layers.GeoPackageLayer
import layers.XyzLayer
import np.com.softwel.nwash_cu.R

/**
 * The sidebar fragment is kept so the WMS and tile dialogs can be shown through its parent
 * fragment manager and given it as their target.
 */
class LayerListAdapter(private val sidebar: LayerSidebarFragment, ctx: Context) : BaseAdapter() {

	/**
	 * Used for strings, colours and dialogs, and cast to AppCompatActivity wherever a fragment
	 * manager is needed, so it must be an activity for those paths.
	 */
	private var context: Context = ctx
	/**
	 * Row order is list order: every position passed to the binders and handlers indexes into this
	 * list, so it must not change between a bind and a click without a rebind.
	 */
	var Data = ArrayList<MapLayer>()
	/**
	 * -1 means no row is highlighted. The move methods shift it by one, so the highlight follows
	 * the layer that was moved.
	 */
	var selectedPosition = -1

	override fun getCount(): Int {
		return Data.size
	}

	override fun getItem(position: Int): Any {
		return Data[position]
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	/**
	 * Reuses the recycled row when one is given and otherwise inflates row_item_layer. A recycled
	 * row may still carry listeners and visibility states from another layer type, which is why
	 * each binder resets them. The when picks the first matching type, so shapefile and GeoPackage
	 * rows share one binder, and WMS and XYZ rows share another. Layers of any other type leave
	 * the row as it was inflated or recycled.
	 */
	override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
		val vi = view ?: run {
			val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			inflater.inflate(R.layout.row_item_layer, parent, false)
		}
		when (Data[position]) {
			is FeatureLayer -> bindFeatureLayerView(position, vi)
			is MbtilesLayer -> bindMbtilesView(position, vi)
			is ShapefileLayer ->bindRemoteLayerView(position, vi)
			is GpkgLayer ->bindRemoteLayerView(position, vi)
			is GeojsonLayer ->bindGeojsonView(position, vi)
			is WmsLayer -> bindCustomLayerView(position, vi)
			is XyzLayer -> bindCustomLayerView(position, vi)
		}
		return vi
	}

	/**
	 * Binds a drawn or imported feature layer. The subtitle is the key the GNSS listener uses to
	 * find the layer.
	 */
	fun bindFeatureLayerView(position: Int, vi: View) {
		val title = vi.findViewById<TextView>(androidx.media.R.id.text)
		val number = vi.findViewById<TextView>(R.id.header)
		val container = vi.findViewById<ConstraintLayout>(R.id.container)
		val layerOptions = vi.findViewById<LinearLayout>(R.id.layerOptions)
		val isActiveCheckBox = vi.findViewById<CheckBox>(R.id.chkIsActive)
		val btnDataLayerStyle = vi.findViewById<ImageButton>(R.id.btndataLayerStyle)
		val btnDataLayerSettings = vi.findViewById<ImageButton>(R.id.btnDataLayerSettings)
		val btnDeleteDataLayer = vi.findViewById<ImageButton>(R.id.btnDeleteDataLayer)

		val featureLayer = Data[position] as FeatureLayer

		number?.text = featureLayer.title
		if (featureLayer.isDrawn) {
			// The second line of the row shows the geometry type label, using a separate string
			// for drawn layers.
			title?.text = context.getString(R.string.feature_layer_type_label_drawn, featureLayer.geomType.label)
		} else {
			title?.text = context.getString(R.string.feature_layer_type_label, featureLayer.geomType.label)
		}

		// Feature layers are never reordered, so the up, down and delete strip used by other layer
		// types stays hidden.
		layerOptions?.visibility = LinearLayout.GONE

		if (position == selectedPosition) {
			container?.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			btnDeleteDataLayer?.visibility = ImageButton.VISIBLE
			btnDataLayerSettings?.visibility = ImageButton.VISIBLE
		} else {
			container?.setBackgroundColor(Color.TRANSPARENT)
			btnDeleteDataLayer?.visibility = ImageButton.GONE
			btnDataLayerSettings?.visibility = ImageButton.GONE
		}

		// Detaches the old listeners before setting isChecked, so restoring the saved state on a
		// recycled row does not fire a handler bound for another position.
		isActiveCheckBox.setOnClickListener(null)
		isActiveCheckBox.setOnCheckedChangeListener { _, isChecked -> }
		isActiveCheckBox.isChecked = featureLayer.isVisible
		// A user toggle writes the flag to the list entry, saves the feature layer, and shows or
		// hides it on the map through the GNSS listener by subtitle.
		isActiveCheckBox.setOnCheckedChangeListener { compoundButton, isChecked ->
			Data[position].isVisible = isChecked
			(Data[position] as FeatureLayer).save()
			mapSession?.gnssListener?.setLayerVisible(featureLayer.subtitle, isChecked)
		}

		btnDataLayerStyle.visibility = ImageButton.VISIBLE
		// The style button's icon is the layer's current symbol drawn for its geometry type, so it
		// changes after showFeatureStyle saves a new style and the list is rebound.
		btnDataLayerStyle.setImageBitmap(featureLayer.style.renderGeometry(featureLayer.geomType))

		btnDeleteDataLayer.setOnClickListener {
			confirmDeleteFeatureLayer(position)
		}

		btnDataLayerSettings.setOnClickListener {
			showFeatureSettings(position)
		}

		btnDataLayerStyle.setOnClickListener {
			showFeatureStyle(position)
		}

		// Throws if no project is current. Because this runs last, it replaces the selection-based
		// delete visibility set above: the button is hidden on every row of a locked project and
		// shown on every row otherwise.
		val project = Project.current()!!
		btnDeleteDataLayer.visibility = if (project.isLocked()) ImageButton.GONE else ImageButton.VISIBLE
	}

	/**
	 * Binds an MBTiles layer, whose second line shows the file path it was loaded from.
	 */
	private fun bindMbtilesView(position: Int, vi: View) {
		val title = vi.findViewById<TextView>(androidx.media.R.id.text)
		val number = vi.findViewById<TextView>(R.id.header)
		val container = vi.findViewById<ConstraintLayout>(R.id.container)
		val layerOptions = vi.findViewById<LinearLayout>(R.id.layerOptions)
		val isActiveCheckBox = vi.findViewById<CheckBox>(R.id.chkIsActive)
		val btnUp = vi.findViewById<ImageButton>(R.id.btnLayerUp)
		val btnDown = vi.findViewById<ImageButton>(R.id.btnLayerDown)
		val btnDelete = vi.findViewById<ImageButton>(R.id.btnDeleteLayer)
		val btnSettings = vi.findViewById<ImageButton>(R.id.btnSettings)
		val btnDataLayerStyle = vi.findViewById<ImageButton>(R.id.btndataLayerStyle)
		val btnDataLayerSettings = vi.findViewById<ImageButton>(R.id.btnDataLayerSettings)
		val btnDeleteDataLayer = vi.findViewById<ImageButton>(R.id.btnDeleteDataLayer)

		val mbtilesLayer = Data[position] as MbtilesLayer


		// Hides the feature-layer buttons that a recycled feature row may have left visible.
		btnDataLayerStyle.visibility = ImageButton.GONE
		btnDataLayerSettings.visibility = ImageButton.GONE

		btnDown.visibility = ImageButton.VISIBLE
		btnUp.visibility = ImageButton.VISIBLE
		btnSettings.visibility = ImageButton.VISIBLE
		btnDeleteDataLayer.visibility = ImageButton.GONE


		if (position == selectedPosition) {
			container?.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			container.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			layerOptions.visibility = LinearLayout.VISIBLE
		} else {
			container?.setBackgroundColor(Color.TRANSPARENT)
			layerOptions.visibility = LinearLayout.GONE
		}

		number?.text = mbtilesLayer.title
		title?.text = mbtilesLayer.filePath

		// Runs after the VISIBLE set above, so MBTiles rows end up with no settings button.
		btnSettings.visibility = ImageButton.GONE

		// The header is black for a visible layer and grey for a hidden one. The click handler
		// repeats this because a toggle does not rebind the row.
		number?.setTextColor(
			if (mbtilesLayer.isVisible) {
				Color.BLACK
			} else {
				Color.GRAY
			}
		)

		// Clears any checked-change listener left by a feature row. The click listener below fires
		// only on a user tap, so setting isChecked here does not save anything.
		isActiveCheckBox.setOnCheckedChangeListener(null)
		isActiveCheckBox.isChecked = mbtilesLayer.isVisible
		isActiveCheckBox.setOnClickListener {
			mbtilesLayer.isVisible = isActiveCheckBox.isChecked
			mbtilesLayer.save()

			number?.setTextColor(
				if (mbtilesLayer.isVisible) {
					Color.BLACK
				} else {
					Color.GRAY
				}
			)

			// Saving alone does not change the map, so the session is told to redraw this layer.
			mapSession?.updateLayer(mbtilesLayer)
		}

		btnUp.setOnClickListener { moveLayerUp(position) }
		btnDown.setOnClickListener { moveLayerDown(position) }
		btnDelete.setOnClickListener { confirmDeleteLayer(position) }
	}

	@SuppressLint("SetTextI18n")
	private fun bindRemoteLayerView(position: Int, vi: View) {
		val title = vi.findViewById<TextView>(androidx.media.R.id.text)
		val number = vi.findViewById<TextView>(R.id.header)
		val container = vi.findViewById<ConstraintLayout>(R.id.container)
		val layerOptions = vi.findViewById<LinearLayout>(R.id.layerOptions)
		val isActiveCheckBox = vi.findViewById<CheckBox>(R.id.chkIsActive)
		val btnUp = vi.findViewById<ImageButton>(R.id.btnLayerUp)
		val btnDown = vi.findViewById<ImageButton>(R.id.btnLayerDown)
		val btnDelete = vi.findViewById<ImageButton>(R.id.btnDeleteLayer)
		val btnSettings = vi.findViewById<ImageButton>(R.id.btnSettings)
		val btnDataLayerStyle = vi.findViewById<ImageButton>(R.id.btndataLayerStyle)
		val btnDataLayerSettings = vi.findViewById<ImageButton>(R.id.btnDataLayerSettings)
		val btnDeleteDataLayer = vi.findViewById<ImageButton>(R.id.btnDeleteDataLayer)

		val geopackageLayer = Data[position]
		val geopackageSubtitle = geopackageLayer.subtitle
		// Prefer the instance held by the feature overlay, falling back to the list entry
		val layer = mapSession!!.featureOverlay.layers.firstOrNull {
			it.subtitle == geopackageSubtitle
		} ?: (Data[position] as GeoPackageLayer )

		btnDataLayerStyle.visibility = ImageButton.GONE
		btnDataLayerSettings.visibility = ImageButton.GONE

		btnDown.visibility = ImageButton.VISIBLE
		btnUp.visibility = ImageButton.VISIBLE
		btnSettings.visibility = ImageButton.VISIBLE
		btnDeleteDataLayer.visibility = ImageButton.GONE


		if (position == selectedPosition) {
			container?.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			container.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			layerOptions.visibility = LinearLayout.VISIBLE
		} else {
			container?.setBackgroundColor(Color.TRANSPARENT)
			layerOptions.visibility = LinearLayout.GONE
		}

		number?.text = layer.title

		// The " (ERROR)" suffix marks layers whose loadFailed flag is set, the same flag that
		// makes the settings button show an error dialog.
		title?.text = "${File(layer.fullPath).name}" + if (layer.loadFailed) " (ERROR)" else ""

		// Settings stays visible here because showLayerInfo gives these layers either a style
		// dialog or a load error.
		btnSettings.visibility = ImageButton.VISIBLE

		number?.setTextColor(
			if (layer.isVisible) {
				Color.BLACK
			} else {
				Color.GRAY
			}
		)

		// Replaces the previous row's click handler with an empty one, then removes the
		// checked-change listener, before restoring the state.
		isActiveCheckBox.setOnClickListener {  }
		isActiveCheckBox.setOnCheckedChangeListener(null)
		isActiveCheckBox.isChecked = layer.isVisible
		// The toggle is saved on the bound layer and then copied to the overlay instance with the
		// same subtitle. When the bound layer came from Data, this keeps the overlay copy in step
		// with it.
		isActiveCheckBox.setOnClickListener {
			layer.isVisible = isActiveCheckBox.isChecked
			layer.save()

			val overlayLayer =
				mapSession?.featureOverlay?.layers?.firstOrNull { it.subtitle == layer.subtitle }
			overlayLayer?.let {
				it.isVisible = isActiveCheckBox.isChecked
			}

			number?.setTextColor(
				if (layer.isVisible) {
					Color.BLACK
				} else {
					Color.GRAY
				}
			)

			mapSession?.updateLayer(layer)
		}

		btnSettings.setOnClickListener { showLayerInfo(position) }
		btnUp.setOnClickListener { moveLayerUp(position) }
		btnDown.setOnClickListener { moveLayerDown(position) }
		btnDelete.setOnClickListener { confirmDeleteLayer(position) }
	}

	/**
	 * Binds a WMS or XYZ tile layer; the second line shows its fullPath.
	 */
	private fun bindCustomLayerView(position: Int, vi: View) {
		val title = vi.findViewById<TextView>(androidx.media.R.id.text)
		val number = vi.findViewById<TextView>(R.id.header)
		val container = vi.findViewById<ConstraintLayout>(R.id.container)
		val layerOptions = vi.findViewById<LinearLayout>(R.id.layerOptions)
		val isActiveCheckBox = vi.findViewById<CheckBox>(R.id.chkIsActive)
		val btnUp = vi.findViewById<ImageButton>(R.id.btnLayerUp)
		val btnDown = vi.findViewById<ImageButton>(R.id.btnLayerDown)
		val btnDelete = vi.findViewById<ImageButton>(R.id.btnDeleteLayer)
		val btnSettings = vi.findViewById<ImageButton>(R.id.btnSettings)
		val btnDataLayerStyle = vi.findViewById<ImageButton>(R.id.btndataLayerStyle)
		val btnDataLayerSettings = vi.findViewById<ImageButton>(R.id.btnDataLayerSettings)
		val btnDeleteDataLayer = vi.findViewById<ImageButton>(R.id.btnDeleteDataLayer)

		val layer = Data[position] as ExternalLayer

		btnDataLayerStyle.visibility = ImageButton.GONE
		btnDataLayerSettings.visibility = ImageButton.GONE

		btnDown.visibility = ImageButton.VISIBLE
		btnUp.visibility = ImageButton.VISIBLE
		btnSettings.visibility = ImageButton.VISIBLE
		btnDeleteDataLayer.visibility = ImageButton.GONE

		if (position == selectedPosition) {
			container?.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			container.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			layerOptions.visibility = LinearLayout.VISIBLE
		} else {
			container?.setBackgroundColor(Color.TRANSPARENT)
			layerOptions.visibility = LinearLayout.GONE
		}

		number?.text = layer.title
		title?.text = layer.fullPath

		// Opens the edit dialog that matches the layer type. Both dialogs get the sidebar so it
		// can hear about the edit, and any other ExternalLayer type ignores the click.
		btnSettings.setOnClickListener {
			when(layer) {
				is WmsLayer -> {
					WmsLayerDialog.newEditInstance(layer, sidebar)
						.show(sidebar.parentFragmentManager, null)
				}
				is XyzLayer -> {
					TileLayerDialog.newInstanceForLayer(layer, sidebar)
						.show(sidebar.parentFragmentManager, null)
				}
			}

		}

		number?.setTextColor(if (layer.isVisible) Color.BLACK else Color.GRAY)

		isActiveCheckBox.setOnCheckedChangeListener(null)
		isActiveCheckBox.isChecked = layer.isVisible
		// The same user-tap-only pattern as the other external layers: set the flag, save it,
		// recolour the header and redraw the layer.
		isActiveCheckBox.setOnClickListener {
			layer.isVisible = isActiveCheckBox.isChecked
			layer.save()

			number?.setTextColor(if (layer.isVisible) Color.BLACK else Color.GRAY)
			mapSession?.updateLayer(layer)

		}

		btnUp.setOnClickListener { moveLayerUp(position) }
		btnDown.setOnClickListener { moveLayerDown(position) }
		btnDelete.setOnClickListener { confirmDeleteLayer(position) }
	}

	/**
	 * The position is captured when the dialog is built, so the Yes handler deletes whatever entry
	 * holds that index when it is pressed.
	 */
	private fun confirmDeleteFeatureLayer(position: Int) {
		val box = AlertDialog.Builder(context)
		box.setIcon(R.drawable.ic_warning_black_36dp)
		box.setTitle(R.string.delete_layer)
		box.setMessage(R.string.delete_layer_msg)
		// Deletes the layer's stored data, drops it from the GNSS listener by subtitle, then
		// removes the row and rebinds.
		box.setPositiveButton(R.string.yes) { dialogInterface, i ->
			val layer = Data[position] as FeatureLayer
			layer.deleteLayer()
			mapSession?.gnssListener?.clearLayer(layer.subtitle)
			Data.removeAt(position)
			notifyDataSetChanged()
		}
		box.setNegativeButton(R.string.no, null)
		box.show()
	}

	/**
	 * Opens the settings dialog for the feature layer. This needs the context to be an
	 * AppCompatActivity and throws otherwise.
	 */
	private fun showFeatureSettings(position: Int) {
		val dlg = LayerSettingsDialog.newInstance(Data[position] as FeatureLayer)
		val activity = context as AppCompatActivity
		dlg.show(activity.supportFragmentManager, "")
	}

	/**
	 * Ignores the tap in a locked project. Otherwise it shows a symbol picker seeded with the
	 * layer's geometry type and current style.
	 */
	private fun showFeatureStyle(position: Int) {
		val project = Project.current()!!
		if (project.isLocked()) {
			return
		}
		val layer = Data[position] as FeatureLayer
		val activity = context as AppCompatActivity
		SymbolPicker.showSymbolPicker(
			activity.supportFragmentManager,
			layer.geomType,
			layer.style,
			object : SymbolPicker.SymbolListener {
				// A null symbol means nothing was picked, so the layer is left unchanged. A chosen
				// symbol is saved, the GNSS listener reloads the layer by subtitle, and the rebind
				// redraws the style icon.
				override fun onSymbolSelected(symbol: PointMarker?) {
					symbol?.let {
						layer.style = symbol
						layer.save()
						mapSession?.gnssListener?.reloadLayer(layer.subtitle)
						notifyDataSetChanged()
					}
				}
			})
	}

	/**
	 * Shows the polygon symbol picker seeded with the GeoJSON layer's current geomSymbol.
	 */
	private fun pickGeojsonSymbol(pos: Int) {
		val activity = context as AppCompatActivity
		val drawnPolygonLayer = Data[pos] as GeojsonLayer
		SymbolPicker.showPolygonSymbolPicker(activity.supportFragmentManager, drawnPolygonLayer.options.geomSymbol,
			object : SymbolPicker.SymbolListener {
				override fun onSymbolSelected(symbol: PointMarker?) {
					// Choosing a symbol also hands the layer to the polygon overlay; this fails when
					// no map session exists.
					symbol?.let{
						drawnPolygonLayer.options.geomSymbol = it
						mapSession!!.polygonOverlayRef.addLayer(drawnPolygonLayer)
					}
				}
			})
	}


	/**
	 * Binds a GeoJSON layer; its settings button opens the polygon symbol picker instead of a
	 * dialog.
	 */
	private fun bindGeojsonView(position: Int, vi: View) {
		val title = vi.findViewById<TextView>(androidx.media.R.id.text)
		val number = vi.findViewById<TextView>(R.id.header)
		val container = vi.findViewById<ConstraintLayout>(R.id.container)
		val layerOptions = vi.findViewById<LinearLayout>(R.id.layerOptions)
		val isActiveCheckBox = vi.findViewById<CheckBox>(R.id.chkIsActive)
		val btnUp = vi.findViewById<ImageButton>(R.id.btnLayerUp)
		val btnDown = vi.findViewById<ImageButton>(R.id.btnLayerDown)
		val btnDelete = vi.findViewById<ImageButton>(R.id.btnDeleteLayer)
		val btnSettings = vi.findViewById<ImageButton>(R.id.btnSettings)
		val btnDataLayerStyle = vi.findViewById<ImageButton>(R.id.btndataLayerStyle)
		val btnDataLayerSettings = vi.findViewById<ImageButton>(R.id.btnDataLayerSettings)
		val btnDeleteDataLayer = vi.findViewById<ImageButton>(R.id.btnDeleteDataLayer)

		val geojsonLayer = Data[position] as GeojsonLayer


		btnDataLayerStyle.visibility = ImageButton.GONE
		btnDataLayerSettings.visibility = ImageButton.GONE

		btnDown.visibility = ImageButton.VISIBLE
		btnUp.visibility = ImageButton.VISIBLE
		btnSettings.visibility = ImageButton.VISIBLE
		btnDeleteDataLayer.visibility = ImageButton.GONE


		if (position == selectedPosition) {
			container?.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			container.setBackgroundColor(
				ContextCompat.getColor(context, R.color.fragment_bg_selected)
			)
			layerOptions.visibility = LinearLayout.VISIBLE
		} else {
			container?.setBackgroundColor(Color.TRANSPARENT)
			layerOptions.visibility = LinearLayout.GONE
		}

		number?.text = geojsonLayer.title
		title?.text = geojsonLayer.fileName


		btnSettings.visibility = ImageButton.VISIBLE

		number?.setTextColor(
			if (geojsonLayer.isVisible) {
				Color.BLACK
			} else {
				Color.GRAY
			}
		)

		// Clears both handlers left from a previous bind before restoring the checkbox state.
		isActiveCheckBox.setOnClickListener { }
		isActiveCheckBox.setOnCheckedChangeListener(null)
		isActiveCheckBox.isChecked = geojsonLayer.isVisible
		isActiveCheckBox.setOnClickListener {
			geojsonLayer.isVisible = isActiveCheckBox.isChecked
			geojsonLayer.save()
			number?.setTextColor(
				if (geojsonLayer.isVisible) {
					Color.BLACK
				} else {
					Color.GRAY
				}
			)
			mapSession?.updateLayer(geojsonLayer)
		}

		btnSettings.setOnClickListener { pickGeojsonSymbol(position) }

		btnUp.setOnClickListener { moveLayerUp(position) }
		btnDown.setOnClickListener { moveLayerDown(position) }
		btnDelete.setOnClickListener { confirmDeleteLayer(position) }
	}

	/**
	 * Used for every non-feature row. The Yes handler casts the entry to ExternalLayer and throws
	 * for any other type. It removes the layer from the map session first, then deletes it from
	 * the database, then removes the row.
	 */
	private fun confirmDeleteLayer(position: Int) {
		val box = AlertDialog.Builder(context)
		box.setIcon(R.drawable.ic_warning_black_36dp)
		box.setTitle(R.string.delete_layer)
		box.setMessage(R.string.delete_layer_msg)
		box.setPositiveButton(R.string.yes) { dialogInterface, i ->
			val layer = Data[position] as ExternalLayer
			mapSession?.onLayerRemoved(layer)
			layer.deleteFromDb()
			Data.removeAt(position)
			notifyDataSetChanged()
		}
		box.setNegativeButton(R.string.no, null)
		box.show()
	}

	/**
	 * Moves the entry one row down by swapping it with its neighbour. For example, with the entry
	 * at position 2 and the entry at 3 having zIndex 5, the entry at 3 becomes 6 and moves to row
	 * 2, while the moved entry takes 5 and row 3.
	 */
	private fun moveLayerDown(position: Int) {
		// The bottom test compares against ExternalLayer.getLayerCount(), not Data.size, so it holds
		// only when the list's external layers fill the positions from zero up to that count minus
		// one.
		if(position == ExternalLayer.getLayerCount() -1) {
			showToast(context, R.string.layer_on_bottom)
		} else {
			val lower = Data[position + 1] as ExternalLayer
			val higher = Data[position] as ExternalLayer
			if(lower != null && higher != null) {
				var h = lower.zIndex
				lower.zIndex = h + 1
				higher.zIndex = h

				Data[position] = lower
				Data[position + 1] = higher
				mapSession?.updateLayer(higher)
				mapSession?.updateLayer(lower)
				// The options strip shows only on the selected row, so a move always starts at
				// selectedPosition, and this keeps the highlight on the moved layer.
				selectedPosition++
				notifyDataSetChanged()
			}
		}
	}

	/**
	 * Moves the entry one row up; row 0 only shows a toast. For example, with the entry above it
	 * having zIndex 4, the moved entry gets 5 and row position - 1, and the displaced entry gets 3
	 * and row position.
	 */
	private fun moveLayerUp(position: Int) {
		if(position == 0) {
			showToast(context, R.string.layer_on_top)
		} else {
			val upper = Data[position - 1] as ExternalLayer
			val lower = Data[position] as ExternalLayer
			if(upper != null && lower != null) {
				var l = upper.zIndex
				upper.zIndex = l - 1
				lower.zIndex = l + 1

				Data[position] = upper
				Data[position - 1] = lower
				// Keeps the highlight on the moved layer, as moveLayerDown does in the other
				// direction.
				selectedPosition--
				mapSession?.updateLayer(lower)
				mapSession?.updateLayer(upper)
				notifyDataSetChanged()
			}
		}
	}

	/**
	 * Looks up the overlay's copy of the layer by subtitle; if none is found, the tap does
	 * nothing.
	 */
	private fun showLayerInfo(position: Int) {
		val mapLayer = Data[position]
		val subtitle = mapLayer.subtitle
		// null when the overlay holds no layer with this subtitle
		val vLayer = mapSession?.featureOverlay?.layers?.firstOrNull {
			it.subtitle == subtitle
		}

		if(vLayer != null) {
			val activity = context as AppCompatActivity
			// A layer that failed to load gets an error dialog built from its title and trimmed
			// status text, and no settings dialog.
			if(vLayer.loadFailed) {
				ConfirmDialogFragment.createWithText(
					context.getString(R.string.error_loading_layer),
					context.getString(R.string.layer_load_error_msg_with_message, vLayer.title, vLayer.status.trim()),
					"Close",
					null,
					true
				).show(activity.supportFragmentManager, "")
			} else {
				// Reloads the layer before opening its dialog. Shapefiles get the symbol style
				// dialog, which refreshes the overlay's features when done, and GeoPackages get
				// their layer dialog.
				vLayer.reload()
				if(vLayer is ShapefileLayer) {
					SymbolStyleDialog.newInstance(vLayer, "") {
						mapSession!!.featureOverlay.refreshFeatures()
					}.show(activity.supportFragmentManager, "")
				} else if(vLayer is GpkgLayer){
					val layerSettingsDialog =
						GeoPackageLayerDialog.newInstance(vLayer)
					layerSettingsDialog.show(activity.supportFragmentManager, "")
				}
			}

		}
	}

}
