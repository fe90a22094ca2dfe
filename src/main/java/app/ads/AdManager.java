/*
 * Loads ads from the API client, keeps them in the app database with a cached banner image per ad,
 * and shows one stored ad at most once every 24 hours as a full-screen view handed to the
 * listener. setLatestBean starts a banner load whose result goes to onAdsLoaded, and the handler
 * then re-runs that load every 15 s until release(). refreshAds separately fetches interstitials,
 * merges them into the database and downloads missing images on the task's worker thread. Showing
 * an ad raises its stored display count, starts a countdown that ends in onLoadTimeout, and fires
 * its display tracking URLs on a small thread pool. loadTask, refreshTask and latestBean are
 * shared by the public methods, the tasks and the handler.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.bean.FocusAd;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.widget.AdWebView;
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

import app.api.AdsResponse;
import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import app.db.Preferences;
import app.util2.FileUtils;
import app.util2.Log2;
import app.util2.ViewUtils;

import ads.AppEvents;

public class AdManager {

    /**
     * Pool size is the processor count minus one, held between 2 and 4: 8 cores give min(7, 4) =
     * 4, while 2 cores give min(1, 4) = 1, which is raised to 2.
     */
    private final int threadCount = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));
    /**
     * Runs only the tracking requests; release() shuts it down, after which execute in trackEvent
     * and trackAll would throw RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(threadCount);

    private AirDatabase store;
    private Context context;
    private AdListener listener;

    private CountdownHandler countdown;
    private LoadTask loadTask;
    private RefreshTask refreshTask;
    /**
     * Set by setLatestBean and cleared to null by either task when it finishes, so the retry
     * message can pass null to startLoad.
     */
    private LatestBean latestBean;

    /**
     * Created on first use and reused for every later show, keeping the context of that first
     * call.
     */
    private InterstitialAdView interstitialView;
    private AdWebView webView;

    /**
     * Needs the banner image already cached on disk by downloadImage; with no readable image or no
     * listener it returns before anything is counted or tracked.
     */
    private void showInterstitial(Context context, FocusAd ad){
        Bitmap bitmap = loadBitmap(ad);
        if(bitmap == null || listener == null) return;

        InterstitialAdView view = getInterstitialView(context);
        view.setAd(ad);
        view.setImageBitmap(bitmap);
        listener.onAdShown(view);
        // The pre-increment updates the in-memory ad and stores the new count, so a count of 2
        // becomes 3 in both places.
        store.updateAdDisplayCount(ad.campaignId, ++ad.displayCount);
        countdown.startTicking();
        trackAll(ad.spaceId, ad.displayTracks);
        AppEvents.trackBlueFocusSplash(ad.campaignId);
    }

    /**
     * Same bookkeeping as showInterstitial, but needs no cached image, since the web view is given
     * the ad itself.
     */
    private void showWebAd(Context context, FocusAd ad){
        if(listener == null) return;

        AdWebView view = getWebView(context);
        view.setAd(ad);
        listener.onAdShown(view);
        store.updateAdDisplayCount(ad.campaignId, ++ad.displayCount);
        countdown.startTicking();
        trackAll(ad.spaceId, ad.displayTracks);
        AppEvents.trackBlueFocusSplash(ad.campaignId);
    }

    /**
     * Updates the existing row for the ad; new ads go through removeAd, which calls saveAdDirect
     * instead.
     */
    private void saveAd(FocusAd ad){
        store.updateAdDirect(ad);
    }

    private void releaseStore(){
        store.deleteExpiredAds();
    }

    /**
     * decodeFile returns null for a file it cannot decode, so callers treat that the same as a
     * missing image.
     */
    private Bitmap loadBitmap(FocusAd ad){
        File image = FileUtils.getPmpFile(ad.bannerAddress);
        if(image.exists()) {
            return BitmapFactory.decodeFile(image.getAbsolutePath());
        }
        return null;
    }

    /**
     * Conditional download: when an image file already exists, its modification time is sent as
     * If-Modified-Since, so a 304 reply marks the ad's image as present without transferring it
     * again.
     */
    private void downloadImage(FocusAd ad) {
        File file = FileUtils.getPmpFile(ad.bannerAddress);
        if (file == null) return;

        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) return;
        }

        HttpURLConnection connection = null;
        File temp = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        long lastModified = 0;
        try {
            connection = (HttpURLConnection) new URL(ad.bannerAddress).openConnection();
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (file.exists()) {
                lastModified = file.lastModified();
                if (lastModified > 0) connection.setIfModifiedSince(lastModified);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (200 == responseCode) {
                // Data goes to a side file and is only renamed over the image once complete, so a
                // failed transfer never replaces a good cached image. A .temp file left from an
                // earlier attempt is removed first; if it cannot be removed, nothing is written.
                temp = new File(parentDir, file.getName() + ".temp");
                if (temp.exists() && !temp.delete()) temp = null;
                if (temp != null && temp.createNewFile()) {
                    in = new BufferedInputStream(connection.getInputStream(), 8192);
                    out = new BufferedOutputStream(new FileOutputStream(temp), 8192);
                    // Kept so the finished file takes the server's Last-Modified as its own time
                    // and the next request asks about that date; without that header this is 0,
                    // the file time becomes 0 and the next request sends no If-Modified-Since.
                    lastModified = connection.getLastModified();

                    byte[] buff = new byte[8192];
                    int count;
                    while ((count = in.read(buff)) != -1) {
                        out.write(buff, 0, count);
                    }
                    out.flush();
                }
            } else if (304 == responseCode) {
                // Not modified: the cached file is still current, so the ad is marked as having
                // its image.
                ad.imageStatus = "Y";
                saveAd(ad);
            }
        } catch (Exception ex) {
            // Deleting the partial file stops the rename step in finally from installing it.
            if (temp != null && temp.exists()) temp.delete();
            Log2.logErrorWithThrowable("BlueFocus", "Error in the downloading image - ", ex);
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e) {
                if (temp != null && temp.exists()) temp.delete();
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
                // move the downloaded temp file over the cached image
                if (temp != null && temp.exists() && temp.renameTo(file)) {
                    file.setLastModified(lastModified);
                    ad.imageStatus = "Y";
                    saveAd(ad);
                    Log2.logVerbose("BlueFocus", "download ad image finish");
                }
            }
        }
    }

    /**
     * Starts a banner load only when none is running, so a call while one is pending is dropped; a
     * finished task is replaced because an AsyncTask can be executed only once.
     */
    private void startLoad(LatestBean bean){
        if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    /**
     * Same single-instance rule for the interstitial refresh.
     */
    private void startRefresh(LatestBean bean){
        if(refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
            refreshTask = new RefreshTask();
            refreshTask.execute();
        }
    }

    private InterstitialAdView getInterstitialView(Context context){
        if(interstitialView != null) return interstitialView;

        // Fills the parent both ways so the ad covers the whole container it is added to.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        interstitialView = new InterstitialAdView(context);
        interstitialView.setBackgroundColor(Color.BLACK);
        interstitialView.setLayoutParams(params);

        return interstitialView;
    }

    private AdWebView getWebView(Context context){
        if(webView != null) return webView;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new AdWebView(context);
        webView.setBackgroundColor(Color.WHITE);
        webView.setLayoutParams(params);

        return webView;
    }

    /**
     * Requests interstitials for the user's location, merges them into the database and downloads
     * their images synchronously on the worker thread, so the whole refresh, downloads included,
     * ends before onPostExecute.
     */
    private class RefreshTask extends AsyncTask<Void, Void, AdsResponse>{

        private BravoTiaApiClient repository;

        public RefreshTask(){
            repository = BravoTiaApiClient.getInstance(context);
        }

        @Override
        protected AdsResponse doInBackground(Void... voids) {
            Point coordinate = ViewUtils.getUserLocation(context);
            AdsResponse response = repository.requestInterstitial(coordinate);

            // A failed or cancelled request leaves the stored ads untouched.
            if (response.isSuccess() && !isCancelled()) {
                // If ads exist in DB, then replace it by refreshed data
                // Otherwise, insert it to DB
                ArrayList<FocusAd> dbFocusAdArrayList = getCachedAds();
                ArrayList<FocusAd> webFocusAdArrayList = response.getInterstitialAds();
                for (FocusAd webAd : webFocusAdArrayList) {
                    FocusAd dbAd = findAdById(dbFocusAdArrayList, webAd.campaignId);
                    if (dbAd != null) {
                        // ad exists
                        webAd.imageStatus = dbAd.imageStatus;
                        saveAd(webAd);
                        if ("N".equals(webAd.imageStatus)) {
                            downloadImage(webAd);
                        }
                    } else {
                        // Material type 3 needs no image and is marked ready; other new ads keep
                        // the image status they arrived with and are downloaded right away.
                        if (webAd.materialType == 3) {
                            // skip download image
                            webAd.imageStatus = "Y";
                        }
                        // removeAd calls saveAdDirect, which stores this new ad.
                        removeAd(webAd);
                        if (webAd.materialType != 3) {
                            downloadImage(webAd);
                        }
                    }
                }
            }

            // Expired ads are removed after every uncancelled request, even one that failed.
            if(!isCancelled()){
                releaseStore();
            }

            return response;
        }

        /**
         * Linear search returning the first cached ad with the same campaign id, or null when
         * there is none.
         */
        private FocusAd findAdById(ArrayList<FocusAd> ads, String id) {
            for (FocusAd ad : ads) {
                if (id.equals(ad.campaignId)) {
                    return ad;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AdsResponse response) {
            // Each returned interstitial's win notice is sent once, after the database work;
            // trackEvent skips an empty url.
            ArrayList<FocusAd> adArrayList = response.getInterstitialAds();
            if (adArrayList != null && !isCancelled()) {
                for (FocusAd ad : adArrayList) {
                    trackEvent(ad.spaceId, ad.winNotice);
                }
            }

            response.reset();

            // Release memory
            refreshTask = null;
            // Clearing refreshTask lets the next refreshAds start a new task at once.
            latestBean = null;
            repository = null;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, AdsResponse>{

        private BravoTiaApiClient repository;

        public LoadTask(){
            repository = BravoTiaApiClient.getInstance(context);
        }

        @Override
        protected AdsResponse doInBackground(Void... voids) {
            // The banner request runs off the main thread; its result is handled in onPostExecute
            // on the main thread.
            return repository.requestBanner();
        }

        @Override
        protected void onPostExecute(AdsResponse response) {

            // notify the listener
            if(response.isSuccess() && !isCancelled()) {
                ArrayList<FocusAd> adArrayList = response.getMatterAds();
                if (!ViewUtils.isEmpty(adArrayList)) {
                    if(listener != null){
                        listener.onAdsLoaded(adArrayList);
                    }

                    for(FocusAd ad : adArrayList){
                        trackEvent(ad.spaceId, ad.winNotice);
                    }
                }
            }

            response.reset();

            // Clear memory
            loadTask = null;
            latestBean = null;
            repository = null;

            // This runs after every load, successful or not. Message 2 then calls startLoad again,
            // so banner loading repeats about every 15 s plus the request time, until release().
            countdown.scheduleRetry();
        }
    }

    /**
     * Message 1 drives the display countdown and message 2 the repeating banner load; release()
     * drops both through removeCallbacksAndMessages.
     */
    private class CountdownHandler extends Handler {

        /**
         * Five one-second ticks count this down from 5000 to 0, and the sixth tick fires
         * onLoadTimeout, about 6 s after startTicking. startTicking resets it, so every show gets
         * the full countdown.
         */
        private int remainingMillis = 5000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tick();
                    break;
                case 2:
                    startLoad(latestBean);
                    break;
            }
        }

        private void startTicking(){
            remainingMillis = 5000;
            sendEmptyMessageDelayed(1, 1000);
        }

        private void scheduleRetry(){
            sendEmptyMessageDelayed(2, 15000);
        }

        private void tick(){
            if (remainingMillis == 0) {
                if (listener != null) {
                    listener.onLoadTimeout();
                }
            } else {
                remainingMillis -= 1000;
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * The handler is created with the constructing thread's looper, so the manager must be built
     * on a thread that has one, such as the main thread.
     */
    public AdManager(Context context, AdListener listener) {
        this.context = context;
        this.listener = listener;

        store = AirDatabase.getInstance(context);
        countdown = new CountdownHandler();
    }

    private ArrayList<FocusAd> getCachedAds(){
        return store.getAdDirects();
    }

    /**
     * Active rows only; showAd takes the first of them, so the database's ordering decides which
     * ad is shown.
     */
    private ArrayList<FocusAd> getStoredAds(){
        return store.getActiveAdDirects();
    }


    private void removeAd(FocusAd ad){
        store.saveAdDirect(ad);
    }

    /**
     * Returns 2 for a connected Wi-Fi network, 3 for connected mobile data and 0 otherwise,
     * including no service, no active network, a network still connecting, or any other connected
     * type such as Ethernet.
     */
    public static int getNetworkType(Context context) {
        // Check network
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return 0;

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable()) {
            NetworkInfo.State networkState = ni.getState();
            if (networkState != null && NetworkInfo.State.CONNECTED == networkState) {
                if (ConnectivityManager.TYPE_WIFI == ni.getType()) return 2;
                else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) return 3;
            }
        }
        return 0;
    }

    /**
     * Shows at most one ad per 24 hours (86,400,000 ms): with the last show at 10:00 and now 09:00
     * the next day, the gap is 23 h and the method returns without any callback.
     */
    public void showAd(Activity root) {
        Preferences prefs = Preferences.getInstance();
        long last = prefs.getLastAdTime();
        long now = System.currentTimeMillis();
        if(now - last < 86400000L) return;

        ArrayList<FocusAd> ads = getStoredAds();
        if(ViewUtils.isEmpty(ads)){
            if(listener != null){
                listener.onNoAd();
            }
            return;
        }

        // Material type 1 uses the cached bitmap; every other type, including 3, is shown as a web
        // view.
        FocusAd ad = ads.get(0);
        if(ad.materialType == 1){
            showInterstitial(root, ad);
        }
        else{
            showWebAd(root, ad);
        }

        // The time is recorded once a stored ad is picked, even when showInterstitial returned
        // without showing because its image was not cached.
        prefs.setLastAdTime(now);
    }

    /**
     * Fire-and-forget: the request runs on the pool and only its response code is logged.
     */
    public void trackEvent(String spaceId, String url){
        if(TextUtils.isEmpty(url)) return;
        executor.execute(new TrackRunnable(spaceId, url));
    }

    public void trackAll(String spaceId, FocusAd.DisplayTrack[] tracks){
        if(tracks == null) return;

        for(FocusAd.DisplayTrack track : tracks){
            // Only tracks with event 0 are fired here, one pool task each.
            if(track.event == 0){
                executor.execute(new TrackRunnable(spaceId, track.url));
            }
        }
    }

    /**
     * Starts the repeating banner load; a call while a load is pending replaces the bean but
     * starts no second task.
     */
    public void setLatestBean(LatestBean bean){
        latestBean = bean;
        startLoad(bean);
    }

    public void refreshAds(LatestBean bean) {
        startRefresh(bean);
    }

    /**
     * Stops the repeating banner loads and the countdown, cancels the tasks and shuts the pool
     * down. The manager is not used afterwards.
     */
    public void release() {
        countdown.removeCallbacksAndMessages(null);
        if (loadTask != null) loadTask.cancel(true);
        if (refreshTask != null) refreshTask.cancel(true);
        executor.shutdown();
    }

    private class TrackRunnable implements Runnable{

        private String url;
        /**
         * Holds the space id, used only in the log line.
         */
        private String eventName;

        public TrackRunnable(String spaceId, String url){
            this.url = url;
            eventName = spaceId;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                // No body is read or sent; only the status code is fetched and logged.
                connection.setDoInput(false);
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log2.logVerbose("TrackRunnable", url + " BlueFocus Track response code = " + responseCode + " - " + eventName);

            } catch (IOException e) {
                Log2.logErrorWithThrowable("TrackRunnable", url + " Error in BlueFocus track request -", e);
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * onAdsLoaded arrives on the main thread from onPostExecute, onLoadTimeout on the looper of
     * the thread that built the manager, and onAdShown and onNoAd on the thread that calls showAd.
     */
    public interface AdListener {
        void onAdsLoaded(ArrayList<FocusAd> ads);
        void onLoadTimeout();
        void onNoAd();
        void onAdShown(View view);
    }
}
