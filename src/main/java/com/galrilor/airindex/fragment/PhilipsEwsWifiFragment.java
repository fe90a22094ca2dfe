/*
 * Guides the user through joining the right Wi-Fi network during Philips EWS setup. It shows
 * either home-Wi-Fi or device-Wi-Fi instructions depending on homeWifi, and in the device case it
 * checks the phone's current SSID after the user comes back from settings. onViewCreated fills the
 * panel and creates the WifiCheckHandler only when homeWifi is false. After any onStop, onResume
 * posts message 1 with a 5-second delay and shows the host's loading dialog. The handler then
 * reads the SSID and either reports success to PhilipsConnectActivity or shows an unknown-network
 * or wrong-network dialog. The host must be a PhilipsConnectActivity, since getActivity() is cast
 * to it.
 */
package com.galrilor.airindex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsConnectActivity;

public class PhilipsEwsWifiFragment extends Fragment implements View.OnClickListener{
    /**
     * Inflated once and reused by onCreateView while non-null; onDestroyView clears it so the next
     * view creation inflates afresh.
     */
    private View rootView;

    private AppCompatButton settingButton;

    private WifiCheckHandler handler;
    private AlertDialog unknownDialog;
    private AlertDialog errorDialog;
    /*
      true: Home Wi-Fi Scenario
      false: Device Wi-Fi Scenario
     */
    private boolean homeWifi = true;
    /**
     * Set in onStop and read then reset in onResume, so the SSID check runs only when the user
     * returns to the fragment (for example from the settings screen), not on its first resume.
     */
    private boolean wasStopped = false;// 是否回到APP

    public static PhilipsEwsWifiFragment newInstance(){
        PhilipsEwsWifiFragment fragment = new PhilipsEwsWifiFragment();
        return fragment;
    }

    //Async Operation
    private class WifiCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            // Message 1 is the only message scheduled, from onResume; anything else is ignored.
            if( msg.what != 1 )return;

            dismissLoadingDialog();
            String wifiName = getCurrentSsid();
            // Both quoted and unquoted forms are accepted because WifiInfo.getSSID() wraps UTF-8
            // network names in double quotes.
            if( "PHILIPS Setup".equals(wifiName) || "\"PHILIPS Setup\"".equals(wifiName) ){
                PhilipsConnectActivity activity = (PhilipsConnectActivity) getActivity();
                activity.onDeviceWifiConnected();
                return;
            }

