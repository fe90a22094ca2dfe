package com.galrilor.airindex.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galrilor.airindex.AppWidgetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the home screen that places widgets and runs the update service they start. */
final class Widgets {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget of the provider, as the launcher does, with the provider's info. */
    int place(Class<? extends AppWidgetProvider> provider, int initialLayout) {
        int id = manager.createWidget(provider, initialLayout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        manager.putWidgetInfo(id, info);
        return id;
    }

    /** Runs the next AppWidgetService start the app asked for, to its end. */
    void runUpdateService() {
        Intent intent = shadowOf(app).getNextStartedService();
        AppWidgetService service = Robolectric.buildService(AppWidgetService.class, intent)
                .create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    String text(int widgetId, int viewId) {
        View view = manager.getViewFor(widgetId).findViewById(viewId);
        return ((TextView) view).getText().toString();
    }
}
