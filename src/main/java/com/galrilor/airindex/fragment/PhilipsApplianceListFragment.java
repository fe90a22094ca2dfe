/*
 * Lists Philips appliances found on the local network that are available and not yet added, and
 * turns a tap on one into a stored device. onAttach wires up the discovery manager, the pairing
 * manager, the appliance store, a Wi-Fi receiver and a handler, and onDetach releases them all.
 * onResume fills the list and starts discovery and store listening, and onPause stops both again.
 * Discovery and store callbacks only post messages to the handler, which then rebuilds the list or
 * redraws the adapter. A tapped PhilipsAppliance is saved at once; any other device goes through
 * connect-then-pair, tracked by pendingDeviceId and waitingForPairing until PairingListener closes
 * the screen.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.ApplianceAdapter;
import com.galrilor.airindex.adapter.ItemListAdapter;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsConnectActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.data.DeviceManager;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.philips.ApplianceStore;
import com.galrilor.airindex.philips.DiscoveryManager;
import com.galrilor.airindex.philips.PairedDevice;
import com.galrilor.airindex.philips.PhilipsManager;
import com.galrilor.airindex.philips.appliance.AirDevice;
import com.galrilor.airindex.philips.appliance.BelderixAppliance;
import com.galrilor.airindex.philips.appliance.PhilipsAppliance;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.widget.ToastUtils;
import com.galrilor.airindex.widget.recycler.DividerDecoration;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.a.a.c_2;
import com.philips.cdp2.commlib.a.a.e;

import java.util.ArrayList;
import java.util.List;

/**
 * 寻找并显示设备
 * 处理设备列表的点击事件
 * */
