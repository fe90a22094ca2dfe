/*
 * Shows the DeviceBean list handed in through setDevices as a ListView inside DevicesEditActivity.
 * The list view and adapter are built once per view lifetime, and onStart pushes the current list
 * into the adapter. onDestroyView unhooks and clears both, so the next onCreateView builds them
 * again.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.adapter.DeviceAdapter;
import com.galrilor.airindex.bean.DeviceBean;

import java.util.ArrayList;

// 用于显示Monitor的列表。
public class MonitorListFragment extends BaseFragment {

	public static String TAG = "MonitorsFragment";
	private ArrayList<DeviceBean> devices;

	/**
	 * Only takes effect in onStart, so it should be called before the fragment starts or the list
	 * may stay out of date.
	 */
	public void setDevices (ArrayList<DeviceBean> devices) {
		this.devices = devices;
	}

	public static MonitorListFragment newInstance() {
		return new MonitorListFragment();
	}

	DevicesEditActivity activity;
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (DevicesEditActivity) context;
	}

	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	private ListView listView;
	DeviceAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// onDestroyView clears listView, so a fresh ListView with a new adapter is built for each
		// view lifetime.
		if (listView == null) {
			listView = (ListView) inflater.inflate(R.layout.fragment_sample_monitors, container, false);
			// The field is created at construction, but onDestroyView clears it, so it is created
			// again here.
			if (itemClickListener == null) itemClickListener = new ItemClickListener(this);
			listView.setOnItemClickListener(itemClickListener);
			if (adapter == null) {
				adapter = new DeviceAdapter(activity.getApplicationContext(), null);
				listView.setAdapter(adapter);
			}
		}
		return listView;
	}

	public void onDestroyView() {
		super.onDestroyView();
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		listView = null;
		adapter = null;
		itemClickListener = null;
	}

	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.devices_title);
		// The list is pushed on every start, so devices set between starts appear the next time
		// the fragment starts.
		adapter.setData(devices);
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) activity.setTitle(R.string.devices_title);
	}

	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

	@Override
	public String getPageName() {
		return TAG;
	}
}
