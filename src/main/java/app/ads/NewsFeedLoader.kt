package app.ads

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.widget.Toast
import app.api.BravoTiaApiClient
import app.api.FeedsResponse
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.BlockRules
import com.galrilor.airindex.bean.NewsItem
import com.galrilor.airindex.widget.ToastHelper
import com.obmevia.zmtfeeds.api.ZMTNFChannelInfo
import com.obmevia.zmtfeeds.api.ZMTNFNews
import com.obmevia.zmtfeeds.listen.ZMTNFTHttpRequestListener
import com.obmevia.zmtfeeds.util.NetworkUtil
import com.obmevia.zmtfeeds.zmt.ZMTNewsFeedsSDK
import kotlin.jvm.JvmStatic

/**
 * Loads news for one channel by pairing an SDK page request with a server feed request and merging
 * both results into one list for the callback. loadChannels sets the channel and block rules that
 * refresh and loadMore then use.
 */
class NewsFeedLoader(private var context: Context?, private var callback: NewsCallback?) {

    private var channel: ZMTNFChannelInfo? = null
    private var filter: BlockRules? = null
    private var newsTask: NewsTask? = null
    private var filterTask: FilterTask? = null
    private val pageSize = 20
    /**
     * The SDK uses this 1-based page, while NewsTask asks the server for page - 1, so page 1 maps
     * to server page 0.
     */
    private var page = 1
    /**
     * Counts finished channel and filter loads, and is reset to zero only in release.
     */
    private var refreshCount = 0
    /**
     * Never reset, so each refresh or loadMore must lead to exactly two handleNewsBatch calls, or
     * later pages would be paired with the wrong batch.
     */
    private var batchCount = 0
    private var newsList: ArrayList<NewsItem>? = arrayListOf()
    /**
     * Holds the first batch of a page until the second one arrives.
     */
    private val pendingList = ArrayList<NewsItem>()
    /**
     * Created on the constructing thread, so SDK callbacks are posted back to it. release sets it
     * to null, which drops any later SDK callbacks.
     */
    private var handler: Handler? = Handler()
    private var client: BravoTiaApiClient? = BravoTiaApiClient.getInstance(context)

    private val timeComparator = Comparator { a: NewsItem, b: NewsItem -> compareUpdateTime(a, b) }

    /**
     * Sorts newest first, and items with no updateTime go after dated ones: times 5, null, 9 sort
     * as 9, 5, null.
     */
    private fun compareUpdateTime(a: NewsItem, b: NewsItem): Int {
        val ta = a.updateTime ?: return 1
        val tb = b.updateTime ?: return -1
        return tb.compareTo(ta)
    }

    private fun cancelNewsTask() {
        val task = newsTask ?: return
        // Only a task that is still pending or running is cancelled and cleared.
        if (task.isCancelled || task.status == AsyncTask.Status.FINISHED) return
        task.cancel(true)
        newsTask = null
    }

    private fun cancelFilterTask() {
        val task = filterTask ?: return
        if (task.isCancelled || task.status == AsyncTask.Status.FINISHED) return
        task.cancel(true)
        filterTask = null
    }

    private fun startNewsTask() {
        val task = NewsTask()
        newsTask = task
        task.execute()
    }

    private fun startFilterTask() {
        val task = FilterTask()
        filterTask = task
        task.execute()
    }

    /**
     * Decides by SDK news type whether an item is dropped. Until the block rules load, filter is
     * null and types 1 to 3 pass. Type 4 items are always dropped while the app's notifyEnabled
     * flag is set.
     */
    private fun matchesFilter(news: ZMTNFNews) = when (news.newsType) {
        1 -> filter?.isBlockedNews(news.zmtnfNewInfo) == true
        2 -> filter?.isBlockedImage(news.zmtnfImageInfo) == true
        3 -> filter?.isBlockedVideo(news.zmtnfVideoInfo) == true
        4 -> if (App.getInstance().notifyEnabled) true else filter?.isBlockedAd(news.zmtnfAdInfo) == true
        else -> false
    }

    // Both the channel load and the filter load end here; only even calls trigger a refresh.
    private fun refreshThrottled() {
        // For loadChannels, the channel and filter loads make this 1 and then 2, so refresh runs
        // once, after the later of the two.
        refreshCount++
        if (refreshCount % 2 != 0) return
        refresh()
    }

    // Each page arrives in two batches (SDK news and server items); they are merged once both are in.
    private fun handleNewsBatch(list: ArrayList<NewsItem>?) {
        batchCount++
        if (!ViewUtils.isEmpty(list)) {
            pendingList.addAll(list!!)
        }
        // For example, SDK items arrive first (count 1, held), then 7 server items (count 2), and
        // the merged, sorted 25 are delivered together.
        if (batchCount % 2 == 0) {
            pendingList.sortWith(timeComparator)
            if (page == 1) {
                newsList!!.clear()
                newsList!!.addAll(pendingList)
                // For page 1, hasMore needs more than pageSize merged items: 18 + 7 = 25 > 20
                // gives true.
                callback!!.replaceNews(newsList, true, pendingList.size > pageSize)
            } else {
                newsList!!.addAll(pendingList)
                // Later pages append to the same list, and hasMore holds when the merged batch has
                // at least pageSize items.
                callback!!.appendNews(newsList, true, pendingList.size >= pageSize)
            }
            // Cleared so the next page starts with nothing held.
            pendingList.clear()
        }
    }

