/*
 * Shows DeviceBean entries in a ListView, each row with a brand logo, the brand-and-model text and
 * the device name. getView inflates a row only when there is no convertView to reuse. It keeps a
 * holder in the view's tag so later reuses skip findViewById, then fills the holder from the item
 * at that position.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.image.ImageLoader
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DeviceBean

class SampleMonitorAdapter(context: Context?, list: ArrayList<DeviceBean>?) : BaseListAdapter<DeviceBean>(context, list) {
    /**
     * A shared ImageLoader instance that loads each row's small brand logo into its icon.
     */
    private val deviceManager: ImageLoader = ImageLoader.getInstance()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: SampleMonitorViewHolder
        if (convertView == null) {
            view = ViewUtils.inflate(context, parent, R.layout.sample_monitor_item_layout)
            holder = SampleMonitorViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // All rows come from one layout, so any convertView carries a SampleMonitorViewHolder
            // tag.
            holder = view.tag as SampleMonitorViewHolder
        }

        val item = getItem(position)
        holder.brandNameView.text = item!!.displayBrandModel
        holder.displayNameView.text = item.name
        // The logo load is requested on every bind, so a reused row asks for the new item's URL.
        deviceManager.display(holder.iconView, item.brandSmallLogoUrl)
        return view
    }

    private inner class SampleMonitorViewHolder(itemView: View) {
        val iconView: ImageView               = itemView.findViewById(R.id.sampleDevice_item_icon_id)
        val brandNameView: TextView           = itemView.findViewById(R.id.sampleDevice_item_brandName_id)
        val displayNameView: TextView         = itemView.findViewById(R.id.sampleDevice_item_displayName_id)
    }
}
