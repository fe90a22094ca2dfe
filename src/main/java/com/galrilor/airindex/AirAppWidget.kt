package com.galrilor.airindex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import ads.LocationHelper
import app.util2.ViewUtils
import app.ads.AirWidgetSettings

/**
 * Base provider for every widget size. Subclasses supply updateWidget for their layout; location
 * and permission handling stays here.
 */
open class AirAppWidget : AppWidgetProvider() {

    //override
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        AirWidgetSettings.WidgetPrefsStore.clearWidgetPrefs(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * There may be multiple widgets active, so update all of them
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val app = App.getInstance()

        for (appWidgetId in appWidgetIds) {
            val prefsStore = AirWidgetSettings.WidgetPrefsStore
            // A widget with no stored place is skipped and left as it is.
            val placeId = prefsStore.loadWidgetName(context, appWidgetId, "CurrentCity") //地区id或city
            if (placeId==null) continue

            // Device widgets skip the permission and location checks, because their place does not
            // depend on where the phone is.
            if ("device" == prefsStore.loadType(context, appWidgetId)) {
                updateWidget(context, placeId, appWidgetId)
                continue
            }

            // An empty id, "NearestStation" or "CurrentCity" means the place follows the device
            // location, so permission and a recent fix are needed first.
            val update = TextUtils.isEmpty(placeId)
                    || "NearestStation"==placeId //是否更新位置
                    || "CurrentCity"==placeId
            if (update) {
                // If no permission, show hint
                if (!ViewUtils.isLocationPermitted(context)) {
                    showPermissionHint(context, appWidgetManager, appWidgetId)
                    continue
                }
            }

            // Cache location is good enough? Otherwise re-get current location.
            if (update && app.isLocationStale) {
                // get location updated again
                val locationHelper = LocationHelper.getInstance()
                // Each stale widget adds its own listener. The update runs once a fix arrives,
                // even if none is found.
                locationHelper.addCallback(PlaceLocationListener(
                        locationHelper, app, this, context, placeId, appWidgetId))
                locationHelper.requestLocation(app)

            } else {
                // During 10 mins, use last location and start pulling air data
                updateWidget(context, placeId, appWidgetId)
            }
        }
    }

    /**
     * Does nothing here; each size subclass overrides it to start its own update.
     */
    open fun updateWidget(context: Context, placeId: String, appWidgetId: Int) {

    }

    protected open fun showPermissionHint(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Add an intent that is started when the widget is clicked
        //start intent for AppSettings
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        // The widget id is the request code, so each widget keeps its own PendingIntent instead of
        // overwriting another's under FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Get the layout for the Air Quality App widget and attach an Intent to the button
        val views = RemoteViews(context.packageName, R.layout.app_widget_hint)
        views.setOnClickPendingIntent(R.id.appwidget_id, pendingIntent)
        views.setViewVisibility(R.id.appwidget_title_id, View.GONE)
        views.setTextViewText(R.id.appwidget_content_id, context.getText(R.string.AppWidget_NoPermission))

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    //Location Callback
    internal class PlaceLocationListener(private val locationHelper: LocationHelper,
                                         private val app: App,
                                         private val widget: AirAppWidget,
                                         private val context: Context,
                                         private val placeId: String,
                                         private val widgetId: Int): LocationHelper.LocationCallback {

        override fun onLocation(location: Location?) {
            // Removed first, so this listener handles only one fix.
            locationHelper.removeCallback(this);

            // A null fix keeps the previous location, but the widget is still updated with it.
            if (location!=null) app.lastLocation = location //Only save
            widget.updateWidget(context, placeId, widgetId)
        }
    }
}
