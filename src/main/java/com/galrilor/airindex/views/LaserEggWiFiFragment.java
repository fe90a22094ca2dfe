/*
 * Drives a two-page Wi-Fi setup for a device. Page one collects the network name and password,
 * page two asks for a serial number in a dialog, and a background task then looks the device up by
 * the MAC address found over mDNS and registers it with the server. The next menu item and the
 * dialog's positive button are enabled only while the typed text meets length limits. Progress
 * appears in one reused ProgressDialog whose dismissal stops the EasyLink and mDNS searches. The
 * worker thread and the mDNS callback post messages to a Handler built around this fragment, and
 * the host activity must be an EditDevicesActivity, which receives the registered devices.
 */
package com.galrilor.airindex.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.SimpleTextWatcher;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.util.WifiInfoHelper;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.CityInfo2;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.network.DeviceQueryResult;
import com.galrilor.airindex.network.DeviceRepository;
import com.galrilor.airindex.network.DeviceResult;
import com.belderix.easylink.EasyLinkAPI;
import com.belderix.jmdns.JmdnsAPI;
import com.belderix.jmdns.JmdnsListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LaseregEasyLink设置
 */
public class LaserEggWiFiFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ViewFlipper viewFlipper;
    EditText ssidEdit, passwordEdit;
    private Button manualButton;
    private MenuItem nextMenuItem;
    private EditDevicesActivity activity;
    private BrandBean brand;
    EasyLinkAPI easyLinkApi;
    JmdnsAPI jmdnsApi;
    EditText dialogEdit;
    private AlertDialog alertDialog;
    private Button dialogPositiveButton;
    String deviceNameFilter;
    JmdnsResultListener jmdnsListener;
    private DialogTextWatcher dialogWatcher;
    private ProgressDialog progressDialog;
    private InputMethodManager inputMethodManager;
    RegisterDeviceTask registerTask;
    //获取deviceMac后，根据deviceMac去请求厂家的接口获取key
    private String deviceMac;
    private final String logTag = "LaserEggEasyLinkFragment";
    private SsidPasswordWatcher wifiWatcher;
    private final String mdnsServiceType = "_easylink._tcp.local.";
    /**
     * Built once per fragment instance and attached to the positive button of every serial-number
     * dialog.
     */
    private DialogInterface.OnClickListener dialogClickListener = new RegisterClickListener(this);
    private ProgressDismissListener dismissListener;

    /**
     * No arguments are put in a Bundle; callers pass the brand through setBrand after creating the
     * fragment.
     */
    public static LaserEggWiFiFragment newInstance() {
        LaserEggWiFiFragment fragment = new LaserEggWiFiFragment();
        return fragment;
    }

    public void setBrand(BrandBean packContent) {
        brand = packContent;
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the host here means that attaching to any other activity throws
        // ClassCastException at this point.
        activity = (EditDevicesActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called so that the next item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setTitle(R.string.origins_wifi_setting);
        // 获取当前连接的 Wi-Fi SSID
        String ssid = WifiInfoHelper.getCurrentSsid(getContext());
        // Runs on every start, so an SSID typed before the fragment was stopped is replaced with
        // the current network's name.
        ssidEdit.setText(ssid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onDestroyView/onCreateView cycles and rebuilt only
        // after onDetach clears rootView, so the text watchers are attached once per inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_laseregg_wifi, container, false);
            viewFlipper = (ViewFlipper) rootView.findViewById(R.id.leWifi_viewFlipper_id);
            ssidEdit = (EditText) rootView.findViewById(R.id.leWifi_ssid_id);
            passwordEdit = (EditText) rootView.findViewById(R.id.leWifi_password_id);
            wifiWatcher = new SsidPasswordWatcher();
            passwordEdit.addTextChangedListener(wifiWatcher);
            ssidEdit.addTextChangedListener(wifiWatcher);
            manualButton = (Button) rootView.findViewById(R.id.leWifi_manualBtn_id);
        }
        // Set on every call because onDetach clears this listener while the cached view may be
        // handed out again.
        manualButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        nextMenuItem = menu.findItem(R.id.menu_nextBtn_id);
        // 密码最短8位
        boolean enable = passwordEdit.getText().length() > 7 && ssidEdit.getText().length() > 0;
        if (enable) {
            nextMenuItem.setEnabled(true);
        } else {
            nextMenuItem.setEnabled(false);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        nextMenuItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The same menu item advances the flow: on page 0 it hides the keyboard and flips to
            // page 1, and on page 1 it opens the serial-number dialog; on any other page it does
            // nothing.
            case R.id.menu_nextBtn_id: {
                int currentId = viewFlipper.getDisplayedChild();
                if (currentId == 0) {
                    hideKeyboard(passwordEdit);
                    viewFlipper.showNext();
                } else if (currentId == 1) {
                    showNumberDialog();
                }
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns true when it has consumed a back press by flipping page 1 back to page 0; on page 0
     * it returns false so the caller can handle back itself.
     */
    public boolean goBack() {
        int id = viewFlipper.getDisplayedChild();
        if (id == 1) {
            viewFlipper.showPrevious();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each call builds a new dialog; the shared DialogTextWatcher is added to the new EditText,
     * and the positive button starts disabled.
     */
    private void showNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.input_origins_number_hint);
        builder.setView(R.layout.dialog_edittext_layout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.determine, dialogClickListener);
        alertDialog = builder.show();
        // getButton and findViewById are called after show() because the AlertDialog creates its
        // views only when it is shown.
        dialogPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        dialogEdit = (EditText) alertDialog.findViewById(R.id.dialogEdit_edittext_id);
        if (dialogWatcher == null) {
            dialogWatcher = new DialogTextWatcher();
        }
        dialogEdit.addTextChangedListener(dialogWatcher);
        dialogPositiveButton.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // The task is cancelled first, then the progress dialog is dismissed, which also stops the
        // searches through ProgressDismissListener, and any open serial-number dialog is closed.
        cancelRegistration();
        dismissProgress();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops EasyLink and mDNS, then drops the view and API references; because rootView is
        // nulled here, the next attach inflates a new layout.
        stopSearch();
        manualButton.setOnClickListener(null);
        alertDialog = null;
        dialogEdit = null;
        ssidEdit = null;
        passwordEdit = null;
        rootView = null;
        viewFlipper = null;
        manualButton = null;
        easyLinkApi = null;
        jmdnsApi = null;
        activity = null;
    }

    /**
     * The null checks let this run whether or not either API object was ever created.
     */
    private void stopSearch() {
        if (easyLinkApi != null) {
            easyLinkApi.stopEasyLink();
        }
        if (jmdnsApi != null) {
            jmdnsApi.stopMdnsService();
        }
    }

    /**
     * One ProgressDialog is reused per fragment, and the dismiss listener is reattached each time,
     * so closing the dialog by the back key or through dismissProgress stops the searches;
     * touching outside does not close it.
     */
    final void showProgress(int stringID) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        if (dismissListener == null) {
            dismissListener = new ProgressDismissListener();
        }
        progressDialog.setOnDismissListener(dismissListener);
        progressDialog.setCanceledOnTouchOutside(false);
        String message = getString(stringID);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Changes only the text of a dialog that is already showing; with no dialog visible it does
     * nothing.
     */
    final void updateProgressMessage(int stringID) {
        if (progressDialog != null && progressDialog.isShowing()) {
            String info = getString(stringID);
            progressDialog.setMessage(info);
        }
    }

    /**
     * Dismissal fires ProgressDismissListener, so this also stops EasyLink and mDNS.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leWifi_manualBtn_id: {
                // Without a brand the manual-setup button does nothing.
                if (brand != null) {
                    activity.showManualSetup(brand);
                }
            }
            break;
        }
    }

    /**
     * Looks up InputMethodManager lazily and returns the framework's result of the hide request.
     */
    private boolean hideKeyboard(EditText editText) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Cancels only a task that is neither cancelled nor finished, and clears the reference only in
     * that case; when the task completes, onPostExecute clears registerTask itself.
     */
    private void cancelRegistration() {
        if (registerTask != null && !registerTask.isCancelled()) {
            if (registerTask.getStatus() != AsyncTaskBase.TaskStatus.FINISHED) {
                registerTask.cancel(true);
                registerTask = null;
            }
        }
    }

    /**
     * Built with the fragment instance. The worker posts what=1 with a string resource in arg1 as
     * progress text, and the mDNS listener posts what=0 once a device MAC is stored.
     */
    private Handler messageHandler = new RegisterHandler(this);

    /**
     * Re-checks the rule from onCreateOptionsMenu on every edit of either field; while the menu
     * does not exist nextMenuItem is null, the check is skipped, and onCreateOptionsMenu applies
     * the rule when it creates the item.
     */
    private class SsidPasswordWatcher extends SimpleTextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (nextMenuItem != null) {
                // 密码最短8位
                boolean enable = passwordEdit.getText().length() > 7 && ssidEdit.getText().length() > 0;
                if (enable) {
                    nextMenuItem.setEnabled(true);
                } else {
                    nextMenuItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shared by every serial-number dialog, and does nothing while either reference is null. For
     * example, "A12" leaves the button disabled and "A123" enables it.
     */
    private class DialogTextWatcher extends SimpleTextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (dialogPositiveButton != null && dialogEdit != null) {
                // 序列号最短4位
                boolean enable = dialogEdit.getText().length() > 3;
                if (enable) {
                    dialogPositiveButton.setEnabled(true);
                } else {
                    dialogPositiveButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Ties the lifetime of the EasyLink and mDNS searches to the progress dialog.
     */
    private class ProgressDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface d) {
            stopSearch();
        }
    }

    /**
     * Runs the device lookup and the registration off the main thread; the Strings passed to
     * doInBackground are not read.
     */
    class RegisterDeviceTask extends AsyncTaskBase<String, DeviceResult> {

        private String idfv;
        private final String ssid;

        public RegisterDeviceTask(String androidId) {
            idfv = androidId;
            // The SSID is read from the EditText here, on the thread that constructs the task,
            // rather than from the worker thread.
            ssid = ssidEdit.getText().toString();
        }

        /**
         * Builds {"brand", "vendor_params": {"device_raw_id"}, "user_info": {lat, lon, idfv,
         * app_version, device_type, device_name, device_os}}, where device_name joins Build.BRAND
         * and Build.MODEL with a space. Returns null if any put throws JSONException.
         */
        private String buildRegistrationBody(String deviceRawId) {
            String result = null;
            try {
                CityInfo2 info = AIApp.getInstance().getCityInfo();
                JSONObject params = new JSONObject();
                params.put("device_raw_id", deviceRawId);

                JSONObject userInfo = new JSONObject();
                userInfo.put("lat", info.getLatitude());
                userInfo.put("lon", info.getLongitude());
                userInfo.put("idfv", idfv);
                userInfo.put("app_version", Utils.getAppVersion());
                userInfo.put("device_type", "Android");
                userInfo.put("device_name", String.format("%s %s", Build.BRAND, Build.MODEL));
                userInfo.put("device_os", Build.VERSION.RELEASE);

                JSONObject body = new JSONObject();
                body.put("brand", brand.code);
                body.put("vendor_params", params);
                body.put("user_info", userInfo);
                result = body.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected DeviceResult doInBackground(String... url) {
            // Handler.sendMessage may be called from this worker thread; each stage reports its
            // own string resource in arg1.
            messageHandler.sendMessage(messageHandler.obtainMessage(1, R.string.reg_to_origins, 0));
            // 从厂家获取具体的绑定信息
            DeviceRepository repository = DeviceRepository.getInstance(getContext());
            // deviceMac is the value stored by JmdnsResultListener; if this query fails, the task
            // returns null and onPostExecute shows the failure toast.
            DeviceQueryResult ret = repository.queryDevice(deviceMac);
            DeviceResult result = null;
            if (ret.isSuccess()) {
                messageHandler.sendMessage(messageHandler.obtainMessage(1, R.string.reg_device, 0));
                // 绑定
                String body = buildRegistrationBody(ret.getRawId());
                result = repository.registerDevice(body);
                if (result.isSuccess()) {
                    // Each returned device is marked as the user's own and stamped with the brand,
                    // installation id, SSID and fixed source and type values before it reaches the
                    // activity.
                    ArrayList<DeviceBean> devices = result.getDevices();
                    for (DeviceBean device : devices) {
                        device.category = "mine";
                        device.setBrand(brand);
                        device.idfv = idfv;
                        device.source = 1;
                        device.type = 2;
                        device.ssid = ssid;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DeviceResult result) {
            // The progress dialog is closed and registerTask cleared before the cancellation
            // check, so both happen whenever this method runs.
            dismissProgress();
            registerTask = null;
            if (!isCancelled()) {
                // A failed lookup (null result), an unsuccessful registration and, below, a
                // successful reply with no devices all end in the same failure toast.
                if (result == null || !result.isSuccess()) {
                    ToastHelper.show(R.string.add_device_fail, Toast.LENGTH_SHORT);
                } else {
                    ArrayList<DeviceBean> data = result.getDevices();
                    // Several devices go to the bulk callback; a single entry is passed alone.
                    if (data.size() > 1) {
                        activity.onDevicesRegistered(data);
                    } else if (data.size() == 1) {
                        activity.onDeviceRegistered(data.get(0));
                    } else {
                        ToastHelper.show(R.string.add_device_fail, Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * Receives mDNS results as a JSON array of objects with deviceName and deviceMac, and acts
     * only on the first entry that passes the name check.
     */
    class JmdnsResultListener implements JmdnsListener {
        /**
         * Set by the first entry that passes the name check; later callbacks return at once, even
         * when that entry had no usable MAC.
         */
        boolean found = false;

        /**
         * Synchronized so that concurrent callbacks cannot both get past the found check.
         */
        @Override
        public synchronized void onJmdnsFind(JSONArray response) {
            if (found || response == null) {
                return;
            }
            try {
                int length = response.length();
                if (length < 1) {
                    return;
                }
                for (int i = 0; i < length; i++) {
                    JSONObject json = response.getJSONObject(i);
                    String deviceName = json.optString("deviceName");
                    // Entries with no name, or whose lowercased name contains deviceNameFilter,
                    // are skipped.
                    if (TextUtils.isEmpty(deviceName) || deviceName.toLowerCase().contains(deviceNameFilter)) {
                        continue;
                    }
                    found = true;
                    // The searches stop as soon as an entry passes the filter, before its MAC is
                    // read; getString throws JSONException if deviceMac is absent, which ends the
                    // scan in the catch.
                    stopSearch();
                    deviceMac = json.getString("deviceMac");
                    if (!TextUtils.isEmpty(deviceMac)) {
                        // Message 0 is sent only when a non-empty MAC was stored; an empty one
                        // lets the loop go on to the next entry.
                        messageHandler.sendEmptyMessage(0);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
