/*
 * Feeds a list with device model entries of two kinds: an entry whose model is null becomes a
 * plain text section header, and any other entry becomes a row with an icon, a name, a description
 * and optional website and purchase buttons. getView picks the kind with the same null test as
 * getItemViewType, so a recycled view always matches the kind it is handed. Each button stores its
 * target URL in its content description. One shared click listener reads that URL back, opens
 * FIWebActivity and logs an event.
 */
package app.adapter

import ads.AppEvents
import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.image.ImageLoader
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.FIWebActivity
import com.galrilor.airindex.bean.DeviceModelBean

class PhilipsModelAdapter(act: Activity, list: ArrayList<DeviceModelBean>?) :BaseListAdapter<DeviceModelBean>(act.applicationContext, list) {
	/**
	 * One listener instance serves every row's website and purchase buttons, and onItemClick tells
	 * them apart by view id.
	 */
	private var clickListener: View.OnClickListener? = View.OnClickListener { onItemClick(it) }
	private var activity: Activity? = act
	/**
	 * Created once and reused as the trailing arrow on the name of every item row.
	 */
	private var arrowDrawable: VectorDrawableCompat? = VectorDrawableCompat.create(act.resources, R.drawable.arrow_right_gray, act.theme)

	override fun getViewTypeCount() = 2

	/**
	 * Type 0 is a section header (null model) and type 1 is a model row, matching the two types
	 * declared above.
	 */
	override fun getItemViewType(position: Int): Int {
		val bean = getItem(position)!!
		return if(null == bean.model) 0 else 1
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// Assumes every position holds an item, so a null entry throws here.
		val bean = getItem(position)!!
		return if (null == bean.model) {
			bindGroupView(bean, convertView, parent)
		}else {
			bindItemView(bean, convertView, parent)
		}
	}

	private fun bindGroupView(bean: DeviceModelBean, convertView: View?, parent: ViewGroup): View {
		// A recycled view can be reused as is, because the list only hands back views of the same
		// type, here another header.
		val view = convertView ?: ViewUtils.inflate(context, parent, R.layout.section_layout)
		// The section layout's root must be a TextView for this cast to succeed.
		val groupView = view as TextView
		groupView.text = bean.name

		return view
	}

	private fun bindItemView(bean: DeviceModelBean, convertView: View?, parent: ViewGroup): View {
		val view: View
		val holder: PhilipsViewHolder
		// The holder is kept in the view's tag so that recycled rows skip the findViewById
		// lookups.
		if(null == convertView) {
			view = ViewUtils.inflate(context, parent, R.layout.philips_model_layout)
			holder = PhilipsViewHolder(view)
			view.tag = holder
		} else {
			view = convertView
			holder = view.tag as PhilipsViewHolder
		}

		bindView(holder, view, bean)
		return view
	}

	private fun bindView(holder: PhilipsViewHolder, view: View, bean: DeviceModelBean) {
		val imageLoader = ImageLoader.getInstance()
		// 型号的图标
		val iconView = holder.getIconView()
		imageLoader.display(iconView, bean.icon)
		// 型号的名称
		holder.getNameView().text = bean.name
		holder.getNameView().setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
		// bind 描述
		holder.getDescriptionView().text = bean.description
		// Website
		if(TextUtils.isEmpty(bean.url)) {
			setVisibility(holder.getWebsiteView(), View.GONE)
		} else {
			holder.getWebsiteView().contentDescription = bean.url
			setVisibility(holder.getWebsiteView(), View.VISIBLE)
		}
		// purchase
		if(TextUtils.isEmpty(bean.purchaseUrl)) {
			setVisibility(holder.getPurchaseView(), View.GONE)
		} else {
			holder.getPurchaseView().contentDescription = bean.purchaseUrl
			setVisibility(holder.getPurchaseView(), View.VISIBLE)
		}
	}

	/**
	 * Drops the activity, arrow and listener. Rows built after this get no button listener, and
	 * rows bound after this get no arrow.
	 */
	override fun clear() {
		super.clear()
		activity = null
		arrowDrawable = null
		clickListener = null
	}

	private inner class PhilipsViewHolder(itemView: View) {
		private val icon: ImageView = itemView.findViewById(R.id.philipsModel_icon_id)
		private val nameView: TextView =itemView.findViewById(R.id.philipsModel_name_id)
		private val descriptionView: TextView =itemView.findViewById(R.id.philipsModel_description_id)
		private val websiteView: View = itemView.findViewById(R.id.philipsModel_website_id)
		private val purchaseView: View = itemView.findViewById(R.id.philipsModel_purchase_id)

		/**
		 * The listener is read when the holder is built, so buttons are wired once per inflated
		 * row and not on every bind.
		 */
		init {
			this.websiteView.setOnClickListener(clickListener)
			this.purchaseView.setOnClickListener(clickListener)
		}

		fun getNameView() = nameView

		fun getDescriptionView() = descriptionView

		fun getWebsiteView() = websiteView

		fun getPurchaseView() = purchaseView

		fun getIconView() = icon
	}

	private fun onItemClick(view: View) {
		// A button without a content description does nothing when clicked. Otherwise the view id
		// decides whether the click is logged as a website or a purchase visit.
		val contentDesc = view.contentDescription?: return
		val webUrl = contentDesc.toString()
		when(view.id) {
			R.id.philipsModel_website_id->{
				FIWebActivity.launcher.launchSmart(activity!!, webUrl, null)
				AppEvents.trackApplianceWebsite(webUrl)
			}

			R.id.philipsModel_purchase_id->{
				FIWebActivity.launcher.launchSmart(activity!!, webUrl, null)
				AppEvents.trackAppliancePurchase(webUrl)
			}
		}
	}
}
