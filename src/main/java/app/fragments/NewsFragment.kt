/*
 * Shows a news feed in a RecyclerView inside a SwipeRefreshLayout, with NewsFeedLoader fetching
 * data and reporting back through replaceNews and appendNews. onViewCreated wires the adapter,
 * layout manager, divider and scroll listener, then starts the first load with the refresh spinner
 * showing. Pulling down calls loader.refresh, while scrolling near the end or tapping the footer
 * calls loader.loadMore. The field total, set from each delivered list's size, drives the scroll
 * threshold. Tapping an ordinary item opens its detailUrl in FIWebActivity.
 */
package app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.NewsAdapter
import app.adapter.SimpleRecyclerAdapter
import app.ads.NewsFeedLoader
import app.ralreno.DividerDecoration
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.activity.FIWebActivity
import com.galrilor.airindex.bean.NewsItem

class NewsFragment : BaseFragment(), NewsFeedLoader.NewsCallback {
    private var refreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: NewsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var itemDecoration: DividerDecoration? = null
    private var scrollListener: ScrollListener? = null

    private var total = 0   // 总共多少条数据
    /**
     * The loader gets the application instance and this fragment as its callback; onDestroy
     * releases it and sets it to null.
     */
    private var loader: NewsFeedLoader? = NewsFeedLoader(App.getInstance(), this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news_layout, container, false)
        this.refreshLayout = view.findViewById(R.id.news_refresh_id)
        this.recyclerView = view.findViewById(R.id.news_list_id)
        return view
    }

    /**
     * Listeners are detached before the loader is released and nulled, so a later refresh or
     * scroll event cannot reach the null loader through loader!!.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshLayout!!.setOnRefreshListener(null)
        layoutManager!!.removeAllViews()
        recyclerView!!.adapter = null
        recyclerView!!.removeItemDecoration(itemDecoration!!)
        recyclerView!!.removeOnScrollListener(scrollListener!!)
        adapter!!.clear()
        loader!!.release()
        loader = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // adapter
        adapter = NewsAdapter(null, context)
        adapter!!.setOnItemClickListener(NewsItemClickListener())

        layoutManager = LinearLayoutManager(activity)
        itemDecoration = DividerDecoration(context)
        scrollListener = ScrollListener()

        recyclerView!!.setHasFixedSize(false)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.addItemDecoration(itemDecoration!!)
        recyclerView!!.adapter = adapter
        recyclerView!!.addOnScrollListener(scrollListener!!)

        refreshLayout!!.setColorSchemeResources(R.color.colorPrimary)
        // The spinner stays on until replaceNews reports back from the initial loadChannels call.
        refreshLayout!!.isRefreshing = true
        refreshLayout!!.setOnRefreshListener(RefreshListener())
        loader!!.loadChannels()
    }

    /**
     * 底部隐藏 Loading，改为显示“加载更多”
     */
    private fun showFooterLoading() {
        adapter!!.setLoadingFooter(true)

        // The last attached child is checked; if it is not a LoadingHolder, only the adapter's
        // footer flag changes and no view is touched.
        val viewInList = recyclerView!!.getChildAt(recyclerView!!.childCount - 1)
        val holder = recyclerView!!.getChildViewHolder(viewInList)

        if(holder is NewsAdapter.LoadingHolder) {
            val footer = holder
            footer.loadingView().visibility = View.GONE
            footer.loadMoreView().visibility = View.VISIBLE
        }
    }

    /** 完成先前下拉刷新导致的 reload */
    override fun replaceNews(list: ArrayList<NewsItem>?, valid: Boolean, hasMore: Boolean) {
        // The spinner stops whether or not the result is valid, so a failed refresh leaves the
        // current items in place without a running spinner.
        refreshLayout?.isRefreshing = false
        if(valid) {
            // total becomes the delivered list's size and feeds ScrollListener's threshold.
            total = list!!.size
            adapter!!.setHasMore(hasMore)
            adapter!!.setItems(list)
        }
    }

    /** 完成先前下滑加载更多导致的 load more */
    override fun appendNews(list: ArrayList<NewsItem>?, valid: Boolean, hasMore: Boolean) {
        if(valid) {
            // The adapter's items are replaced by the delivered list, not appended to, and total
            // becomes that list's size.
            total = list!!.size
            adapter!!.setHasMore(hasMore)
            adapter!!.setItems(list)
        }
        else {
            // On an invalid result the footer switches back to the load-more prompt, which the
            // user can tap to request again.
            showFooterLoading()
        }
    }

    private inner class RefreshListener: SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            loader!!.refresh()
        }
    }

    private inner class ScrollListener: RecyclerView.OnScrollListener() {
        /**
         * The position seen at the previous scroll event, used to detect a forward crossing of the
         * threshold.
         */
        private var previousItem = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The adapter position of the last attached child, roughly the bottom item on screen.
            val currentItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.childCount - 1))
            // More items are requested when currentItem reaches or passes 4 below total. For example,
            // with total 20 this happens at position 16. It only fires when moving forward
            // (previousItem < currentItem) across that point, so repeated scroll events don't
            // request again.
            if(currentItem + 4 >= total && previousItem + 4 < total) {
                if(previousItem < currentItem) loader!!.loadMore()
            }
            previousItem = currentItem
        }
    }

    private inner class NewsItemClickListener : SimpleRecyclerAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // Positions without a news item are ignored.
            val news = (adapter!!.getNewsAt(position)) ?: return

            // 底部的 loading view 被点击
            if (news.displayType == -10) {
                // The footer switches to its loading state before the request; appendNews restores
                // the load-more prompt if the request fails.
                adapter!!.setLoadingFooter(false)

                val holder = recyclerView!!.getChildViewHolder(view)
                // The cast assumes an item with displayType -10 is always bound to a
                // LoadingHolder.
                val footer = holder as NewsAdapter.LoadingHolder
                footer.loadMoreView().visibility = View.GONE
                footer.loadingView().visibility = View.VISIBLE

                loader!!.loadMore()
                return
            }

            // Ordinary items open their detailUrl, passed under the "url" extra, in FIWebActivity.
            val intent = Intent(activity, FIWebActivity::class.java)
            intent.putExtra("url", news.detailUrl)
            startActivity(intent)
        }
    }

    override fun getScreenName() = TAG

    companion object {
        /**
         * Public read-only access to the private TAG, the same value getScreenName returns.
         */
        val tag
            get() = TAG
        private var TAG = "NewsFragment"

        fun newInstance() = NewsFragment()
    }
}
