/*
 * Refreshes the latest air data and redraws the home-screen widget image. Each start launches a
 * background task that reuses the cached response when the server timestamp matches the stored
 * one. Otherwise it fetches fresh data and caches it, falling back to the cache on failure. The
 * result is stored in the app object, the widget bitmap is rebuilt, and a broadcast reports
 * success or failure. If the app has no location yet, a location lookup runs alongside; when it
 * reports, it stores the location, redraws the widget and broadcasts an update.
 */
package com.galrilor.airindex;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrilor.airindex.api.LatestResult;
import com.galrilor.airindex.api.WeatherRepository;
import com.galrilor.airindex.base.AsyncLoader;
import com.galrilor.airindex.base.BitmapUtils;
import com.galrilor.airindex.base.CityNameProvider;
import com.galrilor.airindex.base.LocationProvider;
import com.galrilor.airindex.base.LogUtils;
import com.galrilor.airindex.base.StringUtils;
import com.galrilor.airindex.base.ViewInflater;
import com.galrilor.airindex.base.WeatherStyler;
import com.galrilor.airindex.model.AirData;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.model.CityList;
import com.galrilor.airindex.model.LocationResult;
import com.galrilor.airindex.storage.CacheStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 更新桌面控件
 */
public class AILatestService extends Service {
	/**
	 * Parses the data's time string. Strings in any other shape pass through formatTime unchanged.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private LocationProvider locator;
	private String cityName;
	/**
	 * Created lazily by isToday and reused on later calls.
	 */
	private Calendar calendar;
	private AIApp app;
	
	private WeatherRepository apiClient;
	private CacheStore cache;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LogUtils.debug("AILatestService", String.format("onCreate()"));
		app = AIApp.getInstance();
		cache = CacheStore.getInstance();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtils.debug("AILatestService", String.format("onStart()"));
		// The location lookup starts only when no location is known, but the data fetch below runs
		// either way. updateWidget draws nothing until both a location and a matching city exist,
		// so the location callback redraws once it arrives.
		if(app.getLocation() == null) {
			LogUtils.debug("AILatestService", String.format("onStart(location)"));
			locator = new LocationProvider(getApplicationContext(), new LocationUpdateListener());
			locator.start();
		}
		
		fetchLatestData();
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	private void loadCityName() {
		// Looked up once per service instance; later calls keep the first non-empty name.
		if(TextUtils.isEmpty(cityName)) {
			cityName = CityNameProvider
					.getInstance(getApplicationContext())
					.getCityName();
		}
	}
	
	private int getPixelDimension(int id) {
		return getResources().getDimensionPixelSize(id);
	}
	
