/*
 * Guides the user through turning on device location and granting location permission, then tells
 * the host activity it may continue with Wi-Fi setup. The host must implement LocationCallback, or
 * onAttach throws. Views are inflated once and cached. onViewCreated hides each button whose
 * condition already holds and wires the rest to onClick. onResume checks both conditions again, so
 * coming back from a settings screen can finish the step. onLocationReady(true) is sent from
 * onResume when both conditions hold, or from onRequestPermissionsResult, so the host can receive
 * it more than once.
 */
package com.galrilor.airindex.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AppUtils;

public class PhilipsEwsLocationFragment extends Fragment implements View.OnClickListener {
    /**
     * Documentation page that the doc button opens in international mode; docUrlChina is the
     * mirror address used otherwise.
     */
    private final String docUrl = "https://developer.android.com/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id";
    private final String docUrlChina = "https://developer.android.google.cn/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id";
    // callback
    private LocationCallback callback;
    // view
    private View rootView;
    private View docButton;
    private AppCompatButton settingButton, permissionButton;
    public PhilipsEwsLocationFragment() {
    }

    public static PhilipsEwsLocationFragment newInstance() {
        return new PhilipsEwsLocationFragment();
    }

    /**
     * Reads the system LOCATION_MODE setting. Any value other than LOCATION_MODE_OFF counts as
     * enabled. If the setting is missing, the exception is logged and location is treated as off.
     */
    private boolean isLocationEnabled() {
        try {
            int mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (mode != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 23 and above (SDK_INT > 22), the runtime permission dialog for fine and coarse
     * location is requested only when the system reports that a rationale should be shown. In
     * every other case, including all older releases, this app's details page in system settings
     * opens instead. Request code 1 is not checked in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { //23 +
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permissions, 1);
            } else {
                openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
        } else {
            openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
    }

    /**
     * Targets this app's own package through a "package:" URI, so the settings action opens this
     * app's page. FLAG_ACTIVITY_NEW_TASK starts the settings screen as its own task.
     */
    private void openAppSettings(String action) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        Uri uri = Uri.fromParts("package", "com.galrilor.airindex", null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void startSettingsIntent(String action) {
        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = getActivity().getPackageManager();
        // The intent is started only if some activity resolves the action, so a device without a
        // location settings screen does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) { //表示有系统支持的 App
            startActivity(intent);
        }
    }

    /************** Lifecycle ****************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement LocationCallback. Otherwise it fails here with a
            // message naming the host, not later at the first callback.
            callback = (LocationCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LocationCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ews_location_doc_btn:
                // The app-wide isInternational flag chooses which of the two documentation
                // addresses opens.
                if (FIApp.getInstance().isInternational) {
                    AppUtils.openUrl(getContext(), docUrl);
                } else {
                    AppUtils.openUrl(getContext(), docUrlChina);
                }
                break;
            case R.id.ews_location_permission_btn:
                requestLocationPermission();
                break;
            case R.id.ews_location_setting_btn:
                startSettingsIntent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and view lookup happen only while rootView is null. onDestroyView resets it to
        // null, so a recreated view is inflated fresh.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_ews_location, container, false);
            docButton = (TextView) rootView.findViewById(R.id.ews_location_doc_btn);
            settingButton = (AppCompatButton) rootView.findViewById(R.id.ews_location_setting_btn);
            permissionButton = (AppCompatButton) rootView.findViewById(R.id.ews_location_permission_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches this fragment from the buttons and drops the cached views, so the discarded
        // view tree is not kept reachable through these fields.
        docButton.setOnClickListener(null);
        settingButton.setOnClickListener(null);
        permissionButton.setOnClickListener(null);
        rootView = null;
        docButton = null;
        settingButton = null;
        permissionButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the dialog opened by requestLocationPermission. The callback fires only when
        // every result is granted and location mode is also on; otherwise the user stays on this
        // screen.
        if (AppUtils.allPermissionsGranted(grantResults) && isLocationEnabled()) {
            callback.onLocationReady(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.Philips_Ews_Wifi_Connection);
        // Checked on every resume because onClick may have sent the user to the location or app
        // settings screens. Buttons are only hidden here and never shown again.
        boolean locationOn = isLocationEnabled();
        boolean permitted = AppUtils.hasLocationPermission(getContext());
        if (locationOn) {
            settingButton.setVisibility(View.GONE);
        }
        if (permitted) {
            permissionButton.setVisibility(View.GONE);
        }
        if (locationOn && permitted) {
            callback.onLocationReady(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        Resources res = getResources();
        // GPS
        if (isLocationEnabled()) {
            settingButton.setVisibility(View.GONE);
        } else {
            settingButton.setOnClickListener(this);
            settingButton.setSupportBackgroundTintList(res.getColorStateList(R.color.btn_blue_selector));
        }
        // permission
        if (AppUtils.hasLocationPermission(context)) {
            permissionButton.setVisibility(View.GONE);
        } else {
            permissionButton.setOnClickListener(this);
            permissionButton.setSupportBackgroundTintList(res.getColorStateList(R.color.btn_blue_selector));
        }
        // The doc button is wired in every case, whatever the two conditions are.
        docButton.setOnClickListener(this);
    }

    public interface LocationCallback {
        void onLocationReady(boolean ready);
    }
}
