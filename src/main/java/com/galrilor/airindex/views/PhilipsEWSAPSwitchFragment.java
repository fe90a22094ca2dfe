/*
 * Shows a setup step screen with a title, an instruction, two messages, an image and yes/no
 * buttons, and passes the user's answer to the host activity. onCreateView builds and fills the
 * view once and caches it in rootView. onClick sends yes to showStepThree and no to
 * showStepOneDialog on the host. onDetach unhooks the buttons and drops every view reference, so
 * the next onCreateView inflates a new view.
 */
package com.galrilor.airindex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.PhilipsAPEWSActivity;
import com.galrilor.airindex.R;

public class PhilipsEWSAPSwitchFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private TextView titleView, instructionView, message1View, message2View;
	private ImageView imageView;
	private AppCompatButton yesButton, noButton;
	private PhilipsAPEWSActivity activity;

	public static PhilipsEWSAPSwitchFragment newInstance() {
		PhilipsEWSAPSwitchFragment fragment = new PhilipsEWSAPSwitchFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The host is cast on every call, so this fragment must be attached to an activity of the
		// cast type or a ClassCastException is thrown.
		activity = (PhilipsAPEWSActivity)getActivity();
		// Views are inflated and filled only when no root is cached; while one is cached, the same
		// view is returned without reading the strings again.
		if(rootView == null) { 
			rootView = inflater.inflate(R.layout.philips_ap_ews_step2_3, container, false);

			titleView = (TextView)rootView.findViewById(R.id.setup_step2_title);
			instructionView = (TextView)rootView.findViewById(R.id.setup_step2_instruction);
			message1View = (TextView)rootView.findViewById(R.id.setup_step2_message1);
			message2View = (TextView)rootView.findViewById(R.id.setup_step2_message2);
			imageView = (ImageView)rootView.findViewById(R.id.setup_step2_img);
			instructionView.setText(getString(R.string.verify_power_on_title));
			titleView.setText(getString(R.string.step20_off_3));
			message1View.setText(getString(R.string.verify_power_on_msg1));
			message2View.setText(getString(R.string.verify_power_on_msg2));

			imageView.setImageResource(R.drawable.purifier_power_on);
			yesButton = (AppCompatButton) rootView.findViewById(R.id.setup_step2_yes_btn);
			noButton = (AppCompatButton) rootView.findViewById(R.id.setup_step2_no_btn);
			// Both buttons share this fragment as their listener, and onClick tells them apart by
			// view id.
			yesButton.setOnClickListener(this);
			noButton.setOnClickListener(this);
			noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_gray));
			yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
		}
		return rootView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The button listeners are removed here, so onClick, which calls into activity, is no
		// longer reached from these buttons once activity is nulled.
		yesButton.setOnClickListener(null);
		noButton.setOnClickListener(null);
		imageView.setImageDrawable(null);
		titleView = null;
		instructionView = null;
		message1View = null;
		message2View = null;
		imageView = null;
		yesButton = null;
		noButton = null;
		// With rootView null, the next onCreateView inflates and fills a new layout.
		rootView = null;
		activity= null;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons fall through and do nothing.
		switch (v.getId()) {
			case R.id.setup_step2_yes_btn:
				activity.showStepThree();
				break;
			case R.id.setup_step2_no_btn:
				activity.showStepOneDialog();
				break;
		}
	}
}
