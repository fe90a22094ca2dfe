/*
 * Shows a QR code built from a QRCodeContent passed in the launch intent, with optional expiry and
 * screenshot sharing. onCreate reads the content and fills the labels, then posts a render so the
 * image view has been laid out before the code is encoded at its measured size. When expireSeconds
 * is positive, the first render starts a once-per-second tick in CountdownHandler that lowers the
 * shared expireSeconds field until the image is cleared. The share menu item draws the screen
 * below the toolbar into a PNG and hands its path to Share.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.galrilor.airindex.R
import com.galrilor.airindex.social.Share
import io.bravotia.qrcode.QRCodeContent
import io.bravotia.qrcode.QRCodeEncoder
import utils.BitmapUtils

class QRCodeActivity : BasicActivity() {

    private var rootView: View? = null
    private var toolbar: Toolbar? = null
    private var qrImage: ImageView? = null
    private var nameView: TextView? = null
    private var extraView: TextView? = null
    private var timerView: TextView? = null

    private var countdownHandler: CountdownHandler? = null
    private var qrRenderer: QRCodeEncoder? = null

    private var content: QRCodeContent? = null
    private var expireSeconds: Int = 0

    /**
     * Posting defers encoding until the view's layout pass, when width and height are no longer
     * zero.
     */
    private fun postQrRender() {
        val qrImage = qrImage!!
        qrImage.post() { drawQrCode() }
    }

    private fun drawQrCode() {
        val width = qrImage!!.width
        val height = qrImage!!.height
        val qrRenderer = qrRenderer!!
        val content = content!!
        // The bitmap is encoded to the view's exact pixel size, so the code fills the view without
        // rescaling.
        val bitmap = qrRenderer.encode(width, height, content.data)
        qrImage!!.setImageBitmap(bitmap)

        // Only positive values start the countdown, so the -1 passed by launch shows a code that
        // never expires.
        if (expireSeconds > 0) {
            countdownHandler!!.scheduleTick()
        }
    }

    private fun shareScreenshot() {
        // The toolbar's height is used as the strip to cut off the top of the screenshot.
        val statusHeight = toolbar!!.height
        val width = rootView!!.width
        val height = rootView!!.height - statusHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.save()
        // Shifting the canvas up by the toolbar height draws the rest of the layout from the
        // bitmap's top edge. The bitmap is already shorter by the same amount.
        canvas.translate(0f, -statusHeight.toFloat())
        rootView!!.draw(canvas)
        canvas.restore()

        val fileName = "${System.currentTimeMillis()}.png"
        val path = BitmapUtils.saveToFile(bitmap, fileName)
        // The pixels are already on disk, so the bitmap's memory is released before sharing.
        bitmap.recycle()

        val title = getString(R.string.app_name)
        val content = content!!.extra
        val shareContent = Share.ShareContent(title, content, imagePath = path)
        Share(applicationContext).shareImage(this, shareContent, ShareCallback())
    }

    /**
     * Each message decrements expireSeconds and re-posts itself. Starting from 3, the label reads
     * 2, 1, 0 at one-second steps. On the fourth tick the value is 0, so the image is cleared and
     * the expired text shown with no further tick.
     */
    private inner class CountdownHandler : Handler() {

        fun scheduleTick() {
            sendEmptyMessageDelayed(1, 1000L)
        }

        override fun handleMessage(msg: Message) {
            if (expireSeconds == 0) {
                qrImage!!.setImageBitmap(null)
                timerView!!.setText(R.string.AddAppliance_QRExpired)
            } else {
                timerView!!.text = getString(R.string.AddAppliance_QRExpireSeconds, (--expireSeconds))
                scheduleTick()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyThemeStyle(themeStyle())
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrcode)

        rootView = findViewById(R.id.qrcode_layout)

        toolbar = findViewById(R.id.qrcode_toolbar)
        setSupportActionBar(toolbar)
        run {
            val actionBar = supportActionBar!!
            actionBar.r(true)
            actionBar.s(false)
        }

        qrImage = findViewById(R.id.qrcode_image)
        nameView = findViewById(R.id.qrcode_name)
        extraView = findViewById(R.id.qrcode_extra)
        timerView = findViewById(R.id.qrcode_timer)

        // The "OBJECT" key must match the one written by both launchers. The value is required
        // non-null by the lines below.
        content = intent.getParcelableExtra("OBJECT")
        expireSeconds = content!!.expireSeconds
        nameView!!.text = content!!.name
        extraView!!.text = content!!.extra
        if (expireSeconds > 0) {
            timerView!!.text = getString(R.string.AddAppliance_QRExpireSeconds, expireSeconds)
        }
        title = content!!.name

        qrRenderer = QRCodeEncoder()
        countdownHandler = CountdownHandler()
        postQrRender()
    }

    override fun onDestroy() {
        // Dropping pending ticks keeps the handler from touching views after the activity is gone.
        countdownHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var isHandled = true
        when (item.itemId) {
            R.id.menu_share_id -> shareScreenshot()
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            else -> isHandled = super.onOptionsItemSelected(item)
        }
        return isHandled
    }

    /**
     * Both launchers build the intent the same way and differ only in the expiry value stored in
     * the content.
     */
    companion object Launcher {

        @JvmStatic
        fun launch(activity: Activity, data: String?, name: String?, extra: String?) {
            val content = QRCodeContent(data, name, extra, -1)
            val intent = Intent(activity.applicationContext, QRCodeActivity::class.java)
            intent.putExtra("OBJECT", content)
            activity.startActivity(intent)
        }

        /**
         * Shows a QR code that expires after [expireSeconds] seconds.
         */
        @JvmStatic
        fun launchWithExpiry(activity: Activity, data: String?, name: String?, extra: String?, expireSeconds: Int) {
            val content = QRCodeContent(data, name, extra, expireSeconds)
            val intent = Intent(activity.applicationContext, QRCodeActivity::class.java)
            intent.putExtra("OBJECT", content)
            activity.startActivity(intent)
        }
    }
}