	/**
	 * Draws nothing when no current city resolves. Otherwise it scales the background drawable to
	 * the widget size and paints a rounded rectangle in the index colour, inset by the padding
	 * dimensions. It then draws the inflated layout on top, saves the bitmap to the widget image
	 * path and recycles it.
	 */
	private void updateWidget() {
		City currentCity = getCurrentCity();
		if(currentCity != null) {
			WeatherStyler styler = WeatherStyler.getInstance();
			RelativeLayout widgetLayout = createWidgetLayout(currentCity, styler);
			int width = getPixelDimension(R.dimen.widget_width);
			int height = getPixelDimension(R.dimen.widget_height);
			String path = StringUtils.getWidgetImagePath();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.widget_bg);
			// The decoded resource is copied to a mutable ARGB_8888 bitmap so that a Canvas can
			// draw on it.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			Paint bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setAntiAlias(true);
			Paint shaderPaint = new Paint();
			shaderPaint.setColor(styler.getIndexColor(currentCity.getAirData().index));
			Canvas canvas = new Canvas(bitmap);
			int paddingLeft = getPixelDimension(R.dimen.widget_paddingLeft);
			int paddingTop = getPixelDimension(R.dimen.widget_paddingTop);
			int paddingBottom = getPixelDimension(R.dimen.widget_paddingBottom);
			int radius = getPixelDimension(R.dimen.widget_radius);
			// The left and right insets both use paddingLeft, while top and bottom use their own
			// values. For example, width 300 and paddingLeft 10 give a rectangle from x 10 to x
			// 290.
			canvas.drawRoundRect(new RectF(paddingLeft, paddingTop, width - paddingLeft, height - paddingBottom), 
					radius, radius, shaderPaint);
			canvas.drawBitmap(BitmapUtils.createBitmap(widgetLayout, width, height),
					0, 0, bitmapPaint);
			BitmapUtils.save(bitmap, new File(path));
			bitmap.recycle();
		}
	}

	/**
	 * Returns null unless a city list and a location both exist and the list holds a city with the
	 * location's id.
	 */
	private City getCurrentCity() {
		City city = null;
		CityList cityList = app.getCityList();
		if(cityList != null) {
			LocationResult result = app.getLocation();
			if(result != null) {
				city = cityList.findCity(result.getCityId());
			}
		}
		return city;
	}

	private RelativeLayout createWidgetLayout(City city, WeatherStyler styler) {
		AirData airData = city.getAirData();
		RelativeLayout layout = (RelativeLayout)ViewInflater.inflate(getApplicationContext(), R.layout.widget);
		TextView indexNumber = (TextView)layout.findViewById(R.id.widget_index_id);
		TextView indexStatus = (TextView)layout.findViewById(R.id.widget_indexStatus_id);
		TextView dateTime = (TextView)layout.findViewById(R.id.widget_time_id);
		TextView cityNameView = (TextView)layout.findViewById(R.id.widget_city_id);
		ImageView hintIcon = (ImageView)layout.findViewById(R.id.widget_hintIcon1_id);
		
		indexNumber.setTypeface(AIApp.getInstance().getIndexTypeface());
		indexNumber.setText(String.valueOf(airData.index));
		indexStatus.setText(styler.getStatusText(airData.index, "gov"));
		int statusDrawable = styler.getStatusBackground(airData.index, "gov", 1);
		indexStatus.setBackgroundResource(statusDrawable);
		dateTime.setText(formatTime(airData.time));
		cityNameView.setText(city.getName());
		hintIcon.setImageResource(styler.getHint("gov", airData.index).iconRes);
		return layout;
	}
	
	/**
	 * Replaces the time string with the localized today text, formatted with the parsed date, only
	 * when the date falls on the current day. Other dates and unparseable strings are returned as
	 * received.
	 */
	private String formatTime(String dateString) {
		try {
			Date date = dateFormat.parse(dateString);
			if(isToday(date)) {
				dateString = getString(R.string.today_text, date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}
	
	/**
	 * Compares calendar year, month and day in the default time zone, so 23:59 yesterday and 00:01
	 * today count as different days. The shared calendar is overwritten twice on each call.
	 */
	private boolean isToday(Date date) {
		if(calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.setTime(date);
		int year1 = calendar.get(Calendar.YEAR);
		int month1 = calendar.get(Calendar.MONTH) + 1;
		int day1 = calendar.get(Calendar.DAY_OF_MONTH);
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		int year2 = calendar.get(Calendar.YEAR);
		int month2 = calendar.get(Calendar.MONTH) + 1;
		int day2 = calendar.get(Calendar.DAY_OF_MONTH);
		return (year1 == year2 && month1 == month2 && day1 == day2);
	}
	
	private class LocationUpdateListener implements LocationProvider.LocationCallback {

		@Override
		public void onLocation(LocationResult result) {
			// The location is stored first because updateWidget reads it back through
			// getCurrentCity.
			app.setLocation(result);
			updateWidget();
			
			Intent intent = new Intent();
			intent.setAction("com.galrilor.airindex.LATEST_UPDATE");
			sendBroadcast(intent);
		}

	}
	
	private void fetchLatestData() {
		new LatestUpdateTask().execute();
	}
	
	private class LatestUpdateTask extends AsyncLoader<String, LatestResult> {
		private String localTime;
		
		@Override
		protected void onPreExecute() {
			LogUtils.debug("AILatestService", String.format("onPreExecute()"));
			// Read on the main thread before the background work starts. The value under key 6 is
			// what doInBackground compares with the server timestamp.
			localTime = cache.get(6);
			if(apiClient == null) {
				apiClient = WeatherRepository.getInstance(getApplicationContext());
			}
		}

		@Override
		protected LatestResult doInBackground(String... params) {
			loadCityName();
			
			LogUtils.debug("AILatestService", String.format("doInBackground()"));
			String timestamp = apiClient.fetchTimestamp();
			LogUtils.debug("AILatestService", String.format("doInBackground(localTime = %s , timestamp = %s)", localTime, timestamp));
			LatestResult result = null;
			// The cache shortcut needs a non-empty server timestamp equal to the stored one and a
			// non-empty cached response. If either condition fails, control falls through to a
			// full fetch.
			if(!TextUtils.isEmpty(timestamp) && TextUtils.equals(localTime, timestamp)) {
				result = new LatestResult();
				String responseText = cache.get(1);
				if(!TextUtils.isEmpty(responseText)) {
					result.setResponse(responseText);
					// -12: timestamp unchanged, cached response used
					result.setResultCode(-12);
					return result;
				}
			}
			
			result = apiClient.fetchLatest();
			if(result.isSuccess()) {
				cache.put(1, result.getResponse());
			} else {
				// On failure, the cached response, which may be null, replaces the failed one so
				// callers can still show the older data.
				result.setResponse(cache.get(1));
				// -13: request failed, cached response used
				result.setResultCode(-13);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(LatestResult result) {
			LogUtils.debug("AILatestService", String.format("onPostExecute()"));
			int resultCode = result.getResultCode();
			// The data is stored and the widget redrawn for every result code, including the
			// fallback codes.
			app.setLatestData(result.getData());
			updateWidget();
			
			Intent intent = new Intent();
			// Only codes -10 and -12 are broadcast as an update; every other code, including -13,
			// goes out as a failure. The code itself travels as an extra in both cases.
			if(resultCode == -10 || resultCode == -12) {
				LogUtils.debug("AILatestService", String.format("onPostExecute( ACTION_LATEST_UPDATE )"));
				intent.setAction("com.galrilor.airindex.LATEST_UPDATE");
			} else {
				intent.setAction("com.galrilor.airindex.LATEST_FAIL");
			}
			intent.putExtra("com.galrilor.airindex.RESULT_CODE", resultCode);
			sendBroadcast(intent);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
