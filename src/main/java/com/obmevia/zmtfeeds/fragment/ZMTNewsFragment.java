/*
 * Loads the news channel list over the network, builds one ZMTNewsItemFragment per channel and
 * shows them in a ViewPager with a tab strip, or with a plain title when there is only one
 * channel. If the request fails, it falls back to the list cached under the same key by the last
 * success, or shows a retry hint. The base class's init runs initView, then checkPermission,
 * getCatList and startTimer in that order; initView must run first because the later steps use its
 * views and zmtFeedsModel. A repeating Timer uploads pending action logs. onResume and onPause add
 * the page's stay time to ZMTLogDAO, and onDestroy uploads a general log and stops the timer and
 * handler.
 */
package com.obmevia.zmtfeeds.fragment;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import callback.ZMTFeedsCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmevia.zmtfeeds.R;
import com.obmevia.zmtfeeds.adapter.ZMTTableViewAdapter;
import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.listen.OnNewsMoveDetailListener;
import com.obmevia.zmtfeeds.model.ZMTCatListInfo;
import com.obmevia.zmtfeeds.model.ZMTCatListItemInfo;
import com.obmevia.zmtfeeds.model.ZMTDataDAO;
import com.obmevia.zmtfeeds.model.ZMTFeedsModel;
import com.obmevia.zmtfeeds.model.ZMTFeedsModelImpl;
import com.obmevia.zmtfeeds.model.ZMTLogDAO;
import com.obmevia.zmtfeeds.model.ZMTNetResponseListener;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;
import com.obmevia.zmtfeeds.permission.AndPermission;
import com.obmevia.zmtfeeds.permission.PermissionListener;
import com.obmevia.zmtfeeds.service.ZMTService;
import com.obmevia.zmtfeeds.util.DbUtil;
import com.obmevia.zmtfeeds.util.NoDoubleClickListener;
import com.obmevia.zmtfeeds.util.ThemUtil;
import com.obmevia.zmtfeeds.view.loading.ZMTLoadingHome;
import com.obmevia.zmtfeeds.view.tab.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 新闻频道主页面
 */
public class ZMTNewsFragment extends ZMTBaseFragment {

    /**
     * Static, so one callback is shared by every instance; setZMTFeedsCallback and newInstance
     * overwrite it for all of them. It is told of success after the pages are built and of failure
     * when the request or page building fails.
     */
    private static ZMTFeedsCallback zmtFeedsCallback;
    private PagerSlidingTabStrip tabs;
    private View divider;
    private ViewPager ZMT_viewPager;
    private LinearLayout zmt_date_layout;
    private LinearLayout zmt_ui_layout;
    private ImageView zmt_hint_imageView;
    private TextView zmt_hint_textView;
    private TextView zmt_sing_title_textView;
    private ZMTLoadingHome loading;
    /**
     * Static, so setStyle on any instance changes the value seen by all of them.
     */
    public static int style;
    private Object mExtraData;

    private OnNewsMoveDetailListener onNewsMoveDetailListener;

    /**
     * Parallel lists: index i holds channel i's page here, its name in ListZMTBaseName and its id
     * in catIds. setData clears and refills all three together.
     */
    private ArrayList<ZMTBaseFragment> listZMTBaseFragment = new ArrayList<>();
    private ArrayList<String> ListZMTBaseName = new ArrayList<>();
    ArrayList<String> catIds = new ArrayList<>();
    private ZMTFeedsModel zmtFeedsModel;

    private String TAG = "ZMTNewsFragment";

    private boolean isCheckUserStatePermission = false;//是否检查过使用情况权限

    /**
     * Bound to the looper of the thread that constructs the fragment; network callbacks and timer
     * ticks post onto it before touching views or starting uploads.
     */
    private Handler handler = new Handler();

    private Timer timer;// 计时器
    private MyTimerTask mTimerTask;//任务