public class PhilipsApplianceListFragment extends BaseFragment implements ItemListAdapter.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Set by casting getActivity() in onAttach, so this fragment must be hosted by a
	 * DevicesEditActivity or attaching throws ClassCastException.
	 */
	private DevicesEditActivity activity;
	private BrandBean brand;
	/**
	 * Set together with brand by setBrand and handed to PhilipsConnectActivity when the
	 * connect-new button is tapped.
	 */
	private String connectKey;
	private View rootView;
	private AppCompatButton connectButton;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ApplianceAdapter adapter;
	/**
	 * The adapter is built over this same list instance, so changes made here show on screen only
	 * after a notifyDataSetChanged call.
	 */
	private ArrayList<AirDevice> appliances; // 列表的数据源
	private DividerDecoration dividerDecoration;
	private WifiStateReceiver wifiReceiver;
	private DiscoveryManager discoveryManager;
	private ApplianceStore applianceStore;
	private DeviceManager deviceManager;
	private DiscoveryListener listener;
	private PairingListener pairingListener;
	/**
	 * Sent with the PhilipsConnectActivity launch; onActivityResult acts only on results carrying
	 * this code.
	 */
	private final int requestCode = 40;

	private UiHandler handler;
	/**
	 * Message codes handled in UiHandler.handleMessage; onDetach removes all four from the queue.
	 */
	private final int msgRefresh = 0x01;
	private final int msgPairingFailed = 0x02;
	private final int msgFinish = 0x03;
	private final int msgUpdate = 0x04;

	private PhilipsManager philipsManager;
	/**
	 * Id of the device being connected; pairing callbacks that carry any other id are ignored.
	 */
	private String pendingDeviceId;
	/**
	 * Set by connectAppliance and cleared only on a matching pairing failure; while it is true,
	 * every connection change starts a new pair of pendingDeviceId.
	 */
	private boolean waitingForPairing = false;
	
    public static PhilipsApplianceListFragment newInstance() {
	    return new PhilipsApplianceListFragment();
    }

    /**
     * 寻找设备
     */
    private void startDiscovery() {
	    // The listener is created in onViewCreated, which runs before onResume calls this, so it
	    // is non-null here.
	    discoveryManager.addListener(listener);
	    discoveryManager.start();
    }

	/**
	 * 侦听数据变化的侦听
	 */
	private void startStoreListening() {
		applianceStore.addListener(listener);
		applianceStore.start();
	}

	/**
	 * 初始化discoveryman
	 */
	private void initDiscovery() {
		// An existing singleton is reused; a new manager is created from the app's discovery
		// config only when getInstance returns null.
		discoveryManager = DiscoveryManager.getInstance();
		if(discoveryManager != null) return;

		final FIApp app = FIApp.getInstance();
		discoveryManager = DiscoveryManager.create(app, app.getDiscoveryConfig());
	}

	/**
	 * 初始化philipsman以及applicestore
	 */
	private void initPhilipsManager() {
		// The listener is created once and registered here; it is removed again in onDeviceAdded
		// or onDetach.
		if(pairingListener == null) pairingListener = new PairingListener();
		philipsManager = PhilipsManager.getInstance();

		if (philipsManager == null) {
			philipsManager = PhilipsManager.create();
		}
		philipsManager.addCallback(pairingListener);

		// The store is obtained with the application context rather than the activity.
		applianceStore = ApplianceStore.getInstance(activity.getApplicationContext());
	}


	/**
	 * 连接appliance
	 * @param deviceId 待连接的设备id
	 */
	private void connectAppliance(String deviceId) {
		activity.showLoadingDialog();
		pendingDeviceId = deviceId;
		waitingForPairing = true;
		// When the manager is already connected, pairing starts at once; otherwise connect() runs
		// and PairingListener.onConnectionChanged pairs pendingDeviceId afterwards.
		if(philipsManager.isConnected()){
			philipsManager.pair(deviceId);
		} else {
			philipsManager.connect();
		}
	}

	/**
	 * 注册广播接收者，监听wifi连接状态变化
	 */
	private void registerWifiReceiver(){
		// Registered on attach and unregistered in onDetach; only NETWORK_STATE_CHANGED_ACTION is
		// delivered.
		wifiReceiver = new WifiStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		//注册Receiver，接收系统wifi变化广播
		getContext().registerReceiver(wifiReceiver, filter);
	}

	private void refreshAppliances(){
		List list = discoveryManager.getAppliances();
		// The list is cleared before the empty check, so an empty discovery result leaves an empty
		// list rather than the old entries.
		if(!appliances.isEmpty()) appliances.clear();
		if(list.isEmpty()) return;
		for (PhilipsAppliance appliance: (List<PhilipsAppliance>) list) {
			// Only entries that are available and not yet added are kept: of three discovered
			// appliances, one unavailable and one already added, only the third is listed.
			if(!appliance.isAvailable() || appliance.added) continue;
			appliances.add(appliance);
		}
	}

	/**
	 * 停止寻找设备
	 */
	private void stopDiscovery() {
		discoveryManager.removeListener(listener);
		discoveryManager.stop();
	}

	/**
	 * 停止监听
	 */
	private void stopStoreListening() {
		applianceStore.removeListener(listener);
		applianceStore.stop();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED closes the host activity, so a device added in the
		// connect flow also leaves this screen.
		if(requestCode == PhilipsApplianceListFragment.this.requestCode && resultCode != Activity.RESULT_CANCELED){
			activity.finish();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		activity = (DevicesEditActivity)getActivity();
		deviceManager = DeviceManager.getInstance(context);
		appliances = new ArrayList<>();
		initDiscovery();
		initPhilipsManager();
		// Created with no Looper argument, the handler is bound to the thread running onAttach, so
		// handleMessage runs there too.
		if(handler == null) handler = new UiHandler();
		registerWifiReceiver();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id != R.id.start_flow_choose_btn_connect_new) return;
		// With no connection a toast is shown and the connect flow is not started.
		if(activity.isDisconnected()){
			ToastUtils.show(R.string.amap_da_disconnect);
			return;
		}
		PhilipsConnectActivity.startForResult(this, requestCode, brand, connectKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept in rootView; later calls return it as is, but the
		// click listener and button tint are applied again each time.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.philips_appliances_layout, container, false);
			connectButton = (AppCompatButton)rootView.findViewById(R.id.start_flow_choose_btn_connect_new);
			recyclerView = (RecyclerView)rootView.findViewById(R.id.philips_choose_list_id);

			layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			dividerDecoration = new DividerDecoration(getContext());
			recyclerView.setHasFixedSize(true);
			recyclerView.addItemDecoration(dividerDecoration);
			recyclerView.setLayoutManager(layoutManager);
		}
		connectButton.setOnClickListener(this);
		connectButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pending refresh, pairing-failed, finish and update messages are dropped before the fields
		// below are nulled, since handleMessage uses adapter and activity.
		if(handler != null){
			handler.removeMessages(msgRefresh);
			handler.removeMessages(msgPairingFailed);
			handler.removeMessages(msgFinish);
			handler.removeMessages(msgUpdate);
		}
		// Mirrors the registration in registerWifiReceiver, which runs from onAttach.
		getContext().unregisterReceiver(wifiReceiver);
		connectButton.setOnClickListener(null);
		appliances.clear();
		if(philipsManager != null) philipsManager.removeCallback(pairingListener);
		recyclerView.removeItemDecoration(dividerDecoration);
		layoutManager.removeAllViews();
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		if(adapter != null) adapter.release();
		discoveryManager = null;
		listener = null;
		dividerDecoration = null;
		rootView = null;
		activity = null;
		brand = null;
		adapter = null;
		connectButton = null;
		recyclerView = null;
		layoutManager = null;
		appliances = null;
		handler = null;
		wifiReceiver = null;
		deviceManager = null;
		philipsManager = null;
		pairingListener = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden)
			activity.setTitle(R.string.get_start);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed on pause, so no refresh messages are posted while the fragment is
		// not resumed.
		stopDiscovery();
		stopStoreListening();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt before the adapter is created, so the first bind already shows
		// current results; on later resumes the existing adapter is just told to redraw.
		refreshAppliances();
		if(adapter == null){
			adapter = new ApplianceAdapter(appliances, getContext());
			adapter.setOnItemSelectedListener(this);
			recyclerView.setAdapter(adapter);
		} else{
			adapter.notifyDataSetChanged();
		}

		// Discovery starts only after the adapter exists, because handling msgRefresh calls
		// adapter.notifyDataSetChanged without a null check.
		startDiscovery();
		startStoreListening();
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.get_start);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 创建discoveryListener
		if(listener == null) listener = new DiscoveryListener();
	}

	/**
	 * The brand must be set before the user adds a device, since addDevice copies it into the
	 * stored DeviceBean and the connect flow receives it.
	 */
	public void setBrand(BrandBean brand, String key){
		this.brand = brand;
		this.connectKey = key;
	}

	@Override
	public void onItemSelected(View view, int position) {
		final AirDevice device = adapter.getItem(position);
		// Taps on unavailable devices, or on ids DeviceManager already holds, are ignored without
		// feedback.
		if(!device.isAvailable()) return;
		if(deviceManager.isAdded(device.getDeviceId())){
			// 设备已经添加过过了
			return;
		}
		// Logged before the type branch, so both the direct-add path and the pairing path record
		// the event.
		Analytics.logDeviceAdded(device.getDeviceType());
		// A PhilipsAppliance is stored and the screen closed at once; any other AirDevice is
		// paired first, and the screen closes only in onDeviceAdded.
		if(device instanceof PhilipsAppliance) {
			addDevice((PhilipsAppliance)device);
			activity.finish();
		} else {
			connectAppliance(device.getDeviceId());
		}
	}

	/***
	 * 保存设备并发送添加广播
	 * @param appliance 需要被添加的设备
	 */
	private void addDevice(PhilipsAppliance appliance){
		// The appliance is first removed from discoveryManager, whose list refreshAppliances
		// reads.
		discoveryManager.removeAppliance(appliance);
		NetworkNode node = appliance.getNetworkNode();
		DeviceBean bean = new DeviceBean();
		bean.setBrand(brand);
		bean.nodeId = node.d();
		bean.nodeAddress = node.n();
		bean.name = appliance.getName();
		// Model name "AirVibe" gets subType 4; every other model gets 2.
		if("AirVibe".equals(appliance.getModelName())){
			bean.subType = 4;
		} else {
			bean.subType = 2;
		}
		bean.deviceType = appliance.getDeviceType();
		bean.modelId = appliance.getModelId();
		bean.userId = FIApp.getInstance().getUserId();
		// parentId is read from bean.brandId after setBrand has run on the bean.
		bean.parentId = bean.brandId;
		deviceManager.addDevice(bean);
		// 发送philips添加广播
		Intent intent = new Intent("com.galrilor.airindex.PHILIPS_ADDED");
		intent.putExtra("deviceId", appliance.getDeviceId());
		getContext().sendBroadcast(intent);
	}

	@Override
	public String getPageName() {
	    return "PhilipsAppliancesFragment";
	}

	/**
	 * Serves both the discovery manager and the appliance store. Each of the three discovery
	 * callbacks posts msgRefresh, so the whole list is rebuilt, while store callbacks add only
	 * newly found devices.
	 */
	private class DiscoveryListener implements e, ApplianceStore.Listener{

		@Override
		public void c(c_2 discovery) {
			Logger.d("PhilipsAppliancesFragment", String.format("DEBUG---Philips - Discovery Found listener - %s", discovery));
			handler.sendEmptyMessage(msgRefresh);
		}

		@Override
		public void a(c_2 discovery) {
			Logger.d("PhilipsAppliancesFragment", String.format("DEBUG---Philips - Discovery Update listener - %s", discovery));
			handler.sendEmptyMessage(msgRefresh);
		}

		@Override
		public void b(c_2 discovery) {
			handler.sendEmptyMessage(msgRefresh);
		}

		@Override
		public void onApplianceUpdated(BelderixAppliance appliance) {
			Logger.d("PhilipsAppliancesFragment", String.format("DEBUG---Philips - BELDERIX- onApplianceUpdated(id = %s)", appliance.getDeviceId()));
		}

		@Override
		public void onApplianceFound(BelderixAppliance appliance) {
			Logger.d("PhilipsAppliancesFragment", String.format("DEBUG---Philips - BELDERIX- onApplianceFound - %s", appliance.toString()));
			// Devices that are already paired, unavailable, or already in the list (by equals) are
			// skipped, so repeated found events do not add duplicates.
			if(appliance.paired || !appliance.isAvailable() || appliances.contains(appliance)) return;
			// 如果没有，则添加到列表中
			appliances.add(appliance);
			// msgUpdate only redraws, because refreshAppliances clears the list and refills it
			// from discoveryManager alone.
			PhilipsApplianceListFragment.this.handler.sendEmptyMessage(msgUpdate);
		}

	}

	private class PairingListener extends PhilipsManager.PairingCallback{

		@Override
		public void onConnectionChanged(boolean isActive, String deviceId) {
			// This is how the connect() branch of connectAppliance continues: once a connection
			// change arrives while waiting, the pending device is paired.
			if(waitingForPairing){
				philipsManager.pair(pendingDeviceId);
			}
		}

		@Override
		public void onPairingFailed(String deviceId) {
			// A failure for another device leaves the pending state unchanged; a matching failure
			// clears waitingForPairing so later connection changes do not pair again.
			if(!TextUtils.equals(deviceId, pendingDeviceId)) return;
			waitingForPairing = false;
			activity.dismissLoadingDialog();
			ToastUtils.show(R.string.pairing_failed);
		}

		@Override
		public void onDeviceAdded(PairedDevice pairedDevice) {
			if(!TextUtils.equals(pairedDevice.deviceId, pendingDeviceId)) return;
			// The callback is removed before the device is stored, so no further pairing events
			// reach a fragment whose activity is finishing.
			philipsManager.removeCallback(this);

			applianceStore.addDevice(pairedDevice);
			Analytics.logDeviceAdded(pairedDevice.deviceType);
			// This action differs from the one sent by addDevice, so receivers can tell a paired
			// device from a discovered Philips appliance.
			Intent intent = new Intent("com.galrilor.airindex.POC_ADDED");
			intent.putExtra("deviceId", pairedDevice.deviceId);
			getContext().sendBroadcast(intent);

			activity.dismissLoadingDialog();
			activity.finish();
		}
	}

	/**
	 * wifi断开时清空设备列表
	 * */
	private class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) return;
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Nothing happens while Wi-Fi is still connected, or when the list is null or empty.
			if(info.isConnected() || AppUtils.isEmpty(appliances)) return;
			// 如果wifi已经处于断开状态，重置discoveryManager并清空列表
			if(adapter != null){
				discoveryManager.reset();
				appliances.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * ui 处理
	 * */
	private class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				// msgRefresh rebuilds the list from discoveryManager and then redraws, while
				// msgUpdate below only redraws what is already in the list.
				case msgRefresh:
					refreshAppliances();
					adapter.notifyDataSetChanged();
					break;
				case msgPairingFailed:
					activity.dismissLoadingDialog();
					ToastUtils.show(R.string.pairing_failed);
					break;

				case msgFinish:
					activity.dismissLoadingDialog();
					activity.finish();
					break;
				case msgUpdate:
					adapter.notifyDataSetChanged();
					break;
			}
		}
	}
}
