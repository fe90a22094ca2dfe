/*
 * Asks the user whether they agree to receive promotions, saves the answer and closes. A yes or no
 * tap records the choice in the app's secondary config, logs it to AppEvents, starts the
 * account-save service so the setting is synced, and finishes. The link row opens a web page built
 * from the device's language tag and UUID. Listeners are set in onCreate and removed in onDestroy,
 * and page start and end are reported on resume and pause.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.galrilor.airindex.App
import com.galrilor.airindex.FIService
import com.galrilor.airindex.R
import org.json.JSONException
import ads.AppEvents

class PhilipsSpamActivity: DABasicActivity(), View.OnClickListener {

    private var toolbar: Toolbar? = null
    private var linkView: TextView? = null
    private var noButton: View? = null
    private var yesButton: View? = null

    private val tag = "PhilipsPromotions"

    /**
     * The two placeholders are filled in order with the app's language tag and the device UUID.
     */
    private val promotionsUrlFormat = "https://promotions.example/app/%s/philips_promotions.html?region=%s"

    /**
     * If no secondary config exists, the screen just closes with nothing recorded or tracked. A
     * JSONException from storing the choice is only printed, and the screen stays open so the user
     * can try again.
     */
    private fun saveSpamChoice(choice: Boolean) {
        try {
            // spam choice. Whether user may receive Philips promotions.
            // remember flag。
            val secondConfig = App.instance.secondaryConfig ?: return finish()
            if (choice) AppEvents.trackPhilipsPromotionsYes()
            else AppEvents.trackPhilipsPromotionsNo()

            // The choice is saved locally before the service starts, so the sync sends the new
            // value.
            secondConfig.setRemembered(choice)
            // Synch settings。
            FIService.startSaveAccountService(applicationContext)
            finish()
        } catch(e:JSONException) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.philips_spam_yes_btn -> saveSpamChoice(true)
            R.id.philips_spam_no_btn -> saveSpamChoice(false)
            R.id.philips_spam_link_id -> {
                val app = App.instance
                // String.format fills the language tag into the first slot and the device UUID
                // into the region slot.
                val url = String.format(promotionsUrlFormat, app.languageTag, app.deviceUuid)
                // The page opens over this screen; no choice is recorded by following the link.
                FIDimWebActivity.launch(this, url, false)
                AppEvents.trackPhilipsPromotionsLink()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_philips_spam)
        toolbar = findViewById(R.id.philips_spam_toolbar_id)
        toolbar!!.setTitle(R.string.Philips_SpamTitle)
        setSupportActionBar(toolbar)
        val  actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)

        linkView = findViewById(R.id.philips_spam_link_id)
        yesButton = findViewById(R.id.philips_spam_yes_btn)
        noButton = findViewById(R.id.philips_spam_no_btn)

        yesButton!!.setOnClickListener(this)
        noButton!!.setOnClickListener(this)
        linkView!!.setOnClickListener(this)

        val  resource = getResources()
        // The arrow is loaded through VectorDrawableCompat using the current theme, then placed at
        // the end side of the link text with its own size.
        val  arrow = VectorDrawableCompat.create(resource, R.drawable.arrow_right_gray, getTheme())
        linkView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null)
        AppEvents.noOp(tag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The views were all found in onCreate, so the non-null assertions hold here; clearing the
        // listeners drops their references to this activity.
        yesButton!!.setOnClickListener(null)
        noButton!!.setOnClickListener(null)
        linkView!!.setOnClickListener(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Up behaves like Back and closes the screen without saving a choice.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(tag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(tag)
        AppEvents.reportResume(this)
    }

    companion object {
        fun start(activity: Activity) {
            // Started without a result; the choice is passed on through the secondary config and
            // the account-save service.
            val  intent = Intent(activity.applicationContext, PhilipsSpamActivity::class.java)
            activity.startActivity(intent)
        }
    }

}
