package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;

/**
 * Asks to join the home Wi-Fi. The activity's Wi-Fi receiver closes this page once the phone is on
 * a network.
 */
public class PhilipsAPEWSNetworkChangeFragment extends Fragment {

	public static PhilipsAPEWSNetworkChangeFragment newInstance() {
		return new PhilipsAPEWSNetworkChangeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.philips_ap_ews_network, container, false);
	}
}
