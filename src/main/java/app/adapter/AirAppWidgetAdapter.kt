/*
 * Renders a ListView of DataBean entries as two kinds of rows: section headers where count is 1,
 * and choice rows for every other count, each showing the item's unit text. getItemViewType and
 * getViewTypeCount keep recycled views matched to the layout they were inflated from. getView
 * inflates or reuses a row and keeps its TextView in a holder stored as the tag, and isEnabled
 * limits clicks to rows whose count is 2.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DataBean

class AirAppWidgetAdapter(list: ArrayList<DataBean>?, context: Context?) : BaseListAdapter<DataBean>(context, list) {

    /**
     * Headers (`count` 1) and choice rows use separate view types, so ListView only hands back a
     * convertView inflated for the same kind of row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item!!.count == 1) 0 else 1
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Only count 2 rows are clickable; headers stay disabled, and so does any row with another
     * count such as 0 or 3, even though it is drawn as a choice row.
     */
    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)
        return item!!.count == 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val holder: AirAppWidgetViewHolder
        val view: View

        if (convertView == null) {
            holder = AirAppWidgetViewHolder()
            // Type 1 rows are section headers, all others are choice rows
            if (item!!.count == 1) {
                view = ViewUtils.inflate(context, parent, R.layout.section_layout)
                holder.nameView = view.findViewById(R.id.section_name_id)
            } else {
                view = ViewUtils.inflate(context, parent, R.layout.choice_item_layout)
                holder.nameView = view.findViewById(android.R.id.text1)
            }
            view.tag = holder
        } else {
            // This reuse is safe to cast because ListView only passes back a convertView of the
            // same view type, so its holder always points at the matching TextView.
            holder = convertView.tag as AirAppWidgetViewHolder
            view = convertView
        }
        holder.nameView.text = item!!.unit

        return view
    }

    internal inner class AirAppWidgetViewHolder {
        lateinit var nameView: TextView
    }
}
