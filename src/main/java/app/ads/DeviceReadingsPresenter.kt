/*
 * Loads a device's reading history for a view, either hourly readings over the last 30 days or
 * daily readings reaching back 35 months, and hands them to a ReadingsView as a flat list or
 * grouped by month. Each request first checks an in-memory list of earlier results. On a miss, the
 * presenter builds a ChartRequestBean and starts a sync on its DeviceDetail. The DeviceDetail
 * later calls onSynced, which shows the history and caches it. Either constructor registers the
 * presenter as that DeviceDetail's listener, and both request methods reuse one shared Calendar.
 */
package app.ads

import android.text.TextUtils
import app.api.BravoTiaApiClient
import app.appliance.DeviceDetail
import app.appliance.DeviceRegistry
import androidx.collection.ArrayMap
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.bean.AirLevelPalette
import com.galrilor.airindex.bean.ChartRequestBean
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.bean.LevelDescription
import com.galrilor.airindex.bean.ReadingBean
import com.galrilor.airindex.bean.TrendBean
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.GregorianCalendar

class DeviceReadingsPresenter : DeviceDetail.DeviceListener {
    /**
     * Earlier non-empty sync results, searched by kind and interval; entries are only ever added,
     * so when several match, the earliest one added is the one returned.
     */
    private val groups = ArrayList<TrendBean>()
    private var comparator: NewestFirstComparator? = NewestFirstComparator()
    private val view: ReadingsView
    private val app: App?
    private val config: AirLevelPalette?
    private val calendar: Calendar
    private val monitor: DeviceDetail?

    constructor(deviceId: String, view: ReadingsView) {
        this.view = view
        app = App.getInstance()
        config = app!!.getSelectedBrand()
        BravoTiaApiClient.getInstance(app)
        calendar = GregorianCalendar.getInstance(ViewUtils.locale)
        monitor = DeviceRegistry.getInstance(app).findByKey(deviceId)
        monitor!!.addListener(this)
    }

    /**
     * Returns the first cached result whose kind matches and whose interval is "daily" when daily
     * is true, otherwise "hourly"; a null kind or an empty cache gives null.
     */
    private fun findCachedGroup(kind: String?, daily: Boolean): TrendBean? {
        if (ViewUtils.isEmpty(groups) || kind == null) return null
        for (item in groups) {
            if (kind != item.kind) continue
            if (daily) {
                if ("daily" == item.interval) return item
            } else {
                if ("hourly" == item.interval) return item
            }
        }
        return null
    }

    /**
     * Buckets readings by the year and month of their time, then sorts each bucket newest first; a
     * reading in month three lands under its year followed by "-03", since %tm pads the month to
     * two digits. Null input gives null.
     */
    private fun groupByMonth(data: TrendBean?): ArrayMap<String, ArrayList<LevelDescription>>? {
        if (data == null) return null
        if (comparator == null) {
            comparator = NewestFirstComparator()
        }
        val grouped = ArrayMap<String, ArrayList<LevelDescription>>()
        for (key in data.data) {
            val monthKey = String.format("%tY-%tm", key.time, key.time)
            var item = grouped[monthKey]
            if (item == null) {
                item = ArrayList()
                grouped[monthKey] = item
            }
            item!!.add(key)
        }
        // sort each pieces
        for (item in grouped.entries) {
            Collections.sort(item.value, comparator)
        }
        return grouped
    }

    /**
     * Only non-empty results are cached, so a null or empty sync result lets the next request sync
     * again instead of hitting the cache.
     */
    private fun cacheGroup(data: TrendBean?) {
        if (data == null) return
        if (!ViewUtils.isEmpty(data.data)) {
            groups.add(data)
        }
    }

    /**
     * Callbacks for any other device key are ignored; a "daily" request is shown grouped by month,
     * anything else as a flat list, and the history is then cached for later requests.
     */
    override fun onSynced(bean: DeviceDetail, key: ChartRequestBean) {
        if (!TextUtils.equals(bean.deviceKey, monitor!!.deviceKey)) return
        if ("daily" == key.interval) {
            val data = groupByMonth(monitor.history)
            view.showGroupedReadings(data, getOptions(key.type, key.kind))
        } else {
            val data = monitor.history
            if (data == null) {
                view.showReadings(null, getOptions(key.type, key.kind))
            } else {
                view.showReadings(data.data, getOptions(key.type, key.kind))
            }
        }
        cacheGroup(monitor.history)
    }

