/*
 * Shows a yes/no confirmation screen whose image and first message depend on the host activity's
 * model name, and whose two messages each end in the same orange-colored string. onAttach stores
 * the host activity, onCreateView inflates and caches the views, onViewCreated fills them and
 * wires both buttons, and onDestroyView and onDetach release those references. A tap on either
 * button calls back into the activity to open the next dialog.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

public class PhilipsAPEWSStepThreeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach and cleared in onDetach, so onClick relies on the fragment being attached.
	 */
	private PhilipsAPEWSActivity activity;
	private View rootView;
	private TextView titleView, instructionView, message1View, message2View;
	private ImageView imageView;
	private AppCompatButton yesButton, noButton;

	public static PhilipsAPEWSStepThreeFragment newInstance() {
		return new PhilipsAPEWSStepThreeFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be a PhilipsAPEWSActivity, otherwise it throws
		// ClassCastException.
		activity = (PhilipsAPEWSActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only when no cached one exists, and onDestroyView clears the cache
		// so each new view gets a fresh inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.philips_ap_ews_step3, container, false);
			titleView = rootView.findViewById(R.id.setup_step3_title);
			instructionView = rootView.findViewById(R.id.setup_step3_instruction);
			message1View = rootView.findViewById(R.id.setup_step3_message1);
			message2View = rootView.findViewById(R.id.setup_step3_message2);
			imageView = rootView.findViewById(R.id.setup_step3_img);
			yesButton = rootView.findViewById(R.id.setup_step3_yes_btn);
			noButton = rootView.findViewById(R.id.setup_step3_no_btn);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String orangeString = getString(R.string.orange);
		SpannableStringBuilder builder1 = new SpannableStringBuilder(orangeString);
		// The color is a literal ARGB int with alpha 0xff, fully opaque.
		ForegroundColorSpan span1 = new ForegroundColorSpan(0xffef6921);
		// With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at index 0 is not absorbed into the span,
		// so the span shifts right with the text. For example, a 20-character prefix before a
		// 6-character orange string leaves the span covering 20 to 26.
		builder1.setSpan(span1, 0, orangeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Calling equals on the literal means a null modelName causes no exception and falls
		// through to the final branch, as does any unmatched model.
		if ("AC2889".equals(activity.modelName)) {
			// comfort
			imageView.setImageResource(R.drawable.device_comfort_ews_power);
			builder1.insert(0,getString(R.string.step2_msg1_comfort));
		}else if("AC1214".equals(activity.modelName)){
			//simba
			imageView.setImageResource(R.drawable.device_simba_ews_night);
			builder1.insert(0,getString(R.string.step2_msg1_simba));
		}else {
			// jaguar
			imageView.setImageResource(R.drawable.device_jaguar_ews_power);
			builder1.insert(0,getString(R.string.step2_msg1_jaguar));
		}
		// A second builder is needed because a span object can be attached to only one position in
		// one builder.
		SpannableStringBuilder builder2 = new SpannableStringBuilder(orangeString);
		ForegroundColorSpan span2 = new ForegroundColorSpan(0xffef6921);
		builder2.setSpan(span2, 0, orangeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder2.insert(0,getString(R.string.step2_msg2));
		message1View.setText(builder1);
		message2View.setText(builder2);
		titleView.setText(R.string.step2_off_3);
		instructionView.setText(R.string.step2_instruction);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
		noButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_gray));
		yesButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are detached before the button fields are nulled, since afterwards the buttons
		// can no longer be reached.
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
		rootView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onClick(View v) {
		// Any view id other than the two buttons is ignored.
		int resId = v.getId();
		switch (resId){
			case R.id.setup_step3_no_btn:
				activity.showConnectErrorDialog();
				break;
			case R.id.setup_step3_yes_btn:
				activity.showSearchingDialog();
				break;
		}
	}
}
