/*
 * Lists feature layers, one row per layer showing its title and an image drawn from its style for
 * its geometry type. A single inflater is held in the companion object and set by each new
 * instance, so getView needs an adapter to have been created first, or it throws because the
 * inflater is not yet set.
 */
package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.attributes.FeatureLayer
import np.com.softwel.nwash_cu.R

class LayerListAdapter2(private val context: Context, private val layers: List<FeatureLayer>): BaseAdapter()
{
    init
    {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun getLayers() = layers

    override fun getCount() = layers.size

    override fun getItem(position: Int) = layers[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // A recycled row is reused and only its text and image are replaced.
        val vi = convertView ?: inflater.inflate(R.layout.row_item_rec_layer, null, false)
        vi.findViewById<TextView>(R.id.Label).text = layers[position].title
        // The style image is drawn again on each getView call, with nothing cached.
        vi.findViewById<ImageView>(R.id.img).setImageBitmap(layers[position].style.renderGeometry(layers[position].geomType))
        return vi
    }

    companion object
    {
        private lateinit var inflater: LayoutInflater
    }
}
