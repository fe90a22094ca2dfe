/*
 * Binds place entries into a RecyclerView and uses each entry's displayMode as the view type. Rows
 * of mode 2 are inflated at a fixed header height and never show the arrow, and station entries
 * also hide it. Binding fills the name, an optional description line and an optional colored AQI
 * badge, and it attaches the shared click listener, which onViewRecycled removes again. clear()
 * drops the arrow drawable and the listener, so holders created or bound afterwards get neither.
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

class PlaceAdapter3(
	list: ArrayList<PlaceBean>?,
	context: Context
) : SimpleRecyclerAdapter<PlaceBean, PlaceAdapter3.PlaceViewHolder>(list, context) {
	/**
	 * One listener is shared by all rows. It is set on bind, cleared on recycle, and forwards to
	 * dispatchItemClick.
	 */
	private var clickListener: View.OnClickListener? = View.OnClickListener { onItemClick(it) }
	private val headerHeight: Int
	private var arrowDrawable: VectorDrawableCompat? = null

	/**
	 * The header height and the arrow drawable are resolved once here rather than for each row.
	 */
	init {
		val resources = context.resources
		this.headerHeight = resources.getDimensionPixelSize(R.dimen.place_header_height)
		this.arrowDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, context.theme)
	}

	override fun clear() {
		super.clear()
		arrowDrawable = null
		clickListener = null
	}

	override fun getItemViewType(position: Int): Int {
		// A position with no item falls back to view type 1.
		val bean = getItem(position) ?: return 1
		return bean.displayMode
	}

	override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
		// item
		val bean = getItem(position) ?: return
		// name
		holder.getNameView().text = bean.name
		// Set again on every bind because onViewRecycled removes it.
		holder.itemView.setOnClickListener(clickListener)
		// parent name
		if (TextUtils.isEmpty(bean.description)) {
			ViewUtils.setVisibility(holder.getParentNameView(), View.GONE)
		} else {
			holder.getParentNameView().text = bean.description
			ViewUtils.setVisibility(holder.getParentNameView(), View.VISIBLE)
		}
		// arrow
		if (bean.isStation() || 2 == bean.displayMode) {
			ViewUtils.setVisibility(holder.getArrowView(), View.GONE)
		} else {
			ViewUtils.setVisibility(holder.getArrowView(), View.VISIBLE)
		}
		// aqi text
		if (TextUtils.isEmpty(bean.briefText)) {
			ViewUtils.setVisibility(holder.getAqiView(), View.GONE)
		} else {
			holder.getAqiView().text = bean.briefText
			(holder.getAqiView().background as GradientDrawable).setColor(bean.briefColor)
			ViewUtils.setVisibility(holder.getAqiView(), View.VISIBLE)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
		val itemView = ViewUtils.inflate(context, parent, R.layout.place_item_layout)
		val holder = PlaceViewHolder(itemView)
		// Only rows of type 2 get the fixed header height, and other types keep the layout's own
		// height. This needs the inflated view to already have layout params.
		if (viewType == 2) {
			val layoutParams = holder.itemView.layoutParams
			layoutParams.height = headerHeight
		}
		return holder
	}

	override fun onViewRecycled(holder: PlaceViewHolder) {
		holder.itemView.setOnClickListener(null)
	}

	inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val  nameView: TextView
		private val  parentNameView: TextView
		private val  aqiView: TextView
		private val  arrowView: ImageView

		init {
			this.nameView = itemView.findViewById(R.id.placeItem_name_id)
			this.parentNameView = itemView.findViewById(R.id.placeItem_parentName_id)
			this.aqiView = itemView.findViewById(R.id.placeItem_aqi_id)
			this.arrowView = itemView.findViewById(R.id.placeItem_arrow_id)

			// The arrow drawable is set once per holder, and onBindViewHolder only toggles its
			// visibility.
			arrowView.setImageDrawable(arrowDrawable)
		}

		fun getParentNameView() = parentNameView

		fun getAqiView() = aqiView

		fun getArrowView() = arrowView

		fun getNameView() = nameView
	}

	/**
	 * Passes the clicked row view on to dispatchItemClick.
	 */
	private fun onItemClick(view: View) {
		dispatchItemClick(view)
	}
}
