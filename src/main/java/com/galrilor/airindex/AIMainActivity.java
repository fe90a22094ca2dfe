/*
 * Hosts the main screen. It swaps home, map and rank fragments in one container and drives a
 * navigation drawer, pollutant tabs and a share button. Creation sets up the car-link device, a
 * splash ad, analytics, a location lookup, the app-wide user and a serial-number login; the login
 * result decides whether the banner ad is shown or removed. The activity keeps one refresh message
 * queued ten minutes ahead on its handler, and registers a receiver for update, unlock, login,
 * logout and car-mode actions. Shared state lives partly in the App singleton (user, place, city
 * data, ad-free flag) and partly in flags such as firstFocus, splashPending and paused that gate
 * one-time and lifecycle-dependent steps. onDestroy reverses the registrations and resets the
 * App's place and city data.
 */
package com.galrilor.airindex;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.AdView;
import cn.domob.android.ads.RTSplashAd;
import cn.domob.android.ads.RTSplashAdListener;
import cn.domob.android.ads.ShareInfo;
import cn.domob.android.ads.SplashAd;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatHelper;

import com.autonavi.cvc.hud.apps.App2DAMes;
import com.autonavi.cvc.hud.apps.DAStatus;
import com.autonavi.cvc.hud.apps.inputEvent.InputEvent_inject;
import app.api.UnlockResponse;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.model.CityData;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.FIInterstitialAd;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.data.AppDataStore;
import app.db.Preferences;
import app.image.ImageLoader;
import android.os.AsyncTask;
import app.util2.DeviceIdProvider;
import com.galrilor.airindex.basics.LoadingDialog;
import com.galrilor.airindex.util.LocationHelper;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FIAboutActivity;
import com.galrilor.airindex.activity.FIInterstitialAdActivity;
import com.galrilor.airindex.activity.FIUserActivity;
import app.util2.Log2;
import com.galrilor.airindex.util.ShareManager;
import app.util2.ViewUtils;
import com.galrilor.airindex.util.WeChatShareHandler;
import com.galrilor.airindex.views.AIHomeFragment;
import com.galrilor.airindex.views.AIMapFragment;
import com.galrilor.airindex.views.AIRankFragment;
import com.galrilor.airindex.views.BaseFragment;
import com.galrilor.airindex.views.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements OnClickListener itself, so the fab and the drawer's account header share one onClick,
 * and every tap passes through isClickAllowed first.
 */
