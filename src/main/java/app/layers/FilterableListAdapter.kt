/*
 * Lists items by display name and narrows them to those whose display name contains a typed
 * string, ignoring case. The selection is kept as the chosen item's uuid, so its highlight follows
 * the item when filtering changes row positions. Android's Filter does the filtering off the UI
 * thread and then calls publishResults on it. Until that first result arrives, filteredItems stays
 * empty and the list shows no rows.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import np.com.softwel.nwash_cu.R

class FilterableListAdapter(private val context: Context, private var items: ArrayList<FilteredListItem>): BaseAdapter(), Filterable
{

    // Replaced as a whole by each published filter result; every position-based method indexes
    // this list, not items.
    var filteredItems: ArrayList<FilteredListItem> = arrayListOf()
    // Any row whose uuid equals this value is highlighted, so items sharing a uuid are all
    // highlighted together.
    private var selectedValue = ""
    private val filter: Filter

    init
    {
        filter = ItemFilter()
        // Every string contains "", so this first pass copies all items into filteredItems.
        filter.filter("")
    }


    fun applyFilter(filterString: String)
    {
        filter.filter(filterString)
    }

    fun getItems(): ArrayList<FilteredListItem> = items

    fun getSelectedValue(): String = selectedValue

    fun selectPosition(position: Int)
    {
        // The position counts rows of the filtered list, so the same position can mean another
        // item after a new filter.
        selectedValue = filteredItems[position].uuid
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter = filter

    override fun getCount(): Int = filteredItems.size

    override fun getItem(position: Int): Any = filteredItems[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // A new TextView is created only when there is no row to recycle.
        val view: TextView = convertView as TextView? ?: TextView(context)
        view.text = filteredItems[position].displayName
        view.setTextColor(Color.BLACK)
        if (selectedValue == filteredItems[position].uuid)
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        else
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg))

        //Misc. pref.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
        // Padding is in raw pixels, while the text size above is in dp.
        view.setPadding(10, 20, 10, 20)
        return view
    }

    private inner class ItemFilter: Filter()
    {
        override fun performFiltering(constraint: CharSequence): FilterResults
        {
            // Both sides are lowercased, so "Tap" matches "tap" and "TAPSTAND".
            val filterString = constraint.toString().lowercase()
            val results = FilterResults()
            // items is read on each run, so items added to the list from getItems appear after the
            // next applyFilter.
            val list = getItems()
            val count = list.size
            val nlist = ArrayList<FilteredListItem>(count)

            var filterableString: String

            for (i in 0 until count)
            {
                filterableString = list[i].displayName.lowercase()
                if (filterableString.contains(filterString))
                    nlist.add(list[i])
            }

            results.values = nlist
            results.count = nlist.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults)
        {
            // Sound because performFiltering always stores an ArrayList of FilteredListItem in
            // values.
            filteredItems = results.values as ArrayList<FilteredListItem>
            notifyDataSetChanged()
        }
    }

}
