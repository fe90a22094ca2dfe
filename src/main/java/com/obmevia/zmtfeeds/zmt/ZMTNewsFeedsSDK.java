/*
 * Entry point for a news-feed SDK, kept as a single instance and configured through the nested
 * Builder, which stores the shared Context in a static field and saves the app key and secret in
 * ZMTUserDAO. Each successful build fetches the remote app config, stores its validated values in
 * ZMTUserDAO, and starts ZMTService. The public methods then use that static Context to load
 * channel lists and news pages, report ad exposures and clicks, and ping the win-notice URLs in
 * background tasks. Build or getInstance must run with a non-null Context before the other
 * methods, because they all read that Context.
 */
package com.obmevia.zmtfeeds.zmt;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.api.ZMTNFChannelInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNews;
import com.obmevia.zmtfeeds.listen.ZMTNFTHttpRequestListener;
import com.obmevia.zmtfeeds.model.ZMTAppConfigInfo;
import com.obmevia.zmtfeeds.model.ZMTBizLogBean;
import com.obmevia.zmtfeeds.model.ZMTCatListInfo;
import com.obmevia.zmtfeeds.model.ZMTCatListItemInfo;
import com.obmevia.zmtfeeds.model.ZMTFeedsModel;
import com.obmevia.zmtfeeds.model.ZMTFeedsModelImpl;
import com.obmevia.zmtfeeds.model.ZMTNetResponseListener;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;
import com.obmevia.zmtfeeds.service.ZMTService;
import com.obmevia.zmtfeeds.util.CodeUtil;
import com.obmevia.zmtfeeds.util.ThemUtil;

import java.util.ArrayList;

/**
 * 主SDK
 */
public class ZMTNewsFeedsSDK {
    private static String TAG = "ZMTNewsFeedsSDK";

    /**
     * Shared by the Builder and every instance method; the Builder constructor resets it to null,
     * so each new Builder must call setContext again before build.
     */
    private static Context context;

    /**
     * Last ad passed to attachAd; build clears it to null each time it runs.
     */
    private static ZMTNFAdInfo zmtnfAdInfo;

    /****************************** 单例实现 ********************************************/
    private volatile static ZMTNewsFeedsSDK sharedInstance = null;

    /**
     * The builder is not read here; all configuration lives in static fields and ZMTUserDAO.
     */
    private ZMTNewsFeedsSDK(Builder builder) {
    }


    /****************************** Builder构造 ********************************************/
    public static final class Builder {
        private String app_key;
        private String app_secret;

        /**
         * Writes the outer static context, so creating a Builder drops the Context of any earlier
         * build until setContext is called.
         */
        public Builder() {
            context = null;
            app_key = null;
            app_secret = null;
        }

        public Builder setContext(Context cont) {
            context = cont;
            return this;
        }

        public Builder setAppKey(String key) {
            app_key = key;
            return this;
        }

        public Builder setAppSecret(String secret) {
            app_secret = secret;
            return this;
        }

        public Builder setFeedsColors(String statusBarColor, String actionBarBackground, String subBarBackgroud, String actionBarTabtextColor,
                                      String contentItemTabBackgroundColor, String contentItemTabTextColor, String headNewsTextColor,
                                      String lineColor) {
            // Colors go straight into the ThemUtil singleton at once, so they apply even if build
            // later fails.
            ThemUtil.getInstance().build(statusBarColor, actionBarBackground, subBarBackgroud, actionBarTabtextColor, contentItemTabBackgroundColor,
                    contentItemTabTextColor, headNewsTextColor, lineColor);
            return this;
        }

        public Builder revertToDefaultColors() {
            // Same eight slots as setFeedsColors, in the same order, filled with fixed default hex
            // values.
            ThemUtil.getInstance().build("FFFFFF", "000000", "00B6FA", "00B6FA", "FFFFFF", "000000",
                    "A4A7B0", "f1f1f5");
            return this;
        }

