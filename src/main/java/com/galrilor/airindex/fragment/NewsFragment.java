/*
 * Shows a paged news list in a RecyclerView with pull-to-refresh, fed by a NewsLoader that reports
 * back through the NewsLoadCallback methods. onViewCreated wires the adapter, layout manager,
 * divider and scroll listener, turns the refresh spinner on and starts the first load. Both
 * callbacks stop the spinner and, on success, give the whole list to the adapter. Scrolling near
 * the end calls loadMore. A failed onNewsLoaded turns the last row into a retry row, and tapping
 * that row calls loadMore again. itemCount holds the size of the last list delivered, which links
 * the callbacks to the scroll listener.
 */
package com.galrilor.airindex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.ItemListAdapter;
import com.galrilor.airindex.adapter.NewsAdapter;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.NewsItem;
import com.galrilor.airindex.loader.NewsLoader;
import com.galrilor.airindex.widget.recycler.ListDividerDecoration;

import java.util.ArrayList;

/**
 * 新闻列表
 */
public class NewsFragment extends BaseFragment implements NewsLoader.NewsLoadCallback {

    /**
     * Returned as the page name by getPageName.
     */
    public static String TAG = "NewsFragment";

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ListDividerDecoration itemDecoration;
    private LoadMoreScrollListener scrollListener;

    private NewsLoader dataLoader;
    /**
     * Size of the last list delivered successfully; the scroll listener measures its load-more
     * threshold against it, and a failed load leaves it unchanged.
     */
    private int itemCount = 0;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    public NewsFragment() {
        // Built with the application object and this fragment as callback, so the loader exists
        // before any view does; onDestroy releases it.
        dataLoader = new NewsLoader(FIApp.getInstance(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news_layout, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.news_refresh_id);
        recyclerView = (RecyclerView) view.findViewById(R.id.news_list_id);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with null data; rows appear once a loader callback calls setData.
        adapter = new NewsAdapter(getContext(), null);
        adapter.setOnItemSelectedListener(new ItemClickListener());
        layoutManager = new LinearLayoutManager(getActivity());
        itemDecoration = new ListDividerDecoration(getContext());
        scrollListener = new LoadMoreScrollListener();

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // 滑动监听
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Shows the spinner for the first fetch below; each callback turns it off again.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        dataLoader.load();
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onNewsLoaded(ArrayList<NewsItem> data, boolean success, boolean hasMore) {
        // Guards a callback that arrives before onCreateView has assigned the layout.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // On success the delivered list replaces the adapter's data and itemCount follows its
        // size, with hasMore telling the adapter whether another page exists; on failure the list
        // is kept and the last row switches to its retry state.
        if (success) {
            itemCount = data.size();
            adapter.setHasMore(hasMore);
            adapter.setData(data);
        }else{
            showLoadMoreButton();
        }
    }

    @Override
    public void onRefreshedNews(ArrayList<NewsItem> data, boolean success, boolean hasMore) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // Unlike onNewsLoaded, a failed refresh keeps the current list and itemCount and shows no
        // retry row.
        if (success) {
            itemCount = data.size();
            adapter.setHasMore(hasMore);
            adapter.setData(data);
        }
    }


    /**
     * Sets the adapter's failed flag, then updates the last attached child in place when it is a
     * NewsViewHolder, hiding its loading view and showing its retry view so the change appears
     * without a rebind.
     */
    private void showLoadMoreButton(){
        adapter.setLoadFailed(true);
        View view = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        if (holder instanceof NewsAdapter.NewsViewHolder) {
            NewsAdapter.NewsViewHolder newsHolder = (NewsAdapter.NewsViewHolder) holder;
            newsHolder.loadingView.setVisibility(View.GONE);
            newsHolder.retryView.setVisibility(View.VISIBLE);
        }
    }

    // 加载更多的滑动监听
    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Adapter position of the last attached child at the previous scroll event; starts at 0.
         */
        private int lastPosition;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Adapter position of the last attached child. With the +4 below, loadMore fires when
            // that row first reaches or passes four short of itemCount. Example: with 20 items, row
            // 16 gives 16 + 4 = 20.
            int currentPosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
            int prefetch = currentPosition + 4;

            // The second and third tests make it fire once per crossing while moving down. Example
            // with itemCount 20: moving from row 15 to 16 passes all three tests (15 + 4 = 19 <
            // 20, 16 > 15); the next move to 17 fails the second test since 16 + 4 = 20 is not
            // below 20, so loadMore is not called twice.
            if (prefetch >= itemCount && lastPosition + 4 < itemCount && currentPosition > lastPosition) {
                dataLoader.loadMore();
            }
            lastPosition = currentPosition;
        }

    }

    // 下拉刷新的监听
    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            dataLoader.refresh();
        }
    }

    // 列表项的点击监听，点击 加载更多 项时重新加载
    private class ItemClickListener implements ItemListAdapter.OnItemSelectedListener {

        @Override
        public void onItemClick(View view, int position) {
            NewsItem newsItem = adapter.getItem(position);
            // A row whose type is not -10 opens its url in FIWebActivity; a -10 row is handled as
            // the retry row.
            if (newsItem.type != -10) {
                Intent intent = new Intent(getActivity(), FIWebActivity.class);
                intent.putExtra("url", newsItem.url);
                startActivity(intent);
            }else{
                // Clears the failed flag and switches this holder back from retry to loading
                // before requesting the next page again.
                adapter.setLoadFailed(false);
                NewsAdapter.NewsViewHolder holder = (NewsAdapter.NewsViewHolder) recyclerView.getChildViewHolder(view);
                holder.retryView.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.VISIBLE);
                dataLoader.loadMore();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unhooks listeners, adapter and decoration from the views, then releases adapter and
        // loader; dataLoader is set to null after release.
        refreshLayout.setOnRefreshListener(null);
        layoutManager.removeAllViews();
        recyclerView.setAdapter(null);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.removeOnScrollListener(scrollListener);
        adapter.release();
        dataLoader.release();
        dataLoader = null;
    }
}
