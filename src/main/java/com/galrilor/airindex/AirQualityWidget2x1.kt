/*
 * Widget provider whose updates call AppWidgetService.startWidget3x1 with the place id and widget
 * id.
 */
package com.galrilor.airindex

import android.content.Context

class AirQualityWidget2x1: AirAppWidget() {

    override fun updateWidget(context: Context, placeId: String, appWidgetId: Int) {
        AppWidgetService.startWidget3x1(context, placeId, appWidgetId)
    }
}
