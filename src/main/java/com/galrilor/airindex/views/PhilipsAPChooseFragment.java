/*
 * Lists Philips appliances found by DiscoveryManager that are not already stored in AppDataStore,
 * lets the user pair one, or starts PhilipsAPEWSActivity to set up a new one. Discovery runs
 * between onResume and onPause. Discovery changes and Wi-Fi disconnects rebuild or clear the
 * shared devices list that backs the DeviceAdapter. A MessageHandler created on the main thread
 * turns message 0 into a list refresh, 1 into finishing the activity and 2 into a failure toast.
 * The Wi-Fi receiver lives from onAttach to onDetach, and the host must be an EditDevicesActivity.
 */
package com.galrilor.airindex.views;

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
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.PhilipsAPEWSActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.adapter.DeviceAdapter;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.appliance.Appliance;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.port.common.PairingHandler;

import java.util.ArrayList;

/**
 * Philips Choose
 */

public class PhilipsAPChooseFragment extends Fragment implements View.OnClickListener {

    private EditDevicesActivity activity;
    DiscoveryManager discoveryManager;
    AppDataStore appDataStore;
    BrandBean brand;
    private View rootView;
    private AppCompatButton connectButton;
    private RecyclerView recyclerView;
    private DeviceAdapter deviceAdapter;
    /**
     * Raw list of Appliance objects shared with DeviceAdapter; it is cleared and refilled in place
     * so that the adapter keeps the same reference.
     */
    private ArrayList devices;
    private DiscoveryListener discoveryListener;
    MessageHandler messageHandler;
    private ProgressDialog progressDialog;
    private WifiStateReceiver wifiReceiver;
    /**
     * Identifies the PhilipsAPEWSActivity result in onActivityResult.
     */
    private final int requestCode = 40;

    public static PhilipsAPChooseFragment newInstance() {
        PhilipsAPChooseFragment fragment = new PhilipsAPChooseFragment();
        return fragment;
    }

