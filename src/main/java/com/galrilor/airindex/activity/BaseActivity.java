/*
 * Shared activity base that switches orientation and screen-on behaviour between phone use and a
 * connected car, and owns one loading dialog that is created on first use. Car state is read from
 * DAStatus in onCreate and in every onResume. It can also arrive as a broadcast once a subclass
 * calls registerCarReceiver, but the broadcast is ignored while the paused flag set by onPause is
 * true. onDestroy dismisses the dialog, unregisters the receiver if one was registered, and clears
 * the keep-screen-on flag.
 */
package com.galrilor.airindex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.autonavi.cvc.hud.apps.DAStatus;
import com.galrilor.airindex.App;
import com.galrilor.airindex.basics.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * Lets the first onResume skip the orientation call, since onCreate has already forced
	 * landscape when a car is connected.
	 */
	private boolean firstResume = true;
	private boolean paused;
	private LoadingDialog loadingDialog;
	private ActionReceiver actionReceiver;

	/**
	 * 若是车机，并且不想要竖屏时 进行的 设置
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Requested before super.onCreate so the activity starts in landscape rather than rotating
		// after it is created.
		if (isCarConnected())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 1、 若是车机，强制横屏
	 * 2、若是车机，不自动灭屏
	 * 3、若手机，修改屏模式时，重设一次屏模式；
	 * */
	@Override
	protected void onResume()
	{
		paused = false;
		boolean carMode = isCarConnected();
		if (firstResume)
			firstResume = false;
		else
		{
			// On later resumes the orientation follows the current connection: portrait on the
			// phone, landscape in the car.
			int mode = !carMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(mode);
		}
		setKeepScreenOn(carMode);// 1、若是车机，不自动灭屏
		super.onResume();
	}

	/**
	 * 为了拦截 车机发过来的消息
	 * */
	@Override
	protected void onPause()
	{
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		dismissLoading();
		if (actionReceiver != null)
			unregisterReceiver(actionReceiver);
		if (loadingDialog != null)
		{
			loadingDialog.destroy();
		}
		setKeepScreenOn(false);// 1、在Activity销毁时，就要设置（取消）屏幕常亮
		super.onDestroy();
	}

	public View getCustomView()
	{
		return null;
	}
	
	protected int getOrientationSetting()
	{
		return App.getInstance().getThemeMode();
	}
	
	public boolean isCarConnected()
	{
		DAStatus status = DAStatus.getInstance();
		// Only a connection status of exactly 1 counts as connected.
		return status.getCarConnection() == 1;
	}
	
	private void setKeepScreenOn(boolean screenOn)
	{
		if (screenOn)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			// The mask covers both flags, so this one call clears FLAG_KEEP_SCREEN_ON and sets
			// FLAG_ALLOW_LOCK_WHILE_SCREEN_ON.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

    protected int getPixelSize(int paramInt)
	{
		return getResources().getDimensionPixelSize(paramInt);
	}
	
	public void dismissLoading() 
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}

	/**
	 * 显示加载提示框
	 * @see #dismissLoading()
	 * */
	public void showLoading()
	{
		// One dialog is reused across calls and is created on the first show.
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog();
		loadingDialog.show(this);
	}
	
	public void showLoadingWithKeyListener(boolean cancellable, DialogInterface.OnKeyListener keyListener)
	{
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog();
		loadingDialog.show(this);
		loadingDialog.setOnKeyListener(cancellable, keyListener);
	}

	protected void setViewVisibility(View v, int visibility)
	{
		if (v != null && v.getVisibility() != visibility)
			v.setVisibility(visibility);
	}
	
	/**
	 * 接收车机发过来的准备信息
	 * */
	protected void registerCarReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.autonavi.cvc.da.code");
		actionReceiver = new ActionReceiver();
		// The receiver is kept in a field so onDestroy can unregister it.
		registerReceiver(actionReceiver, filter);
	}
	public void handleCarCode(Intent intent)
	{
		if (paused)
			return;
		// A missing code extra reads as 0 and, like every code other than 1021 and 1020, changes
		// nothing.
		int code = intent.getIntExtra("code", 0);
		if (code == 1021)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setKeepScreenOn(false);
		}
		else if (code == 1020)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setKeepScreenOn(true);
		}
	}
	
	private class ActionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.autonavi.cvc.da.code".equals(intent.getAction()))
				handleCarCode(intent);
		}
	}
	
	/**
	 * 为可变形的Drawable 设置颜色主题
	 * @param drawable 原图
	 * @param attr 主题属性是哪个 {@link android.R.attr}.
	 * */
	public void tintDrawable(Drawable drawable, int attr)
	{
		final int color = getThemeColor(attr);
		// getThemeColor returns 0 when the attribute gives no color or gives fully transparent,
		// and in that case the drawable is left untinted.
		if (color == 0) 
			return;
		// 上一个层的透明度 区域 和 当前层的颜色 混合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			drawable.setTint(color);
		else
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
	}
	
	/**
	 * 获取 颜色主题中的 颜色 
	 * @param attr 主题属性是哪个 {@link android.R.attr}.
	 * */
	public int getThemeColor(int attr)
	{
		TypedArray array = obtainStyledAttributes(new int[]{ attr });
		int color = array.getColor(0, 0);
		// The TypedArray is recycled as soon as its single value has been read.
		array.recycle();
		return color;
	}
}
