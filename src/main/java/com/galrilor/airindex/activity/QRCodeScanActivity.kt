/*
 * Scans a QR code either from a live camera preview on a SurfaceView or from an image picked from
 * the gallery, and returns the decoded text to the caller as the "TEXT" extra. The preview starts
 * only when both a surface exists and camera permission is held. Whichever of surfaceCreated,
 * onStart or the permission result comes last with both conditions true starts it, with hasSurface
 * as the shared flag. The scan area is taken from the on-screen rectangle view after layout. The
 * scanner is stopped in onStop and released in onDestroy.
 */
package com.galrilor.airindex.activity

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.galrilor.airindex.R
import io.bravotia.qrcode.QRCodeScanner
import java.io.IOException
import utils.JsonHelper
import utils.Logger

class QRCodeScanActivity : BasicActivity(), SurfaceHolder.Callback, View.OnClickListener {

    private var scanner: QRCodeScanner? = null

    private var url: String? = null

    private var toolbar: Toolbar? = null
    private var scanRectView: ImageView? = null
    private var whereButton: View? = null
    private var previewView: SurfaceView? = null

    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Set between surfaceCreated and surfaceDestroyed. startPreview checks it so the scanner is
     * never started on a holder with no surface.
     */
    private var hasSurface: Boolean = false

    private var scanRect: Rect? = null

    private val cameraRequestCode = 1
    private val pickImageRequestCode = 2

    /**
     * The rectangle's bounds are valid only after layout. The posted block also runs after
     * onCreate returns, by which time scanner has been assigned, even though this is called before
     * it.
     */
    private fun postScanRectUpdate() {
        scanRectView!!.post() {
            scanRect = Rect(
                scanRectView!!.left, scanRectView!!.top,
                scanRectView!!.right, scanRectView!!.bottom
            )
            scanner!!.setScanArea(scanRect)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setTitle(R.string.AddAppliance_ScanQR)
    }

    private fun startScanning() {
        // A successful decode ends the activity with RESULT_OK, so callers started through
        // startForResult receive the text in their result intent.
        scanner!!.setOnResultListener { text ->
            Logger.debug(localClassName, "QRCode content = %s".format(text))
            val intent = Intent()
            intent.putExtra("TEXT", text)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // If no app handles ACTION_PICK, it falls back to a generic openable image chooser. If
        // neither resolves, the tap does nothing.
        if (intent.resolveActivity(packageManager) == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, pickImageRequestCode)
            }
        } else {
            startActivityForResult(intent, pickImageRequestCode)
        }
    }

    private fun startPreview() {
        if (hasSurface) {
            scanner!!.start(surfaceHolder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // do nothing for now
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The guard ensures the scanner is started once per surface. Without permission it waits
        // for onRequestPermissionsResult to call startPreview.
        if (!hasSurface) {
            hasSurface = true
            val context = applicationContext
            if (JsonHelper.hasCameraPermission(context)) {
                scanner!!.start(holder)
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared so a later onStart or permission grant does not start the scanner on a destroyed
        // surface.
        hasSurface = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyThemeStyle(themeStyle())
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrcode_scan)

        toolbar = findViewById(R.id.qrcode_scan_toolbar)
        previewView = findViewById(R.id.qrcode_scan_preview)
        scanRectView = findViewById(R.id.qrcode_scan_rect)
        whereButton = findViewById(R.id.qrcode_scan_where_btn)

        surfaceHolder = previewView!!.holder
        surfaceHolder!!.addCallback(this)

        // The help button stays hidden unless a URL was supplied, since onClick opens that URL.
        url = intent.getStringExtra("URL")
        if (url != null) {
            whereButton!!.visibility = View.VISIBLE
            whereButton!!.setOnClickListener(this)
        }

        setupToolbar()
        postScanRectUpdate()

        val context = applicationContext
        scanner = QRCodeScanner(context)

        startScanning()

        // Draw the preview behind transparent system bars
        val window = window
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // These flags let the layout extend under the status and navigation bars, so the preview
        // fills the whole screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_album_id -> pickImageFromGallery()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // On first start the surface is usually not ready, so startPreview does nothing and
        // surfaceCreated starts the scanner instead.
        if (JsonHelper.hasCameraPermission(applicationContext)) {
            startPreview()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        }
    }

    override fun onStop() {
        super.onStop()
        // Stopping here frees the camera while the activity is not visible. onStart restarts it if
        // the surface still exists.
        scanner!!.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (surfaceHolder != null) {
            surfaceHolder!!.removeCallback(this)
        }
        scanner!!.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful gallery pick with data is decoded. Other request codes go to the
        // superclass.
        if (pickImageRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                // The picked image goes to the same scanner instead of the camera feed. A read
                // failure is only logged, and the scan screen stays open.
                scanner!!.decode(bitmap)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            // A denial leaves the screen without a preview, and the gallery option is still
            // available.
            if (JsonHelper.isGranted(grantResults)) {
                startPreview()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.qrcode_scan_where_btn -> JsonHelper.openUrl(this, url)
        }
    }

    companion object ScanLauncher {

        /**
         * The fragment receives the result in its own onActivityResult under requestCode. A null
         * url keeps the help button hidden.
         */
        fun startForResult(fragment: Fragment, requestCode: Int, url: String?) {
            val context = fragment.context
            val intent = Intent(context, QRCodeScanActivity::class.java)
            intent.putExtra("URL", url)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
