/*
 * Binds places to a RecyclerView using three row kinds chosen by each item's displayMode: 1 is a
 * section title, 2 is a place row forced to the header height, and any other value is a regular
 * place row. Place rows show the name, an optional description and an optional coloured brief
 * badge. Every place row shares one click listener that forwards to dispatchItemClick. The header
 * height and the arrow drawable are read from resources once in init. The click listener is set on
 * each place bind and removed again when a row is recycled.
 */
package app.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean

class PlaceAdapter2(list: ArrayList<PlaceBean>?, context: Context)
    : SimpleRecyclerAdapter<PlaceBean, RecyclerView.ViewHolder>(list, context) {
    /**
     * Nullable so clear() can drop it; place rows bound afterwards get a null listener and stop
     * responding to taps.
     */
    private var clickListener: View.OnClickListener? = null
    private val headerHeight: Int
    private val arrowDrawable: VectorDrawableCompat?

    init {
        clickListener = View.OnClickListener { view -> onItemClick(view) }
        val resource = context.resources
        headerHeight = resource.getDimensionPixelSize(R.dimen.place_header_height)
        this.arrowDrawable = VectorDrawableCompat.create(resource, R.drawable.arrow_right_gray, context.theme)
    }

    override fun clear() {
        super.clear()
        clickListener = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder.itemView.setOnClickListener(null)
    }


    // Missing items are shown as section rows
    override fun getItemViewType(position: Int): Int {
        return getItem(position)?.displayMode ?: 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // For example, displayMode 0 or 3 falls to the else branch and gets a regular place row.
        when (viewType) {
            1 -> {
                val view = ViewUtils.inflate(context, parent, R.layout.section_place_layout)
                return SectionViewHolder(view)
            }
            2 -> {
                // Header row: a place row with a fixed height
                val view = ViewUtils.inflate(context, parent, R.layout.place_item_layout)
                val holder = PlaceViewHolder(view)
                // Overrides the height from the inflated layout. Otherwise the row is identical to
                // a regular place row, which is why both types bind through bindPlace.
                holder.itemView.layoutParams.height = headerHeight
                return holder
            }
            else -> {
                val view = ViewUtils.inflate(context, parent, R.layout.place_item_layout)
                return PlaceViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            1 -> bindSection(holder as SectionViewHolder, position)
            2 -> bindPlace(holder as PlaceViewHolder, position)
            else -> bindPlace(holder as PlaceViewHolder, position)
        }
    }

    private fun bindPlace(holder: PlaceViewHolder, position: Int) {
        val item = getItem(position)

        holder.nameView.text = item!!.name
        holder.itemView.setOnClickListener(clickListener)

        if (TextUtils.isEmpty(item.description)) {
            ViewUtils.setVisibility(holder.parentNameView, View.GONE)
        } else {
            holder.parentNameView.text = item.description
            ViewUtils.setVisibility(holder.parentNameView, View.VISIBLE)
        }

        if (TextUtils.isEmpty(item.briefText)) {
            ViewUtils.setVisibility(holder.aqiView, View.GONE)
        } else {
            holder.aqiView.setText(item.briefText)
            (holder.aqiView.background as GradientDrawable).setColor(item.briefColor)
            ViewUtils.setVisibility(holder.aqiView, View.VISIBLE)
        }
    }

    private fun bindSection(holder: SectionViewHolder, position: Int) {
        val item = getItem(position)
        holder.titleView.text = item!!.name
    }

    private fun onItemClick(view: View) {
        dispatchItemClick(view)
    }

    inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById<TextView>(R.id.placeItem_name_id)
        val parentNameView: TextView = itemView.findViewById<TextView>(R.id.placeItem_parentName_id)
        val aqiView: TextView = itemView.findViewById<TextView>(R.id.placeItem_aqi_id)
        private val arrowView: ImageView = itemView.findViewById<ImageView>(R.id.placeItem_arrow_id)

        init {
            // The arrow never changes per item, so it is set once per holder rather than on every
            // bind.
            arrowView.setImageDrawable(arrowDrawable)
        }

    }

    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The section layout's root view must itself be a TextView for this cast to succeed.
         */
        val titleView = itemView as TextView

    }
}
