/*
 * Shows a list of sample devices fetched through DeviceRepository and marks the host's devices as
 * changed when a request-code-30 result comes back not cancelled. onCreateView inflates a ListView
 * as the whole view, attaches the click listener and starts one DeviceLoadTask. That task fetches
 * the devices, then fills or updates the adapter, or shows a failure toast. onDestroy cancels a
 * task that is still running. onDetach releases the adapter and drops the list, so a later
 * onCreateView inflates and loads again.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.adapter.DeviceListAdapter;
import com.galrilor.airindex.network.DeviceListResult;
import com.galrilor.airindex.network.DeviceRepository;

public class SampleDevicesFragment extends Fragment {

	EditDevicesActivity activity;
	private ListView listView;
	private DeviceRepository deviceRepository;
	private DeviceLoadTask loadTask;
	DeviceListAdapter deviceAdapter;
	/**
	 * The request code checked in onActivityResult; results with any other code are ignored.
	 */
	private final int sampleRequestCode = 30;

	public SampleDevicesFragment() {
		
	}

	public static SampleDevicesFragment newInstance() {
		SampleDevicesFragment fragment = new SampleDevicesFragment();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (EditDevicesActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// listView also serves as the cached root, so the layout is inflated and a load started
		// only when it is null.
		if (listView == null) {
			// The root of the layout must itself be a ListView for this cast to work.
			listView = (ListView)inflater.inflate(R.layout.fragment_sample_devices, container, false);
			listView.setOnItemClickListener(itemClickListener);
			loadDevices();
		}
		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.device_sample);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == sampleRequestCode) {
			// Any result other than RESULT_CANCELED, such as RESULT_OK, marks the devices as
			// changed on the host activity.
			if (resultCode != Activity.RESULT_CANCELED) {
				activity.devicesChanged = true;
			}
		}
	}

	private void loadDevices() {
		if (deviceRepository == null) {
			// The repository is fetched once and reused by later loads.
			deviceRepository = DeviceRepository.getInstance(activity.getApplicationContext());
		}
		// Each call starts a new task and overwrites loadTask, so only the latest task is tracked
		// for cancelling.
		loadTask = new DeviceLoadTask();
		loadTask.execute(new Void[0]);
	}

	private void cancelLoadTask() {
		// Cancels only a task that exists, is not already cancelled and has not finished.
		if (loadTask != null && !loadTask.isCancelled() && AsyncTaskBase.TaskStatus.FINISHED != loadTask.getStatus()) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroy() {
		cancelLoadTask();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (deviceAdapter != null) {
			deviceAdapter.release();
		}
		// listView is used without a null check, so onCreateView must have created it before the
		// fragment detaches.
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		deviceAdapter = null;
		// With listView null, the next onCreateView inflates a new list and starts a new load.
		listView = null;

		activity = null;

	}

	private class DeviceLoadTask extends AsyncTaskBase {
		@Override
		protected Object doInBackground(Object... params) {
			return loadDeviceList((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object deviceListResult) {
			onDevicesLoaded((DeviceListResult) deviceListResult);
		}

		protected DeviceListResult loadDeviceList(Void... params) {
			return deviceRepository.fetchDevices();
		}
		protected void onDevicesLoaded(DeviceListResult result) {
			// On success the first result creates the adapter and binds it to the list, and later
			// results only replace its devices.
			if (result.isSuccess()) {
				if (deviceAdapter == null) {
					deviceAdapter = new DeviceListAdapter(activity.getApplicationContext(), result.getDevices());
					listView.setAdapter(deviceAdapter);
				} else {
					deviceAdapter.setDevices(result.getDevices());
				}
			} else {
				// -13 is reported when the network connection failed
				if (-13 == result.getErrorCode()) {
					ToastHelper.show(R.string.network_connection_fail);
				} else {
					ToastHelper.show(R.string.obtain_data_fail);
				}
			}
			// Cleared on every outcome, so cancelLoadTask has nothing to cancel once the load is
			// done.
			loadTask = null;
		}
	}

	/**
	 * Field initializers run at construction, so this listener exists before onCreateView attaches
	 * it, even though it is declared last.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new DeviceItemClickListener(this);
}
