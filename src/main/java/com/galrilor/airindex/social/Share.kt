/*
 * Shows a bottom-sheet grid of share choices and, when one is tapped, sends an ACTION_SEND intent
 * straight to the chosen app. Each entry point builds a list of ShareItem and passes it to
 * showShareSheet, which puts a new grid RecyclerView inside a BottomSheetDialog. A tap goes
 * through ItemClickListener: for app items it calls launchTarget with the ShareContent stored
 * earlier, then it calls the callback and dismisses the sheet. DismissListener then tears
 * everything down and clears mContext and clickListener. Because of that, each instance serves one
 * sheet, so create a new Share for the next one.
 */
package com.galrilor.airindex.social

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.galrilor.airindex.R
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File

import app.adapter.SimpleRecyclerAdapter
import app.ralreno.TapTouchListener
import app.util2.ViewUtils

/**
 * 封装系统 Intent.ACTION_SEND 的底部分享面板（BottomSheetDialog + RecyclerView 网格）。
 *
 * @param context 宿主上下文
 */
class Share(context: Context) {

    // --------------------------------------------------------------------
    // 通用 BottomSheet
    // --------------------------------------------------------------------

    private var dialog: BottomSheetDialog? = null
    /**
     * These fields are set by showShareSheet and read by the tap and dismiss listeners, so they
     * hold state for the sheet that is currently open.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: ShareAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var callback: ShareListener? = null
    /**
     * Only shareImage and shareText set this. A tap on an app item launches that app only while
     * this value is non-null.
     */
    private var content: ShareContent? = null

    /** 网格列数 */
    private val columnCount = 4
    /**
     * This is nullable because onDismiss clears it. After that, launchTarget and both query
     * methods fail at their `!!`.
     */
    private var mContext: Context? = context
    /**
     * This is made once, in the constructor. onDismiss releases it and sets it to null, and
     * showShareSheet needs it to be non-null.
     */
    private var clickListener: ItemClickListener? = ItemClickListener(context)

    // --------------------------------------------------------------------
    // 核心数据模型
    // --------------------------------------------------------------------

    /**
     * 分享面板中的一项。
     *
     * type 为 1 时表示分享二维码，为 3 时表示系统中的目标应用。
     * equals/hashCode 只比较 [type]、[packageName] 与 [activityName]，不比较 Drawable 及 CharSequence 类型属性。
     */
    class ShareItem(
        val type: Int,
        val icon: Drawable?,
        val name: CharSequence?,
        val packageName: String?,
        val activityName: String?
    ) {

        // Builds an app entry with type 3. The icon and label are loaded from PackageManager right
        // away, while the list is being built, not later when rows are bound.
        constructor(info: ResolveInfo, pm: PackageManager)
                : this(
            3,
            info.loadIcon(pm),
            info.loadLabel(pm),
            info.activityInfo.applicationInfo.packageName,
            info.activityInfo.name
        )

        // Two entries for the same component are equal even if their icon or label differ, because
        // only type, packageName and activityName are compared.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as ShareItem

            if (type != other.type) return false
            if (packageName != other.packageName) return false
            if (activityName != other.activityName) return false

            return true
        }

