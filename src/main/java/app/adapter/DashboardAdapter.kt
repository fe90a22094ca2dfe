package app.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.appliance.DeviceRegistry
import app.db.Preferences
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.BannerItem
import com.galrilor.airindex.bean.DashboardBean
import com.galrilor.airindex.bean.DeviceItemBean
import com.galrilor.airindex.bean.ItemBean
import com.galrilor.airindex.bean.LatestBean
import com.galrilor.airindex.bean.LocationPromptBean
import com.galrilor.airindex.bean.ReadingBean

/**
 * The home list. The view type is the item's kind: 2 places and monitors (with bulletins), 3 and 5
 * purifiers, 6 the FennoBex, 7 location prompts, 14 promote cards, anything else a section title.
 * Device rows are tagged with the device id so the home pane can find them.
 */
class DashboardAdapter(items: ArrayList<ItemBean>?, context: Context) :
    SimpleRecyclerAdapter<ItemBean, RecyclerView.ViewHolder>(items, context) {

    private var dashboardListener: DashboardListener? = null
    private var promoteHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var bulletinTextColor = 0
    private var bulletinVisitedColor = 0
    private var showAdvice = true
    private var showTime = true

    interface DashboardListener {
        fun onArrowClick(itemView: View)
        fun onNotInterestedClick(itemView: View)
        fun onPromoteCardClick(itemView: View)
        fun onItemClick(view: View, pos: Int)
    }

    init {
        readPreferences()
    }

    fun setListener(listener: DashboardListener?) {
        dashboardListener = listener
    }

    fun setPromoteHeight(height: Int) {
        promoteHeight = height
    }

    fun updateBulletinColors(textColor: Int, visitedColor: Int) {
        bulletinTextColor = textColor
        bulletinVisitedColor = visitedColor
    }

    /** Re-reads the display settings (advice bulletins, update time) and rebinds every row. */
    fun loadPreferences() {
        readPreferences()
        notifyDataSetChanged()
    }

    private fun readPreferences() {
        val prefs = Preferences.getInstance()
        showAdvice = prefs.isDisplayAdvice()
        showTime = prefs.isDisplayTime()
    }

    override fun getItemViewType(position: Int): Int = getItem(position)?.kind ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ItemBean.KIND_DEVICE -> GeneralHolder(inflate(parent, R.layout.dashboard_general_item))
            3, 5 -> RowHolder(inflate(parent, R.layout.dashboard_purifier_item))
            ItemBean.KIND_PLACE -> RowHolder(inflate(parent, R.layout.dashboard_fennobex_item))
            ItemBean.KIND_LOCATION -> RowHolder(inflate(parent, R.layout.dashboard_footer_item))
            14 -> PromoteHolder(inflate(parent, R.layout.dashboard_promote_item))
            else -> RowHolder(inflate(parent, R.layout.dashboard_section_item))
        }
    }

    private fun inflate(parent: ViewGroup, layout: Int) = ViewUtils.inflate(context, parent, layout)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        when (holder) {
            is GeneralHolder -> bindGeneral(holder, item)
            is PromoteHolder -> bindPromote(holder, item as BannerItem)
            is RowHolder -> bindRow(holder, item)
        }
    }

    private fun bindGeneral(holder: GeneralHolder, item: ItemBean) {
        holder.bulletinLayout.removeAllViews()
        if (item is DashboardBean) {
            holder.itemView.tag = item.place?.placeId
            holder.nameView.text = item.place?.name
            bindLatest(holder, item.latest, item.readings)
            if (showAdvice) bindBulletins(holder, item)
        } else if (item is DeviceItemBean) {
            holder.itemView.tag = item.name
            holder.nameView.text = item.note ?: item.name
            // A monitor's row shows its detail once loaded (the home rebinds the row on each load).
            val monitor = if (item.device?.isPhilipsDevice == false) DeviceRegistry.getInstance(context).findOrAdd(item.device) else null
            if (monitor?.latest != null) return bindLatest(holder, monitor.latest, monitor.recentReadings)
            holder.valueView.text = null
            holder.levelView.text = null
            holder.detailView.text = item.device?.displayBrandModel
        }
    }

    private fun bindLatest(holder: GeneralHolder, latest: LatestBean?, readings: List<ReadingBean>?) {
        val index = latest?.findIndexReading()
        holder.valueView.text = index?.value
        holder.levelView.text = index?.level
        val details = StringBuilder()
        readings?.forEach { details.append(it.name).append(' ').append(it.value).append("   ") }
        if (showTime && latest?.updateTimeText != null) details.append(latest.updateTimeText)
        holder.detailView.text = details.toString().trim()
    }

    private fun bindBulletins(holder: GeneralHolder, item: DashboardBean) {
        val bulletins = item.bulletins ?: return
        for (index in bulletins.indices) {
            val view = ViewUtils.inflate(context, holder.bulletinLayout, R.layout.dashboard_bulletin_item)
            val textView = view.findViewById<TextView>(R.id.dashboard_bulletin_text_id)!!
            textView.text = bulletins[index].text
            if (bulletinTextColor != 0) textView.setTextColor(bulletinTextColor)
            view.setTag(R.id.view_holder_tag, BulletinHolder(index))
            view.setOnClickListener { dashboardListener?.onItemClick(it, holder.bindingAdapterPosition) }
            holder.bulletinLayout.addView(view)
        }
    }

    private fun bindPromote(holder: PromoteHolder, item: BannerItem) {
        holder.titleView.text = item.title
        holder.arrowView.visibility = if (item.foldable) View.VISIBLE else View.GONE
        holder.arrowView.text = if (item.folded) "\u25BC" else "\u25B2"
        holder.itemView.layoutParams.height =
            if (item.folded) ViewGroup.LayoutParams.WRAP_CONTENT else promoteHeight
    }

    private fun bindRow(holder: RowHolder, item: ItemBean) {
        when (item) {
            is LocationPromptBean -> holder.textView.setText(item.textRes)
            is DeviceItemBean -> {
                holder.itemView.tag = if (item.kind == ItemBean.KIND_PLACE) "philips_fennobex" else item.name
                holder.textView.text = item.note ?: item.name
            }
            else -> holder.textView.text = null
        }
    }

    /** Places and monitors; the bulletins of a place go into bulletinLayout. */
    inner class GeneralHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.dashboard_name_id)!!
        val valueView = itemView.findViewById<TextView>(R.id.dashboard_value_id)!!
        val levelView = itemView.findViewById<TextView>(R.id.dashboard_level_id)!!
        val detailView = itemView.findViewById<TextView>(R.id.dashboard_detail_id)!!
        val bulletinLayout = itemView.findViewById<LinearLayout>(R.id.dashboard_bulletin_layout)!!

        init {
            itemView.findViewById<View>(R.id.dashboard_general_layout)!!
                .setOnClickListener { dashboardListener?.onItemClick(it, bindingAdapterPosition) }
        }
    }

    /** The index of a bulletin within its place's bulletin list. */
    class BulletinHolder(val position: Int)

    /**
     * One text row: purifier, FennoBex, location prompt or section title. The row's root carries the
     * id the home pane dispatches clicks on.
     */
    inner class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView = itemView.findViewById<TextView>(R.id.dashboard_row_text_id)!!

        init {
            itemView.setOnClickListener { dashboardListener?.onItemClick(it, bindingAdapterPosition) }
        }
    }

    /** Title, fold arrow and "not interested" are direct children of the card's root view. */
    inner class PromoteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.dashboard_promote_title_id)!!
        val arrowView = itemView.findViewById<TextView>(R.id.dashboard_promote_arrow_id)!!

        init {
            titleView.setOnClickListener { dashboardListener?.onPromoteCardClick(it) }
            arrowView.setOnClickListener { dashboardListener?.onArrowClick(it) }
            itemView.findViewById<View>(R.id.dashboard_promote_hide_id)!!
                .setOnClickListener { dashboardListener?.onNotInterestedClick(it) }
        }
    }
}