    /**
     * For this device, this callback is shown to the user as the view's error state.
     */
    override fun onLoaded(bean: DeviceDetail) {
        if (!TextUtils.equals(bean.deviceKey, monitor!!.deviceKey)) return
        view.showError()
    }

    val updatedBean: DeviceDetail?
        get() = monitor

    /**
     * Label set for a reading: type "index" always uses the "aqi" labels, any other type uses the
     * kind; returns null when no brand palette was selected at construction.
     */
    fun getOptions(type: String, kind: String?): ArrayList<String>? {
        if (null == config) return null
        val key = if ("index" == type) "aqi" else kind
        return config.getLabels(key)
    }

    /**
     * Serves hourly readings from a non-empty cache entry for the kind; otherwise it starts a
     * sync, and the result arrives later through onSynced.
     */
    fun requestHistory(bean: ReadingBean?) {
        if (bean == null) return
        // check cache
        val cache: TrendBean? = findCachedGroup(bean.kind, false)
        if (cache != null) {
            if (!ViewUtils.isEmpty(cache.data)) {
                view.showReadings(cache.data, getOptions(bean.type, bean.kind))
                return
            }
        }
        // hourly readings of the last 30 days
        val after = System.currentTimeMillis() - 30L * 24 * 3600000L
        calendar.timeInMillis = after
        val since = String.format("%tF %tH:00:00", calendar, calendar)
        val key = ChartRequestBean.createHourlyReadingRequest(bean, since)
        monitor!!.startSync(key)
    }

    /**
     * Daily counterpart of requestHistory; grouped only affects how a cache hit is shown, while
     * after a sync onSynced picks the layout from the request's interval.
     */
    fun requestReadings(bean: ReadingBean?, grouped: Boolean) {
        if (bean == null) return
        // check cache
        val cache: TrendBean? = findCachedGroup(bean.kind, true)
        if (cache != null) {
            if (!ViewUtils.isEmpty(cache.data)) {
                if (grouped) {
                    val data = groupByMonth(cache)
                    view.showGroupedReadings(data, getOptions(bean.type, bean.kind))
                } else {
                    view.showReadings(cache.data, getOptions(bean.type, bean.kind))
                }
                return
            }
        }
        // daily readings from the first day of the month 35 months back
        calendar.timeInMillis = System.currentTimeMillis()
        // The calendar is lenient by default, so a negative month rolls back years: month index 4
        // minus 35 is -31, resolved as index 5 three years earlier, and day 1 then starts that
        // month.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 35)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val after = String.format("%tF 00:00:00", calendar)
        val key = ChartRequestBean.createReadingRequest(bean, after)
        monitor!!.startSync(key)
    }

    /**
     * showReadings and showGroupedReadings may receive null data or null options.
     */
    interface ReadingsView {
        fun showReadings(data: ArrayList<LevelDescription>?, options: ArrayList<String>?)
        fun showError()
        fun showGroupedReadings(
            data: ArrayMap<String, ArrayList<LevelDescription>>?,
            options: ArrayList<String>?,
        )
    }

    /**
     * Same setup as the id constructor, but the device comes from findOrAdd with the bean rather
     * than findByKey with an id.
     */
    constructor(bean: DeviceBean, view: ReadingsView) {
        this.view = view
        app = App.getInstance()
        config = app!!.getSelectedBrand()
        BravoTiaApiClient.getInstance(app)
        calendar = GregorianCalendar.getInstance(ViewUtils.locale)
        monitor = DeviceRegistry.getInstance(app).findOrAdd(bean)
        monitor!!.addListener(this)
    }

    /**
     * Orders by time, newest first.
     */
    private inner class NewestFirstComparator : Comparator<LevelDescription> {
        override fun compare(o1: LevelDescription, o2: LevelDescription): Int {
            return o2.time.compareTo(o1.time)
        }
    }
}
