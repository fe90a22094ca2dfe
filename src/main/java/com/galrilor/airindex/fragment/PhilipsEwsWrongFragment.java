/*
 * Shows the failure screen of Philips EWS setup, with the SSID the phone is on, an optional error
 * text, a retry button and a restart button. Error text can arrive through setErrorMessage either
 * before the view exists, when it is kept and applied in onViewCreated, or afterwards, when it is
 * shown at once. Retry shows an indeterminate progress dialog and posts message 1 to a new
 * RetryHandler after one second. Restart hands control to the activity's back handling. The
 * progress dialog is created lazily, reused across retries, and released in onDetach.
 */
package com.galrilor.airindex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.R;

public class PhilipsEwsWrongFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    private TextView messageView;
    private TextView wifiText;
    AppCompatButton retryButton;
    private AppCompatButton restartButton;

    private String errorMessage;
    private ProgressDialog progressDialog;

    public static PhilipsEwsWrongFragment newInstance(){
        PhilipsEwsWrongFragment fragment = new PhilipsEwsWrongFragment();
        return fragment;
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so it is safe to call
     * repeatedly.
     */
    final void dismissProgressDialog(){
        if( progressDialog == null )return;
        if( !progressDialog.isShowing() )return;
        progressDialog.dismiss();
    }

    private void showProgressDialog(){
        // Built once with the "connecting" text; later retries reuse the same instance.
        if( progressDialog == null ){
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setMessage( getText(R.string.connecting) );
            progressDialog.setIndeterminate( true );
        }
        progressDialog.show();
    }

    private void showError( String error ){
        // For example, "timeout" is displayed as "[Error]: timeout".
        messageView.setText(String.format("[Error]: %s", error));
    }

    @Override
    public void onClick(View view){
        switch ( view.getId() ){
            case R.id.ews_wrong_retry_btn:
                showProgressDialog();
                // Each click creates its own handler bound to this fragment and posts message 1
                // with a 1000 ms delay.
                RetryHandler handler = new RetryHandler( this );
                handler.sendEmptyMessageDelayed(1, 1000);
                break;
            case R.id.ews_wrong_restart_btn:
                FragmentActivity activity = getActivity();
                // Restart is delegated to the activity's back handling rather than handled here.
                activity.onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        // Views are looked up only on first inflation; later calls return the cached rootView.
        if( rootView == null ){
            rootView = inflater.inflate(R.layout.philips_ap_ews_wrong, parent, false);
            messageView = (TextView) rootView.findViewById(R.id.ews_wrong_message);
            wifiText = (TextView) rootView.findViewById(R.id.ews_wrong_wifi);
            retryButton = (AppCompatButton) rootView.findViewById(R.id.ews_wrong_retry_btn);
            restartButton = (AppCompatButton) rootView.findViewById(R.id.ews_wrong_restart_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        retryButton.setOnClickListener( null );
        restartButton.setOnClickListener( null );

        restartButton = null;
        rootView = null;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // The dialog is built on the activity, so it is dismissed and dropped when the fragment
        // leaves that activity.
        dismissProgressDialog();
        progressDialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle){
        super.onViewCreated(view, bundle);

        Context context = getContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String text = "";
        if( wifiInfo != null ){
            // When connection info is missing, an empty string replaces the SSID in the same
            // message.
            text = getString(R.string.Philips_Ews_Wrong_Wifi, wifiInfo.getSSID());
        }else{
            text = getString(R.string.Philips_Ews_Wrong_Wifi, "");
        }
        wifiText.setText( text );

        // Applies an error that setErrorMessage stored before the view existed.
        if( errorMessage != null ){
            showError( errorMessage );
        }

        retryButton.setOnClickListener( this );
        Resources resources = getResources();
        ColorStateList colors = resources.getColorStateList( R.color.btn_blue_selector );
        retryButton.setSupportBackgroundTintList( colors );

        restartButton.setOnClickListener( this );
        colors = resources.getColorStateList( R.color.btn_blue_selector );
        restartButton.setSupportBackgroundTintList( colors );
    }

    public void setErrorMessage( String message ){
        this.errorMessage = message;
        // Before onCreateView has found messageView, the message is only stored; onViewCreated
        // displays it later.
        if( messageView == null )return;
        showError( errorMessage );
    }
}
