/*
 * Base for the app's activities. It ties screen orientation and keep-screen-on to whether a car is
 * connected, and reports page start and end to the analytics agent on resume and pause. It also
 * keeps a lazily created loading dialog, toast and visibility helpers, and an opt-in receiver for
 * orientation broadcasts. The paused flag, set in onPause and cleared in onResume, makes that
 * receiver ignore broadcasts while the activity is in the background. onDestroy dismisses the
 * dialog, unregisters the receiver if one was registered, and clears keep-screen-on.
 */
package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.autonavi.cvc.hud.apps.DAStatus;
import com.galrilor.airindex.basics.LoadingDialog;
import com.galrilor.airindex.widget.ToastHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends AppCompatActivity
{
	private LoadingDialog helper;
	private OrientationReceiver orientationReceiver;
	/**
	 * Protected so subclasses can test foreground state too.
	 */
	protected boolean paused;
	/**
	 * The page name reported to the analytics agent on page start and end.
	 */
	private String pageName;
	/**
	 * Lets the first onResume skip the orientation call, since onCreate already made it.
	 */
	private boolean firstResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// 在车机上开机直接进入应用, 第1次屏幕方向是 Portrait, 
		// 如果在 onResume() 里修改会看到 Activity 闪一下然后才变到 Landscape
		if (isCarConnected())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// 必须在 super.onCreate() 之前设置 orientation
		super.onCreate(savedInstanceState);
		pageName = getLocalClassName();
	}

	@Override
	protected void onResume() 
	{
		paused = false;
		
		boolean carConnected = isCarConnected();
		// 第1次 onResume 时屏幕方向已在 onCreate() 里设置
		if (firstResume)
		{
			firstResume = false;
		}
		else
		{
			// Later resumes re-read the connection state, so a disconnected car returns the screen
			// to portrait.
			int orientation = carConnected ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(orientation);
		}
		
		// 只针对汽车连接，保持屏幕常亮
		setScreenOn(carConnected);
		super.onResume();
		
		// Activity 的统计
		MobclickAgent.onPageStart(pageName); // 统计页面
		MobclickAgent.onResume(getApplicationContext());
	}
	
	@Override
	protected void onPause() 
	{
		paused = true;
		super.onPause();
		
		// Activity 的统计
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		stopHelper();
		// Only subclasses that called registerOrientationReceiver, such as AIWebActivity, have a
		// receiver to unregister.
		if (null != orientationReceiver)
			unregisterReceiver(orientationReceiver);
		// 停止保持屏幕常亮
		setScreenOn(false);
		super.onDestroy();
	}
	
	// 判断是否车机连接
	public boolean isCarConnected()
	{
		DAStatus status = DAStatus.getInstance();
		// Only a connection value of 1 counts as connected.
		return status.getCarConnection() == 1; 
	}
	
	// 设置屏幕常亮
	private void setScreenOn(boolean isOn)
	{
		if (isOn) 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected int getDimenPixels(int resId)
	{
		return getResources().getDimensionPixelSize(resId);
	}

	protected void showToast(String msg)
	{
		ToastHelper.show(msg, Toast.LENGTH_SHORT);
	}
	
	protected void showToastRes(int msg)
	{
		showToast(getString(msg));
	}
	
	public void stopHelper()
	{
		if(helper != null)
			helper.dismiss();
	}
	
	public void startHelper()
	{
		// Created once and reused for later calls.
		if(helper == null)
			helper = new LoadingDialog();
		helper.show(this);
	}
	
	protected void applyHelperState(boolean state) 
	{
		// Does nothing until startHelper has created the dialog.
		if(helper != null)
			helper.setCancelable(state);
	}
	
	protected void setVisibilityIfChanged(View view, int visibility)
	{
		if (view == null)
			return;
		
		// Skips setVisibility when the view is already in the requested state.
		if (view.getVisibility() != visibility)
			view.setVisibility(visibility);
	}
	
	// 注册车机横竖显示的 Receiver
	protected void registerOrientationReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.autonavi.cvc.da.code");
		// Stored in the field so that onDestroy can unregister it.
		orientationReceiver = new OrientationReceiver();
		registerReceiver(orientationReceiver, filter);
	}
	
	// 接收车机的横竖屏幕横竖显示开关广播
    private class OrientationReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if(!"com.autonavi.cvc.da.code".equals(action))
				return;
			
			if(!action.equals("com.autonavi.cvc.da.code"))
				return;
			
			// Broadcasts that arrive while paused are dropped; the next onResume sets orientation
			// from the connection state instead.
			if (paused)
				return;
			
			// A missing extra reads as 0, which matches neither branch, so nothing changes.
			int orient = intent.getIntExtra("code", 0);
			// 只针对车机连接情况
			if (orient == 1021) 
			{
				// One code switches to portrait and drops keep-screen-on; the other switches to
				// landscape and keeps the screen on.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setScreenOn(false);
			}
			else if (orient == 1020) 
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setScreenOn(true);
			}
		}
    }
}
