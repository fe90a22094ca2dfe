/*
 * Holds the parsed server response for one device and runs its fetches off the main thread.
 * startLoad or refresh runs LoadTask, which fetches through the API client on a background thread,
 * then on the main thread marks the detail loaded and calls onLoaded on each listener. startSync
 * runs SyncTask the same way for chart history and calls onSynced. parse fills the public fields
 * from a JSON string and stores that string in the database cache under deviceKey, and isLocalOnly
 * parses the cached string back. cancelTasks returns the state to idle so that a later startLoad
 * can run again.
 */
package app.appliance;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.api.BravoTiaApiClient;
import app.api.BaseResponse;

import app.db.AirDatabase;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.InfoCard;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.TrendBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ViewUtils;

public class DeviceDetail extends BaseResponse {

    public DeviceBean device;
    public LatestBean latest;
    public TrendBean history;
    /**
     * Copied from device.deviceId in the constructor; it is the cache key in parse and isLocalOnly
     * and the key DeviceRegistry matches on.
     */
    public String deviceKey;
    public ArrayList<ReadingBean> recentReadings;
    public ArrayList<InfoCard> advice;
    public ArrayList<String> tips;

    // 3: idle, 2: loading, 1: loaded
    private int state = 3;
    /**
     * Kept free of duplicates by addListener; listeners are called in the order they were added,
     * from onPostExecute on the main thread.
     */
    private ArrayList<DeviceListener> listeners = new ArrayList<>();
    private LoadTask loadTask;
    private SyncTask syncTask;

    public interface DeviceListener {
        void onLoaded(DeviceDetail detail);
        void onSynced(DeviceDetail detail, ChartRequestBean reqBean);
    }

    public DeviceDetail(DeviceBean device) {
        this.device = device;
        this.deviceKey = device.deviceId;
    }

    public void addListener(DeviceListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a new fetch without checking or changing state, so it can run while another load is
     * in flight; the old task reference is overwritten, not cancelled.
     */
    public void refresh() {
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Only an idle detail starts loading; while loading or loaded, repeated calls do nothing, so
     * several listeners asking at once share one fetch.
     */
    public void startLoad() {
        if (state == 3) {
            state = 2;
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    public void startSync(ChartRequestBean reqBean) {
        syncTask = new SyncTask(reqBean);
        syncTask.execute();
    }

    /**
     * A task is cancelled only while still pending or running; a cancelled AsyncTask skips
     * onPostExecute, so state stays idle and no listener is told. A finished task keeps its
     * reference.
     */
    public void cancelTasks() {
        state = 3;
        if (loadTask != null && !loadTask.isCancelled()
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (syncTask != null && !syncTask.isCancelled()
                && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
            syncTask.cancel(true);
            syncTask = null;
        }
    }

    public boolean isLoaded() {
        return state == 1;
    }

    // Keeps the readings after the first one, at most three.
    private void updateRecentReadings() {
        if (latest == null || ViewUtils.isEmpty(latest.readings)) return;
        recentReadings = new ArrayList<>();
        int size = latest.readings.size();
        // recentReadings was already reset to an empty list, so a single reading leaves it empty;
        // with six readings max is 4 and indices 1 to 3 are kept.
        if (size <= 1) return;
        int max = Math.min(size, 4);
        for (int i = 1; i < max ; i++) {
            recentReadings.add(latest.readings.get(i));
        }
    }

    /**
     * An empty array returns before tips is replaced, so earlier tips survive; a non-string
     * element is converted by getString or throws.
     */
    private void parseTips(JSONArray capabilities) throws JSONException {
        if (capabilities == null) return;
        int count = capabilities.length();
        if (count == 0) return;
        tips = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String str = capabilities.getString(i);
            tips.add(str);
        }
    }

    /**
     * Unlike tips, an empty array still replaces advice with an empty list; optJSONObject yields
     * null for a non-object element, and that null is passed to InfoCard.
     */
    private void parseAdvice(JSONArray arr) {
        if (arr == null) return;
        advice = new ArrayList<>();
        int len = arr.length();
        for (int i = 0; i < len; i++) {
            JSONObject obj = arr.optJSONObject(i);
            InfoCard card = new InfoCard(obj);
            advice.add(card);
        }
    }

    /**
     * Only the first history entry becomes the TrendBean; further entries are ignored.
     */
    private void parseHistory(JSONArray arr) throws JSONException {
        if (arr == null || arr.length() == 0) return;
        JSONObject obj = arr.getJSONObject(0);
        history = new TrendBean(obj);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DeviceDetail.class != obj.getClass()) {
            return false;
        }
        DeviceDetail detail = (DeviceDetail) obj;
        // Equality and hashCode both depend only on device, so two details for equal devices match
        // whatever their loaded data.
        return device.equals(detail.device);
    }

    @Override
    public void parse(String src) throws JSONException {
        JSONObject json = new JSONObject(src);
        JSONObject applianceInfo = json.optJSONObject("appliance_info");
        JSONArray capabilities = json.optJSONArray("appliance_capabilities");
        JSONObject jsonLatest = json.optJSONObject("latest");
        JSONArray jsonAdvice = json.optJSONArray("health_advice");
        JSONArray jsonHistory = json.optJSONArray("history");

        if (applianceInfo != null) {
            device.loadBrandInfo(applianceInfo);
        }
        if (capabilities != null) {
            parseTips(capabilities);
        }
        if (jsonAdvice != null) {
            parseAdvice(jsonAdvice);
        }
        if (jsonLatest != null) {
            latest = new LatestBean(jsonLatest);
            updateRecentReadings();
        }
        if (jsonHistory != null) {
            parseHistory(jsonHistory);
        }
        status = SUCCESS;

        // The raw string is cached only after every present section parsed, so isLocalOnly later
        // replays the whole response.
        App app = App.Companion.getInstance();
        AirDatabase db = AirDatabase.getInstance(app);
        db.saveRequestCache(deviceKey, src);
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }

    @Override
    public boolean isLocalOnly() {
        try {
            App app = App.Companion.getInstance();
            AirDatabase db = AirDatabase.getInstance(app);
            String src = db.getRequestCache(deviceKey);
            if (!TextUtils.isEmpty(src)) {
                parse(src);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private class LoadTask extends AsyncTask<Void, Void, DeviceDetail> {

        @Override
        protected DeviceDetail doInBackground(Void... params) {
            App app = App.Companion.getInstance();
            BravoTiaApiClient client = BravoTiaApiClient.getInstance(app);
            return client.fetchAppliance(DeviceDetail.this);
        }

        @Override
        protected void onPostExecute(DeviceDetail detail) {
            // Marks loaded whatever the fetch returned; the returned detail is ignored and
            // listeners receive this instance.
            state = 1;
            for (DeviceListener listener : listeners) {
                listener.onLoaded(DeviceDetail.this);
            }
        }
    }

    private class SyncTask extends AsyncTask<Void, Void, DeviceDetail> {
        private ChartRequestBean request;

        public SyncTask(ChartRequestBean request) {
            this.request = request;
        }

        @Override
        protected DeviceDetail doInBackground(Void... params) {
            App app = App.Companion.getInstance();
            BravoTiaApiClient client = BravoTiaApiClient.getInstance(app);
            return client.fetchApplianceHistory(DeviceDetail.this, request);
        }

        @Override
        protected void onPostExecute(DeviceDetail detail) {
            // Leaves state untouched, so a finished sync never marks the detail loaded.
            for (DeviceListener listener : listeners) {
                listener.onSynced(DeviceDetail.this, request);
            }
        }
    }
}
