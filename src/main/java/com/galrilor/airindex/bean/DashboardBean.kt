/*
 * Builds the dashboard model from one server result. The constructor parses "latest" first, then
 * bulletins, place, forecast charts and hourly/daily weather, in that order. The order matters
 * because advice bulletins read latest.weather. A JSONException from any getJSONObject stops the
 * remaining steps after printing the trace. Fields parsed so far stay filled and the rest stay
 * null. A null result gives a bean with only kind and code set.
 */
package com.galrilor.airindex.bean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DashboardBean : ItemBean {

    @JvmField
    var place: PlaceBean? = null
    // bulletins
    @JvmField
    var bulletins: ArrayList<BulletinBean>? = null
    @JvmField
    var recentReadings: ArrayList<ReadingBean>? = null

    //readings
    @JvmField
    var readings: ArrayList<ReadingBean>? = null

    // Pollens
    @JvmField
    var pollen: ChartData? = null

    // Air Index
    @JvmField
    var airIndex: ChartData? = null

    // hourly
    private var hourlyForecasts: ArrayList<WeatherBean>? = null

    //daily
    @JvmField
    var dailyForecasts: ArrayList<WeatherBean>? = null

    @JvmField
    var latest: LatestBean? = null
    /**
     * Records whether the result came from a cache. It can only be set through the constructor.
     */
    var fromCache = false
        private set

    constructor() {
        kind = KIND_DEVICE
        code = CODE_DASHBOARD
    }

    /**
     * Chains to the no-arg constructor so kind and code are set even when jResult is null.
     */
    constructor(jResult: JSONObject?, fromCache: Boolean) : this() {
        this.fromCache = fromCache
        jResult ?: return
        try {
            // latest
            val jObjLatest = jResult.getJSONObject("latest")
            latest = LatestBean(jObjLatest)
            // The !! cannot fail here because latest was assigned on the line above.
            splitReadings(latest!!)

            // Bulletins
            val jArrsBulletins = jObjLatest.optJSONArray("bulletins")
            parseBulletins(jArrsBulletins, jResult)

            // Place (Location)
            parsePlace(jResult.getJSONObject("place"))
            // forecast
            val jArrsForecast = jResult.optJSONArray("forecast")
            // Reached only when "place" exists, because getJSONObject above throws otherwise.
            parseForecast(jArrsForecast)
            // Weather forecast
            parseWeatherForecast(jResult.optJSONObject("weather_forecast"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // 跳过第 0 个读数；少于 5 个时其余全部放入 readings，否则按 isAllergy 分到 recentReadings 和 readings，每组最多 3 个
    private fun splitReadings(bean: LatestBean) {
        // Example: six readings where indexes 2, 4 and 5 are allergy readings give recentReadings
        // [2,4,5] and readings [1,3]. Eight non-allergy readings give readings [1,2,3]. With fewer
        // than two readings, both lists stay null.
        val readings = bean.readings ?: return
        val size = readings.size
        if (size < 2) {
            return
        }

        if (size >= 5) {
            for (i in 1 until size) {
                val reading = readings[i]
                if (reading.isAllergy()) {
                    // Lists are created lazily, so a group with no matching reading stays null
                    // rather than empty.
                    if (this.recentReadings == null) {
                        this.recentReadings = arrayListOf()
                    }
                    // 最多保留 3 个
                    this.recentReadings!!.run {
                        if (this.size < 3) {
                            add(reading)
                        }
                    }
                } else {
                    if (this.readings == null) {
                        this.readings = arrayListOf()
                    }
                    this.readings!!.run {
                        if (this.size < 3) {
                            add(reading)
                        }
                    }
                }
            }
        } else {
            // With 2 to 4 readings, the allergy flag is ignored and recentReadings stays null. For
            // example, 4 readings put indexes 1, 2 and 3 here.
            this.readings = arrayListOf()
            for (i in 1 until size) {
                val reading = readings[i]
                this.readings!!.add(reading)
            }
        }
    }

    private fun parseBulletins(jArrsBulletins: JSONArray?, jResult: JSONObject) {
        jArrsBulletins ?: return
        val count = jArrsBulletins.length()
        // An empty array leaves bulletins null instead of an empty list.
        if (count != 0) {
            bulletins = ArrayList()
            for (i in 0 until count) {
                val jObject = jArrsBulletins.getJSONObject(i)
                val style = jObject.optString("style")
                if ("weather" == style) {
                    // 忽略天气
                } else if ("advice" == style) {
                    // 解析 health_advice 单条
                    val jArrsAdvice = jResult.optJSONArray("health_advice")
                    if (jArrsAdvice != null && jArrsAdvice.length() > 0) {
                        val bulletin = BulletinBean()
                        val jObjAdvice = jArrsAdvice.getJSONObject(0)
                        // latest is non-null here because the constructor assigns it before
                        // calling this method.
                        bulletin.updateFrom(jObjAdvice, latest!!.weather)
                        this.bulletins!!.add(bulletin)
                    }
                } else {
                    // display bulletins
                    this.bulletins!!.add(BulletinBean(jObject))
                }
            }
        }
    }

    private fun parseForecast(jArrsForecast: JSONArray?) {
        jArrsForecast ?: return
        val count = jArrsForecast.length()
        if (count == 0) {
            return
        }
        for (i in 0 until count) {
            val jObject = jArrsForecast.getJSONObject(i)
            val bean = ChartData(jObject)
            // Pollen is matched by kind and the air index by type. A later matching entry
            // overwrites an earlier one, and a pollen entry is never also taken as the index.
            if ("pollen" == bean.kind) {
                pollen = bean
            } else if ("index" == bean.type) {
                airIndex = bean
            }
        }
    }

    private fun parsePlace(jObjPlace: JSONObject?) {
        jObjPlace ?: return
        place = PlaceBean(jObjPlace)
    }

    private fun parseWeatherForecast(jObjWeatherForecast: JSONObject?) {
        jObjWeatherForecast ?: return
        val jArrsHourly = jObjWeatherForecast.optJSONArray("hourly")
        val jArrsDaily = jObjWeatherForecast.optJSONArray("daily")
        // Hourly and daily arrays are handled independently. A missing or empty array leaves its
        // list null.
        if (jArrsHourly != null) {
            val count = jArrsHourly.length()
            if (count > 0) {
                this.hourlyForecasts = ArrayList()
                for (i in 0 until count) {
                    val jObject = jArrsHourly.getJSONObject(i)
                    this.hourlyForecasts!!.add(WeatherBean(jObject))
                }
            }
        }
        if (jArrsDaily != null) {
            val count = jArrsDaily.length()
            if (count > 0) {
                this.dailyForecasts = ArrayList()
                for (i in 0 until count) {
                    val jObject = jArrsDaily.getJSONObject(i)
                    this.dailyForecasts!!.add(WeatherBean(jObject))
                }
            }
        }
    }


}
