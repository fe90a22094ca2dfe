/*
 * Lists the Philips purifiers found on the network whose model number matches the configured
 * model, and lets the user add one or start a new connection flow. Discovery change callbacks are
 * subscribed in onResume and unsubscribed in onPause. Each callback is sent to a Handler, which
 * refilters the discovered appliances into a list that the RecyclerView adapter shares. Tapping a
 * device that is not yet stored saves it and broadcasts its id. Either way, the host activity then
 * finishes. A Wi-Fi receiver, registered in onAttach and unregistered in onDetach, drops the
 * listed devices from discovery when the network disconnects. configure should be called before
 * the fragment is shown, because brand and model drive both the filter and the saving.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.device.Appliance;
import com.galrilor.airindex.philips.PhilipsServiceManager;
import com.galrilor.airindex.widget.ToastUtils;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.util.ArrayList;
import java.util.List;

import ads.AppEvents;
import app.adapter.DeviceAdapter;
import app.adapter.SimpleRecyclerAdapter;
import app.db.AirDatabase;
import app.fragments.PhilipsAppliancesFragment;
import app.util2.Log2;
import app.util2.ViewUtils;
import appliance.Device;

/**
 * 飞利浦，选择或添加空气净化器
 */
public class PhilipsPurifiersFragment extends Fragment implements
        View.OnClickListener,
        SimpleRecyclerAdapter.OnItemClickListener,
        DiscoveryEventListener {

    private DevicesEditActivity activity;
    private DeviceAdapter adapter;
    private View rootView;
    private AppCompatButton connectNewButton;
    private LinearLayoutManager layoutManager;

    private RecyclerView list;
    private ProgressDialog progressDialog;

    private String model;
    private BrandBean brand;

    private DiscoveryManager<Appliance> discoveryManager;
    private ArrayList<Device> discoveredAppliances;

    /**
     * Created in onAttach with the no-argument Handler constructor, so messages run on the looper
     * of the thread that attached the fragment.
     */
    private PurifierHandler handler;

    /**
     * Matched in onActivityResult to recognise the result of the connection flow launched from the
     * button.
     */
    private final int requestCode = 40;

    private final int MSG_DISCOVERED = 1;
    private final int MSG_FINISH = 2;
    private final int MSG_PAIRING_FAILED = 3;

    private AirDatabase deviceDao;
    private WifiStateReceiver wifiReceiver;

    public static PhilipsPurifiersFragment newInstance() {
        return new PhilipsPurifiersFragment();
    }

    /**
     * 品牌信息以及型号信息
     */
    public void configure(BrandBean brand, String model) {
        this.brand = brand;
        this.model = model;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DevicesEditActivity, or this cast throws ClassCastException.
        activity = (DevicesEditActivity) getActivity();
        deviceDao = AirDatabase.getInstance(context);

        discoveredAppliances = new ArrayList<>();
        // Discovery is set up before the Wi-Fi receiver exists, because the receiver uses
        // discoveryManager when it clears devices.
        initDiscovery();
        if (handler == null) {
            handler = new PurifierHandler();
        }
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_purifiers_layout, container, false);
            connectNewButton = (AppCompatButton) rootView.findViewById(R.id.start_flow_choose_btn_connect_new);
            list = (RecyclerView) rootView.findViewById(R.id.philips_choose_list_id);
            list.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            list.setLayoutManager(layoutManager);
        }
        // The listener and tint are set on every view creation, outside the rootView check,
        // because onDetach clears the listener.
        connectNewButton.setOnClickListener(this);
        connectNewButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.philips_choose_title);

        // The list is refiltered before the adapter is created or notified, so devices found while
        // the fragment was paused appear on return.
        refreshDiscovered();
        Log2.logDebug("PhilipsPurifiersFragment", String.format("onResume(list size = %s)", discoveredAppliances.size()));

        if (adapter == null) {
            // The adapter wraps discoveredAppliances itself, so refreshDiscovered must change that
            // list in place for the adapter to see the change.
            adapter = new DeviceAdapter(discoveredAppliances, getContext());
            adapter.setOnItemClickListener(this);
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Added only after the list is ready, because each callback triggers a refresh that
        // notifies the adapter.
        discoveryManager.addDiscoveryEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.logDebug("PhilipsPurifiersFragment", "onPause()");
        // With the listener removed, discovery changes during a pause are not queued; onResume's
        // refresh catches them up instead.
        discoveryManager.removeDiscoverEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (handler != null) {
            // Pending messages are dropped before handler and adapter are set to null, so a queued
            // refresh cannot run against null fields.
            handler.removeMessages(MSG_DISCOVERED);
            handler.removeMessages(MSG_FINISH);
            handler.removeMessages(MSG_PAIRING_FAILED);
        }
        dismissProgress();
        // This pairs with registerWifiReceiver in onAttach; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getContext().unregisterReceiver(wifiReceiver);

        connectNewButton.setOnClickListener(null);
        discoveredAppliances.clear();
        layoutManager.removeAllViews();
        list.setAdapter(null);
        list.setLayoutManager(null);
        adapter.clear();

        discoveryManager = null;

        rootView = null;
        activity = null;
        brand = null;
        adapter = null;
        connectNewButton = null;
        list = null;
        layoutManager = null;
        discoveredAppliances = null;
        handler = null;
        progressDialog = null;
        wifiReceiver = null;
        deviceDao = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_flow_choose_btn_connect_new:
                // The flow reports back through onActivityResult, using the same requestCode.
                PhilipsAPEWSActivity.launch(this, requestCode, brand, model);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        Appliance appliance = (Appliance) adapter.getItem(position);
        // Only devices not yet in the local database are counted and registered; a device that is
        // already stored just closes the screen.
        if (!deviceDao.hasDevice(appliance.getDeviceId())) {
            // 只统计新的设备
            AppEvents.trackPhilipsAddDiscovered(model);
            registerAppliance(appliance);
        }
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result except RESULT_CANCELED, such as RESULT_OK, counts as a finished connection
        // and closes the host activity.
        if (requestCode == this.requestCode && resultCode != Activity.RESULT_CANCELED) {
            activity.finish();
        }
    }

    @Override
    public void onDiscoveredAppliancesListChanged() {
        Log2.logDebug("PhilipsPurifiersFragment", "DEBUG---Philips DiscoveryListener");
        // The callback is only turned into a message here, so the list refresh and
        // notifyDataSetChanged run on the handler's thread.
        handler.sendEmptyMessage(MSG_DISCOVERED);
    }

    /** 初始化设备扫描以及添加的【管家】 */
    private void initDiscovery() {
        // The purifier services that discovery searches with are set up unless they are already
        // (they pick their config by region themselves).
        PhilipsServiceManager.getInstance().initHandler(App.getInstance());
        // An existing DiscoveryManager is reused. Only when there is none is discovery started.
        DiscoveryManager manager = DiscoveryManager.getInstance();
        if (manager != null) {
            discoveryManager = manager;
        } else {
            discoveryManager = (DiscoveryManager<Appliance>) DiscoveryManager.getInstance();
            discoveryManager.start();
        }
    }

    /** 注册设备 */
    private void registerAppliance(Appliance appliance) {
        // The appliance is stored in discovery's own database and its added list is updated before
        // the app saves its copy of the device.
        discoveryManager.insertApplianceToDatabase(appliance);
        discoveryManager.updateAddedAppliances();

        NetworkNode networkNode = appliance.getNetworkNode();
        // The app's record keeps the appliance's CPP id and network SSID together with the
        // configured brand.
        PhilipsAppliancesFragment.saveDevice(getContext(), brand, appliance, networkNode.getCppId(), networkNode.getNetworkSsid());
        // Other receivers in the app learn of the new device through this broadcast, keyed by its
        // device id.
        Intent intent = new Intent("com.galrilor.airindex.DICOMM_ADDED");
        intent.putExtra("deviceId", appliance.getDeviceId());
        getContext().sendBroadcast(intent);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 从发现的设备列表中，获取新的型号为{@link #model}的空气净化器
     * */
    private void refreshDiscovered() {
        if(!discoveredAppliances.isEmpty()) {
            discoveredAppliances.clear();
        }

        // Only appliances discovery reports as new are considered, so devices already added are
        // not offered again.
        List<Appliance> discoveredPurifiers = discoveryManager.getNewAppliancesDiscovered();
        Log2.logDebug("PhilipsPurifiersFragment", String.format("airPurifierModel = %s , discoveredPurifiers  = %s", model, discoveredPurifiers.size()));
        if (!discoveredPurifiers.isEmpty()) {
            for (Appliance item : discoveredPurifiers) {
                String _model = item.getModelNumber();
                // TextUtils.equals treats two nulls as equal. With model "A", appliances numbered
                // "A", "B" and "A" leave two rows.
                if (TextUtils.equals(model, _model)) {
                    discoveredAppliances.add(item);
                }
            }
        }
    }

    private void registerWifiReceiver() {
        wifiReceiver = new WifiStateReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(wifiReceiver, wifiFilter);
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only network state changes are handled, and only a disconnected state acts on the
            // list.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log2.logDebug("PhilipsPurifiersFragment", String.format("onReceive(%s , %s = %s)",
                        info.isConnected(), info.getTypeName(), info.getType()));
                if (!info.isConnected()) {
                    // 删除缓存
                    if(!ViewUtils.isListEmpty(discoveredAppliances) && adapter != null) {
                        for (Device appliance : discoveredAppliances) {
                            // Each listed device is removed from discovery's list by its appliance
                            // id, so a later refresh does not bring it back.
                            discoveryManager.removeFromDiscoveredList(appliance.getApplianceId());
                        }
                        discoveredAppliances.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class PurifierHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCOVERED:
                    // The list is refiltered from discovery's current new appliances, then the
                    // adapter is told to redraw.
                    refreshDiscovered();
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_FINISH:
                    dismissProgress();
                    activity.finish();
                    break;
                case MSG_PAIRING_FAILED:
                    dismissProgress();
                    ToastUtils.show(R.string.pairing_failed);
                    break;
                default:
                    break;
            }
        }
    }
}
