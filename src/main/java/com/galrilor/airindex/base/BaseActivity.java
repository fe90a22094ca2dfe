/*
 * Base activity that keeps the screen orientation in step with the car connection reported by
 * DAStatus. It also tracks a paused flag and brackets each visible period with MobclickAgent page
 * start and end calls. onCreate, and every resume after the first, chooses landscape when
 * connected and portrait otherwise. Subclasses may call registerOrientationReceiver to switch
 * orientation from broadcast codes while not paused, and onDestroy unregisters that receiver.
 * Toast, loading-dialog, resource-lookup and status-bar helpers are shared here.
 */
package com.galrilor.airindex.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.autonavi.cvc.hud.apps.DAStatus;
import com.galrilor.airindex.basics.LoadingDialog;
import com.galrilor.airindex.widget.ToastHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

    public boolean paused;

    private LoadingDialog sharePanel;
    private BaseActivityOrientationReceiver orientationReceiver;

    private String activityName;
    private static int screenTop = 0;

    private boolean firstResume = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation 1 requests 0 (landscape), but updateOrientation runs right after and
        // requests again, so the connection state decides the final request.
        if(DAStatus.getInstance().getScreenOrientation() == 1){
            setRequestedOrientation(0);
        }
        updateOrientation();
        super.onCreate(savedInstanceState);
        activityName = getLocalClassName();
    }
    /**
     * Only a connection value of exactly 1 counts as connected; any other value means
     * disconnected.
     */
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
        // The first resume directly follows onCreate, which has already set the orientation, so
        // only later resumes check the connection again.
        if(firstResume){
            firstResume = false;
        }else{
            updateOrientation();
        }
        super.onResume();
        // The page name is the local class name captured in onCreate and matches the onPageEnd
        // call in onPause.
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
        // The field is set only by registerOrientationReceiver, so activities that never register
        // skip unregistering.
        if(orientationReceiver != null){
            unregisterReceiver(orientationReceiver);
        }
        super.onDestroy();
    }

    protected int getPixelDimension(int resourceId){
        return getResources().getDimensionPixelSize(resourceId);
    }

    protected void showToast(String text){
        ToastHelper.show(text, Toast.LENGTH_SHORT);
    }

    public void showStringToast(int stringId){
        String text = getString(stringId);
        showToast(text);
    }

    public void hideSharePanel(){
        if(sharePanel != null){
            sharePanel.dismiss();
        }
    }

    public void showSharePanel(){
        // The LoadingDialog is created on first show and reused afterwards; hideSharePanel and
        // setSharePanelEnabled do nothing until then.
        if(sharePanel == null){
            sharePanel = new LoadingDialog();
        }
        sharePanel.show(this);
    }

    public void setSharePanelEnabled(boolean enabled){
        if(sharePanel != null){
            sharePanel.setCancelable(enabled);
        }
    }

    protected int getDrawableId(String name){
        // Looks the name up in this app's package; getIdentifier returns 0 when no resource
        // matches.
        return getResources().getIdentifier(name, "drawable", "com.galrilor.airindex");
    }

    protected int getStringId(String name){
        return getResources().getIdentifier(name, "string", "com.galrilor.airindex");
    }

    /**
     * The status bar height is read as the top of the visible window frame and cached in a static
     * field shared by all these activities. A result of 0, such as before layout, is not cached,
     * so the next call measures again.
     */
    public int getStatusBarHeight(){
        if(screenTop > 0){
            return screenTop;
        }else{
            Rect rect = new Rect();
            Window w = getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(rect);
            screenTop = rect.top;
            return screenTop;
        }
    }
    protected void registerOrientationReceiver(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.autonavi.cvc.da.code");
        orientationReceiver = new BaseActivityOrientationReceiver();
        registerReceiver(orientationReceiver, ifilter);
    }

    private class BaseActivityOrientationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Code 1021 requests portrait and 1020 requests landscape; other codes, or any code
            // while paused, leave the orientation unchanged.
            if ("com.autonavi.cvc.da.code".equals(action)) {
                if (action.equals("com.autonavi.cvc.da.code")) {
                    if (!paused) {
                        int code = intent.getIntExtra("code", 0);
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
