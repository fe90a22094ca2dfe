/*
 * Shows one city's weather: a header tinted by temperature with the current conditions and wind,
 * nine daily forecast views, two lists of hourly rows, and a share action. onCreate reads the city
 * names from the intent, starts WeatherLoadTask and binds the views in updateOrientation, which
 * fills the header and detail texts from the weather record App hands over. When the task finishes
 * on the main thread, handleResult replaces that record, stores the daily and hourly lists, and
 * refreshViews builds the forecast views. Sharing goes through ShareManager, whose chosen channel
 * comes back to ShareChannelListener; it sends the share text and, for channels other than text, a
 * screenshot of the details layout with a banner drawn below it.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrilor.airindex.model.WeatherRecord;
import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.base.WeatherStyler;
import com.galrilor.airindex.data.WeatherRepository;
import com.galrilor.airindex.data.WeatherResult;
import com.galrilor.airindex.util.ShareManager;
import com.galrilor.airindex.views.AIWeatherView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.util2.BitmapUtils;

public class AIWeatherDetails extends BaseActivity
{
	private RelativeLayout topLayout;
	private LinearLayout detailsLayout;
	private TextView cityNameView;
	private TextView tempView;
	private ImageView weatherIcon;
	private ImageButton backButton;
	private ImageButton shareButton;
	
	private LinearLayout hourlyLayoutOne;
	private LinearLayout hourlyLayoutTwo;
	/**
	 * Shared by every hourly row: full width and itemHeight pixels tall.
	 */
	private LinearLayout.LayoutParams hourItemParams;
	private TextView feelsLikeView;
	private TextView humidityView;
	private TextView visibilityView;
	private TextView windSpeedView;
	private ImageView windIcon;
	private AIWeatherView[] dailyViews = new AIWeatherView[9]; // one view per day
	
	private WeatherStyler weatherStyler;
	private Typeface typeface;
	/**
	 * Raw lists whose entries are cast to WeatherRecord; only a successful load fills them, so
	 * both stay null until then.
	 */
	private ArrayList hourlyList;
	private ArrayList dailyList;
	private WeatherRecord weatherRecord;
	/**
	 * Pixel height of one hourly row, also used as each row's left padding.
	 */
	private int itemHeight;
	/**
	 * Reused by updateDailyViews to turn each parsed day into a weekday number.
	 */
	private Calendar calendar = Calendar.getInstance();
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat hourFormat;
	/**
	 * Name as passed in the intent; shown and shared as is when the language is English, and
	 * lower-cased into cityPyNameLower as the key the loader runs with.
	 */
	private String cityPyName;
	private String cityPyNameLower;
	private String cityName; // localized city name
	private String language;
	/**
	 * Back closes the screen; share opens the channel panel with the pressed button as its anchor.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.weatherDetails_backBtn_id:
				finish();
				break;
			case R.id.weatherDetails_shareBtn_id:
				shareWeather(v);
				break;
			default:
				break;
			}
		}};
		
	/**
	 * shareHelper sends the content and shareManager shows the panel; both come from
	 * ShareManager.getInstance, one call without a context and one with it.
	 */
	private ShareManager shareHelper;
	private ShareManager shareManager;
	private ShareChannelListener shareChannelListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_details_layout);
		
		Intent contains = getIntent();
		cityPyName = contains.getStringExtra("com.galrilor.airindex.cityPYName");
		cityPyNameLower = cityPyName.toLowerCase();
		cityName = contains.getStringExtra("com.galrilor.airindex.cityName");
		weatherStyler = WeatherStyler.getInstance();
		
		// load data
		WeatherLoadTask loader = new WeatherLoadTask();
		// onPostExecute is posted to the main thread, which is still running onCreate, so the
		// views bound below exist before the result is handled.
		loader.execute(new String[]{cityPyNameLower});
		
		itemHeight = getPixelDimension(R.dimen.list_item_height);
		hourItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
		
		updateOrientation();

		shareHelper = ShareManager.getInstance();
		registerOrientationReceiver();
	}
	
	private void updateOrientation() 
	{
		App app = App.getInstance();
		language = app.getLanguage();
		typeface = app.getTypeface();
		// The current weather is handed over through AIApp and cleared right after, so it is read
		// once (onSaveInstanceState hands it over again for a recreated screen). It must be set
		// before this activity starts, because the header reads it at once.
		weatherRecord = app.getCurrentWeather();
		app.setCurrentWeather(null);
		
		detailsLayout = (LinearLayout)findViewById(R.id.weatherDetails_layout_id);
		topLayout = (RelativeLayout)findViewById(R.id.weatherDetails_topLayout_id);
		tempView = (TextView)findViewById(R.id.weatherDetails_temp_id);
		tempView.setTypeface(typeface);
		weatherIcon = (ImageView)findViewById(R.id.weatherDetails_weatherIcon_id);
		windIcon = (ImageView)findViewById(R.id.weatherDetails_windIcon_id);
		
		feelsLikeView = (TextView)findViewById(R.id.weatherDetails_feelsLikeTemp_id);
		feelsLikeView.setTypeface(typeface);
		humidityView = (TextView)findViewById(R.id.weatherDetails_humidity_id);
		humidityView.setTypeface(typeface);
		visibilityView = (TextView)findViewById(R.id.weatherDetails_visibility_id);
		visibilityView.setTypeface(typeface);
		windSpeedView = (TextView)findViewById(R.id.weatherDetails_windSpeed_id);
		windSpeedView.setTypeface(typeface);
		
		// City name
		cityNameView = (TextView)findViewById(R.id.weatherDetails_cityName_id);
		// English shows the intent name with the raw condition; other languages show the localized
		// name and look the condition up as a string resource, keeping the raw text when none
		// exists.
		if ( TextUtils.equals(language, "English") )
		{
			cityNameView.setText(String.format("%s\n%s", cityPyName, weatherRecord.condition));
		}
		else
		{
			String localizedCondition = getLocalizedWeather(weatherRecord.condition);
			cityNameView.setText(String.format("%s\n%s", cityName, localizedCondition != null ? localizedCondition : weatherRecord.condition));
		}
		
		updateHeader();
		
		// Daily item
		dailyViews[0] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily1_id);
		dailyViews[1] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily2_id);
		dailyViews[2] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily3_id);
		dailyViews[3] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily4_id);
		dailyViews[4] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily5_id);
		dailyViews[5] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily6_id);
		dailyViews[6] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily7_id);
		dailyViews[7] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily8_id);
		dailyViews[8] = (AIWeatherView)findViewById(R.id.weatherDetails_weatherDaily9_id);
		
		// hourly item
		hourlyLayoutOne = (LinearLayout)findViewById(R.id.weatherDetails_hourlyLayout1_id);
		hourlyLayoutTwo = (LinearLayout)findViewById(R.id.weatherDetails_hourlyLayout2_id);
	}
	
	private String getLocalizedWeather(String weather)
	{
		// The condition becomes a resource name, so "Light Rain" turns into "light_rain"; a
		// resource id of 0 means no such string and yields null.
		weather = weather.toLowerCase();
		weather = weather.replaceAll(" ", "_");
		int resId = getStringId(weather);
		if (resId == 0)
			return null;
		
		return getString(resId);
	}
	
	private void updateHeader() 
	{
		backButton = (ImageButton)findViewById(R.id.weatherDetails_backBtn_id);
		backButton.setOnClickListener(clickListener);
		
		shareButton = (ImageButton)findViewById(R.id.weatherDetails_shareBtn_id);
		shareButton.setOnClickListener(clickListener);
		
		// One temperature colour tints the top layout and, from Lollipop on where
		// setStatusBarColor exists, the status bar too.
		int colorId = weatherStyler.getTempColor(weatherRecord.temperature);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			final Window window = getWindow();
			window.setStatusBarColor(colorId);
		}
		topLayout.setBackgroundColor(colorId);
		tempView.setText(getString(R.string.temp_format_text, weatherRecord.temperature));
		
		// wind direction
		Bitmap windBitmap = createWindBitmap(weatherRecord.windSpeed, weatherRecord.windDirection);
		windIcon.setImageBitmap(windBitmap);
		// The header uses the large icon set named weather_<iconCode>; the forecast views use
		// weather_s_ through loadWeatherDrawable.
		int weatherId = getDrawableId(String.format("weather_%s", weatherRecord.iconCode));
		weatherIcon.setImageResource(weatherId);
		
		updateCurrentWeather();
	}
	
	private void refreshViews()
	{
		try {
		// Only the detail texts are refreshed from the loaded record; the header colour,
		// temperature and icons keep the values set from the handed-over record.
		updateCurrentWeather();
		
		// Daily weather
		updateDailyViews();
		
		// Hourly weather
		if ( hourlyList != null && hourlyList.size() > 0 )
		{
			WeatherRecord firstHour = (WeatherRecord)hourlyList.get(0);
			if ( hourFormat == null )
				hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = hourFormat.parse(firstHour.time);
			int hour = date.getHours();
			// hours left until midnight go to the first layout, the rest to the second
			int left = 24 - (hour == 0 ? 24 : hour);
			// The first hourly entry decides where the day breaks: at 21:00 left is 3, so entries
			// 0 to 2 fill the first layout and entries from 3 on fill the second; at 0:00 left is
			// 0, the first layout stays empty and every entry goes to the second.
			addFirstDayHours(left);
			addNextDayHours(left);
		}
		
		} catch (ParseException e) {
			// A time that fails to parse stops the whole refresh here, so a bad daily date also
			// leaves the hourly rows unbuilt.
			e.printStackTrace();
		}
	}

	/**
	 * Runs twice: from updateHeader with the handed-over record and from refreshViews with the
	 * loaded one; an empty humidity or visibility shows N/A instead of a formatted value.
	 */
	private void updateCurrentWeather()
	{
		// feels like temp
		feelsLikeView.setText(getString(R.string.temp_format_text, weatherRecord.feelsLike));
		// humidity
		if ( TextUtils.isEmpty(weatherRecord.humidity) )
			humidityView.setText("N/A");
		else
			humidityView.setText(weatherRecord.humidity);
		// visibility
		if ( TextUtils.isEmpty(weatherRecord.visibility) )
			visibilityView.setText("N/A");
		else
			visibilityView.setText(getString(R.string.km_format_text, weatherRecord.visibility));
		// wind speed
		windSpeedView.setText(getString(R.string.kmh_format_text, weatherRecord.windSpeed));
	}
	
	private void updateDailyViews()
		throws ParseException
	{
		if ( dayFormat == null )
			dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		WeatherRecord weatherRecord;
		AIWeatherView dailyView;
		Date date;
		// Entry i fills dailyViews[i]; the weekday comes from Calendar.DAY_OF_WEEK, 1 for Sunday
		// through 7 for Saturday, and the background colour from that day's high.
		for ( int i= 0, size =dailyList.size(); i<size; i++ )
		{
			weatherRecord = (WeatherRecord)dailyList.get(i);
			dailyView = dailyViews[i];
			date = dayFormat.parse(weatherRecord.time);
			calendar.setTime(date);
			dailyView.setText(weatherStyler.getWeekday(calendar.get(Calendar.DAY_OF_WEEK)));
			dailyView.setLowTemp(weatherRecord.lowTemp);
			dailyView.setHighTemp(weatherRecord.highTemp);
			int bgColor = weatherStyler.getTempColor(weatherRecord.highTemp);
			dailyView.setBackgroundColor(bgColor);
			dailyView.setWeatherDrawable(loadWeatherDrawable(weatherRecord.iconCode));
			
			// wind
			Bitmap windBitmap = createWindBitmapFallback(weatherRecord.windSpeed, weatherRecord.windDirection);
			dailyView.setWindBitmap(windBitmap);
		}
	}
	
	private void addFirstDayHours(int left)
	{
		// With left at 0 no row is added here; entries 0 to left-1 are the remaining hours of the
		// first day.
		if (left > 0)
		{
			WeatherRecord weatherRecord;
			AIWeatherView view;
			for (int i= 0, j=left; i<j; i++)
			{
				weatherRecord = (WeatherRecord)hourlyList.get(i);
				view = new AIWeatherView(this, null);

				view.setTextColor(Color.WHITE);
				view.setGravity(Gravity.CENTER_VERTICAL);
				int paddingRight = getPixelDimension(R.dimen.dip_15);
				view.setPadding(itemHeight, 0, paddingRight , 0);
				view.setLayoutParams(hourItemParams);
				// The label keeps everything from the first space on, leading space included, so a
				// time ending in " 14:00" shows " 14:00".
				int index = weatherRecord.time.indexOf(" ");
				String text = weatherRecord.time.substring(index, weatherRecord.time.length());
				view.setText(text);
				view.setHighTemp(weatherRecord.temperature);
				int bgColor = weatherStyler.getTempColor(weatherRecord.temperature);
				view.setBackgroundColor(bgColor);
				
				// icon
				view.setWeatherDrawable(loadWeatherDrawable(weatherRecord.iconCode));
				
				// wind
				Bitmap windBitmap = createWindBitmapFallback(weatherRecord.windSpeed, weatherRecord.windDirection);
				view.setWindBitmap(windBitmap);
				hourlyLayoutOne.addView(view);
			}
		}
	}
	
	private void addNextDayHours(int left)
	{
		// Starts at index left, so no entry appears in both layouts; with left at 0 it adds the
		// whole list.
		if (left >= 0)
		{
			WeatherRecord weatherRecord;
			AIWeatherView view;
			for (int i= left, j=hourlyList.size(); i<j; i++)
			{
				weatherRecord = (WeatherRecord)hourlyList.get(i);
				view = new AIWeatherView(this, null);
				view.setTextColor(Color.WHITE);
				view.setGravity(Gravity.CENTER_VERTICAL);
				int paddingRight = getPixelDimension(R.dimen.dip_15);
				view.setPadding(itemHeight, 0, paddingRight , 0);
				view.setLayoutParams(hourItemParams);
				int index = weatherRecord.time.indexOf(" ");
				String text = weatherRecord.time.substring(index, weatherRecord.time.length());
				view.setText(text);
				view.setHighTemp(weatherRecord.temperature);
				int bgColor = weatherStyler.getTempColor(weatherRecord.temperature);
				view.setBackgroundColor(bgColor);
				// icon
				view.setWeatherDrawable(loadWeatherDrawable(weatherRecord.iconCode));
				// wind
				Bitmap windBitmap = createWindBitmapFallback(weatherRecord.windSpeed, weatherRecord.windDirection);
				view.setWindBitmap(windBitmap);
				hourlyLayoutTwo.addView(view);
			}
		}
	}
	
	private Bitmap createWindBitmap(double speed, int direction)
	{
		int resId = weatherStyler.getWindIconId(speed);
		if (resId == 0)
			return null;
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);	
		return BitmapUtils.rotate(bitmap, direction);
	}
	
	/**
	 * Uses the list icon set chosen by speed, rotated by direction, for the daily and hourly rows.
	 */
	private Bitmap createWindBitmapFallback(double speed, int direction)
	{
		int resId = weatherStyler.getListWindIconId(speed);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);	
		return BitmapUtils.rotate(bitmap, direction);
	}
	
	
	/**
	 * Tries weather_s_<id>, then the same name with the first "nt_" removed, so "nt_rain" falls
	 * back to weather_s_rain; returns null when neither resource exists.
	 */
	private Drawable loadWeatherDrawable(String weatherId)
	{
		int resId = getDrawableId(String.format("weather_s_%s", weatherId));
		if ( resId == 0 )
		{
			resId = getDrawableId(String.format("weather_s_%s", weatherId.replaceFirst("nt_", "")));
		}
		
		if ( resId == 0)
			return null;
		else 
			return getResources().getDrawable(resId);
	}
	
	private void shareWeather(View top)
	{
		shareManager = ShareManager.getInstance(getApplicationContext());
		// The listener is created on the first share and reused afterwards.
		if ( shareChannelListener == null )
			shareChannelListener = new ShareChannelListener();
		
		int statusBarHeight = getStatusBarHeight();
		shareManager.show(top, shareChannelListener, statusBarHeight);
	}
	
	/** Receives the share channel picked by the user. */
	private class ShareChannelListener implements ShareManager.ShareCallback
	{
		@Override
		public void onChannelSelected(String channel) 
		{
			// A null or empty channel shares nothing.
			if (TextUtils.isEmpty(channel)) {
				return;
			}
			String text = getShareText();
			// The text channel gets the text alone; every other channel also gets the path of a
			// freshly captured screenshot.
			if ( ShareManager.TEXT_CHANNEL.equals(channel) )
			{
				shareHelper.share(AIWeatherDetails.this, channel, text, null);
			}
			else
			{
				String imgPath = captureScreenshot();
				shareHelper.share(AIWeatherDetails.this, channel, text, imgPath);
			}
		}
	}
	
	/**
	 * Uses the same name choice as the header: the intent name in English, the localized name
	 * otherwise.
	 */
	private String getShareText()
	{
		if ( TextUtils.equals(language, "English") )
			return getString(R.string.shareWeatherText, cityPyName);
		else
			return getString(R.string.shareWeatherText, cityName);
	}
	
	/**
	 * Draws detailsLayout onto a bitmap as wide as the layout and taller by the banner height,
	 * then draws the banner at y equal to the layout height: a 1080×1800 layout with a 200-pixel
	 * banner gives 1080×2000, banner from y 1800. The file is named from the current milliseconds
	 * and saved to the cache; both bitmaps are recycled after saving, so only the returned path
	 * remains usable.
	 */
	private String captureScreenshot() 
	{
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		
		Bitmap share = BitmapUtils.getShareBanner();
		int bannerHeight = share.getHeight();
		int width = detailsLayout.getWidth();
		int height = detailsLayout.getHeight();
	    Bitmap bitmap = Bitmap.createBitmap(width, height + bannerHeight, Bitmap.Config.ARGB_8888);
	    canvas.setBitmap(bitmap);
	    canvas.drawColor(Color.BLACK); // to avoid bitmap background to be transparent 
	    detailsLayout.draw(canvas);
	    canvas.drawBitmap(share, 0.0f, height, paint);
	    String imageName = String.format("%s.png", System.currentTimeMillis());
	    String imagePath = BitmapUtils.saveBitmapToCache(bitmap, imageName); 
	    // recycle 
	    share.recycle();
	    bitmap.recycle();
	    return imagePath;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Handed over again for the screen the system recreates from this state (e.g. turned).
		App.getInstance().setCurrentWeather(weatherRecord);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** Loads the weather of the city in the background. */
	private class WeatherLoadTask extends AsyncTask
	{
		/**
		 * Set in onPreExecute on the calling thread, before doInBackground reads it.
		 */
		private WeatherRepository dataSource;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// params is the one-element array holding the lower-cased city key passed to execute.
			final String[] arguments = (String[])params;
			return fetchWeather(arguments);
		}

		@Override
		protected void onPostExecute(Object result) {
			final WeatherResult weatherResult = (WeatherResult)result;
			handleResult(weatherResult);
		}
		
		@Override
		protected void onPreExecute()
		{
			showSharePanel();
			dataSource = WeatherRepository.getInstance(getApplicationContext());
		}
		
		protected WeatherResult fetchWeather(String... argument)
		{
			final String cityPyName = argument[0];
			return dataSource.loadWeather(cityPyName);
		}
		
		/**
		 * Runs on the main thread; on success the loaded current weather replaces the handed-over
		 * record before the views refresh, on failure a toast is shown, and hideSharePanel runs in
		 * both cases.
		 */
		protected void handleResult(WeatherResult weatherResult)
		{
			final boolean success = weatherResult.isSuccess();
			if (success)
			{
				weatherRecord = weatherResult.getCurrent(); // current weather
				dailyList = weatherResult.getDaily();
				hourlyList = weatherResult.getHourly();
				refreshViews();
			}
			else
				showStringToast(R.string.obtain_data_fail); // 无法获取数据
			hideSharePanel();
		}
	}
}
