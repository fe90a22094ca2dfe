/*
 * Abstract base for fragments hosted by AIMainActivity. Subclasses supply data loading, a has-data
 * check, a title, a subtitle and a cache key. The helpers here forward tab selection, share panels
 * and menu calls to the host through getMainActivity, which casts getActivity. They therefore need
 * the fragment attached to an AIMainActivity: another host type fails the cast, and a detached
 * fragment yields null.
 */
package com.galrilor.airindex.base;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.autonavi.cvc.hud.apps.DAStatus;
import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.AIMainActivity;

public abstract class BaseFragment extends Fragment {
    public abstract void loadData();
    public abstract boolean hasData();
    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract String getCacheKey();

    /**
     * Uses the same test as the base activities: connected only when DAStatus returns 1.
     */
    public boolean isCarConnected() {
        if(DAStatus.getInstance().getCarConnection() == 1) return true;
        return false;
    }

    public AIMainActivity getMainActivity(){
        return (AIMainActivity) getActivity();
    }

    protected int getPixelDimension(int resourceId){
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Tab indices are zero-based: 0, 1 and 2 select the first, second and third tab.
     */
    protected void selectFirstTab(){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.selectTab(0);
    }

    public void selectSecondTab(){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.selectTab(1);
    }

    protected void selectThirdTab(){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.selectTab(2);
    }

    protected void startActivityClassForResult(Class clazz, int requestCode){
        // The intent is built on the application context, but it is started through this fragment,
        // so any result comes back to this fragment.
        Context context = AIApp.getInstance();
        Intent intent = new Intent(context, clazz);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityClass(Class clazz){
        // A negative request code makes startActivityForResult behave like a plain start, so no
        // result is delivered.
        startActivityClassForResult(clazz, -1);
    }

    public void openRightSharePanel(View source){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.openRightSharePanel(source);
    }

    public void openLeftSharePanel(View source){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.openLeftSharePanel(source);
    }

    protected void openMenu(){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.openMenu();
    }

    protected void closeMenu(){
        AIMainActivity mainActivity = getMainActivity();
        mainActivity.closeMenu();
    }

    /**
     * By default every key event is declined with false; subclasses override this to consume keys.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        return false;
    }


}
