/*
 * Shows air-quality explanation screens one at a time in a single container. onCreate puts the
 * main explanation on screen. The public show* methods, called from the fragments, replace it with
 * a detail screen and add that screen to the back stack, so Back or the toolbar's up arrow returns
 * to the previous one. Each fragment is created on first use and reused after that.
 */
package com.galrilor.airindex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galrilor.airindex.views.PhilipsAQEFragment;
import com.galrilor.airindex.views.PhilipsAirExplainedStaticFragment;
import com.galrilor.airindex.views.PhilipsIndoorAirColorFragment;
import com.galrilor.airindex.views.PhilipsOutdoorAirColorFragment;

public class PhilipsAQIExplainActivity extends BaseActivity {
    private Toolbar toolbar;
    private PhilipsAQEFragment aqeFragment;
    private PhilipsOutdoorAirColorFragment outdoorFragment;
    private PhilipsIndoorAirColorFragment indoorFragment;
    private PhilipsAirExplainedStaticFragment indoorPollutantFragment,vitashieldFragment, guardEnvironmentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.philips_air_quality_explain_layout) ;
        initToolbar() ;
        // After recreation the FragmentManager restores the fragment on its own, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null)
            showAqeFragment() ;
    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.AQE_toolbar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * The up arrow is routed to onBackPressed, so it pops one screen just as Back does.
     */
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

    protected void onDestroy(){
        super.onDestroy() ;
        this.toolbar = null ;
    }

    /**
     * The first screen has no back stack entry, so Back from it closes the activity.
     */
    private void showAqeFragment(){
        if(aqeFragment==null)
            aqeFragment = PhilipsAQEFragment.newInstance() ;
        showFragment(aqeFragment, "airQualityExplained", false) ;
    }

    public void showOutdoorAirColor(){
        if(outdoorFragment==null)
            outdoorFragment = PhilipsOutdoorAirColorFragment.newInstance() ;
        showFragment(outdoorFragment, "outdoorAirColorIndication", true) ;
    }

    public void showIndoorAirColor(){
        if(indoorFragment==null)
            indoorFragment = PhilipsIndoorAirColorFragment.newInstance() ;
        showFragment(indoorFragment, "indoorAirColorIndication", true);
    }

    /**
     * Three static screens share one fragment class and are told apart by the number passed to
     * newInstance. Each is kept in its own field.
     */
    public void showIndoorPollutant(){
        if(indoorPollutantFragment==null)
            indoorPollutantFragment = PhilipsAirExplainedStaticFragment.newInstance(11) ;
        showFragment(indoorPollutantFragment, "IndoorPollutantScreen", true);
    }

    public void showVitashield(){
        if(vitashieldFragment==null)
            vitashieldFragment = PhilipsAirExplainedStaticFragment.newInstance(12) ;
        showFragment(vitashieldFragment, "VitashieldScree", true);
    }

    public void showGuardEnvironment(){
        if(guardEnvironmentFragment==null)
            guardEnvironmentFragment = PhilipsAirExplainedStaticFragment.newInstance(13) ;
        showFragment(guardEnvironmentFragment, "GuardEvnvironmentScreen", true);
    }

    /**
     * The tag names both the fragment and its back stack entry. commitAllowingStateLoss lets the
     * commit proceed even after state has been saved.
     */
    private void showFragment(Fragment fragment, String which, boolean back) {
        if(fragment==null) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.AQE_fragment_container, fragment, which);
        if (back) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(which);
        }
        ft.commitAllowingStateLoss();
    }
}
