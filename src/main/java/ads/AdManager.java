/*
 * Shows banner and interstitial ads inside FrameLayouts supplied by the caller, from four sources:
 * an AdMob banner, a caller-given list of BannerBean campaigns, and two ad controllers
 * (domobManager, blueFocusManager) that deliver PmpAd and FocusAd items through listener
 * callbacks. All sources share the one ads list and the container and currentView fields. The show
 * methods pick the container and set adType. The listeners append loaded ads and post a message to
 * AdRotationHandler, which picks the next item, builds or reuses a view and hands it to showView,
 * while AdImageLoader fetches its bitmap. AdClickListener routes clicks by view id and adType, and
 * destroy releases everything and drops the singleton.
 */
package ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.BannerBean;
import com.galrilor.airindex.bean.FocusAd;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PmpAd;
import com.galrilor.airindex.widget.AdView;
import com.galrilor.airindex.widget.AdWebView;
import com.galrilor.airindex.widget.InterstitialAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;

import app.ads.InterstitialAdController;
import app.image.BitmapLoadTask;
import app.util2.Log2;
import app.util2.ViewUtils;

//广告显示类
public class AdManager {

    /**
     * Single shared instance; destroy sets it back to null so the next getInstance builds a fresh
     * one.
     */
    private static AdManager sInstance;
    private Activity activity;
    /**
     * Queue shared by all sources: the PmpAd and FocusAd paths remove items from its head as they
     * show them, while the custom path rotates through it by index without removing anything.
     */
    private ArrayList<BannerBean> ads;

    private InterstitialAdController domobManager;
    private app.ads.AdManager blueFocusManager;

    /**
     * Created lazily and reused for every ad view; as an inner class it holds this manager and,
     * through it, the activity.
     */
    private AdClickListener clickListener;

    private AdImageLoader imageTask;
    private AdRotationHandler rotationHandler;

    private FrameLayout container;
    private FrameLayout interstitialContainer;
    /**
     * View most recently passed to showView.
     */
    private View currentView;
    private AdCallback callback;
    /**
     * Drives click handling, custom rotation and action tracking; set by showAdmob, showBlueFocus,
     * showDomob and showCustom but left unchanged by the two interstitial methods.
     */
    private String adType;

    private AdView<BannerBean> customAdView;
    private AdWebView customWebAdView;
    private com.google.android.gms.ads.AdView admobView;

    /**
     * The rotation Handler is built with no Looper argument, so it binds to the calling thread's
     * Looper; the first getInstance call must therefore come from a thread that has one, normally
     * the main thread.
     */
    private AdManager(Activity activity) {
        this.activity = activity;
        rotationHandler = new AdRotationHandler();
    }

