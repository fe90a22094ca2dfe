package widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.galrilor.airindex.AppWidgetService;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.AirQualityDetail;

import java.util.List;

/**
 * Redraws a widget for data that a service or worker has found: AppWidgetService draws the place
 * or device in the layout of the widget's size (1X1 = 1x1, 3X1 = 2x1, 3X3 = 2x2, MaxX1 = 4x1,
 * MaxX2 = 4x2); a failure shows its message in the hint layout.
 */
public class WidgetUpdater {
    private final Context context;
    private final AppWidgetManager appWidgetManager;

    public WidgetUpdater(Context context, AppWidgetManager appWidgetManager) {
        this.context = context;
        this.appWidgetManager = appWidgetManager;
    }

    public void showError(int widgetId, int messageResId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_hint);
        views.setViewVisibility(R.id.appwidget_title_id, View.GONE);
        views.setTextViewText(R.id.appwidget_content_id, context.getText(messageResId));
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    public void showError(List<Integer> widgetIds, int messageResId) {
        for (int widgetId : widgetIds) showError(widgetId, messageResId);
    }

    public void update1X1(int widgetId, AirQualityDetail report) {
        AppWidgetService.Companion.startWidget1x1(context, report.place.placeId, widgetId);
    }

    public void update3X1(int widgetId, AirQualityDetail report) {
        AppWidgetService.Companion.startWidget3x1(context, report.place.placeId, widgetId);
    }

    public void update3X3(int widgetId, AirQualityDetail report) {
        AppWidgetService.Companion.startWidget3x3(context, report.place.placeId, widgetId);
    }

    public void updateMaxX1(int widgetId, AirQualityDetail report) {
        AppWidgetService.Companion.startWidgetMax1(context, report.place.placeId, widgetId);
    }

    public void updateMaxX2(int widgetId, AirQualityDetail report) {
        AppWidgetService.Companion.startWidgetMax2(context, report.place.placeId, widgetId);
    }

    public void updateDevice1X1(DeviceBean device, int widgetId) {
        AppWidgetService.Companion.startWidget1x1(context, device.deviceId, widgetId);
    }

    public void updateDevice3X1(DeviceBean device, int widgetId) {
        AppWidgetService.Companion.startWidget3x1(context, device.deviceId, widgetId);
    }

    public void updateMonitor(DeviceBean device, int widgetId) {
        AppWidgetService.Companion.startMonitorWidget(context, device.deviceId, widgetId);
    }
}
