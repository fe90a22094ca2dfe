/*
 * Shows a hint on the device control screen asking the user to connect over Wi-Fi, with the
 * device's name filled into the hint text. The device control is taken from the hosting
 * PhilipsControlActivity in onAttach and cleared again in onDetach.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import app.ads.DeviceControl;

/**
 设备控制页面中显示连接提示信息
 */
public class PhilipsControlHintFragment extends Fragment {
	private View hintView; // Hint页面
	private DeviceControl philipsDevice;

	public PhilipsControlHintFragment(){}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a PhilipsControlActivity or this cast throws; a null device control
		// from it is handled in onCreateView.
		philipsDevice = ((PhilipsControlActivity)context).getDeviceControl();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment takes part in the host's options menu.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated again on every call, so the hint text is rebuilt with the device's
		// current name each time.
		hintView = inflater.inflate(R.layout.fragment_philips_detail_hint, container, false);
		TextView textView = (TextView) hintView.findViewById(R.id.philips_detail_connect_id);
		// When there is no device, null is passed as the format argument of the hint string. A
		// purifier stored without its brand's model text is named by its own name.
		String name = philipsDevice == null ? null : philipsDevice.getDisplayName();
		if (name == null && philipsDevice != null) name = philipsDevice.getName();
		// The chosen name fills the format argument of the connection_wifi_hint string.
		String text = getString(R.string.connection_wifi_hint, name);
		textView.setText(text);
		return hintView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		hintView = null;
		philipsDevice = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
