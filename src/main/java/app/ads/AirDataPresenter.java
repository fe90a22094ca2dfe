/*
 * Loads a place's air report, its reading history and its weather on background AsyncTasks, keeps
 * the results in fields, and pushes them to a View2 callback on the main thread. Loading a place
 * first fills the level palette if it is missing, then picks which readings to request, fetches
 * the report, caches any history embedded in it and then always starts a weather load for the same
 * id. History requests look in the in-memory chart list before going to the network. reset()
 * cancels running tasks and drops the view, app and repository, so the load methods must not be
 * called after it.
 */
package app.ads;

import android.os.AsyncTask;

import app.api.BravoTiaApiClient;
import app.api.HistoryResponse2;
import app.api.PlacesResponse;
import app.api.WeatherResponse;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.AirLevelPalette;
import com.galrilor.airindex.bean.AirReport;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.StandardConfig;
import com.galrilor.airindex.bean.TrendBean;
import com.galrilor.airindex.bean.WeatherBean;

import app.util2.ViewUtils;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;

public class AirDataPresenter {

    private BravoTiaApiClient dataRepository;
    private App app;

    private PlaceLoadTask placeTask;
    private WeatherLoadTask weatherTask;
    /**
     * The selected level palette. Null means not loaded yet, in which case PlaceLoadTask fetches
     * the standards and fills it in the background.
     */
    private AirLevelPalette readingCache;
    private HistoryLoadTask historyTask;
    private AirReport place;
    /**
     * Charts that hold data, appended by cacheHistory and searched in insertion order by
     * findCachedHistory. Nothing checks for an existing chart before adding, so the same kind and
     * interval can appear more than once; only reset() empties the list.
     */
    private ArrayList<TrendBean> histories = new ArrayList<>();
    private WeatherBean currentWeather;
    private ArrayList<WeatherBean> hourlyWeather;
    private ArrayList<WeatherBean> dailyWeather;

    /**
     * A single Calendar shared by both history loaders and changed in place on the calling thread
     * to build request start times.
     */
    private Calendar calendar;
    private ReadingTimeComparator comparator;

    private View2 view;

    /**
     * The palette read here may be null if the app has none selected yet; PlaceLoadTask retries it
     * later.
     */
    public AirDataPresenter(View2 view) {
        this.view = view;

        app = App.Companion.getInstance();
        readingCache = app.getSelectedBrand();
        calendar = GregorianCalendar.getInstance(ViewUtils.LOCALE);
        dataRepository = BravoTiaApiClient.getInstance(app);
    }

    /**
     * Buckets the chart's points under a year-month key and sorts each bucket newest first.
     * Returns null for a null chart. It runs on a worker thread from HistoryLoadTask and on the
     * main thread from loadDailyHistory; the comparator is created on first use.
     */
    private ArrayMap<String, ArrayList<LevelDescription>> groupByMonth(TrendBean trendBean) {
        if (trendBean == null)
            return null;

        if (comparator == null) {
            comparator = new ReadingTimeComparator();
        }

        ArrayMap<String, ArrayList<LevelDescription>> historyMap = new ArrayMap<>();
        String key;
        ArrayList<LevelDescription> list;
        for (LevelDescription data : trendBean.data) {
            // %tm zero-pads the month, so every point from the same calendar month shares one key.
            key = String.format("%tY-%tm", data.time, data.time);
            list = historyMap.get(key);
            if (list == null) {
                list = new ArrayList<>();
                historyMap.put(key, list);
            }
            list.add(data);
        }

        for (Map.Entry<String, ArrayList<LevelDescription>> entry : historyMap.entrySet()) {
            Collections.sort(entry.getValue(), comparator);
        }

        return historyMap;
    }

    /**
     * Null charts and charts without data are never cached, so a cache hit always carries data.
     */
    private void cacheHistory(TrendBean chart) {
        if (chart == null || ViewUtils.isEmpty(chart.data))
            return;
        histories.add(chart);
    }

