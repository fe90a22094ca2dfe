/*
 * Holds pairing until location is ready: it shows buttons to turn on the location service and to
 * grant location permission, hiding each one already satisfied, and tells the host through
 * LocationCallback once both are in place. onResume checks both conditions and either reports
 * readiness at once or registers a LocationReceiver for provider changes, which re-checks on each
 * broadcast; onPause unregisters it. A third button opens a documentation page on one of two
 * hosts, chosen by whether push is enabled.
 */
package app.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import app.util2.Log2;
import app.util2.ViewUtils;

public class PairPermissionFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity that receives onLocationReady; it can be called from onResume and again from
     * each qualifying broadcast.
     */
    private LocationCallback callback;

    private View rootView;
    private View docButton;
    private AppCompatButton locationSettingButton;
    private AppCompatButton locationPermissionButton;
    /**
     * Created on first registration and registered again on later resumes; cleared in onDetach.
     */
    private LocationReceiver receiver;
    private IntentFilter receiverFilter;

    /**
     * Reads the secure LOCATION_MODE setting; any value other than LOCATION_MODE_OFF counts as
     * enabled, and a missing setting counts as off.
     */
    private boolean isLocationEnabled() {
        try {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            int isOpen = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            return isOpen != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the given settings screen for this app's own package, identified by a "package:" URI.
     */
    private void openAppSettings(String action) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(action);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Starts the settings screen only if some activity resolves the intent; otherwise the click
     * does nothing.
     */
    private void openSettingsAction(String action) {
        Intent i = new Intent(action);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }
    }

    private void registerLocationReceiver() {
        // The first call builds the filter and receiver; later calls register the same instances
        // again.
        if (receiver == null) {
            receiverFilter = new IntentFilter();
            receiverFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            receiver = new LocationReceiver();
            getContext().registerReceiver(receiver, receiverFilter);
        } else {
            getContext().registerReceiver(receiver, receiverFilter);
        }
    }

    private void requestLocationPermission() {
        // Above API 22, when the system would show a rationale, both permissions are requested in
        // place with request code 1; in every other case the user is sent to the app details
        // settings to grant them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                (this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            || this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
    }

    private void unregisterLocationReceiver() {
        // receiver is null when onResume found location ready, so onPause then skips
        // unregistering.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.callback = (LocationCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPermissionCallback");
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.philips_pair_location_setting_btn:
                openSettingsAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case R.id.philips_pair_location_permission_btn:
                requestLocationPermission();
                break;
            case R.id.philips_pair_permission_doc_btn:
                App app = App.Companion.getInstance();
                final String url;
                // Picks between two hosts of the same documentation page based on isPushEnabled.
                if (app.isPushEnabled()) {
                    url = "https://developer.android.com/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id";
                } else {
                    url = "https://developer.android.google.cn/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id";
                }
                ViewUtils.openUrl(getContext(), url);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root and its buttons are reused if onCreateView runs again before
        // onDestroyView clears them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_permission, container, false);
            docButton = rootView.findViewById(R.id.philips_pair_permission_doc_btn);
            locationSettingButton = rootView.findViewById(R.id.philips_pair_location_setting_btn);
            locationPermissionButton = rootView.findViewById(R.id.philips_pair_location_permission_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        docButton.setOnClickListener(null);
        locationSettingButton.setOnClickListener(null);
        locationPermissionButton.setOnClickListener(null);

        rootView = null;
        docButton = null;
        locationSettingButton = null;
        locationPermissionButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        // Clearing these makes a later attach build a fresh receiver and filter.
        receiverFilter = null;
        receiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        unregisterLocationReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public void onResume() {
        super.onResume();
        // When both conditions already hold, the receiver reference is dropped before reporting
        // readiness, so onPause does not unregister a receiver that was not registered on this
        // resume.
        if (ViewUtils.hasLocationPermission(getContext()) && isLocationEnabled()) {
            receiver = null;
            this.callback.onLocationReady();
        } else {
            registerLocationReceiver();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        // Each button is shown and wired only while its condition is unmet; the state is read once
        // here, and onResume checks it again.
        if (isLocationEnabled()) {
            locationSettingButton.setVisibility(View.GONE);
        } else {
            locationSettingButton.setOnClickListener(this);
        }
        if (ViewUtils.hasLocationPermission(context)) {
            locationPermissionButton.setVisibility(View.GONE);
        } else {
            locationPermissionButton.setOnClickListener(this);
        }
        docButton.setOnClickListener(this);
    }

    public interface LocationCallback {
        void onLocationReady();
    }

    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log2.logWarning("PairPermission", String.format("DEBUG---Philips - onReceive - action = %s", action));
            // Readiness needs both the permission and location turned on; broadcasts with another
            // action or with either condition unmet are ignored. getContext and callback are
            // usable here because the receiver is registered only between onResume and onPause.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action) && ViewUtils.hasLocationPermission(getContext()) && isLocationEnabled()) {
                callback.onLocationReady();
            }
        }

    }
}
