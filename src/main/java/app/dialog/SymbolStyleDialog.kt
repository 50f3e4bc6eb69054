/*
 * Edits one TableStyle, which it gets from the layer for one table. The spinners change local
 * copies of the label and category fields, and the category values live as value–symbol rows in a
 * ShapeStyleAdapter. saveStyles copies all of this back and calls resetStyles. A default symbol
 * chosen in the picker, however, is set on the TableStyle at once. newInstance must supply the
 * layer, the table and the close callback before the dialog is created.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.layers.LabelledSymbol
import app.layers.ShapeStyleAdapter
import layers.GeoPackageLayer
import layers.LayerStyle
import layers.TableStyle
import np.com.softwel.nwash_cu.R

/**
 * Edits the style of one table of a shapefile or GeoPackage layer: the default symbol, the label
 * field and, when a category field is chosen, one symbol per distinct value of that field. Save
 * rewrites the table's layer_style rows; onClose runs whenever the dialog closes.
 */
class SymbolStyleDialog : DialogFragment() {
    /**
     * lateinit: only newInstance sets it, and onCreateDialog needs it.
     */
    private lateinit var layer: GeoPackageLayer
    private var tableName = ""
    private var onClose: () -> Unit = {}
    private lateinit var tableStyle: TableStyle
    private lateinit var adapter: ShapeStyleAdapter
    private lateinit var geomType: GeometryType
    /**
     * categoryField and labelField are read from tableStyle in onCreateDialog, changed by the
     * spinners and copied back by saveStyles; an empty string means none.
     */
    private var categoryField = ""
    private var labelField = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        tableStyle = layer.createTableStyle(tableName)
        geomType = layer.getGeometryType(tableName)
        categoryField = tableStyle.categoryField
        labelField = tableStyle.defaultStyle.labelField
        // The table's column names, or an empty list when the layer has no data under this name;
        // both spinners index into this list with a one-position shift.
        val columns = ArrayList(layer.tableDataByName[tableName]?.columnNames ?: arrayListOf<String>())

        // The adapter opens the symbol picker itself, which needs the activity as its context.
        adapter = ShapeStyleAdapter(activity, geomType)
        // The rows start from the stored categorized styles, one row per category value.
        for ((value, style) in tableStyle.categorizedStyles) {
            adapter.styles.add(LabelledSymbol(activity, style.geomSymbol, geomType, value))
        }
        adapter.setItemActionListener(object : ShapeStyleAdapter.ItemActionListener {
            override fun onItemDelete(index: Int) {
                // Deleting a row only removes it from the list; saveStyles then stores no style
                // for that value.
                adapter.styles.removeAt(index)
                adapter.notifyDataSetChanged()
            }
        })

        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)

        layout.addView(TextView(activity).apply { text = "Default symbol" })
        val btnDefault = ImageButton(activity)
        btnDefault.setImageBitmap(tableStyle.defaultStyle.geomSymbol.renderGeometry(geomType))
        btnDefault.setOnClickListener { onDefaultSymbolClicked(btnDefault) }
        layout.addView(btnDefault, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        layout.addView(TextView(activity).apply { text = "Label field" })
        val spnLabel = Spinner(activity)
        spnLabel.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
            listOf("(NO LABEL)") + columns)
        // indexOf gives -1 for an empty or unknown field, so +1 selects position 0, "(NO LABEL)";
        // a match at column index 2 selects position 3.
        spnLabel.setSelection(columns.indexOf(labelField) + 1)
        spnLabel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is "(NO LABEL)", so fields are shifted by one.
                labelField = if (position == 0) "" else columns[position - 1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        layout.addView(spnLabel)

        layout.addView(TextView(activity).apply { text = "Categorize by" })
        val spnCategory = Spinner(activity)
        spnCategory.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
            listOf("(NONE)") + columns)
        // Same shift as the label spinner; an empty or unknown category selects "(NONE)".
        spnCategory.setSelection(columns.indexOf(categoryField) + 1)
        spnCategory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val field = if (position == 0) "" else columns[position - 1]
                // The first call only restores the stored field and keeps its styles.
                if (field != categoryField) onCategoryFieldChanged(field)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        layout.addView(spnCategory)

        val lstStyles = ListView(activity)
        lstStyles.adapter = adapter
        // The style list has a fixed height of 240 dp.
        layout.addView(lstStyles, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (240 * resources.displayMetrics.density).toInt()))

        val builder = AlertDialog.Builder(activity)
        // A blank table name falls back to the layer title.
        builder.setTitle(if (tableName.isBlank()) layer.title else tableName)
        builder.setView(layout)
        // Cancel skips saveStyles, so the field choices and rows are not written back; a default
        // symbol already picked stays set on tableStyle.
        builder.setPositiveButton(getString(R.string.save)) { _, _ -> saveStyles() }
        builder.setNegativeButton(getString(R.string.cancel), null)
        return builder.create()
    }

    private fun onDefaultSymbolClicked(button: ImageButton) {
        SymbolPicker.showSymbolPicker(parentFragmentManager, geomType, tableStyle.defaultStyle.geomSymbol,
            object : SymbolPicker.SymbolListener {
                override fun onSymbolSelected(selectedSymbol: PointMarker?) {
                    // A null selection leaves both the symbol and the button image unchanged.
                    selectedSymbol?.let {
                        tableStyle.defaultStyle.geomSymbol = it
                        button.setImageBitmap(it.renderGeometry(geomType))
                    }
                }
            })
    }

    /**
     * One row per distinct value of the new field; a value that already had a symbol keeps it,
     * others get a random one.
     */
    private fun onCategoryFieldChanged(field: String) {
        // The current rows are indexed by value before the list is cleared, so a value that exists
        // under both fields keeps its symbol; if a label is duplicated, the last row wins.
        val previous = adapter.styles.associateBy { it.label }
        categoryField = field
        adapter.styles.clear()
        // An empty field means no categories, and the list stays empty.
        if (field != "") {
            for (value in layer.getDistinctValues(tableName, field)) {
                // For example, switching from rows A and B to a field whose values are A and C
                // keeps A's symbol and draws a random one for C.
                val symbol = previous[value]?.symbol ?: PointMarker.createRandom()
                adapter.styles.add(LabelledSymbol(requireActivity(), symbol, geomType, value))
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun saveStyles() {
        tableStyle.defaultStyle.labelField = labelField
        tableStyle.categoryField = categoryField
        // The map is cleared first, so values removed from the list lose their style; with no
        // category field nothing is added back.
        tableStyle.categorizedStyles.clear()
        if (categoryField != "") {
            for (item in adapter.styles) {
                tableStyle.categorizedStyles[item.label] =
                    LayerStyle(layer.subtitle, tableName, categoryField, item.label, item.symbol, labelField)
            }
        }
        // Replaces every stored row of this table with the default and the categorized styles.
        tableStyle.resetStyles()
    }

    /**
     * Runs on Save, on Cancel and on any other dismissal; when Save is pressed, saveStyles has
     * already run before onClose.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClose()
    }

    companion object {
        /**
         * Creates the dialog through this method, because this is the only place that sets the
         * layer, tableName and onClose.
         */
        fun newInstance(layer: GeoPackageLayer, tableName: String, onClose: () -> Unit): SymbolStyleDialog {
            val dialog = SymbolStyleDialog()
            dialog.layer = layer
            dialog.tableName = tableName
            dialog.onClose = onClose
            return dialog
        }
    }
}
