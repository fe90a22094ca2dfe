/*
 * Wraps one stored device for the detail screens. Subclasses supply the live appliance, its name
 * and history loading, while this base resolves level scales, model and product codes and help
 * links, and reports back through a ControlListener. The constructor takes the device record, the
 * App singleton and the database. release nulls all three and cancels any pending standards fetch,
 * after which getBrand and the code getters return null. startFetch runs a background request, and
 * its result updates the App's brand map before onFetched fires.
 */
package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AirLevelPalette;
import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.StandardConfig;

import java.util.ArrayList;
import java.util.Arrays;

import ads.AppEvents;
import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import app.philips.control.ControlContract;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.util2.ViewUtils;

public abstract class DeviceControl {

    protected ControlListener listener;
    /**
     * Fixed scale returned for the "iaql" category; getFilters returns this list itself, so
     * callers share it.
     */
    private final ArrayList<String> levels = new ArrayList<>();
    /**
     * Returned for "tvoc" by getLevelItems; the first entry is empty.
     */
    private final ArrayList<String> levelLabels = new ArrayList<>();
    private App app;
    protected DeviceBean device;
    protected AirDatabase store;
    /**
     * Set by startFetch and cleared on completion or by cancelFetch, so it is non-null only while
     * a fetch may be pending.
     */
    private FetchTask fetchTask;

    public DeviceControl(DeviceBean device) {
        this.device = device;
        this.app = App.Companion.getInstance();
        this.store = AirDatabase.getInstance(this.app);

        levels.addAll(Arrays.asList("0", "3", "6", "9", "12"));
        levelLabels.addAll(Arrays.asList("", "L1", "L2", "L3", "L4"));
    }

    public abstract ControlContract getDevice();

    public abstract String getName();

    public String getModelName() {
        return device.brandSmallLogoUrl;
    }

    public String getDisplayName() {
        return device.displayBrandModel;
    }
    /**
     * Fetch device history from server for display
     */
    public abstract void load(String beanType);

    /**
     * Fetch standard configs from server
     */
    private class FetchTask extends AsyncTask<Void, Void, StandardConfig> {

        @Override
        protected StandardConfig doInBackground(Void... params) {
            // Runs on a background thread, so the network call does not block the UI;
            // onPostExecute then runs on the main thread.
            BravoTiaApiClient client = BravoTiaApiClient.getInstance(app);
            return client.fetchStandards();
        }

        @Override
        protected void onPostExecute(StandardConfig standardConfig) {
            fetchTask = null; //Set fetch task to null.
            if (standardConfig.isSuccess()) {
                // The app check covers release having run while the request was in flight.
                if(app != null) app.setBrandMap(standardConfig.standards);
                if (listener != null) listener.onFetched();
            }
        }
    }

    private void cancelFetch() {
        // Cancels only a task that is still running; the reference is cleared in every case.
        if (fetchTask != null && !fetchTask.isCancelled() && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
        }
        fetchTask = null;
    }

    public ArrayList<String> getFilters(String category) {
        // Any category other than "iaql" looks up labels in the selected palette, under a key
        // built from the model code and the category; null means no palette is selected.
        if("iaql".equals(category)) {
            return levels;
        }

        AirLevelPalette brand = getBrand();
        if(brand == null) return null;
        String key = DeviceDisplayHelper.getAirVibeSensorName(getModelCode(), category);
        return brand.getLabels(key);
    }

    public ArrayList<String> getLevelItems(String category) {
        // "tvoc" gets the L-labels; every other category falls through to getFilters.
        if("tvoc".equals(category)) {
            return levelLabels;
        }
        return getFilters(category);
    }
    public String getFilterInfo(String category) {
        // category is not consulted; the address comes from the app-wide configuration, or is null
        // when none is loaded.
        AppConfig appConfig = App.Companion.getInstance().getBrandRegistry();
        if(appConfig == null) return null;
        return appConfig.philipsHomelabAddress;
    }

    public String getSupportUrl() {
        return String.format("https://purifier-help.example/app/%s/purifier_connectivity_issue.html", app.getLanguageTag());
    }

    public String getFilterUrl() {
        // With no product code, String.format writes the text "null" into the model parameter.
        return String.format("https://purifier-help.example/app/philips/filter_instruction/index.html?model=%s&lang=%s", getProductCode(), app.getLanguageTag());
    }
    /**
     * The base version ignores the listener; subclasses that report values override it.
     */
    public void setValueListener(ValueListener l){}

    protected String getModelCode() {
        return device == null ? null : device.modelId;
    }

    protected String getProductCode() {
        return device == null ? null : device.modelNumber;
    }

    public AirLevelPalette getBrand() {
        if(app == null) return null;
        return app.getSelectedBrand();
    }

    public void startFetch() {
        // Each call creates a new task and overwrites the reference, so cancelFetch only reaches
        // the latest one.
        fetchTask = new FetchTask();
        fetchTask.execute();
    }

    public void release() {
        app = null;
        device = null;
        store = null;
        cancelFetch();
    }

    public void shareDeviceId(Context context) {
        // With no device, a null URL is passed on to both the opener and the event log.
        String deviceUrl = (device == null ? null : device.brandUrl);
        ViewUtils.openUrl(context, deviceUrl);
        AppEvents.trackDetailBrand(deviceUrl);
    }

    public void shareText(Context context, CharSequence deviceInfo) {
        if(deviceInfo == null) return;

        String info = deviceInfo.toString();
        ViewUtils.openUrl(context, info);
        AppEvents.trackPhilipsBuyFilter(info);
    }

    public void shareContact(Context context) {
        // Prefers the appliance's manual URL, then the URL of the brand registered under
        // "philips"; the event is logged either way.
        String address = getDevice().getManualUrl();
        if(address == null) {
            BrandBean brand = App.Companion.getInstance().getBrand("philips");
            address = brand == null ? null : brand.url;
        }
        ViewUtils.openUrl(context, address);
        AppEvents.trackPhilipsManual();
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Screens register these through setListener; onResult carries a status code, the data type
     * and the parsed level entries.
     */
    public interface ControlListener {
        void onStateChanged();
        void onDisconnected();
        void onLost();
        void onNameChanged(String name);
        void onFetched();
        void onTimeout();
        void onResult(int code, String beanType, ArrayList<LevelDescription> logs);
    }

    public interface ValueListener {
        void onValue(String value);
    }
}
