/*
 * Fetches interstitial bid ads through an API client, keeps them in a local database with their
 * banner images saved as files, and shows one at most once every 24 hours. setLatest starts a
 * LatestLoadTask, which passes the bids to the listener and then schedules a retry that runs the
 * load again. syncLatest starts an AdSyncTask, which merges incoming bids with cached records,
 * downloads images and deletes expired entries. showAd takes the first active ad from the store
 * and hands a view to the listener. Tracking URLs run on a fixed thread pool. release cancels all
 * of this and nulls the shared fields.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.api.BravoTiaApiClient;
import app.api.BidResponse;
import app.db.AirDatabase;
import app.db.Preferences;
import app.util2.FileUtils;
import app.util2.Log2;
import app.util2.ViewUtils;

import ads.AppEvents;

import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PmpAd;
import com.galrilor.airindex.widget.InterstitialAdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InterstitialAdController {
    private AdListener listener;
    private RefreshHandler refreshHandler;

    private Context context;
    private AirDatabase adStore;
    private InterstitialAdView adView;

    private LatestLoadTask loadTask;
    private LatestBean latest;

    private AdSyncTask syncTask;

    /**
     * Clamps the processor count minus one to the range 2..4. With 8 cores, min(7,4)=4 and
     * max(2,4)=4; with 2 cores, min(1,4)=1, which is raised to 2.
     */
    private final int poolSize = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));
    private final ExecutorService executor = Executors.newFixedThreadPool(poolSize);

    /**
     * RefreshHandler uses the no-argument Handler constructor, so it binds to the calling thread's
     * Looper; the controller must be built on a thread that has one, normally the main thread.
     */
    public InterstitialAdController(Context ctx, AdListener listener) {
        this.context = ctx;
        this.listener = listener;
        this.adStore = AirDatabase.getInstance(ctx);
        refreshHandler = new RefreshHandler();
    }
    
    /**
     * The null check matters because release nulls adStore while an AdSyncTask may still be
     * calling this from its background thread.
     */
    private void saveAd(PmpAd ad) {
        AirDatabase store = adStore;
        if (store != null) store.addPmp(ad);
    }

    private void updateAd(PmpAd ad) {
        AirDatabase store = adStore;
        if (store != null) store.updatePmpRecord(ad);
    }

    /**
     * The field is cleared only when a cancel is actually issued; a finished task is left in
     * place, and startLoad replaces it anyway.
     */
    private void cancelLoadTask() {
        AsyncTask<?,?,?> task = loadTask;
        if (task != null && task.isCancelled() == false && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            loadTask = null;
        }
    }

    private void cancelSyncTask() {
        AsyncTask<?,?,?> task = syncTask;
        if (task != null && task.isCancelled() == false && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            syncTask = null;
        }
    }

    private void flushStore() {
        AirDatabase store = adStore;
        if (store != null) store.deleteExpiredPmps();
    }

    /**
     * Makes a conditional GET for the banner image. On 200 it streams the body to a ".temp"
     * sibling file, which the finally block renames over the real file. On 304 it only marks the
     * ad's image as present. Any other code leaves the file and the record unchanged.
     */
    private void downloadImage(PmpAd ad) {
        File adImage = FileUtils.getPmpFile(ad.bannerAddress);

        if (adImage == null) return;

        File dir = adImage.getParentFile();

        // If the folder cannot be created, nothing is downloaded and imageStatus keeps its old
        // value, so a later sync tries again.
        if (dir.exists() == false) {
            boolean doDownload = dir.mkdirs();
            if (doDownload == false) return;
        }

        File tempImage = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean hasChanged = false;
        long lastModified = 0;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(ad.bannerAddress);
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept-Encoding", "identity");

            if (adImage.exists()) {
                lastModified = adImage.lastModified();
                if (lastModified > 0) {
                    conn.setIfModifiedSince(lastModified);
                }
            }

            conn.connect();
            int response = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == response) {
                hasChanged = true;
                tempImage = new File(dir, adImage.getName() + ".temp");
            } else if (HttpURLConnection.HTTP_NOT_MODIFIED == response) {
                ad.imageStatus = "Y";
                updateAd(ad);
            }

            if (hasChanged) {
                // A temp file left by an earlier interrupted download is removed first.
                tempImage.delete();
                // Returning here still runs the finally block; hasChanged is reset first so that
                // block does not try to rename a file that was never written.
                boolean createNew = tempImage.createNewFile();

                if (createNew == false) {
                    hasChanged = false;
                    return;
                }

                in = new BufferedInputStream(conn.getInputStream(), 8192);
                out = new BufferedOutputStream(new FileOutputStream(tempImage), 8192);
                lastModified = conn.getLastModified();
                byte[] buffer = new byte[8*1024];
                int c = 0;

                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }

                out.flush();
            }

        } catch (Exception e) {
            // tempImage is non-null whenever hasChanged is true, because both are set together on
            // a 200 response.
            if (hasChanged && tempImage.exists()) {
                tempImage.delete();
            }

            Log2.logErrorWithThrowable("PMPAd", "Error in the downloading image - ", e);
        } finally {
            // Streams must be closed before the rename below so that all buffered bytes are on
            // disk.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e) {
                // Clean up the temp file.
                if (hasChanged && tempImage.exists()) {
                    tempImage.delete();
                }

                e.printStackTrace();
            }

            if (conn != null) conn.disconnect();

            // The rename happens only if no error deleted the temp file, so a partly downloaded
            // image never replaces the cached one.
            if (hasChanged && tempImage.exists() && tempImage.renameTo(adImage)) {
                adImage.setLastModified(lastModified);
                ad.imageStatus = "Y";
                updateAd(ad);
                Log2.logVerbose("PMPAd", "download ad image finish");
            }
        }
    }

    /**
     * Allows only one load at a time; while a task is pending or running the call does nothing.
     * onPostExecute nulls loadTask, so the next call after it finishes starts a new task.
     */
    private void startLoad(LatestBean latest) {
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LatestLoadTask(latest);
            loadTask.execute();
        }
    }

    private void startSync(LatestBean latest) {
        if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
            syncTask = new AdSyncTask(latest);
            syncTask.execute();
        }
    }

    /**
     * decodeFile returns null for a file it cannot decode, and showAd treats null as nothing to
     * show.
     */
    private Bitmap loadBitmap(PmpAd ad) {
        File adImage = FileUtils.getPmpFile(ad.bannerAddress);

        if (adImage != null && adImage.exists()) {
            return BitmapFactory.decodeFile(adImage.getAbsolutePath());
        }

        return null;
    }

    /**
     * Snaps the screen size to one of four reference sizes when it matches one exactly or has the
     * same aspect ratio. Other sizes are returned unchanged. The branches are tried in order, so
     * the first matching ratio wins. Example: 1440x2560 gives 1440/1080 and 2560/1920, both
     * 1.3333334f, so it becomes 1080x1920. 1536x2304 matches the 640x960 ratio (2.4 on both axes).
     */
    private Point getScreenSize() {
        Point size = ViewUtils.getScreenSize(context);

        if ((size.x == 1080 && size.y == 1920)
                || ((size.x / (float) 1080) == size.y / (float) 1920)) {
            size.set(1080, 1920);
        } else if ((size.x == 720 && size.y == 1280)
                || ((size.x / (float) 720) == size.y / (float) 1280)) {
            size.set(720, 1280);
        } else if ((size.x == 640 && size.y == 960)
                || ((size.x / (float) 640) == size.y / (float) 960)) {
            size.set(640, 960);
        } else if ((size.x == 640 && size.y == 1136)
                || ((size.x / (float) 640) == size.y / (float) 1136)) {
            size.set(640, 1136);
        }

        return size;
    }

    /**
     * The view is created once and then reused, so the context from the first call is kept until
     * release.
     */
    private InterstitialAdView getAdView(Context context) {
        if (adView != null) return adView;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adView = new InterstitialAdView(context);
        adView.setBackgroundColor(0xFF000000);
        adView.setLayoutParams(params);

        return adView;
    }

    /**
     * Returns 0 when there is no connection or the type is neither Wi-Fi nor mobile, 2 for Wi-Fi,
     * 4, 5 or 6 for the listed mobile subtypes, and 3 for other mobile subtypes unless the subtype
     * name matches one of the three names in the default branch, which gives 5.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);     
        if (connectivityManager == null) {
            return 0;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isAvailable())
        {
            NetworkInfo.State state = info.getState();
            if ( state != null && NetworkInfo.State.CONNECTED == state)
            {
                int currentType = 0;
                if (ConnectivityManager.TYPE_WIFI == info.getType())
                {
                    currentType = 2;
                }
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) 
                {
                    switch (info.getSubtype())
                    {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            currentType = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            currentType = 5;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            currentType = 6;
                            break;
                        default:
                            String subTypeName = info.getSubtypeName();
                            if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subTypeName.equalsIgnoreCase("WCDMA")
                                    || subTypeName.equalsIgnoreCase("CDMA2000"))
                            {
                                currentType = 5;
                            }
                            else
                            {
                                currentType = 3;
                            }
                            break;
                    }
                }
                else
                {
                    currentType = 0;
                }

                return currentType;
            }
        }
        return 0;
    }

    /**
     * After release this returns an empty list, so the sync loop would treat every bid as new;
     * saveAd then does nothing because the store is null.
     */
    private ArrayList<PmpAd> getCachedAds() {
        AirDatabase store = adStore;
        return store != null ? store.getDefaultPmps() : new ArrayList<PmpAd>();
    }

    private ArrayList<PmpAd> getUnshownAds() {
        return adStore.getActivePmps();
    }

    public void syncLatest(LatestBean latest) {
         this.startSync(latest);
    }

    /**
     * Tasks are cancelled before the fields are nulled. executor.shutdown lets queued tracking
     * requests finish, but a later track call would be rejected by the pool. The controller cannot
     * be reused after this.
     */
    public void release() {
        cancelSyncTask();
        cancelLoadTask();
        executor.shutdown();

        if (refreshHandler != null) {
            refreshHandler.cancelRefresh();
            refreshHandler.cancelRetry();
            refreshHandler = null;
        }

        latest = null;
        context = null;
        adStore = null;
        listener = null;
        adView = null;
    }

    /**
     * The 24-hour gate compares against the last successful show. Example: shown at 10:00, then
     * called at 09:59 the next day gives 86,340,000 ms, which is under 86,400,000, so it returns.
     * The time is saved only after the listener gets the view; a missing bitmap or listener leaves
     * the gate open.
     */
    public void showAd(Activity activity) {
        Preferences pref = Preferences.getInstance();

        long lastShown = pref.getLastShownTime();
        long now = System.currentTimeMillis();

        if (now - lastShown < 24*60*60*1000) {
            return;
        }

        ArrayList<PmpAd> ads = getUnshownAds();

        if (ViewUtils.isEmpty(ads)) {
            if (listener != null) {
                listener.onNoAd();
            }
        } else {
            PmpAd ad = ads.get(0);
            Bitmap bitmap = loadBitmap(ad);

            if (bitmap == null || listener == null) return;

            InterstitialAdView view = getAdView(activity);
            view.setAd(ad);
            view.setImageBitmap(bitmap);

            listener.onAdShown(view);
            // The pre-increment updates the in-memory count before it is written, so the record
            // and the object agree.
            adStore.updatePmpDisplayCount(ad.campaignId, ++ad.displayCount);
            // After the ad is shown, the listener's onRefresh runs 5 seconds later.
            refreshHandler.scheduleRefresh();
            pref.setLastShownTime(now);
            AppEvents.trackDomobPmpSplash(ad.campaignId);
            trackAll(ad.impTrackings);
        }
    }

    /**
     * Holds two timers on the controller's Looper: REFRESH fires onRefresh 5 s after a show, and
     * RETRY restarts the load 15 s after each load completes. Every load schedules RETRY, so loads
     * repeat until release removes the pending messages.
     */
    private class RefreshHandler extends Handler {
        private static final int REFRESH = 1;
        private static final int RETRY = 2;
        private static final long REFRESH_TIME = 5000;
        private static final long RETRY_TIME = 15000;

        private void scheduleRefresh() {
            sendEmptyMessageDelayed(REFRESH, REFRESH_TIME);
        }

        private void scheduleRetry() {
            sendEmptyMessageDelayed(RETRY, RETRY_TIME);
        }

        private void cancelRefresh() {
            if (hasMessages(REFRESH)) {
                removeMessages(REFRESH);
            }
        }

        private void cancelRetry() {
            if (hasMessages(RETRY)) {
                removeMessages(RETRY);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH: {
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                break;
                case RETRY: {
                    // Uses the bean stored by setLatest, not the one the last task was started
                    // with.
                    startLoad(latest);
                }
                break;
            }
        }
    }

    /**
     * Empty URLs are skipped here. trackAll does not check each entry, so a bad entry only makes
     * its TrackTask log an error.
     */
    public void track(String url) {
        if (TextUtils.isEmpty(url)) return;

        executor.execute(new TrackTask(url));
    }

    public void trackAll(String[] urls) {
        if (urls == null) return;

        for (String url : urls) {
            executor.execute(new TrackTask(url));
        }
    }

    /**
     * Sends one GET and does not read the body; the response code is only logged. Failures are
     * logged and not retried.
     */
    private class TrackTask implements Runnable {
        private String url;

        public TrackTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;

            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(15000);
                conn.setDoInput(false);
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "close");
                conn.connect();
                int code = conn.getResponseCode();
                Log2.logVerbose("TrackRunnable", url + " PMP Track response code = " + code);
            } catch (IOException e) {
                Log2.logErrorWithThrowable("TrackRunnable", url + " Error in PMP track request -", e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * The request runs on a background thread; the result is handled on the thread that owns
     * AsyncTask callbacks, where the listener and handler are touched.
     */
    private class LatestLoadTask extends AsyncTask<Void, Void, BidResponse> {

        private LatestBean bean;
        private BravoTiaApiClient apiClient;

        public LatestLoadTask(LatestBean bean) {
            this.bean = bean;
            this.apiClient = BravoTiaApiClient.getInstance(context);
        }

        @Override
        protected BidResponse doInBackground(Void... params) {
            BidResponse results = apiClient.requestSplash(bean);

            return results;
        }

        @Override
        protected void onPostExecute(BidResponse results) {
            // The listener gets the bids first, then one win-notice request per bid is queued.
            if (results.isSuccess() && isCancelled() == false) {
                ArrayList<PmpAd> ads = results.getBids();

                if (ViewUtils.isEmpty(ads) == false) {
                    if (listener != null) {
                        listener.onAdsLoaded(ads);
                    }

                    for (PmpAd ad : ads) {
                        track(ad.nurl);
                    }
                }
            }

            // Runs whether or not the request succeeded. Nulling loadTask lets the retry start a
            // new task, and the retry is scheduled on failure too, so loading keeps cycling.
            results.reset();
            loadTask = null;
            bean = null;
            apiClient = null;
            refreshHandler.scheduleRetry();
        }

    }

    /**
     * The screen size is read in the constructor, on the calling thread, and is not read again
     * from doInBackground.
     */
    private class AdSyncTask extends AsyncTask<Void, Void, BidResponse> {

        private LatestBean bean;
        private BravoTiaApiClient apiClient;
        private Point screenSize;

        public AdSyncTask(LatestBean bean) {
            this.bean = bean;
            this.apiClient = BravoTiaApiClient.getInstance(context);
            this.screenSize = getScreenSize();
        }

        /**
         * Linear search that returns the first cached ad with the same campaign id, or null.
         */
        private PmpAd findMatch(ArrayList<PmpAd> ads, String adId) {
            for (PmpAd ad : ads) {
                // The cached ad's campaignId may be null, but the incoming bid's must not be.
                if (adId.equals(ad.campaignId)) {
                    return ad;
                }
            }

            return null;
        }

        @Override
        protected BidResponse doInBackground(Void... params) {
            Point size = screenSize;
            BidResponse results = apiClient.requestSplashWithSize(bean, size);

            // Merges each bid into the store. A known campaign copies the cached imageStatus so
            // the update keeps it, and its image is downloaded only while the status is "N". A new
            // campaign is inserted, then its image is downloaded. Downloads run one after another
            // on this thread, and cancellation is checked between ads.
            if (results.isSuccess() && isCancelled() == false) {
                ArrayList<PmpAd> ads = results.getInterstitialBids();

                ArrayList<PmpAd> cached = getCachedAds();

                for (PmpAd ad : ads) {
                    if (isCancelled()) break;
                    PmpAd cache = findMatch(cached, ad.campaignId);

                    if (cache != null) {
                        ad.imageStatus = cache.imageStatus;
                        updateAd(ad);

                        if ("N".equals(ad.imageStatus)) {
                            downloadImage(ad);
                        }
                    } else {
                        saveAd(ad);
                        downloadImage(ad);
                    }
                }
            }

            // Expired entries are removed only after the merge, so a bid that was just saved is
            // never deleted mid-loop.
            if (isCancelled() == false) {
                flushStore();
            }

            return results;
        }

        @Override
        protected void onPostExecute(BidResponse results) {
            // Sends win notices for every interstitial bid in the response, cached or new.
            ArrayList<PmpAd> ads = results.getInterstitialBids();

            if (ads != null && isCancelled() == false) {
                for (PmpAd ad : ads) {
                    track(ad.nurl);
                }
            }

            // Nulling syncTask lets the next syncLatest start a new task.
            results.reset();
            syncTask = null;
            bean = null;
            apiClient = null;
        }
    }

    /**
     * Stores the bean so that later RETRY messages reload with it, then starts a load at once.
     */
    public void setLatest(LatestBean latest) {
        this.latest = latest;
        startLoad(latest);
    }

    /**
     * onAdsLoaded and onRefresh are called from AsyncTask and Handler callbacks; onNoAd and
     * onAdShown run on the thread that called showAd.
     */
    public interface AdListener {
        void onAdsLoaded(ArrayList<PmpAd> results);
        void onRefresh();
        void onNoAd();
        void onAdShown(ImageView ad);
    }
}
