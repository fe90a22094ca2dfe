/*
 * Guides pairing an Air352 device over Wi-Fi in two steps held in a ViewFlipper. Child 0 takes the
 * network name and password, and child 1 shows a connect animation. The next menu item moves from
 * step 0 to step 1, and on step 1 it starts configuration through WifiConnector, a ConfigManager
 * subclass. When its onResult reports success, the returned MAC becomes deviceId and AddDeviceTask
 * registers the device through DeviceApi, then hands the resulting DeviceBeans to the host
 * DevicesEditActivity. The connector is created in onCreate and serves the lifecycle methods until
 * onDestroy releases it, and its configuring flag prevents a second configuration from starting
 * while one is running.
 */
package com.galrilor.airindex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.api.ApiResult;
import com.galrilor.airindex.api.DeviceApi;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.utils.AppUtils;
import com.galrilor.airindex.utils.Logger;
import com.galrilor.airindex.widget.ToastUtils;
import com.velmevan.easy.joine.lib.Config;
import com.velmevan.easy.joine.lib.ConfigManager;
import com.velmevan.easy.joine.lib.WifiUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Air352ConnectFragment extends DeviceConnectFragment {

    /**
     * Set by a cast in onAttach, so a host that is not a DevicesEditActivity throws
     * ClassCastException.
     */
    private DevicesEditActivity activity;
    private WifiConnector connector;
    private ProgressDialog progressDialog;
    private final String defaultMacAddress = "009569ADAB02";
    /**
     * Holds the MAC reported by a successful configuration result. It is sent as mac_address in
     * the add request.
     */
    private String deviceId;
    /**
     * Null when no add request is in flight. onPostExecute and cancelAddDeviceTask clear it.
     */
    private AddDeviceTask addDeviceTask;
    private DeviceApi deviceApi;
    private MenuItem nextMenuItem;
    private ViewFlipper flipper;
    private EditText ssidEdit;
    private EditText passwordEdit;
    private ImageView connectImage;
    private AnimatedImageDrawable connectAnimation;

    public static Air352ConnectFragment newInstance() {
        return new Air352ConnectFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DevicesEditActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pre-fills the network name from the host. connector.start() relies on the connector that
        // onCreate created.
        String ssid = activity.getCurrentSsid();
        ssidEdit.setText(ssid);
        passwordEdit.requestFocus();
        // 开始监测WiFi状态
        connector.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flipper is inflated only once and kept until onDetach, so the current step and the
        // typed text survive view recreation. loadConnectImage needs flipper to be set first.
        if (flipper == null) {
            flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_air352_wifi_connect, container, false);
            ssidEdit = flipper.findViewById(R.id.air352_connect_ssid_id);
            passwordEdit = flipper.findViewById(R.id.air352_connect_password_id);
            loadConnectImage();
        }
        return flipper;
    }

    @Override
    public void onResume() {
        super.onResume();
        connector.resume();

        // Returning to the screen while on step 1 restarts the animation that onPause left behind.
        if (flipper.getDisplayedChild() == 1) {
            if (connectAnimation != null && !connectAnimation.isRunning()) {
                connectAnimation.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止WiFi监测
        connector.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the connector, cancels any add request, dismisses the dialog and stops the
        // animation, then drops the references.
        connector.release();
        cancelAddDeviceTask();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (connectAnimation != null) {
            connectAnimation.stop();
            connectAnimation = null;
        }
        if (connectImage != null) {
            connectImage.setImageDrawable(null);
            connectImage = null;
        }

        connector = null;
        progressDialog = null;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        nextMenuItem = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        flipper = null;
        activity = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            activity.setTitle(brand.name);
        }
    }

    @Override
    public String getPageName() {
        return "Air352";
    }

    @Override
    public void onStart() {
        super.onStart();

        activity.setTitle(brand.name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The connector's constructor reads activity, which onAttach has already set by the time
        // onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        connector = new WifiConnector();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        nextMenuItem = menu.findItem(R.id.menu_next_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next_id) {
            int displayedChild = flipper.getDisplayedChild();
            // On step 0 this hides the keyboard and moves to the animation. On step 1 it shows the
            // progress dialog, starts configuration and stops the animation. The item counts as
            // handled on any step.
            if (displayedChild == 0) {
                hideKeyboard(passwordEdit);
                flipper.showNext();

                if (connectAnimation != null && !connectAnimation.isRunning()) {
                    connectAnimation.start();
                }
            } else if (displayedChild == 1) {
                // 链接设备
                showProgressDialog();
                startWifiConfig();
                if (connectAnimation != null) {
                    connectAnimation.stop();
                }
            }
            return true;
        }
        return false;
    }

    private void showProgressDialog() {
        // One dialog is reused. Because it cannot be cancelled, it stays up until showConnectFail
        // or onPostExecute dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.show();
    }

    private void cancelAddDeviceTask() {
        // 删除任务
        if (addDeviceTask != null && !addDeviceTask.isCancelled() && addDeviceTask.getStatus() != AsyncTask.Status.FINISHED) {
            addDeviceTask.cancel(true);
            addDeviceTask = null;
        }
    }

    /**
     * 启动设备配置
     */
    private void startWifiConfig() {
        // The password is trimmed, so leading and trailing spaces are not sent.
        String password = passwordEdit.getText().toString().trim();
        // While a configuration is running, another press only logs a message.
        if (!connector.configuring) {
            String ssid = connector.getSsid();

            WifiUtils utils = new WifiUtils(activity.getApplicationContext());
            WifiInfo wifiInfo = utils.getConnectionInfo();

            WifiManager mWifiManager = utils.getWifiManager();

            // Quote characters are removed, so "\"Home\"" becomes Home.
            ssid = ssid.replace("\"", "");

            if (!mWifiManager.isWifiEnabled() || ssid.length() == 0 || "0x".equals(ssid) || "<none>".equals(wifiInfo.getBSSID())) {
                showConnectFail();
                return;
            }
            // 开始链接设备
            connector.startConfig(ssid, password);
            // onResult ignores any result that arrives while this flag is false.
            connector.configuring = true;
        } else {
            Logger.debug("Air352", "正在配置...");
        }
    }

    private void showConnectFail() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtils.show("Connect fail", Toast.LENGTH_SHORT);
    }

    private void loadConnectImage() {
        try {
            // The animated image is only loaded from API 28 on, because it needs ImageDecoder. On
            // older versions connectAnimation stays null, and every use of it checks for that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int width = getResources().getDisplayMetrics().widthPixels;
                connectImage = flipper.findViewById(R.id.air352_connect_img);
                ViewGroup.LayoutParams layoutParams = connectImage.getLayoutParams();
                // Keeps a 750:612 aspect ratio at full screen width. A 1080 px wide screen gives
                // 1080 / 750 * 612 = 881.28, so the height is 881.
                layoutParams.height = Math.round(width / 750f * 612);
                ImageDecoder.Source source = ImageDecoder.createSource(getResources(), R.drawable.air352_connect);
                connectAnimation = (AnimatedImageDrawable) ImageDecoder.decodeDrawable(source);
                connectImage.setImageDrawable(connectAnimation);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On step 1 this goes back to step 0, stops the animation and returns true to consume the back
     * press. On step 0 it returns false.
     */
    public boolean handleBack() {
        if (flipper.getDisplayedChild() == 1) {
            flipper.showPrevious();
            if (connectAnimation != null) {
                connectAnimation.stop();
            }
            return true;
        }
        return false;
    }

    /**
     * 添加设备
     */
    private void startAddDeviceTask() {
        // DeviceApi is fetched lazily and reused for later requests.
        if (deviceApi == null) {
            deviceApi = DeviceApi.getInstance(getContext());
        }
        String idfv = FIApp.getInstance().getIdfv();
        addDeviceTask = new AddDeviceTask(deviceId, idfv);
        // The task carries its data in its constructor, so execute gets an empty array.
        addDeviceTask.execute(new String[0]);
    }

    private class AddDeviceTask extends AsyncTask<String, Void, ApiResult> {
        private String mac, idfv;

        public AddDeviceTask(String mac, String udid) {
            this.mac = mac;
            idfv = udid;
        }

        /**
         * Builds the body {"brand", "vendor_params": {"mac_address"}, "user_info": {...}}. lat and
         * lon are added only when a location is known, and device_name is Build.BRAND and
         * Build.MODEL joined by a space. Returns null on JSONException.
         */
        private String buildRequestJson() {
            try {
                Location location = FIApp.getInstance().location;
                JSONObject vendor_params = new JSONObject();
                vendor_params.put("mac_address", mac);
                JSONObject user_info = new JSONObject();
                if (location != null) {
                    user_info.put("lat", location.getLatitude());
                    user_info.put("lon", location.getLongitude());
                }
                user_info.put("idfv", idfv);
                user_info.put("app_version", AppUtils.getVersionName());
                user_info.put("device_type", "Android");
                user_info.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL));
                user_info.put("device_os", Build.VERSION.RELEASE);
                JSONObject result = new JSONObject();
                result.put("brand", brand.code);
                result.put("vendor_params", vendor_params);
                result.put("user_info", user_info);
                return result.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            // Runs off the main thread. A failed result is returned unchanged. On success, each
            // device is tagged with this brand and idfv and marked online with status 1.
            String json = buildRequestJson();
            ApiResult result = deviceApi.addDevice(json);
            if (!result.isSuccess()) return result;

            for (DeviceBean bean : result.list) {
                bean.setBrand(brand);
                bean.idfv = idfv;
                bean.onlineStatus = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // The dialog is dismissed and the task reference cleared first, so both happen
            // whatever the outcome.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            addDeviceTask = null;

            if (isCancelled()) return;
            // 配置设备失败
            if (result == null || !result.isSuccess()) {
                ToastUtils.showMessage(R.string.add_device_fail);
            } else {
                // 设备配置成功的回调
                ArrayList<DeviceBean> devices = result.list;
                // With more than one device the host shows a list to choose from. Otherwise the
                // first device goes straight to onDeviceAdded. The result is cleared afterwards.
                if (devices.size() > 1) {
                    activity.showDeviceList(devices);
                } else {
                    activity.onDeviceAdded(devices.get(0));
                }
                result.clear();
            }
        }
    }

    /**
     * Connects ConfigManager's configuration results to this fragment's state and UI.
     */
    private class WifiConnector extends ConfigManager {

        public WifiConnector() {
            super(activity.getApplicationContext());
        }

        @Override
        public synchronized void onResult(Config.Result result) {
            // Synchronized so that a check and its reset happen together. Only the first result
            // after a start is acted on, and later ones find configuring false.
            if (!configuring) {
                return;
            }
            configuring = false;
            Logger.debug("Air352", String.format("RESULT = %s", result.code));
            // Code 0 stores the reported MAC and starts the add request. Any other code dismisses
            // the dialog and shows a failure toast.
            if (result.code == 0) {
                // 配置设备成功
                deviceId = result.mac;
                startAddDeviceTask();
            } else {
                showConnectFail();
            }
        }
    }
}
