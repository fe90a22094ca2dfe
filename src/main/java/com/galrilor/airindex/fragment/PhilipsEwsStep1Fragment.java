/*
 * Asks the user to confirm that the phone is on their home Wi-Fi network and shows the network
 * name supplied by the host. The host must implement HomeWifiCallback. It supplies the name
 * through getWifiName and receives either the yes answer or a request to change networks. The name
 * is read again on each onStart and whenever the fragment is shown after being hidden, so a
 * network change made elsewhere appears here.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;

public class PhilipsEwsStep1Fragment extends Fragment implements View.OnClickListener {
    //callback
    private HomeWifiCallback callback;
    // view
    private View rootView;
    private AppCompatButton noButton, yesButton, changeWifiButton;
    private TextView wifiNameText, hintText;

    public PhilipsEwsStep1Fragment() {
    }

    public static PhilipsEwsStep1Fragment newInstance() {
        return new PhilipsEwsStep1Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement HomeWifiCallback, or attaching fails with a message
            // naming the host.
            callback = (HomeWifiCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomeWifiCallback");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after onDetach has cleared the callback are ignored.
        if (callback == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ews_step1_yes_btn:
                callback.onYesClicked();
                break;
            // The "no" button and the change-Wi-Fi button lead to the same request.
            case R.id.ews_step1_no_btn:
            case R.id.ews_step1_change_wifi_btn:
                callback.onChangeWifiRequested();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_ews_step1, container, false);
            wifiNameText = (TextView) rootView.findViewById(R.id.ews_step1_wifi_name);
            hintText = (TextView) rootView.findViewById(R.id.ews_step1_hint);
            noButton = (AppCompatButton) rootView.findViewById(R.id.ews_step1_no_btn);
            yesButton = (AppCompatButton) rootView.findViewById(R.id.ews_step1_yes_btn);
            changeWifiButton = (AppCompatButton) rootView.findViewById(R.id.ews_step1_change_wifi_btn);
        }
        // Listeners and tints are applied on every onCreateView call, including calls that reuse
        // the cached rootView.
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        changeWifiButton.setOnClickListener(this);
        noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_gray_selector));
        yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
        changeWifiButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        yesButton.setOnClickListener(null);
        noButton.setOnClickListener(null);
        yesButton = null;
        noButton = null;
        rootView = null;
        callback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a hidden fragment does not run onStart, so the network name is refreshed here
        // when the fragment becomes visible.
        if (!hidden) showWifiName();
    }

    @Override
    public void onStart() {
        super.onStart();
        showWifiName();
    }

    public void showWifiName() {
        // Asks the host for the name on each call. Both wifiNameText and callback must be set,
        // that is, between onCreateView and onDetach.
        wifiNameText.setText(callback.getWifiName());
    }

    public interface HomeWifiCallback {
        void onChangeWifiRequested();

        String getWifiName();

        void onYesClicked();
    }
}
