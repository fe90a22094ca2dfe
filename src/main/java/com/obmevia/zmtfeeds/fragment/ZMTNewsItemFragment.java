/*
 * Shows a scrolling feed for one category, fetching pages of ten items through ZMTFeedsModel and
 * keeping them in list for the adapter and in zmtDataList for the cache. A refresh (page 1) puts
 * new items at the top, and load-more appends them at the bottom. Network callbacks post their
 * work to the main-thread handler, which updates paging state, fires win-notice reports for ads on
 * a thread pool, and writes the first 100 items as JSON under a URL keyed by the category id.
 * Refresh reads that same cache key to choose between a first cached load and an automatic
 * pull-to-refresh. Taps on items open the detail screen, start an APK download, or go to an
 * external listener.
 */
package com.obmevia.zmtfeeds.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmevia.zmtfeeds.R;
import com.obmevia.zmtfeeds.activity.ZMTDetailActivity;
import com.obmevia.zmtfeeds.adapter.ZMTItemAdapter;
import com.obmevia.zmtfeeds.listen.OnNewsMoveDetailListener;
import com.obmevia.zmtfeeds.model.ZMTCatListItemInfo;
import com.obmevia.zmtfeeds.model.ZMTDataDAO;
import com.obmevia.zmtfeeds.model.ZMTDataListItemInfo;
import com.obmevia.zmtfeeds.model.ZMTFeedsModel;
import com.obmevia.zmtfeeds.model.ZMTFeedsModelImpl;
import com.obmevia.zmtfeeds.model.ZMTItemProBean;
import com.obmevia.zmtfeeds.model.ZMTLogDAO;
import com.obmevia.zmtfeeds.model.ZMTNetResponseListener;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;
import com.obmevia.zmtfeeds.util.AlertDialog;
import com.obmevia.zmtfeeds.util.CodeUtil;
import com.obmevia.zmtfeeds.util.DbUtil;
import com.obmevia.zmtfeeds.util.DownloadUtil;
import com.obmevia.zmtfeeds.util.RecycleViewDivider;
import com.obmevia.zmtfeeds.util.ThemUtil;
import com.obmevia.zmtfeeds.view.loading.ZMTLoadingView;
import com.obmevia.zmtfeeds.view.refresh.CustomLinearLayoutManager;
import com.obmevia.zmtfeeds.view.refresh.OnAutoRefreshListener;
import com.obmevia.zmtfeeds.view.refresh.OnLoadListener;
import com.obmevia.zmtfeeds.view.refresh.RefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Fragment for one feed category; the category id must be set through addId, as newInstance does,
 * before Refresh or any load runs, because both read ids.get(0).
 */
@SuppressLint("ValidFragment")
public class ZMTNewsItemFragment extends ZMTBaseFragment {

    private RecyclerView mRecyclerView;
    private RefreshLayout refresh;
    private ZMTItemAdapter zmtItemAdapter;
    private LinearLayout load;
    /**
     * One-based page index sent with each request; the load-more listener raises it, a refresh
     * resets it to 1, and a failed load-more lowers it again.
     */
    private int page = 1;
    private OnNewsMoveDetailListener onNewsMoveDetailListener;
    private ZMTLoadingView zmt_loading_view;

    /**
     * Adapter-backed rows, kept in the same order and length as zmtDataList so both lists grow and
     * clear together.
     */
    private ArrayList<ZMTItemProBean> list = new ArrayList<>();
    /**
     * Raw response items, mirroring list, from which the first 100 are serialised into the cache.
     */
    private ArrayList<ZMTDataListItemInfo> zmtDataList = new ArrayList<>();
    /**
     * Holds at most one category id, because addId clears it before adding.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private ZMTFeedsModel zmtFeedsModel;

    private String TAG = "ZMTNewsItemFragment";


    private DbUtil dbUtil;
    private ArrayList<String> sourceImageList = new ArrayList<String>();
    /**
     * True until the first successful response is handled; while true, load-more stays disabled
     * and the stale-refresh check runs once.
     */
    private boolean isFirst = true;