        // This matches equals. For example, type 3 with both names null gives 3, then 31*3 = 93,
        // then 31*93 = 2883.
        override fun hashCode(): Int {
            var result = type
            result = 31 * result + (packageName?.hashCode() ?: 0)
            result = 31 * result + (activityName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ShareItem(type=$type, icon=$icon, name=$name, " +
                    "packageName=$packageName, activityName=$activityName)"
        }

        companion object
    }

    /**
     * 分享内容封装
     * @param title     标题
     * @param content   文本内容
     * @param url       附加链接（可选）
     * @param imagePath 图片本地路径（可选，存在时分享流携带图片）
     */
    data class ShareContent(
        val title: String,
        val content: String? = null,
        val url: String? = null,
        val imagePath: String? = null
    ) : Parcelable {

        /**
         * Fields must be read in the same order writeToParcel writes them. If a null title is
         * read, `!!` throws.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeString(content)
            parcel.writeString(url)
            parcel.writeString(imagePath)
        }

        /**
         * The companion is named CREATOR because Parcelable looks it up by that name.
         */
        companion object CREATOR : Parcelable.Creator<ShareContent> {
            override fun createFromParcel(parcel: Parcel): ShareContent {
                return ShareContent(parcel)
            }

            override fun newArray(size: Int): Array<ShareContent?> {
                return arrayOfNulls(size)
            }
        }
    }

    /** 分享项被选中时的回调 */
    interface ShareListener {
        fun onShareItemSelected(item: ShareItem)
    }

    // --------------------------------------------------------------------
    // 分享入口
    // --------------------------------------------------------------------

    /** 只展示一个"分享二维码"选项 */
    fun shareQrCode(
        activity: Activity,
        callback: ShareListener
    ) {
        // The QR item has type 1 and no package or activity. A tap on it only calls the callback
        // and dismisses the sheet; it never launches an app.
        val drawable = VectorDrawableCompat.create(activity.resources, R.drawable.qrcode, activity.theme)
        val list = arrayListOf(
            ShareItem(
                1, drawable,
                activity.getString(R.string.AddAppliance_ShareQR), null, null
            )
        )
        showShareSheet(activity, list, callback)
    }

    /** 展示所有可以分享图片的应用 */
    fun shareImage(
        activity: Activity,
        content: ShareContent,
        callback: ShareListener?
    ) {
        this.content = content
        // Apps are queried before the sheet is shown, so the list is a snapshot taken at this
        // moment.
        val list = queryImageTargets()
        showShareSheet(activity, list, callback)
    }

    /** 展示所有可以分享文本的应用 */
    fun shareText(
        activity: Activity,
        content: ShareContent,
        callback: ShareListener? = null
    ) {
        this.content = content
        val list = queryTextTargets()
        showShareSheet(activity, list, callback)
    }

    fun showShareSheet(
        activity: Activity,
        list: ArrayList<ShareItem>,
        callback: ShareListener?
    ) {
        // The callback may be null. In that case a tap still launches the app and dismisses the
        // sheet.
        this.callback = callback
        adapter = ShareAdapter(list, activity)
        // The layout manager is built with mContext, not with activity. This fails if a previous
        // sheet from this instance has already been dismissed.
        layoutManager = GridLayoutManager(mContext, columnCount, RecyclerView.VERTICAL, false)

        recyclerView = createRecyclerView(activity)
        recyclerView!!.addOnItemTouchListener(clickListener!!)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = adapter

        // A new dialog is made on every call. Its dismiss listener is what cleans up the state set
        // here.
        dialog = BottomSheetDialog(activity)
        dialog!!.setContentView(recyclerView!!)
        dialog!!.setOnDismissListener(DismissListener())
        dialog!!.show()
    }

    /** 程序内调用目标应用分享 */
    private fun launchTarget(info: ComponentName, item: ShareContent) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setComponent(info)
        // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
        // from any other kind of context requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val text: String?
        val subject = item.title

        // With no image path the intent is plain text. With an image path it carries a content
        // URI, and the authority given must match a FileProvider declared in the manifest.
        // getUriForFile throws if the file lies outside that provider's configured paths.
        if (item.imagePath == null) {
            intent.setType("text/plain")
        } else {
            intent.setType("image/*")
            val file = File(item.imagePath)
            val uri = FileProvider.getUriForFile(
                mContext!!, "com.galrilor.airindex", file
            )
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }

        // The text is whichever of content and url is set. If both are set they are joined, so
        // content "AQI 42" with url "u1" gives "AQI 42. u1". If both are null the text is null.
        text = if (item.url == null) item.content else if (item.content == null) item.url else {
            String.format("%s. %s", item.content, item.url)
        }
        intent.putExtra(Intent.EXTRA_TITLE, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The same text is also put in sms_body, because SMS apps read that extra instead of
        // EXTRA_TEXT.
        intent.putExtra("sms_body", text) // For sms
        mContext!!.startActivity(intent)
    }

    private inner class ItemClickListener(context: Context)
        : TapTouchListener(context) {

        override fun onItemTap(itemView: View, position: Int): Boolean {
            // If no item exists at this position, the method returns false without calling the
            // callback or dismissing the sheet.
            val item = adapter!!.getItem(position)
            if (item == null) return false

            // 3: 目标应用，直接启动该应用分享
            if (item.type == 3 && this@Share.content != null) {
                // The names are non-null for type-3 items made by the ResolveInfo constructor.
                val info = ComponentName(item.packageName!!, item.activityName!!)
                launchTarget(info, this@Share.content!!)
            }
            // The callback runs after any launch, for every item type.
            this@Share.callback?.onShareItemSelected(item)
            // Dismissing starts DismissListener, which clears callback, dialog and mContext, so no
            // code after this line may rely on them.
            this@Share.dialog!!.dismiss()
            return true
        }
    }

    private inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            // The views are detached first: layout manager views, then the layout manager, the
            // touch listener and the adapter. Only then is the adapter data cleared and the
            // listener released.
            val target = recyclerView
            if (target != null) {
                layoutManager!!.removeAllViews()
                target.setLayoutManager(null)
                target.removeOnItemTouchListener(clickListener!!)
                target.setAdapter(null)
            }
            adapter?.clear()

            clickListener?.release()

            // The dialog's listener is removed before the dialog reference is dropped.
            this@Share.dialog?.run {
                setOnDismissListener(null)
            }

            clickListener = null
            this@Share.dialog = null
            callback = null
            // After this, the context-based methods of this instance can no longer be used.
            mContext = null
        }

    }

    /**
     * clipToPadding false together with vertical padding lets grid rows scroll into the padding
     * area. Fixed size is set because the list is not changed while the sheet is open.
     */
    private fun createRecyclerView(context: Context): RecyclerView {
        val res = context.resources
        val theme = context.theme
        val bg_drawable = res.getDrawable(R.drawable.bottom_sheet_background, theme)
        val pad = res.getDimensionPixelSize(R.dimen.dip_10)
        val recyclerView = RecyclerView(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.setClipToPadding(false)
        recyclerView.setPadding(0, pad, 0, pad)
        recyclerView.background = bg_drawable
        return recyclerView
    }

    private class ShareAdapter(
        list: ArrayList<ShareItem>,
        context: Context
    ) : SimpleRecyclerAdapter<ShareItem, ShareAdapter.ShareViewHolder>(list, context) {

        override fun onBindViewHolder(holder: ShareViewHolder, i: Int) {
            val item = getItem(i)
            // If there is no item at this position, the row is left unbound.
            if (item == null) return

            holder.labelView.text = item.name
            holder.iconView.setImageDrawable(item.icon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
            return ShareViewHolder(ViewUtils.inflate(context, parent, R.layout.share_sheet_item_layout))
        }

        inner class ShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iconView: ImageView = itemView.findViewById(R.id.share_sheet_item_image_id)
            val labelView: TextView = itemView.findViewById(R.id.share_sheet_item_title_id)
        }

    }

    /** 只查询所有可以分享图片的应用 */
    private fun queryImageTargets(): ArrayList<ShareItem> {
        val targets = ArrayList<ShareItem>()
        val pacmgr = mContext!!.packageManager
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        val items: List<ResolveInfo> =
            pacmgr.queryIntentActivities(intent, PackageManager.MATCH_ALL)

        for (item in items) {
            val target = ShareItem(item, pacmgr)
            targets.add(target)
        }
        return targets
    }

    /** 只查询所有可以分享文本的应用 */
    private fun queryTextTargets(): ArrayList<ShareItem> {
        // This matches queryImageTargets but uses text/plain, so the set of apps it returns can
        // differ.
        val targets = ArrayList<ShareItem>()
        val context = mContext!!
        val pacmgr = context.packageManager
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/plain")
        val items = pacmgr.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        val iterator = items.iterator()

        while (iterator.hasNext()) {
            val item = iterator.next()
            val target = ShareItem(item, pacmgr)
            targets.add(target)
        }
        return targets
    }
}
