/*
 * Binds RankingBean entries into RecyclerView rows that show the rank, the place name, the place
 * description and the reading value. Each holder finds its four TextViews once, when it is
 * created. onBindViewHolder copies the item's strings into them and tints the value badge with the
 * reading's colour.
 */
package app.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.RankingBean

class RankAdapter(list: ArrayList<RankingBean>?, context: Context?) : SimpleRecyclerAdapter<RankingBean, RankAdapter.RankViewHolder>(list, context) {

    override fun onBindViewHolder(holder: RankViewHolder, position: Int) {
        val item = getItem(position)
        // getItem may return null, and the !! turns that into an exception rather than a blank
        // row.
        holder.rankingView.text = item!!.ranking
        holder.cityNameView.text = item.place.name
        holder.parentNameView.text = item.place.description
        holder.valueView.text = item.reading.value
        // The value view's background in rank_item_layout must be a GradientDrawable or this cast
        // throws; setColor replaces its fill colour.
        val gradientDrawable = holder.valueView.background as GradientDrawable
        gradientDrawable.setColor(item.reading.color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankViewHolder {
        val itemView = ViewUtils.inflate(context, parent, R.layout.rank_item_layout)
        return RankViewHolder(itemView)
    }

    override fun onViewRecycled(holder: RankViewHolder) {
        // Clears any click listener so a recycled row carries none into its next binding.
        holder.itemView.setOnClickListener(null)
    }

    inner class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankingView: TextView = itemView.findViewById(R.id.rankItem_ranking_id)
        val cityNameView: TextView = itemView.findViewById(R.id.rankItem_cityName_id)
        val parentNameView: TextView = itemView.findViewById(R.id.rankItem_parentName_id)
        val valueView: TextView = itemView.findViewById(R.id.rankItem_value_id)
    }
}
