/*
 * Holds one bulletin, built from a JSON object or from a Parcel, and classifies it by
 * bulletinType: 10 for plain text, 11 for advice, 12 for an icon bulletin. updateFromJson turns an
 * instance into an advice bulletin and fills its icon, action and weather fields using app
 * resources. writeToParcel and the Parcel constructor form a pair that must keep the same field
 * order.
 */
package com.galrilor.airindex.bean

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.galrilor.airindex.App
import kotlin.jvm.JvmField
import org.json.JSONObject
import util.JsonHelper
import helper.IconHelper
import helper.WeatherHelper

class DashboardBulletin : BaseBulletin, Parcelable {
    private var style: String? = null
    var campaignId: String? = null
        private set
    /**
     * 0 is the transparent color and stays so when no color key is given.
     */
    @JvmField
    var color: Int = 0
    @JvmField
    var text: String? = null
    @JvmField
    var text2: String? = null
    @JvmField
    var text3: String? = null
    @JvmField
    var actionAddress: String? = null
    private var actionType: String? = null
    @JvmField
    var iconResId: Int = 0
    @JvmField
    var iconAddress: String? = null
    /**
     * Only updateFromJson sets this, by looking up the weather code.
     */
    var weatherIconResId: Int = 0
        private set
    @JvmField
    var weatherCode: String? = null
    @JvmField
    var weatherDescription: String? = null


    constructor() : super() {
        // 10 is the plain text type, the same value the JSON constructor uses for an unknown or
        // missing style.
        bulletinType = 10
    }

    /**
     * Reads must follow the exact order of writeToParcel. bulletinType is read last, replacing the
     * 10 set by the no-arg constructor.
     */
    constructor(parcel: Parcel) : this() {
        style = parcel.readString()
        campaignId = parcel.readString()
        color = parcel.readInt()
        text = parcel.readString()
        text2 = parcel.readString()
        text3 = parcel.readString()
        actionAddress = parcel.readString()
        actionType = parcel.readString()
        iconResId = parcel.readInt()
        iconAddress = parcel.readString()
        weatherIconResId = parcel.readInt()
        weatherCode = parcel.readString()
        weatherDescription = parcel.readString()
        bulletinType = parcel.readInt()
    }

    constructor(json: JSONObject) : super() {
        // An "icon" style gives type 12 with icon, campaign, action address and texts; "advice"
        // gives 11 and reads only the color; anything else, including a missing style, gives 10
        // with the three texts.
        style = json.optString("style", null)
        if ("icon" == style) {
            bulletinType = 12
            iconAddress = json.optString("icon_address", null)
            campaignId = json.optString("campaign_id", null)

            val actionObject = json.optJSONObject("action")
            if (actionObject != null) {
                actionAddress = actionObject.optString("address", null)
            }
            text = json.optString("text", null)
            text2 = json.optString("text2", null)
            text3 = json.optString("text3", null)
        } else if ("advice" == style) {
            bulletinType = 11
        } else {
            bulletinType = 10
            text = json.optString("text", null)
            text2 = json.optString("text2", null)
            text3 = json.optString("text3", null)
        }
        val colorStr = JsonHelper.optString(json, "color")
        if (colorStr != null) {
            // Color.parseColor turns "#FF0000" into 0xFFFF0000 and throws IllegalArgumentException
            // on an unknown format, which aborts the constructor.
            color = Color.parseColor(colorStr)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later read shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(style)
        parcel.writeString(campaignId)
        parcel.writeInt(color)
        parcel.writeString(text)
        parcel.writeString(text2)
        parcel.writeString(text3)
        parcel.writeString(actionAddress)
        parcel.writeString(actionType)
        parcel.writeInt(iconResId)
        parcel.writeString(iconAddress)
        parcel.writeInt(weatherIconResId)
        parcel.writeString(weatherCode)
        parcel.writeString(weatherDescription)
        parcel.writeInt(bulletinType)
    }

    fun updateFromJson(json: JSONObject?, weather: WeatherBean?) {
        // Forces the advice type whatever the bulletin was before; a null json or weather leaves
        // the matching fields unchanged.
        this.bulletinType = 11
        val context = App.getInstance()
        val res = context.resources
        if (json != null) {
            this.iconAddress = JsonHelper.optString(json, "icon_address")
            this.iconResId = IconHelper.getIconResId(res, JsonHelper.optString(json, "icon"))
            val colorStr = JsonHelper.optString(json, "color")
            if (colorStr != null) {
                this.color = Color.parseColor(colorStr)
            }
            // optString without a fallback yields an empty string for a missing key, so text,
            // text2 and the action fields become "" rather than null.
            this.text = json.optString("title")
            this.text2 = json.optString("description")
            val actionObj = json.optJSONObject("action")
            if (actionObj != null) {
                actionType = actionObj.optString("type")
                actionAddress = actionObj.optString("address")
            }
        }
        if (weather != null) {
            this.weatherCode = weather.code
            this.weatherIconResId = WeatherHelper.getIconResId(res, this.weatherCode)
            this.weatherDescription = weather.getDescription(res)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DashboardBulletin> = object : Parcelable.Creator<DashboardBulletin> {
            override fun createFromParcel(`in`: Parcel): DashboardBulletin {
                return DashboardBulletin(`in`)
            }

            override fun newArray(size: Int): Array<DashboardBulletin?> {
                return arrayOfNulls(size)
            }
        }
    }
}
