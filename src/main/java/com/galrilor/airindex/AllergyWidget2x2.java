package com.galrilor.airindex;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.galrilor.airindex.b.f;
import com.galrilor.airindex.b.h;

public class AllergyWidget2x2 extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        h.b("AllergyWidget2x2", String.format("AppWidget - onReceive(action = %s)", action));
        // Update broadcasts are handled here rather than by the superclass; missing extras or an
        // empty id array skip the update.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length != 0) {
                    // The manager is passed as null, so onUpdate must never use its
                    // appWidgetManager argument.
                    onUpdate(context, null, appWidgetIds);
                }
            }
        } else {
            // Other actions, including enable and disable, still use the superclass dispatch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        h.b("AirQualityWidget4x2", "AppWidget - onUpdate()");
        final FIApp app = FIApp.a();
        // Without a known location, look one up first and update the widgets once it arrives
        if (app.a == null) {
            new f(app, new f.a_2() {
                @Override
                public void a(Location location) {
                    // A null location leaves app.a unset and the widgets unchanged, so the next
                    // update looks again.
                    if (location != null) {
                        app.a = location;
                        AppWidgetService.a(context, appWidgetIds);
                    }

                }
            }).a();
        } else {
            AppWidgetService.a(context, appWidgetIds);
        }
    }

    @Override
    public void onDisabled(Context context) {

    }
}
