/*
 * Asks the system for the app's permissions before moving on, then hands control back to the host
 * activity. The host must implement OnPermissionsListener, which onAttach stores. The next button
 * requests the whole REQUIRED_PERMISSIONS list in one call, and the enter button goes straight to
 * onPermissionsResolved. The permission result also calls onPermissionsResolved, whether or not
 * everything was granted. The description text gets a bullet line for location only while AppUtils
 * reports that permission missing.
 */
package com.galrilor.airindex.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AppUtils;
import app.util2.Log2;

/**
 * 向系统申请权限的 fragment
 */
public class PermissionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Ties the requestPermissions call to its answer in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    /**
     * Requested together; Android grants the normal permissions here at install time, so the
     * dialog only asks for the dangerous ones, such as the two location permissions.
     */
    private static String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    private View enterButton;
    private TextView descriptionView;
    private Button nextButton;

    private OnPermissionsListener listener;

    public interface OnPermissionsListener {
        void onPermissionsResolved();
    }

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    /**
     * Fragment.requestPermissions routes the answer to this fragment's onRequestPermissionsResult.
     */
    private void requestLocationPermissions() {
        requestPermissions(REQUIRED_PERMISSIONS, permissionRequestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException when the host cannot receive the result.
        if (context instanceof OnPermissionsListener) {
            listener = (OnPermissionsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rtp_permission_next_btn:
                requestLocationPermissions();
                break;
            case R.id.rtp_permission_enter_btn:
                listener.onPermissionsResolved();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_permissions, container, false);

        descriptionView = (TextView) contentView.findViewById(R.id.rtp_permission_description);
        nextButton = (Button) contentView.findViewById(R.id.rtp_permission_next_btn);
        enterButton = contentView.findViewById(R.id.rtp_permission_enter_btn);

        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the button click listeners and the host reference once the fragment leaves its
        // activity.
        nextButton.setOnClickListener(null);
        enterButton.setOnClickListener(null);
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's request code is handled; other codes go to the superclass. Both
        // outcomes call onPermissionsResolved, so the flow continues even when a permission is
        // denied, and only the log line differs.
        if (requestCode == permissionRequestCode) {
            if (AppUtils.verifyPermissions(grantResults)) {
                Log2.logDebug("Permissions","Permissions have been granted.");
                listener.onPermissionsResolved();
            } else {
                Log2.logDebug("Permissions","Permissions were not granted.");
                listener.onPermissionsResolved();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        // Tints the arrow vector white and places it on the next button's right side.
        VectorDrawableCompat right = VectorDrawableCompat.create(getResources(), R.drawable.arrow_right, getContext().getTheme());

        right.setTint(Color.WHITE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

        // Builds a bullet list of missing permissions; only location is checked, so the text stays
        // empty when that permission is already granted.
        StringBuilder texts = new StringBuilder();
        if (!AppUtils.hasLocationPermission(getContext())) {
            texts.append("\u2022 ");
            texts.append(getString(R.string.Permission_FineLocation));
            texts.append('\n');
        }
        descriptionView.setText(texts);
    }
}