    /**
     * Only a task that is still pending or running is cancelled and forgotten; a finished or
     * already-cancelled task stays referenced until replaced. cancel(true) also interrupts the
     * worker thread.
     */
    private void cancelPlaceTask() {
        if (placeTask != null
                && !placeTask.isCancelled()
                && placeTask.getStatus() != AsyncTask.Status.FINISHED) {
            placeTask.cancel(true);
            placeTask = null;
        }
    }

    private void cancelHistoryTask() {
        if (historyTask != null
                && !historyTask.isCancelled()
                && historyTask.getStatus() != AsyncTask.Status.FINISHED) {
            historyTask.cancel(true);
            historyTask = null;
        }
    }

    private void cancelWeatherTask() {
        if (weatherTask != null
                && !weatherTask.isCancelled()
                && weatherTask.getStatus() != AsyncTask.Status.FINISHED) {
            weatherTask.cancel(true);
            weatherTask = null;
        }
    }

    /**
     * Any history request still in flight is cancelled first, so only the latest request reaches
     * the view.
     */
    private void startHistoryTask(String placeId, ChartRequestBean request, boolean isMonthlyHistory) {
        cancelHistoryTask();
        historyTask = new HistoryLoadTask(placeId, request, isMonthlyHistory);
        historyTask.execute();
    }

    /**
     * A hit needs both the reading kind and an interval of exactly "daily" or "hourly"; any other
     * interval never matches. When several charts match, the first one added wins.
     */
    private TrendBean findCachedHistory(String key, boolean isDailyHistory) {
        if (ViewUtils.isEmpty(histories) || key == null)
            return null;

        for (TrendBean chart : histories) {
            if (key.equals(chart.kind)) {
                if (isDailyHistory && "daily".equals(chart.interval)) {
                    return chart;
                } else if (!isDailyHistory && "hourly".equals(chart.interval)) {
                    return chart;
                }
            }
        }

        return null;
    }

    /**
     * Returns the last label the palette holds for the key, and the string "500" when there is no
     * palette or no labels.
     */
    public String getLatestValue(String key) {
        if (readingCache == null)
            return "500";
        ArrayList<String> values = readingCache.getLabels(key);
        if (ViewUtils.isEmpty(values))
            return "500";
        return values.get(values.size() - 1);
    }

    public ArrayList<PlaceBean> getPlaces() {
        return (place == null) ? null: place.subordinatePlaces;
    }

    /**
     * Tasks are cancelled before the references they use are cleared. History and weather results
     * that still arrive return early because view is null.
     */
    public void reset() {
        cancelPlaceTask();
        cancelHistoryTask();
        cancelWeatherTask();

        app = null;
        dataRepository = null;

        place = null;
        currentWeather = null;
        dailyWeather = null;
        hourlyWeather = null;

        calendar = null;
        readingCache = null;
        view = null;
        histories.clear();
    }

    public void loadHourlyHistory(String placeId, ReadingBean reading) {
        //查找缓存
        TrendBean chart = findCachedHistory(reading.kind, false);
        // A cache hit answers at once without a network request.
        if (chart != null && !ViewUtils.isEmpty(chart.data)) {
            view.showHistory(chart.data, getStationValues(reading.kind));
            return;
        }

        //Calendar前一个月的日期
        long time = System.currentTimeMillis() - 30 * 3600 * 24 * 1000L;
        calendar.setTimeInMillis(time);
        // Formats as an ISO date plus the current hour, with minutes and seconds set to zero.
        String timePoint = String.format("%tF %tH:00:00", calendar, calendar);
        ChartRequestBean request = ChartRequestBean.createHourlyReadingRequest(reading, timePoint);

        //查询网络
        startHistoryTask(placeId, request, false);
    }

