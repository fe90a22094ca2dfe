/*
 * Runs a Wi-Fi setup wizard that moves an appliance from its own setup access point onto the
 * user's home network, then saves it as a paired device. Pages are swapped by showFragment, and
 * fragmentStack mirrors the fragment back stack so the current page can be checked with peek().
 * EwsController does the network work and reports back through SetupListener. A Wi-Fi broadcast
 * receiver, registered between onResume and onPause, reacts to the network the phone joins, and
 * DiscoveryListener waits for the appliance to appear on the local network before onPairingSuccess
 * stores it. Troubleshooting dialogs share one click listener and chain through the dialogState
 * field.
 */
package com.galrilor.airindex.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.galrilor.airindex.R;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.device.Appliance;
import com.galrilor.airindex.device.ews.DialogFactory;
import com.galrilor.airindex.device.ews.EwsController;
import com.galrilor.airindex.device.ews.EwsListener;
import com.galrilor.airindex.fragment.PhilipsAPEWSNetworkChangeFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStartFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepFinalFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepFourFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepOneFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepThreeFragment;
import com.galrilor.airindex.fragment.PhilipsAPEWSStepTwoFragment;
import com.galrilor.airindex.views.PhilipsAPEWSErrorFragment;
import com.galrilor.airindex.views.PhilipsEWSSupportFragment;
import com.galrilor.airindex.widget.ToastUtils;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.networknode.ConnectionState;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.WifiPortProperties;
import com.umeng.analytics.MobclickAgent;

import java.util.Stack;

import app.db.AirDatabase;
import app.fragments.PhilipsAppliancesFragment;
import app.util2.Log2;

/**
 * Philips EasySetup
 */
public class PhilipsAPEWSActivity extends BaseActivity {

    private Toolbar toolbar;

    /**
     * Model text from the launch intent, shown by the model dialog.
     */
    public String modelName;
    private EwsController ewsController;
    private SetupListener ewsListener;
    private BrandBean brand;
    /**
     * Home network SSID as reported by the controller. It is cleared in onWifiCheck when Wi-Fi is
     * off and refreshed by the receiver while the network-change page is on top. Step four
     * receives it, and incoming broadcasts are compared to it.
     */
    private String homeSsid;

    /**
     * Stays null until registerDiscovery first runs, which is why unregisterDiscovery checks it.
     */
    private DiscoveryManager<Appliance> discoveryManager;
    private DiscoveryListener discoveryListener;
    private ConnectivityManager connectivityManager;
    private IntentFilter wifiFilter;
    /**
     * Created once, then registered in every onResume and unregistered in every onPause.
     */
    private WifiStateReceiver wifiReceiver;

    // 弹出对话框
    private Dialog searchingDialog;
    /**
     * Each dialog field holds the last dialog of its kind. Its dismiss method closes and nulls it
     * only while it is still showing.
     */
    private Dialog errorPopupDialog;
    private Dialog connectingDialog;
    private Dialog connectErrorDialog;
    private Dialog nextStepDialog;
    private Dialog modelDialog;
    private Dialog wifiEnabledDialog;

    /**
     * Used both as the log tag and as the page name sent to MobclickAgent.
     */
    private final String logTag = "PhilipsAPEWSActivity";
    /**
     * Pushed by showFragment and popped by onBackPressed and removeNetworkChangeFragment, so it
     * tracks the FragmentManager back stack page for page. The lazily built fragments are reused,
     * so one instance can appear in it more than once.
     */
    private Stack<Fragment> fragmentStack = new Stack<>();