    public void setBrand(BrandBean packContent) {
        brand = packContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Per-attachment state is created here and released in onDetach; an existing handler is
        // kept.
        activity = (EditDevicesActivity) getActivity();
        appDataStore = AppDataStore.getInstance(context);
        devices = new ArrayList();
        discoveryManager = DiscoveryManager.getInstance();
        discoveryListener = new DiscoveryListener();
        if (messageHandler == null) {
            messageHandler = new MessageHandler();
        }
        // Registered for the whole attachment rather than only while resumed, so disconnects are
        // also seen while the fragment is paused.
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached until onDetach, so a recreated view reuses the same RecyclerView and
        // layout manager.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_choose, container, false);
            connectButton = (AppCompatButton) rootView.findViewById(R.id.start_flow_choose_btn_connect_new);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.philips_choose_list_id);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layout);
        }
        connectButton.setOnClickListener(this);
        connectButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.philips_choose_title);
        // The list is rebuilt from the manager's current results before the adapter is created or
        // notified, and then discovery restarts with the listener attached.
        refreshDevices();
        Logger.debug("TAG - PhilipsAPChooseFragment",
                String.format("onResume(list size = %s)", Integer.valueOf(devices.size())));
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(devices, getContext(), this);
            recyclerView.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
        discoveryManager.addDiscoveryEventListener(discoveryListener);
        discoveryManager.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("TAG - PhilipsAPChooseFragment", "onPause()");
        // Discovery stops while the fragment is not resumed; any appliances found in that time are
        // picked up by refreshDevices in onResume.
        discoveryManager.removeDiscoverEventListener(discoveryListener);
        discoveryManager.stop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.debug("TAG - PhilipsAPChooseFragment",
                String.format("onHiddenChanged(hidden = %s)", Boolean.valueOf(hidden)));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissProgress();
        // Unregisters the receiver added in onAttach and releases the adapter before all
        // references are dropped.
        getContext().unregisterReceiver(wifiReceiver);
        connectButton.setOnClickListener(null);
        devices.clear();
        deviceAdapter.release();
        recyclerView.setAdapter(null);
        discoveryManager = null;
        rootView = null;
        activity = null;
        brand = null;
        deviceAdapter = null;
        connectButton = null;
        recyclerView = null;
        devices = null;
        discoveryListener = null;
        messageHandler = null;
        progressDialog = null;
        wifiReceiver = null;
        appDataStore = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_flow_choose_btn_connect_new: {
                Intent intent = new Intent(getContext(), PhilipsAPEWSActivity.class);
                intent.putExtra("object", brand);
                // The brand travels to the setup activity as the "object" extra.
                startActivityForResult(intent, requestCode);
            }
            break;
            // Item views carry their adapter position in the tag.
            case R.id.airPurifier_itemLayout_id: {
                // 选中某个Item
                int position = (int) v.getTag();
                pairAppliance((Appliance) deviceAdapter.getItem(position));
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED counts as a device added, including custom result
        // codes.
        if (requestCode == this.requestCode && resultCode != Activity.RESULT_CANCELED) {
            activity.onDeviceAdded();
        }
    }

    /**
     * An appliance whose cppId is already stored is not paired again, and the activity simply
     * finishes. Otherwise pairing starts and a progress dialog stays up until message 1 or 2
     * arrives or onDetach closes it.
     */
    private void pairAppliance(Appliance appliance) {
        if (appDataStore.getDevice(appliance.getCppId()) != null) {
            activity.finish();
        } else {
            new PairingHandler(new PairingListener(this), appliance).startPairing();
            showProgress(R.string.pairing);
        }
    }

    /**
     * Touch-outside and back are both disabled, so only the handler or onDetach can close this
     * dialog.
     */
    private void showProgress(int stringID) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        String message = getString(stringID);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Keeps the discovered appliances whose cppId matches no stored device's deviceId. For
     * example, discovered A and B with B stored leaves [A], and with nothing stored every
     * appliance is added. isNew is reset after each match so that one stored device does not hide
     * the appliances after it.
     */
    private void refreshDevices() {
        if (!devices.isEmpty()) {
            devices.clear();
        }
        ArrayList list = discoveryManager.getAllDiscoveredAppliances();
        if (!list.isEmpty()) {
            ArrayList<DeviceBean> dataSource = appDataStore.getDevices();
            if (Utils.isEmpty(dataSource)) {
                devices.addAll(list);
            } else {
                boolean isNew = true;
                for (Appliance appliance : (ArrayList<Appliance>) list) {
                    for (DeviceBean device : dataSource) {
                        if (appliance.getCppId().equals(device.deviceId)) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        devices.add(appliance);
                    } else {
                        isNew = true;
                    }
                }
            }
        }
    }

    /**
     * Uses the context available at onAttach; the receiver listens only for Wi-Fi network state
     * changes.
     */
    private void registerWifiReceiver() {
        wifiReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(wifiReceiver, filter);
    }

    private class DiscoveryListener implements DiscoveryEventListener {

        @Override
        public void onDiscoveredAppliancesListChanged() {
            // Posts message 0, so the list is refreshed and the adapter notified on the handler's
            // thread.
            Logger.debug("TAG - PhilipsAPChooseFragment",
                    String.format("onDiscoveredAppliancesListChanged(list size = %s)",
                    Integer.valueOf(devices.size())));
            messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 更新UI
     */
    class MessageHandler extends Handler {

        /**
         * The no-argument Handler constructor binds to the calling thread's Looper, and the
         * handler is created in onAttach, so messages are handled on the main thread.
         */
        private MessageHandler() {}

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 设备列表发生变化
                    // The list is rebuilt before the notify so that the adapter reads the new
                    // contents.
                    refreshDevices();
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 1: // 配对设备成功
                    dismissProgress();
                    activity.finish();
                    break;
                case 2: // 配对设备失败
                    dismissProgress();
                    ToastHelper.show(R.string.pairing_failed);
                    break;
                default:
                    break;
            }
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // On a lost connection each listed appliance is removed from the manager's
                // discovered list as well as from devices, so it returns only when it is
                // discovered again; nothing happens when connected, when the list is empty or when
                // no adapter exists yet.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Logger.debug("TAG - PhilipsAPChooseFragment",
                        String.format("onReceive(%s , %s = %s)", Boolean.valueOf(info.isConnected()),
                        info.getTypeName(), Integer.valueOf(info.getType())));
                if (info.isConnected()) {
                    // 连接
                } else {
                    // 断开
                    if (!Utils.isEmpty(devices)) {
                        if (deviceAdapter != null) {
                            for (Appliance appliance : (ArrayList<Appliance>) devices) {
                                discoveryManager.removeFromDiscoveredList(appliance.getCppId());
                            }
                            devices.clear();
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
