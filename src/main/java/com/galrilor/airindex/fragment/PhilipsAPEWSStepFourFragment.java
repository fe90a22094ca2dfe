package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

/** The home Wi-Fi and its password: connect hands them to the purifier. */
public class PhilipsAPEWSStepFourFragment extends Fragment implements View.OnClickListener {

	private PhilipsAPEWSActivity activity;
	private EditText passwordView;
	private String homeSsid;

	public static PhilipsAPEWSStepFourFragment newInstance() {
		return new PhilipsAPEWSStepFourFragment();
	}

	public void setHomeSsid(String homeSsid) {
		this.homeSsid = homeSsid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (PhilipsAPEWSActivity) getActivity();
		View rootView = inflater.inflate(R.layout.philips_ap_ews_step4, container, false);
		((TextView) rootView.findViewById(R.id.ews_step4_ssid)).setText(homeSsid);
		passwordView = rootView.findViewById(R.id.ews_step4_password);
		AppCompatButton connectButton = rootView.findViewById(R.id.ews_step4_connect_btn);
		connectButton.setOnClickListener(this);
		connectButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The activity hands its second argument to the controller as the home network's password.
		activity.showConnectingDialog(homeSsid, passwordView.getText().toString(), null, null, null);
	}
}
