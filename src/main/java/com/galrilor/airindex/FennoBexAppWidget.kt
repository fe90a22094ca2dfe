package com.galrilor.airindex

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class FennoBexAppWidget : AppWidgetProvider() {


    /**
     * Each widget id is updated on its own, and an empty array does nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            FennoBexAppWidgetService.start(context, appWidgetId)
        }
    }

}
