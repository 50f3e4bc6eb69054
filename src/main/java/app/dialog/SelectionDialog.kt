/*
 * Shows a filterable list of FilteredListItem entries and hands the item the user confirms to a
 * handler the caller supplies. Callers fill items and call setFilterText and setOnItemSelected
 * before the dialog is created, because onCreateDialog builds the adapter from items and uses the
 * filter text as the title. Tapping a row only marks it in the adapter. The Select button then
 * looks up the item whose uuid equals the adapter's selected value and, if it finds one, invokes
 * the handler and dismisses.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.layers.FilterableListAdapter
import app.layers.FilteredListItem
import app.util.ViewIds
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_cu.R

class SelectionDialog : DialogFragment() {
    //Members
    val items = ArrayList<FilteredListItem>()
    lateinit var adapter: FilterableListAdapter
    /**
     * Defaults to NoOpItemHandler, so Select still works when no handler has been set.
     */
    private var onItemSelected: ((FilteredListItem) -> Unit) = NoOpItemHandler
    private var filterText: String = ""
    private fun onItemClicked(dlg: SelectionDialog,
                              parent: AdapterView<*>?,
                              view: View?,
                              position: Int,
                              id: Long) {
        dlg.adapter.selectPosition(position)
    }

    private fun bindDialogButtons(
        dlg: AlertDialog,
        dlgfrag: SelectionDialog,
        di: DialogInterface
    ) {
        val positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
        // These listeners replace the builder's null ones, so neither button closes the dialog by
        // itself, and each handler decides when to dismiss.
        negativeButton.setOnClickListener {view-> onCancelClicked(dlg, view) }

        positiveButton.setOnClickListener {view-> onSelectClicked(dlgfrag, dlg, view)}

    }

    private fun onCancelClicked(dlg: AlertDialog, view: View) {
        dlg.dismiss()
    }

    private fun onSelectClicked(dlgfrag: SelectionDialog, dlg: AlertDialog, view: View) {
        // With an empty selected value nothing happens and the dialog stays open. It also stays
        // open when no item carries the selected uuid.
        if(dlgfrag.adapter.getSelectedValue() != ""){
            val stateLayer = dlgfrag.items.firstOrNull{it.uuid == dlgfrag.adapter.getSelectedValue()}
            stateLayer?.let {
                dlgfrag.onItemSelected.invoke(it)
                dlg.dismiss()
            }

        }
    }
    object NoOpItemHandler: (FilteredListItem)->Unit{
        override fun invoke(p1: FilteredListItem) {
            // purposely do nothing
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setFilterText(value: String) {
        filterText = value
    }

    fun setOnItemSelected(handler: ((FilteredListItem) -> Unit),) {
        onItemSelected = handler
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        val rootView =
            inflater.inflate(
                R.layout.dialog_filtered_list,
                null,
                false
            )
        adapter = FilterableListAdapter(requireContext(), items)
        val listView: ListView = rootView.findViewById(ViewIds.listItems)
        listView.adapter = adapter
        val txtFilter: TextInputEditText = rootView.findViewById(ViewIds.txtFilter)
        // Every edit re-filters the adapter with the field's whole current text.
        txtFilter.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                adapter.applyFilter(p0.toString())
            }

        })
        listView.setOnItemClickListener {parent, view, position, id ->
            onItemClicked(this, parent, view, position, id)
        }
        builder.setView(rootView)

        // The button listeners are left null here and attached in the show listener, because
        // AlertDialog creates its buttons only when it is shown. This also stops Select from
        // dismissing when nothing matches.
        builder.setPositiveButton("Select", null)
        builder.setNegativeButton("Cancel", null)
        builder.setTitle(filterText)

        val dialog = builder.create()
        dialog.setOnShowListener { dlgInterface-> bindDialogButtons(
            dialog,
            this,
            dlgInterface
        )
        }
        return dialog
    }
}
