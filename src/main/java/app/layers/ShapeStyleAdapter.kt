/*
 * Shows a list of labelled symbols, each row with its label, a rendered preview button, and edit
 * and delete buttons, and tints the row at selectedIndex. Callers fill the public styles list
 * directly. Tapping the preview opens the symbol picker for geomType and writes the chosen symbol
 * back into the list. Edit opens a text dialog that rewrites the label, and delete only reports
 * the index to the registered ItemActionListener. Picker and dialog results update the row's
 * widgets directly instead of rebinding the row.
 */
package app.layers

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.dialog.SymbolPicker
import np.com.softwel.nwash_cu.R

class ShapeStyleAdapter(
    private val context: Context, val geomType: GeometryType
) : BaseAdapter() {
    private var itemActionListener: ItemActionListener? = null
    /**
     * Nothing in this class changes it, so row 0 stays highlighted.
     */
    private var selectedIndex = 0;
    val styles = ArrayList<LabelledSymbol>()

    companion object {
        private var inflater: LayoutInflater? = null
    }

    init {
        // Stored in the companion object, so all instances share one inflater and the latest
        // construction replaces it.
        inflater =
            context.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return styles.size
    }

    override fun getItem(position: Int): Any {
        return styles[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater!!.inflate(R.layout.row_item_shp_style, null, false)
        val layout = view.findViewById<TableLayout>(R.id.container)
        val txtValue = view.findViewById<TextView>(R.id.txtValue)
        val btnSetStyle = view.findViewById<ImageButton>(R.id.btnSetStyle)
        val btnEdit = view.findViewById<ImageButton>(R.id.btnEdit)
        val btnDelete = view.findViewById<ImageButton>(R.id.btnDelete)

        txtValue.text = styles[position].label
        btnSetStyle.setImageBitmap(styles[position].render())

        // Each handler captures position at bind time, so when it is clicked it acts on whatever
        // item then sits at that index in styles.
        btnSetStyle.setOnClickListener { v -> onSetStyleClick(position, btnSetStyle, v) }
        btnEdit.setOnClickListener { v -> onEditClick(position, txtValue, v) }
        btnDelete.setOnClickListener { v -> onDeleteClick(position, v) }

        if (position == selectedIndex) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT)
        }

        return view
    }

    private fun onSetStyleClick(position: Int, btm: ImageButton, view: View) {
        // The cast requires the adapter to be built with an AppCompatActivity context; any other
        // context throws ClassCastException here.
        val suppFragManager = (context as AppCompatActivity).supportFragmentManager
        SymbolPicker.showSymbolPicker(suppFragManager, geomType, styles[position].symbol,
            object : SymbolPicker.SymbolListener {
                override fun onSymbolSelected(symbol: PointMarker?) {
                    // A null selection falls back to the factory's default marker, so this handler
                    // never stores null in the symbol field.
                    styles[position].symbol = symbol ?: PointMarker.factory.createDefault()
                    btm.setImageBitmap(styles[position].symbol.renderGeometry(geomType))
                }
            })
    }

    private fun onEditClick(position: Int, txtValue: TextView, view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle("Attribute Value")

        val input = EditText(context)
        input.setText(styles[position].label)

        builder.setView(input)

        builder.setPositiveButton(
            "OK"
        ) { dialog, which -> onEditConfirmed(position, input, txtValue, dialog, which) }
        builder.setNegativeButton("Cancel") { dialog, which -> onEditCancelled(dialog, which) }


        builder.show()
    }

    private fun onEditConfirmed(
        position: Int, input: EditText, txtValue: TextView, dialog: DialogInterface, which: Int
    ) {
        // Stores the typed text unchanged, so an empty string is accepted as a label.
        styles[position].label = input.text.toString()
        txtValue.text = styles[position].label
    }

    private fun onEditCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onDeleteClick(position: Int, view: View) {
        // The adapter neither removes the item nor refreshes the list; both are left to the
        // listener. With no listener set, the tap does nothing.
        itemActionListener?.onItemDelete(position)
    }

    fun setItemActionListener(listener: ItemActionListener) {
        itemActionListener = listener
    }

    interface ItemActionListener {
        fun onItemDelete(index: Int)
    }
}
