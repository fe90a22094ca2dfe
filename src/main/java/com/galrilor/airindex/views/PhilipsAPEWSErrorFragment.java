/*
 * Shows an error screen that names the home Wi-Fi network read from the host PhilipsAPEWSActivity;
 * its retry button just goes back.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.activity.PhilipsAPEWSActivity;
import com.galrilor.airindex.R;

public class PhilipsAPEWSErrorFragment extends Fragment implements View.OnClickListener {

    private PhilipsAPEWSActivity activity;
    private View rootView;
    private AppCompatButton retryButton;

    public static PhilipsAPEWSErrorFragment newInstance() {
        PhilipsAPEWSErrorFragment fragment = new PhilipsAPEWSErrorFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PhilipsAPEWSActivity, because getHomeSsid is read from it.
        activity = (PhilipsAPEWSActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the SSID text happen once per view; onDestroyView clears rootView, so a
        // recreated view reads getHomeSsid again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_ews_error, container, false);
            retryButton = (AppCompatButton) rootView.findViewById(R.id.ews_purifier_not_dect_btn);
            retryButton.setOnClickListener(this);
            retryButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
            TextView textView = (TextView) rootView.findViewById(R.id.ews_purifier_not_dect_network);
            textView.setText(activity.getHomeSsid());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed and the references dropped so that the next onCreateView builds
        // a new button.
        retryButton.setOnClickListener(null);
        retryButton = null;
        rootView = null;
    }

    @Override
    public void onClick(View v) {
        // Every click, and only the retry button is registered, hands off to the host's back
        // handling.
        activity.onBackPressed();
    }
}