    /**
     * Every network callback is posted through this handler so list and view changes run on the
     * thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Scrolling is turned off while a request is in flight and back on in both the success and
     * failure paths.
     */
    CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getActivity());

    private Timer timer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setContentView(inflater, R.layout.fragment_zmt_item);
        if (!isViewShown && !isBuild) {
            lazyLoad();
        }
        return main;
    }

    /**
     * Builds a fragment bound to the category's id; this is the intended way to meet addId's
     * precondition.
     */
    public static ZMTNewsItemFragment newInstance(ZMTCatListItemInfo zmtCatListItemInfo) {
        ZMTNewsItemFragment zmtNewsItemFragment = new ZMTNewsItemFragment();
        zmtNewsItemFragment.addId(zmtCatListItemInfo.getId());
        return zmtNewsItemFragment;
    }

    /*** 入口方法 使用前请务必调用*/
    public void addId(String id) {
        // Clearing first means a repeated call replaces the category instead of adding a second id
        // that would never be read.
        ids.clear();
        ids.add(id);
    }

    public OnNewsMoveDetailListener getOnNewsMoveDetailListener() {
        return onNewsMoveDetailListener;
    }

    public void setOnNewsMoveDetailListener(OnNewsMoveDetailListener onNewsMoveDetailListener) {
        this.onNewsMoveDetailListener = onNewsMoveDetailListener;
    }

    /*** 置顶*/
    public void gotoTop() {
        // The view may not exist yet if this is called before init, so the scroll is skipped
        // rather than failing.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    protected void init() {
        // initView must run first because initUI uses the views and the model that it assigns.
        initView(main);
        initUI();
    }

    /***
     * 发起刷新请求
     */
    public void Refresh() {
        // Looks up the cached JSON for this category; an empty cache sets isFirst to false, so the
        // code skips the cached first load and goes straight to a visible auto-refresh.
        if (ids.size() > 0) {
            String url = "http://feed.example/feeds/v1/data/list" + ids.get(0);
            String json = ZMTDataDAO.getInstance(getContext()).getObject(url);
            if (CodeUtil.isEmpty(json)) {
                isFirst = false;
            }
        }
        // With a cache, getDate runs with isFirst still true; without one, the 100 ms delayed
        // AutoRefresh fires only when nothing is shown yet, so an already filled list is not
        // reloaded.
        if (isFirst) {
            getDate();
        } else {
            if (refresh != null && list.size() == 0) {
                refresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh.AutoRefresh();
                    }
                }, 100);
            }
        }
    }





    private void getDate() {
        // Blocks user scrolling while the list may be changed under the adapter by the pending
        // response.
        linearLayoutManager.setScrollEnabled(false);
        zmtFeedsModel.netDataList(getActivity(), isFirst, 10, page, ids, new ZMTNetResponseListener<ArrayList<ZMTDataListItemInfo>>() {
            @Override
            public void onFailure(int state, String text) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the page++ from onLoad so that the next load-more asks for the
                        // same page again; page 1 is never lowered.
                        if (page > 1) {
                            page--;
                        }
                        if (refresh != null) {
                            refresh.RefreshComplete();
                            refresh.LoadMoreComplete();
                            // Re-enables load-more after a failure even if it was off, so the user
                            // can retry.
                            refresh.setCanLoadMore(true);
                            refresh.setEnabled(true);
                        }
                        if (zmtItemAdapter != null) {
                            zmtItemAdapter.notifyDataSetChanged();
                        }
                        if (linearLayoutManager != null) {
                            linearLayoutManager.setScrollEnabled(true);
                        }
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final ArrayList<ZMTDataListItemInfo> response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //数据转换
                        if (page == 1) {
                            // Once the list reaches 2000 rows a refresh drops all earlier rows,
                            // which keeps memory bounded, and notifies the adapter before
                            // rebuilding.
                            if (list.size() >= 2000) {
                                list.clear();
                                zmtDataList.clear();
                                zmtItemAdapter.notifyDataSetChanged();
                            }
                            // Walking the response backwards while inserting at index 0 keeps
                            // server order at the top: for response [A,B,C] over list [X], the
                            // steps give [C,X], then [B,C,X], then [A,B,C,X].
                            for (int i = response.size() - 1; i >= 0; i--) {
                                ZMTDataListItemInfo listItemInfo = response.get(i);
                                ZMTItemProBean zmtItemProBean = new ZMTItemProBean();
                                zmtItemProBean.setZmtVideoItemBean(listItemInfo.getZmtVideoItemBean());
                                zmtItemProBean.setZmtImageItemBean(listItemInfo.getZMTImageItemBean());
                                zmtItemProBean.setZmtItemBean(listItemInfo.getZmtItemBean());
                                zmtItemProBean.setType(listItemInfo.getType());
                                zmtItemProBean.setCommentCounts(listItemInfo.getCommentCounts());
                                zmtItemProBean.setData(listItemInfo.getData());
                                zmtItemProBean.setRequestId(listItemInfo.getRequestId());
                                zmtItemProBean.setTags(listItemInfo.getTags());
                                zmtItemProBean.setViewCounts(listItemInfo.getViewCounts());

                                // 广告
                                if (listItemInfo.getType().equals("ad")) {
                                    // Each win-notice URL of an ad item is reported in its own
                                    // background task, passing the request id and a key made of
                                    // searchKey and clickUrl joined by ':'.
                                    ArrayList<String> winNoticeUrlList = listItemInfo.getZmtItemBean().getWinNoticeUrl();

                                    if (winNoticeUrlList != null) {
                                        for (int j = 0; j < winNoticeUrlList.size(); j++) {
                                            Log.d(TAG, "开始进行winNoticeUrl回调");
                                            // 广告获得竞价开始post
                                            String url = winNoticeUrlList.get(j);
                                            netPostWinNoticeUrl(url, listItemInfo.getRequestId(), listItemInfo.getZmtItemBean().getSearchKey() + ":" + listItemInfo.getZmtItemBean().getClickUrl());
                                        }
                                    }
                                }

                                list.add(0, zmtItemProBean);
                                zmtDataList.add(0, listItemInfo);
                            }
                            zmtItemAdapter.notifyDataSetChanged();
                        } else {
                            // Load-more pages keep server order by appending at the end, and they
                            // report ad win notices the same way as a refresh does.
                            for (int i = 0; i < response.size(); i++) {
                                ZMTDataListItemInfo listItemInfo = response.get(i);
                                ZMTItemProBean zmtItemProBean = new ZMTItemProBean();
                                zmtItemProBean.setZmtVideoItemBean(listItemInfo.getZmtVideoItemBean());
                                zmtItemProBean.setZmtImageItemBean(listItemInfo.getZMTImageItemBean());
                                zmtItemProBean.setZmtItemBean(listItemInfo.getZmtItemBean());
                                zmtItemProBean.setType(listItemInfo.getType());
                                zmtItemProBean.setCommentCounts(listItemInfo.getCommentCounts());
                                zmtItemProBean.setData(listItemInfo.getData());
                                zmtItemProBean.setRequestId(listItemInfo.getRequestId());
                                zmtItemProBean.setTags(listItemInfo.getTags());
                                zmtItemProBean.setViewCounts(listItemInfo.getViewCounts());

                                // 广告
                                if (listItemInfo.getType().equals("ad")) {
                                    ArrayList<String> winNoticeUrlList = listItemInfo.getZmtItemBean().getWinNoticeUrl();

                                    if (winNoticeUrlList != null) {
                                        for (int j = 0; j < winNoticeUrlList.size(); j++) {
                                            Log.d(TAG, "开始进行winNoticeUrl回调");
                                            // 广告获得竞价开始post
                                            String url = winNoticeUrlList.get(j);
                                            netPostWinNoticeUrl(url, listItemInfo.getRequestId(), listItemInfo.getZmtItemBean().getSearchKey() + ":" + listItemInfo.getZmtItemBean().getClickUrl());
                                        }
                                    }
                                }

                                list.add(zmtItemProBean);
                                zmtDataList.add(listItemInfo);
                            }
                            zmtItemAdapter.notifyDataSetChanged();
                        }

                        // Counts a list page view in ZMTLogDAO only when the response has items;
                        // an empty response shows a toast instead, with different text for a first
                        // page and a later page.
                        if (response != null && response.size() > 0) {
                            Log.d(TAG, "请求列表次数加一");
                            ZMTLogDAO zmtLogDAO = ZMTLogDAO.getInstance(getContext());
                            zmtLogDAO.setList_page_pv(zmtLogDAO.getList_page_pv() + 1);
                        } else {
                            if (page == 1)
                                Toast.makeText(getActivity(), "没有资讯", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), "没有更多资讯", Toast.LENGTH_SHORT).show();
                        }
                        // A page shorter than the requested size of ten is treated as the last
                        // one.
                        if (response.size() < 10) {
                            refresh.setCanLoadMore(false);
                        } else {
                            refresh.setCanLoadMore(true);
                        }
                        /***关闭刷新*/
                        if (refresh != null) {
                            refresh.RefreshComplete();
                            refresh.LoadMoreComplete();
                        }
                        // This later check overrides the one above: load-more also stays off while
                        // isFirst is true, so it is enabled only after a full page arrives outside
                        // the first load.
                        if (isFirst || response.size() < 10) {
                            refresh.setCanLoadMore(false);
                        } else {
                            refresh.setCanLoadMore(true);
                        }

                        // Saves at most the first 100 rows: with 250 rows held, size becomes 100
                        // and items 0 to 99 are written, the newest ones after a refresh.
                        ArrayList<ZMTDataListItemInfo> objList = new ArrayList<ZMTDataListItemInfo>();
                        int size = zmtDataList.size();
                        if (size > 100) {
                            size = 100;
                        }
                        for (int i = 0; i < size; i++) {
                            objList.add(zmtDataList.get(i));
                        }
                        // The cache key must match the one built in Refresh, or the cache check
                        // there would always find nothing.
                        String url = "http://feed.example/feeds/v1/data/list" + ids.get(0);
                        ZMTDataDAO.getInstance(getContext()).setObject(url, new Gson().toJson(objList, new TypeToken<ArrayList<ZMTDataListItemInfo>>() {
                        }.getType()));

                        /***第一次进入自动刷新(如果刷新时间到达)*/
                        ZMTUserDAO spEditor = ZMTUserDAO.getInstance(getActivity());
                        if (isFirst) {
                            /***到达刷新时间自动刷新*/
                            long oldTime = spEditor.getFreshTime();
                            // Seconds since the last successful fetch: if the stored time was 90
                            // 000 ms ago this gives 90, and with an interval of 60 an AutoRefresh
                            // follows.
                            long expiredTime = (System.currentTimeMillis() - oldTime) / 1000;

                            /***上次刷新过，才刷新数据*/
                            long Interval = spEditor.getRefreshInterval();
                            // A stored time of zero means there has never been a fetch, so no
                            // auto-refresh is forced on the very first run.
                            if (oldTime != 0 && expiredTime > Interval) {
                                refresh.AutoRefresh();
                            }
                        }
                        // Saving the time after the check means the check compares against the
                        // previous fetch, not the one that just finished.
                        spEditor.setFreshTime(System.currentTimeMillis());
                        isFirst = false;
                        if (linearLayoutManager != null) {
                            linearLayoutManager.setScrollEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private void initUI() {
        load.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
        refresh.setColorSchemeColors(Color.parseColor("#" + "000000"));
        zmt_loading_view.setLoadingColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getControlsColor()));
        // The adapter holds this same list instance, so the changes in getDate show up after
        // notifyDataSetChanged without passing data again.
        zmtItemAdapter = new ZMTItemAdapter(getActivity(), this.list);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(zmtItemAdapter);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(
                getActivity(), 0, CodeUtil.dip2px(getActivity(), 1),
                Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowSeperatorColor())));
        linearLayoutManager.setScrollEnabled(true);
        // 跳转至详情页
        zmtItemAdapter.setOnClickItem(new ZMTItemAdapter.onClickItem() {
            @Override
            public void onClick(final int p) {
                // A registered listener takes over every tap, ads included, and the built-in
                // navigation and page-view counting are skipped.
                if (getOnNewsMoveDetailListener() != null) {
                    getOnNewsMoveDetailListener().onMoveListener(list.get(p));
                } else {
                    if ("ad".equals(list.get(p).getType())) {
                        // 广告类
                        if (list.get(p).getZmtItemBean().getInteractionType() == 2) {
                            // app广告
                            AlertDialog.newBuilder(getActivity())
                                    .setTitle("APP广告提示")
                                    .setMessage("确定下载App吗？")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 广告点击统计
                                            ZMTLogDAO zmtLogDAO = ZMTLogDAO.getInstance(getContext());
                                            // The detail page-view counter is raised only when the
                                            // user confirms, not when the dialog is cancelled.
                                            zmtLogDAO.setDetail_page_pv(zmtLogDAO.getDetail_page_pv() + 1);
                                            DownloadUtil downloadUtil = new DownloadUtil(getActivity());
                                            downloadUtil.downloadAPK(
                                                    list.get(p).getZmtItemBean().getClickUrl());

                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            // 非app广告
                            ZMTLogDAO zmtLogDAO = ZMTLogDAO.getInstance(getContext());
                            zmtLogDAO.setDetail_page_pv(zmtLogDAO.getDetail_page_pv() + 1);

                            Intent intent = new Intent(getActivity(), ZMTDetailActivity.class);
                            // ZMTDetailActivity receives the row under the key "ZMTItemProBean";
                            // the cast requires ZMTItemProBean to be Serializable at run time.
                            intent.putExtra("ZMTItemProBean", (Serializable) list.get(p));
                            startActivity(intent);
                        }

                    } else {
                        // 资讯类
                        ZMTLogDAO zmtLogDAO = ZMTLogDAO.getInstance(getContext());
                        zmtLogDAO.setDetail_page_pv(zmtLogDAO.getDetail_page_pv() + 1);

                        Intent intent = new Intent(getActivity(), ZMTDetailActivity.class);
                        intent.putExtra("ZMTItemProBean", (Serializable) list.get(p));
                        startActivity(intent);
                    }
                }
            }
        });

        refresh.setAutoRefreshListener(new OnAutoRefreshListener() {
            @Override
            public void refresh() {
                // A pull-to-refresh always requests page 1, whose rows are put at the top in
                // getDate.
                page = 1;
                getDate();
            }
        });
        refresh.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                // The page is raised before the request so that getDate asks for the next page;
                // onFailure rolls it back.
                page++;
                getDate();
            }
        });
        // Load-more starts disabled and is enabled only by getDate after a full page.
        refresh.setCanLoadMore(false);


    }

    private void initView(View main) {
        mRecyclerView = (RecyclerView) main.findViewById(R.id.mRecyclerView);
        load = (LinearLayout) main.findViewById(R.id.load);

        refresh = (RefreshLayout) main.findViewById(R.id.refresh);
        zmtFeedsModel = new ZMTFeedsModelImpl();
        dbUtil = new DbUtil();
        zmt_loading_view = (ZMTLoadingView) main.findViewById(R.id.zmt_loading_view);
    }

    /**
     * Runs each report on the shared thread pool so that several win notices from one response can
     * go out in parallel and none block the UI thread.
     */
    private void netPostWinNoticeUrl(String url, String request_id, String key) {
        PostWinUrlTask postWinUrlTask = new PostWinUrlTask();
        postWinUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, request_id, key);
    }

    /***
     * 上报winurl
     */
    private class PostWinUrlTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Arguments arrive in the order url, request id, key, matching netPostWinNoticeUrl;
            // the outcome is ignored and the task always returns 0.
            zmtFeedsModel.netPostWinNoticeUrlOther(getContext(), strings[0], strings[1], strings[2], dbUtil, new ZMTNetResponseListener<Integer>() {
                @Override
                public void onSuccess(Integer response) {

                }

                @Override
                public void onFailure(int state, String text) {

                }
            });
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            try {
                // Drops posted callbacks that have not run yet, so that late network results do
                // not touch views or toast after the fragment is destroyed.
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(null);
            } catch (Exception e) {
            }
        }
    }
}
