package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

/** Plug the purifier in near the router: yes goes on to step two, no opens the help popups. */
public class PhilipsAPEWSStepOneFragment extends Fragment implements View.OnClickListener {

	private PhilipsAPEWSActivity activity;

	public static PhilipsAPEWSStepOneFragment newInstance() {
		return new PhilipsAPEWSStepOneFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (PhilipsAPEWSActivity) getActivity();
		// This step uses the step-three layout, as step two does.
		View rootView = inflater.inflate(R.layout.philips_ap_ews_step3, container, false);
		((TextView) rootView.findViewById(R.id.setup_step3_title)).setText(R.string.step1_off_3);
		((TextView) rootView.findViewById(R.id.setup_step3_instruction)).setText(R.string.ews_step1_instruction);
		((ImageView) rootView.findViewById(R.id.setup_step3_img)).setImageResource(R.drawable.device_philips_ews_power);
		((TextView) rootView.findViewById(R.id.setup_step3_message1)).setText(R.string.ews_step1_msg1);
		((TextView) rootView.findViewById(R.id.setup_step3_message2)).setText(R.string.ews_step1_msg2);
		AppCompatButton yesButton = rootView.findViewById(R.id.setup_step3_yes_btn);
		AppCompatButton noButton = rootView.findViewById(R.id.setup_step3_no_btn);
		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
		noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_gray));
		yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setup_step3_yes_btn) {
			activity.showStepTwo();
		} else {
			activity.showErrorPopup();
		}
	}
}
