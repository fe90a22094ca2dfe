/*
 * Runs the privacy settings screen with two controls. A switch mirrors App's dataAgreed flag, and
 * each toggle writes both that flag and AppEvents' enabled state. A policy row opens a page chosen
 * by the app's language tag in FIWebActivity. onCreate also starts a worker thread that queries
 * Play services for advertising id info; on success it posts a message that PrivacyHandler handles
 * on the main thread by showing the ads header and footer. onDestroy detaches the listeners and
 * nulls the fields, and the worker reaches the handler through `?.` so a reply after that is
 * dropped.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import ads.AppEvents
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException

class FIPrivacyActivity : DABasicActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private val tag = "PrivacyActivity"
	/**
	 * Used as the message code between the worker thread and PrivacyHandler, not as an activity
	 * request code.
	 */
	private val requestCode = 1
	private var toolbar: Toolbar? = null
	private var policyView: TextView? = null
	private var analyticsSwitch: SwitchCompat? = null

	private var app: App? = null
	private var handler: PrivacyHandler? = null

	companion object {
		fun start(activity: Activity) {
			val context = activity.applicationContext
			val intent = Intent(context, FIPrivacyActivity::class.java)
			activity.startActivity(intent)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_privacy)
		toolbar = findViewById(R.id.privacy_toolbar_id)
		policyView = findViewById(R.id.privacy_policy_id)
		analyticsSwitch = findViewById(R.id.privacy_analytics_switch_id)

		setSupportActionBar(toolbar)
		val actionBar = supportActionBar!! // May throw NullPointerException
		actionBar.setDisplayHomeAsUpEnabled(true) // 显示ToolBar返回
		actionBar.setDisplayShowTitleEnabled(false) // 不显示标题
		setTitle(R.string.Settings_Privacy)

		app = App.getInstance()
		// The switch state is restored before its listener is attached, so setting it here does
		// not trigger onCheckedChanged and rewrite the flag.
		analyticsSwitch!!.isChecked = app!!.dataAgreed
		policyView!!.setOnClickListener(this)
		analyticsSwitch!!.setOnCheckedChangeListener(this)

		val drawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)
		policyView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)

		// The handler is built on the main thread in onCreate, so handleMessage runs there and may
		// touch views.
		handler = PrivacyHandler()
		// Shows the ads section once the advertising id service answers
		object : Thread() {
			override fun run() {
				try {
					// This is a blocking call, which is why it runs off the main thread.
					val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
					idInfo.isLimitAdTrackingEnabled
					// The `?.` call makes a reply that arrives after onDestroy nulls the handler
					// do nothing.
					handler?.sendEmptyMessage(requestCode)
				} catch (e: IOException) {
					e.printStackTrace()
				} catch (e: GooglePlayServicesNotAvailableException) {
					e.printStackTrace()
				} catch (e: GooglePlayServicesRepairableException) {
					e.printStackTrace()
				}
			}
		}.start()
		AppEvents.noOp(tag)
	}

	override fun onDestroy() {
		super.onDestroy()
		policyView!!.setOnClickListener(null)
		analyticsSwitch!!.setOnCheckedChangeListener(null)
		toolbar = null
		policyView = null
		analyticsSwitch = null
		handler = null
		app = null
	}

	override fun onResume() {
		super.onResume()
		AppEvents.reportPageStart(tag)
		AppEvents.reportResume(this)
	}

	override fun onPause() {
		super.onPause()
		AppEvents.reportPageEnd(tag)
		AppEvents.reportPause(this)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home // 识别 home键的返回键;
			-> onBackPressed()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onClick(view: View) {
		when (view.id) {
			R.id.privacy_policy_id -> openPrivacyPolicy()
			else -> {  }
		}
	}

	override fun onCheckedChanged(btn: CompoundButton, isChecked: Boolean) {
		// Both branches keep App's stored consent and AppEvents' enabled state in step.
		if ( isChecked ) {
			app!!.setDataAgreed(true)
			AppEvents.setEnabled(true)
		} else {
			app!!.setDataAgreed(false)
			AppEvents.setEnabled(false)
		}
	}

	private fun openPrivacyPolicy() {
		val fileName = "privacy_policy.html"
		// The language tag fills the `%s` segment of the page path, so the policy is shown in the
		// app's language.
		val languageTag = app!!.languageTag
		val url = String.format("https://vendor.example/app/%s/$fileName", languageTag)
		FIWebActivity.launcher.launchSmart(this, url, null, true)
	}

	private inner class PrivacyHandler : Handler() {
		override fun handleMessage(msg: Message) {
			when (msg.what) {
				requestCode -> {
					// These views are looked up only when the message arrives, on the main thread.
					findViewById<View>(R.id.privacy_ads_header_id).visibility = View.VISIBLE
					findViewById<View>(R.id.privacy_ads_footer_id).visibility = View.VISIBLE
				}
			}
		}
	}


}
