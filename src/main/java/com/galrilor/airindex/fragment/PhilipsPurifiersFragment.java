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
import android.support.v4.app.Fragment;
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
import com.galrilor.airindex.adapter.ApplianceListCallbacks;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsAPEWSActivity;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.basics.ContextInfo;
import com.galrilor.airindex.basics.Logger;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.data.DeviceDao;
import com.galrilor.airindex.philips.Appliance;
import com.galrilor.airindex.philips.CommLibraryCallback;
import com.galrilor.airindex.philips.EnvironmentUtils;
import com.galrilor.airindex.philips.ProductionConfig;
import com.galrilor.airindex.philips.TestConfig;
import com.galrilor.airindex.widget.ToastUtils;
import com.philips.cdp.dicommclient.cpp.CppController;
import com.philips.cdp.dicommclient.discovery.DICommClientWrapper;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 飞利浦，选择或添加空气净化器
 */
public class PhilipsPurifiersFragment extends Fragment implements
        View.OnClickListener,
        ApplianceListCallbacks.ItemClickCallback,
        DiscoveryEventListener {

    /**
     * Lists discovered purifiers of the chosen model. Tapping one registers it if it is new;
     * "connect new" starts the setup flow.
     */
    private DevicesEditActivity activity;
    private ApplianceAdapter adapter;
    private View rootView;
    private AppCompatButton connectNewButton;
    private LinearLayoutManager layoutManager;

    private RecyclerView list;
    private ProgressDialog progressDialog;

    private String model;
    private BrandBean brand;

    private DiscoveryManager<Appliance> discoveryManager;
    private ArrayList<Appliance> discoveredAppliances;

    private PurifierHandler handler;

    /**
     * This code matches the result from PhilipsAPEWSActivity in onActivityResult.
     */
    private final int requestCode = 40;

    private final int MSG_DISCOVERED = 1;
    private final int MSG_FINISH = 2;
    private final int MSG_PAIRING_FAILED = 3;

    private DeviceDao deviceDao;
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
        // The cast requires a DevicesEditActivity host.
        activity = (DevicesEditActivity) getActivity();
        deviceDao = DeviceDao.getInstance(context);

        // A new list is made on every attach; the adapter is built on it in onResume.
        discoveredAppliances = new ArrayList<>();
        initDiscovery();
        if (handler == null) {
            handler = new PurifierHandler();
        }
        // Registered in onAttach and unregistered in onDetach; the two must stay paired or the
        // receiver leaks or the unregister call throws.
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
        // These are set on every call, not only on inflation, because onDetach is where the
        // listener is cleared.
        connectNewButton.setOnClickListener(this);
        connectNewButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.philips_blue));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.philips_choose_title);

        // The list is refilled before the adapter is created or notified, so the first draw
        // already shows the current set.
        refreshDiscovered();
        Logger.debug("PhilipsPurifiersFragment", String.format("onResume(list size = %s)", discoveredAppliances.size()));

        if (adapter == null) {
            adapter = new ApplianceAdapter(discoveredAppliances, getContext());
            adapter.setItemClickCallback(this);
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Discovery callbacks are received only between onResume and onPause.
        discoveryManager.addDiscoveryEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("PhilipsPurifiersFragment", "onPause()");
        discoveryManager.removeDiscoverEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pending messages are dropped before handler, adapter and activity are nulled below, so
        // handleMessage never runs against null fields.
        if (handler != null) {
            handler.removeMessages(MSG_DISCOVERED);
            handler.removeMessages(MSG_FINISH);
            handler.removeMessages(MSG_PAIRING_FAILED);
        }
        dismissProgress();
        getContext().unregisterReceiver(wifiReceiver);

        connectNewButton.setOnClickListener(null);
        discoveredAppliances.clear();
        layoutManager.removeAllViews();
        list.setAdapter(null);
        list.setLayoutManager(null);
        adapter.release();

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
                PhilipsAPEWSActivity.launch(this, requestCode, brand, model);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        Appliance appliance = (Appliance) adapter.getItem(position);
        // Only device ids not yet stored locally are counted and registered. Either way the
        // activity finishes.
        if (!deviceDao.contains(appliance.getDeviceId())) {
            // 只统计新的设备
            Analytics.trackDeviceAdded(model);
            registerAppliance(appliance);
        }
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED finishes the activity, not only RESULT_OK.
        if (requestCode == this.requestCode && resultCode != Activity.RESULT_CANCELED) {
            activity.finish();
        }
    }

    @Override
    public void onDiscoveredAppliancesListChanged() {
        Logger.debug("PhilipsPurifiersFragment", "DEBUG---Philips DiscoveryListener");
        // The update is posted to handler, created on the thread that ran onAttach, so the list
        // changes happen there whatever thread calls this.
        handler.sendEmptyMessage(MSG_DISCOVERED);
    }

    /** 初始化设备扫描以及添加的【管家】 */
    private void initDiscovery() {
        // An existing DiscoveryManager is reused. Only when there is none is the library set up
        // and discovery started.
        DiscoveryManager manager = DiscoveryManager.getInstance();
        if (manager != null) {
            discoveryManager = manager;
        } else {
            FIApp app = FIApp.getInstance();
            String env = app.getEnvironment();
            CppController controller = CppController.getInstance();
            if (controller == null) {
                // The app environment decides whether the shared controller uses the production or
                // the test config.
                if (EnvironmentUtils.isProduction(env)) {
                    controller = CppController.createSharedInstance(app, new ProductionConfig());
                } else {
                    controller = CppController.createSharedInstance(app, new TestConfig());
                }
                // The default DCS state is set only on a controller created here, not on one that
                // already existed.
                controller.setDefaultDcsState();
            }
            DICommClientWrapper.initializeDICommLibrary(app, new CommLibraryCallback(), null, controller);
            discoveryManager = (DiscoveryManager<Appliance>) DiscoveryManager.getInstance();
            discoveryManager.start();
        }
    }

    /** 注册设备 */
    private void registerAppliance(Appliance appliance) {
        // The appliance is first stored with the discovery library, then saved in the app's own
        // device table.
        discoveryManager.insertApplianceToDatabase(appliance);
        discoveryManager.updateAddedAppliances();

        NetworkNode networkNode = appliance.getNetworkNode();
        DeviceBean device = new DeviceBean();
        device.setBrand(brand);
        device.cppId = networkNode.getCppId();
        device.homeSsid = networkNode.getHomeSsid();
        device.name = appliance.getName();
        device.productType = 2;
        device.model = appliance.getModel(); // 型号
        device.userId = ContextInfo.getInstance(getContext()).getUserId();
        // This reads brandId after setBrand(brand) above, so it copies whatever that call left
        // there.
        device.vendorId = device.brandId;
        deviceDao.insert(device);
        // Receivers of this broadcast get the new appliance's device id.
        Intent intent = new Intent("com.galrilor.airindex.PURIFIER_ADDED");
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
        // The list is cleared in place because the adapter shares it.
        if(!discoveredAppliances.isEmpty()) {
            discoveredAppliances.clear();
        }

        List<Appliance> discoveredPurifiers = discoveryManager.getNewAppliancesDiscovered();
        Logger.debug("PhilipsPurifiersFragment", String.format("airPurifierModel = %s , discoveredPurifiers  = %s", model, discoveredPurifiers.size()));
        if (!discoveredPurifiers.isEmpty()) {
            for (Appliance item : discoveredPurifiers) {
                String _model = item.getModel();
                // TextUtils.equals is null-safe: if model is null, only appliances whose model is
                // also null are kept.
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
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Logger.debug("PhilipsPurifiersFragment", String.format("onReceive(%s , %s = %s)",
                        info.isConnected(), info.getTypeName(), info.getType()));
                // On a lost connection, the shown appliances are also removed from the library's
                // discovered list, so the next refresh does not bring them back. This happens only
                // once the adapter exists.
                if (!info.isConnected()) {
                    // 删除缓存
                    if(!AppUtils.isEmpty(discoveredAppliances) && adapter != null) {
                        for (Appliance appliance : discoveredAppliances) {
                            discoveryManager.removeFromDiscoveredList(appliance.getDeviceId());
                        }
                        discoveredAppliances.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs on the looper of the thread that created it, which is the thread that ran onAttach.
     */
    private class PurifierHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCOVERED:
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