    /**
     * Launcher
     */
    public final static void launch(Fragment fragment, int requestCode, BrandBean brand, String model) {

        // The brand travels as a parcelable under "object" and the model as a string under
        // "model"; onCreate reads both keys back.
        Intent intent = new Intent(fragment.getContext(), PhilipsAPEWSActivity.class);
        intent.putExtra("object", brand);
        intent.putExtra("model", model);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate inflates any view. A setting value of 1
        // picks the light theme, and any other value picks the default.
        if (1 == getOrientationSetting()){
            setTheme(R.style.AppTheme_Light_NoActionBar);
        }else {
            setTheme(R.style.AppTheme_NoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.philips_ap_ews);

        brand = getIntent().getParcelableExtra("object");
        modelName = getIntent().getStringExtra("model");

        setupToolbar();

        // The start page is pushed onto fragmentStack but not onto the FragmentManager back stack.
        // Pressing back there therefore falls through to super.onBackPressed, which finishes the
        // activity.
        startFragment = PhilipsAPEWSStartFragment.newInstance();
        showFragment(startFragment, "Start", false);

        // Runs after the start page is shown. isWifiConnected relies on the connectivityManager
        // that this call sets.
        initController();
        Analytics.onEwsStart();
    }

    // 初始化控制器
    private void initController() {

        // Assigned before the early return, so it is set even when a controller already exists.
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // Guards against building a second controller and listener. homeSsid is read only when the
        // controller is first created.
        if (null != ewsController) return;
        ewsListener = new SetupListener();
        ewsController = new EwsController(ewsListener, getApplicationContext());

        homeSsid = ewsController.getHomeSsid();
    }

    private void setupToolbar() {

        toolbar = (Toolbar)findViewById(R.id.philips_ews_toolbar_id);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected like a
        // hardware back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setTitle(R.string.wifi_setup);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Pairs with the unregister in onPause, so broadcasts are handled only while the activity
        // is in the foreground.
        registerWifiReceiver();
        MobclickAgent.onPageStart(logTag);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        unregisterReceiver(wifiReceiver);
        MobclickAgent.onPageEnd(logTag);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        fragmentStack.clear();
        // onDestroy assumes the controller exists, which initController in onCreate guarantees.
        ewsController.release();

        unregisterDiscovery();

        // dismiss dialogs;
        dismissErrorPopup();
        // dismissErrorPopup closes the connect-error dialog, while the error popup itself is
        // closed by dismissStepOneDialog. Between them the seven calls cover every dialog field.
        dismissConnectingDialog();
        dismissSearchingDialog();
        dismissStepOneDialog();
        dismissStepTwoDialog();
        dismissStepThreeDialog();
        dismissWifiEnabledDialog();

        toolbar = null;

        ewsController = null;
        ewsListener = null;
        brand = null;
        homeSsid = null;

        fragmentStack = null;
        wifiReceiver = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {

        // Pops the mirror stack first. Leaving the final page returns RESULT_OK and leaving the
        // error page returns RESULT_CANCELED, both finishing at once instead of going back to an
        // earlier step. Any other page lets super pop the fragment back stack.
        if (!fragmentStack.isEmpty()) {
            Fragment fragment = fragmentStack.pop();

            if (fragment == finalStepFragment) {
                setResult(RESULT_OK);
                finish();
                return;

            }else if(fragment == errorFragment) {

                setResult(RESULT_CANCELED);
                finish();
                return ;
            }
        }
        super.onBackPressed();
    }

    //--------------------------------Fragment Part---------------------------------------------------//

    private PhilipsAPEWSStartFragment startFragment;

    //第一步
    private PhilipsAPEWSStepOneFragment stepOneFragment;

    // 第二步
    private PhilipsAPEWSStepTwoFragment stepTwoFragment;

    //第三步
    private PhilipsAPEWSStepThreeFragment stepThreeFragment;

    //第四步
    private PhilipsAPEWSStepFourFragment stepFourFragment;

    // 成功
    private PhilipsAPEWSStepFinalFragment finalStepFragment;

    // 失败
    private PhilipsAPEWSErrorFragment errorFragment;

    // 网络修改
    private PhilipsAPEWSNetworkChangeFragment networkChangeFragment;

    //联系支持
    private PhilipsEWSSupportFragment supportFragment;

    public void showStepOne() {

        // Each show method builds its fragment only once and reuses that instance. It then logs
        // the page name, which is also the fragment tag.
        if (null == stepOneFragment) stepOneFragment = PhilipsAPEWSStepOneFragment.newInstance();
        showFragment(stepOneFragment, "EWSStep1", true);
        Analytics.logEwsPage("EWSStep1");
    }

    public void showStepTwo() {

        if (null == stepTwoFragment) stepTwoFragment = PhilipsAPEWSStepTwoFragment.newInstance();
        showFragment(stepTwoFragment, "EWSStep2", true);
        Analytics.logEwsPage("EWSStep2");
    }

    public void showStepThree() {

        if (null == stepThreeFragment) stepThreeFragment = PhilipsAPEWSStepThreeFragment.newInstance();
        showFragment(stepThreeFragment, "EWSStep3", true);
        Analytics.logEwsPage("EWSStep3");
    }

    public void showStepFour() {

        if (null == stepFourFragment) stepFourFragment = PhilipsAPEWSStepFourFragment.newInstance();
        // The SSID is passed on every visit because onWifiCheck or the receiver may have changed
        // it since the fragment was created.
        stepFourFragment.setHomeSsid(homeSsid);
        showFragment(stepFourFragment, "EWSStep4", true);
        Analytics.logEwsPage("EWSStep4");
    }

    private void showFinalStep() {

        if (null == finalStepFragment) finalStepFragment = PhilipsAPEWSStepFinalFragment.newInstance();
        showFragment(finalStepFragment, "EWSStepFinal", true);
        Analytics.logEwsPage("EWSStepFinal");
    }

    public void showErrorFragment() {

        if (null == errorFragment) errorFragment = PhilipsAPEWSErrorFragment.newInstance();
        showFragment(errorFragment, "EWSError", true);
        Analytics.logEwsPage("EWSError");
    }

    public void showNetworkChangeFragment() {

        if (null == networkChangeFragment) networkChangeFragment = PhilipsAPEWSNetworkChangeFragment.newInstance();
        showFragment(networkChangeFragment, "EWSNetwork", true);
        Analytics.logEwsPage("EWSNetwork");
    }

    /**
     * Acts only when a fragment tagged EWSNetwork exists. It then pops both stacks together so
     * they stay aligned, assuming the network-change page is on top.
     */
    private void removeNetworkChangeFragment() {

        FragmentManager fm = getSupportFragmentManager();
        if (null != fm.findFragmentByTag("EWSNetwork")) {
            fragmentStack.pop();
            fm.popBackStack();
        }
    }

    public void showSupportFragment() {

        if (null == supportFragment) supportFragment = PhilipsEWSSupportFragment.newInstance();
        showFragment(supportFragment, "EWSSupport", true);
        Analytics.logEwsPage("EWSSupport");
    }

    /**
     * A null fragment is ignored before the push, so fragmentStack never holds null. With addStack
     * true the tag also names the back-stack entry.
     */
    private void showFragment(Fragment fragment, String tag, boolean addStack) {

        if (null == fragment) return;
        fragmentStack.push(fragment);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.philips_ews_fragment_container, fragment, tag);

        if (addStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(tag);
        }
        // Allows the commit even after the activity state is saved, as happens when controller
        // callbacks arrive late, instead of throwing. The change may then be lost if the activity
        // is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * On API 21 and above, all networks are scanned and the first Wi-Fi network found decides the
     * result. For example, with mobile data and a connected Wi-Fi network the result is true, and
     * with no Wi-Fi network at all it stays false. Older releases ask for the Wi-Fi type directly.
     */
    public boolean isWifiConnected() {

        boolean result = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    result = networkInfo.isConnected();
                    break;
                }
            }
        }else
        {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (null != networkInfo) && networkInfo.isConnected();
        }

