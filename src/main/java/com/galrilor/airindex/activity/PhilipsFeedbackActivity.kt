/*
 * Shows an FAQ web page and, once the page's script calls the JavaScript bridge, flips to a
 * feedback form where the user types text and attaches up to five images from the gallery or
 * camera. A ViewFlipper switches between the page and the form, and the toolbar's submit item is
 * shown only on the form and enabled only while the text box is non-empty. The shared images list
 * holds the picked ImageItems plus a null entry that stands for the add-image cell, and the
 * adapter, addImage and onImageClick all keep that convention. Submitting lists the installed
 * mailto handlers in a share sheet and sends one ACTION_SEND_MULTIPLE intent carrying the support
 * address, subject, body and image URIs. onDestroy unhooks the list, web view and listeners and
 * nulls the fields.
 */
package com.galrilor.airindex.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.social.Share
import com.galrilor.airindex.widget.ToastHelper
import com.galrilor.airindex.widget.recycler.SpacingItemDecoration
import app.util2.EmptyTextWatcher
import app.util2.ExternalLinkClient
import app.util2.FullscreenChromeClient
import app.util2.ViewUtils
import java.io.File

/**
 * FAQ页面, 提交反馈后, 自动跳转到手机邮箱<br></br>
 * 目标邮箱参考R.string.contact_galrilor_philips_support_email<br></br>
 */
class PhilipsFeedbackActivity : BasicActivity() {
    /**
     * Read from the "TITLE" extra in onCreate and sent as the email subject.
     */
    private var title: String? = null // 这个字段由上一个页面传过来
    /**
     * Read from the "TEXT" extra in onCreate and placed before the typed feedback in the email
     * body, separated by a blank line.
     */
    private var text: String? = null // 这个字段由上一个页面传过来
    /**
     * The same listener serves the add cell and every close button; onImageClick tells them apart
     * by view id.
     */
    private var clickListener: View.OnClickListener? =
        View.OnClickListener { v -> onImageClick(v) } // ImageAdapter的监听器
    /**
     * Set by launchCamera before the camera starts and kept across recreation through
     * onSaveInstanceState, so onActivityResult can still attach the photo.
     */
    private var photoUri: Uri? = null
    private var photoFile: File? = null
    private var toolbar: Toolbar? = null // 顶部ActionBar
    private var webView: WebView? = null // faq页面
    private var editText: EditText? = null // 反馈内容输入框
    /**
     * Child 1 is the feedback form, reached by showNext from the bridge; onBackPressed checks for
     * index 1 to return to the page.
     */
    private var flipper: ViewFlipper? = null
    private var numberText: TextView? = null // 显示已选图片, 以及最大上限.如1/5
    private var imageList: RecyclerView? = null
    private var imageAdapter: ImageAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var spacingDecoration: SpacingItemDecoration? = null
    private var webClient: FeedbackWebViewClient? = null
    private var submitItem: MenuItem? = null // 顶部ActionBar上的提交按钮
    private var textWatcher: FeedbackTextWatcher? = null
    /**
     * Shares the value 1 with permissionRequestCode without clashing, because one arrives in
     * onActivityResult and the other in onRequestPermissionsResult.
     */
    private val pickImageRequestCode = 1
    private val cameraRequestCode = 2
    private val permissionRequestCode = 1
    /**
     * The name under which JsBridge is exposed to page scripts; the page must call addFeedback
     * through it, and onDestroy removes it by the same name.
     */
    private val jsInterfaceName = "foo" // bridge名称
    /**
     * Picked images in order, followed by at most one null marking the add cell. The list is
     * shared by reference with ImageAdapter, so every change needs notifyDataSetChanged to show.
     */
    private var images = ArrayList<ImageItem?>() // image list

