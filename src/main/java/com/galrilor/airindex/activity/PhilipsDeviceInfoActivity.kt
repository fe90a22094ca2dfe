/*
 * Displays a device's MAC address and, when at least one is supplied, its Wi-Fi and device
 * firmware versions. All of these are read from intent extras set by the two companion launchers.
 * onCreate binds the views, copies the extras into fields and fills the text views, revealing the
 * firmware section only if a version is present. The copy button puts the MAC on the clipboard.
 * The toolbar offers only navigation up, which acts like back.
 */
package com.galrilor.airindex.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.galrilor.airindex.R
import com.galrilor.airindex.widget.ToastHelper

class PhilipsDeviceInfoActivity : BasicActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var macAddressView: TextView? = null
    private var copyMacButton: ImageView? = null
    private var wifiVersionView: TextView? = null
    private var deviceVersionView: TextView? = null

    private var macAddress: String? = null
    private var wifiVersion: String? = null
    private var deviceVersion: String? = null

    /**
     * The clip's label is the localized MAC header and its text is the macAddress field. That
     * field is null when no "mac" extra was passed.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.philips_pair_mac_copy_btn -> {
                val clipboardManager = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText(getString(R.string.Philips_MacAddressHeader), macAddress)
                clipboardManager.setPrimaryClip(clipData)
                ToastHelper.showWithDuration("Copied to Pasteboard", 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.philips_device_info)
        toolbar = findViewById(R.id.philips_pair_mac_toolbar) as Toolbar
        macAddressView = findViewById(R.id.philips_pair_mac_address) as TextView
        copyMacButton = findViewById(R.id.philips_pair_mac_copy_btn) as ImageView
        wifiVersionView = findViewById(R.id.philips_pair_wifi_version) as TextView
        deviceVersionView = findViewById(R.id.philips_pair_device_version) as TextView
        val firmwareHeaderView = findViewById<View>(R.id.philips_pair_firmware_section)
        val firmwareLayout = findViewById<View>(R.id.philips_pair_firmware_layout)

        // These keys must match the ones written by startWithMac and startWithDetails. Any extra
        // that is missing reads as null.
        intent.run {
            macAddress = getStringExtra("mac")
            wifiVersion = getStringExtra("wifi")
            deviceVersion = getStringExtra("device")
        }

        macAddressView!!.text = macAddress
        copyMacButton!!.setOnClickListener(this)

        // The firmware views keep their layout visibility unless at least one version is non-null.
        // If only one is supplied, the other text view is set to null and shows empty.
        if (wifiVersion != null || deviceVersion != null) {
            firmwareHeaderView.visibility = View.VISIBLE
            firmwareLayout.visibility = View.VISIBLE
            wifiVersionView!!.text = wifiVersion
            deviceVersionView!!.text = deviceVersion
        }

        // The toolbar is wired after the views are filled. Its title display is off, so the title
        // comes from setTitle below.
        setSupportActionBar(toolbar)
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        setTitle(R.string.Philips_DeviceInformation)
    }

    /**
     * Only the copy button's listener is cleared. The views and the MAC field are dropped after
     * super.onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        copyMacButton!!.setOnClickListener(null)
        macAddressView = null
        copyMacButton = null
        toolbar = null
        macAddress = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("text", macAddress)
    }

    /**
     * Both launchers build the intent from the application context and start it through the
     * caller's context.
     */
    companion object DeviceInfoLauncher {
        /**
         * No version extras are written here, so the firmware section stays hidden.
         */
        fun startWithMac(context: Context, mac: String?) {
            val intent = Intent(context.applicationContext, PhilipsDeviceInfoActivity::class.java).apply {
                putExtra("mac", mac)
            }

            context.startActivity(intent)
        }

        /**
         * Passing null for both wifi and device gives the same screen as startWithMac.
         */
        fun startWithDetails(context: Context, mac: String?, wifi: String?, device: String?) {
            val intent = Intent(context.applicationContext, PhilipsDeviceInfoActivity::class.java).apply {
                putExtra("mac", mac)
                putExtra("wifi", wifi)
                putExtra("device", device)
            }

            context.startActivity(intent)
        }
    }

}
