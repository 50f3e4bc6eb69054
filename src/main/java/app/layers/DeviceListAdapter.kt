package app.layers

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.gnss.UsbDeviceInterface
import app.util.ViewIds
import np.com.softwel.nwash_cu.R

class DeviceListAdapter(private var context: Context, private var DeviceList: List<*>) : BaseAdapter()
{

    /**
     * Starts at the first row, so an empty list has a selected position that points past the end.
     */
    private var selectedPosition: Int = 0

    fun getDeviceName2(position: Int): String
    {
        val item = DeviceList[position]
        return if (item is BluetoothDevice)
            // A Bluetooth name can be null, in which case an empty string is returned.
            item.name ?: ""
        else if (item is UsbDeviceInterface)
        {
            // productName is only available from Lollipop on, so older releases fall back to the
            // device path name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // Falls back to the device path name if a USB device reports no product name.
                item.device.productName ?: item.device.deviceName
            else
                item.device.deviceName
        }
        else
            ""
    }

    fun describeInterface(position: Int): String
    {
        val item = DeviceList[position]
        return if (item is UsbDeviceInterface)
            "Interface: ${item.interfaceIndex}"
        else
            ""
    }

    fun findPosition(DeviceName: String, interfaceIndex: Int): Int
    {
        val listSize = DeviceList.size
        for (position in 0 until listSize)
        {
            // Names are compared first; for a USB entry the interface index must also match, so
            // one USB device with several interfaces gives several rows.
            if (getDeviceName2(position) == DeviceName)
            {
                val item = DeviceList[position]
                // USB devices must also match the interface index
                if (item is UsbDeviceInterface)
                {
                    if (item.interfaceIndex == interfaceIndex)
                        return position
                }
                else
                    return position
            }
        }
        // Falls back to the first row when nothing matches, so a stale saved name selects position
        // zero rather than failing.
        return 0
    }

    /***************************************************************************************************************
     * Function Name :  [selectPosition]
     * Class         :  [DeviceListAdapter]
     * Package       :  [app.layers]
     * Description   :  [to select device at a given position in the list]
     *
     * Parameters    :  [position]
     * Return Type   :  [Unit]
     * Exceptions    :  []
     *
     * @param          [position] - Int
     * @return         [Unit]
     *
     **************************************************************************************************************/
    fun selectPosition(position: Int)
    {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /***************************************************************************************************************
     * Function Name :  [getSelectedItem]
     * Class         :  [DeviceListAdapter]
     * Package       :  [app.layers]
     * Description   :  [The device at the selected position, or null if there is none]
     *
     * Parameters    :  []
     * Return Type   :  [Any?]
     * Exceptions    :  []
     *
     * @param
     * @return         [Any?]
     *
     **************************************************************************************************************/
    fun getSelectedItem(): Any?
    {
        // An empty list or an out-of-range selection yields null instead of throwing.
        return try {
            DeviceList[selectedPosition]
        } catch (e: IndexOutOfBoundsException)
        {
            null
        }
    }

    /**
     * Unlike getSelectedItem this throws when the selected position is outside the list.
     */
    fun getSelectedName() = getDeviceName2(selectedPosition)

    override fun getCount() = DeviceList.size

    override fun getItem(position: Int) = DeviceList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View
    {
        // Recycled rows keep their old background, so both branches below must always set one.
        val newView = convertView ?: View.inflate(context, R.layout.row_item_device, null)
        val holder = newView.findViewById<TextView>(ViewIds.deviceNameText)
        val payload = newView.findViewById<TextView>(ViewIds.deviceInterfaceText)
        holder.text = getDeviceName2(position)
        payload.text = describeInterface(position)

        //Change color if selected
        if (position == selectedPosition)
            newView.findViewById<ConstraintLayout>(ViewIds.deviceRow).setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        else
            newView.findViewById<ConstraintLayout>(ViewIds.deviceRow).setBackgroundColor(Color.TRANSPARENT)
        return newView
    }
}
