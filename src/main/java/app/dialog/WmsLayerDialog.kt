/*
 * Adds a new WMS map layer, or edits an existing ExternalLayer if setLayer was given one before
 * the dialog is created. The user types a display name and a server URL, can fetch the server's
 * layer list with LayerFetchTask to fill in the WMS layer name, and ticks whether tiles are
 * cached. Save builds or updates the ExternalLayer, persists it, adds it to mapSession and reports
 * its subtitle to the target fragment through onActivityResult. The button listeners are attached
 * in the show listener because the dialog's buttons exist only once it is shown.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.util.mapSession
import app.wms.ExternalLayer
import map.tiles.WmsTileProvider
import np.com.softwel.nwash_cu.R

class WmsLayerDialog : DialogFragment() {
    //Members
    private var layer: ExternalLayer? = null

    //Methods
    companion object {
        const val GET_WMS_LAYERS = 10000
        const val LOAD_WMS_LAYERS = 10001

        fun newInstance(tgt: Fragment?): WmsLayerDialog {
            val dialog = WmsLayerDialog()
            dialog.setTargetFragment(tgt, GET_WMS_LAYERS)
            dialog.setTargetFragment(tgt, LOAD_WMS_LAYERS)
            return dialog
        }

        /**
         * Sets the layer before returning, so onCreateDialog sees edit mode and prefills the
         * fields.
         */
        fun newEditInstance(layer: ExternalLayer, tgt: Fragment?): WmsLayerDialog {
            val dialog = WmsLayerDialog()
            dialog.setLayer(layer)
            dialog.setTargetFragment(tgt, GET_WMS_LAYERS)
            dialog.setTargetFragment(tgt, LOAD_WMS_LAYERS)
            return dialog
        }
    }

    private fun fetchLayers(txtUrl: EditText, dlg: WmsLayerDialog, txtWmsName: EditText, view: View) {
        val url = txtUrl.text.toString()
        // A blank URL stops here with a toast, and no request is made.
        if(url.isBlank()){
            Toast.makeText(dlg.context,"Please enter WMS Server URL", Toast.LENGTH_SHORT).show()
            return
        }
        // A null response shows a failure toast and an empty one a "No layers found" toast.
        // Otherwise a picker lists the titles: for example, three layers give a three-title picker
        // and a "3 Layers found!" toast, and tapping the second title writes response[1].layerName
        // into the WMS name field.
        val task: LayerFetchTask = LayerFetchTask(dlg.requireContext(), url) { response ->
            if (response == null) {
                Toast.makeText(dlg.context, "Unable to get layers", Toast.LENGTH_SHORT)
                    .show()
            } else if(response.size == 0) {
                Toast.makeText(dlg.context, "No layers found", Toast.LENGTH_SHORT)
                    .show()
            } else
            {
                val builder = AlertDialog.Builder(dlg.requireContext())
                builder.setTitle("Select Layer")
                // The picker shows titles, but it is the chosen entry's layerName, not its title,
                // that goes into the field.
                val titles = response.map { it.layerTitle as CharSequence }.toTypedArray()
                builder.setItems(titles) { _, position ->
                    txtWmsName.setText(response[position].layerName)
                }
            val alert = builder.create()
                alert.show()
                Toast.makeText(
                    dlg.context,
                    "${response.size} Layers found!",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        task.execute()
    }

    private fun bindDialogButtons(
        dlg: android.app.AlertDialog,
        txtName: EditText,
        txtUrl: EditText,
        txtWmsName: EditText,
        chkCached: CheckBox,
        dialogFragment: WmsLayerDialog,
        dialogInterface: DialogInterface
    ) {
        val positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton.setOnClickListener { view->
            onSaveClicked(txtName, txtUrl, txtWmsName, chkCached, dialogFragment,dlg, view)
        }
        negativeButton.setOnClickListener {view->
            onCancelClicked(dlg, view)
        }
    }

    private fun onSaveClicked(
        txtName: EditText,
        txtUrl: EditText,
        txtWmsName: EditText,
        chkCached: CheckBox,
        dialogFragment: WmsLayerDialog,
        dlg: android.app.AlertDialog,
        view: View
    ) {
        val name = txtName.text.toString()
        val url = txtUrl.text.toString()
        val wmsName = txtWmsName.text.toString()
        val isCache = chkCached.isChecked
        var externalLayer = dialogFragment.layer
        // With no layer, a fresh active ExternalLayer is created from the fields, cached or not as
        // ticked. Otherwise the existing layer is updated in place.
        externalLayer = if(externalLayer == null) {
            ExternalLayer(name = name, wmsLayerName = wmsName, fullPath = url, active = true, cached = isCache, zIndex = 9000)
        } else{
            // The old config's tile cache is cleared whenever the URL or the WMS layer name
            // changes, before that config is replaced. For example, the same URL with a new layer
            // name clears it, while the same URL with the same name keeps it.
            if (externalLayer.fullPath==url){
                if (externalLayer.wmsLayerName != wmsName) {
                    // Url if is the same but wms_name is different
                    externalLayer.config.clearCache()
                }
            } else {
                externalLayer.config.clearCache()
            }

            externalLayer.name = name
            externalLayer.fullPath = url
            externalLayer.wmsLayerName = wmsName
            externalLayer.isCached = isCache
            // A new WmsTileProvider is built from the updated fields, so tiles use the new URL,
            // layer name and cache setting.
            externalLayer.config = (
                WmsTileProvider(
                    externalLayer.subtitle,
                    externalLayer.fullPath,
                    externalLayer.wmsLayerName,
                    isCache
                )
            )
            externalLayer.save()
            externalLayer
        }
        externalLayer.save()
        mapSession?.addWmsLayer(externalLayer)
        // The target fragment receives request code GET_WMS_LAYERS, result code 0 and the layer's
        // subtitle under the LayerID extra.
        val tgt = dialogFragment.targetFragment
        // Report the saved layer to the target fragment
        val data = Intent()
        data.putExtra("LayerID", externalLayer.subtitle)
        tgt?.onActivityResult(
            GET_WMS_LAYERS, 0, data
        )
        dlg.dismiss()
    }

    private fun onCancelClicked(dlg: android.app.AlertDialog, view: View) {
        dlg.dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = android.app.AlertDialog.Builder(context)
        val inflator = requireActivity().layoutInflater
        val root = inflator.inflate(R.layout.dialog_add_wms_layer, null)
        val txtName: EditText = root.findViewById(R.id.txtName)
        val txtUrl: EditText = root.findViewById(R.id.txtUrl)
        val txtWmsName: EditText = root.findViewById(R.id.txtWmsName)
        val chkCached: CheckBox = root.findViewById(R.id.chkCached)
        val btnWmsSelect: Button =root.findViewById(R.id.btnSelectWmsLayer)
        btnWmsSelect.setOnClickListener {view->
            fetchLayers(txtUrl, this, txtWmsName, view)}

        // In edit mode the fields start from the layer's title, URL, WMS name and cache flag.
        if(layer!= null){
            txtName.setText(layer!!.title)
            txtUrl.setText(layer!!.fullPath)
            txtWmsName.setText(layer!!.wmsLayerName)
            chkCached.isChecked = layer!!.isCached
        }
        builder.setTitle(getString(R.string.add_wms_layer))
        // The title and the positive button's label switch between add and edit. The positive
        // listener is null so that clicks go through bindDialogButtons.
        if (layer == null)
        {
            builder.setTitle(getString(R.string.add_wms_layer))
            builder.setPositiveButton(getString(R.string.add), null)
        }
        else{
            builder.setTitle(getString(R.string.edit_wms_layer))
            builder.setPositiveButton(getString(R.string.save), null)
        }
        builder.setNegativeButton(
            getString(R.string.cancel),null
        )
        builder.setView(root)
        val dialog = builder.create()
        dialog.setOnShowListener {dlgInterface -> bindDialogButtons(dialog, txtName, txtUrl, txtWmsName, chkCached, this, dlgInterface)}
        return dialog
    }

    fun setLayer(_layer: ExternalLayer?) {
        layer = _layer
    }
}
