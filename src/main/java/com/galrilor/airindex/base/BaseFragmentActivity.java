/*
 * FragmentActivity counterpart of BaseActivity with the same lifecycle logic. Orientation follows
 * the DAStatus car connection at creation and on each later resume, and MobclickAgent page timing
 * brackets each resume and pause. The paused flag gates the optional orientation receiver.
 * Subclasses may call registerOrientationReceiver, and onDestroy unregisters the receiver only if
 * one was stored.
 */
package com.galrilor.airindex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.autonavi.cvc.hud.apps.DAStatus;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Protected so subclasses can read it; onResume sets it false and onPause sets it true.
     */
    protected boolean paused;

    private BaseFragmentActivityOrientationReceiver orientationReceiver;

    private String activityName;

    private boolean firstResume = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This request for 0 (landscape) is replaced at once by updateOrientation, so the
        // connection state decides the orientation.
        if(DAStatus.getInstance().getScreenOrientation() == 1){
            setRequestedOrientation(0);
        }
        updateOrientation();
        super.onCreate(savedInstanceState);
        activityName = getLocalClassName();
    }
    public boolean isCarConnected() {
        if( DAStatus.getInstance().getCarConnection() == 1) return true;
        return false;
    }

    private void updateOrientation(){
        if(isCarConnected()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置屏幕朝向
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume(){
        paused = false;
        // The first resume is skipped because onCreate has just applied the orientation.
        if(firstResume){
            firstResume = false;
        }else{
            updateOrientation();
        }
        super.onResume();
        MobclickAgent.onPageStart(activityName); // 统计页面
        MobclickAgent.onResume(getApplicationContext());
    }

    @Override
    protected void onPause(){
        paused = true;
        super.onPause();
        MobclickAgent.onPageEnd(activityName);
        MobclickAgent.onPause(getApplicationContext());
    }

    @Override
    protected void onDestroy(){
        if(orientationReceiver != null){
            unregisterReceiver(orientationReceiver);
        }
        super.onDestroy();
    }

    /**
     * onDestroy unregisters the receiver held in this field, so the field must keep it for the
     * activity's lifetime.
     */
    protected void registerOrientationReceiver(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.autonavi.cvc.da.code");
        orientationReceiver = new BaseFragmentActivityOrientationReceiver();
        registerReceiver(orientationReceiver, ifilter);
    }

    private class BaseFragmentActivityOrientationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.autonavi.cvc.da.code".equals(action)) {
                if (action.equals("com.autonavi.cvc.da.code")) {
                    // Broadcasts that arrive while paused are ignored; the next resume reapplies
                    // the connection-based orientation anyway.
                    if (!paused) {
                        int code = intent.getIntExtra("code", 0);
                        // Code 1021 requests portrait and 1020 requests landscape; every other
                        // code is ignored.
                        if (code == 1021) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (code == 1020) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                }
            }
        }
    }

}
