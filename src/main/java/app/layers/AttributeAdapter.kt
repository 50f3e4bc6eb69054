/*
 * Feeds a list view with a layer's attribute fields, one text row each. getView reuses the
 * recycled TextView when one is given, writes the field's name and data type into it, and binds a
 * click that passes the field's uuid to the listener.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.attributes.AttributeField

/**
 * Attribute fields of a layer, shown as "name (type)"; tapping a row hands its field uuid to the
 * listener.
 */
class AttributeAdapter(private val context: Context, val items: MutableList<AttributeField>) : BaseAdapter() {

    private var onFieldSelected: (String) -> Unit = {}

    fun setOnFieldSelectedListener(listener: (String) -> Unit) {
        onFieldSelected = listener
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are positions, so they shift whenever items is edited.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The cast assumes that recycled views are TextViews this adapter created.
        val view: TextView = convertView as TextView? ?: TextView(context)
        val field = items[position]
        view.text = "${field.fieldName} (${field.dataType})"
        view.setTextColor(Color.BLACK)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
        view.setPadding(10, 20, 10, 20)
        // The click is bound again on every getView, so a recycled row reports the field it shows
        // now, not the one it first showed.
        view.setOnClickListener { onFieldSelected(field.uuid) }
        return view
    }
}
