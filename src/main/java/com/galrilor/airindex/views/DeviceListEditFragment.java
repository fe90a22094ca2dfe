/*
 * Lets the user reorder, remove and add followed devices, shown as RecyclerView rows backed by a
 * list read from AppDataStore. An ItemTouchHelper built with this fragment as its
 * DeviceEditListener drives onItemMove, onItemRemove and onStartDrag, and each change sets
 * activity.deviceChanged. The options menu opens the brand list, the sample devices or a QR
 * scanner. A scan result yields a device id that DeviceFollowTask queries and adds through
 * DeviceRepository off the UI thread, then stores locally and appends to the list. onStart reloads
 * the list from the store each time the fragment starts.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.CaptureActivity;
import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.DeviceEditAdapter;
import com.galrilor.airindex.api.ApiResult;
import com.galrilor.airindex.api.DeviceQueryResult;
import com.galrilor.airindex.api.DeviceRepository;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.views.touch.DeviceEditListener;
import com.galrilor.airindex.views.touch.ItemTouchCallback;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceListEditFragment extends Fragment implements DeviceEditListener {

	private EditDevicesActivity activity;
	private View hintView;
	private RecyclerView recyclerView;
	private DeviceEditAdapter adapter;
	private ArrayList devices;
	private AppDataStore deviceRepository;
	private DeviceFollowTask followTask;

	private View rootView;

	private ItemSpacingDecoration itemDecoration;

	private ItemTouchHelper touchHelper;

	public static DeviceListEditFragment newInstance(){
		return new DeviceListEditFragment();
	}
	
	public DeviceListEditFragment(){
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The store, the host and the touch helper are set here, before onCreateView attaches the
		// helper to the list.
		deviceRepository = AppDataStore.getInstance(context);
		activity = (EditDevicesActivity) getActivity();
		touchHelper = new ItemTouchHelper(new ItemTouchCallback(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Views are built once and kept until onDetach, so a returning fragment reuses them; the
		// adapter starts with no data until onStart fills it.
		if(recyclerView == null){
			rootView = inflater.inflate(R.layout.fragment_device_list_layout, container, false);
			hintView = rootView.findViewById(R.id.editDeviceList_hint_id);
			recyclerView = (RecyclerView) rootView.findViewById(R.id.editDeviceList_listView_id);
			registerForContextMenu(recyclerView);
			touchHelper.attachToRecyclerView(recyclerView);
			recyclerView.setHasFixedSize(true);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
			itemDecoration = new ItemSpacingDecoration(getContext());
			recyclerView.addItemDecoration(itemDecoration);
			recyclerView.setLayoutManager(layoutManager);
			adapter = new DeviceEditAdapter(activity, this, null);
			recyclerView.setAdapter(adapter);
		}


		return rootView;
	}

	@Override
	public void onStart() {
		Logger.debug("DeviceListEditFragment", "onStart()");
		super.onStart();
		activity.setTitle(R.string.edit_device_list);
		// The previous list is emptied before the store's list replaces it, and the hint shows
		// when the store returns null or an empty list.
		if(devices != null){
			devices.clear();
		}
		devices = deviceRepository.getDevices();
		adapter.setData(devices);

		if(devices == null || devices.isEmpty()){
			Utils.setVisibility(hintView, View.VISIBLE);	
		}
		else{
			Utils.setVisibility(hintView, View.GONE);
		}
	}

	@Override
	public void onDetach() {
		// Unregisters the context menu, cancels any running follow task and drops all views and
		// helpers, so a later attach and onCreateView build everything again.
		unregisterForContextMenu(recyclerView);
		super.onDetach();
		if(followTask != null){
			followTask.cancel(true);
			followTask = null;
		}
		activity = null;
		if(adapter != null){
			adapter.release();
		}
		recyclerView.setLayoutManager(null);
		recyclerView.setOnTouchListener(null);
		recyclerView.setAdapter(null);
		recyclerView.removeItemDecoration(itemDecoration);
		itemDecoration = null;
		touchHelper = null;
		recyclerView = null;
		devices = null;
		adapter = null;
		deviceRepository = null;
	}


	//扫描二维码所得
	private final int REQUEST_SCAN = 10;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan that returns data is handled here; everything else goes to the
		// default handling.
		if(requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK || data == null){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		String url = data.getStringExtra("text");//从url中取代号
		// The device id is the text after the last slash, e.g. "a/b/XY12" gives "XY12"; text
		// without a slash is ignored.
		if(url.contains("/")){
			String mac = url.substring(url.lastIndexOf("/") + 1, url.length());
			followDevice(mac);
		}
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {

		// The two positions are swapped, and every item's sortIndex is then renumbered from 0 and
		// the whole list saved. For example, moving position 0 to 1 in [A, B, C] gives [B, A, C]
		// with indexes 0, 1, 2.
		activity.deviceChanged = true;
		Collections.swap(devices, fromPosition, toPosition);
		adapter.notifyItemMoved(fromPosition, toPosition);
		int i = 0;
		for(DeviceBean bean : (ArrayList<DeviceBean>)devices){
			bean.sortIndex = i++;
		}
		deviceRepository.saveDevices(devices);

		return true;
	}

	@Override
	public void onItemRemove(int position) {
		// Removes the device from the in-memory list and notifies the adapter; the hint reappears
		// once the last device is gone.
		if(Utils.isEmpty(devices)) return;
		devices.remove(position);
		activity.deviceChanged = true;
		adapter.notifyItemRemoved(position);
		if(Utils.isEmpty(devices)){
			Utils.setVisibility(hintView, View.VISIBLE);
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	/**
	 * Passes touch events to the adapter and returns false once the adapter has been released.
	 */
	public boolean handleTouch(MotionEvent event) {
		return adapter != null && adapter.onTouchEvent(event);
	}



	private class DeviceFollowTask extends AsyncTask<String, Object, ApiResult>{


		@Override
		protected ApiResult doInBackground(String... params) {
			return (ApiResult) queryDevice(params);
		}

		protected void onPostExecute(ApiResult result){
			handleResult(result);
		}


		/**
		 * Runs in the background, with the scanned id and the "qrcode" source as params. A
		 * successful query is followed by adding a bean with that id, and the add's result is
		 * returned; otherwise the query result itself, possibly null, is returned.
		 */
		protected ApiResult queryDevice(String... params){
			DeviceRepository dataSource = DeviceRepository.getInstance(activity.getApplicationContext());
			DeviceQueryResult result =  dataSource.queryDevice(params[0], params[1]);
			if(result != null && result.isSuccess()){//关注单个设备
				DeviceBean bean = new DeviceBean();
				bean.deviceId = params[0];
				return dataSource.addDevice(bean, false);
			}
			return result;
		}


		/**
		 * On success the result is cast to DeviceBean and saved to the local store and the app
		 * cache, even if that device is already listed. It is appended to the list, with the hint
		 * hidden and the change flagged, only when no listed device has the same id.
		 */
		protected void handleResult(ApiResult result){
			followTask = null;
			activity.stopHelper();
			if(result == null || !result.isSuccess()){
				ToastHelper.show(R.string.device_follow_fail);
				return;
			}
			DeviceBean bean = (DeviceBean) result;
			deviceRepository.addDevice(bean);

			AIApp app = AIApp.getInstance();
			app.cacheDevice(bean);

			boolean isExist = false;
			// With no list yet, a new one is handed to the adapter so the new device has somewhere
			// to go.
			if(devices == null){
				devices = new ArrayList();
				adapter.setData(devices);
			}
			else{
				for(DeviceBean oldBean : (ArrayList<DeviceBean>)devices){//检查设备是否已经关注
					if(TextUtils.equals(oldBean.deviceId, bean.deviceId)){
						isExist = true;
						break;
					}
				}
			}
			if(!isExist){
				devices.add(bean);
				adapter.notifyDataSetChanged();
				Utils.setVisibility(hintView, View.GONE);
				activity.deviceChanged = true;
			}	
		}
	}

	/**
	 * 扫描二维码关注单个设备
	 * @param macCode
	 */
	private void followDevice(String macCode) {
		// followTask is kept so onDetach can cancel it; the progress helper started here is
		// stopped in handleResult.
		followTask = new DeviceFollowTask();
		followTask.execute(macCode, "qrcode");
		activity.startHelper();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.menu_delete, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_modify_devices, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_id:
				activity.showBrandList();
				break;
			case R.id.menu_scanQR_id:
				// Scanning is refused with a toast while activity.isCarConnected() is true, and
				// the menu item is consumed.
				if(activity.isCarConnected()){
					ToastHelper.show(R.string.disconnect_da, Toast.LENGTH_SHORT);
					return true;
				}

				Context context = activity.getApplicationContext();
				Intent intent = new Intent(context, CaptureActivity.class);
				startActivityForResult(intent, REQUEST_SCAN);

				break;
			case R.id.menu_sample_id:
				activity.showSampleDevices();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
