/*
 * Widget provider whose updates call AppWidgetService.startWidgetMax1 with the place id and widget
 * id.
 */
package com.galrilor.airindex

import android.content.Context

class AirQualityWidget4x1: AirAppWidget() {

    override fun updateWidget(context: Context, placeId: String, appWidgetId: Int) {
        AppWidgetService.startWidgetMax1(context, placeId, appWidgetId)
    }
}
