/*
 * Binds Device objects into RecyclerView rows that show an icon, a name and a model line, and
 * sends row taps through one shared click listener to dispatchItemClick. onCreateViewHolder
 * inflates the row, and the holder looks up its three views once. onBindViewHolder fills them for
 * each position and attaches the listener, and onViewRecycled detaches it again. clear runs the
 * base clear and then drops the image loader and listener references.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util2.ViewUtils
import appliance.AbstractDevice
import appliance.Device
import com.galrilor.airindex.R

class DeviceAdapter(list: ArrayList<Device>?, context: Context?) : SimpleRecyclerAdapter<Device, DeviceAdapter.DeviceViewHolder>(list, context) {
    
    private var deviceManager: ImageLoader? = ImageLoader.getInstance()
    private var clickListener: View.OnClickListener? = null
    
    init {
        // A single listener instance serves every row, and the clicked View is handed to
        // dispatchItemClick unchanged.
        clickListener = View.OnClickListener { dispatchItemClick(it) }
    }

    override fun clear() {
        super.clear()
        
        deviceManager = null
        clickListener = null
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // A null item returns early, leaving the holder with whatever it showed from its previous
        // binding.
        val appliance = getItem(position) ?: return
        holder.nameView.text = appliance.name

        if (appliance is AbstractDevice) {
            // For an AbstractDevice a null model number falls back to the device type, so a device
            // with no modelNumber still shows a type label.
            holder.modelView.text = appliance.modelNumber ?: appliance.deviceType
        } else {
            holder.modelView.text = appliance.modelNumber          
        }
        
        // The append runs after the model text is set, so a device that is not available offline
        // shows its model followed by the unsupported-model string in parentheses.
        if (!appliance.isAvailableOffline) {
            holder.modelView.append(" (" + context.getString(R.string.EWS_UnsupportedModel) + ")")
        }
        // The wireframe purifier drawable is passed as the placeholder for the icon loaded from
        // iconUrl.
        deviceManager!!.displayWithPlaceholder(holder.iconView, appliance.iconUrl, R.drawable.device_philips_purifier_wireframe)

        holder.itemView.setOnClickListener(clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val itemView = ViewUtils.inflate(context, parent, R.layout.air_appliance_item_layout)
        return DeviceViewHolder(itemView)
    }

    override fun onViewRecycled(holder: DeviceViewHolder) {
        holder.itemView.setOnClickListener(null)
    }

    inner class DeviceViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val iconView: ImageView     = convertView.findViewById(R.id.air_purifier_icon)
        val nameView: TextView      = convertView.findViewById(R.id.air_purifier_name)
        val modelView: TextView     = convertView.findViewById(R.id.air_purifier_model)
    }
}