    /**
     * Pairs the content URI that gets attached to the email with the decoded bitmap shown in the
     * grid.
     */
    private class ImageItem(val uri: Uri, val bitmap: Bitmap) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ImageItem) return false

            if (uri != other.uri) return false
            if (bitmap != other.bitmap) return false

            return true
        }

        // Combines both field hashes with the usual 31 multiplier, so items equal by equals hash
        // alike.
        override fun hashCode(): Int {
            var result = uri.hashCode()
            result = 31 * result + bitmap.hashCode()
            return result
        }

        override fun toString(): String {
            return "ImageItem(uri=$uri, bitmap=$bitmap)"
        }
    }

    /**
     * Renders the shared list: a null entry becomes the add cell (view type 1), and each ImageItem
     * becomes a thumbnail with a close button (view type 0).
     */
    private class ImageAdapter(
        private val items: ArrayList<ImageItem?>,
        private val itemClickListener: View.OnClickListener,
        private val activity: Activity
    ) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

        /**
         * Drops listeners, the position tag and context-menu registration, so a holder reused for
         * the other role keeps no stale handler.
         */
        override fun onViewRecycled(holder: ImageViewHolder) {
            holder.itemView.setOnClickListener(null)
            holder.closeView?.setOnClickListener(null)
            holder.closeView?.tag = null
            activity.unregisterForContextMenu(holder.itemView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            return if (viewType == 1) {
                ImageViewHolder(ViewUtils.inflate(activity, parent, R.layout.feedback_image_add_layout))
            } else {
                ImageViewHolder(ViewUtils.inflate(activity, parent, R.layout.feedback_image_item_layout))
            }
        }

        /**
         * The close button's tag carries the adapter position, which onImageClick uses as the
         * index to remove; every list change calls notifyDataSetChanged, so all tags get rebound.
         */
        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val image = getImageItem(position)
            if (image == null) {
                // 这是最后一项-添加图片的按钮
                holder.itemView.setOnClickListener(itemClickListener)
                // Registration lets showContextMenu on this cell open the gallery/camera menu
                // built in onCreateContextMenu.
                activity.registerForContextMenu(holder.itemView)
            } else {
                holder.imageView.setImageBitmap(image.bitmap)
                holder.closeView!!.setOnClickListener(itemClickListener)
                holder.closeView.tag = position
                holder.closeView.visibility = View.VISIBLE
            }
        }

        // 1: 添加图片的按钮, 0: 图片
        override fun getItemViewType(position: Int): Int {
            val image = getImageItem(position)
            return if (image == null) 1
            else 0
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Out-of-range positions also come back as null and are therefore treated as the add cell.
         */
        private fun getImageItem(position: Int): ImageItem? {
            return if (ViewUtils.isOutOfBounds(items, position)) {
                null
            } else {
                items[position]
            }
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.feedback_item_image_id)
            /**
             * Nullable because findViewById yields null when a layout lacks the id; it is only
             * dereferenced when binding a real image.
             */
            val closeView: ImageView? = itemView.findViewById(R.id.feedback_item_close_id)
        }
    }

    /**
     * Object exposed to page scripts. Interface methods are called off the UI thread, so
     * addFeedback posts its view changes through runOnUiThread: it shows the submit item, flips to
     * the form and sets the form title.
     */
    private inner class JsBridge {

        // JS调用该方法
        @JavascriptInterface
        fun addFeedback() {
            this@PhilipsFeedbackActivity.runOnUiThread {
                this@PhilipsFeedbackActivity.apply {
                    submitItem!!.isVisible = true
                    flipper!!.showNext()
                    setTitle(R.string.diagnostics)
                }
            }
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.feedback_toolbar_id)
        setSupportActionBar(toolbar)
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which routes it to
        // onBackPressed.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(false)
        }
    }

    private fun initWebView() {
        webView = findViewById(R.id.feedback_webView_id)
        val settings = webView!!.settings
        // Every load goes to the network instead of the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        // 针对自适应屏幕宽度
        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.setSupportMultipleWindows(false)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // 黑暗模式
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && App.getInstance().isDarkMode) {
            settings.forceDark = WebSettings.FORCE_DARK_ON
        }

        webView!!.apply {
            isLongClickable = true
            isScrollbarFadingEnabled = true
            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        }

        // Kept in a field so onDestroy can call detach on it.
        webClient = FeedbackWebViewClient(applicationContext)
        webView!!.apply {
            webViewClient = webClient!!
            webChromeClient = ProgressChromeClient()
            // JS通过foo调用addFeedback()
            addJavascriptInterface(JsBridge(), jsInterfaceName)
            // Loads the configured FAQ address, or the built-in default when none is configured.
            loadUrl(getFaqUrl())
        }
    }

    private fun initImageList() {
        flipper = findViewById(R.id.feedback_flipper_id)
        editText = findViewById(R.id.feedback_edit_id)
        numberText = findViewById(R.id.feedback_number_id)
        // 暂时先约定每行3列
        val spacing = resources.getDimensionPixelSize(R.dimen.dip_10)
        spacingDecoration = SpacingItemDecoration(spacing)

        // Seeds the single marker, so the grid starts with only the add cell.
        images.add(null) // null为特殊标识, 表示添加图片按钮.
        imageAdapter = ImageAdapter(images, clickListener!!, this)
        // Three columns, scrolling vertically.
        layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        imageList = findViewById<RecyclerView>(R.id.feedback_images_id).apply {
            setHasFixedSize(true)
            layoutManager = this@PhilipsFeedbackActivity.layoutManager
            addItemDecoration(spacingDecoration!!) // 增加item间距
            adapter = imageAdapter
        }
        // 监听输入内容
        textWatcher = FeedbackTextWatcher()
        // Kept in a field so onDestroy can remove the same instance.
        editText!!.addTextChangedListener(textWatcher)
    }

    /**
     * Collects every activity that handles ACTION_SENDTO with a mailto: URI, so only mail-capable
     * apps are offered. With none found the intent goes out with no component and the system picks
     * a handler; otherwise the chosen app's package and activity are pinned as the explicit
     * target, falling back to no component when either is null.
     */
    private fun shareFeedback() {
        val applicationContext = applicationContext
        // 过滤出Email应用的ResolveInfo和ComponentName
        val shareItems = ArrayList<Share.ShareItem>()
        val pm = applicationContext.packageManager
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        val activities =
            pm.queryIntentActivities(emailIntent, PackageManager.MATCH_ALL)
        for (info in activities) {
            shareItems.add(Share.ShareItem(info, pm))
        }

        val share = Share(applicationContext)
        if (shareItems.isEmpty()) {
            sendFeedbackEmail(null)
        } else {
            share.showShareSheet(this, shareItems,
                object : Share.ShareListener {
                    override fun onShareItemSelected(item: Share.ShareItem) {
                        val pkg = item.packageName
                        val cls = item.activityName
                        if (pkg == null || cls == null) {
                            sendFeedbackEmail(null)
                        } else {
                            sendFeedbackEmail(ComponentName(pkg, cls))
                        }
                    }
                })
        }
    }

    /**
     * Prefers ACTION_PICK on the media store images and falls back to ACTION_GET_CONTENT when
     * nothing resolves it; if neither resolves, nothing starts. Both report back under
     * pickImageRequestCode.
     */
    private fun pickImage() {
        // 1.图库
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The URI is set again together with the type, because setting the type alone would clear
        // the intent's data.
        pickIntent.setDataAndType(pickIntent.data, "image/*")
        if (pickIntent.resolveActivity(packageManager) == null) {
            // 2.图库对应的intent不可用时, 使用GET_CONTENT
            val backup = Intent(Intent.ACTION_GET_CONTENT)
            backup.type = "image/*"
            if (backup.resolveActivity(packageManager) != null) {
                startActivityForResult(backup, pickImageRequestCode)
            }
        } else {
            startActivityForResult(pickIntent, pickImageRequestCode)
        }
    }

    /**
     * Names the file by the current time in milliseconds (a time of 1234 gives 1234.png) inside
     * the public DCIM folder. It wraps the file in a FileProvider URI whose authority must match a
     * provider declared for the app, and passes it as EXTRA_OUTPUT so the camera writes there.
     * Both fields are set before launching because onActivityResult reads them.
     */
    private fun launchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val imageName = "${System.currentTimeMillis()}.png"
        photoFile = File(dir, imageName)
        photoUri =
            FileProvider.getUriForFile(this, "com.galrilor.airindex", photoFile!!)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(cameraIntent, cameraRequestCode)
    }

    /**
     * Copies the page title to the toolbar once loading reaches 100; FeedbackWebViewClient does
     * the same in onPageFinished, so the title updates whichever callback fires.
     */
    private inner class ProgressChromeClient : FullscreenChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (newProgress == 100) {
                setTitle(webView?.title)
            }
        }
    }

    private inner class FeedbackWebViewClient(context: Context) :
        ExternalLinkClient(context) {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            setTitle(this@PhilipsFeedbackActivity.webView?.title)
        }
    }

    private fun sendFeedbackEmail(name: ComponentName?) {
        try {
            val feedback = Intent(Intent.ACTION_SEND_MULTIPLE)
            if (name != null) {
                feedback.component = name
            }
            feedback.type = "*/*"
            feedback.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            feedback.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.contact_galrilor_philips_support_email)))
            feedback.putExtra(Intent.EXTRA_SUBJECT, title)
            feedback.putExtra(Intent.EXTRA_TEXT, "$text\n\n${editText!!.text}")
            // 如果有附件
            if (images.size > 1) {
                val uris = ArrayList<Uri>()
                for (image in images) {
                    if (image != null) {
                        uris.add(image.uri)
                    }
                }
                feedback.putExtra(Intent.EXTRA_STREAM, uris)
            }
            startActivity(feedback)
        } catch (e: ActivityNotFoundException) {
            // No email clients are installed so cannot send feedback email.
            ToastHelper.show(R.string.open_email_fail)
        }
    }

    private inner class FeedbackTextWatcher : EmptyTextWatcher() {

        override fun afterTextChanged(s: Editable?) {
            // Submit is enabled only while the box holds at least one character; relies on
            // submitItem having been set by onCreateOptionsMenu.
            submitItem!!.isEnabled = s != null && s.length > 0
        }
    }

    /**
     * Three levels: on the form, hide the keyboard and submit item and flip back to the page with
     * its title; otherwise step back in web history if possible; otherwise leave normally.
     */
    override fun onBackPressed() {
        if (flipper!!.displayedChild == 1) {
            // 如果键盘开着, 关闭键盘
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(editText!!.windowToken, 0)

            submitItem!!.isVisible = false
            flipper!!.showPrevious()
            setTitle(webView?.title)
        } else if (webView!!.canGoBack()) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Reuses the back logic, so the up arrow leaves the form before it leaves the
            // activity.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.menu_submit_id -> {
                shareFeedback()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The gallery opens at once. The camera starts only with permission; otherwise permission is
     * requested and onRequestPermissionsResult launches it when granted.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.feedback_image_library ->
                pickImage()

            R.id.feedback_image_camera ->
                if (ViewUtils.hasCameraPermission(applicationContext)) {
                    launchCamera()
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.CAMERA),
                        permissionRequestCode
                    )
                }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * The add cell is recognised by its id; any other sender is a close button whose tag holds the
     * index to remove.
     */
    private fun onImageClick(v: View) {
        if (v.id == R.id.feedback_item_add_id) {
            v.showContextMenu()
        } else {
            val index = v.tag as Int
            images.removeAt(index)
            // 至少要保证1个, 用于添加
            if (!images.contains(null)) {
                images.add(null)
            }
            imageAdapter!!.notifyDataSetChanged()
            val totalCount = images.size - 1
            numberText!!.text = "${totalCount}/5"
        }
    }

    /**
     * A bounds-only first pass reads the image size without allocating pixels. The sample size is
     * the shorter side divided by 100 with integer division: 3000x4000 gives 30, which the decoder
     * rounds down to the power of two 16. Any image whose shorter side is under 200 px ends at 0
     * or 1 and decodes at full size.
     */
    private fun createDecodeOptions(filePath:String): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        // 通过后获得了原图的宽高
        val forWidth = options.outWidth
        val forHeight = options.outHeight
        val forMatch = Math.min(forWidth,forHeight)
        // 记录压缩比例
        options.inSampleSize = forMatch / 100
        options.inInputShareable = true
        options.inPurgeable = true
        // 之后解码真正的图片
        options.inJustDecodeBounds = false
        return options
    }

    /**
     * Ignores anything but RESULT_OK. A gallery result is looked up in the content resolver by its
     * _ID, and the MINI_KIND thumbnail for that id becomes the preview. A camera result always
     * attaches photoUri, and its preview is the returned bitmap when there is one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == pickImageRequestCode) {
                // Returns without change when the result carries no URI.
                val result = data?.data ?: return
                val cursor = contentResolver.query(result, null, null, null, null)
                cursor!!.use {
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)
                        // getColumnIndex returns -1 when the provider has no _ID column; nothing
                        // is added in that case.
                        if (columnIndex < 0) return
                        val kind = MediaStore.Images.Thumbnails.MINI_KIND
                        val long = cursor.getLong(columnIndex)
                        val bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, long, kind, null) ?: return
                        addImage(ImageItem(result, bitmap))
                    }
                }
            } else if (requestCode == cameraRequestCode) {
                val cameraResult = data?.getParcelableExtra<Bitmap>("data")
                val audit = photoFile!!.getPath()
                val videoUri = photoUri!!
                // When the camera app returns no inline bitmap, the preview is decoded from the
                // file written to EXTRA_OUTPUT, downsampled by createDecodeOptions.
                if (cameraResult == null){
                    // 没有返回缩略图时, 从文件解码
                    val options: BitmapFactory.Options = createDecodeOptions(audit)
                    val videoBitmap = BitmapFactory.decodeFile(audit, options)
                    addImage(ImageItem(videoUri, videoBitmap))
                }else{
                    addImage(ImageItem(videoUri,cameraResult))
                }
            }
        }
    }

    /**
     * Inserts before the marker so the add cell stays last, or appends when there is no marker.
     * [a, b, null] plus c gives [a, b, c, null], size 4, label 3/5.
     */
    private fun addImage(item: ImageItem) {
        val index = images.indexOf(null)
        if (index > -1) {
            images.add(index, item)
        } else {
            images.add(item)
        }

        val totalCount = images.size - 1
        numberText!!.text = "${totalCount}/5"

        // Five images plus the marker make six; the label already read 5/5, and dropping the
        // marker hides the add cell until one is removed.
        if (images.size == 6) {
            // 最多选5个
            images.remove(null)
        }

        imageAdapter!!.notifyDataSetChanged()
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only this activity's camera request with every permission granted starts the camera;
        // other results go to the superclass.
        if (requestCode == permissionRequestCode && ViewUtils.allGranted(grantResults)) {
            launchCamera()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Takes the supportUrl of the brand entry from the app configuration; a missing entry or URL
     * falls back to the fixed default.
     */
    private fun getFaqUrl(): String {
        val philips = App.getInstance().getBrand("philips")
        val url = philips?.supportUrl
        // 如果URL没能从配置文件中获取到, 就使用默认的
        return url ?: "https://air-matters.com/app/philips/homecare_setting_faq/US.html"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_input)
        // These must run after setContentView because each looks up views by id; initImageList
        // also needs clickListener already set.
        initToolbar()
        initWebView()
        initImageList()
        val intent = intent
        title = intent.getStringExtra("TITLE")
        text = intent.getStringExtra("TEXT")
        // Restores the camera file and URI saved by onSaveInstanceState, so a capture that
        // finishes after recreation can still be attached.
        savedInstanceState?.getString("photoFile")?.let { photoFile = File(it) }
        savedInstanceState?.getParcelable<Uri>("photoUri")?.let { photoUri = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let { outState.putString("photoFile", it.path) }
        photoUri?.let { outState.putParcelable("photoUri", it) }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_submit, menu)
        submitItem = menu.findItem(R.id.menu_submit_id)
        // Submit starts hidden and disabled; the bridge shows it and the text watcher enables it.
        submitItem!!.isEnabled = false // 默认是false
        submitItem!!.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?, menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val inflater = menuInflater
        // The same gallery/camera menu serves every registered view, and only add cells are
        // registered.
        inflater.inflate(R.menu.menu_feedback_image, menu)
    }

    /**
     * Unhooks the grid, stops and destroys the web view, removes the text watcher and detaches the
     * client, then nulls the fields that refer to views, the adapter and listeners.
     */
    public override fun onDestroy() {
        super.onDestroy()
        // RecyclerView
        layoutManager!!.removeAllViews()
        imageList!!.layoutManager = null
        imageList!!.removeItemDecoration(spacingDecoration!!)
        imageList!!.adapter = null
        images.clear()

        // WEB
        webView?.stopLoading()
        webView!!.removeJavascriptInterface(jsInterfaceName)
        webView?.webChromeClient = null
        webView?.removeAllViews()
        webView?.destroy()

        // 释放文本观察者
        editText!!.removeTextChangedListener(textWatcher)

        // 释放WebViewClient
        webClient!!.detach()
        webClient = null
        webView = null
        clickListener = null
        imageAdapter = null
        imageList = null
        layoutManager = null
        spacingDecoration = null
    }

    companion object
}
