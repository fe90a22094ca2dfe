/*
 * Lists backend configurations as rows of the developer region layout. Rows are reused through a
 * ViewHolder kept in the view's tag, and each bind sets only the name text.
 */
package app.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import io.bravotia.philips.model.BackendConfig

class DeveloperBackendAdapter(activity: Activity?, list: ArrayList<BackendConfig>?)
    : BaseListAdapter<BackendConfig>(activity, list) {

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView: View
        val holder: RegionViewHolder
        if (cv == null) {
            convertView = ViewUtils.inflate(context, parent, R.layout.developer_region_item_layout)
            holder = RegionViewHolder(convertView)
            convertView.tag = holder
        } else {
            convertView = cv
            // The cast holds because every row is created above with its holder stored as the tag.
            holder = convertView.tag as RegionViewHolder
        }

        val item = getItem(position)
        // The match ignores case, so a region code of "cn" with the name "Prod" shows "China -
        // Prod"; a null code fails the test and shows the plain name.
        if ("CN".equals(item!!.regionCode, ignoreCase = true)) {
            holder.nameView.text = "China - " + item.name
        } else {
            holder.nameView.text = item.name
        }

        return convertView
    }

    inner class RegionViewHolder(itemView: View) {
        val nameView: TextView = itemView.findViewById<TextView>(R.id.developer_region_name)
        private val btnView: RadioButton = itemView.findViewById<RadioButton>(R.id.developer_region_radio)
    }
}
