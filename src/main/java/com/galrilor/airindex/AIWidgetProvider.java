/*
 * Draws a home-screen widget that shows one image and opens AIMainActivity on tap. Every broadcast
 * except widget-deleted and widget-disabled redraws all instances of this provider. The image
 * comes from the file path in SettingsStore, with a bundled drawable as fallback. onUpdate does
 * not draw; it hands the work to FIService.startWidgetUpdate. Because super.onReceive runs after
 * the redraw, the lifecycle callbacks below fire only after the widget has been drawn.
 */
package com.galrilor.airindex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.SettingsStore;

import java.io.File;

// 空气指数主页小部件
public class AIWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// The action may be null; TextUtils.equals accepts null, so a null action still leads to a
		// redraw.
		Logger.debug("AIWidgetProvider", String.format("onReceive(action = %s)", action));
		// 如果不是删除和禁用小部件, 则更新Widget
		if (!TextUtils.equals(action, AppWidgetManager.ACTION_APPWIDGET_DELETED)
				&& !TextUtils.equals(action, AppWidgetManager.ACTION_APPWIDGET_DISABLED)) 
		{
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, AIWidgetProvider.class);
			// Every placed instance of this provider is fetched, not only the ids carried by the
			// intent; with none placed the array is empty.
			int[] widgetIds = widgetManager.getAppWidgetIds(componentName);
			// 更新小部件
			updateWidgets(context, widgetManager, widgetIds);
		}
		// AppWidgetProvider dispatches from here to onUpdate, onDeleted, onEnabled or onDisabled
		// according to the action.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Logger.info("AIWidgetProvider" , "onUpdate()");
		// 交给 FIService 更新
		FIService.startWidgetUpdate(context.getApplicationContext());
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		Logger.info("AIWidgetProvider" , "onDeleted()");
		super.onDeleted(context, appWidgetIds);
	}

	// 第一个小部件添加时调用
	@Override
	public void onEnabled(Context context) 
	{
		Logger.info("AIWidgetProvider" , "onEnabled()");
	}
	
	//	当小部件界面从最后一个实例从广播接收器中删除的时候，该方法将被调用
	@Override
	public void onDisabled(Context context) 
	{
		Logger.info("AIWidgetProvider" , "onDisabled()");
	}

	// 更新小部件
	private void updateWidgets(Context context, AppWidgetManager widgetManager, int[] widgetIds) 
	{
		// May be null or empty, or point to a file that no longer exists; the check below covers
		// all three cases.
		String path = SettingsStore.getWidgetImagePath();
        RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.air_widget);
        // 添加点击启动 Activity
        Intent intent = new Intent(context, AIMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Request code 0 is used on every redraw, so each instance gets the same tap intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.airWidget_imgView_id, pendingIntent);
        
        Bitmap bitmap = null;
		// Example: an empty path, or a path whose file was deleted, shows the bundled widget_bg
		// drawable instead.
		if (!TextUtils.isEmpty(path) && new File(path).exists())
        {
        	bitmap = BitmapFactory.decodeFile(path);
        }
        else
        {
        	Resources res = context.getResources();
        	bitmap = BitmapFactory.decodeResource(res, R.drawable.widget_bg);
        }
        
        // 设置背景图片
        views.setImageViewBitmap(R.id.airWidget_imgView_id, bitmap);
        // 更新widget
        widgetManager.updateAppWidget(widgetIds, views);
	}
}
