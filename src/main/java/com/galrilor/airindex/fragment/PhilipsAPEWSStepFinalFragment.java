package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;

/** The purifier is added: done leaves the setup as the back key does on this page (RESULT_OK). */
public class PhilipsAPEWSStepFinalFragment extends Fragment implements View.OnClickListener {

	private PhilipsAPEWSActivity activity;

	public static PhilipsAPEWSStepFinalFragment newInstance() {
		return new PhilipsAPEWSStepFinalFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (PhilipsAPEWSActivity) getActivity();
		View rootView = inflater.inflate(R.layout.philips_ap_ews_final, container, false);
		AppCompatButton button = rootView.findViewById(R.id.ews_final_done_btn);
		button.setOnClickListener(this);
		button.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
