/*
 * Refreshes this provider's home-screen widgets. Update broadcasts that carry widget ids go to
 * onUpdate. onUpdate makes sure the app holds a last location, fetching one through LocationHelper
 * when none is stored. It then asks AppWidgetService to redraw each widget for its saved place.
 * Every other broadcast gets the base class's handling.
 */
package com.galrilor.airindex;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import ads.LocationHelper;
import app.ads.AirWidgetSettings;
import app.util2.Log2;

public class AllergyWidget2x2 extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log2.logVerbose("AllergyWidget2x2", String.format("AppWidget - onReceive(action = %s)", action));
        // Update broadcasts are handled here rather than by the base class. A missing extras
        // bundle, or an absent or empty id array, ends the call with no update.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length != 0) {
                    // The manager is passed as null, which onUpdate never reads.
                    onUpdate(context, null, appWidgetIds);
                }
            }
        } else {
            // Other actions go to AppWidgetProvider's own dispatch, which calls lifecycle hooks
            // such as onEnabled and onDisabled.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log2.logVerbose("AirQualityWidget4x2", "AppWidget - onUpdate()");
        final App app = App.getInstance();
        // Without a known location, look one up first and update the widgets once it arrives
        if (app.getLastLocation() == null) {
            final LocationHelper locationHelper = LocationHelper.getInstance();
            locationHelper.addCallback(new LocationHelper.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    // The callback unregisters itself on its first result, so each lookup triggers
                    // at most one update of these ids.
                    locationHelper.removeCallback(this);
                    // A null location leaves the app location unset and the widgets unchanged, so the next
                    // update looks again.
                    if (location != null) {
                        app.setLastLocation(location);
                        updateWidgets(context, appWidgetIds);
                    }

                }
            });
            // Registering the callback before requesting means the result of this request reaches
            // it.
            locationHelper.requestLocation(app);
        } else {
            updateWidgets(context, appWidgetIds);
        }
    }

    // The 2x2 update of AppWidgetService, for the place each widget was set up with
    private static void updateWidgets(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            String placeId = AirWidgetSettings.loadWidgetName(context, appWidgetId, "CurrentCity");
            AppWidgetService.Companion.startWidget3x3(context, placeId, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {

    }
}