public class AIMainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Serves both as the log tag and as the page name given to the analytics page start and end
     * calls in onResume and onPause.
     */
    private final String tag = "MainActivity";
    // 退出按钮重复判断间隔时间
    private final int exitIntervalMillis = 2000;

    /**
     * App-wide data singleton; it supplies the stored user in onCreate and the splash poster in
     * showSplash.
     */
    private AppDataStore appDataStore;
    /**
     * Application singleton that holds the state shared here: the user, the current place, city
     * data, the typeface and the ad-free flag.
     */
    App app;
    private FrameLayout decorView;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private AppBarLayout appBarLayout;
    public Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private TabLayout tabLayout;
    AIHomeFragment homeFragment; // 首页页面
    private TextView nickNameView;
    private TextView appNameView;
    private TextView companyView;
    // 展示广告的View
    private FrameLayout adsLayout;
    /**
     * Root view that captureScreen draws from, and the parent from which removeBannerAd detaches
     * the ads container.
     */
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton fab;
    private LinearLayout accountLayout;
    private ImageView avatarView;
    // 当前展示的Fragment
    private BaseFragment currentFragment;
    private String currentFragmentTag;
    /**
     * 是否第一次获取焦点
     */
    private boolean firstFocus = true;
    /**
     * Starts true and is flipped once by clearWindowBackground. After that the window background
     * stays transparent, however many splash callbacks or first-focus calls reach it.
     */
    private boolean windowBackgroundPending = true;
    // Domob 开屏广告
    private RTSplashAd splashAd;
    // 序列号登录任务
    private SplashLoadTask loginTask;
    // 分享结果信息
    private final int shareResultMessage = 2;
    // 当前location
    private LocationHelper locationHelper;
    // 首页固定刷新
    private final int refreshMessage = 3;
    /**
     * Receives refreshMessage ten minutes after each scheduleRefresh, and the share results posted
     * by ShareListener with arg1 set to 0, 1 or -2. onDestroy sets it to null after removing
     * pending refresh messages.
     */
    private Handler handler = new MainHandler(this);
    private BroadcastReceiver actionReceiver = new MainReceiver(this);
    /**
     * Package-visible so it can be set outside this class; onLocationReady only proceeds when this
     * flag and locationReady are both true.
     */
    boolean mainReady = false;
    private boolean locationReady = false;
    /**
     * Cleared only when showSplash finds a stored poster, so the interstitial is attempted at most
     * once per activity instance.
     */
    private boolean splashPending = true;
    /**
     * Only showLoading synchronizes on this object, guarding the lazy creation of loadingDialog.
     */
    private final Object locationLock = new Object();
    private LoadingDialog loadingDialog;
    private ShareManager shareManager;
    /**
     * These are activity request codes. AISettingActivity is opened with 1, so a non-cancelled
     * result from it finishes this activity. shareRequestCode has the same value 2 as
     * shareResultMessage, but one is a request code and the other a Handler message code, so they
     * never meet.
     */
    private final int finishRequestCode = 1;
    private final int shareRequestCode = 2;
    /**
     * 当前用户
     */
    AccountBean user;
    /**
     * 设备序号
     */
    private String serialNumber;
    // Domob 提供的banner广告条
    AdView bannerAd;

    /**
     * 当前地址列表
     */
    private ArrayList placeList;
    /**
     * 当前设备列表
     */
    private ArrayList deviceList;

    // 中控DA
    private InputEvent_inject inputEventInjector;
    private App2DAMes appMessenger;
    /**
     * Set in onResume and onPause. While it is true, handleActionCode ignores car-mode codes; on
     * the next resume, onResume derives the orientation from the connection state again.
     */
    private boolean paused;

    private boolean isCarConnected()
    {
        // Counts as connected only when DAStatus reports exactly 1; every other value, including
        // 0, is treated as disconnected.
        return 1 == DAStatus.getInstance().getCarConnection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // decorView must be assigned before initAnalytics, because showSplashAd hands it to the
        // splash ad. initAnalytics runs before super.onCreate, so device setup, the orientation
        // request and the splash attachment all happen ahead of the framework's creation steps.
        app = App.getInstance();
        decorView = (FrameLayout)getWindow().getDecorView();
        // 设置统计信息
        initAnalytics();
        super.onCreate(savedInstanceState);
        // 设置App数据储存器
        appDataStore = AppDataStore.getInstance(getApplicationContext());
        // 获取当前用户账号
        user = appDataStore.getUser();
        // 将User存入全局变量
        app.setIndexConfig(user);
        // 初始化Location
        initLocation();
        // initLocation runs before initViews. When a place is already cached, locationReady is
        // therefore true before the home fragment exists, and the home load still waits for
        // mainReady.
        initViews();
        // 注册广播
        registerActionReceiver();
        // 设置分享工具
        shareManager = ShareManager.getInstance();
        // The manager is a singleton; onDestroy releases it with the same application context.
        shareManager.init(getApplicationContext());
        // 序列号
        loadSerialNumber();
        // 定时刷新
        scheduleRefresh();
        TrackerService.trackAppWake(getApplicationContext());
    }

    /**
     * Besides analytics, this initialises the car-link device and picks the launch presentation.
     * With a car connected the activity is forced to landscape and no splash ad is shown;
     * otherwise showSplashAd may overlay the decor view.
     */
    private void initAnalytics()
    {
        // 初始化设备
        initDevice();
        // 车机模式横屏，否则显示开机画面广告
        if(isCarConnected())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            showSplashAd();

        // 禁用默认的activity页面统计方式,这样将不会再自动统计Activity。
        MobclickAgent.openActivityDurationTrack(false);
        // The automatic update check is switched off through the config flag, and an update
        // request is then issued explicitly.
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.update(getApplicationContext());
        // 更新在线参数
        MobclickAgent.updateOnlineConfig(getApplicationContext());

        // 获取在线参数
        String nikeValue = MobclickAgent.getConfigParams(getApplicationContext(), "campaignNikeEnabled");
        String dysonValue = MobclickAgent.getConfigParams(getApplicationContext(), "campaignDysonEnabled");
        // 设置推广活动
        App.nikeCampaignEnabled = ViewUtils.parseBoolean(nikeValue);
        // Online config values arrive as strings and become the App-wide campaign flags through
        // ViewUtils.parseBoolean.
        App.dysonCampaignEnabled = ViewUtils.parseBoolean(dysonValue);
    }

    /**
     * The full-screen splash ad appears only while no serial number is stored. A stored serial
     * also makes the app ad-free in loadSerialNumber, so the two checks agree.
     */
    private void showSplashAd()
    {
        // 仅当序列号为空时,才展示开机画面广告
        if (TextUtils.isEmpty(Preferences.getInstance().getSn())) {
            // 创建开屏Ad对象
            splashAd = new RTSplashAd(this, "YOUR_DOMOB_PUBLISHER_ID"//
                    , "YOUR_DOMOB_SPLASH_PLACEMENT_ID" //
                    ,SplashAd.SplashMode.SplashModeFullScreen);
            // 设置开屏Ad事件监听器
            splashAd.setRTSplashAdListener(new SplashAdListener());
            // The ad goes onto the decor view rather than the content view, so it covers the whole
            // window including the toolbar. SplashAdListener then clears the window background and
            // the loading dialog around it.
            splashAd.splash(this, decorView);
        }
    }

    private void clearWindowBackground()
    {
        if(windowBackgroundPending)
        {
            windowBackgroundPending = false;
            // windowBackground Should only be used at splash page.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Reached on the first window focus and again when the splash ad is dismissed. The loading
     * dialog appears only while the App holds no city data, so cached data skips it.
     */
    private void onWindowReady()
    {
        clearWindowBackground();
        // Show loading page while no cache data.
        if(app.getCityData() == null)
        {
            showLoading();
        }
    }

    /**
     * Runs on each refresh tick. If auto refresh is enabled and the screen is interactive and not
     * behind the keyguard, it asks FIService for the latest data. It then re-arms the ten-minute
     * timer in every case, even when the setting is off.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void autoRefreshAQIDate()
    {
        Log2.logDebug(tag, "DEBUG-REFRESH-autoRefreshAQIDate()");

        if(Preferences.getInstance().isAutoRefresh())
        {
            // 屏幕可见且未锁屏时进行刷新操作
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isScreenOn is deprecated from API 20 (KITKAT_WATCH), where isInteractive takes over,
            // so the branch uses the call the running platform provides.
            boolean isScreenOn;
            //检查屏幕是否开启
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                //noinspection deprecation
                isScreenOn = powerManager.isScreenOn();
            } else {
                isScreenOn = powerManager.isInteractive();
            }
            //检查锁屏是否开启
            KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            // inKeyguardRestrictedInputMode is true while the lock screen is up, so a screen that
            // is on but locked does not trigger a refresh.
            boolean isKeyguardOn = keyguardManager.inKeyguardRestrictedInputMode();

            String format = "DEBUG-REFRESH-autoRefreshAQIDate(%s , %s)";
            Log2.logDebug(tag, String.format(format, isScreenOn, isKeyguardOn));

            if(isScreenOn && !isKeyguardOn)
                FIService.refreshLatest(getApplicationContext());
        }
        // 重设定时固定为10分钟
        scheduleRefresh();
    }

    /**
     * The hasMessages check keeps at most one refreshMessage pending, even though onCreate and
     * autoRefreshAQIDate both call this; 600000 ms is ten minutes. When called while the handler
     * is delivering that message, the message is no longer queued, so a fresh one is posted.
     */
    private void scheduleRefresh()
    {
        if(!handler.hasMessages(refreshMessage))
            handler.sendEmptyMessageDelayed(refreshMessage, 600000);
    }

    /**
     * 初始化设备，
     * 接入中控交互
     */
    private void initDevice()
    {
        // InputEvent初使化
        initInputEvent();
        // 初使化DAStatus
        DAStatus.getInstance().init(getApplicationContext());
        // 初使化
        initAppMessenger();
    }

    /**
     * 中控transfer交互初使化
     */
    private void initInputEvent()
    {
        // 初使化Event Injector
        inputEventInjector = InputEvent_inject.getInstance();
        // The injector is initialised with the application context before being enabled;
        // releaseExternals disables it in onDestroy.
        inputEventInjector.InputEventInit(getApplicationContext());
        // 启用Injector
        inputEventInjector.Input_event_ctrl(true);
    }

    /**
     * 中控config交互DA
     */
    private void initAppMessenger()
    {
        // app to da messenger
        appMessenger = App2DAMes.getInstance();
        // The messenger is initialised with this activity and reset to null in releaseExternals.
        // appStart announces the package with the version code and name as strings; appQuit on
        // destroy is its counterpart.
        appMessenger.init(this);
        String versionCode = String.valueOf(ViewUtils.getVersionCode());
        String versionName = ViewUtils.getVersionName();
        // 主动通知中控config，注册消息
        appMessenger.appStart("com.galrilor.airindex", versionCode, versionName);
    }

    private void initViews()
    {
        // Views must be inflated and found before initTabs, showHomeFragment and
        // refreshDrawerHeader run, since all three touch them. Showing home here guarantees
        // homeFragment is non-null before switchFragment can be reached.
        setContentView(R.layout.main_layout);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.main_coordinator_id);
        fab = (FloatingActionButton)findViewById(R.id.main_fab_id);
        fab.setOnClickListener(this);

        adsLayout = (FrameLayout)findViewById(R.id.home_adsLayout_id);
        navigationView = (NavigationView)findViewById(R.id.main_navigation_id);
        // 初使化菜单的点击事件
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener());
        // The drawer header views live in header 0 of the NavigationView rather than in the
        // activity layout, so they are looked up on that header.
        View navHeader = navigationView.getHeaderView(0);
        TextView version = (TextView)navHeader.findViewById(R.id.mainNav_verView_id);
        appNameView = (TextView)navHeader.findViewById(R.id.mainNav_appName_id);
        companyView = (TextView)navHeader.findViewById(R.id.mainNav_company_id);
        appNameView.setTypeface(app.getTypeface());
        companyView.setTypeface(app.getTypeface());
        version.setText(String.format("Ver %s", ViewUtils.getVersionName()));
        accountLayout = (LinearLayout)navHeader.findViewById(R.id.mainNav_accountLayout_id);
        avatarView = (ImageView)navHeader.findViewById(R.id.mainNav_avatarView_id);
        nickNameView = (TextView)navHeader.findViewById(R.id.mainNav_nickName_id);
        accountLayout.setOnClickListener(this);

        drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_id);
        appBarLayout = (AppBarLayout)findViewById(R.id.main_appBar_id);
        toolbar = (Toolbar)findViewById(R.id.main_toolBar_id);
        // The toolbar becomes the support action bar before the drawer toggle is built;
        // onPostCreate later syncs the toggle's indicator with the drawer state.
        setSupportActionBar(toolbar);
        /**
         * 用于显示导航抽屉的监听器
         * 用于显示抽屉动画等
         */
        drawerToggle = new ActionBarDrawerToggle(this
                , drawerLayout, toolbar
                , R.string.app_name, R.string.app_name);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true); // 侧拉按钮是否可点击
        actionBar.setDisplayHomeAsUpEnabled(true); // 为侧拉按钮添加返回箭头

        initTabs();
        // 展示首页
        showHomeFragment();
        // 刷新抽屉菜单
        refreshDrawerHeader();
    }

    private void initTabs()
    {
        // Seven tabs are added in a fixed order. Index 0 is the AQI tab, selected on creation and
        // again by setTabSelectedListener, so reordering them changes what listeners see as
        // position 0.
        tabLayout = (TabLayout)findViewById(R.id.main_tabLayout_id);
        // 优先显示AQI tab
        tabLayout.addTab(tabLayout.newTab().setText(R.string.index_text), true);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pm25));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pm10));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.o3_text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.so2_text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.no2_text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.co_text));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // 同步状态
        drawerToggle.syncState();
    }

    /**
     * An open drawer consumes the press. Otherwise lastBackPressTime starts at 0, so the first
     * press always shows the hint. Example: a press at 10000 ms stores 10000; a second at 11500 ms
     * (difference 1500, not above 2000) exits, while one at 12500 ms (difference 2500) shows the
     * hint again and restarts the window.
     */
    @Override
    public void onBackPressed()
    {
        // 侧滑菜单展开时需要关闭菜单
        if(drawerLayout.isDrawerOpen(navigationView))
            drawerLayout.closeDrawer(navigationView);
        else if(System.currentTimeMillis() - lastBackPressTime > exitIntervalMillis)
        {
            lastBackPressTime = System.currentTimeMillis();
            // 提示用户需要在两秒内再次按下才能退出
            ToastHelper.show(R.string.double_back_exit_app, Toast.LENGTH_SHORT);
        }
        else
        {
            // The hint toast is cancelled so it does not linger once the activity closes.
            ToastHelper.cancel();
            super.onBackPressed();
        }
    }

    // 上次点击返回时间
    private long lastBackPressTime;

    // 注册的广播
    private void registerActionReceiver()
    {
        // The filter covers update success and failure, unlock, login, logout and the car-mode
        // code action; onDestroy unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        //最新空气质量更新失败
        intentFilter.addAction("com.galrilor.airindex.LATEST_FAIL");
        //最新空气质量更新成功
        intentFilter.addAction("com.galrilor.airindex.LATEST_UPDATE");
        intentFilter.addAction("com.galrilor.airindex.UNLOCK");
        intentFilter.addAction("com.galrilor.airindex.login");
        intentFilter.addAction("com.galrilor.airindex.logout");
        intentFilter.addAction("com.autonavi.cvc.da.code");
        registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * 位置获取完成且首页已经创建
     */
    final synchronized void onLocationReady()
    {
        // Synchronized on the activity because the two flags are set from different callbacks. The
        // home load is posted to the UI thread only once both are true, so whichever flag is set
        // last triggers it, and a call with either one false does nothing.
        if(locationReady && mainReady)
            runOnUiThread(new HomeLoadRunnable(this));
    }

    /**
     * 展示开机广告页
     */
    final void showSplash()
    {
        // Skipped when the app is ad-free or a poster was already handled. Today's formatted date
        // is stored before the launch, so the interstitial opens at most once per formatted day.
        // If the stored date already equals today, nothing is launched, but splashPending is still
        // cleared.
        if(splashPending && !app.isAdFree())
        {
            FIInterstitialAd poster = appDataStore.getSplashAd();
            if(poster != null)
            {
                splashPending = false;
                Preferences preferences = Preferences.getInstance();
                // 判断当日是否展示过开机页
                String lastShowDate = preferences.getLastSplashDate();
                String today = ViewUtils.formatDate(new Date(), 2);
                if(!TextUtils.equals(lastShowDate, today))
                {
                    preferences.setLastSplashDate(today);
                    Intent intent = new Intent(getApplicationContext(), FIInterstitialAdActivity.class);
                    intent.putExtra("object", poster);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 处理车机模式切换
     * @param action - The action code
     * @param intent - 从中读取切换码
     */
    void handleActionCode(String action, Intent intent)
    {
        // Codes are acted on only for the car-mode action and only while not paused. 1021 switches
        // to portrait and lets the screen sleep; 1020 switches to landscape and keeps it on. A
        // missing extra reads as 0 and, like any other code, changes nothing.
        if(action.equals("com.autonavi.cvc.da.code") && !paused)
        {
            int code = intent.getIntExtra("code", 0);
            if(code == 1021)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setKeepScreenOn(false);
            }
            else if(code == 1020)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setKeepScreenOn(true);
            }
        }
    }

    /**
     * 结束加载页
     */
    public void dismissLoading()
    {
        // Does nothing before showLoading has created the dialog; after that, the same instance is
        // reused.
        if(loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * 展示加载页
     */
    public void showLoading()
    {
        // 同步创建，避免重复创建对话框
        synchronized(locationLock)
        {
            if(loadingDialog == null)
                loadingDialog = new LoadingDialog();

            loadingDialog.show(this);
        }
    }

    @Override
    protected void onResume()
    {
        // On the first resume firstFocus is still true, so the orientation from initAnalytics is
        // left alone. On later resumes it follows the car connection: landscape when connected,
        // portrait otherwise. Keep-screen-on follows the connection on every resume.
        paused = false;
        boolean isConnected = isCarConnected();
        // 不是第1次获取焦点
        if(!firstFocus)
        {
            if(isConnected)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setKeepScreenOn(isConnected);
        // onPageStart here pairs with onPageEnd in onPause, and both use the same tag.
        super.onResume();
        // 友盟统计的页面统计方法
        MobclickAgent.onPageStart(tag);
        // 页面开始
        MobclickAgent.onResume(getApplicationContext());
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window; onDestroy passes false so the flag does
     * not outlive the activity.
     */
    private void setKeepScreenOn(boolean isConnected)
    {
        if(isConnected)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // 当主页第1次获取焦点
        if(hasFocus && firstFocus)
        {
            // Clearing firstFocus here also makes onResume re-evaluate the orientation on every
            // later resume.
            firstFocus = false;
            onWindowReady();
        }
    }

    @Override
    protected void onPause()
    {
        paused = true;
        super.onPause();
        // onPageEnd 在onPause 之前调用
        MobclickAgent.onPageEnd(tag);
        // 页面结束，用来保存统计数据
        MobclickAgent.onPause(getApplicationContext());
    }

    /**
     * Teardown order: pending refresh messages first, then the login task, location helper and
     * dialog, the car-link device, sharing and the receiver. The App's current place and city data
     * are reset to null, so the next instance starts with an empty cache and initLocation looks up
     * the location again.
     */
    @Override
    protected void onDestroy()
    {
        // 去掉更新的固定刷新消息
        handler.removeMessages(refreshMessage);
        handler.removeMessages(10);

        cancelLoginTask();
        // 停止定位
        if(locationHelper != null)
        {
            locationHelper.stop();
            locationHelper = null;
        }
        dismissLoading();
        // 释放中控等资源
        releaseExternals();
        // 释放分享
        shareManager.release(getApplicationContext());
        // 释放广播
        unregisterReceiver(actionReceiver);
        // 取消屏幕常亮
        setKeepScreenOn(false);
        // 释放城市,防止异步更新
        app.setCurrentPlace((PlaceBean)null);
        // 释放城市数据
        app.setCityData((CityData)null);
        fab.setOnClickListener(null);
        if(placeList != null)
            placeList.clear();

        if(deviceList != null)
            deviceList.clear();

        placeList = null;
        deviceList = null;
        // 释放Handler
        handler = null;
        super.onDestroy();
    }

    /**
     * 释放与外部的联系
     */
    private void releaseExternals()
    {
        // Reverses initInputEvent and initAppMessenger: the injector is disabled, the package is
        // announced as quitting, and the messenger's context is cleared.
        if(inputEventInjector != null)
            inputEventInjector.Input_event_ctrl(false);

        if(appMessenger != null)
        {
            // 主动通知中控config，删除注册消息
            appMessenger.appQuit("com.galrilor.airindex");
            appMessenger.init(null);
        }
    }

    /**
     * 判断时间范围是否超过800毫秒,
     * 如果超过,则判定当前点击事件有效
     */
    private long lastClickTime;
    /**
     * Synchronized check-and-set on lastClickTime: a click counts only if more than 800 ms have
     * passed since the last accepted one. Example: after an accepted tap at 5000 ms, a tap at 5600
     * ms (600) is dropped without moving the time, and one at 5801 ms (801) is accepted.
     */
    private synchronized boolean isClickAllowed()
    {
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastClickTime > 800)
        {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // 误操作点击
        if(!isClickAllowed())
            return;

        switch (v.getId())
        {
            // In car mode the share sheet is blocked with a toast. Otherwise it opens for a
            // result, which onActivityResult handles under shareRequestCode.
            case R.id.main_fab_id:
                // 车机模式中不允许弹出分享弹窗
                if(isCarConnected())
                {
                    ToastHelper.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
                    return;
                }

                Intent shareIntent = new Intent(this, ShareSheetActivity.class);
                startActivityForResult(shareIntent, shareRequestCode);
                break;
            case R.id.mainNav_accountLayout_id:
                // 关闭抽屉菜单
                drawerLayout.closeDrawers();
                // 启动个人中心页面
                startActivity(new Intent(getApplicationContext(), FIUserActivity.class));
                break;
        }
    }

    /**
     * A RESULT_CANCELED result returns early for every request code. Drawer pages other than
     * settings are started with request code -1, which Android treats as no result, so only
     * settings (1) and the share sheet (2) reach the checks below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode == RESULT_CANCELED)
            return;

        // 请求结束当前Activity
        if(finishRequestCode == requestCode)
            finish();

        // 分享页面的代码
        if(shareRequestCode == requestCode)
        {
            // The share sheet returns the chosen platform under sharePlatform. An empty name or no
            // current fragment skips sharing; otherwise the fragment supplies both the text and a
            // fresh screenshot.
            String sharePlatformName = intent.getStringExtra("sharePlatform");
            if(!TextUtils.isEmpty(sharePlatformName) && currentFragment != null)
                shareManager.share(this, sharePlatformName, currentFragment.getShareText(), currentFragment.saveScreenshot());
        }
    }

    // 展示首页
    private void showHomeFragment()
    {
        // The home fragment is never removed, only hidden by switchFragment. Going home removes
        // the map or rank fragment tracked by currentFragmentTag and shows the existing home
        // instance, or adds one under the AIHomeFragment tag when the manager has none, as on
        // first creation.
        if(homeFragment != null && currentFragment == homeFragment)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 当前Fragment存在
        if(!TextUtils.isEmpty(currentFragmentTag))
        {
            Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentTag);
            // 移除当前的Fragment
            if(fragment != null)
                transaction.remove(fragment);
            currentFragmentTag = null;
        }

        // The lookup goes by tag rather than by the field, so a fragment the manager restored on
        // its own is picked up and assigned to homeFragment.
        Fragment homeFragmentTemp = fragmentManager.findFragmentByTag("AIHomeFragment");
        if(homeFragmentTemp == null)
        {
            homeFragment = new AIHomeFragment();
            transaction.add(R.id.main_content_id, homeFragment, "AIHomeFragment");
        }
        else
        {
            homeFragment = (AIHomeFragment) homeFragmentTemp;
            transaction.show(homeFragmentTemp);
        }
        // commitAllowingStateLoss lets the switch go through even after state has been saved.
        // executePendingTransactions applies it at once, so currentFragment matches the screen
        // when this returns.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        currentFragment = homeFragment;
    }

    private void showMapFragment()
    {
        // A repeated tap on the page already shown is ignored; otherwise a new fragment instance
        // is created each time.
        if("AIMapFragment".equals(currentFragmentTag))
            return;

        switchFragment(new AIMapFragment(), "AIMapFragment");
    }

    private void showRankFragment()
    {
        if("AIRankFragment".equals(currentFragmentTag))
            return;

        switchFragment(new AIRankFragment(), "AIRankFragment");
    }

    /**
     * Removes whichever non-home fragment is tracked, hides the home fragment and adds the new one
     * to the same container. It relies on homeFragment being non-null, which initViews ensures; a
     * null argument does nothing.
     */
    private void switchFragment(BaseFragment fragment, String tag)
    {
        if(fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if(!TextUtils.isEmpty(currentFragmentTag))
            {
                Fragment fragmentTemp = fragmentManager.findFragmentByTag(currentFragmentTag);
                // 移除当前的Fragment
                if(fragmentTemp != null)
                    transaction.remove(fragmentTemp);
            }

            // 首页隐藏
            if(!homeFragment.isHidden())
                transaction.hide(homeFragment);

            transaction.add(R.id.main_content_id, fragment, tag);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            // Only non-home pages are tracked by tag. showHomeFragment clears currentFragmentTag,
            // and home is then recognised through currentFragment instead.
            currentFragmentTag = tag;
            currentFragment = fragment;
        }
    }

    /**
     * 使主页面的app bar展开
     */
    public void expandAppBar()
    {
        appBarLayout.setExpanded(true);
    }

    /**
     * 设置Tab的点击事件
     *
     * @param listener The OnTabSelectedListener
     */
    public void setTabSelectedListener(TabLayout.OnTabSelectedListener listener)
    {
        // The old listener is detached before tab 0 is selected, so it never hears that reset. The
        // new listener is attached afterwards and does not receive it either. The tab strip is
        // made visible first if it was hidden.
        if (tabLayout != null)
        {
            // 显示tab
            if (tabLayout.getVisibility() != View.VISIBLE)
                tabLayout.setVisibility(View.VISIBLE);

            // 选中第一个tab时不触发旧的监听
            tabLayout.setOnTabSelectedListener(null);
            tabLayout.getTabAt(0).select();
            // 绑定Tab点击事件
            tabLayout.setOnTabSelectedListener(listener);
        }
    }

    /**
     * 隐藏Tab
     */
    public void hideTabs()
    {
        if (tabLayout != null)
        {
            if (tabLayout.getVisibility() != View.GONE)
                tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The old drawing cache is destroyed first so a stale image is never returned. The bitmap
     * belongs to the layout's cache and is replaced on the next capture.
     */
    public Bitmap captureScreen()
    {
        coordinatorLayout.destroyDrawingCache();
        coordinatorLayout.setDrawingCacheEnabled(true);
        coordinatorLayout.buildDrawingCache();
        return coordinatorLayout.getDrawingCache();
    }

    /**
     * resId is a dimension resource, converted to pixels. Layout params are reapplied only when
     * the margin actually changes, so repeated calls do not relayout.
     */
    public void setFabBottomMargin(int resId)
    {
        if (fab != null)
        {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fab.getLayoutParams();
            Resources resources = getResources();
            int margin = resources.getDimensionPixelSize(resId);
            if (margin != params.bottomMargin)
            {
                params.bottomMargin = margin;
                fab.setLayoutParams(params);
            }
        }
    }

    public void setFabVisibility(int visibility)
    {
        if(fab != null && fab.getVisibility() != visibility)
            fab.setVisibility(visibility);
    }

    /**
     * 刷新抽屉头部
     */
    final void refreshDrawerHeader()
    {
        // Without a user, the header shows the sign-in prompt and the small default avatar. With a
        // user, it shows the nickname and loads the avatar over a placeholder.
        if (user == null)
        {
            avatarView.setImageResource(R.drawable.menu_avatar_s);
            nickNameView.setText(R.string.sign_in);
        }
        else
        {
            nickNameView.setText(user.nickName);
            // 用户头像
            ImageLoader.getInstance().displayWithPlaceholder(avatarView, user.avatarUrl, R.drawable.menu_avatar);
        }

        RelativeLayout.LayoutParams accountLayoutParams = (RelativeLayout.LayoutParams)accountLayout.getLayoutParams();
        ViewGroup.LayoutParams avatarParams = avatarView.getLayoutParams();
        Resources resources = getResources();
        // 重新调整抽屉头部的宽度和位置大小
        if (user == null)
        {
            // For the signed-out layout, addRule with 0 removes vertical centring, and a top
            // margin is added on API 21 and later; the app name and company stay visible. The
            // signed-in layout centres the block, uses the larger avatar size and hides both
            // texts.
            accountLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            avatarParams.width = resources.getDimensionPixelSize(R.dimen.avatar_size_small);
            avatarParams.height = avatarParams.width;

            // Android 5.0 及以上调整顶部间距
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                accountLayoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.dip_20);

            ViewUtils.setVisibility(appNameView, View.VISIBLE);
            ViewUtils.setVisibility(companyView, View.VISIBLE);
        }
        else
        {
            accountLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            avatarParams.width = resources.getDimensionPixelSize(R.dimen.dip_60);
            avatarParams.height = avatarParams.width;

            ViewUtils.setVisibility(appNameView, View.GONE);
            ViewUtils.setVisibility(companyView, View.GONE);
        }
    }

    /*** 序列号相关 ***/
    private void loadSerialNumber()
    {
        // 从应用内获取序列号
        serialNumber = Preferences.getInstance().getSn();
        // A stored serial makes the app ad-free at once, before login confirms it; a temporary
        // serial does not. With neither, the banner loads unless a car is connected. With either,
        // a login starts with the device id, and its result can still switch ads back on.
        String format = "DEBUG------- serialNumber = %s";
        Log2.logDebug(tag, String.format(format, serialNumber));

        if (TextUtils.isEmpty(serialNumber))
        {
            // 无序列号, 获取临时序列号
            serialNumber = Preferences.getInstance().getTempSerialNumber();
            String tempFormat = "DEBUG------- tempSerialNumber = %s";
            Log2.logDebug(tag, String.format(tempFormat, serialNumber));
        }
        else
        {
            app.setAdFree(true);
        }

        if(TextUtils.isEmpty(serialNumber))
        {
            // 非车机模式时加载广告
            if(!isCarConnected())
                loadBannerAd();
        }
        else
        {
            String android_id = new DeviceIdProvider().getDeviceId(getApplicationContext());
            // 使用获取的序列号登录
            startLogin(serialNumber, android_id);
        }
    }

    /**
     * 取消未完成的登录任务
     */
    private void cancelLoginTask()
    {
        // Only a task that is neither cancelled nor finished is interrupted and dropped;
        // onAccountLoaded also clears loginTask itself when it completes.
        if(loginTask != null && !loginTask.isCancelled()
                && loginTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    /**
     * 使用序列号登录
     *
     * @param serialNumber - 序列号
     * @param android_id 系统Id
     */
    private void startLogin(String serialNumber, String android_id)
    {
        // Always passes two values, which queryAccount reads as the serial and then the device id.
        loginTask = new SplashLoadTask();
        loginTask.execute(new String[]{serialNumber, android_id});
    }

    /**
     * 显示广告区域
     */
    public void showAds()
    {
        // showAds and hideAds do nothing once removeBannerAd has set adsLayout to null.
        if(adsLayout != null && adsLayout.getVisibility() != View.VISIBLE)
            adsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏广告区域
     */
    public void hideAds()
    {
        if(adsLayout != null && adsLayout.getVisibility() != View.GONE)
            adsLayout.setVisibility(View.GONE);
    }

    /**
     * 加载banner广告的view
     */
    private void loadBannerAd()
    {
        // The fab is raised above the banner, and the ad view is created once and kept in
        // bannerAd. It is added only while the container is empty, so repeated calls from
        // loadSerialNumber and onAccountLoaded do not stack views.
        if(adsLayout != null)
        {
            // 加载banner广告的时候，fab按钮显示在广告的上方
            setFabBottomMargin(R.dimen.fab_large_bottom);

            if(bannerAd == null)
            {
                // The ad's event listener is a WeChatShareListener, so share requests raised by
                // the ad are handled in onWeChatShare.
                bannerAd = new AdView(this, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_BANNER_PLACEMENT_ID", true);
                // 设置广告尺寸
                bannerAd.setAdSize("320x50");
                // 设置广告事件监听器
                bannerAd.setAdEventListener(new WeChatShareListener());
            }
            // 避免重复添加
            if(adsLayout.getChildCount() < 1)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                // 广告置中
                params.gravity = Gravity.CENTER;
                adsLayout.addView(bannerAd, params);
                adsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 序列号有效时,移除广告
     */
    final void removeBannerAd()
    {
        // Detaches the banner from its container and the container from the coordinator, then
        // nulls both fields. After that, loadBannerAd, showAds, hideAds and the orientation
        // handling all skip, since each checks these fields. Without a loaded banner nothing
        // happens.
        if(adsLayout != null && bannerAd != null)
        {
            if(bannerAd.getVisibility() != View.GONE)
                bannerAd.setVisibility(View.GONE);
            adsLayout.setVisibility(View.GONE);
            adsLayout.removeViewInLayout(bannerAd);
            coordinatorLayout.removeViewInLayout(adsLayout);
            adsLayout = null;
            bannerAd = null;
        }
    }

    /**
     * The ads container is touched only once a banner exists, which also means adsLayout is
     * non-null, because removeBannerAd clears both fields together. Portrait shows the container
     * unless the app is ad-free; landscape hides it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        if(bannerAd != null)
        {
            // 加载bannerAd后才进行处理
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !app.isAdFree())
                adsLayout.setVisibility(View.VISIBLE);

            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 当前已添加的地址
     */
    public ArrayList getPlaceList() {
        // The lists are returned and stored by reference; onDestroy clears them and sets both
        // fields to null.
        return placeList;
    }

    public void setPlaceList(ArrayList placeList) {
        this.placeList = placeList;
    }

    /**
     * 当前已添加的设备
     */
    public ArrayList getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(ArrayList deviceList) {
        this.deviceList = deviceList;
    }

    // Location服务相关
    private void initLocation()
    {
        // 尚无位置时开始定位
        if(App.getInstance().getCurrentPlace() == null)
        {
            // A location lookup starts only when the App has no cached place; otherwise
            // locationReady is set right away. The helper is stopped and released after its first
            // result or in onDestroy.
            locationHelper = new LocationHelper(getApplicationContext(), new LocationListenerImpl());
            locationHelper.start();
        }
        else
            locationReady = true;
    }

    /**
     * 侧边栏点击事件
     */
    private class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener
    {

        /**
         * Every selection closes the drawer first and returns true, so the chosen item is marked
         * as selected.
         */
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem)
        {
            drawerLayout.closeDrawers();
            switch (menuItem.getItemId())
            {
                case R.id.drawerMenu_AQI_id:
                    showHomeFragment();
                    break;
                case R.id.drawerMenu_map_id:
                    showMapFragment();
                    break;
                case R.id.menu_rank_id:// 排行
                    showRankFragment();
                    break;
                case R.id.drawerMenu_modify_id:
                    // 添加编辑地址
                    startPage(AIModifyCityActivity.class, -1);
                    break;
                case R.id.menu_device_id:
                    // 侧拉设备管理入口
                    startPage(DevicesEditActivity.class, -1);
                    break;
                // Settings is the only page started with request code 1 (finishRequestCode), so a
                // non-cancelled result from it finishes this activity.
                case R.id.drawerMenu_setting_id:
                    // 侧拉设置入口
                    startPage(AISettingActivity.class, 1);
                    break;
                case R.id.drawerMenu_about_id:
                    // 侧拉关于入口
                    startPage(FIAboutActivity.class, -1);
                    break;
            }
            return true;
        }

        /**
         * 打开新的页面
         */
        private void startPage(Class tClass, int requestCode)
        {
            // startActivityForResult with request code -1 behaves like a plain start, and no
            // result is returned.
            Intent intent = new Intent(AIMainActivity.this, tClass);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 广告的微信分享逻辑
     */
    private class WeChatShareListener extends WeChatShareHandler
    {
        private ShareListener platformListener;

        @Override
        public void onWeChatShare(ShareInfo wxShareInfo)
        {
            // shareType 0 picks the friends platform; any other value picks moments.
            String type = wxShareInfo.shareType == 0 ? Wechat.NAME : WechatMoments.NAME;
            Platform weChat = ShareSDK.getPlatform(getApplicationContext(), type);
            // 添加分享事件监听
            if (platformListener == null)
                platformListener = new ShareListener();
            // One ShareListener is created lazily and reused for every share from this listener.
            weChat.setPlatformActionListener(platformListener);
            WechatHelper.ShareParams shareParams = new WechatHelper.ShareParams();

            shareParams.title = wxShareInfo.title;
            shareParams.extInfo = wxShareInfo.desc;
            // A msgType outside 0 to 4 leaves shareType unset, so only the title and extInfo are
            // filled in.
            switch (wxShareInfo.msgType)
            {
                case 0:
                    // 文本
                    shareParams.shareType = 1;
                    break;
                case 1:
                    // 图片
                    shareParams.shareType = 2;
                    shareParams.imageUrl = wxShareInfo.imgUrl;
                    break;
                case 2:
                    // 音乐
                    shareParams.shareType = 5;
                    shareParams.musicUrl = wxShareInfo.dataUrl;
                    break;
                case 3:
                    // 视频
                    shareParams.shareType = 6;
                    shareParams.url = wxShareInfo.dataUrl;
                    break;
                case 4:
                    // 网页链接
                    shareParams.shareType = 4;
                    shareParams.url = wxShareInfo.linkUrl;
                    break;
            }
            weChat.share(shareParams);
        }
    }

    /**
     * 使用序列号登录的异步任务
     */
    private class SplashLoadTask extends AsyncTask<String, Void, UnlockResponse>
    {
        /**
         * onPreExecute fetches the repository on the UI thread before doInBackground uses it.
         * queryAccount runs in the background, and onAccountLoaded runs on the UI thread with the
         * result, which is null when no parameters were given.
         */
        private DeviceRepository accountStore;
        // 登录使用的序列号
        private String account;

        @Override
        protected void onPreExecute()
        {
            accountStore = DeviceRepository.getInstance(getApplicationContext());
        }

        @Override
        protected UnlockResponse doInBackground(String... params)
        {
            return queryAccount(params);
        }

        @Override
        protected void onPostExecute(UnlockResponse result)
        {
            onAccountLoaded(result);
        }

        protected UnlockResponse queryAccount(String... params)
        {
            UnlockResponse account = null;
            if(params != null && params.length > 0)
            {
                // The serial is kept in the account field for onAccountLoaded. The second value is
                // the device id, as startLogin supplies it.
                this.account = params[0];
                String android_id = params[1];
                account = accountStore.verifySerialNumber(this.account, android_id);
            }

            return account;
        }

        protected void onAccountLoaded(UnlockResponse account)
        {
            // loginTask is cleared first, so cancelLoginTask no longer refers to a completed task.
            loginTask = null;
            // 取消任务,直接返回
            if(isCancelled())
                return;

            Preferences languageManager = Preferences.getInstance();
            String lastAccount = languageManager.getSn();
            if (account != null)
            {
                // An expiry of 0 is skipped. A non-zero expiry at or before now is cleared before
                // the outcome below is applied.
                long duration = languageManager.getExpireTime();
                if (duration != 0 && System.currentTimeMillis() >= duration)
                {
                    // 过期后清除记录
                    languageManager.clearExpireTime();
                }

                // A successful check stores the serial only if none was stored before, marks the
                // app ad-free and removes the banner.
                if (account.isSuccess())
                {
                    // 保存序列号
                    if (TextUtils.isEmpty(lastAccount))
                        languageManager.saveSerialNumber(this.account);

                    app.setAdFree(true);
                    // 移除广告
                    removeBannerAd();
                    return;
                }
                else
                {
                    // A failed check falls through. Because a response exists, the length branch
                    // below is skipped and ads end up enabled.
                    app.setAdFree(false);
                }
            }

            // 序列号长度需大于11位
            if (account == null && this.account != null && this.account.length() > 11)
            {
                // With no response at all, a serial longer than 11 characters keeps the app
                // ad-free when one is already stored. Example: a 12-character serial with a stored
                // value removes the banner, while an 11-character one ends with ads loaded.
                if (!TextUtils.isEmpty(lastAccount))
                {
                    app.setAdFree(true);
                    // 序列号存在，移除广告
                    removeBannerAd();
                    return;
                }
            }
            // Every other path ends here: ad-free is turned off, and the banner loads unless a car
            // is connected.
            app.setAdFree(false);
            // 非车机模式时加载广告
            if(!isCarConnected())
                loadBannerAd();
        }
    }

    /**
     * domob开屏广告监听
     */
    private class SplashAdListener implements RTSplashAdListener
    {
        /**
         * Once the splash is on screen, the loading dialog is dismissed and the window background
         * cleared.
         */
        @Override
        public synchronized void onRTSplashPresent()
        {
            // 展示广告
            dismissLoading();
            clearWindowBackground();
        }

        @Override
        public synchronized void onRTSplashDismiss()
        {
            // Closing the splash leads to onWindowReady, which may show the loading dialog again
            // if no city data has arrived yet.
            splashAd.closeRTSplash();
            onWindowReady();
        }

        @Override
        public synchronized void onRTSplashLoadFailed()
        {
            // A failed load only clears the background; the loading dialog is left as it is.
            clearWindowBackground();
        }
    }

    /**
     * 加载地理位置，
     * 发送监听来恢复数据加载，show home fragment
     */
    private class LocationListenerImpl implements LocationHelper.LocationListener
    {
        /**
         * onLocationReady runs before the place is cached in App, and a refresh is requested even
         * when cityInfo is null. The helper is then stopped and released.
         */
        @Override
        public void onResult(PlaceBean cityInfo)
        {
            Log2.logInfo(tag, "LocationListener.onResult()");
            locationReady = true;
            // 首页可以加载位置
            onLocationReady();
            FIService.refreshLatest(getApplicationContext());

            if(cityInfo != null)
            {
                // 将最后一次位置放到缓存中
                App.getInstance().setCurrentPlace(cityInfo);
            }

            if(locationHelper != null)
            {
                locationHelper.stop();
                locationHelper = null;
            }
        }
    }

    /**
     * Each outcome posts shareResultMessage with arg1 set to 0 for completion, 1 for error and -2
     * for cancel.
     */
    private class ShareListener implements PlatformActionListener
    {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
        {
            Log2.logInfo(getLocalClassName(), String.format("onComplete(%s)", platform.getName()));
            handler.sendMessage(handler.obtainMessage(shareResultMessage, 0, 0));
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable)
        {
            Log2.logInfo(getLocalClassName(), String.format("onError(%s)", platform.getName()));
            handler.sendMessage(handler.obtainMessage(shareResultMessage, 1, 0));
        }

        @Override
        public void onCancel(Platform platform, int i)
        {
            Log2.logInfo(getLocalClassName(), String.format("onCancel(%s)", platform.getName()));
            handler.sendMessage(handler.obtainMessage(shareResultMessage, -2, 0));
        }
    }

}