    /**
     * Buffer filled on the timer thread and then read by the runnable the timer posts to the
     * handler; each tick with pending logs clears and refills it.
     */
    private ArrayList<ActionsEntity> actionsWaiteEntities = new ArrayList<>();

    /**
     * Seconds since the epoch, taken in onResume and subtracted in onPause.
     */
    private long startTime;//本次展示开始时间

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setContentView(inflater,R.layout.fragment_zmt_news);
        // lazyLoad is triggered here only when both base-class flags are false.
        if ((!isViewShown)&&!isBuild) {
            lazyLoad();
        }
        return main;
    }

    private void changeThem() {
        // With exactly one channel the tab strip is hidden and a single title is shown, and
        // tapping the title scrolls that channel's list to the top. Theme colours are stored as
        // hex digits without '#', so "FFFFFF" becomes "#FFFFFF". A malformed value makes
        // Color.parseColor throw, and setData's catch reports that through getAdFail.
        if (listZMTBaseFragment.size() == 1){
            zmt_sing_title_textView.setText(ListZMTBaseName.get(0));
            zmt_sing_title_textView.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.GONE);
            zmt_sing_title_textView.setBackgroundColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelBGColor()));
            zmt_sing_title_textView.setTextColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelNameSelectedColor()));
            zmt_sing_title_textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the page is not a ZMTNewsItemFragment, the cast fails and the tap does
                    // nothing.
                    try{
                        ((ZMTNewsItemFragment) listZMTBaseFragment.get(0)).gotoTop();
                    } catch (Exception e){

                    }
                }
            });
        } else {
            zmt_sing_title_textView.setVisibility(View.GONE);
            tabs.setVisibility(View.VISIBLE);
            tabs.setBackgroundColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelBGColor()));
            // The alpha byte is 00, so tab backgrounds are fully transparent and the strip's own
            // background colour shows through.
            tabs.setTabBackground(Color.parseColor("#00000000"));
            tabs.setTabTextColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelNameCommonColor()));
            tabs.setSelectedTabTextColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelNameSelectedColor()));
            tabs.setUnderlineColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelBGColor()));
            tabs.setIndicatorColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getChannelBarSepratorColor()));
        }
        // The divider is themed in both layouts.
        divider.setBackgroundColor(Color.parseColor("#"+ThemUtil.getInstance().getThemBean().getRowSeperatorColor()));
    }

    private void getCatList() {
        // The response arrives asynchronously, so both outcomes are posted to the handler before
        // views are changed.
        zmtFeedsModel.netCatList(getActivity(), new ZMTNetResponseListener<ZMTCatListInfo>() {

            @Override
            public void onSuccess(final ZMTCatListInfo data) {
                // UI回调是异步的，需要在UI线程操作
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pages are rebuilt before the list is cached. setData catches its own
                        // exceptions, so the cache write still runs when page building fails.
                        setData(data.getItems());
                        ZMTDataDAO.getInstance(getActivity()).setObject("http://feed.news.example/zmtfeeds/v1/cat/list", new Gson().toJson(data.getItems(),
                                new TypeToken<ArrayList<ZMTCatListItemInfo>>() {
                                }.getType()));
                    }
                });
            }

            @Override
            public void onFailure(int code, final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 获取广告回调失败
                        if (zmtFeedsCallback != null) {
                            // Failure is reported even when the cached list below then builds the
                            // pages, and in that case setData also calls getAdSuccess.
                            zmtFeedsCallback.getAdFail(error);
                        }
                        // 读取缓存的频道列表
                        String json = ZMTDataDAO.getInstance(getActivity()).getObject("http://feed.news.example/zmtfeeds/v1/cat/list");
                        // Gson returns null for a null string, so a missing cache entry leads into
                        // the hint branch rather than throwing.
                        ArrayList<ZMTCatListItemInfo> zmtBannerFeedsItemInfoList = new Gson().fromJson(json, new TypeToken<ArrayList<ZMTCatListItemInfo>>() {
                        }.getType());
                        // With no cached channels, the retry hint replaces the pager; the click
                        // listener set in initView calls getCatList again when it is tapped.
                        if (zmtBannerFeedsItemInfoList == null || zmtBannerFeedsItemInfoList.size() == 0) {
                            //  列表为空，显示提示界面，点击重新获取
                            zmt_date_layout.setVisibility(View.VISIBLE);
                            zmt_hint_imageView.setImageResource(R.mipmap.wifi);
                            zmt_hint_textView.setText("网络开小差啦，点击屏幕刷新");
                            zmt_ui_layout.setVisibility(View.GONE);
                        } else {
                            setData(zmtBannerFeedsItemInfoList);
                        }
                        // The error toast is shown whether or not the cache supplied channels.
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    private void initUI() {
        changeThem();
        // A new adapter is built over the same list objects each time setData refills them.
        ZMTTableViewAdapter fragmentStatePagerAdapter = new ZMTTableViewAdapter(getChildFragmentManager(), listZMTBaseFragment, ListZMTBaseName);
        ZMT_viewPager.setAdapter(fragmentStatePagerAdapter);
        tabs.setViewPager(ZMT_viewPager);
        tabs.setOnPageChangeListener(onPageChangeListener);
        // position_id indexes listZMTBaseFragment, so a double tap on a tab scrolls that channel's
        // page to the top.
        tabs.setOnDoubleClickListener(new PagerSlidingTabStrip.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(int position_id) {
                ((ZMTNewsItemFragment) listZMTBaseFragment.get(position_id)).gotoTop();
            }
        });
        // Selecting a tab refreshes its page through onPageSelected. The first page is refreshed
        // here after 100 ms, but only if the pager is still on page 0 then; with no channels
        // nothing is scheduled.
        if (listZMTBaseFragment.size() > 0) {
            ZMT_viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ZMT_viewPager.getCurrentItem() == 0){
                        ((ZMTNewsItemFragment) listZMTBaseFragment.get(0)).Refresh();
                    }
                }
            }, 100);
        }
    }

    /**
     * Registered on the tab strip in initUI; each time a page becomes selected, its channel list
     * is refreshed.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            ((ZMTNewsItemFragment) listZMTBaseFragment.get(position)).Refresh();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void init() {
        initView(main);
        checkPermission();
        getCatList();
        startTimer();
    }

    private void initView(View mainView) {
        divider = mainView.findViewById(R.id.divider);
        tabs = (PagerSlidingTabStrip) mainView.findViewById(R.id.tabs);
        ZMT_viewPager = (ViewPager) mainView.findViewById(R.id.ZMT_viewPager);
        zmt_date_layout = (LinearLayout) mainView.findViewById(R.id.zmt_date_layout);
        zmt_ui_layout = (LinearLayout) mainView.findViewById(R.id.zmt_ui_layout);
        zmt_hint_imageView = (ImageView) mainView.findViewById(R.id.zmt_hint_imageView);
        zmt_hint_textView = (TextView) mainView.findViewById(R.id.zmt_hint_textView);
        zmt_sing_title_textView = (TextView) mainView.findViewById(R.id.zmt_sing_title_textView);

        zmt_date_layout.setVisibility(View.GONE);
        zmt_ui_layout.setVisibility(View.VISIBLE);
        zmtFeedsModel = new ZMTFeedsModelImpl();

        // Tapping the retry hint requests the channel list again.
        zmt_date_layout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                getCatList();
            }
        });
    }

    /**
     * The Timer is created once and reused. A TimerTask cannot be scheduled twice, so any previous
     * task is cancelled and a fresh one is made before each schedule call.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();  // 将原任务从队列中移除
            }
            mTimerTask = new MyTimerTask();  //新建一个任务
            // The stored interval is in seconds and is used as both the first delay and the
            // period, e.g. 30 gives 30000 ms. Timer.schedule throws IllegalArgumentException if
            // the result is negative, or if the period is zero.
            int timer = ZMTUserDAO.getInstance(getContext()).getUploadTimer();//获取上传日志间隔时间
            timer = timer * 1000;

            // this.timer is needed because the local int named timer shadows the field.
            this.timer.schedule(mTimerTask, timer, timer);
        }
    }

    /**
     * Requests location, storage and phone-state permissions under request code 200. Granting does
     * nothing more; a denial shows a dialog whose positive button opens this app's details page in
     * system settings.
     */
    private void checkPermission() {
        AndPermission.with(getActivity())
                .requestCode(200)
                .permission(
                        Manifest.permission.ACCESS_FINE_LOCATION, //定位
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,//数据
                        Manifest.permission.READ_PHONE_STATE//电话
                )
                .callback(new PermissionListener() {

                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // Failure.
                        if (requestCode == 200) {
                            String tips = "请前往 【权限】 将 【位置和存储以及电话】 的权限开关打开，以保证修复可以正常进行。";
                            showAlertDialog(tips, "取消", "手动授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                })
                .start();
    }

    /**
     * Reads the app-op mode for usage-stats access for this app's uid and package. If it is not
     * MODE_ALLOWED, a dialog offers the usage-access settings screen and sets
     * isCheckUserStatePermission when the user goes there. Otherwise, and on releases before
     * KitKat, it continues to the runtime permission request.
     */
    private void checkUserStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getActivity().getPackageName());
            boolean granted = mode == AppOpsManager.MODE_ALLOWED;
            if (!granted) {

                String tips = "请前往 【有权查看使用情况的应用】 将权限开关打开";
                showAlertDialog(tips, "取消", "手动授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isCheckUserStatePermission = true;
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                });
            } else {
                checkPermission();
            }
        } else {
            checkPermission();
        }
    }

    /**
     * The right label is the positive button and runs the listener; the left label is the negative
     * button, whose null listener only closes the dialog.
     */
    private void showAlertDialog(String tips, String left, String right, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
        normalDialog.setTitle("系统提示");
        normalDialog.setMessage(tips);
        normalDialog.setPositiveButton(right, listener);
        normalDialog.setNegativeButton(left, null);
        normalDialog.show();
    }

    /**
     * The callback is stored in the static field, while the extra data belongs to this instance
     * only.
     */
    public static ZMTNewsFragment newInstance(ZMTFeedsCallback callback, Object extraData) {
        ZMTNewsFragment zmtNewsFragment = new ZMTNewsFragment();
        zmtNewsFragment.setZMTFeedsCallback(callback);
        zmtNewsFragment.setExtraData(extraData);
        return zmtNewsFragment;
    }

    /**
     * Rebuilds all pages from dataList. Any exception thrown while building, such as a null name
     * or a malformed theme colour, is reported through getAdFail instead of crashing. The detail
     * listener is copied into each page as it is created, so it must be set before this runs to
     * reach those pages.
     */
    private void setData(final ArrayList<ZMTCatListItemInfo> dataList) {
        Log.i(TAG, "获取字典列表成功");

        zmt_date_layout.setVisibility(View.GONE);
        zmt_ui_layout.setVisibility(View.VISIBLE);

        try {
            catIds.clear();
            ListZMTBaseName.clear();
            listZMTBaseFragment.clear();
            for (ZMTCatListItemInfo item : dataList) {
                // Only the exact CRLF pair is removed, e.g. "Sports\r\n" becomes "Sports".
                ListZMTBaseName.add(item.getName().replace("\r\n", ""));
                catIds.add(item.getId());
                ZMTNewsItemFragment zmtNewsItemFragment = ZMTNewsItemFragment.newInstance(item);
                if (getOnNewsMoveDetailListener() != null) {
                    zmtNewsItemFragment.setOnNewsMoveDetailListener(getOnNewsMoveDetailListener());
                }
                listZMTBaseFragment.add(zmtNewsItemFragment);
            }
            initUI();
            if (zmtFeedsCallback!=null){
                // 获取广告回调是否成功
                zmtFeedsCallback.getAdSuccess();
            }
        } catch (Exception e) {
            if (zmtFeedsCallback!=null){
                // 添加资源失败
                zmtFeedsCallback.getAdFail(e.toString());
            }
        }

    }

    /**
     * 获取跳转至新闻详情回调类
     */
    public OnNewsMoveDetailListener getOnNewsMoveDetailListener() {
        // Pages built earlier keep the listener they were given; setting a new one affects only
        // pages built by a later setData.
        return onNewsMoveDetailListener;
    }

    /**
     * 设置跳转至新闻详情回调类
     */
    public void setOnNewsMoveDetailListener(OnNewsMoveDetailListener onNewsMoveDetailListener) {
        this.onNewsMoveDetailListener = onNewsMoveDetailListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "开始上传新闻日志");
        // The general log upload starts as the fragment is destroyed, and its result is ignored
        // either way.
        zmtFeedsModel.netGeneralLogReturn(getContext(), new ZMTNetResponseListener<String>() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFailure(int code, String error) {

            }
        });
        // The task and the Timer are both cancelled and the fields nulled, so no further log
        // uploads fire after destroy.
        if (timer!=null){
            if (mTimerTask != null) {
                mTimerTask.cancel();  // 将原任务从队列中移除
            }
            timer.cancel();
            timer = null;
            mTimerTask = null;
        }
        if (handler!=null){
            try {
                // A null token removes every pending runnable and message, so queued UI posts from
                // network callbacks or timer ticks do not run after destroy.
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(null);
            } catch (Exception e){
            }
        }
    }

    /**
     * 设置回调类
     */
    public void setZMTFeedsCallback(ZMTFeedsCallback zmtFeedsCallback) {
        // Assigns the static field, so the last call from any instance wins.
        this.zmtFeedsCallback = zmtFeedsCallback;
    }

    private void setExtraData(Object mExtraData) {
        this.mExtraData = mExtraData;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Runs on the Timer's background thread. It reads the pending action logs from DbUtil and
     * copies them into the shared buffer. It then posts the upload to the handler's thread, and
     * the upload's result is ignored. A tick with a null or empty list does nothing.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "开始执行回传广告日志");
            ArrayList<ActionsEntity> actionsWaiteList = null;
            DbUtil dbutils = new DbUtil();
            actionsWaiteList = dbutils.sendLog(getContext());//获取待上传的日志
            Log.d(TAG, "等待上传的日志 actionsWaiteList = " + actionsWaiteList);
            if (actionsWaiteList != null && actionsWaiteList.size() > 0) {
                Log.d(TAG, "等待上传的日志 actionsWaiteList 的长度 = " + actionsWaiteList.size());
                Log.d(TAG, "等待上传的日志 actionsWaiteList size = " + actionsWaiteList.size());
                actionsWaiteEntities.clear();
                actionsWaiteEntities.addAll(actionsWaiteList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ZMTNetResponseListener<String> netLogReturnCallBack = new ZMTNetResponseListener<String>() {
                            @Override
                            public void onSuccess(String data) {
                            }

                            @Override
                            public void onFailure(int error, String message) {
                            }
                        };
                        new ZMTFeedsModelImpl().netLogReturn(getContext(), actionsWaiteEntities, netLogReturnCallBack);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "结束本次列表页停留时间计时");
        // Stay time in whole seconds added to the stored total, e.g. resumed at 1000 s and paused
        // at 1045 s adds 45.
        long timeHeap = System.currentTimeMillis() / 1000 - startTime;
        ZMTLogDAO zmtLogDAO = ZMTLogDAO.getInstance(getContext());
        zmtLogDAO.setList_page_stay(zmtLogDAO.getList_page_stay() + timeHeap);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "开始本次列表页停留时间计时");
        startTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Stops ZMTService with an explicit intent built from the hosting activity.
     */
    private void stopZMTService() {
        Intent mZMTServiceIntent = new Intent(getActivity(), ZMTService.class);
        getActivity().stopService(mZMTServiceIntent);
    }
}
