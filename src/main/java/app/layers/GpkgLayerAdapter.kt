/*
 * Shows each table of a GeoPackage layer as a row with a visibility checkbox and a symbol button.
 * The row items are built once, when the adapter is created, from the layer's table names, default
 * styles and active tables. Ticking a box changes only the row item's visible flag, and callers
 * read the result through getItems. The symbol button opens a style dialog; when it returns, the
 * symbol is read again from the layer and the row's bitmap is redrawn. The inflater is kept in the
 * companion object and set in init, so getView relies on construction having run first.
 */
package app.layers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.dialog.SymbolStyleDialog
import app.util.ViewIds
import geopackage.GpkgLayer
import np.com.softwel.nwash_cu.R

class GpkgLayerAdapter(private var context: Context, val layer: GpkgLayer):  BaseAdapter()
{
    /**
     * Holds one entry per table, in the order of layer.tableNames.
     */
    private var Items = ArrayList<GpkgTableRowItem>()
    init
    {
        // The inflater is shared by all instances, and each new adapter replaces it with one from
        // its own context.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (tableName in layer.tableNames)
        {
            Items.add(GpkgTableRowItem(
                Name = tableName,
                symbol = layer.createTableStyle(tableName).defaultStyle.geomSymbol,
                visible = tableName in layer.activeTables,
                geometryType = layer.getGeometryType(tableName)
            ))
        }
    }

    // Set while a row is being built so that setting the check state does not count as a user change
    private var suppressListener = true

    fun getItems(): ArrayList<GpkgTableRowItem> = Items

    override fun getCount(): Int = Items.size

    override fun getItem(position: Int): Any = Items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("InflateParams", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        // While this is true, onCheckedChanged ignores changes, so filling in the row is not
        // mistaken for a user tick.
        suppressListener = true
        // A new row is inflated on every call and convertView is ignored, so each row's listeners
        // stay bound to its own item.
        val view = inflater!!.inflate(R.layout.row_item_gpkg_style, null, false)
        val item = Items[position]

        view.findViewById<CheckBox>(ViewIds.tableCheckBox)?.text = item.Name
        Log.e("LAYERS", layer.activeTables.joinToString())
        view.findViewById<CheckBox>(ViewIds.tableCheckBox).isChecked = item.visible
        view.findViewById<ImageButton>(ViewIds.symbolButton).setImageBitmap(item.bitmap)

        // The lambda keeps this row's view, so the dialog callback redraws the button of this row
        // even after scrolling.
        view.findViewById<ImageButton>(ViewIds.symbolButton).setOnClickListener { buttonView -> onButtonClicked(item, view, buttonView) }
        view.findViewById<CheckBox>(ViewIds.tableCheckBox).setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChanged(item, buttonView, isChecked) }

        suppressListener = false
        return view
    }

    private fun onButtonClicked(item: GpkgTableRowItem, vi: View, view: View)
    {
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        val manager = (context as AppCompatActivity).supportFragmentManager
        SymbolStyleDialog.newInstance(layer, item.Name) {
            item.symbol = layer.createTableStyle(item.Name).defaultStyle.geomSymbol
            // The bitmap is not redrawn when symbol changes, so it has to be rendered again here.
            item.bitmap = item.symbol.renderGeometry(item.geometryType)
            vi.findViewById<ImageButton>(ViewIds.symbolButton).setImageBitmap(item.bitmap)
        }.show(manager, "")
    }

    private fun onCheckedChanged(item: GpkgTableRowItem, buttonView: CompoundButton, isChecked: Boolean)
    {
        if (suppressListener) return
        item.visible = isChecked
    }

    companion object
    {
        private var inflater: LayoutInflater? = null
    }







    data class GpkgTableRowItem(var Name: String, var symbol: PointMarker, var visible: Boolean, var geometryType: GeometryType)
    {
        /**
         * Rendered once from the starting symbol and geometry type.
         */
        var bitmap: Bitmap = symbol.renderGeometry(geometryType)
    }
}
