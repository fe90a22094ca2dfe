package com.galrilor.airindex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.RemoteViews

class AirQualityWidget1x1: AirAppWidget() {

    //override
    override fun updateWidget(context: Context, placeId: String, appWidgetId: Int) {
        // Only the data update differs by size; the location checks run in the base class.
        AppWidgetService.startWidget1x1(context, placeId, appWidgetId)
    }

    override fun showPermissionHint(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // API 21 and later show an icon hint, and older ones fall back to the base text hint.
        if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            // Construct an Intent object
            // start intent for AppSettings
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            // Request code is the widget id, so hints for different widgets don't replace each
            // other's intent.
            val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Get the layout for the Air Quality App widget and attach an Intent to the button
            // Set view to 1x1 widget
            val views = RemoteViews(context.packageName, R.layout.app_widget_hint)
            // Arguments are start, top, end, bottom, so only the top slot gets the icon. 0 leaves
            // a slot empty.
            views.setTextViewCompoundDrawablesRelative(R.id.appwidget_content_id, 0, R.drawable.ic_location_disabled, 0, 0)
            views.setOnClickPendingIntent(R.id.appwidget_id, pendingIntent)

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } else super.showPermissionHint(context, appWidgetManager, appWidgetId)
    }
}
