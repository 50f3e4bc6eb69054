/*
 * Binds a list of point styles, each a drawable and a label, to row views and tints the row at the
 * selected index. Callers move the selection with select and read it back through selectedItem.
 * select does not refresh the list, so the new highlight appears on the next getView call.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import np.com.softwel.nwash_cu.R

class PointStyleAdapter(
    private val context: Context, private val data: ArrayList<PointStyleRowItem>
): BaseAdapter() {
    /**
     * Starts at 0, so the first row is highlighted before any select call.
     */
    private var selectedIndex = 0

    init {
        // The inflater lives in the companion object, so every instance shares it and each
        // construction overwrites it. getView depends on it having been set here.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * With an empty list, or after select was given an index outside 0 until size, this throws
     * IndexOutOfBoundsException.
     */
    val selectedItem: PointStyleRowItem get() {
        return data[selectedIndex];
    }

    fun select(index: Int) {
        selectedIndex = index
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater!!.inflate(R.layout.row_item_point, null, false)
        val layout = view.findViewById<RelativeLayout>(R.id.container)
        val label = view.findViewById<TextView>(R.id.Label)
        val img = view.findViewById<ImageView>(R.id.img)

        label.text = data[position].label
        img.setImageDrawable(data[position].imageID)

        if (position == selectedIndex) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT)
        }
        return view
    }

    companion object {
        private var inflater: LayoutInflater? = null
    }
}
