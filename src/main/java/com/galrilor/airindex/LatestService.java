/*
 * Background IntentService that loads the latest air readings, redraws a home-screen widget image,
 * and broadcasts whether the update worked. Three actions are handled one at a time on the worker
 * thread. "initialise" loads the cache and device data before the latest record, "refresh" syncs
 * devices and the latest record, and "latest" only reloads the latest record. updateLatestRecord
 * reuses the stored record when the stored date matches the repository's update time. Otherwise it
 * requests the record and falls back to the stored one on failure. onLatestResult publishes the
 * data and sets updateSucceeded. tickAndBroadcast renders and broadcasts on every second call, so
 * each action pairs one earlier tick with the tick in onLatestResult.
 */
package com.galrilor.airindex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrilor.airindex.util.IndexStyle;
import com.galrilor.airindex.util.ImageUtils;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.StorageUtils;
import com.galrilor.airindex.util.AppCache;
import com.galrilor.airindex.util.Updater;
import com.galrilor.airindex.model.AirIndex;
import com.galrilor.airindex.model.Device;
import com.galrilor.airindex.model.Location;
import com.galrilor.airindex.model.Reference;
import com.galrilor.airindex.model.Station;
import com.galrilor.airindex.model.StationList;
import com.galrilor.airindex.db.DatabaseHelper;
import com.galrilor.airindex.data.LatestRepository;
import com.galrilor.airindex.data.LatestResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LatestService extends IntentService
{
    // Action
    private static final String ACTION_INITIALISE = "initialise";
    private static final String ACTION_REFRESH = "refresh";
    private static final String ACTION_LATEST = "latest";

    /**
     * Counts ticks since the last broadcast and is reset to 0 after each one. Example: on refresh,
     * the first tick raises it to 1 and nothing is sent; the tick in onLatestResult raises it to
     * 2, which renders, broadcasts and resets it.
     */
    private int tickCount = 0;
    /**
     * Written only by onLatestResult and read by tickAndBroadcast to pick the broadcast action. It
     * starts as false.
     */
    private boolean updateSucceeded = false;

    private Updater updater;
    private DatabaseHelper databaseHelper;
    private LatestRepository latestRepository;

    public static void startInitialise(Context context)
    {
        // With a null context, nothing is started.
        if (context != null)
        {
            Intent intent = new Intent(context, LatestService.class);
            intent.setAction(ACTION_INITIALISE);
            context.startService(intent);
        }
    }

    public static void startRefresh(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context, LatestService.class);
            intent.setAction(ACTION_REFRESH);
            context.startService(intent);
        }
    }

    public static void startLatest(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent(context, LatestService.class);
            intent.setAction(ACTION_LATEST);
            context.startService(intent);
        }
    }

    public LatestService()
    {
        super("LatestService");
    }

    @Override
    public void onCreate()
    {
        Logger.debug("LatestService", "onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so these helpers
        // exist before onHandleIntent uses them. They are created once per service instance.
        if (databaseHelper == null)
            databaseHelper = DatabaseHelper.getInstance(this.getApplicationContext());
        if (latestRepository == null)
            latestRepository = LatestRepository.getInstance(this.getApplicationContext());

        if (updater == null)
            updater = new Updater(this.getApplicationContext(), new ModelUpdateListener());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // An intent with a null or unknown action does nothing.
            if (ACTION_INITIALISE.equals(action))
                initialiseData();
            else if (ACTION_LATEST.equals(action))
            {
                // The tick here plus the tick in onLatestResult make one broadcast.
                tickAndBroadcast();
                updateLatestRecord();
            }
            else if (ACTION_REFRESH.equals(action))
                refreshData();
        }
    }

    /**
     * 《 初始化 数据 》
     */
    private void initialiseData()
    {
        AppCache.getInstance(this.getApplicationContext()).load();
        // With no location, this tick is left to ModelUpdateListener, which ticks when the Updater
        // reports a location. With a location, the tick happens now. The second tick comes from
        // updateLatestRecord.
        if (AIApp.getInstance().getLocation() == null)
            updater.requestUpdate();
        else
            tickAndBroadcast();
        syncLatest();
        updateLatestRecord();
    }

    /**
     * 《 刷新 》
     */
    private void refreshData()
    {
        tickAndBroadcast();
        syncLatest();
        updateLatestRecord();
    }

    /**
     * 《 为每个设备装载最新数据 》
     */
    private void syncLatest()
    {
        try
        {
            ArrayList<Device> deviceList = databaseHelper.getDevices();
            // A null or empty device list leaves AIApp unchanged.
            if (deviceList != null && !deviceList.isEmpty())
            {
                for (Device device : deviceList)
                {
                    latestRepository.loadDeviceLatest(device);
                    // When the repository supplies no latest data, the filename from the device's
                    // stored record is used, if there is one. Every device is then added to AIApp
                    // either way.
                    if (!device.hasLatest())
                    {
                        String filename = databaseHelper.getDeviceRecord(device.id);
                        if (filename != null)
                            device.setLatest(filename);
                    }
                    AIApp.getInstance().addDevice(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 《 更新数据 》
     */
    private void updateLatestRecord()
    {
        // 根据缓存时间判断是否使用本地数据
        String latestDate = databaseHelper.getValue(6);
        // The stored record is reused only when the repository's update time is non-empty and
        // equals the value stored under key 6.
        String needUpdate = latestRepository.getUpdateTime();
        if (!TextUtils.isEmpty(needUpdate) && TextUtils.equals(latestDate,needUpdate))
        {
            LatestResult result = new LatestResult();
            String record = databaseHelper.getValue(1);
            // An empty stored record falls through to a request, even when the times match.
            if (!TextUtils.isEmpty(record))
            {
                result.setData(record);
                // -12：使用本地数据
                result.setStatus(-12);
                onLatestResult(result);
                return;
            }
        }
        // 进入到这里，代表需要更新 最新数据Record
        LatestResult result = latestRepository.requestLatest();
        if (result.isSuccess())
            onLatestResult(result);
        else
        {
            // 从数据库中得到 最新数据记录
            String record = databaseHelper.getValue(1);
            // On failure, the status is overwritten with -13 and the data becomes the value stored
            // under key 1, which may be null or empty. onLatestResult still runs with it.
            result.setData(record);
            // -13：将本地latest record 去读取
            result.setStatus(-13);
            onLatestResult(result);
        }
    }

    private void onLatestResult(LatestResult latestResult)
    {
        final int result = latestResult.getStatus();
        // The data is handed to AIApp whatever the status.
        AIApp.getInstance().setLatest(latestResult.getData());

        // Only -10 and -12 count as success. The -13 fallback and any other status make the
        // broadcast LATEST_FAIL.
        if (result == -10 || result == -12)
        {
            updateSucceeded = true;
            Logger.debug("LatestService","onLatestPostExecute( ACTION_LATEST_UPDATE )");
        }
        else
        {
            updateSucceeded = false;
            Logger.debug("LatestService","onLatestPostExecute( ACTION_LATEST_FAIL )");
        }
        tickAndBroadcast();
    }

    /**
     * 《 每调用两次重绘一次小部件并发送广播 》
     */
    private void tickAndBroadcast()
    {
        tickCount++;
        // Only even counts act. For example, a count of 1 does nothing, and 2 renders, broadcasts
        // and goes back to 0.
        if (tickCount % 2 == 0)
        {
            renderWidget();
            Intent intent = new Intent(updateSucceeded?
                    "com.galrilor.airindex.LATEST_UPDATE" : "com.galrilor.airindex.LATEST_FAIL");
            this.sendBroadcast(intent);
            tickCount = 0;
        }
    }

    private int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private void renderWidget() {
        // 获取当前站点
        Station currentStation = findCurrentStation();
        // When it returns early here, no image is written, but tickAndBroadcast still sends its
        // broadcast.
        if(currentStation == null) return;
        String cacheDir = StorageUtils.getWidgetPath();
        if(TextUtils.isEmpty(cacheDir)) return;

        IndexStyle airStyle = IndexStyle.getInstance();

        // 生成项目视图
        final RelativeLayout view = buildWidgetLayout(currentStation,airStyle);

        final int width = dimenPixels(R.dimen.widget_width);
        final int height = dimenPixels(R.dimen.widget_height);

        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.widget_bg);
        // The background is copied as mutable ARGB_8888 and scaled to the widget size. dst is the
        // bitmap the canvas draws on.
        Bitmap dst = Bitmap.createScaledBitmap(background.copy(Bitmap.Config.ARGB_8888,true),
                width,height,true);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Paint bgPaint = new Paint();
        // 空气指数状态颜色
        final int color = airStyle.getColor(currentStation.getAirIndex().value);
        bgPaint.setColor(color);

        Canvas canvas = new Canvas(dst);

        int paddingLeft = dimenPixels(R.dimen.widget_paddingLeft);
        int paddingTop = dimenPixels(R.dimen.widget_paddingTop);
        int paddingBottom = dimenPixels(R.dimen.widget_paddingBottom);
        int radius = dimenPixels(R.dimen.widget_radius);

        // The coloured rectangle is inset by paddingLeft on both sides, paddingTop at the top and
        // paddingBottom at the bottom. Example: width 300 and paddingLeft 10 give x from 10 to
        // 290.
        canvas.drawRoundRect(new RectF(paddingLeft,paddingTop,
                width - paddingLeft,height - paddingBottom),
                radius,radius, bgPaint);

        // The inflated layout is drawn at the same size over the coloured rectangle, so its text
        // sits on the index colour.
        Bitmap bitmap = ImageUtils.createBitmap(view, width, height);
        canvas.drawBitmap(bitmap,0,0,paint);

        File file = new File(cacheDir);
        // The composed bitmap is saved at quality 100 to the widget path, replacing the image read
        // from there.
        ImageUtils.saveBitmap(dst,100,file);

        dst.recycle();
    }

    /**
     * Returns the station for the current location's city id. With no location, it uses the city
     * of the first stored reference. It returns null when there is no station list or neither
     * source gives a city.
     */
    private Station findCurrentStation()
    {
        Station station = null;
        AIApp app = AIApp.getInstance();
        StationList stationList = app.getStationList();

        if(stationList != null)
        {
            Location location = app.getLocation();
            if(location != null)
                station = stationList.getStation(location.getCityId());
            else
            {
                ArrayList<Reference> references = databaseHelper.getReferences();
                if(references != null && !references.isEmpty())
                {
                    Reference reference = references.get(0);
                    station = stationList.getStation(reference.cityId);
                }
            }
        }

        return station;
    }

    private RelativeLayout buildWidgetLayout(Station station,IndexStyle style)
    {
        AirIndex airIndex = station.getAirIndex();
        RelativeLayout container = (RelativeLayout) AppUtils.inflate(getApplicationContext(), R.layout.widget);
        TextView index = (TextView) container.findViewById(R.id.widget_index_id);
        TextView status = (TextView) container.findViewById(R.id.widget_indexStatus_id);
        TextView time = (TextView) container.findViewById(R.id.widget_time_id);
        TextView city = (TextView) container.findViewById(R.id.widget_city_id);
        ImageView hintIcon = (ImageView) container.findViewById(R.id.widget_hintIcon1_id);

        Typeface typeface = AIApp.getInstance().getTypeface();
        index.setTypeface(typeface);

        index.setText(String.valueOf(airIndex.value));
        status.setText(style.getStatusText(airIndex.value,""));
        status.setBackgroundResource(style.getStatusBackground(airIndex.value,"",1));
        time.setText(formatDate(airIndex.time));
        city.setText(station.getCityName());
        hintIcon.setImageResource(IndexStyle.getHint("",airIndex.value).icon);
        return container;
    }

    private String formatDate(String time)
    {
        Date date = AppUtils.parseDate(time,1);
        boolean isToday = DateUtils.isToday(date.getTime());
        // When the parsed time falls on today's date by the device clock, it shows
        // today_date_format filled with the date; otherwise it shows the raw time string.
        return isToday ? getString(R.string.today_date_format,date) : time;
    }

    @Override
    public void onDestroy()
    {
        // A later start creates a new service instance, and onStartCommand fetches the helpers
        // again.
        databaseHelper = null;
        latestRepository = null;
        updater = null;
        super.onDestroy();
    }

    private class ModelUpdateListener implements Updater.Listener
    {
        @Override
        public void onModelUpdated(Location location)
        {
            // The location is stored before the tick, so findCurrentStation can use its city id if
            // this tick renders the widget.
            AIApp.getInstance().setLocation(location);
            tickAndBroadcast();
        }
    }
}
