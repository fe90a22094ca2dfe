/*
 * Adds devices of one brand from a raw device id the user types in. The first flipper page links
 * to the companion app, and the second holds a text field that the next menu item submits. A text
 * watcher keeps next enabled only while the field holds text, and the back key leaves the input
 * page and hides the keyboard. Submitting resolves a device id, then runs a background task that
 * posts the typed id with location and phone details to the repository. The task passes the
 * returned devices to the hosting activity.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.DeviceIdProvider;
import com.galrilor.airindex.util.SimpleTextWatcher;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.CityInfo2;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.data.DeviceResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LaserEggFragment extends BaseFragment implements View.OnClickListener {
    private final String tag = "LaserEggFragment";

    private EditDevicesActivity activity;
    /**
     * Set only through setBrand, since newInstance passes no arguments. It must be assigned before
     * onStart and onCreateView dereference it.
     */
    private BrandBean brand;
    private ViewFlipper flipper;

    /**
     * Shared by the menu handling and the text watcher, and null between onDestroyOptionsMenu and
     * the next menu creation; every use checks for null.
     */
    MenuItem nextMenuItem;
    private final String appUrl = "http://www.app.origins-china.com/breathingspace.apk";

    private EditText editText;
    private Button linkButton;

    /**
     * Fetched lazily in hideKeyboard and cleared in onDetach.
     */
    private InputMethodManager inputMethodManager;
    private DeviceRepository deviceRepository;

    public static LaserEggFragment newInstance() {
        return new LaserEggFragment();
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (EditDevicesActivity) getActivity();
    }

    public void setBrand(BrandBean brand) {
        this.brand = brand;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setTitle(brand.name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (flipper == null) {
            flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_laseregg, container, false);
            editText = (EditText) flipper.findViewById(R.id.laserEgg_editText_id);
            linkButton = (Button) flipper.findViewById(R.id.deviceHint_linkBtn_id);
            ImageView iconView = (ImageView) flipper.findViewById(R.id.deviceHint_appIcon_id);

            ImageLoader.getInstance().display(iconView, brand.iconUrl);
            linkButton.setOnClickListener(this);
            editText.addTextChangedListener(textWatcher);
        } else {
            // A reused view starts with an empty field; the watcher reacts to this reset and
            // disables next.
            editText.setText(null);
        }

        linkButton.setText(R.string.breathing_space_app);

        return flipper;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        nextMenuItem = menu.getItem(0);
    }

    @Override
    public void onDestroyOptionsMenu() {
        nextMenuItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_nextBtn_id:
                // From page 0, "next" moves to the input page and is enabled only while the field
                // holds text. On page 1 it submits.
                if (flipper.getDisplayedChild() == 0) {
                    if (nextMenuItem != null) {
                        nextMenuItem.setEnabled(editText.length() > 0);
                    }
                    flipper.showNext();
                } else {
                    addDevice();
                }
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * On the input page it re-enables next, hides the keyboard and flips back; next on page 0 only
     * flips and needs no text. On page 0 it returns false so the host handles the key.
     */
    public boolean handleBackPressed() {
        boolean handled = true;
        int indexOfChild = flipper.getDisplayedChild();
        if (indexOfChild == 1) {
            if (nextMenuItem != null) {
                nextMenuItem.setEnabled(true);
            }
            hideKeyboard();
            flipper.showPrevious();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Text made only of spaces passes this check. It reaches the request trimmed to an empty
     * string.
     */
    private void addDevice() {
        Editable editable = editText.getText();
        if (editable == null || editable.length() < 1) {
            return;
        }

        activity.showLoading();

        DeviceIdProvider provider = DeviceIdProvider.getInstance(activity.getApplicationContext());
        String idfv = provider.getDeviceId();

        // Created before the task is built, because the task's field initializer copies this
        // reference.
        if (deviceRepository == null) {
            deviceRepository = DeviceRepository.getInstance(activity.getApplicationContext());
        }

        // 获取设备Id
        if (TextUtils.isEmpty(idfv)) {
            provider.requestDeviceId(new DeviceIdProvider.OnDeviceIdListener() {
                @Override
                public void onDeviceId(String deviceId) {
                    new LaserEggDeviceTask(deviceId).execute();
                }
            });
        } else { // 已有Id
            new LaserEggDeviceTask(idfv).execute();
        }
    }

    class LaserEggDeviceTask extends AsyncTaskBase<String, DeviceResult> {
        private String deviceId;
        // Taken on the UI thread, since onDetach clears editText and deviceRepository.
        private final String rawId = editText.getText().toString().trim();
        private final DeviceRepository repository = deviceRepository;

        public LaserEggDeviceTask(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Same request shape as the token-based flow, except that vendor_params holds only
         * device_raw_id. Returns null if any put throws JSONException.
         */
        private String buildRequestJson() {
            String jsonString = null;

            try {
                CityInfo2 cityInfo = AIApp.getInstance().getCurrentCity();

                JSONObject token = new JSONObject();
                token.put("device_raw_id", rawId);

                JSONObject userInfo = new JSONObject();
                userInfo.put("lat", cityInfo.getLatitude());
                userInfo.put("lon", cityInfo.getLongitude());
                userInfo.put("idfv", deviceId);
                userInfo.put("app_version", Utils.getAppVersion());
                userInfo.put("device_type", "Android");
                userInfo.put("device_name", String.format("%s %s", android.os.Build.BRAND, android.os.Build.MODEL));
                userInfo.put("device_os", Build.VERSION.RELEASE);

                JSONObject json = new JSONObject();
                json.put("brand", brand.code);
                json.put("vendor_params", token);
                json.put("user_info", userInfo);

                jsonString = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonString;
        }

        @Override
        protected DeviceResult fetchDevices(String... params) {
            String requestString = buildRequestJson();
            DeviceResult deviceResult = repository.requestBrandDevices(requestString);
            if (deviceResult.isSuccess()) {
                ArrayList<DeviceBean> list = deviceResult.getList();
                for (DeviceBean deviceBean : list) {
                    deviceBean.category = "mine";
                    deviceBean.setBrand(brand);
                    deviceBean.idfv = deviceId;
                    //初始化添加数据;
                    deviceBean.status = 1;
                    deviceBean.type = 2;
                }
            }

            return deviceResult;
        }

        @Override
        protected void onPostExecute(DeviceResult deviceResult) {
            // A detached fragment has a null activity, so the result is dropped and the loading
            // indicator is left as it is.
            if (activity == null) {
                return;
            }
            activity.dismissLoading();
            if (deviceResult != null && deviceResult.isSuccess()) {
                ArrayList<DeviceBean> list = deviceResult.getList();
                // Several devices go to a picker. A single returned device is added directly.
                if (list.size() > 1) {
                    activity.showDeviceList(list);
                } else if (list.size() == 1) {
                    activity.addDevice(list.get(0));
                } else {
                    ToastHelper.show(R.string.add_device_fail, 0);
                }
            } else {
                ToastHelper.show(R.string.add_device_fail, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deviceHint_linkBtn_id:
                Utils.openUrl(getContext(), appUrl);
                break;
        }
    }

    /**
     * Clears the button listener and every view and collaborator reference before calling super. A
     * later onCreateView inflates afresh because flipper is null.
     */
    @Override
    public void onDetach() {
        linkButton.setOnClickListener(null);

        inputMethodManager = null;
        activity = null;
        linkButton = null;
        editText = null;
        flipper = null;
        deviceRepository = null;

        super.onDetach();
    }

    /**
     * Uses the field's window token, so the view must still exist. Returns whether the manager hid
     * the keyboard, which the back handler ignores.
     */
    private boolean hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Runs after every edit, including the reset in onCreateView, and enables next exactly when
     * the field is non-empty.
     */
    private SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (nextMenuItem != null) {
                nextMenuItem.setEnabled(s != null && s.length() > 0);
            }
        }
    };

}
