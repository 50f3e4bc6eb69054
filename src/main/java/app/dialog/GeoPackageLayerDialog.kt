/*
 * Lets the user choose which tables of a GeoPackage to show on the map. The adapter lists the
 * layer's items, and pressing Close passes the names of the visible items to the map session's
 * feature overlay, then dismisses. The layer must be assigned through newInstance before the
 * dialog is created.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.layers.GpkgLayerAdapter
import app.util.ViewIds
import app.util.getMapSession
import geopackage.GpkgLayer
import np.com.softwel.nwash_cu.R

class GeoPackageLayerDialog : DialogFragment() {

    /**
     * Set only by newInstance; onCreateDialog reads it, so it throws if it is still unassigned.
     */
    lateinit var layer: GpkgLayer

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)

        /* Inflate the dialog's layout */
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_geopackage_layer, null)
        builder.setTitle(R.string.select_geopackage_layers)
        builder.setPositiveButton(R.string.close, null)
        builder.setView(view)

        /* Set up the Layers list view */
        val adapter = GpkgLayerAdapter(requireContext(), layer)
        view.findViewById<ListView>(ViewIds.LAYER_LIST).adapter = adapter

        /* Set up the positive button's click handler */
        val dialog = builder.create()
        // The positive button exists only after show, so its listener is attached here, replacing
        // the default dismiss-on-click.
        dialog.setOnShowListener { wireSelectButton(dialog, adapter, this, it) }

        return dialog
    }

    companion object Factory {
        fun newInstance(layer: GpkgLayer): GeoPackageLayerDialog {
            /* Create a new dialog fragment instance */
            val dialog = GeoPackageLayerDialog()
            dialog.layer = layer

            return dialog
        }

        private fun wireSelectButton(
            dialog: AlertDialog,
            adapter: GpkgLayerAdapter,
            owner: GeoPackageLayerDialog,
            di: DialogInterface
        ) = dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Update the selected layers in the geo package feature overlay
            adapter.getItems()
                .filter { it.visible }
                .map { it.Name }
                .toList()
                .let { ArrayList(it) }
                .let {
                    // Throws if there is no map session; the overlay gets an ArrayList of visible
                    // item names, which may be empty.
                    val mapSession = getMapSession()!!
                    mapSession.featureOverlay.loadTableLayer(owner.layer, it)
                }

            // Dismisses only after the overlay has been updated.
            dialog.dismiss()
        }
    }
}