    public void loadDailyHistory(String placeId, ReadingBean reading, boolean isMonthlyHistory) {
        //查找缓存
        TrendBean chart = findCachedHistory(reading.kind, true);
        if (chart != null && !ViewUtils.isEmpty(chart.data)) {
            // Cached daily charts are regrouped by month on each hit, because the cache stores
            // only the flat chart.
            if (isMonthlyHistory) {//按月显示历史数据
                view.showMonthlyHistory(groupByMonth(chart), getStationValues(reading.kind));
            } else {
                view.showHistory(chart.data, getStationValues(reading.kind));
            }
            return;
        }

        //Calendar前35个月第一天的日期
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar is lenient by default, so a negative month rolls back into earlier years. For
        // example, month index 4 minus 35 gives -31, which becomes month index 5 three years
        // earlier.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 35);
        // Calendar recomputes its fields lazily, so setting DATE to 1 before formatting keeps a
        // day such as the 31st from spilling into the following month.
        calendar.set(Calendar.DATE, 1);

        String timePoint = String.format("%tF 00:00:00", calendar);
        ChartRequestBean request = ChartRequestBean.createReadingRequest(reading, timePoint);

        //查询网络
        startHistoryTask(placeId, request, isMonthlyHistory);
    }

    /**
     * The loading dialog shown here is dismissed in PlaceLoadTask.onPostExecute whether or not the
     * load succeeds. A null reading list makes the task take the readings from the dashboard.
     */
    public void loadPlace(String placeId, ArrayList<ReadingBean> preSelectedReadings) {
        view.showLoadingDialog();

        cancelPlaceTask();
        placeTask = new PlaceLoadTask(placeId, preSelectedReadings);
        placeTask.execute();
    }

