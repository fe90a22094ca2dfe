/*
 * Lets the user edit a device's name, location, sharing flag and remark, then sends the changes to
 * the server. The host passes the device in with setDevice, and onCreateView fills the views from
 * it. The location picker activity and the close button change the latitude and longitude fields
 * held by the fragment. The complete menu item checks the name and starts a DeviceUpdateTask,
 * which turns the form into JSON when it is created, sends it through DataManager, copies the
 * server's answer into the device, saves it and reports back to the activity. Views are inflated
 * once and reused until onDetach drops them.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.DeviceActivity;
import com.galrilor.airindex.LocationSelectActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LocationInfo;
import com.galrilor.airindex.data.BaseEntity;
import com.galrilor.airindex.data.DataManager;
import com.galrilor.airindex.data.ResultEntity;
import com.galrilor.airindex.monitor.MonitorManager;
import com.galrilor.airindex.util.BackgroundTask;
import com.galrilor.airindex.util.LogUtil;
import com.galrilor.airindex.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so the same instance is registered on the two
 * buttons and the switch, and onDestroy undoes those registrations.
 */
public class DeviceResultFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * Set in onAttach by casting the host, so hosting this fragment in any other activity type
     * throws ClassCastException there.
     */
    private DeviceActivity activity;
    /**
     * Must be set with setDevice before onCreateView and onStart, which read its fields without a
     * null check.
     */
    private DeviceBean device;
    /**
     * Resource format string that showLocation and the close button each fill with a single
     * argument, either the coordinates or the closed-location text.
     */
    private String locationsInfoFormat;

    /**
     * Kept across view re-creation: onCreateView inflates only while this is null, which it is
     * again after onDetach.
     */
    private View rootView;
    private EditText nameEdit;
    private View chooseLocationsButton;
    private View closeButton;
    private TextView locationsInfo;
    private SwitchCompat sharingSwitch;
    private TextView allowSeeHint;
    private TextView remarkHint;
    private EditText remarkEdit;

    /**
     * Identifies the location picker request, the only request this fragment starts.
     */
    private final int locationRequestCode = 1;
    /**
     * Coordinates shown on screen and sent in the update: they start from locationSource, change
     * when the picker returns a result, and are zeroed by the close button.
     */
    private double latitude;
    private double longitude;
    /**
     * Fetched from the app once, on the first populateViews; each later populate resets latitude
     * and longitude from this same object, so a previously picked location is replaced.
     */
    private LocationInfo locationSource;

    public static DeviceResultFragment newInstance() {
        return new DeviceResultFragment();
    }

    public DeviceResultFragment() {}

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DeviceActivity) getActivity();
        locationsInfoFormat = getString(R.string.device_locations_info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);// to tell the system that this fragment would like to describe options Menu item.
        super.onCreate(savedInstanceState);
    }

    /**
     * Only stores the reference; the views are filled from it when onCreateView next runs, so
     * calling this after the view exists does not refresh them.
     */
    public void setDevice(DeviceBean device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_device_result, container, false);
            nameEdit = (EditText) rootView.findViewById(R.id.deviceResult_editText_id);
            chooseLocationsButton = rootView.findViewById(R.id.deviceResult_chooseLocations_id);
            closeButton = rootView.findViewById(R.id.deviceResult_closeBtn_id);
            locationsInfo = (TextView) rootView.findViewById(R.id.deviceResult_locationsInfo_id);
            sharingSwitch = (SwitchCompat) rootView.findViewById(R.id.deviceResult_switch_id);
            allowSeeHint = (TextView) rootView.findViewById(R.id.deviceResult_allowSee_id);
            remarkHint = (TextView) rootView.findViewById(R.id.deviceResult_remarkHint_id);
            remarkEdit = (EditText) rootView.findViewById(R.id.deviceResult_remarkEdit_id);
        } else { // current fragment instance has being re-used...
            // populateViews appends the name and remark, so the edits are cleared first; otherwise
            // a reused view would show the text twice, e.g. a name of Kitchen would become
            // KitchenKitchen.
            nameEdit.getText().clear();
            remarkEdit.getText().clear();
        }

        // Runs for both fresh and reused views, so listeners, name, location and remark are set
        // each time the view is handed out.
        populateViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the device's stored name, which changes only after a successful update copies the
        // server's value in.
        activity.setTitle(device.name); // set activity title...
    }

    private void populateViews() {
        // sharing switch
        if (device.sharingEnabled == 1) {
            sharingSwitch.setChecked(true);
            setVisibilityIfChanged(remarkHint, View.VISIBLE);
            setVisibilityIfChanged(remarkEdit, View.VISIBLE);
        } else {
            setVisibilityIfChanged(remarkHint, View.GONE);
            setVisibilityIfChanged(remarkEdit, View.GONE);
            sharingSwitch.setChecked(false);
        }
        // On first creation the listener is added only after setChecked, so the starting
        // visibility comes from the branch above rather than from onCheckedChanged.
        sharingSwitch.setOnCheckedChangeListener(this);
        // listen click action
        chooseLocationsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // device name
        nameEdit.append(device.name);
        // device locations
        if (locationSource == null) locationSource = AIApp.getInstance().getLocationInfo();
        latitude = locationSource.getLatitude();
        longitude = locationSource.getLongitude();
        showLocation(latitude, longitude);
        // sharing hint
        allowSeeHint.setText(getString(R.string.allow_see_hint, device.allowSeeCount));
        // remark
        remarkEdit.append(device.description);
    }

    private void showLocation(double latitude, double longitude) {
        // The inner format applies %s to the doubles, so latitude 31.2 and longitude 121.5 become
        // a line break followed by "31.2 , 121.5", which is then the single argument of the
        // resource format.
        locationsInfo.setText(String.format(locationsInfoFormat, String.format("\n%s , %s", latitude, longitude)));
    }

    private void setVisibilityIfChanged(View view, int newVisibility) {
        // Skips the setVisibility call when the view is already in the requested state.
        if (view.getVisibility() != newVisibility) {
            view.setVisibility(newVisibility);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deviceResult_chooseLocations_id:
                // The picker's answer comes back to onActivityResult as "lat" and "lon" double
                // extras.
                Intent intent = new Intent(activity, LocationSelectActivity.class);
                startActivityForResult(intent, locationRequestCode);
                break;

            case R.id.deviceResult_closeBtn_id:
                // Coordinates 0,0 are the no-location marker, sent as such by DeviceUpdateTask.
                longitude = latitude = 0;
                locationsInfo.setText(String.format(locationsInfoFormat, getString(R.string.close_location_text)));
                break;

            default:break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_complete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the complete item, including when the name is empty and only a
        // toast is shown; every other item is reported as unhandled.
        boolean super_fn = false;
        switch (item.getItemId()) {
            case R.id.menu_complete_id:
                super_fn = true;
                String name = nameEdit.getText().toString().trim();
                // The name is trimmed first, so a name made only of spaces counts as empty and no
                // request is sent.
                if (TextUtils.isEmpty(name)) {
                    // toast notify
                    ToastUtil.show(R.string.named_toast, Toast.LENGTH_SHORT);
                } else {
                    // send update request...
                    activity.showProgress();
                    // The progress shown just above is hidden again in handleUpdateResult,
                    // whatever the outcome.
                    new DeviceUpdateTask().start();
                }
                break;
            default: break;
        }

        return super_fn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the data may be null if user press the 'back' button to back from back launched Activity.
        if (data != null && resultCode != 0) {
            latitude = data.getDoubleExtra("lat", latitude);
            longitude = data.getDoubleExtra("lon", longitude);
            showLocation(latitude, longitude);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes only whether the remark fields are visible; the switch state reaches the device
        // through the JSON built when the update task is created.
        if (isChecked) { // switch is on.
            setVisibilityIfChanged(remarkHint, View.VISIBLE);
            setVisibilityIfChanged(remarkEdit, View.VISIBLE);
        } else { // switch is off.
            setVisibilityIfChanged(remarkHint, View.GONE);
            setVisibilityIfChanged(remarkEdit, View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("DeviceResultFragment", "onDestroy()");
        // Removing the listeners drops the views' references to this fragment.
        chooseLocationsButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        sharingSwitch.setOnCheckedChangeListener(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.debug("DeviceResultFragment", "onDetach()");
        super.onDetach();
        // After this rootView is null, so the next onCreateView inflates a fresh layout; latitude,
        // longitude and locationSource are not reset here.
        activity = null;
        device = null;
        closeButton = null;
        chooseLocationsButton = null;
        sharingSwitch = null;
        rootView = null;
        nameEdit = null;
        locationsInfo = null;
        allowSeeHint = null;
        remarkHint = null;
        remarkEdit = null;
    }

    // Update device on server...
    private class DeviceUpdateTask extends BackgroundTask<String, Void, BaseEntity> {
        // Taken on the UI thread when the task is created, so later view edits or a detach of the
        // fragment do not affect the request or its result.
        private final DeviceActivity host = activity;
        private final DeviceBean target = device;
        /**
         * Field initializers run in order, so host and target are set before this builds the JSON
         * from the fragment's views and fields.
         */
        private final String deviceJson = buildDeviceJson();

        @Override
        protected BaseEntity runInBackground(String[] params) {
            // The task is started with no arguments and sendUpdate does not read them; the request
            // body is deviceJson.
            return sendUpdate(params);
        }

        @Override
        protected void onResult(BaseEntity result) {
            handleUpdateResult(result);
        }

        /**
         * Produces {device_id, access_key, info: {lat, lon, display_name, display_description,
         * display_brand_model, sharing_enabled}}, with sharing_enabled set to 1 when the switch is
         * on and 0 otherwise; returns null if building the JSON throws.
         */
        private String buildDeviceJson() {
            String deviceInfoStr = null;
            try {
                String displayName = nameEdit.getText().toString().trim();
                String description = remarkEdit.getText().toString().trim();

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("lat", latitude);
                deviceInfo.put("lon", longitude);
                deviceInfo.put("display_name", displayName);
                deviceInfo.put("display_description", description);
                deviceInfo.put("display_brand_model", device.brandModel);
                deviceInfo.put("sharing_enabled", sharingSwitch.isChecked() ? 1 : 0);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_id", device.deviceId);
                jsonObject.put("access_key", device.accessKey);
                jsonObject.put("info", deviceInfo);

                deviceInfoStr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return deviceInfoStr;
        }

        protected BaseEntity sendUpdate(String... values) {
            // Works on the captured activity and device, but the latitude and longitude written
            // below are still read from the fragment's fields when this runs.
            DeviceActivity activity = host;
            DeviceBean device = target;
            DataManager api = DataManager.getInstance(activity.getApplicationContext());
            ResultEntity<DeviceBean> res = api.updateDevice(deviceJson);
            // On success the server's copy replaces the brand, name, description and sharing flag;
            // if the server returns no device, the locally held values stay.
            if (res.isValid()) { // update success
                DeviceBean resultDevice = res.getData();
                if (resultDevice != null) {
                    device.brandModel = resultDevice.brandModel;
                    device.name = resultDevice.name;
                    device.description = resultDevice.description;
                    device.sharingEnabled = resultDevice.sharingEnabled;
                    device.sharingEnabled = resultDevice.sharingEnabled;
                }
                // save latitude,longitude from user choose
                device.latitude = latitude;
                device.longitude = longitude;
                api.saveDevice(device);
                // The device is always saved on success, but the monitor is told about it only
                // when the device reports itself valid.
                if (device.isValid()) {
                    MonitorManager.getInstance(activity.getApplicationContext()).updateDevice(device);
                }
                // Returning the device lets handleUpdateResult test the device's own isValid; on
                // failure res is returned, and its isValid is false.
                return device;
            }
            return res;
        }

        protected void handleUpdateResult(BaseEntity res) {
            DeviceActivity activity = host;
            DeviceBean device = target;
            // Progress is hidden before the check, so it goes away on both success and failure.
            activity.hideProgress();
            // A null result also takes the failure branch and shows the network toast.
            if (res != null && res.isValid()) {
                AIApp.getInstance().updateDevice(device);
                activity.onDeviceUpdated();
            } else {
                // toast notify
                ToastUtil.show(R.string.network_connection_fail);
            }
        }
    }
}
