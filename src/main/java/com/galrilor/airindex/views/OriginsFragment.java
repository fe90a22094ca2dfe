/*
 * Two-step flow for adding a home device of one brand. A ViewFlipper shows brand info, then a
 * device ID input. The host activity moves through it with advance() and goBack(), and the
 * header's right button acts as Next. Submitting gets an IDFV, immediately if it is stored or
 * through a callback if not. It then runs RegisterDeviceTask, which posts the ID, location and
 * phone details to the server. The task tags the returned devices and asks the activity to show a
 * list or a single detail.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.DeviceActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.base.AppPreference;
import com.galrilor.airindex.base.AppUtil;
import com.galrilor.airindex.base.BaseAsyncTask;
import app.util2.Log2;
import com.galrilor.airindex.base.ToastUtil;
import com.galrilor.airindex.image.IconLoader;
import com.galrilor.airindex.model.Brand;
import com.galrilor.airindex.model.Device;
import com.galrilor.airindex.model.LocationInfo;
import com.galrilor.airindex.network.ApiClient;
import com.galrilor.airindex.network.ApiResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备：家装
 */
public class OriginsFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Bundle key under which newInstance stores the Parcelable brand.
	 */
	private static final String ARGS_DATA = "object";

	private Brand brand;
    private ApiClient apiInstance;
    /**
     * The activity's right header button, used as Next; the text watcher enables it only while the
     * ID field is non-empty.
     */
    TextView nextButton;
    /**
     * Holds the activity's left header button, whose text switches between the add-device and
     * return labels as the steps change.
     */
    private TextView titleView;
    private ViewFlipper flipper;
	private EditText deviceIdInput;
    private DeviceActivity activity;
    private InputMethodManager inputMethodManager;

	public static OriginsFragment newInstance(Brand brand) {
        OriginsFragment f = new OriginsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DATA, brand);
        f.setArguments(args);

        return f;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DeviceActivity)activity;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without arguments brand stays null, and setupHeader, the icon load and the website click
        // all dereference it.
        Bundle args = getArguments();
        if(args != null){
            brand = args.getParcelable(ARGS_DATA);
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        setupHeader();
    }

    private void setupHeader(){
        // The field named titleView is bound to the left header button and the local named left to
        // the title view, so the brand name goes in the title and the add-device text on the left
        // button.
        titleView = activity.getLeftButton();
        TextView left = activity.getTitleView();
        nextButton = activity.getRightButton();

        titleView.setText(R.string.add_device);
        left.setText(brand.name);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.next);
        nextButton.setEnabled(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flipper is inflated once and reused; on reuse the ID field is cleared, which also
        // fires the text watcher with empty text.
        if(flipper == null){
            flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_origins, container, false);
            // get input area
            deviceIdInput = (EditText) flipper.findViewById(R.id.deviceOrigins_editText_id);
            // program site area
            TextView pSiteView = (TextView) flipper.findViewById(R.id.deviceHint_websiteBtn_id);
            ImageView iconView = (ImageView) flipper.findViewById(R.id.deviceHint_appIcon_id);
            // set icon
            IconLoader.getInstance().load(iconView, brand.iconUrl);
            // add listener,visit program site url.
            pSiteView.setOnClickListener(this);
            pSiteView.setText(getString(R.string.access_device_website, brand.name));
            // 添加文本变化监听
            deviceIdInput.addTextChangedListener(textWatcher);
        }else{
            deviceIdInput.setText(null);
        }

		return flipper;
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()){
            case R.id.deviceHint_websiteBtn_id:
                activity.openWebsite(brand.website);
                break;
        }
	}

    /**
     * 前进操作
     */
    public void advance(){
        // Child 0 is the info step and child 1 is the ID input. Moving forward disables Next until
        // the watcher sees some text.
        if(flipper.getDisplayedChild() == 0){// 第1步：进入ID输入界面
            titleView.setText(R.string.return_text);
            nextButton.setEnabled(false);
            flipper.showNext();
        } else {// 第2步：提交请求至服务器
            submit();
        }
    }

    /**
     * An empty field does nothing. Otherwise the loading indicator shows first and is hidden only
     * in the task's result handler. apiInstance is set here before any task runs because
     * runInBackground calls it directly.
     */
    private void submit(){
        Editable editable = deviceIdInput.getText();
        if(editable == null || editable.length() < 1) {
            return;
        }
        // 显示loading框
        activity.showLoading();
        // 获取IDFV
        AppPreference preference = AppPreference.getInstance(activity.getApplicationContext());
        String idfv = preference.getIdfv();

        if(apiInstance == null){
            apiInstance = ApiClient.getInstance(activity.getApplicationContext());
        }

        // With no stored IDFV, registration waits for the preference's callback and uses the value
        // it delivers.
        if(TextUtils.isEmpty(idfv)){
            preference.requestIdfv(new AppPreference.IdfvListener() {
                @Override
                public void onIdfvReady(String empty) {
                    new RegisterDeviceTask(empty).executeTask();
                }
            });
        } else {
            new RegisterDeviceTask(idfv).executeTask();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Next is enabled only while the field holds at least one character.
            if(s.length() < 1) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        }
    };

    /**
     * 后退操作
     * @return true:事件被接收
     */
    public boolean goBack() {
        // Returns true when it stepped back from the ID input to the info step, so the caller need
        // not handle the back action; on the info step it returns false.
        boolean response;

        if(flipper.getDisplayedChild() == 1){
            // The keyboard is hidden before the input view is flipped away.
            hideKeyboard();
            titleView.setText(R.string.add_device);
            nextButton.setEnabled(true);
            flipper.showPrevious();
            response = true;
        } else {
            response = false;
        }

        return response;
    }

    /**
     * The InputMethodManager is looked up once and cached; the result reports whether the keyboard
     * was hidden.
     */
    private boolean hideKeyboard(){
        if(inputMethodManager == null){
            Object service = activity.getSystemService(AIApp.INPUT_METHOD_SERVICE);
            inputMethodManager = (InputMethodManager) service;
        }

        return inputMethodManager.hideSoftInputFromWindow(deviceIdInput.getWindowToken(), 0);
    }

    @Override
	public void onDestroy() {
        Log2.logDebug("OriginsFragment", "onDestroy()");
		super.onDestroy();
	}

    /**
     * 通过获取idfv，向服务器请求设备
     */
    class RegisterDeviceTask extends BaseAsyncTask<String, Void, ApiResult> {

        /**
         * Identifier sent with the request and written onto every returned device.
         */
        private String idfv;

        public RegisterDeviceTask(String idfv) {
            this.idfv = idfv;
        }

        /**
         * Builds {"brand", "vendor_params": {"device_raw_id"}, "user_info": {...}} from the brand
         * code, the trimmed ID text, the app's current location and the phone's brand, model and
         * OS release. Returns null if any JSON put fails.
         */
        private String buildRequestBody(){
            String json = null;
            try {
                // 设备官方参数
                AIApp app = AIApp.getInstance();
                LocationInfo _location = app.getLocation();
                JSONObject vendorParams = new JSONObject();
                vendorParams.put("device_raw_id", deviceIdInput.getText().toString().trim());
                JSONObject userInfo = new JSONObject();
                userInfo.put("lat", _location.getLatitude());
                userInfo.put("lon", _location.getLongitude());
                userInfo.put("idfv", idfv);
                userInfo.put("app_version", AppUtil.getVersionName());
                userInfo.put("device_type", "Android");
                userInfo.put("device_name", String.format("%s %s", android.os.Build.BRAND, android.os.Build.MODEL));
                userInfo.put("device_os", android.os.Build.VERSION.RELEASE);

                JSONObject root = new JSONObject();
                root.put("brand", brand.code);
                root.put("vendor_params", vendorParams);
                root.put("user_info", userInfo);
                json = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected ApiResult runInBackground(String... params) {
            // Runs off the main thread; a successful result has each device marked as "mine" and
            // linked to this brand and IDFV before the UI sees it.
            ApiResult rs = apiInstance.addVendorDevice(buildRequestBody());
            if(rs.isSuccess()){
                ArrayList<Device> devices = rs.getData();
                for(Device dev : devices) {
                    dev.registerType = "mine";
                    dev.setBrand(brand);
                    dev.idfv = idfv;
                }
            }
            return rs;
        }

        @Override
        protected void onTaskResult(ApiResult result) {
            activity.hideLoading();
            if(result == null || !result.isSuccess()) {// 请求失败
                ToastUtil.show(R.string.add_device_fail, 0);
            } else {
                ArrayList<Device> devices = result.getData();
                if(devices.size() > 1){// 多个设备，显示列表
                    activity.showDeviceList(devices);
                } else {
                    activity.showDeviceDetail((Device) devices.get(0));
                }
            }
        }
    }
}
