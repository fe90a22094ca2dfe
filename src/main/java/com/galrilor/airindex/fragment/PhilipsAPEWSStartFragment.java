package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

/** The setup's first page: start checks that the phone is on the home Wi-Fi. */
public class PhilipsAPEWSStartFragment extends Fragment implements View.OnClickListener {

	private PhilipsAPEWSActivity activity;

	public static PhilipsAPEWSStartFragment newInstance() {
		return new PhilipsAPEWSStartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (PhilipsAPEWSActivity) getActivity();
		View rootView = inflater.inflate(R.layout.philips_ap_ews_start, container, false);
		AppCompatButton button = rootView.findViewById(R.id.ews_start_btn);
		button.setOnClickListener(this);
		button.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		activity.onWifiCheck();
	}
}
