/*
 * Lists three product types (purifier, monitor, car purifier) for a brand and routes each to the
 * setup in the host DevicesEditActivity, inserting login and agreement screens when needed.
 * Purifier and monitor require API 21, otherwise a not-supported dialog appears. On API 23+
 * without a Philips account they first open PhilipsAccountActivity for result. The car purifier
 * needs an app user, signed in through FIUserActivity. onActivityResult maps request codes 60–64
 * to the next step: after a Philips login, navigateAfterLogin may insert the agreement screen, and
 * after the agreement or the car login the setup starts. setBrand must precede onCreate for the
 * support menu to appear.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FIUserActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.PhilipsAccountActivity;
import com.galrilor.airindex.activity.PhilipsAgreementActivity;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.prefs.Preferences;

public class PhilipsProductsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Returned by getPageName as this page's name.
     */
    public static String TAG = "PhilipsProductsFragment";
    private DevicesEditActivity activity;
    private BrandBean brand;

    private View rootView;
    private AppCompatButton purifierButton;
    private AppCompatButton monitorButton;
    private AppCompatButton carButton;
    private ImageView productImage;

    /**
     * Request codes 60–64 are distinct compile-time constants so they can serve as case labels and
     * identify which flow returned in onActivityResult.
     */
    private final int purifierLoginRequest = 60;
    private final int monitorLoginRequest = 61;
    private final int carLoginRequest = 62;

    private final int purifierAgreementRequest = 63;
    private final int monitorAgreementRequest = 64;

    public static PhilipsProductsFragment newInstance(){
        PhilipsProductsFragment fragment = new PhilipsProductsFragment();
        return fragment;
    }

    public PhilipsProductsFragment(){
        super();
    }

    private boolean needsLogin(){
        // True only when no Philips account is stored and the device runs API 23 or later; on API
        // 21–22 setup starts without login.
        return FIApp.getInstance().getPhilipsAccount() == null && Build.VERSION.SDK_INT >= 23;
    }

    // Philips
    private void openPhilipsPurifier(){
        if( Build.VERSION.SDK_INT >= 21 ){
            if( needsLogin() ){
                PhilipsAccountActivity.startForResult( this, purifierLoginRequest );
            }else{
                // The second argument selects the product: "philips" here, "philips_airvibe" for
                // the monitor.
                activity.startPhilipsSetup( brand, "philips" );
            }
        }else{
            showNotSupportedDialog();
        }
    }

    private void openPhilipsMonitor(){
        if( Build.VERSION.SDK_INT >= 21 ) {
            if( needsLogin() ){
                PhilipsAccountActivity.startForResult( this, monitorLoginRequest );
            }else{
                activity.startPhilipsSetup( brand, "philips_airvibe" );
            }
        }else{
            showNotSupportedDialog();
        }
    }

    public void setBrand( BrandBean brand ){
        this.brand = brand;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("PhilipsProducts", String.format("onActivityResult(%s , %s)", requestCode, resultCode) );

        // A cancelled login or agreement stops the flow and leaves the user on this screen; the
        // result goes to the base class.
        if( resultCode == Activity.RESULT_CANCELED ){
            super.onActivityResult(requestCode, resultCode, data);
            return ;
        }

        switch ( requestCode ){
            case purifierLoginRequest:
                // The "skip" extra defaults to false, meaning the user actually signed in.
                boolean skip = data.getBooleanExtra( "skip", false );
                navigateAfterLogin( skip, "philips", purifierAgreementRequest );
                break;
            case monitorLoginRequest:
                skip = data.getBooleanExtra( "skip", false );
                navigateAfterLogin( skip, "philips_airvibe", monitorAgreementRequest );
                break;
            case carLoginRequest:
                // Any non-cancelled result from the user login proceeds straight to the car
                // purifier setup.
                activity.startDeviceSetup( brand, "philips_fennobex" );
                break;

            case purifierAgreementRequest:
                activity.startPhilipsSetup( brand, "philips" );
                break;
            case monitorAgreementRequest:
                activity.startPhilipsSetup( brand, "philips_airvibe");
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All navigation methods use this reference, so the host must be a DevicesEditActivity.
        activity = (DevicesEditActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ){
            // Purifier
            case R.id.philips_products_purifier_btn:
                openPhilipsPurifier();
                break;
            // Monitor
            case R.id.philips_products_monitor_btn:
                openPhilipsMonitor();
                break;
            // Car purifier
            case R.id.philips_products_car_btn:
                FIApp fiApp = FIApp.getInstance();
                // Without an app user, login runs first, and setup continues in onActivityResult
                // under carLoginRequest.
                if( fiApp.getUser() == null )
                    FIUserActivity.startForResult(this, carLoginRequest);
                else
                    activity.startDeviceSetup( brand, "philips_fennobex" );
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Support menu
        if(brand!=null && !AppUtils.isEmpty(brand.supportUrl)){
            setHasOptionsMenu( true );
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_support, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( rootView == null ){
            rootView = inflater.inflate(R.layout.fragment_philips_products, container, false);
            purifierButton = (AppCompatButton) rootView.findViewById(R.id.philips_products_purifier_btn);
            monitorButton = (AppCompatButton) rootView.findViewById(R.id.philips_products_monitor_btn);
            carButton = (AppCompatButton) rootView.findViewById(R.id.philips_products_car_btn);
            productImage = (ImageView) rootView.findViewById(R.id.philips_products_image);
        }

        // Listeners and tints are reapplied on every call, including when the cached rootView is
        // returned.
        purifierButton.setOnClickListener( this );
        monitorButton.setOnClickListener( this );
        carButton.setOnClickListener( this );

        ColorStateList colors = getResources().getColorStateList( R.color.btn_blue_selector );
        ViewCompat.setBackgroundTintList( purifierButton, colors );
        ViewCompat.setBackgroundTintList( monitorButton, colors );
        ViewCompat.setBackgroundTintList( carButton, colors );

        if( brand != null ){
            // With no brand set, the image keeps whatever the layout supplies.
            ImageLoader.getInstance().displayImage( productImage, brand.imageUrl );
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears listeners and view references so the detached fragment no longer holds the view
        // tree.
        purifierButton.setOnClickListener( null );
        monitorButton.setOnClickListener( null );
        carButton.setOnClickListener( null );

        carButton = null;
        monitorButton = null;
        purifierButton = null;

        productImage = null;
        rootView = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged( hidden );
        // Only when the fragment becomes visible again is the title cleared, matching onStart.
        if(hidden)return;

        activity.setTitle( "" );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.menu_support_id ){
            // Opens the brand's support page in the in-app web activity, titled with the help
            // text.
            FIWebActivity.start(activity, brand.supportUrl, getString(R.string.help_support));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        activity.setTitle( "" );
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    protected void showNotSupportedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setMessage( R.string.Philips_NotSupport );
        builder.setPositiveButton( R.string.Text_GotIt, null );
        builder.create().show();
    }

    private void navigateAfterLogin( boolean isSkip, String cid, int agreementRequest){
        // The agreement screen appears only when the user skipped login, has not accepted the
        // agreement, and the brand has a privacy or terms URL. For example, skip=true, not
        // accepted, empty privacyUrl and non-empty termsUrl opens the agreement, while both URLs
        // empty goes straight to setup.
        if( isSkip && !Preferences.getInstance().isAgreementAccepted()
                && !(TextUtils.isEmpty(brand.privacyUrl) && TextUtils.isEmpty(brand.termsUrl)) ){
            PhilipsAgreementActivity.startForResult( this, agreementRequest );
        }else{
            activity.startPhilipsSetup( brand, cid );
        }
    }
}
