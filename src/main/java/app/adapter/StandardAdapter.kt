package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrilor.airindex.bean.AirLevelPalette

/**
 * AQI standards in AQIStandardActivity's single-choice list: one checkable row per standard,
 * showing its name.
 */
class StandardAdapter(context: Context, list: ArrayList<AirLevelPalette>?)
    : BaseListAdapter<AirLevelPalette>(context, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false)
        (row as TextView).text = getItem(position)?.category
        return row
    }
}