    /**
     * The activity is used only on the first call; later calls return the existing instance and
     * ignore the argument until destroy clears it.
     */
    public static synchronized AdManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new AdManager(activity);
        }
        return sInstance;
    }

    private boolean isSupported() {
        return false;
    }

    /**
     * Always false, since isSupported returns a constant.
     */
    public boolean isAvailable() {
        return isSupported();
    }

    /**
     * The image task is cancelled first so that its result is not drawn into views being detached
     * below. The AdMob view is destroyed only when it is the current view. ads.clear() empties the
     * list object itself, which is the caller's own list when it came from showCustom.
     */
    public void destroy() {
        cancelImageTask();
        if (ads != null) {
            ads.clear();
            ads = null;
        }

        if (domobManager != null) {
            domobManager.release();
            domobManager = null;
        }

        if (blueFocusManager != null) {
            blueFocusManager.release();
            blueFocusManager = null;
        }

        // currentView is only set by showView, which also adds it to container, so container is
        // expected to be non-null here.
        if (currentView != null) {
            currentView.setOnClickListener(null);
            container.removeView(currentView);
            if (currentView == admobView) admobView.destroy();
            currentView = null;
        }

        if (customAdView != null) {
            removeFromParent(customAdView);
            customAdView = null;
        }

        if (customWebAdView != null) {
            removeFromParent(customWebAdView);
            customWebAdView = null;
        }

        if (admobView != null) {
            removeFromParent(admobView);
            admobView = null;
        }

        // Pending rotation messages are removed so that none fires after the fields below are
        // cleared.
        if (rotationHandler != null) {
            rotationHandler.clearMessages();
            rotationHandler = null;
        }

        //清除引用是对的，否则这里的AdClickListener不是静态内部类会造成目标Activity泄露
        container = null;
        interstitialContainer = null;
        callback = null;
        clickListener = null;
        activity = null;
        sInstance = null;

        adType = null;
    }

    /**
     * Does nothing for a view with no parent; any parent is treated as a ViewGroup.
     */
    private void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) return;
        //每个view的parent只有一个
        ((ViewGroup) parent).removeView(view);
    }

    /**
     * Only a task that is still running and not yet cancelled is cancelled and dropped; a finished
     * task stays referenced until loadAdImage replaces it.
     */
    private void cancelImageTask() {
        if (imageTask != null && !imageTask.isCancelled() && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
            imageTask.cancel(true);
            imageTask = null;
        }
    }

    /**
     * currentView and the click listener are set before the parent check, so showing a view
     * already in container only refreshes them. A view attached elsewhere is detached first,
     * because a View can have only one parent and addView on an attached view throws
     * IllegalStateException. container is emptied so it holds at most one ad view. Only AdView and
     * AdWebView get the shared listener.
     */
    private void showView(View adView) {
        if (adView == null) return;
        currentView = adView;
        if (adView instanceof AdView || adView instanceof AdWebView) {
            if (clickListener == null) clickListener = new AdClickListener();
            adView.setOnClickListener(clickListener);
        }

        ViewParent parent = adView.getParent();
        if (parent == container) return;

        if (parent != null) ((ViewGroup) parent).removeView(adView);
        if (container.getChildCount() > 0) container.removeAllViews();
        container.addView(adView);
    }

    /**
     * A new load is ignored while the previous task is still pending or running, so a banner
     * requested mid-load is dropped. The content description records the address that
     * AdImageLoader checks before drawing.
     */
    private void loadAdImage(AdView adView, BannerBean bean) {
        if (imageTask != null && imageTask.getStatus() != AsyncTask.Status.FINISHED) return;
        adView.setContentDescription(bean.bannerAddress);
        imageTask = new AdImageLoader(bean, adView);
        imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the first call initializes the Mobile Ads SDK, builds the view and requests a banner;
     * later calls return the same view. Returns null once activity is null, and showView ignores a
     * null view.
     */
    private com.google.android.gms.ads.AdView createAdmobView() {
        if (admobView == null && activity != null) {
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
            final AdRequest.Builder builder = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID");

            admobView = new com.google.android.gms.ads.AdView(activity);
            admobView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
            admobView.setAdSize(AdSize.BANNER);
            admobView.loadAd(builder.build());
            admobView.setLayoutParams(params);
        }
        return admobView;
    }

    /**
     * The fixed id lets AdClickListener recognise this view; the one instance is reused for
     * custom, PmpAd and FocusAd image banners.
     */
    private AdView createCustomAdView() {
        if (customAdView == null) {
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            customAdView = new AdView<BannerBean>(activity);
            customAdView.setLayoutParams(params);
            customAdView.setId(R.id.custom_ad_view_id);
        }
        return customAdView;
    }

    /**
     * Holds PmpAd or FocusAd items shown as web content; its id routes clicks to the web case in
     * AdClickListener.
     */
    private AdWebView createCustomWebAdView() {
        if (customWebAdView == null) {
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
            customWebAdView = new AdWebView(activity);
            customWebAdView.setLayoutParams(params);
            customWebAdView.setId(R.id.custom_web_ad_view_id);
        }
        return customWebAdView;
    }

    /**
     * Only the two controller types are loaded; any other adType string, including null, does
     * nothing. Results arrive later through DomobListener or BlueFocusListener.
     */
    public void loadAd(String adType, LatestBean bean) {
        if ("domob_pmp".equals(adType)) {
            loadDomobAd(bean);
        } else if ("BlueFocus".equals(adType)) {
            loadBlueFocusAd(bean);
        }
    }

    /**
     * The controller is created lazily and kept, so repeated loads reuse it and its listener.
     */
    private void loadBlueFocusAd(LatestBean bean) {
        if (blueFocusManager == null)
            blueFocusManager = new app.ads.AdManager(activity, new BlueFocusListener());
        blueFocusManager.refreshAds(bean);
    }

    private void loadDomobAd(LatestBean bean) {
        if (domobManager == null)
            domobManager = new InterstitialAdController(activity, new DomobListener());
        domobManager.syncLatest(bean);
    }

    public void pauseAdmob() {
        if (currentView != null && currentView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView) currentView).pause();
        }
    }

    public void resumeAdmob() {
        if (currentView != null && currentView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView) currentView).resume();
        }
    }


    /**
     * Stores the container for later showView and destroy calls; the tracking event fires on every
     * call, even when the view is already shown.
     */
    public void showAdmob(FrameLayout container) {
        this.container = container;
        adType = "admob";
        ViewUtils.setVisibility(container, View.VISIBLE);
        com.google.android.gms.ads.AdView adView = createAdmobView();
        showView(adView);
        AppEvents.trackBannerAdmob();
    }

    /**
     * Only hands the bean to the controller; banners appear once the controller reports ads
     * through BlueFocusListener and the rotation handler shows them.
     */
    public void showBlueFocus(FrameLayout container, LatestBean bean) {
        this.container = container;
        adType = "BlueFocus";
        ViewUtils.setVisibility(container, View.VISIBLE);
        if (blueFocusManager == null)
            blueFocusManager = new app.ads.AdManager(activity, new BlueFocusListener());
        blueFocusManager.setLatestBean(bean);
    }

    /**
     * The callback and container are stored for BlueFocusListener, which adds the shown view to
     * interstitialContainer and reports onAdShown and onFinish.
     */
    public void showBlueFocusInterstitial(FrameLayout interstitialContainer, AdCallback callback) {
        this.callback = callback;
        this.interstitialContainer = interstitialContainer;
        if (blueFocusManager == null)
            blueFocusManager = new app.ads.AdManager(activity, new BlueFocusListener());
        blueFocusManager.showAd(activity);
    }

    public void showDomob(FrameLayout container, LatestBean bean) {
        this.container = container;
        adType = "domob_pmp";
        ViewUtils.setVisibility(container, View.VISIBLE);
        if (domobManager == null)
            domobManager = new InterstitialAdController(activity, new DomobListener());
        domobManager.setLatest(bean);
        AppEvents.trackBannerDomob();
    }

    /**
     * Same flow as the FocusAd interstitial, with DomobListener placing the ImageView.
     */
    public void showDomobInterstitial(FrameLayout interstitialContainer, AdCallback callback) {
        this.callback = callback;
        this.interstitialContainer = interstitialContainer;
        if (domobManager == null)
            domobManager = new InterstitialAdController(activity, new DomobListener());
        domobManager.showAd(activity);
    }

    /**
     * A null list is ignored and leaves the previous state. The list is kept by reference, so
     * later changes by the caller affect the rotation. scheduleCustom posts only when no rotation
     * message is pending, so a second call doesn't start a second rotation.
     */
    public void showCustom(FrameLayout container, ArrayList<BannerBean> ads) {
        if (ads == null) return;
        this.container = container;
        adType = "custom";
        this.ads = ads;
        AdView adView = createCustomAdView();
        ViewUtils.setVisibility(this.container, View.VISIBLE);
        showView(adView);
        rotationHandler.scheduleCustom();
        AppEvents.trackBannerCustom();
    }

    /**
     * Dispatches on the view id, which the create methods and the onAdShown callbacks assign. For
     * views that serve several paths, adType decides how the current ad is cast.
     */
    private class AdClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.custom_web_ad_view_id: {
                    AdWebView adView = (AdWebView) view;
                    // The web view serves both controller paths; any adType other than the PmpAd
                    // one is treated as a FocusAd.
                    if ("domob_pmp".equals(adType)) {
                        openDomobAd((PmpAd) adView.getCurrentAd());
                    } else {
                        openBlueFocusAd((FocusAd) adView.getCurrentAd());
                    }
                    break;
                }
                case R.id.custom_ad_view_id: {
                    AdView adView = (AdView) view;
                    BannerBean bean = (BannerBean) adView.getCurrentAd();
                    // Clicks before an ad is attached to the view are ignored.
                    if (bean == null) break;
                    if ("custom".equals(adType)) {
                        FIWebActivity.launcher.start(activity, bean.actionAddress, null);
                        AppEvents.trackCampaignAction(bean.campaignId);
                    } else if ("domob_pmp".equals(adType)) {
                        openDomobAd((PmpAd) bean);
                    } else {
                        openBlueFocusAd((FocusAd) bean);
                    }
                    break;
                }
                case R.id.adirects_interstitial_ad_view_id: {
                    // This id is set on whatever view the FocusAd controller reports, so both
                    // interstitial view kinds are handled; any other view type leaves focusAd null
                    // and openBlueFocusAd returns at once.
                    FocusAd focusAd = null;
                    if (view instanceof InterstitialAdView) {
                        focusAd = (FocusAd) ((InterstitialAdView) view).getCurrentAd();
                    } else if (view instanceof AdWebView) {
                        focusAd = (FocusAd) ((AdWebView) view).getCurrentAd();
                    }
                    openBlueFocusAd(focusAd);
                    break;
                }
                case R.id.domob_interstitial_ad_view_id: {
                    InterstitialAdView adView = (InterstitialAdView) view;
                    PmpAd pmpAd = (PmpAd) adView.getCurrentAd();
                    openDomobAd(pmpAd);
                    break;
                }
            }
        }

        /**
         * The landing page opens for any non-null ad, but click trackers and action events are
         * sent only while adType selects the PmpAd path and the controller exists. templateId
         * 20001 is counted as a banner action; any other value is counted as a splash action.
         */
        private void openDomobAd(PmpAd bean) {
            if (bean == null) return;
            FIWebActivity.launcher.start(activity, bean.actionAddress, null);
            if ("domob_pmp".equals(adType) && domobManager != null) {
                domobManager.trackAll(bean.clkTrackings);
                if ("20001".equals(bean.templateId)) {
                    AppEvents.trackDomobPmpBannerAction(bean.campaignId);
                } else {
                    AppEvents.trackDomobPmpSplashAction(bean.campaignId);
                }
            }
        }

        /**
         * Same pattern as openDomobAd: the page always opens, tracking needs adType on the FocusAd
         * path, and the interstitial space id selects the splash event instead of the banner
         * event.
         */
        private void openBlueFocusAd(FocusAd adBean) {
            if (adBean == null) return;
            FIWebActivity.launcher.start(activity, adBean.actionAddress, null);
            if ("BlueFocus".equals(adType) && blueFocusManager != null) {
                blueFocusManager.trackEvent(adBean.spaceId, adBean.clickTracks);
                if ("BravoTia-Interstitial-Android".equals(adBean.spaceId)) {
                    AppEvents.trackBlueFocusSplashAction(adBean.campaignId);
                } else {
                    AppEvents.trackBlueFocusBannerAction(adBean.campaignId);
                }
            }
        }
    }

    private class BlueFocusListener implements app.ads.AdManager.AdListener {

        private View view;

        @Override
        public void onAdsLoaded(ArrayList<FocusAd> ads) {
            // Empty results are dropped without scheduling; otherwise the items are appended, and
            // the shared list is created when none exists.
            if (ViewUtils.isEmpty(ads)) return;
            if (AdManager.this.ads == null) AdManager.this.ads = new ArrayList<>();
            AdManager.this.ads.addAll(ads);
            // rotationHandler is null after destroy, so a late callback only queues the items.
            if (rotationHandler != null) rotationHandler.scheduleBlueFocus();
        }

        @Override
        public void onLoadTimeout() {
            Log2.logVerbose("ADirectsAD", "Listener-onCloseInterstitialAd");
            // Removes the interstitial placed by onAdShown and clears its listener before telling
            // the caller to finish.
            if (view != null && interstitialContainer != null) {
                interstitialContainer.removeView(view);
                view.setOnClickListener(null);
                view = null;
            }
            if (callback != null) callback.onFinish();
        }

        @Override
        public void onNoAd() {
            Log2.logVerbose("ADirectsAD", "Listener-onInterstitialAdLoadFailed");
            view = null;
            if (callback != null) callback.onFinish();
        }

        @Override
        public void onAdShown(View view) {
            Log2.logVerbose("ADirectsAD", "Listener-onShowInterstitialAd");
            if (callback != null) callback.onAdShown();
            // The reported view is detached from any earlier parent first. The id routes its
            // clicks to the FocusAd interstitial case. interstitialContainer must already be set
            // by showBlueFocusInterstitial.
            ViewParent parent = view.getParent();
            if (parent != null) ((ViewGroup) parent).removeView(view);
            if (clickListener == null) clickListener = new AdClickListener();
            view.setId(R.id.adirects_interstitial_ad_view_id);
            view.setOnClickListener(clickListener);
            interstitialContainer.addView(view);
            this.view = view;
        }
    }

    private class DomobListener implements InterstitialAdController.AdListener {

        private ImageView imageView;

        @Override
        public void onAdsLoaded(ArrayList<PmpAd> ads) {
            if (ViewUtils.isEmpty(ads)) return;
            if (AdManager.this.ads == null) AdManager.this.ads = new ArrayList<>();
            AdManager.this.ads.addAll(ads);
            // Posts at most one pending display message; each message shows a single queued PmpAd.
            if (rotationHandler != null) rotationHandler.scheduleDomob();
        }

        @Override
        public void onRefresh() {
            Log2.logVerbose("PmpAd", "Listener-onCloseInterstitialAd");
            if (imageView != null && interstitialContainer != null) {
                interstitialContainer.removeView(imageView);
                imageView.setOnClickListener(null);
                imageView = null;
            }
            if (callback != null) callback.onFinish();
        }

        @Override
        public void onNoAd() {
            Log2.logVerbose("PmpAd", "Listener-onInterstitialAdLoadFailed");
            imageView = null;
            if (callback != null) callback.onFinish();
        }

        @Override
        public void onAdShown(ImageView view) {
            Log2.logVerbose("PmpAd", "Listener-onShowInterstitialAd");
            if (callback != null) callback.onAdShown();
            // Same placement as the FocusAd listener, but with the PmpAd interstitial id, and
            // interstitialContainer comes from showDomobInterstitial.
            ViewParent parent = view.getParent();
            if (parent != null) ((ViewGroup) parent).removeView(view);
            if (clickListener == null) clickListener = new AdClickListener();
            view.setId(R.id.domob_interstitial_ad_view_id);
            view.setOnClickListener(clickListener);
            interstitialContainer.addView(view);
            this.imageView = view;
        }
    }

    /**
     * Message codes: 1 shows the next PmpAd, 2 advances the custom rotation, and 3 shows the next
     * FocusAd. Each schedule method posts its code only when none is pending, which keeps at most
     * one of each in the queue.
     */
    private class AdRotationHandler extends Handler {

        /**
         * Position of the next custom banner; it persists across showCustom calls and wraps when
         * the list is shorter.
         */
        private int index = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showNextDomob();
                    break;
                case 2:
                    showNextCustom();
                    break;
                case 3:
                    showNextBlueFocus();
                    break;
            }
        }

        /**
         * Takes the head of the shared list and shows one FocusAd per message; a head that is not
         * a FocusAd is removed without being shown. materialType 3 uses the web view, and any
         * other value uses the image view with async bitmap loading. Impression trackers and the
         * banner event are sent only when the controller exists.
         */
        private void showNextBlueFocus() {
            if (ViewUtils.isEmpty(ads)) return;
            BannerBean banner = ads.remove(0);
            if (banner instanceof FocusAd) {
                FocusAd ad = (FocusAd) banner;
                //创建需要的view，显示广告
                if (3 == ad.materialType) {
                    AdWebView adView = createCustomWebAdView();
                    adView.setAd(ad);
                    showView(adView);
                } else showAd(banner);
                Log2.logVerbose("ADirectsAD", String.format("displayADirectsBanner -%s, %s, %s", ads.size(), ad.campaignId, Arrays.toString(ad.displayTracks)));
                if (blueFocusManager != null) {
                    blueFocusManager.trackAll(ad.spaceId, ad.displayTracks);
                    AppEvents.trackBlueFocusBanner(ad.campaignId);
                }
            }
        }

        /**
         * Shows one ad per schedule and does not reschedule. An entry that is not a PmpAd is
         * removed without being shown.
         */
        private void showNextDomob() {
            if (ViewUtils.isEmpty(ads)) return;
            BannerBean banner = ads.remove(0);
            if (banner instanceof PmpAd) {
                PmpAd ad = (PmpAd) banner;
                //创建需要的view，显示广告
                if ("30001".equals(ad.templateId)) {
                    AdWebView adView = createCustomWebAdView();
                    adView.setAd(ad);
                    showView(adView);
                } else showAd(banner);
                Log2.logVerbose("PmpAd", String.format("displayDomobBanner -%s, %s, %s", ads.size(), ad.impId, Arrays.toString(ad.impTrackings)));
                AppEvents.trackDomobPmpBanner(ad.campaignId);
                if (domobManager != null)
                    domobManager.trackAll(ad.impTrackings);
            }
        }

        // 轮播：依次显示，每条按其时长延时后切换到下一条
        private void showNextCustom() {
            // Returns once adType has moved away from the custom path; because no further message
            // is posted, the rotation ends there.
            if (ads == null || !"custom".equals(adType)) return;
            int size = ads.size();
            if (size == 0) return;
            // Wraps to the start: with 3 ads and index 3, ads.get(0) is shown next and index
            // becomes 1.
            if (size <= index) index = 0;
            BannerBean banner = ads.get(index);
            index++;
            showAd(banner);
            if ("custom".equals(adType))
                AppEvents.trackCampaign(banner.campaignId);
            // A single ad is shown once and stays. With two or more ads, the next switch is posted
            // after this banner's durationMs, so each banner sets its own display time.
            if (size > 1) sendEmptyMessageDelayed(2, banner.durationMs);
        }

        private void scheduleCustom() {
            if (!hasMessages(2)) sendEmptyMessage(2);
        }

        private void scheduleDomob() {
            if (!hasMessages(1)) sendEmptyMessage(1);
        }

        private void scheduleBlueFocus() {
            if (!hasMessages(3)) sendEmptyMessage(3);
        }

        private void clearMessages() {
            if (hasMessages(1)) removeMessages(1);
            if (hasMessages(2)) removeMessages(2);
            if (hasMessages(3)) removeMessages(3);
        }

        //创建需要的view，显示广告
        private void showAd(BannerBean banner) {
            // Every image banner shares the one AdView; showView places it before the bitmap
            // arrives, and loadAdImage may skip the load while a previous one is running.
            AdView adView = createCustomAdView();
            showView(adView);
            loadAdImage(adView, banner);
        }
    }

    /**
     * Draws intermediate bitmaps from onProgressUpdate and the final one from onPostExecute;
     * AsyncTask runs both on the UI thread, so touching the view here is allowed.
     */
    private class AdImageLoader extends BitmapLoadTask {

        private BannerBean ad;
        private AdView view;

        public AdImageLoader(BannerBean ad, AdView imageView) {
            super(ad.bannerAddress, null, ad.bannerAddress, -1, null);
            this.ad = ad;
            view = imageView;
        }

        /**
         * Draws only a non-null bitmap into a visible view whose content description still equals
         * the inherited key. A bitmap wider than the view is cropped to fill it (for example 1080
         * px into a 720 px view); otherwise it is fitted whole. setAd runs here, so the view's
         * current ad changes only when its image is shown.
         */
        private void showBitmap(Bitmap bitmap) {
            if (bitmap != null && view.getVisibility() == View.VISIBLE
                    && TextUtils.equals(key, view.getContentDescription())) {
                if (bitmap.getWidth() > view.getWidth()) {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                //把数据传过去，方便添加click、show等tracking事件
                view.setAd(ad);
                view.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            if (values == null || values.length == 0) return;
            showBitmap(values[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
            // The references are dropped once loading ends, so the finished task no longer holds
            // the view or the bean.
            ad = null;
            view = null;
        }
    }

    /**
     * onAdShown fires when an interstitial is placed; onFinish fires when it is removed, times out
     * or has no ad.
     */
    public interface AdCallback {
        void onAdShown();

        void onFinish();
    }
}
