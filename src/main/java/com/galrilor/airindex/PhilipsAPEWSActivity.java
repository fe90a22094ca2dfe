/*
 * Runs a step-by-step Wi-Fi setup for an air purifier. The phone joins the appliance's setup
 * access point through EwsHelper, hands the home network password to the appliance, then finds the
 * appliance on the local network and pairs with it. Each screen is shown through showFragment,
 * which pushes it onto fragmentStack as well as the FragmentManager back stack, and the top of
 * that stack decides how Back and Wi-Fi broadcasts are handled. WifiStateReceiver, EwsCallbackImpl
 * and DiscoveryListener move the flow forward from network, helper and discovery events. Dialogs
 * are kept in fields so that onDestroy can dismiss them after releasing the helper, stopping
 * discovery and unregistering the receiver.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.philips.Appliance;
import com.galrilor.airindex.philips.ews.EwsCallback;
import com.galrilor.airindex.philips.ews.EwsDialogs;
import com.galrilor.airindex.philips.ews.helper.EwsHelper;
import com.galrilor.airindex.views.PhilipsAPEWSErrorFragment;
import com.galrilor.airindex.views.PhilipsAPEWSFinalStepFragment;
import com.galrilor.airindex.views.PhilipsAPEWSNetworkChangeFragment;
import com.galrilor.airindex.views.PhilipsAPEWSStartFragment;
import com.galrilor.airindex.views.PhilipsAPEWSStepFourFragment;
import com.galrilor.airindex.views.PhilipsAPEWSStepOneFragment;
import com.galrilor.airindex.views.PhilipsAPEWSStepThreeFragment;
import com.galrilor.airindex.views.PhilipsEWSAPSwitchFragment;
import com.galrilor.airindex.views.PhilipsEWSSupportFragment;
import com.philips.cdp.dicommclient.discovery.DiscoveryEventListener;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.networknode.ConnectionState;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.PairingHandler;
import com.philips.cdp.dicommclient.port.common.WifiPortProperties;

import java.util.Stack;

public class PhilipsAPEWSActivity extends BaseActivity{
    private final String TAG = "PhilipsAPEWSActivity";
    private Toolbar toolbar;
    private PhilipsAPEWSStartFragment startFragment;
    private PhilipsAPEWSStepOneFragment stepOneFragment;
    private PhilipsEWSAPSwitchFragment switchFragment;
    PhilipsAPEWSStepThreeFragment stepThreeFragment;
    PhilipsAPEWSStepFourFragment stepFourFragment;
    private PhilipsAPEWSFinalStepFragment finalStepFragment;
    private PhilipsAPEWSErrorFragment errorFragment;
    private PhilipsAPEWSNetworkChangeFragment networkChangeFragment;
    private PhilipsEWSSupportFragment supportFragment;
    /**
     * Holds the same screens as the FragmentManager plus the first screen, which has no back stack
     * entry. onBackPressed pops it, while the receiver and showNextDialog peek at it to find the
     * current step. It is a raw Stack, so entries are cast back to Fragment.
     */
    Stack fragmentStack = new Stack();
    private DiscoveryListener discoveryListener;
    DiscoveryManager discoveryManager;
    private WifiStateReceiver wifiStateReceiver;
    private ConnectivityManager connectivityManager;

    private EwsCallbackImpl ewsListener;
    private EwsHelper ewsHelper;

    /**
     * The SSID the phone was on when the helper was created, or again after leaving the
     * network-change screen. The receiver compares newly joined networks with it, and step four is
     * given it.
     */
    private String homeNetworkSsid;

    private Dialog supportDialog, pairingDialog, connectingDialog;
    private Dialog stepOneDialog, nextDialog, stepThreeDialog, stepFourDialog;
    /**
     * Set to one of the step ids by the show*Dialog methods and reset to 0 when a showing step
     * dialog is dismissed.
     */
    int dialogStep;
    public boolean ewsActive;

    BrandBean brand;

    /**
     * The values written into dialogStep, one for each step dialog.
     */
    private final int stepOneId=1;
    private final int stepTwoId=2;
    private final int stepThreeId=3;
    private final int stepFourId=4;
    
    /**
     * The start screen is added without a back stack entry, so Back from it leaves the activity.
     * The helper is created afterwards, while the phone is still on its own network.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.philips_ap_ews) ;
        
        Intent intent = getIntent();
        brand = intent.getParcelableExtra("object") ;

        initToolbar() ;
        startFragment = PhilipsAPEWSStartFragment.newInstance() ;
        showFragment(startFragment, "Start", false) ;
        initPhilipsHelper2() ;

        TrackerService.trackPhilipsApEws(getApplicationContext());
    }

    /**
     * The null check keeps a repeat call from replacing the helper or re-reading the home SSID.
     * registerWifiReceiver has its own guard against registering twice.
     */
    private void initPhilipsHelper2(){
        Logger.info("PhilipsAPEWSActivity", String.format("EWS - Philips- initPhilipsHelper(%s)", ewsHelper==null));
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(ewsHelper==null){
            this.ewsListener= new EwsCallbackImpl();
            ewsHelper = new EwsHelper(this.ewsListener, getApplicationContext());
            // This is read before the phone is moved to the appliance's access point, so it
            // records the home network.
            homeNetworkSsid = ewsHelper.getCurrentSsid();
        }
        registerWifiReceiver();
    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.philips_ews_toolbar_id);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        this.setTitle(R.string.wifi_setup);
    }

    /**
     * The receiver is unregistered only if it was registered. Each dismiss call does nothing for a
     * dialog that was never shown.
     */
    protected void onDestroy() {
        super.onDestroy() ;

        fragmentStack.clear() ;

        ewsHelper.release() ;
        stopDiscovery() ;
        if(wifiStateReceiver!=null)
            unregisterReceiver(wifiStateReceiver) ;

        dismissSupportDialog();
        dismissPairingDialog() ;
        dismissConnectingDialog() ;

        dismissStepOneDialog() ;
        dismissNextDialog() ;
        dismissStepThreeDialog() ;
        dismissStepFourDialog() ;

        toolbar = null ;
        ewsHelper = null ;
        ewsListener = null ;
        brand = null ;
        homeNetworkSsid = null ;
        fragmentStack = null ;
        wifiStateReceiver = null ;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = false ;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed() ;
                ret = true ;
                break ;
            default:
                ret = super.onOptionsItemSelected(item) ;
                break;
        }
        return ret;
    }

    /**
     * Pops the mirror stack and then lets the default Back pop the matching FragmentManager entry,
     * which keeps both stacks in step. For example, with [Start, Step1, Switch], Back pops Switch
     * and the activity shows Step1 again. On the start screen there is no back stack entry, so
     * super finishes the activity.
     */
    public void onBackPressed() {
        if(!fragmentStack.isEmpty()){
            Fragment fragment = (Fragment) fragmentStack.pop() ;
            // Leaving the final or error step closes the whole setup flow
            if(fragment==finalStepFragment){
                setResult(Activity.RESULT_OK);
                finish() ;
                return ;
            }else if(fragment==errorFragment){
                setResult(Activity.RESULT_CANCELED);
                finish() ;
                return ;
            }
        }
        super.onBackPressed() ;
    }

    /**
     * If the network-change screen was added (found by its "Network" tag), it is removed from both
     * stacks first, so Back from step one skips it.
     */
    public void showStepOne(){
        if(stepOneFragment==null)
            stepOneFragment = PhilipsAPEWSStepOneFragment.newInstance() ;
        FragmentManager fm = this.getSupportFragmentManager() ;
        Fragment fragment = fm.findFragmentByTag("Network") ;
        if(fragment!=null){
            fragmentStack.pop() ;
            fm.popBackStack() ;
        }
        showFragment(stepOneFragment, "Step1", true) ;
    }

    public void showSwitch(){
        if(switchFragment==null)
            switchFragment = PhilipsEWSAPSwitchFragment.newInstance() ;
        showFragment(switchFragment, "Switch", true) ;
    }

    public void showStepThree(){
        if(stepThreeFragment==null)
            stepThreeFragment = PhilipsAPEWSStepThreeFragment.newInstance() ;
        showFragment(stepThreeFragment, "Step3", true) ;
    }

    public void showStepFour(){
        if(stepFourFragment==null)
            stepFourFragment = PhilipsAPEWSStepFourFragment.newInstance() ;
        // The SSID is set before the screen is shown, so a reused fragment gets the current value.
        stepFourFragment.setHomeNetworkSsid(homeNetworkSsid) ;
        showFragment(stepFourFragment, "Step4", true);
    }

    final void showFinalStep(){
        if(finalStepFragment==null)
            finalStepFragment = PhilipsAPEWSFinalStepFragment.newInstance() ;
        showFragment(finalStepFragment, "Final", true) ;
    }

    final void showError(){
        if(errorFragment==null)
            errorFragment = PhilipsAPEWSErrorFragment.newInstance() ;
        showFragment(errorFragment, "Error", true) ;
    }

    public void showNetworkChange(){
        if(networkChangeFragment==null)
            networkChangeFragment = PhilipsAPEWSNetworkChangeFragment.newInstance() ;
        showFragment(networkChangeFragment, "Network", true);
    }

    public void showSupport(){
        if(this.supportFragment==null)
            supportFragment = PhilipsEWSSupportFragment.newInstance() ;
        showFragment(supportFragment, "Support", true) ;
    }

    /**
     * A null fragment is ignored and nothing is pushed. With back true, the transaction goes on
     * the back stack under the same tag. commitAllowingStateLoss lets this run from callbacks
     * after state is saved, at the cost of the change possibly not being restored.
     */
    private void showFragment(Fragment fragment, String tag, boolean back) {
        if(fragment==null) return;
        fragmentStack.push(fragment) ;
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.philips_ews_fragment_container, fragment, tag);
        if (back) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * If Wi-Fi is connected, the flow goes to step one. Otherwise the network-change screen is
     * shown, and the receiver advances it once Wi-Fi connects.
     */
    public void checkNetwork(){
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(info!=null&&info.isConnected()){
            showStepOne();
        } else {
            showNetworkChange();
        }
    }

    /**
     * Looks the appliance up by the helper's CPP id among the discovered appliances. This needs
     * discoveryManager to have been set by startDiscovery. If the appliance is not found, no
     * dialog is shown and nothing happens.
     */
    public void startPairing2(){
        Appliance appliance = (Appliance) discoveryManager.getApplianceByCppId(this.ewsHelper.getCppId()) ;
        if(appliance!=null){
            showPairingDialog() ;
            pairAirPurifier2(appliance) ;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user cannot dismiss it while pairing runs. It is
     * stored so that dismissPairingDialog can close it.
     */
    private void showPairingDialog(){
        ProgressDialog pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.pairing));
        pd.show() ;
        this.pairingDialog = pd ;
    }

    /**
     * An appliance that is already paired goes straight to the final screen. Otherwise the pairing
     * outcome is reported to EwsPairingListener.
     */
    private void pairAirPurifier2(Appliance appliance){
        Logger.info(TAG, String.format("EWS - Philips- pairAirPurifier(%s)",appliance));
        if(appliance.isPaired()){
            dismissPairingDialog() ;
            showFinalStep() ;
        }else{
            new PairingHandler(new EwsPairingListener(this),appliance).startPairing() ;
        }
    }

    /**
     * Does nothing if discovery never started. The listener is removed before stopping so that it
     * gets no further callbacks.
     */
    final void stopDiscovery(){
        if(discoveryManager!=null){
            if(discoveryListener!=null)
                discoveryManager.removeDiscoverEventListener(discoveryListener);
            discoveryManager.stop() ;
        }
    }

    /**
     * The manager is a shared singleton, and the listener is created once and reused.
     */
    private void startDiscovery(){
        if(discoveryManager==null)
            discoveryManager = DiscoveryManager.getInstance() ;
        if(discoveryListener==null)
            discoveryListener = new DiscoveryListener() ;
        discoveryManager.addDiscoveryEventListener(discoveryListener) ;
        discoveryManager.start() ;
    }

    /**
     * Listens for Wi-Fi state change broadcasts, which deliver the "networkInfo" and "wifiInfo"
     * extras read by the receiver.
     */
    private void registerWifiReceiver(){
        if(wifiStateReceiver == null){
            IntentFilter filter = new IntentFilter() ;
            filter.addAction("android.net.wifi.STATE_CHANGE") ;
            wifiStateReceiver = new WifiStateReceiver() ;
            registerReceiver(wifiStateReceiver, filter) ;
        }
    }

    public String getHomeNetworkSsid(){
        return this.homeNetworkSsid ;
    }

    public WifiPortProperties getWifiPortProperties(){
        return ewsHelper.getWifiPortProperties() ;
    }

    public DevicePortProperties getDevicePortProperties(){
        return ewsHelper.getDevicePortProperties() ;
    }

    public void selectNetwork(String ssid){
        ewsHelper.selectNetwork(ssid);
    }

    /**
     * The dialog is shown before the connection request. onHandShakeWithDevice closes it when the
     * appliance answers.
     */
    public void showConnectingDialog(){
        this.connectingDialog = EwsDialogs.createConnectingDialog(this) ;
        this.connectingDialog.show() ;
        ewsHelper.connectToApplianceAp() ;
    }

    // Only the message and the password are used here
    public void connectToHomeNetwork(String message, String password, String ipAddress, String subnetMask, String gateway){
        // This is stored as pairingDialog so that dismissPairingDialog closes it too.
        this.pairingDialog = EwsDialogs.createMessageDialog(this, message) ;
        this.pairingDialog.show() ;
        ewsHelper.connectApplianceToNetwork(password) ;
    }

    /**
     * The checks run in order: the setup access point first, then any connection while the
     * network-change screen is on top, then a return to the home network during step four.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                Logger.debug(TAG, String.format("BroadcastReceiver - onReceive(%s)", info.getState()));
                if (info.isConnected()) {
                    WifiInfo wifiInfo = (WifiInfo)intent.getParcelableExtra("wifiInfo");
                    if(wifiInfo == null) return ;
                    String ssid = wifiInfo.getSSID();
                    if(TextUtils.isEmpty(ssid)) return ;
                    // Android reports SSIDs wrapped in quotes, so a reported "\"Home\"" becomes
                    // Home before it is compared.
                    if (ssid.contains("\"")) {
                        ssid = ssid.replaceAll("\"", "");
                    }
                    Logger.info(TAG, String.format("EWS - Philips- EWSListener - selected Wifi: %s", ssid));
                    if ("PHILIPS Setup".equals(ssid)) {
                        Logger.debug(TAG, "BroadcastReceiver - Connected to PHILIPS Setup");
                        ewsHelper.onConnectedToSetupAp();
                        return;
                    }
                    // Stack.peek throws on an empty stack, so this guard must come before the
                    // peeks below.
                    if (fragmentStack.isEmpty()) return;
                    // While the network-change screen is on top, any Wi-Fi connection counts. The
                    // helper refreshes, the home SSID is re-read, and step one replaces that
                    // screen.
                    if(networkChangeFragment!=null&&fragmentStack.peek()==networkChangeFragment){
                        ewsHelper.refreshNetworkState() ;
                        homeNetworkSsid = ewsHelper.getCurrentSsid() ;
                        showStepOne() ;
                        return ;
                    }
                    // Past this point only a return to the recorded home network matters.
                    // Discovery starts only if step four is the current screen.
                    if(!TextUtils.equals(homeNetworkSsid, ssid)) return ;
                    Logger.debug(TAG, "BroadcastReceiver - Selected Home Network");
                    if(stepFourFragment == null) return ;
                    if(fragmentStack.peek()==stepFourFragment){
                        startDiscovery();
                    }
                }
            }
        }
    }

    /**
     * Ignores every list change until the appliance with the helper's CPP id is connected locally.
     * It then tells the helper, stops discovery so that it is not called again, and pairs.
     */
    private class DiscoveryListener implements DiscoveryEventListener {
        @Override
        public void onDiscoveredAppliancesListChanged() {
            Logger.info(TAG, String.format("onDiscoveredAppliancesListChanged(%s)", discoveryManager==null));
            Appliance appliance= (Appliance)discoveryManager.getApplianceByCppId(ewsHelper.getCppId()) ;
            if(appliance == null
                    || appliance.getNetworkNode().getConnectionState() != ConnectionState.CONNECTED_LOCALLY)
                return ;
            ewsHelper.onApplianceDiscovered() ;
            stopDiscovery() ;
            pairAirPurifier2(appliance) ;
        }
    }

    /**
     * Failures are posted to the UI thread through runnables. The handshake and home network
     * callbacks touch the dialogs and discovery directly, on whatever thread the helper calls
     * them.
     */
    class EwsCallbackImpl implements EwsCallback{
        @Override
        public void onConnectPhilipsAPNFail() {
            Logger.info(TAG, "EWS - Philips- EWSListener - onConnectPhilipsAPNFail()");
            runOnUiThread(new ApConnectFailRunnable(this));
        }
        @Override
        public void onHandShakeWithDevice() {
            Logger.info(TAG, "EWS - Philips- EWSListener - onHandShakeWithDevice()");
            dismissConnectingDialog() ;
            showStepFour() ;
        }
        @Override
        public void onDeviceConnectToHomeNetwork() {
            Logger.info(TAG, "EWS - Philips- EWSListener - onDeviceConnectToHomeNetwork()");
            startDiscovery() ;
        }
        @Override
        public void onErrorOccurred(int type) {
            Logger.info(TAG, String.format("EWS - Philips- EWSListener - onErrorOccurred(code = %s)", type));
            // Codes 4 and 6 share one error runnable and code 2 has its own. Any other code is
            // only logged.
            if(type == 4 || 6 == type){
                runOnUiThread(new EwsErrorRunnable(this));
                return;
            } else if(type == 2){
                runOnUiThread(new EwsErrorCodeTwoRunnable(this));
                return;
            }
        }
    }

    public void showSupportDialog(){
        this.supportDialog = EwsDialogs.createSupportDialog(this, clickListener) ;
        this.supportDialog.show() ;
    }

    public void showStepOneDialog(){
        dialogStep=stepOneId;
        this.stepOneDialog = EwsDialogs.createStepOneDialog(this, clickListener) ;
        this.stepOneDialog.show() ;
    }

    /**
     * The button reads as complete when the switch screen is on top, and as next otherwise. The
     * stack must not be empty.
     */
    public void showNextDialog(){
        dialogStep=stepTwoId;
        Fragment currentFragment = (Fragment) fragmentStack.peek() ;
        int resId = switchFragment==currentFragment? R.string.complete_text: R.string.next;
        this.nextDialog = EwsDialogs.createNextDialog(this, clickListener, resId);
        this.nextDialog.show() ;
    }

    final void showStepThreeDialog(){
        dialogStep=stepThreeId;
        this.stepThreeDialog = EwsDialogs.createStepThreeDialog(this, clickListener) ;
        this.stepThreeDialog.show() ;
    }

    final void showStepFourDialog(){
        dialogStep=stepFourId;
        this.stepFourDialog = EwsDialogs.createStepFourDialog(this, clickListener) ;
        this.stepFourDialog.show() ;
    }

    /**
     * Only a dialog that is showing gets dismissed and cleared. One that exists but is hidden
     * stays referenced.
     */
    final void dismissSupportDialog(){
        if(supportDialog !=null&& supportDialog.isShowing()){
            supportDialog.dismiss() ;
            supportDialog = null ;
        }
    }

    final void dismissPairingDialog(){
        if(pairingDialog !=null&& pairingDialog.isShowing()){
            pairingDialog.dismiss() ;
            pairingDialog = null ;
        }
    }

    final void dismissConnectingDialog(){
        if(connectingDialog !=null&& connectingDialog.isShowing()){
            connectingDialog.dismiss() ;
            connectingDialog = null ;
        }
    }

    /**
     * The step dialog dismissals also reset dialogStep to 0.
     */
    final void dismissStepOneDialog(){
        if(stepOneDialog !=null&& stepOneDialog.isShowing()){
            dialogStep=0;
            stepOneDialog.dismiss() ;
            stepOneDialog = null ;
        }
    }

    final void dismissNextDialog(){
        if(nextDialog !=null&& nextDialog.isShowing()){
            dialogStep=0;
            nextDialog.dismiss() ;
            nextDialog = null ;
        }
    }

    final void dismissStepThreeDialog(){
        if(stepThreeDialog !=null&& stepThreeDialog.isShowing()){
            dialogStep=0;
            stepThreeDialog.dismiss() ;
            stepThreeDialog = null ;
        }
    }

    final void dismissStepFourDialog(){
        if(stepFourDialog !=null&& stepFourDialog.isShowing()){
            dialogStep=0;
            stepFourDialog.dismiss() ;
            stepFourDialog = null ;
        }
    }

    /**
     * One listener is shared by the support dialog and the step dialogs. It is built when the
     * activity is constructed, before onCreate runs.
     */
    private View.OnClickListener clickListener = new EwsDialogClickListener(this);
}