        return result;
    }

    /**
     * When Wi-Fi is off, homeSsid is cleared on purpose. After the user joins a network, the
     * receiver sees an empty home SSID and moves on to step one.
     */
    public void onWifiCheck() {

        if (isWifiConnected()) {
            showStepOne();
        }else {
            homeSsid = null;
            showNetworkChangeFragment();
        }
    }

    /**
     * 配对成功后保存设备
     * <pre>
     *     1. 把appliance插入discovery存储并更新
     *     2. 设备插入本地
     *     3. 显示添加完成页面
     * </pre>
     */
    private void onPairingSuccess(Appliance appliance) {

        Log2.logDebug(logTag, String.format("EWS - Philips- onPairingSuccess(%s)", appliance));

        // 插入并更新本地存储
        AirDatabase dao = AirDatabase.getInstance(getApplicationContext());
        // Saving happens only for a device id not already in the local database. A repeat success
        // for the same device skips the insert and the broadcast and only updates the screen.
        if (!dao.hasDevice(appliance.getDeviceId())) {
            // 插入设备
            NetworkNode node = appliance.getNetworkNode();
            discoveryManager.insertApplianceToDatabase(appliance);
            discoveryManager.updateAddedAppliances();

            //插入相应的设备
            PhilipsAppliancesFragment.saveDevice(this, brand, appliance, node.getCppId(), node.getNetworkSsid());
            Analytics.logDeviceAdded(appliance.getModelId());

            // 设备添加成功
            Intent intent = new Intent("com.galrilor.airindex.DICOMM_ADDED");
            intent.putExtra("deviceId", appliance.getDeviceId());
            sendBroadcast(intent);
        }

        // Closes the connecting dialog on every success, whether or not the device was new.
        dismissConnectingDialog();

        // The final page opens only if step four is still on top. If the user has left that page,
        // the device is saved but the page does not change.
        if (null != stepFourFragment && fragmentStack.peek() == stepFourFragment) {
            // 进入完成页面
            showFinalStep();
        }
    }

    private void unregisterDiscovery() {

        // 解除注册
        if (null != discoveryManager && null != discoveryListener) {
            discoveryManager.removeDiscoverEventListener(discoveryListener);
        }
    }

    /**
     * The manager singleton and the listener are created once and reused. Both the home-network
     * broadcast and onDeviceConnectedToHomeNetwork lead here.
     */
    private void registerDiscovery() {

        if(discoveryManager == null) {
            discoveryManager = (DiscoveryManager<Appliance>)DiscoveryManager.getInstance();
        }

        if(discoveryListener == null) {
            discoveryListener = new DiscoveryListener();
        }

        //注册
        discoveryManager.addDiscoveryEventListener(discoveryListener);
    }

    /**
     * The filter is built along with the receiver and kept, so later registrations in onResume
     * reuse it.
     */
    private void registerWifiReceiver() {

        if(null == wifiReceiver) {

            wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            wifiReceiver = new WifiStateReceiver();
            registerReceiver(wifiReceiver, wifiFilter);

        }else {
            registerReceiver(wifiReceiver, wifiFilter);
        }
    }

    //-------------------------------Getter and Setter----------------------------//

    public String getHomeSsid() { return homeSsid; }

    /**
     * These accessors delegate to the controller and need initController to have run, which
     * onCreate does.
     */
    public WifiInfo getWifiInfo() {
        return ewsController.getWifiInfo();
    }

    public WifiPortProperties getWifiPortProperties() {
        return ewsController.getWifiPortProperties();
    }

    public DevicePortProperties getDevicePortProperties() {
        return ewsController.getDevicePortProperties();
    }

    public void setHomeNetwork(String network) {

        // 设置家庭网络
        ewsController.setHomeNetwork(network);
    }

    //----------------------------------Dialog Part------------------------------------//

    public void showSearchingDialog() {

        // The dialog is shown before the search starts. The search ends in onHandShakeWithDevice,
        // which closes it and opens step four, or in onConnectPhilipsApFail, which closes it and
        // shows the connect-error dialog.
        searchingDialog = DialogFactory.createSearchingDialog(this);
        searchingDialog.show();
        ewsController.searchDevice();
    }

    public void showConnectingDialog(String name, String bssid, String content1, String content2, String confirmButton) {

        // The connect call leads either to a discovery match, where onPairingSuccess closes this
        // dialog, or to an error callback, which also closes it.
        connectingDialog = DialogFactory.createConnectingDialog(this, name);
        connectingDialog.show();

        ewsController.connect(bssid);
    }

    public void showConnectErrorDialog() {

        // The buttons of this dialog go through clickListener. Its retry button opens the
        // troubleshooting chain.
        connectErrorDialog = DialogFactory.createConnectErrorDialog(this, clickListener);
        connectErrorDialog.show();
    }

    public void showErrorPopup() {

        // Starts the troubleshooting chain. Each state value tells clickListener which dialog is
        // open: 1 is the error popup, 2 the next-step dialog, 3 the model dialog and 4 the Wi-Fi
        // dialog.
        dialogState = stepOne;
        errorPopupDialog = DialogFactory.createErrorPopupDialog(this, clickListener);
        errorPopupDialog.show();
    }

    public void showNextStepDialog() {

        dialogState = stepTwo;

        int textId;
        Fragment fragment = fragmentStack.peek();

        // The button reads Done when step two is the current page and Next on any other page.
        if (stepTwoFragment == fragment) {
            textId = R.string.Common_Done;
        }else {
            textId = R.string.Common_Next;
        }
        nextStepDialog = DialogFactory.createNextStepDialog(this, clickListener, textId);
        nextStepDialog.show();
    }

    private void showModelDialog() {

        dialogState = stepThree;
        modelDialog = DialogFactory.createModelDialog(this, clickListener, modelName);
        modelDialog.show();
    }

    private void showWifiEnabledDialog() {

        dialogState = stepFour;
        wifiEnabledDialog = DialogFactory.createWifiEnabledDialog(this, clickListener);
        wifiEnabledDialog.show();
    }

    /**
     * Closes the connect-error dialog and leaves dialogState untouched, unlike the four step
     * dismissals, which reset it to 0.
     */
    private void dismissErrorPopup() {

        if (connectErrorDialog != null && connectErrorDialog.isShowing()) {
            connectErrorDialog.dismiss();
            connectErrorDialog = null;
        }
    }

    private void dismissConnectingDialog() {

        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    private void dismissSearchingDialog() {

        if(null != searchingDialog && searchingDialog.isShowing()) {
            searchingDialog.dismiss();
            searchingDialog = null;
        }
    }

    private void dismissStepOneDialog() {

        if (null != errorPopupDialog && errorPopupDialog.isShowing()) {
            dialogState = 0;
            errorPopupDialog.dismiss();
            errorPopupDialog = null;
        }
    }

    private void dismissStepTwoDialog() {

        if (null != nextStepDialog && nextStepDialog.isShowing()) {
            dialogState = 0;
            nextStepDialog.dismiss();
            nextStepDialog = null;
        }
    }

    private void dismissStepThreeDialog() {

        if (null != modelDialog && modelDialog.isShowing()) {
            dialogState = 0;
            modelDialog.dismiss();
            modelDialog = null;
        }
    }

    private void dismissWifiEnabledDialog() {

        if (null != wifiEnabledDialog && wifiEnabledDialog.isShowing()) {
            dialogState = 0;
            wifiEnabledDialog.dismiss();
            wifiEnabledDialog = null;
        }
    }

    // dialog state flag
    private int dialogState;
    /**
     * These are final fields set from constant expressions, so Java treats them as constants and
     * they can serve as case labels.
     */
    private final int stepOne = 1;
    private final int stepTwo = 2;
    private final int stepThree = 3;
    private final int stepFour = 4;

    /**
     * One listener serves the buttons of every dialog from DialogFactory. It dispatches on the
     * view id and, for shared buttons, on dialogState.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int resId = v.getId();

            switch (resId) {

                // Closes whichever chain dialog dialogState names, or the connect-error dialog
                // when the state is 0, then opens the support page.
                case R.id.iv_goto_support: {
                    switch (dialogState) {
                        case stepOne:
                            dismissStepOneDialog();
                            break;
                        case stepTwo:
                            dismissStepTwoDialog();
                            break;
                        case stepThree:
                            dismissStepThreeDialog();
                            break;
                        case stepFour:
                            dismissWifiEnabledDialog();
                            break;
                        default:
                            dismissErrorPopup();
                            break;
                    }
                    showSupportFragment();
                }
                break;
                case R.id.iv_close_error_popup:
                    dismissErrorPopup();
                    break;
                // The retry button swaps the connect-error dialog for the first troubleshooting
                // dialog.
                case R.id.btn_error_popup:
                    dismissErrorPopup();
                    showErrorPopup();
                    break;
                case R.id.iv_close_popup: {
                    switch (dialogState) {
                        case stepOne:
                            dismissStepOneDialog();
                            break;
                        case stepTwo:
                            dismissStepTwoDialog();
                            break;
                        case stepThree:
                            dismissStepThreeDialog();
                            break;
                        case stepFour:
                            dismissWifiEnabledDialog();
                            break;
                        default:

                            break;
                    }

                }
                break;
                // Moves the chain forward: 1 goes to 2, 2 goes to 3 only when step three is on
                // top, and 3 goes to 4. In state 4 this button does nothing.
                case R.id.btn_support_button: {

                    switch (dialogState) {
                        case stepOne:
                            dismissStepOneDialog();
                            showNextStepDialog();
                            break;
                        case stepTwo:
                            dismissStepTwoDialog();
                            // Dismissing reset dialogState to 0. If step three is not on top, the
                            // chain ends here with no dialog open.
                            Fragment fragment = fragmentStack.peek();
                            if (stepThreeFragment == fragment) {
                                showModelDialog();
                            }
                            break;
                        case stepThree:
                            dismissStepThreeDialog();
                            showWifiEnabledDialog();
                            break;
                    }
                }
                break;
                // Answering no ends the chain on the support page, while yes only closes the
                // dialog.
                case R.id.btn_confirm_wifi_enabled_no:
                    dismissWifiEnabledDialog();
                    showSupportFragment();
                    break;
                case R.id.btn_confirm_wifi_enabled_yes:
                    dismissWifiEnabledDialog();
                    break;
            }
        }
    };

    /**
     * Handles only Wi-Fi state changes that are connected and carry a network id other than -1. It
     * then compares the joined SSID with the device setup network and with homeSsid.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log2.logDebug(logTag, String.format("BroadcastReceiver - onReceive()"));
            if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

                WifiInfo info;
                // This extra is read without a null check, so the action is expected to always
                // carry it.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log2.logInfo(logTag, String.format("BroadcastReceiver - onReceive(%s)", networkInfo.getState()));
                if (networkInfo.isConnected()) {
                    info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                    if (-1 != info.getNetworkId()) {
                        //已经连接
                        String ssid = info.getSSID();
                        Log2.logDebug(logTag, String.format("BroadcastReceiver - selected Wifi %s, NetworkId: \"%s\"", ssid, info.getNetworkId()));
                        // The SSID is reported in double quotes, so a value of "Home" with quotes
                        // becomes Home before it is compared.
                        if (ssid.contains("\"")) ssid = ssid.replaceAll("\"", "");

                        // Joining the device's own setup network lets the controller go on with
                        // the handshake.
                        if ("PHILIPS Setup".equals(ssid)) {
                            // 连接上Philips WiFi发出的信号
                            Log2.logInfo(logTag, "BroadcastReceiver - Connected to PHILIPS Setup");
                            ewsController.onDeviceApConnected();

                        }else if(!fragmentStack.isEmpty()){

                            // The home network counts only while step four is on top. Only then
                            // does discovery start looking for the appliance.
                            if (TextUtils.equals(homeSsid, ssid)) {
                                // 连上了家庭网络
                                Log2.logInfo(logTag, "BroadcastReceiver - Selected Home Network");

                                //触发条件：当Fragment不为空， 且为第四步
                                if (null != stepFourFragment && fragmentStack.peek() == stepFourFragment) registerDiscovery();

                            }else if(null != networkChangeFragment && fragmentStack.peek() == networkChangeFragment) {
                                //改变连上的Wifi
                                Log2.logInfo(logTag, "BroadcastReceiver - Home Network Changed " + ssid);

                                // The emptiness is recorded before the refresh. An empty value
                                // means onWifiCheck sent the user here with Wi-Fi off, so the
                                // wizard continues to step one. Otherwise the page just closes,
                                // going back to the previous page.
                                boolean isHomeEmpty = TextUtils.isEmpty(homeSsid);
                                ewsController.refreshHomeNetwork();
                                homeSsid = ewsController.getHomeSsid();

                                removeNetworkChangeFragment();
                                if (isHomeEmpty) showStepOne();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the appliance list again on every change until the appliance the controller is
     * configuring shows up connected locally.
     */
    private class DiscoveryListener implements DiscoveryEventListener {

        @Override
        public void onDiscoveredAppliancesListChanged() {

            // The controller's cpp id identifies the appliance being set up among all discovered
            // appliances.
            final Appliance appliance = (Appliance) discoveryManager.getApplianceByCppId(ewsController.getCppId());

            Log2.logDebug(logTag, String.format("DEBUG---Philips DiscoveryListener - %s", appliance));

            if(appliance != null && appliance.getNetworkNode().getConnectionState() == ConnectionState.CONNECTED_LOCALLY) {

                // 设备已连上本地网络
                ewsController.onApplianceConnected();
                // Unregistering right after the first match keeps later list changes from calling
                // onPairingSuccess again.
                unregisterDiscovery();

                // onPairingSuccess touches dialogs and fragments, so it is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPairingSuccess(appliance);
                    }
                });
            }
        }
    }

    /**
     * Receives the controller's progress and error callbacks. Most UI work is posted with
     * runOnUiThread, but onHandShakeWithDevice updates the UI on the calling thread.
     */
    private class SetupListener implements EwsListener {

        @Override
        public void onConnectPhilipsApFail() {

            Log2.logDebug(logTag, "EWS - Philips- EWSListener - onConnectPhilipsAPNFail()");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissSearchingDialog();
                    showConnectErrorDialog();
                }
            });
        }

        @Override
        public void onHandShakeWithDevice() {

            Log2.logDebug(logTag, "EWS - Philips- EWSListener - onHandShakeWithDevice()");
            // A finished handshake closes the searching dialog and moves to step four, where the
            // home network is chosen.
            dismissSearchingDialog();
            showStepFour();
        }

        @Override
        public void onDeviceConnectedToHomeNetwork() {

            Log2.logDebug(logTag, "EWS - Philips- EWSListener - onDeviceConnectToHomeNetwork()");
            // The device reports that it has joined the home network, so discovery starts looking
            // for it there.
            registerDiscovery();
        }

        @Override
        public void onErrorOccurred(int errorCode) {

            Log2.logDebug(logTag, String.format("EWS - Philips- EWSListener - onErrorOccurred(code = %s)", errorCode));
            switch (errorCode) {
                // Code 2 takes the same path as a failed connection to the device access point.
                // Codes not listed here are ignored.
                case 2:
                    onConnectPhilipsApFail();
                    break;
                case EwsController.ERROR_HANDSHAKE: {
                    showErrorAndDismiss();
                }
                break;
                case EwsController.ERROR_CREDENTIALS: {
                    showErrorAndDismiss();
                }
                break;
                // A home Wi-Fi failure leaves the user on the current page with a toast. The
                // handshake, credentials and not-found errors end on the error page.
                case EwsController.ERROR_HOME_WIFI: {
                    showWifiFailed();
                }
                break;
                case EwsController.ERROR_NOT_FOUND: {
                    showErrorAndDismiss();
                }
                break;
            }
        }

        /**
         * Only the connecting dialog is closed, so the user can try the connection again from the
         * same page.
         */
        private void showWifiFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissConnectingDialog();
                    ToastUtils.show(R.string.setup_philips_wifi_failed);
                }
            });
        }

        /**
         * Stops discovery first, so a late match cannot reach onPairingSuccess after the error
         * page is shown. Pressing back there then returns RESULT_CANCELED.
         */
        private void showErrorAndDismiss() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unregisterDiscovery();
                    dismissConnectingDialog();
                    showErrorFragment();
                }
            });
        }
    }
}
