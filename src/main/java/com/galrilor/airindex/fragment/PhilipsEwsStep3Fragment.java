/*
 * Asks the user to confirm that the device is in its configuration mode, with a blinking Wi-Fi
 * icon as a visual cue, and passes the answer to the host through ConfigModeCallback. The host
 * must implement the callback. The animation is built once in onViewCreated and attached to the
 * icon. It starts on onResume and is cancelled on onPause, so it runs only while the screen is in
 * front. Clicks closer together than 800 ms are dropped, so a double tap cannot fire the callback
 * twice.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.galrilor.airindex.R;

/**
 * Advice User To Change Device's ConfigMode
 */
public class PhilipsEwsStep3Fragment extends Fragment implements View.OnClickListener {

    // callback
    private ConfigModeCallback callback;
    // View
    private View rootView;
    private ImageView wifiIcon;
    private AppCompatButton yesButton, noButton;
    // Animation
    private AlphaAnimation blinkAnimation;
    // Other
    private long lastClickTime;

    public PhilipsEwsStep3Fragment() {
    }

    public static PhilipsEwsStep3Fragment newInstance() {
        return new PhilipsEwsStep3Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement ConfigModeCallback, or attaching fails with a
            // message naming the host.
            this.callback = (ConfigModeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ConfigModeCallback");
        }
    }

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // lastClickTime changes only when a click is accepted, and it starts at 0, so the first
        // click always passes. For example, accepted clicks at 1000 and 1900 ms are separated by
        // 900 ms, while a click at 1500 ms after the one at 1000 ms is dropped.
        if (now - lastClickTime < 800) return;
        lastClickTime = now;
        switch (v.getId()) {
            case R.id.ews_step2_yes_btn:
                callback.onConfigModeConfirmed();
                break;
            case R.id.ews_step2_no_btn:
                callback.onNoClicked();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_ews_step3, container, false);
            wifiIcon = (ImageView) rootView.findViewById(R.id.ews_step2_wifi_icon);
            yesButton = (AppCompatButton) rootView.findViewById(R.id.ews_step2_yes_btn);
            noButton = (AppCompatButton) rootView.findViewById(R.id.ews_step2_no_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        wifiIcon.setImageDrawable(null);
        yesButton.setOnClickListener(null);
        noButton.setOnClickListener(null);
        yesButton = null;
        noButton = null;
        wifiIcon = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onViewCreated having built the animation, which happens before the first
        // onResume.
        blinkAnimation.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the fade each time the screen comes back to the front.
        blinkAnimation.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built only once and reused if the view is recreated. It fades alpha from 0 to 1 over 600
        // ms and then back in REVERSE mode, repeating without end, so one full blink lasts 1200
        // ms.
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
            blinkAnimation.setDuration(600);
            blinkAnimation.setInterpolator(new AccelerateInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
        }
        wifiIcon.setAnimation(blinkAnimation);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_gray_selector));
        yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
    }

    public interface ConfigModeCallback {
        void onNoClicked();

        void onConfigModeConfirmed();
    }
}
