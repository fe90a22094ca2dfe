/*
 * Shows each PlaceSubscription as a switch row whose label is the place name and whose state is
 * the subscribed flag. The checked-change listener passed in is attached once, when a row's holder
 * is created. Each bind stores the row's position on the switch under R.id.item_position. clear
 * runs the base clear and then drops the listener reference.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceSubscription

class SubscriptionAdapter(context: Context?, list: ArrayList<PlaceSubscription>?, private var checkedListener: CompoundButton.OnCheckedChangeListener?) : BaseListAdapter<PlaceSubscription>(context, list) {
    
    override fun clear() {
        super.clear()
        checkedListener = null
    }
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View

        val holder: SubscriptionViewHolder
        if (convertView == null) {
            view = ViewUtils.inflate(context, parent, R.layout.subscription_item_layout)
            holder = SubscriptionViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as SubscriptionViewHolder
        }

        val item = getItem(position)
        // The position tag is set before isChecked, so if setting the state fires the listener,
        // the tag already names the new position.
        holder.switchView.setTag(R.id.item_position, position)
        holder.switchView.isChecked = item!!.subscribed
        holder.switchView.text = item.name
        return view
    }

    private inner class SubscriptionViewHolder(itemView: View) {
        /**
         * The root view of the row layout must itself be a SwitchCompat, or this cast throws.
         */
        val switchView = itemView as SwitchCompat

        init {
            switchView.setOnCheckedChangeListener(checkedListener)
        }
    }
}
