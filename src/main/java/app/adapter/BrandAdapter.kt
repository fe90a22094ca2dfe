/*
 * Binds brand entries to list rows showing an icon, the name with a trailing arrow, and website
 * and purchase buttons. getView inflates a row only when no recycled view is given, keeps a
 * ViewHolder in the view's tag, and wires both buttons once to a single shared click listener.
 * Each bind copies the item's links into the buttons. A tap opens that link in the web screen and
 * records a tracking event chosen by the button's id. After clear() drops the listener and the
 * image loader, bindItem must not run again, since it asserts the loader is non-null.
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
import com.galrilor.airindex.bean.BrandBean

class BrandAdapter(act: Activity, list: ArrayList<BrandBean>?)
    : BaseListAdapter<BrandBean>(act.applicationContext, list) {
    private var imageLoader: ImageLoader? = ImageLoader.getInstance()
    /**
     * Captures the activity itself, not the application context passed to the base class, so the
     * web screen is launched from the activity.
     */
    private var clickListener: View.OnClickListener? = View.OnClickListener { view -> onItemButtonClick(act, view) }
    /**
     * Created once and shared by every row's name view.
     */
    private val arrowDrawable = VectorDrawableCompat.create(act.resources, R.drawable.arrow_right_gray, act.theme)

    override fun clear() {
        super.clear()
        clickListener = null
        imageLoader = null
    }

    private fun bindItem(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.nameView.text = item!!.name
        holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
        imageLoader!!.display(holder.iconView, item.iconUrl)

        // INVISIBLE keeps the button's space in the layout, so the row does not reflow when a link
        // is absent. An invisible view also takes no clicks, so a stale description left on a
        // recycled row is never opened.
        if (TextUtils.isEmpty(item.url)) {
            setVisibility(holder.websiteButton, View.INVISIBLE)
        } else {
            holder.websiteButton.contentDescription = item.url
            setVisibility(holder.websiteButton, View.VISIBLE)
        }

        if (TextUtils.isEmpty(item.purchaseUrl)) {
            setVisibility(holder.purchaseButton, View.INVISIBLE)
        } else {
            holder.purchaseButton.contentDescription = item.purchaseUrl
            setVisibility(holder.purchaseButton, View.VISIBLE)
        }
    }

    // The link to open is kept in the button's content description
    private fun onItemButtonClick(act: Activity, view: View) {
        when (view.id) {
            R.id.brandItem_website_id -> {
                val item = view.contentDescription.toString()
                FIWebActivity.launcher.launchSmart(act, item, null)
                AppEvents.trackApplianceWebsite(item)

            }
            R.id.brandItem_purchase_id -> {
                val item = view.contentDescription.toString()
                FIWebActivity.launcher.launchSmart(act, item, null)
                AppEvents.trackAppliancePurchase(item)
            }
        }
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        val convertView: View
        val holder: ViewHolder
        if (cv == null) {
            convertView = ViewUtils.inflate(context, parent, R.layout.brand_item_layout)
            holder = ViewHolder(convertView)
            // Listeners are attached only here; recycled rows keep the ones set when they were
            // inflated.
            holder.websiteButton.setOnClickListener(clickListener)
            holder.purchaseButton.setOnClickListener(clickListener)
            convertView.tag = holder
        } else {
            convertView = cv
            holder = convertView.tag as ViewHolder
        }

        bindItem(holder, position)

        return convertView
    }

    private inner class ViewHolder(itemView: View) {
        val iconView: ImageView = itemView.findViewById<ImageView>(R.id.brandItem_icon_id)
        val nameView: TextView = itemView.findViewById<TextView>(R.id.brandItem_name_id)
        val websiteButton: View = itemView.findViewById<View>(R.id.brandItem_website_id)
        val purchaseButton: View = itemView.findViewById<View>(R.id.brandItem_purchase_id)

    }

}