            // Null comes from getCurrentSsid when no network is connected; "<unknown ssid>" is the
            // platform's placeholder when the name cannot be read. Both lead to the unknown dialog
            // rather than naming a wrong network.
            if( wifiName == null || "<unknown ssid>".equals(wifiName) || "\"<unknown ssid>\"".equals(wifiName) ){
                showUnknownWifiDialog();
            }else{
                showWifiErrorDialog(wifiName);
            }
        }
    }

    /**
     * Opens the floating internet-connectivity panel, which exists only from API 29; onClick picks
     * it only there.
     */
    private void openInternetPanel(){
        Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        startActivityForResult(intent, 10);
    }

    // Implicit intent (Wi-Fi settings screen)
    final void openWifiSettings(){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without this check startActivity would throw ActivityNotFoundException on devices that
        // have no Wi-Fi settings activity.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void showLoadingDialog(){
        PhilipsConnectActivity activity = (PhilipsConnectActivity) getActivity();
        activity.showLoadingDialog();
    }

    private void dismissLoadingDialog(){
        PhilipsConnectActivity activity = (PhilipsConnectActivity) getActivity();
        activity.dismissLoadingDialog();
    }

    private String getCurrentSsid(){
        Context context = getActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A network id of -1 means the phone is not associated with any network, so null is
        // returned and the handler shows the unknown-network dialog.
        if( wifiInfo == null || wifiInfo.getNetworkId() == -1)return null;
        return wifiInfo.getSSID();
    }

    /**
     * Takes effect only if called before onViewCreated, which decides the texts, the image and
     * whether the check handler exists.
     */
    public void setHomeWifi( boolean homeWifi ){
        this.homeWifi = homeWifi;
    }

    @Override
    public void onClick(View view){
        switch ( view.getId() ){
            case R.id.ews_wifi_setting_btn:
                // SDK_INT above 28 means API 29 or later, where Settings.Panel is available; older
                // versions get the full Wi-Fi settings screen.
                if (Build.VERSION.SDK_INT > 28)
                    openInternetPanel();
                else
                    openWifiSettings();
                break;
        }
    }

    private TextView subtitleView;
    private TextView stepsView;
    private ImageView settingImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        if( rootView == null ){
            rootView = inflater.inflate(R.layout.philips_ap_ews_connect_wifi, parent, false);
            subtitleView = (TextView) rootView.findViewById(R.id.ews_wifi_subtitle);
            stepsView = (TextView) rootView.findViewById(R.id.ews_wifi_steps);
            settingImage = (ImageView) rootView.findViewById(R.id.ews_wifi_setting_img);
            settingButton = (AppCompatButton) rootView.findViewById(R.id.ews_wifi_setting_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Closes all dialogs and drops the pending check so that the handler cannot run against a
        // destroyed view or open dialogs on it.
        dismissLoadingDialog();
        dismissErrorDialog();
        dismissUnknownDialog();
        if (handler != null){
            handler.removeMessages(1);
        }

        FragmentActivity activity = getActivity();
        // Restores the flow's general title, replacing the one onResume set for this step.
        activity.setTitle( R.string.wifi_setup );
        settingButton.setOnClickListener( null );
        settingButton = null;

        subtitleView = null;
        stepsView = null;
        settingImage = null;
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle){
        super.onViewCreated(view, bundle);

        Resources resources = getResources();
        // Update panel
        if( homeWifi ){
            subtitleView.setText(R.string.Philips_Ews_HomeWifi_Subtitle);
            stepsView.setText(R.string.Philips_Ews_HomeWifi_Step);
            settingImage.setImageResource(R.drawable.wifi_setting);
        }else{
            String text = getString(R.string.Philips_Ews_DeviceWifi_Subtitle);
            // The subtitle carries a literal "{phone_type}" placeholder, which is filled with the
            // localized phone word.
            text = text.replace("{phone_type}", getString(R.string.Text_Phone) );
            subtitleView.setText(text);
            stepsView.setText(R.string.Philips_Ews_DeviceWifi_Step);
            settingImage.setImageResource(R.drawable.wifi_setting_philips_setup);
        }
        
        // Adjustment for small screens
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        // For example, a 1280-pixel-high display gets the subtitle's bottom margin set to the
        // dip_30 dimension. Displays of 1600 pixels or more keep the layout's margin.
        if( screenHeight < 1600 ){
            ViewGroup.LayoutParams layoutParams = subtitleView.getLayoutParams ();
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.bottomMargin = resources.getDimensionPixelSize( R.dimen.dip_30 );
        }
        //====Setting Listener====
        settingButton.setOnClickListener( this );
        ColorStateList colors = resources.getColorStateList( R.color.btn_blue_selector );
        settingButton.setSupportBackgroundTintList( colors );
        // In the home scenario handler stays null, so onResume never schedules a check.
        if( homeWifi )return;

        // Auto check wifi connection after 5s
        handler = new WifiCheckHandler();

    }

    @Override
    public void onResume(){
        super.onResume();
        if(handler!=null && wasStopped) {
            handler.removeMessages(1);
            // Removing first keeps at most one check pending if the fragment resumes several times
            // within 5000 ms.
            handler.sendEmptyMessageDelayed(1, 5000);
            showLoadingDialog();
        }
        wasStopped = false;
        getActivity().setTitle(R.string.Philips_Ews_Wifi_Connection);
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @SuppressLint("StringFormatInvalid")
    private void showWifiErrorDialog(String wifiName){
        // The SSID is inserted as returned, quotes included, into the error string's format
        // argument.
        String message = getString(R.string.PhilipsSetup_Wifi_Error, wifiName);
        Activity context = getActivity();
        AlertDialog dialog = new AlertDialog.Builder( context )
                .setCancelable( false )
                .setMessage( message )
                .setPositiveButton( R.string.Philips_Ews_Wifi_Setting, new WifiErrorSettingsListener(this))
                .setNegativeButton( R.string.Text_Cancel, null )
                .show();
        // Kept so that onDestroyView can dismiss it; only the most recent dialog is held.
        errorDialog = dialog;
    }

    private void showUnknownWifiDialog(){
        AlertDialog dialog = new AlertDialog.Builder( getActivity() )
                .setCancelable( false )
                .setMessage( R.string.PhilipsSetup_Wifi_Unknown )
                .setPositiveButton( R.string.Text_Yes, new UnknownWifiYesListener(this))
                .setNegativeButton( R.string.Philips_Ews_Wifi_Setting, new UnknownWifiSettingsListener(this) )
                .show();
        unknownDialog = dialog;
    }

    private void dismissErrorDialog(){
        if( errorDialog == null )return;
        errorDialog.dismiss();
    }

    private void dismissUnknownDialog(){
        if( unknownDialog == null )return;
        unknownDialog.dismiss();
    }

}