    fun refresh() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastHelper.show(R.string.network_connection_fail)
            // When offline, the current list is reported as a failure, and hasMore is true only if
            // something is already shown.
            callback?.replaceNews(newsList, false, newsList!!.isNotEmpty())
            return
        }
        // Starts both halves of page 1: the server task and the SDK request.
        page = 1
        startNewsTask()
        sdk!!.loadNewsWithChannel(channel, pageSize, page, NewsListener())
    }

    fun loadChannels() {
        startFilterTask()
        sdk!!.loadChannelsWithBlock(ChannelListener())
    }

    fun loadMore() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastHelper.show(R.string.network_connection_fail)
            // An offline loadMore reports failure but keeps hasMore true, so the caller can ask
            // again.
            callback?.appendNews(newsList, false, true)
            return
        }
        // The page moves on before either request is sent.
        page += 1
        startNewsTask()
        sdk!!.loadNewsWithChannel(channel, pageSize, page, NewsListener())
    }

    /**
     * Cancels both tasks and drops this loader's references, while the shared SDK in the companion
     * is kept.
     */
    fun release() {
        cancelFilterTask()
        cancelNewsTask()
        refreshCount = 0
        context = null
        handler = null
        client = null
        channel = null
        newsList!!.clear()
        newsList = null
        callback = null
    }

    private inner class NewsTask : AsyncTask<Void, Void, FeedsResponse>() {
        override fun doInBackground(vararg params: Void?): FeedsResponse {
            return client!!.fetchFeeds(page - 1, pageSize)
        }

        override fun onPostExecute(parser: FeedsResponse) {
            // Cleared before the isCancelled check, so a finished task is never kept in the field.
            newsTask = null
            if (isCancelled) return
            if (parser.isSuccess()) {
                handleNewsBatch(parser.getNewsList())
            } else {
                // A failed fetch still counts as a batch, so the page merge does not wait for it.
                handleNewsBatch(null)
            }
        }
    }

    private inner class FilterTask : AsyncTask<Void, Void, BlockRules>() {
        override fun doInBackground(vararg params: Void?): BlockRules {
            return client!!.fetchFeedsFilter()
        }

        override fun onPostExecute(parser: BlockRules) {
            filterTask = null
            if (isCancelled) return
            // A failed rule load keeps the earlier filter, but it still counts toward
            // refreshThrottled.
            if (parser.isSuccess()) filter = parser
            refreshThrottled()
        }
    }

    private inner class NewsListener : ZMTNFTHttpRequestListener<ArrayList<ZMTNFNews>> {
        override fun onSuccess(data: ArrayList<ZMTNFNews>) {
            val list = arrayListOf<NewsItem>()
            for (news in data) {
                // Filtering runs in the SDK callback, and only the result is posted, so
                // handleNewsBatch state is changed on the handler's thread.
                if (matchesFilter(news)) continue
                list.add(NewsItem(news))
            }
            handler?.post { handleNewsBatch(list) }
        }

        override fun onFailure(code: Int, msg: String?) {
            handler?.post {
                handleNewsBatch(null)
            }
        }
    }

    private inner class ChannelListener : ZMTNFTHttpRequestListener<ArrayList<ZMTNFChannelInfo>> {
        override fun onSuccess(data: ArrayList<ZMTNFChannelInfo>?) {
            // With no channels, nothing is posted and refreshCount stays odd, so the filter load
            // alone cannot start a refresh.
            if (ViewUtils.isEmpty(data) || handler == null) return
            // Only the first channel returned is used.
            this@NewsFeedLoader.channel = data!![0]
            handler!!.post { 
                refreshThrottled()
            }
        }

        override fun onFailure(code: Int, msg: String?) {
            handler?.post {
                // A channel failure reports the current list with no further pages.
                callback?.replaceNews(newsList, false, false)
                msg?.let { s: String -> ToastHelper.showText(s, Toast.LENGTH_SHORT) }
            }
        }
    }

    interface NewsCallback {
        fun replaceNews(list: ArrayList<NewsItem>?, status: Boolean, hasMore: Boolean)
        fun appendNews(list: ArrayList<NewsItem>?, status: Boolean, hasMore: Boolean)
    }

    companion object {
        /**
         * A single SDK instance shared by every loader, built when the first loader is
         * constructed.
         */
        private var sdk: ZMTNewsFeedsSDK? = null

        @JvmStatic
        fun initSdk() {
            // Later calls reuse the instance that was already built.
            if (sdk != null) return
            sdk = ZMTNewsFeedsSDK.Builder()
                    .setContext(App.getInstance())
                    .setAppKey("YOUR_ZMT_APP_KEY")
                    .setAppSecret("YOUR_ZMT_APP_SECRET")
                    .build()
        }
    }

    init {
        initSdk()
    }
}
