/*
 * Shows a yes/no screen that asks the user to verify the device is powered on, reusing the
 * step-three layout and its view ids. onCreateView stores the host activity and inflates and
 * caches the views, and onViewCreated fills in fixed texts and the image and wires both buttons.
 * onDetach releases everything, and a tap calls either the activity's error popup or its next
 * step.
 */
package com.galrilor.airindex.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

public class PhilipsAPEWSStepTwoFragment extends Fragment implements View.OnClickListener {

	private PhilipsAPEWSActivity activity;
	private View rootView;
	private TextView titleView, instructionView, message1View, message2View;
	private ImageView imageView;
	private AppCompatButton yesButton, noButton;

	public static PhilipsAPEWSStepTwoFragment newInstance() {
		return new PhilipsAPEWSStepTwoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is captured here rather than in onAttach, so onClick depends on a view
		// having been created. The cast fails if the host is not a PhilipsAPEWSActivity.
		activity = (PhilipsAPEWSActivity) getActivity();
		// No onDestroyView override exists, so the cached rootView is kept until onDetach and is
		// returned again if the view is recreated while the fragment stays attached.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.philips_ap_ews_step3, container, false);
			titleView = rootView.findViewById(R.id.setup_step3_title);
			instructionView = rootView.findViewById(R.id.setup_step3_instruction);
			imageView = rootView.findViewById(R.id.setup_step3_img);
			message1View = rootView.findViewById(R.id.setup_step3_message1);
			message2View = rootView.findViewById(R.id.setup_step3_message2);
			yesButton = rootView.findViewById(R.id.setup_step3_yes_btn);
			noButton = rootView.findViewById(R.id.setup_step3_no_btn);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imageView.setImageResource(R.drawable.device_philips_ews_power);
		instructionView.setText(getString(R.string.verify_power_on_title));
		titleView.setText(getString(R.string.step20_off_3));
		message1View.setText(getString(R.string.verify_power_on_msg1));
		message2View.setText(getString(R.string.verify_power_on_msg2));

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
		noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_gray));
		yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The buttons are still non-null here only if onCreateView ran, because this method
		// dereferences them without a check.
		yesButton.setOnClickListener(null);
		noButton.setOnClickListener(null);
		titleView = null;
		instructionView = null;
		message1View = null;
		message2View = null;
		imageView = null;
		yesButton = null;
		noButton = null;
		rootView = null;
		activity = null;
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		// Only the two button ids are handled, and any other id does nothing.
		switch (resId){
			case R.id.setup_step3_no_btn:
				activity.showErrorPopup();
				break;
			case R.id.setup_step3_yes_btn:
				activity.showStepThree();
				break;
		}
	}
}
