/*
 * Shows the third-party services of one device in a vertical list and opens a service's URL when
 * its row is tapped. Launcher.start packs a device id and a type into the intent. onCreate sets up
 * the toolbar and the list, then showServices picks the device from one of two repositories by
 * that type and hands its service list to ServiceAdapter. The adapter shares a single click
 * listener across all rows and works out which item was tapped from the row's adapter position at
 * click time.
 */
package com.galrilor.airindex.activity

import app.adapter.SimpleRecyclerAdapter as ItemAdapter
import airdevice.AirDeviceRepository
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrilor.airindex.R
import decoration.SpacingDecoration
import devices.DeviceProfile
import com.bumptech.glide.Glide
import io.bravotia.philips.model.ServiceModels.ThirdPartyService
import philips.PhilipsDeviceRepository
import app.util2.ViewUtils

class ThirdPartyServicesActivity : BasicActivity() {

    private lateinit var toolbar: Toolbar
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var spacingDecoration: SpacingDecoration? = null
    private var adapter: ServiceAdapter? = null
    private var device: DeviceProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party_services)
        toolbar = findViewById(R.id.third_party_services_toolbar)
        setSupportActionBar(toolbar)
        (supportActionBar!!).also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            setTitle(R.string.Philips_ThirdPartyServices)
        }

        recyclerView = findViewById(R.id.third_party_services)
        layoutManager = LinearLayoutManager(applicationContext,
            RecyclerView.VERTICAL,
            false)
        spacingDecoration = SpacingDecoration(applicationContext)
        recyclerView!!.also {
            it.setHasFixedSize(true)
            // Only the first of the four spacing values is non-zero: it is the sum of three
            // dimension resources, and the other three sides get no extra space.
            val offset = resources.getDimensionPixelSize(R.dimen.dip_50) +
                    resources.getDimensionPixelSize(R.dimen.dip_8) +
                    resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            spacingDecoration!!.setSpacing(offset, 0, 0, 0)
            it.addItemDecoration(spacingDecoration!!)
            it.layoutManager = layoutManager
        }

        // Runs last because it assigns the adapter to recyclerView, which must already be found
        // and configured above.
        showServices()
    }

    private fun showServices() {
        this.intent.also {
            // The ID extra must be present; a missing value fails here with a NullPointerException
            // before any device lookup.
            val id = it.getStringExtra("ID")!!
            // TYPE 6 selects PhilipsDeviceRepository; any other value falls back to
            // AirDeviceRepository, including the default 0 used when the extra is absent.
            device = when (it.getIntExtra("TYPE", 0)) {
                6 -> {
                    PhilipsDeviceRepository.getInstance().getDevice(id)
                }
                else -> {
                    AirDeviceRepository.getInstance().getDevice(id)
                }
            }
        }

        val services = device!!.getThirdPartyServices()
        adapter = ServiceAdapter(services, this)
        recyclerView!!.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, acts as back navigation; every other item
        // goes to the default handling.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private inner class ServiceAdapter constructor(list: ArrayList<ThirdPartyService>?,
                                                 context: Context) : ItemAdapter<ThirdPartyService, ServiceAdapter.ServiceViewHolder>(list, context) {

        /**
         * One listener instance serves every row; it finds the tapped item from the clicked view
         * rather than from a position captured at bind time.
         */
        private val itemClickListener = View.OnClickListener {
            onItemClick(this, this@ThirdPartyServicesActivity, it)
        }

        override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
            // A null item leaves the row unbound, keeping whatever text, image and listener it
            // already had.
            val item = getItem(position) ?: return
            holder.title.text = item.name
            holder.description.text = item.description
            Glide.with(holder.icon).load(item.iconUrl).into(holder.icon)

            // The listener is attached on each bind and cleared in onViewRecycled, so a recycled
            // row has no click handling until it is bound again.
            holder.itemView.setOnClickListener(itemClickListener)
        }

        private fun onItemClick(adapter: ServiceAdapter, activity: ThirdPartyServicesActivity, view: View) {
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams
            // The position is read at click time, so rows moved or inserted since binding still
            // resolve to the right item; -1 means the row currently has no adapter position, for
            // example while it is being removed, and the tap is ignored.
            val position = layoutParams.viewAdapterPosition
            if (-1 == position) return
            val item = adapter.getItem(position) ?: return
            // Opens the tapped service's url in FIWebActivity, passing null and true as its last
            // two arguments.
            FIWebActivity.launchSmart(activity, item.url, null, true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceAdapter.ServiceViewHolder {
            val itemView = ViewUtils.inflate(context, parent, R.layout.third_party_service_item)
            return ServiceViewHolder(itemView)
        }

        override fun onViewRecycled(holder: ServiceViewHolder) {
            holder.itemView.setOnClickListener(null)
        }

        inner class ServiceViewHolder constructor(convertView: View) : RecyclerView.ViewHolder(convertView) {

            val icon: android.widget.ImageView
            val title: TextView
            val description: TextView

            init {
                icon = convertView.findViewById(R.id.third_party_service_icon)
                title = convertView.findViewById(R.id.third_party_service_title)
                description = convertView.findViewById(R.id.third_party_service_desc)
            }
        }
    }

    companion object Launcher {
        /**
         * Stores type and id under the same TYPE and ID keys that showServices reads back.
         */
        fun start (activity: Activity, id: String?, type: Int) {
            val intent = Intent(activity.applicationContext,
                ThirdPartyServicesActivity::class.java)
            intent.putExtra("TYPE", type)
            intent.putExtra("ID", id)
            activity.startActivity(intent)
        }
    }
}