    public void loadWeather(String placeId) {
        cancelWeatherTask();
        weatherTask = new WeatherLoadTask(placeId);
        // The thread-pool executor lets weather run alongside the place and history tasks, which
        // use execute() and so share the serial executor.
        weatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getCurrentPlaceId() {
        // Reads the app's selected id, which is not necessarily the id last passed to loadPlace.
        return app.getSelectedId();
    }

    /**
     * Returns null while the palette has not been loaded.
     */
    public ArrayList<String> getStationValues(String kind) {
        if (readingCache == null)
            return null;
        return readingCache.getLabels(kind);
    }

    public WeatherBean getCurrentWeather() {
        return currentWeather;
    }

    public ArrayList<WeatherBean> getHourlyWeather() {
        return hourlyWeather;
    }

    public ArrayList<WeatherBean> getDailyWeather() {
        return dailyWeather;
    }

    public String getPlaceName() {
        return (place == null || place.place == null)? null : place.place.name;
    }

    /**
     * For monthly requests the grouping is done on the worker thread and kept in monthlyHistory
     * for onPostExecute.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, HistoryResponse2> {

        private String placeId;
        private ChartRequestBean request;
        private boolean monthly;
        private ArrayMap<String, ArrayList<LevelDescription>> monthlyHistory;

        private HistoryLoadTask(String placeId, ChartRequestBean request, boolean monthly) {
            this.placeId = placeId;
            this.request = request;
            this.monthly = monthly;
        }

        @Override
        protected HistoryResponse2 doInBackground(Void... params) {
            if (dataRepository == null) {
                return null;
            }

            // The repository response is used without a null check, so fetchHistory is expected to
            // return an object even on failure.
            HistoryResponse2 response = dataRepository.fetchHistory(placeId, request);
            if (response.isSuccess() && monthly) {
                monthlyHistory = groupByMonth(response.trend);
            }

            return response;
        }

        @Override
        protected void onPostExecute(HistoryResponse2 response) {
            if (response == null || view == null)
                return;

            if (!isCancelled() && response.isSuccess()) {
                // Only successful responses are cached, and cacheHistory itself skips a null or
                // empty trend.
                cacheHistory(response.trend);

                if (monthly) { //年按月查看
                    view.showMonthlyHistory(monthlyHistory, getStationValues(request.kind));
                } else {
                    TrendBean trend = response.trend;
                    if (trend == null) {
                        view.showHistory(null, getStationValues(request.kind));
                    } else {
                        view.showHistory(trend.data, getStationValues(request.kind));
                    }
                }
            }

            // Called on every non-null response, including failures and cancelled runs, after the
            // view has been handed the data.
            response.reset();
        }
    }

    private class WeatherLoadTask extends AsyncTask<Void, Void, WeatherResponse> {

        private String placeId;

        public WeatherLoadTask(String placeId) {
            this.placeId = placeId;
        }

        @Override
        protected WeatherResponse doInBackground(Void... params) {
            if (dataRepository == null) {
                return null;
            }

            return dataRepository.fetchWeather(placeId, true);
        }

        @Override
        protected void onPostExecute(WeatherResponse response) {
            if (response == null || view == null)
                return;

            if (!isCancelled() && response.isSuccess()) {
                currentWeather = response.latest;
                hourlyWeather = response.hourly;
                dailyWeather = response.daily;
                view.onWeatherLoaded();
            }

            // Clearing the field leaves cancelWeatherTask nothing to cancel once this run has been
            // delivered.
            weatherTask = null;
        }
    }

    private class PlaceLoadTask extends AsyncTask<Void, Void, AirReport> {

        private String placeId;
        private ArrayList<ReadingBean> readings;

        public PlaceLoadTask(String placeId, ArrayList<ReadingBean> preSelectedReadings) {
            this.placeId = placeId;
            this.readings = preSelectedReadings;
        }

        @Override
        protected AirReport doInBackground(Void... params) {
            //刷新缓存
            if (readingCache == null) {
                StandardConfig config = dataRepository.fetchStandards();
                if (config.isSuccess()) {
                    app.setBrandMap(config.standards);
                }
                readingCache = app.getSelectedBrand();
            }

            // With no preselected readings, the readings come from the latest data of the first
            // saved place on the dashboard.
            if (readings == null) {
                //获取选中的reading
                PlacesResponse response = dataRepository.fetchDashboardApp(placeId);
                if (response.isSuccess() && !ViewUtils.isEmpty(response.savedPlaces)) {
                    LatestBean latest = response.savedPlaces.get(0).latest;
                    if (latest != null) {
                        readings = latest.readings;
                    }
                }
            }

            //查询reading
            ArrayList<ReadingBean> list = null;
            // Keeps only index and allergy readings and falls back to the first reading when none
            // match. If readings is null or empty, list stays null and is still passed to the
            // detail request.
            if (!ViewUtils.isEmpty(readings)) {
                list = new ArrayList<>();
                for (ReadingBean reading : readings) {
                    if ("index".equals(reading.type) || "allergy".equals(reading.type)) {
                        list.add(reading);
                    }
                }

                //没有index或allergy时使用第一个
                if (ViewUtils.isEmpty(list)) {
                    list.add(readings.get(0));
                }
            }

            return dataRepository.fetchDetailWithReadings(placeId, "app", list);
        }

        @Override
        protected void onPostExecute(AirReport airReport) {
            view.dismissLoadingDialog();

            // The report's embedded history is cached so that a later hourly or daily request for
            // the same kind can skip the network; place backs getPlaces and getPlaceName.
            if (airReport.isSuccess()) {
                cacheHistory(airReport.history);
                place = airReport;
                view.onPlaceLoaded(place);
            }

            placeTask = null;

            // Weather for the same id is always requested after the place task finishes, even when
            // the report failed.
            loadWeather(placeId);
        }
    }

    /**
     * Compares rhs to lhs, which reverses the natural order so that later times sort first.
     */
    private class ReadingTimeComparator implements Comparator<LevelDescription> {

        @Override
        public int compare(LevelDescription lhs, LevelDescription rhs) {
            return rhs.time.compareTo(lhs.time);
        }
    }

    /**
     * Every callback runs on the main thread, either from onPostExecute or directly from a load
     * method on a cache hit.
     */
    public interface View2 {
        void onPlaceLoaded(AirReport report);
        void showHistory(ArrayList<LevelDescription> data, ArrayList<String> levels);
        void showMonthlyHistory(ArrayMap<String, ArrayList<LevelDescription>> monthlyData, ArrayList<String> levels);
        void onWeatherLoaded();
        void showLoadingDialog();
        void dismissLoadingDialog();
    }
}
