/*
 * Shows a ranking of places for one reading, time range and best/worst order, fetched by a
 * background AsyncTask through the API client. The starting place comes from a preference, and
 * fragment arguments built by fromUri can override the place and the other settings. After that,
 * the header popup menus, the radio group and the place-picker result change the settings. Every
 * change goes through reloadRank, which cancels any pending task, shows the main activity's
 * loading dialog and starts a new RankLoadTask; that task's onPostExecute fills the adapter and
 * the list of readings. The header view lives in the activity's app bar and is added and removed
 * with this fragment's view, while onDetach cancels work and drops listeners and references.
 * Sharing builds a title from the adapter's first three rows and a query string from the current
 * settings.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.api.BravoTiaApiClient
import app.api.PlaceDetailResponse
import app.db.Preferences
import ads.AppEvents
import app.adapter.RankAdapter
import app.ralreno.TapTouchListener
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.MainActivity
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.FIPlaceDetailActivity
import com.galrilor.airindex.activity.RankPlacesActivity
import com.galrilor.airindex.bean.ChartRequestBean
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.bean.RankingBean
import com.galrilor.airindex.widget.ToastHelper
import com.google.android.material.appbar.AppBarLayout
import share.ShareData
import share.ShareLauncher
import share.ShareSheet

class RankFragment : BaseFragment() {

    override fun getScreenName(): String = "AIRankFragment"

    /**
     * Inflated once per fragment instance into the activity's app bar, not into rootView, and
     * reused when the view is recreated.
     */
    private var headerView: View? = null
    private var readingLayout: View? = null
    private var rangeLayout: View? = null
    private var readingText: TextView? = null
    private var rangeText: TextView? = null

    private var arrowDrawable: VectorDrawableCompat? = null

    /**
     * Points to the task still in flight. It is cleared by cancelLoadTask or by onPostExecute, and
     * onDetach treats a non-null value as a loading dialog that may still be showing.
     */
    private var loadTask: RankLoadTask? = null
    private var readingMenu: PopupMenu? = null
    private var rangeMenu: PopupMenu? = null

    // place of rank
    private var placeId: String? = null
    private var placeName: String? = null
    /**
     * Reading choices from the last successful load (availableFields); reading-menu items carry
     * their index into this list as their order.
     */
    private var rankList: ArrayList<ChartRequestBean?>? = null

    private var mainActivity: MainActivity? = null
    private var prefs: Preferences? = null

    // UI
    private var rootView: View? = null
    private var rankItem: MenuItem? = null
    private var shareItem: MenuItem? = null

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: RankAdapter? = null
    private var itemTapListener: ItemTapListener? = null

    private var radioGroup: RadioGroup? = null
    private var bestButton: RadioButton? = null
    private var worstButton: RadioButton? = null

    // 分隔符与请求码
    private val separator = "\t"
    /**
     * Request code passed to RankPlacesActivity and matched in onActivityResult; the tab separator
     * above joins place name and id in the stored preference.
     */
    private val requestCode = 0x20

    // rank range & order
    private val range24Hours = "24hours"
    /**
     * Range values are sent as-is to fetchRank and written into the share query string.
     */
    private val range30Days = "30days"
    private val range1Year = "1year"
    private val range2Years = "2years"

    private val orderBest = "best"
    private val orderWorst = "worst"

    // net
    private var range = range24Hours
    private var order = orderBest
    /**
     * Reading being ranked: it starts as an "index" request for the app's selected id and is
     * replaced by the reading-menu choice; its type and kind also go into the share query.
     */
    private var placeData: ChartRequestBean? = ChartRequestBean.createRequest("index", App.getInstance().selectedId, null)

    /*******************************UI*******************************/
    private inner class ItemTapListener(context: Context?) : TapTouchListener(context) {

        // Casts the adapter row at the tapped position to RankingBean, opens the detail screen for
        // its place and logs the place name; returning true marks the tap as handled.
        override fun onItemTap(itemView: View, position: Int): Boolean {
            val bean: RankingBean = adapter!!.getItem(position) as RankingBean
            FIPlaceDetailActivity.startWithPlace(this@RankFragment.context, bean.place)

            AppEvents.trackRankDetail(bean.place.name)
            return true
        }
    }

    /**
     * Cancels, with interruption, only a task that is neither cancelled nor finished, and only in
     * that case is the reference cleared here.
     */
    private fun cancelLoadTask() {
        if (loadTask != null) {
            if (!loadTask!!.isCancelled && loadTask!!.status != AsyncTask.Status.FINISHED) {
                loadTask!!.cancel(true)
                loadTask = null
            }
        }
    }

    /**
     * Shared by both popups: the four range ids set range and its label, and any other id is taken
     * as a reading-menu entry; either way a reload follows.
     */
    private val rangeMenuListener: PopupMenu.OnMenuItemClickListener = PopupMenu.OnMenuItemClickListener { menuItem: MenuItem ->
        val itemId = menuItem.itemId
        when (itemId) {
            R.id.rank_range_last24hours_id -> {
                range = range24Hours
                rangeText!!.setText(R.string.last24hours)
                AppEvents.trackRankRange("Last24Hours")
            }
            R.id.rank_range_last30days_id -> {
                range = range30Days
                rangeText!!.setText(R.string.last30days)
                AppEvents.trackRankRange("Last30Days")
            }
            R.id.rank_range_last1year_id -> {
                range = range1Year
                rangeText!!.setText(R.string.last1year)
                AppEvents.trackRankRange("LastYear")
            }
            R.id.rank_range_last2years_id -> {
                range = range2Years
                rangeText!!.setText(R.string.last2years)
                AppEvents.trackRankRange("Last2Years")
            }
            else -> {
                // 读数菜单项的order即rankList中的下标
                placeData = rankList!![menuItem.order]
                readingText!!.text = placeData!!.name
                AppEvents.trackRankReadings(placeData!!.kind)
            }
        }
        reloadRank()
        false
    }

    /**
     * Each checked change stores the new order, reloads and logs it; ids other than the two
     * buttons are ignored.
     */
    private val radioListener = RadioGroup.OnCheckedChangeListener { _: RadioGroup?, id: Int ->
        when (id) {
            R.id.rank_best_id -> {
                order = orderBest
                reloadRank()

                AppEvents.trackRankOrder(order)
            }
            R.id.rank_worst_id -> {
                order = orderWorst
                reloadRank()

                AppEvents.trackRankOrder(order)
            }
        }
    }

    private val clickListener = View.OnClickListener { view: View ->
        when (view.id) {
            R.id.rank_range_layout_id -> showRangeMenu()
            R.id.rank_reading_layout_id -> showReadingMenu()
        }
    }

    /**
     * The popup is built once, anchored on the range layout, and reused on later taps.
     */
    private fun showRangeMenu() {
        if (rangeMenu == null) {
            rangeMenu = PopupMenu(requireContext(), rangeLayout!!)
            rangeMenu!!.inflate(R.menu.menu_rank_range)
            rangeMenu!!.setOnMenuItemClickListener(rangeMenuListener)
        }
        rangeMenu!!.show()
    }

    /**
     * Does nothing until a load has filled rankList. Otherwise it hides every existing item, then
     * shows one slot per reading, adding items only when the list outgrows the menu. Example: with
     * 5 items already there and a new list of 3, slots 0–2 are retitled and shown while 3–4 stay
     * hidden; with a list of 7, the 5 are reused and 2 are added with orders 5 and 6.
     */
    private fun showReadingMenu() {
        if (ViewUtils.isEmpty(rankList)) return

        if (readingMenu == null) {
            readingMenu = PopupMenu(requireContext(), readingLayout!!)
            readingMenu!!.setOnMenuItemClickListener(rangeMenuListener)
        }

        val menu = readingMenu!!.menu
        val menuSize = menu.size()

        // 首先，将菜单栏的号码都是不可见的
        for (i in 0 until menuSize) {
            menu.getItem(i).isVisible = false
        }

        // 将数据设置给菜单栏
        var menuItem: MenuItem
        var filedBean: ChartRequestBean
        var slotIndex = 0
        val rankList1 = rankList!!
        for ((index, value) in rankList1.withIndex()) {
            filedBean = value!!

            if (menuSize <= slotIndex) {
                // id统一为0，order指定为数据的index
                menu.add(0, 0, index, filedBean.name)
            } else {
                menuItem = menu.getItem(slotIndex)
                menuItem.isVisible = true
                menuItem.title = filedBean.name
            }

            // 栏数目递增
            slotIndex++
        }

        readingMenu!!.show()
    }

    /*******************************net*******************************/
    private fun reloadRank() {
        // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so cancelling first
        // leaves only the newest task to fill the list and dismiss the dialog.
        cancelLoadTask()
        mainActivity!!.showLoadingDialog()
        loadTask = RankLoadTask().apply { execute() }
    }

    // 构建分享标题
    private fun buildShareTitle(): String {
        // Produces "label: range place reading order topN: name(desc),name(desc),name(desc)" and
        // then drops the last character, which is the trailing comma, or the trailing space when
        // no row was appended.
        var title = String.format("%s: ", getString(R.string.rank_title))
        val builder = StringBuilder(title)
        // 当前时间范围
        builder.append(rangeText!!.text).append(" ")
        // 当前排行地点
        builder.append(placeName).append(" ")
        // 指标
        builder.append(readingText!!.text).append(" ")
        // 最好或最差
        val orderText = getString(if (orderBest == order) R.string.rank_best else R.string.rank_worst)
        builder.append(orderText).append(" ")

        // 取出前三名
        val top3 = getString(R.string.rank_top, 3)
        builder.append(top3).append(": ")
        var index = 0
        var rankingBean: RankingBean?
        var place: PlaceBean
        // index is incremented before the body runs, so after the third row it is 3 and the loop
        // breaks; it also stops at the first null row.
        while (adapter!!.getItem(index++).also { rankingBean = it as RankingBean? } != null) {
            place = rankingBean!!.place
            title = String.format("%s(%s),", place.name, place.description)
            builder.append(title)
            if (index > 2) break
        }
        return builder.substring(0, builder.length - 1)
    }

    // 构建url
    private fun buildShareUrl(): String {
        // Parameter names match the ones fromUri reads (place_id, type, kind, range, order); place
        // and reading parts are omitted when unset.
        val builder = StringBuilder("https://share.example/rank?")
        builder.append("range=").append(range)
        builder.append("&order=").append(order)
        if (placeId != null) builder.append("&place_id=").append(placeId)
        if (placeData != null) builder.append("&type=").append(placeData!!.type)
        if (placeData != null) builder.append("&kind=").append(placeData!!.kind)
        return builder.toString()
    }

    /*******************************Activity Operation*******************************/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a non-cancelled result is handled, and that path requires data to be non-null.
        if (resultCode == Activity.RESULT_CANCELED) return

        if (requestCode == this.requestCode) {
            placeId = data!!.getStringExtra("id")
            placeName = data.getStringExtra("placeName")
            // Stored as "name\tid"; a null id is written as the text "null", which onCreate turns
            // back into the global ranking.
            prefs!!.setRankPlace(String.format("%s%s%s", placeName, separator, placeId))
            rankItem!!.title = placeName

            // Rows of the previous place are cleared before the reload so they are not shown under
            // the new title.
            adapter!!.setItems(null)
            adapter!!.notifyDataSetChanged()

            reloadRank()
            AppEvents.trackRankPlace(placeName)
        }
    }

    /*******************************split line*******************************/
    private inner class RankLoadTask : AsyncTask<Void?, Void?, PlaceDetailResponse>() {
        /**
         * Reads placeId, placeData, range and order when the task runs, so it uses the values set
         * just before reloadRank.
         */
        override fun doInBackground(vararg params: Void?): PlaceDetailResponse {
            return BravoTiaApiClient.getInstance(context).fetchRank(placeId, placeData,
                range, order)
        }

        /**
         * The first success creates and attaches the adapter. Later successes reuse it,
         * reattaching it when a recreated view has a new RecyclerView, scrolling to the top and
         * swapping the rows.
         */
        override fun onPostExecute(response: PlaceDetailResponse) {
            loadTask = null
            mainActivity!!.dismissLoadingDialog()

            if (response.isSuccess) {
                if (adapter == null) {
                    adapter = RankAdapter(response.rankings, context)
                    recyclerView!!.adapter = adapter
                } else {
                    if (recyclerView!!.adapter !== adapter) recyclerView!!.adapter = adapter
                    recyclerView!!.scrollToPosition(0)
                    adapter!!.setItems(response.rankings)
                }
                // Refreshing the reading choices here means the next reading menu reflects what
                // the server offers for this place.
                rankList = response.availableFields

                // 当前排行的指标名称
                if (!ViewUtils.isEmpty(response.rankings)) {
                    val reading = response.rankings[0].reading
                    if (reading != null) {
                        val readingName = reading.name
                        readingText!!.text = readingName
                    }
                }

                // 标题显示当前排行地点
                if (response.placeName != null && rankItem != null) rankItem!!.title = response.placeName
            } else {
                ToastHelper.show(R.string.network_obtain_data_fail)
            }
            // Called last, after every field of the response has been read.
            response.reset()
        }
    }

    /*******************************分享*******************************/
    private inner class ShareListener : ShareSheet.TargetListener {
        /**
         * Title and URL are built at selection time, so they reflect the settings current when the
         * target is picked.
         */
        override fun onSelected(target: ShareSheet.ShareTarget) {
            val data = ShareData.createTextShare(target, buildShareUrl(), buildShareTitle(), "rank")
            ShareLauncher().startShare(mainActivity, data)
        }
    }

    /*******************************activity生命周期*******************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity
        prefs = Preferences.getInstance()

        // 读出本地存储排行榜位置信息
        val strCity = prefs!!.rankCountry
        // Example: a stored "Paris\t42" gives placeName "Paris" and placeId "42"; a value without
        // a tab leaves both unset.
        if (!TextUtils.isEmpty(strCity) && strCity.contains(separator)) {
            val index = strCity.indexOf(separator)
            placeName = strCity.substring(0, index)
            placeId = strCity.substring(index + separator.length)
        }
        // A missing id, or the text "null" saved for a null id, selects the global ranking with
        // its localized name.
        if (placeId == null || "null".equals(placeId, ignoreCase = true)) {
            placeId = null
            placeName = getString(R.string.rank_global)
        }

        // 来自url数据
        val args = arguments
        if (args != null) {
            // fromUri stores keys even when a query parameter is absent; Bundle.getString returns
            // the default for a null value, so missing parameters keep the stored place, the
            // current type and kind, and the default range and order.
            placeId = args.getString("id", placeId)
            placeData!!.type = (args.getString("type", placeData!!.type))
            placeData!!.kind = (args.getString("ExtraKind", placeData!!.kind))
            range = args.getString("ExtraRange", range24Hours)
            order = (args.getString("ExtraOrder", orderBest))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_rank, menu)
        // Both items are kept so that loads and picker results can retitle rankItem and
        // applyColors can tint the share icon.
        rankItem = menu.findItem(R.id.rank_id)
        shareItem = menu.findItem(R.id.menu_share_id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // header view
        if (headerView == null) headerView = inflater.inflate(R.layout.fragment_rank_header,
            mainActivity!!.getAppBarLayout(), false)

        // content view
        rootView = inflater.inflate(R.layout.fragment_rank, container, false).apply {
            // ui
            recyclerView = findViewById(R.id.rank_recyclerView_id)
            recyclerView!!.setHasFixedSize(true)
            layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
            recyclerView!!.layoutManager = layoutManager

            radioGroup = headerView!!.findViewById(R.id.rank_radioGroup_id)

            bestButton = headerView!!.findViewById(R.id.rank_best_id)
            worstButton = headerView!!.findViewById(R.id.rank_worst_id)

            // text&button
            readingText = headerView!!.findViewById(R.id.rank_reading_text_id)
            rangeText = headerView!!.findViewById(R.id.rank_range_text_id)
            readingLayout = headerView!!.findViewById(R.id.rank_reading_layout_id)
            rangeLayout = headerView!!.findViewById(R.id.rank_range_layout_id)

            // listener
            radioGroup!!.setOnCheckedChangeListener(radioListener)
            readingLayout!!.setOnClickListener(clickListener)
            rangeLayout!!.setOnClickListener(clickListener)

            // 箭头icon
            arrowDrawable = VectorDrawableCompat.create(this@RankFragment.resources, R.drawable.arrow_right_menu, requireContext().theme)
            rangeText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
            readingText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // header随列表滚动移出，反向滚动时立即重新出现
        val params = headerView!!.layoutParams as AppBarLayout.LayoutParams
        val flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        params.scrollFlags = flags
        mainActivity!!.getAppBarLayout()!!.addView(headerView, 1)
        reloadRank()
        // The tap listener is created once per fragment instance and added to each new list.
        // onDetach removes it.
        if (itemTapListener == null) {
            itemTapListener = ItemTapListener(requireContext().applicationContext)
        }
        recyclerView!!.addOnItemTouchListener(itemTapListener!!)
    }

    override fun onDestroyView() {
        // 将header从Activity的布局中移除
        mainActivity!!.getAppBarLayout()!!.removeView(headerView)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // The dialog is dismissed only while a task is still pending, because a finished task has
        // already dismissed it.
        if (loadTask != null) mainActivity!!.dismissLoadingDialog()
        cancelLoadTask()
        if (rankList != null) rankList!!.clear()
        if (adapter != null) adapter!!.clear()
        if (itemTapListener != null) itemTapListener!!.release()
        if (recyclerView != null) {
            layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            // The tap listener is released and detached here, before the field is cleared below.
            recyclerView!!.removeOnItemTouchListener(itemTapListener!!)
        }

        // 内存泄露
        readingLayout!!.setOnClickListener(null)
        rangeLayout!!.setOnClickListener(null)
        radioGroup!!.setOnCheckedChangeListener(null)
        if (rangeMenu != null) rangeMenu!!.setOnMenuItemClickListener(null)
        if (readingMenu != null) readingMenu!!.setOnMenuItemClickListener(null)

        // 内存释放
        rootView = null
        rankList = null
        adapter = null
        recyclerView = null
        layoutManager = null
        itemTapListener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rank_id -> {
                // The chosen place comes back through onActivityResult under this request code.
                RankPlacesActivity.start(this, requestCode)
                return true
            }
            R.id.menu_share_id -> {
                // While isDaMode is set, sharing is replaced by a toast.
                if (mainActivity!!.isDaMode) {
                    ToastHelper.show(R.string.amap_da_disconnect)
                } else {
                    ShareSheet.showDefault(mainActivity, ShareListener())
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /********************************theme*******************************/
    fun applyColors(headerColor: Int, foregroundColor: Int, rippleColor: Int) {
        // root
        val root = rootView ?: return
        // Does nothing before onCreateView has set rootView; the share-icon tint below also relies
        // on the options menu having been created.
        root.setBackgroundColor(Color.WHITE)

        // header
        headerView!!.setBackgroundColor(headerColor)
        rangeText!!.setTextColor(foregroundColor)
        readingText!!.setTextColor(foregroundColor)
        arrowDrawable!!.setTint(foregroundColor)

        // Indices 0–2 of the typed array follow this attribute order, and the array is recycled as
        // soon as it has been read.
        var attrs = intArrayOf(R.attr.radioBtnLeftBackground,
            R.attr.radioBtnRightBackground, R.attr.textColorRadio)
        var typedArray = requireContext().obtainStyledAttributes(attrs)
        var leftDrawable = typedArray.getDrawable(0)
        var rightDrawable = typedArray.getDrawable(1)
        val textColor = typedArray.getColorStateList(2)
        typedArray.recycle()

        // menu icon
        DrawableCompat.setTint(shareItem!!.icon!!, foregroundColor)

        // radio group
        bestButton!!.setBackgroundDrawable(leftDrawable)
        worstButton!!.setBackgroundDrawable(rightDrawable)
        bestButton!!.setTextColor(textColor)
        worstButton!!.setTextColor(textColor)
    }

/*******************************fragment newInstance*******************************/
    companion object Factory {
        /**
         * A null uri gives a fragment with no arguments, so onCreate keeps the stored place,
         * reading and defaults.
         */
        fun fromUri(uri: Uri?): RankFragment {
            val fragment = RankFragment()
            if (uri != null) {
                val args = Bundle().apply {
                    putString("id", uri.getQueryParameter("place_id"))
                    putString("type", uri.getQueryParameter("type"))
                    putString("ExtraKind", uri.getQueryParameter("kind"))
                    putString("ExtraRange", uri.getQueryParameter("range")) // 时间范围
                    putString("ExtraOrder", uri.getQueryParameter("order")) // 最好、最差
                }
                fragment.arguments = args
            }
            return fragment
        }
    }
}
