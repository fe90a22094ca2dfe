/*
 * A feedback screen that lets the user turn diagnostics logging on or off and, while it is on,
 * email the packaged log. onCreate attaches both buttons to onClick and reads the diagnostics flag
 * from the Preferences singleton, imported as AppConfig, to style the toggle and decide whether
 * the send button shows. The toggle path opens a confirm dialog, stores the new flag, updates
 * DiagnosticsManager, then finishes the activities and kills the process. The send path lists the
 * mail apps, lets the user pick one, packages the log through a callback and launches an
 * ACTION_SEND intent with the log attached and a body of device and app details.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.social.Share
import com.galrilor.airindex.widget.ToastHelper
import diagnostics.DiagnosticsManager
import app.util2.ViewUtils
import app.db.Preferences as AppConfig

class ContactDevActivity : BasicActivity(), View.OnClickListener{

    private lateinit var toolbar: Toolbar
    private var toggleButton: Button? = null
    private var sentButton: View? = null
    private var diagnosticsManager: AppConfig? = null

    private val screenTag = "ContactDeveloper"

    /**
     * Fills the About_MailContent format string with platform, version, token, last location, map
     * backend, OS release, account email, device model, language and the country value; the
     * argument order must match that resource's placeholders. With no last location, both
     * coordinates are sent as 0.0.
     */
    private fun buildEmailBody(): String {
        val app = App.getInstance()
        val loc = app.lastLocation
        var latitude = 0.0
        var longitude = 0.0
        if (loc != null) {
            latitude = loc.latitude
            longitude = loc.longitude
        }
        val accountInfo = app.indexConfig
        // 国家标识
        var country = app.deviceUuid
        // A stored "UK" is sent as "ROW"; any other value passes through unchanged.
        if ("UK" == country) country = "ROW"

        val state = ViewUtils.getMobilePlatform()
        val version = "4.9.6"

        return getString(
            R.string.About_MailContent,
            state,
            version,
            app.apiToken,
            latitude,
            longitude,
            if (ViewUtils.isGoogleMapAvailable(applicationContext)) "Google" else "Native",
            Build.VERSION.RELEASE,
            accountInfo?.email,
            Build.MODEL,
            app.languageTag,
            country
        )
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.About_Feedback)
    }

    /**
     * 结束所有页面，并且结束进程
     */
    private fun restartApp() {
        // finishAffinity closes this activity and those below it in the task before the process is
        // killed, so the app starts from scratch on its next launch.
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * 替换商标名称
     */
    private fun replaceBrandNames(oldStr: String): String {
        val newName = getString(R.string.app_name)
        // Each of the four fixed literals is replaced, in the order written, by the app_name
        // string, so the dialog text shows the current app name.
        return oldStr.replace("样例应用+", newName).replace("某公司样例应用", newName)
            .replace("樣例應用+", newName).replace("Sample+", newName)
    }

    /**
     * 打包、发送日志
     */
    private fun packageAndSendLog(componentName: ComponentName?) {
        // The loading dialog stays up until packageLog calls back, whether packaging succeeded or
        // not.
        showLoadingDialog()
        val dm = DiagnosticsManager.getInstance(applicationContext)
        dm.packageLog({ file ->
            dismissLoadingDialog()
            // A null file means packaging failed, so the user gets a toast and no intent is sent.
            if (file == null) {
                ToastHelper.show("Log packaging failed")
            } else {
                try {
                    // The file is shared as a FileProvider content URI under the
                    // "com.galrilor.airindex" authority, which must match a provider declared for
                    // the app.
                    val uri = FileProvider.getUriForFile(applicationContext, "com.galrilor.airindex", file)
                    val body = buildEmailBody()
                    val emailAddress = arrayOf(getString(R.string.About_FeedbackEmail))//收件人
                    val subject = "Sample App Email Diagnostic"//主题
                    //开启分享界面
                    val intent = Intent(Intent.ACTION_SEND)
                    // With a component set, the intent goes straight to the chosen mail app; with
                    // null, the system picks a handler or asks the user.
                    if (componentName != null) {
                        intent.component = componentName
                    }
                    // The wildcard MIME type lets the attachment be of any file type.
                    intent.type = "*/*"
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra(Intent.EXTRA_EMAIL, emailAddress)//收件人
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)//主题
                    intent.putExtra(Intent.EXTRA_TEXT, body)//正文
                    intent.putExtra(Intent.EXTRA_STREAM, uri) //添加附件，附件为file对象
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    ToastHelper.show(R.string.open_email_fail)
                }
            }
        }, "SampleApp.log")
    }

    /**
     * 搜索所有可打开Email的App
     */
    private fun chooseEmailApp() {
        val context = applicationContext
        val shareList = ArrayList<Share.ShareItem>()
        val pm = context.packageManager
        // A mailto: SENDTO query finds only apps that handle email, not every app that accepts
        // ACTION_SEND.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        // MATCH_ALL turns off the default filtering of the results, so the query can list more
        // activities.
        val resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        for (resolveInfo in resInfoList) {
            shareList.add(Share.ShareItem(resolveInfo, pm))
        }

        val share = Share(context)
        // When no mail app is found, the log is still packaged and sent with no component, which
        // leaves the choice to the system.
        if (shareList.isEmpty()) {
            packageAndSendLog(null)
        } else {
            share.showShareSheet(this, shareList, object : Share.ShareListener {
                override fun onShareItemSelected(item: Share.ShareItem) {
                    // A ComponentName needs both names; if either is missing, the send falls back
                    // to no component.
                    if (item.packageName != null && item.activityName != null) {
                        val componentName = ComponentName(item.packageName!!, item.activityName!!)
                        packageAndSendLog(componentName)
                    } else {
                        packageAndSendLog(null)
                    }
                }
            })
        }
    }

    /**
     * The dialog can't be cancelled, so the user must tap Cancel or confirm; only confirm calls
     * turnDiagnosticsOff.
     */
    private fun showTurnOffDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.apply {
            setTitle(R.string.HMC_DiagTurnOffConfirmTitle)
            val msg = getString(R.string.HMC_DiagTurnOffConfirmContent)
            setMessage(replaceBrandNames(msg))
            setNegativeButton(R.string.Common_Cancel, null)
            val listener = DialogInterface.OnClickListener { _, _ -> turnDiagnosticsOff() }
            setPositiveButton(R.string.HMC_DiagTurnOffConfirmButton, listener)
            setCancelable(false)
        }
        dialog.create().show()
    }

    /**
     * Works like showTurnOffDialog, except that confirm calls turnDiagnosticsOn.
     */
    private fun showTurnOnDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.apply {
            setTitle(R.string.HMC_DiagTurnOnConfirmTitle)
            val msg = getString(R.string.HMC_DiagTurnOnConfirmContent)
            setMessage(replaceBrandNames(msg))
            setNegativeButton(R.string.Common_Cancel, null)
            val listener = DialogInterface.OnClickListener { _, _ -> turnDiagnosticsOn() }
            setPositiveButton(R.string.HMC_DiagTurnOnConfirmButton, listener)
            setCancelable(false)
        }
        dialog.create().show()
    }

    /**
     * The flag is stored first and restartApp runs last, because nothing after the process is
     * killed takes effect.
     */
    private fun turnDiagnosticsOff() {
        diagnosticsManager!!.setDiagnosticsOn(false)
        val dm = DiagnosticsManager.getInstance(applicationContext)
        // Turning diagnostics off deletes the existing logs; turning them on leaves any logs in
        // place.
        dm.clearLogs()
        dm.isEnabled = false
        restartApp()
    }

    private fun turnDiagnosticsOn() {
        diagnosticsManager!!.setDiagnosticsOn(true)
        DiagnosticsManager.getInstance(applicationContext).isEnabled = true
        restartApp()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The stored flag decides the toggle's action: when on, it shows the turn-off dialog,
            // and when off, the turn-on dialog.
            R.id.contact_developers_toggle_btn -> if (diagnosticsManager!!.isDiagnosticsOn) {
                showTurnOffDialog()
            } else {
                showTurnOnDialog()
            }
            R.id.contact_developers_sent_btn -> chooseEmailApp()
        }
    }

    /**
     * 生命周期
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_developers)
        setupToolbar()
        // View
        toggleButton = findViewById<Button>(R.id.contact_developers_toggle_btn).also {
            sentButton = findViewById(R.id.contact_developers_sent_btn)
            sentButton!!.setOnClickListener(this)
            it.setOnClickListener(this)
            diagnosticsManager = AppConfig.getInstance(applicationContext)
            // Only while diagnostics are on is the toggle tinted red, relabelled with the turn-off
            // text and the send button made visible; otherwise the layout defaults stay.
            if (diagnosticsManager!!.isDiagnosticsOn) {
                it.backgroundTintList = resources.getColorStateList(R.color.btn_red_selector)
                it.setText(R.string.HMC_DiagTurnOffConfirmButton)
                sentButton!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        diagnosticsManager = null
        // Clearing the listeners means the buttons no longer hold a reference to this activity.
        sentButton!!.setOnClickListener(null)
        toggleButton!!.setOnClickListener(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object LAUNCHER {
        /**
         * No extras are needed, because everything shown is read from App and the preferences.
         */
        fun start(act: Activity) {
            val intent = Intent(act, ContactDevActivity::class.java)
            act.startActivity(intent)
        }
    }
}