        public ZMTNewsFeedsSDK build() {
            // A null Context ends the build here with no key stored, no config request and no
            // service start, and the caller receives null.
            if (context == null) {
                Log.e(TAG, "Context cannot be null!");
                return null;
            }
            Log.e(TAG, "build success");
            zmtnfAdInfo = null;
            // Key and secret are overwritten on every build, including the empty strings passed by
            // getInstance's fallback.
            ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);
            userDAO.setAppKey(app_key);
            userDAO.setAppSecret(app_secret);
            // Double-checked locking on the volatile field creates the instance once; later builds
            // reuse it but still refresh the credentials.
            if (sharedInstance == null) {
                synchronized (ZMTNewsFeedsSDK.class) {
                    if (sharedInstance == null) {
                        sharedInstance = new ZMTNewsFeedsSDK(this);
                    }
                }
            }
            // sharedInstance is set by this point, so getInstance returns it rather than recursing
            // into another build; config fetch and service start repeat on each build call.
            getInstance(context).getConfig();
            getInstance(context).startZMTService();
            return sharedInstance;
        }
    }

    public static ZMTNewsFeedsSDK getInstance(Context context) {
        // Without a prior build this builds one with empty key and secret; if the given Context is
        // null too, build returns null and so does this.
        if(sharedInstance == null){
            Log.e(TAG, "请检查是都配置了AppKey和AppSecret");
            return new ZMTNewsFeedsSDK.Builder()
                    .setContext(context)
                    .setAppKey("")
                    .setAppSecret("")
                    .build();
        }
        return sharedInstance;
    }

    /********************* 服务端交互 函数 ***************************/
    private void startZMTService() {
        // 启动服务
        Intent intent = new Intent(context, ZMTService.class);
        // Runs on every build, so repeated builds send ZMTService more than one start request.
        context.startService(intent);
    }


    /********************* 服务端交互 函数 ***************************/
    private void getConfig() {
        ZMTFeedsModel bannerModel = new ZMTFeedsModelImpl();
        bannerModel.netAppConfig(context, new ZMTNetResponseListener<ZMTAppConfigInfo>() {
            @Override
            public void onSuccess(ZMTAppConfigInfo appConfigInfo) {
                if(appConfigInfo.getConfig() == null){
                    return;
                }

                if(appConfigInfo.getConfig() == null){
                    return;
                }

                Log.i(TAG, "获取配置成功");
                ZMTUserDAO userDAO = ZMTUserDAO.getInstance(context);

                // 业务日志服务配置
                if(appConfigInfo.getConfig().getBizLog() != null){
                    ZMTBizLogBean bizLogBean = appConfigInfo.getConfig().getBizLog();

                    int uploadTimer = bizLogBean.getUploadTimer();
                    // Each bounded value is stored only when inside its range, otherwise the value
                    // already in ZMTUserDAO stays; for example an uploadTimer of 20 or 4000 is
                    // ignored, while 60 is saved.
                    if(uploadTimer >= 30 && uploadTimer <= 3600){
                        userDAO.setUploadTimer(uploadTimer);
                    }

                    long maxKeepInterval = bizLogBean.getMaxKeepInterval();
                    // Bounds are 86400 to 2592000, that is one to thirty days if the value is in
                    // seconds.
                    if(maxKeepInterval >= 86400 && maxKeepInterval <= 2592000){
                        userDAO.setMaxKeepInterval(maxKeepInterval);
                    }

                    int maxRetryTime = bizLogBean.getMaxRetryTimes();
                    if(maxRetryTime >= 1 && maxRetryTime <= 5){
                        userDAO.setMaxRetryTimes(maxRetryTime);
                    }

                    userDAO.setShouldUploadDevice(bizLogBean.getShouldUploadDevice());
                    userDAO.setShouldUploadNetwork(bizLogBean.getShouldUploadNetwork());
                    userDAO.setShouldUploadGps(bizLogBean.getShouldUploadGps());
                    userDAO.setShouldUploadAppList(bizLogBean.getShouldUploadAppList());

                    String imageURLPrefixOfImageSet = bizLogBean.getImageURLPrefixOfImageSet();
                    // An empty prefix falls back to "https:", so a value such as "//host/a.jpg"
                    // still gets a scheme.
                    userDAO.setImageURLPrefixOfImageSet(CodeUtil.isEmpty(imageURLPrefixOfImageSet)? "https:" : imageURLPrefixOfImageSet);

                    String imageURLPrefixOfVideo = bizLogBean.getImageURLPrefixOfVideo();
                    userDAO.setImageURLPrefixOfVideo(CodeUtil.isEmpty(imageURLPrefixOfVideo)? "https:" : imageURLPrefixOfVideo);

                }

                // UI配置
                if(appConfigInfo.getConfig().getUi() != null){
                    // UI values are stored as received, with no range check.
                    userDAO.setAdBigImageWidthMin(appConfigInfo.getConfig().getUi().getAdBigImageWidthMin());
                    userDAO.setCalcAdSizeByRealImage(appConfigInfo.getConfig().getUi().getCalcAdSizeByRealImage());
                    userDAO.setRefreshInterval(appConfigInfo.getConfig().getUi().getRefreshInterval());
                }

                // 网络配置
                if(appConfigInfo.getConfig().getNetwork() != null){
                    int timeoutInterval = appConfigInfo.getConfig().getNetwork().getTimeoutInterval();
                    // Timeout is kept only between 10 and 60 inclusive; 5 or 90 leaves the earlier
                    // setting.
                    if(timeoutInterval >= 10 && timeoutInterval <= 60){
                        userDAO.setTimeoutInterval(timeoutInterval);
                    }
                }

                return;
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    /**
     * The type code tells the server which event this is: attachAd sends 1 for an exposure,
     * clickAd sends 2 for a click; the response is ignored.
     */
    private void postNewsLogReturn(ZMTNFAdInfo adInfo, int type) {
        ZMTFeedsModel bannerModel = new ZMTFeedsModelImpl();
        bannerModel.netNewsLogReturn(context,adInfo, type, new ZMTNetResponseListener<String>() {
            @Override
            public void onSuccess(String res) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    // 曝光辅助函数
    private class PostWinUrlTask extends AsyncTask<String, Void, Integer> {

        private ZMTFeedsModel zmtFeedsModel = new ZMTFeedsModelImpl();

        /**
         * Holds the result returned from doInBackground; it stays 0 unless a listener has already
         * set it by the time the network call returns.
         */
        private int code = 0;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            zmtFeedsModel.netPostWinNoticeUrlNews(context, params[0], new ZMTNetResponseListener<Integer>() {
                @Override
                public void onSuccess(Integer o) {
                    code = o;
                }

                @Override
                public void onFailure(int code, String msg) {
                    // The parameter named code shadows the field, so the field must be qualified
                    // with the outer task.
                    PostWinUrlTask.this.code = code;
                }
            });

            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {

        }
    }

    /**
     * 广告被曝光
     */
    public void attachAd(ZMTNFAdInfo adInfo) {
        if (adInfo == null) {
            Log.e(TAG, "adInfo不能为null");
            return;
        }

        // The ad is kept in a static field; the click report uses the ad it is given.
        zmtnfAdInfo = adInfo;
        // 异步发送曝光
        for (int i = 0; i < adInfo.getWinNoticeUrl().size(); i++) {
            // One task per win-notice URL on the thread pool executor, so the pings can run in
            // parallel rather than one after another.
            new PostWinUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    adInfo.getWinNoticeUrl().get(i));
        }

        // Sent once per attachAd call, regardless of how many win-notice URLs the ad has.
        postNewsLogReturn(zmtnfAdInfo, 1);
    }

    /**
     * 广告被点击
     */
    public void clickAd(ZMTNFAdInfo info) {
        if (info == null) {
            Log.e(TAG, "adInfo不能为null");
            return;
        }

        postNewsLogReturn(info, 2);
    }

    /**
     * 获取频道列表
     */
    public void loadChannelsWithBlock(final ZMTNFTHttpRequestListener<ArrayList<ZMTNFChannelInfo>> listener) {
        if (listener == null) {
            Log.e(TAG, "listener不能为null");
            return;
        }

        ZMTFeedsModel bannerModel = new ZMTFeedsModelImpl();

        bannerModel.netCatList(context, new ZMTNetResponseListener<ZMTCatListInfo>() {

            @Override
            public void onSuccess(ZMTCatListInfo data) {
                ArrayList<ZMTNFChannelInfo> channels = new ArrayList<ZMTNFChannelInfo>();
                // A null response still yields an empty list, so the listener always gets a
                // non-null list on success.
                if (data != null) {
                    for (int i = 0; i < data.getItems().size(); i++) {
                        ZMTCatListItemInfo item = data.getItems().get(i);
                        ZMTNFChannelInfo info = new ZMTNFChannelInfo();
                        // Each server category keeps only its id and name in the public channel
                        // object.
                        info.setChannelID(item.getId());
                        info.setChannelName(item.getName());
                        channels.add(info);
                    }
                }

                listener.onSuccess(channels);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }

    /**
     * 根据频道获取新闻列表
     */
    public void loadNewsWithChannel(ZMTNFChannelInfo channel, int size, int page,
                                    final ZMTNFTHttpRequestListener<ArrayList<ZMTNFNews>> listener) {
        if (listener == null) {
            Log.e(TAG, "listener不能为null");
            return;
        }

        // Size is clamped to 1..100 with 10 as the default: 0 becomes 10, 250 becomes 100, and 30
        // stays 30.
        if (size <= 0) {
            size = 10;
        } else if (size > 100) {
            size = 100;
        }
        // Pages count from 1, so 0 or -3 both request the first page.
        if (page <= 0) {
            page = 1;
        }
        ZMTFeedsModel bannerModel = new ZMTFeedsModelImpl();

        // The channel is passed through unchecked, and the model's result reaches the listener
        // unchanged.
        bannerModel.netNewsList(context, size, page, channel, new ZMTNetResponseListener<ArrayList<ZMTNFNews>>() {
            @Override
            public void onSuccess(ArrayList<ZMTNFNews> data) {
                listener.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }
}
