/*
 * Shows an agreement screen for a brand record fetched from App, with buttons that open its terms
 * and privacy pages in FIWebActivity and a Done menu action that records acceptance. onCreate
 * applies a theme, inflates the layout and sets up the toolbar. It then hides each link button
 * whose URL is empty and gives the others a trailing arrow. Accepting stores a flag in
 * Preferences, sets RESULT_OK and finishes. Backing out, by the system back or the toolbar home,
 * logs a decline and sets no result, so a caller sees the default canceled result.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import ads.AppEvents
import app.db.Preferences
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.BrandBean

class PhilipsAgreementActivity : DABasicActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var privacyButton: TextView? = null
    private var termsButton: TextView? = null
    private var brandBean: BrandBean? = null

    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated layout.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.agreement_toolbar_id) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // The Russian locale shows the About title instead of the agreement title
        val titleResId = if ("ru" == App.getInstance().languageTag) {
            R.string.Settings_About
        } else {
            R.string.Philips_Agreement
        }
        setTitle(titleResId)
    }

    /**
     * Leaving by back counts as declining: the event is logged first, and no result is set before
     * the activity finishes.
     */
    override fun onBackPressed() {
        AppEvents.trackPhilipsAgreementDecline()
        super.onBackPressed()
    }

    /**
     * Each button passes its brand URL and a localized page title. Only visible buttons can be
     * clicked, and onCreate keeps visible only those whose URL is non-empty.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.agreement_privacy_btn_id -> {
                FIWebActivity.launcher.launchSmart(this, brandBean?.privacyPolicyUrl, getString(R.string.privacy_policy))
            }
            R.id.agreement_terms_btn_id -> {
                FIWebActivity.launcher.launchSmart(this, brandBean?.termsUrl, getString(R.string.terms_and_conditions))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // inflated.
        applyAnimBottomTheme(getThemeMode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_philips_agreement)

        setupToolbar()
        val linearLayout = findViewById(R.id.agreement_layout_id) as LinearLayout
        termsButton = findViewById(R.id.agreement_terms_btn_id) as TextView
        privacyButton = findViewById(R.id.agreement_privacy_btn_id) as TextView
        termsButton!!.setOnClickListener(this)
        privacyButton!!.setOnClickListener(this)

        // brandBean may be null. The safe calls below then yield null, which TextUtils.isEmpty
        // treats as empty, so both buttons are hidden.
        brandBean = App.getInstance().getBrand("philips")
        // A single drawable instance is shared as the end icon of both visible buttons.
        val arrowDrawable = VectorDrawableCompat.create(resources, R.drawable.arrow_right_gray, theme)
        if (TextUtils.isEmpty(brandBean?.termsUrl)) {
            termsButton!!.visibility = View.GONE
        } else {
            termsButton!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
        }

        if (TextUtils.isEmpty(brandBean?.privacyPolicyUrl)) {
            privacyButton!!.visibility = View.GONE
        } else {
            privacyButton!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
        }

        AppEvents.noOp(tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    /**
     * Clears both listeners after super.onDestroy. This relies on onCreate having assigned both
     * buttons.
     */
    override fun onDestroy() {
        super.onDestroy()
        privacyButton!!.setOnClickListener(null)
        termsButton!!.setOnClickListener(null)
        termsButton = null
        privacyButton = null
    }

    /**
     * Done logs the acceptance, persists the flag, sets RESULT_OK and finishes. The toolbar home
     * goes through onBackPressed, so it is logged as a decline just like system back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_done_id -> {
                AppEvents.trackPhilipsAgreementAccept()
                Preferences.getInstance().setPhilipsAgreementAccepted(true)
                setResult(Activity.RESULT_OK)
                finish()

                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Page tracking is paired: onResume starts the page named by tag, and this ends it.
     */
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

    private val tag = "PhilipsAgreementActivity"

    /**
     * Starting from a fragment routes the result back to that fragment's onActivityResult with the
     * given requestCode.
     */
    companion object AgreementLauncher {
        fun startForResult(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.context, PhilipsAgreementActivity::class.java), requestCode)
        }
    }

}
