/*
 * Shows a list of devices handed in through setDevices, with taps handled by a
 * BrandListClickListener given this fragment. The ListView and adapter are created once with no
 * data. onStart sets the title and fills the adapter with the current devices, so setDevices must
 * be called before the fragment starts.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.DeviceListAdapter;

import java.util.ArrayList;

public class DeviceListFragment extends Fragment{


	/**
	 * Set in onAttach from the host, which must be an EditDevicesActivity, and cleared in
	 * onDetach.
	 */
	EditDevicesActivity activity;
	private ListView listView;
	DeviceListAdapter adapter;
	private ArrayList devices;
	private AdapterView.OnItemClickListener itemClickListener = new BrandListClickListener(this);
	
	public static DeviceListFragment newInstance(){
		return new DeviceListFragment();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (EditDevicesActivity) activity;	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(listView == null){
			listView = (ListView) inflater.inflate(R.layout.fragment_sample_devices, container, false);
			listView.setOnItemClickListener(itemClickListener);
			// The adapter outlives view recreation; a new one is made only when none exists.
			if(adapter == null){
				adapter = new DeviceListAdapter(activity.getApplicationContext(), null);
				listView.setAdapter(adapter);
			}
		}

		return listView;
	}


	public void setDevices(ArrayList devices) {
		this.devices = devices;
	}


	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.device_text);
		adapter.setData(devices);
	}
	@Override
	public void onDestroy() {
		listView.setOnItemClickListener(null);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

}
