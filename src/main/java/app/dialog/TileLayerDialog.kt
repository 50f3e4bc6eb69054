/*
 * Shows a dialog for adding an online XYZ tile layer, or for editing the one set in layer, with
 * name, URL and cache fields. onCreateDialog picks the title and positive button text by whether
 * layer is set, and binds the button handlers only once the dialog is shown. Saving either updates
 * that layer in place or creates a new one. It then persists the layer, adds it to the current map
 * session if there is one, and reports its subtitle to the target fragment through
 * onActivityResult before dismissing. The factory methods set the target fragment and, for
 * editing, the layer.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.util.getMapSession
import layers.XyzLayer
import map.tiles.MbTilesProvider
import np.com.softwel.nwash_cu.R

class TileLayerDialog : DialogFragment() {

    var layer: XyzLayer? = null
    val views = mutableMapOf<Int, View>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(context)
        val contentView =
            requireActivity().layoutInflater.inflate(R.layout.dialog_add_xyz_tiles, null, false)
        val chkCache: CheckBox = contentView.findViewById(R.id.chkCacheTiles)
        val txtURL: EditText = contentView.findViewById(R.id.txtURL)
        val txtLayerName: EditText = contentView.findViewById(R.id.txtLayerName)

        // When editing, the fields start from the layer's current values; otherwise they keep the
        // layout's defaults.
        layer?.apply {
            txtLayerName.setText(title)
            txtURL.setText(fullPath)
            chkCache.isChecked = isCache
            b.apply {
                setTitle(getString(R.string.edit_online_tile_layer))
                setPositiveButton(getString(R.string.save), null)
            }
        } ?: run {
            b.apply {
                setTitle(getString(R.string.add_online_tile_layer))
                setPositiveButton(getString(R.string.add), null)
            }
        }

        b.apply {
            setNegativeButton(getString(R.string.cancel), null)
            setView(contentView)
        }

        //Create the Dialog
        val dialog = b.create()
        // Buttons are fetched here because AlertDialog.getButton returns null until the dialog has
        // been shown; replacing their click listeners also stops the builder's default dismiss
        // from running before saveLayer.
        dialog.setOnShowListener {
            bindDialogListeners(dialog, txtLayerName, txtURL, chkCache, this, it)
        }
        return dialog
    }

    private fun bindDialogListeners(
        dialog: AlertDialog,
        txtLayerName: EditText,
        txtURL: EditText,
        chkCache: CheckBox,
        tileDialog: TileLayerDialog,
        di: DialogInterface
    ) {
        val btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE)
        val btnNegative = dialog.getButton(Dialog.BUTTON_NEGATIVE)

        btnPositive.setOnClickListener {
            saveLayer(
                txtLayerName,
                txtURL,
                chkCache,
                tileDialog,
                dialog,
                it
            )
        }
        btnNegative.setOnClickListener { dismissDialog(dialog, it) }
    }

    private fun saveLayer(
        txtLayerName: EditText,
        txtURL: EditText,
        chkCache: CheckBox,
        tileDialog: TileLayerDialog,
        dialog: AlertDialog,
        view: View
    ) {
        val layerName = txtLayerName.text.toString()
        val url = txtURL.text.toString()
        val isCache = chkCache.isChecked

        //Save the layer

        val xyzLayer = tileDialog.layer?.run {
            // The existing layer is edited in place and its tile cache rebuilt, so the new URL and
            // cache flag replace the ones the old provider was created with; the layer itself is
            // the result.
            title = layerName
            fullPath = url
            this.isCache = isCache
            tileCache = MbTilesProvider(subtitle, fullPath, isCache)
            this
        } ?: run {
            // New layers start active with zIndex 9000, and both cases then go through the same
            // save path.
            XyzLayer(
                name = layerName,
                fullPath = url,
                active = true,
                cache = isCache,
                zIndex = 9000
            )
        }
        xyzLayer.save()
        // If there is no map session, the layer is still saved but not added to a map.
        getMapSession()?.addXyzLayer(xyzLayer)

        //Tell previous fragment about the edited or added layer
        val intent = Intent()
        // The receiving fragment identifies the layer by its subtitle under the key LayerID,
        // passed with request code 10000 and result code 0.
        intent.putExtra("LayerID", xyzLayer.subtitle)
        tileDialog.targetFragment?.onActivityResult(10000, 0, intent)
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    fun clearViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    companion object Factory {
        /**
         * Creates a dialog for adding a new layer, with tgt as the fragment notified after saving.
         */
        fun newInstance(tgt: Fragment?): TileLayerDialog {
            val args = TileLayerDialog()
            args.setTargetFragment(tgt, 10000)
            args.setTargetFragment(tgt, 10001)

            return args
        }

        fun newInstanceForLayer(layer: XyzLayer, tgt: Fragment?): TileLayerDialog {
            val args = TileLayerDialog()
            args.setTargetFragment(tgt, 10000)
            args.setTargetFragment(tgt, 10001)
            args.layer = layer

            return args
        }
    }
}
