/*
 * Holds the display data for one bulletin card. It can be filled in two ways. The JSONObject
 * constructor picks the kind from the "style" field. Alternatively, the no-arg constructor
 * followed by updateFrom builds an advice card from a health-advice object and optional weather.
 * Color strings go through Color.parseColor, and icon names are resolved to drawable ids through
 * the app's Resources.
 */
package com.galrilor.airindex.bean

import android.content.res.Resources
import android.graphics.Color
import ads.DisplayUtils
import ads.DrawableLookup
import app.util2.ViewUtils
import com.galrilor.airindex.App
import org.json.JSONObject

class BulletinBean : ItemBean {

    @JvmField
    var text: String? = null
    @JvmField
    var secondText: String? = null
    @JvmField
    var thirdText: String? = null
    @JvmField
    var iconAddress: String? = null
    @JvmField
    var actionAddress: String? = null

    @JvmField
    var iconRes: Int = 0
    var labelRes: Int = 0
        private set

    @JvmField
    var color: Int = 0

    @JvmField
    var weatherType: String? = null

    @JvmField
    var weatherText: String? = null

    constructor() {
        kind = KIND_READING
    }

    /**
     * Sets the kind to advice even when both arguments are null. Fields are only written for an
     * argument that is non-null, so values from earlier calls stay in place.
     */
    fun updateFrom(jObject: JSONObject?, weather: WeatherBean?) {
        kind = KIND_BULLETIN_ADVICE
        val resource: Resources = App.getInstance().resources
        jObject?.also {
            iconAddress = ViewUtils.optStringOrNull(it, "icon_address")
            iconRes = DrawableLookup.getDrawableId(resource, ViewUtils.optStringOrNull(it, "icon"))

            // 颜色
            ViewUtils.optStringOrNull(it, "color")?.also { color ->
                this.color = Color.parseColor(color)
            }

            // Unlike the constructor's null-default reads, optString without a default yields an
            // empty string when the key is absent.
            text = it.optString("title")
            secondText = it.optString("description")

            val action = it.optJSONObject("action")
            val type = action?.optString("type")
            if (action != null) actionAddress = action.optString("address")
        }
        weather?.also {
            weatherType = it.icon
            // labelRes is the drawable id for the weather icon name. weatherText is formatted with
            // the same Resources.
            labelRes = DisplayUtils.weatherIconId(resource, weatherType)
            weatherText = it.getTemperature(resource)
        }
    }

    constructor(jObject: JSONObject) {
        // Only "icon" and "advice" are recognised. Any other value, including a missing style,
        // becomes a reading card. The advice branch sets no text at all.
        style = jObject.optString("style", null)
        if ("icon" == style) {
            kind = KIND_BULLETIN_CAMPAIGN
            iconAddress = jObject.optString("icon_address", null)
            campaignId = jObject.optString("campaign_id", null)
            jObject.optJSONObject("action")?.also {
                actionAddress = it.optString("address", null)
            }
            text = jObject.optString("text", null)
            secondText = jObject.optString("text2", null)
            thirdText = jObject.optString("text3", null)
        } else if ("advice" == style) {
            kind = KIND_BULLETIN_ADVICE
        } else {
            kind = KIND_READING
            text = jObject.optString("text", null)
            secondText = jObject.optString("text2", null)
            thirdText = jObject.optString("text3", null)
        }


        // 颜色
        ViewUtils.optStringOrNull(jObject, "color")?.also {
            // Color.parseColor throws IllegalArgumentException for an unrecognised color string,
            // and that exception leaves this constructor.
            this.color = Color.parseColor(it)
        }
    }


    /**
     * Only set for the "icon" style. It stays null for every other card.
     */
    var campaignId: String? = null
        private set
    private var style: String? = null

    companion object

}
