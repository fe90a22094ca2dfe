/*
 * Widget provider whose updates call AppWidgetService.startWidgetMax2 with the place id and widget
 * id.
 */
package com.galrilor.airindex

import android.content.Context

class AirQualityWidget4x2: AirAppWidget() {

    override fun updateWidget(context: Context, placeId: String, appWidgetId: Int) {
        AppWidgetService.startWidgetMax2(context, placeId, appWidgetId)
    }
}
