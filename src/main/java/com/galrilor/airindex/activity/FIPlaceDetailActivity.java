/*
 * Shows the air-quality detail page for one place: a gauge for the headline reading, a grid of the
 * other readings with a trend chart, weather, forecasts, health advice, a map, sub-stations, data
 * sources and bulletins. onCreate builds the views and then initData reads the place from the
 * intent, shows any reading passed along with it and asks AirDataPresenter to load the place. The
 * presenter answers through onPlaceLoaded, onWeatherLoaded, showHistory and showMonthlyHistory,
 * which fill the sections. The fields latest, selected and selectedChartId are shared by the trend
 * menus, the history callbacks and sharing. Taps on every inflated row reach one onClick, which
 * picks the action by view id and reads the row's tag or content description.
 */
package com.galrilor.airindex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.BulletinBean;
import com.galrilor.airindex.bean.ChartData;
import com.galrilor.airindex.bean.InfoCard;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.TrendBean;
import com.galrilor.airindex.bean.WeatherBean;
import com.galrilor.airindex.bean.AirReport;
import com.galrilor.airindex.widget.AirChartView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.FITextView;
import com.galrilor.airindex.widget.ItemTextView;
import com.galrilor.airindex.widget.LinearProgressBar;
import com.galrilor.airindex.views.MScrollView;
import com.galrilor.airindex.widget.ToastHelper;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.ads.AirDataPresenter;
import app.adapter.WeatherForecastAdapter;
import app.fragments.AqiMapFragment;
import app.image.ImageLoader;
import app.util2.ViewUtils;

import ads.AppEvents;
import ads.DisplayUtils;

import graphics.TintedDrawable;

import io.bravotia.philips.model.AdviceCard;
import io.bravotia.philips.model.PHAirReading;

import java.text.DateFormat;
import java.util.ArrayList;

import share.ShareData;
import share.ShareLauncher;
import share.ShareSheet;

/**
 * The activity is both the click listener for the rows it inflates and the view that the presenter
 * created in onCreate calls back.
 */
public class FIPlaceDetailActivity extends DABasicActivity implements View.OnClickListener, AirDataPresenter.View2 {
	/**
	 * Taken from the intent, or from the loaded report's place when the intent carried no name; it
	 * is the toolbar title and the label for the stations click event.
	 */
	private String placeName;// 当前显示的'地点名'
	
	private CollapsingToolbarLayout collapsingToolbar;
	private Toolbar toolbar;
	private MScrollView scrollView;
	private LinearLayout contentLayout;
	private LinearLayout bulletinLayout;
	private AirMeterView airMeter;
	private TextView indexText;
	private TextView standardText;
	private TextView levelDescText;
	private TextView timeText;
	private ImageView infoButton;
	
	
	// weather
	private View weatherLayout;
	private TextView humidityText;
	private TextView weatherText;
	private ImageView weatherIcon;
	private TextView windText;
	private ImageView windDirectionIcon;
	/**
	 * dailyButton, hourlyButton and forecastRecycler stay null until onWeatherLoaded inflates the
	 * weather stub.
	 */
	private View dailyButton;
	private View hourlyButton;
	private RecyclerView forecastRecycler;
	
	/**
	 * The air-quality forecast and then the allergy forecast are appended here, one after the
	 * other.
	 */
	private LinearLayout forecastLayout;
	
	/**
	 * Created only once; while it is non-null, showMap does nothing for later reports.
	 */
	private AqiMapFragment mapFragment;
	private LinearLayout dataSourcesLayout;
	private FITextView stationsButton;
	private LinearLayout adviceLayout;
	
	
	private View readingSection;
	private GridLayout readingGrid;
	private AirChartView trendsChartView;
	
	// views
	private TextView trendsValueText;
	private View trendsReadingView;
	private View trendsRangeView;
	private TextView trendsReadingNameText;
	private TextView trendsRangeText;
	
	
	private ImageLoader imageLoader;
	private AirDataPresenter presenter;
	private LayoutInflater layoutInflater;
	/**
	 * Built in initData and shared as the end drawable of the stations button and of every
	 * data-source row, so showDataSources depends on initData having run.
	 */
	private VectorDrawableCompat arrowDrawable;
	
	
	private PopupMenu rangeMenu;
	private PopupMenu readingMenu;
	
	private WeatherForecastAdapter forecastAdapter;
	
	/**
	 * Pixel sizes of the dimension resources, cached once by initData.
	 */
	private int dip8Size;
	private int dip20Size;
	private int dip30Size;
	private int horizontalMargin;
	
	private int screenWidth;
	/**
	 * Width of one reading tile; 0 means not computed yet, so createReadingItem fills it in lazily
	 * and onConfigurationChanged recomputes it.
	 */
	private int itemWidth;
	
	
	private String placeId;
	/**
	 * Set from the intent by startWithLatest and replaced by each onPlaceLoaded; it feeds the
	 * reading menu and the share text.
	 */
	private LatestBean latest;
	
	
	/**
	 * KEY_PLACE and KEY_LATEST are written only by startWithLatest; the two public keys are used
	 * by the other starters and by the fallback branch of initData.
	 */
	private static final String KEY_PLACE = "place";
	public static final String KEY_PLACE_ID = "id";
	public static final String KEY_PLACE_NAME = "placeName";
	private static final String KEY_LATEST = "latest";
	
	
	/**
	 * The reading the trend chart shows. showReadings sets it to the reading of type "index" and
	 * the reading menu can change it. It is null until then, and showHistory and
	 * showMonthlyHistory read its name.
	 */
	private ReadingBean selected;
	/**
	 * Menu item id of the chosen range; it starts at hourly, is changed by the range menu, and
	 * decides which chart setter showHistory uses.
	 */
	private int selectedChartId = R.id.trends_hourly_id;
	
	
	private final int[] titleColorAttr = {R.attr.textColorSectionTitle};
	/**
	 * A value of 0 means the theme attribute has not been resolved yet; see createSectionTitle.
	 */
	private int titleColor;
	
	/**
	 * Rebuilds the advice rows. Each row keeps the icon name as its content description and the
	 * action address as its tag, and openAdvice reads these back as title and URL.
	 */
	private void showHealthAdvice(ArrayList<InfoCard> advices) {
		if(adviceLayout == null) return;
		// The old rows are cleared before the empty check, so an empty list empties the layout but
		// leaves the section as visible as it was before.
		adviceLayout.removeAllViewsInLayout();
		if (ViewUtils.isEmpty(advices)) return;
		
		// The section is made visible only when at least one card arrives.
		View section = findViewById(R.id.place_detail_advice_section_id);
		section.setVisibility(View.VISIBLE);
		for (AdviceCard info : advices) {
			//add
			View itemView = layoutInflater.inflate(R.layout.health_advice_layout, adviceLayout, false);
			itemView.setOnClickListener(this);
			ImageView iconView = (ImageView) itemView.findViewById(R.id.health_advice_icon_id);
			TextView titleText = (TextView) itemView.findViewById(R.id.health_advice_title_id);
			TextView descriptionText = (TextView) itemView.findViewById(R.id.health_advice_description_id);
			
			// The icon background must be a GradientDrawable from the layout; it is recolored for
			// each card.
			GradientDrawable bg = (GradientDrawable) iconView.getBackground();
			bg.setColor(info.color);
			// A bundled icon resource takes priority over a remote icon. With neither one, the
			// icon from the layout stays.
			if(info.iconRes != 0) {
				iconView.setImageResource(info.iconRes);
			} else if(!TextUtils.isEmpty(info.iconAddress)) {
				imageLoader.display(iconView, info.iconAddress);
			}
			
			titleText.setText(info.title);
			descriptionText.setText(info.description);
			// data
			itemView.setContentDescription(info.iconName);
			// Read back by openAdvice as the URL to open.
			itemView.setTag(info.actionAddress);
			
			// add
			adviceLayout.addView(itemView);
		}
	}
	
	/**
	 * Fills the gauge header from the first reading of latest. With a null bean or no readings, it
	 * only shows the no-data text and leaves the update time as it was.
	 */
	@SuppressLint("StringFormatInvalid")
	private void showLatestReading(LatestBean latest) {
		if(latest == null || ViewUtils.isEmpty(latest.readings)) {
			standardText.setText(R.string.Common_NoData);
			return;
		}
		
		// index reading display
		PHAirReading index = latest.getReading(0);
		// getReading(0) may return null; the header then keeps its old values, but the update time
		// is still written.
		if(index != null) {
			// The presenter supplies the upper label for this kind, so the gauge runs from "0" to
			// that label and animates to the reading's ratio in its color.
			String max = presenter.getLatestValue(index.kind);
			airMeter.setLabels("0", max);
			airMeter.setFractionAnimated(index.ratio, index.color);
			
			indexText.setText(index.value);
			levelDescText.setText(index.level);
			// The level badge background is a GradientDrawable tinted with the reading's color.
			GradientDrawable shape = (GradientDrawable) levelDescText.getBackground();
			shape.setColor(index.color);
			standardText.setText(index.name);
		}
		
		// The update time is formatted in the default locale with a medium date and short time,
		// then put into the string resource's placeholder.
		String lastUpdateTime = getString(R.string.detail_updated_time,
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(latest.updateTime));
		timeText.setText(lastUpdateTime);
	}
	
	/**
	 * With null weather the weather layout keeps its earlier visibility and contents.
	 */
	private void showWeather(WeatherBean currentWeather) {
		if(currentWeather == null) return;
		Resources res = this.getResources();
		setViewVisibility(weatherLayout, View.VISIBLE);
		humidityText.setText(currentWeather.humidity);
		weatherText.setText(currentWeather.weather);
		// DisplayUtils maps the weather icon code to a drawable id.
		weatherIcon.setImageResource(DisplayUtils.weatherIconId(res, currentWeather.icon));
		Resources.Theme theme = this.getTheme();
		// Built with the activity theme so the vector icons pick up theme colors.
		VectorDrawableCompat windDrawable = VectorDrawableCompat.create(res, R.drawable.weather_summary_wind, theme);
		VectorDrawableCompat humidityDrawable = VectorDrawableCompat.create(res, R.drawable.weather_summary_humidity, theme);
		humidityText.setCompoundDrawablesRelativeWithIntrinsicBounds(humidityDrawable, null, null, null);
		windText.setCompoundDrawablesRelativeWithIntrinsicBounds(windDrawable, null, null, null);
		
		// wind text
		if(currentWeather.windKph < 0) {
			// A negative windKph is treated as no wind data: the direction arrow is hidden and the
			// speed reads "--".
			setViewVisibility(windDirectionIcon, View.GONE);
			windText.setText("--");
		} else {
			windText.setText(currentWeather.getWindSpeed(res));
			// The arrow is rotated by windDegrees, in degrees.
			windDirectionIcon.setRotation(currentWeather.windDegrees);
		}
	}
	
	/**
	 * Each row's content description is the source name, which onClick's text_id case uses as the
	 * launch target and as the event label.
	 */
	private void showDataSources(ArrayList<String> data) {
		// Cleared first so that repeated reports do not duplicate rows.
		dataSourcesLayout.removeAllViews();
		if(ViewUtils.isEmpty(data)) return;
		setViewVisibility(dataSourcesLayout, View.VISIBLE);
		for (String name : data) {
			TextView textView = (TextView) layoutInflater.inflate(R.layout.list_item_text, dataSourcesLayout, false);
			textView.setText(name);
			textView.setOnClickListener(this);
			textView.setContentDescription(name);
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null);
			dataSourcesLayout.addView(textView);
		}
	}
	
	private void addAirQualityForecast(ChartData data) {
		// Called before addAllergyForecast, so clearing here empties both sections.
		forecastLayout.removeAllViews();
		// Missing or empty data adds no title, so the section disappears along with the cleared
		// rows.
		if(data == null || ViewUtils.isEmpty(data.points)) return;
		ItemTextView itemText = createSectionTitle(R.string.detail_air_quality_forecast);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The title gets 30dp above it and 8dp below it, in pixels cached by initData.
		lp.topMargin = dip30Size;
		lp.bottomMargin = dip8Size;
		forecastLayout.addView(itemText, lp);
		
		for (LevelDescription point : data.points) {
			addForecastDay(point);
		}
	}
	
	/**
	 * Appends after the air-quality rows without clearing, so it must run after
	 * addAirQualityForecast, as onPlaceLoaded does.
	 */
	private void addAllergyForecast(ChartData data) {
		if(data == null || ViewUtils.isEmpty(data.points)) return;
		ItemTextView itemText = createSectionTitle(R.string.detail_allergy_forecast);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dip30Size;
		lp.bottomMargin = dip8Size;
		forecastLayout.addView(itemText, lp);
		
		for (LevelDescription point : data.points) {
			addForecastDay(point);
		}
	}
	
	/**
	 * Adds one day row: a date label, a value and a colored level badge.
	 */
	private void addForecastDay(LevelDescription data) {
		if(data == null) return;
		View view = layoutInflater.inflate(R.layout.air_forecast_layout, forecastLayout, false);
		TextView dayText = (TextView) view.findViewById(R.id.forecast_date_id);
		TextView valueText = (TextView) view.findViewById(R.id.forecast_value_id);
		TextView levelText = (TextView) view.findViewById(R.id.forecast_description_id);
		
		// A time that falls on today shows the "today" string. Any other day is formatted with
		// "%ta", which gives the abbreviated weekday name in the default locale, such as "Mon".
		if(DateUtils.isToday(data.time.getTime())) {
			dayText.setText(R.string.today);
		} else {
			dayText.setText(String.format("%ta", data.time));
		}
		
		valueText.setText(data.valueStr);
		levelText.setText(data.levelDescription);
		// The badge background is a GradientDrawable recolored with the day's level color.
		GradientDrawable bg = (GradientDrawable) levelText.getBackground();
		bg.setColor(data.color);
		forecastLayout.addView(view);
	}
	
	private void showStations(ArrayList<PlaceBean> stations) {
		if(ViewUtils.isEmpty(stations)) {
			setViewVisibility(stationsButton, View.GONE);
		} else {
			// The count is shown in parentheses, so three stations read "(3)".
			stationsButton.setRightText(String.format("(%s)", stations.size()));
			setViewVisibility(stationsButton, View.VISIBLE);
		}
	}
	
	/**
	 * type is 0 for daily and 1 for hourly, as passed by onWeatherLoaded and onClick. The adapter
	 * is created on the first non-empty list and reused after that. An empty list empties an
	 * existing adapter and creates none.
	 */
	private void showWeatherForecast(ArrayList<WeatherBean> weather, int type) {
		if(ViewUtils.isEmpty(weather)) {
			if(forecastAdapter != null) {
				forecastAdapter.setMode(type, new ArrayList<>());
			}
			return;
		}
		
		if(forecastAdapter == null) {
			forecastAdapter = new WeatherForecastAdapter(weather, type, this);
			forecastRecycler.setAdapter(forecastAdapter);
		} else {
			forecastAdapter.setMode(type, weather);
		}
	}
	
	private void showReadings(LatestBean data, TrendBean trends) {
		if(data == null) return;
		ArrayList<ReadingBean> readings = data.readings;
		if(ViewUtils.isEmpty(readings)) return;
		
		// The grid is cleared only once the readings are known to be non-empty, so an empty report
		// keeps the old tiles.
		readingGrid.removeAllViews();
		int index = 0;
		for (ReadingBean reading : readings) {
			// The reading of type "index" is left out of the grid and becomes the one charted by
			// the trend views. The section is shown only when at least one other reading was
			// added.
			if("index".equals(reading.type)) {
				selected = reading;
				trendsReadingNameText.setText(reading.name);
			} else {
				// index counts only tiles added to the grid, so the row margins in
				// createReadingItem follow grid positions.
				View itemView = createReadingItem(reading, index, readingGrid);
				readingGrid.addView(itemView);
				index++;
			}
		}
		if(index > 0) {
			readingSection.setVisibility(View.VISIBLE);
		}
		
		// load chart
		if(trends == null) return;
		// The chart first shows day data, using station values the presenter gives for the trend's
		// kind, and the value label becomes visible.
		trendsChartView.setScrollListener(chartScrollListener);
		trendsChartView.setDayData(trends.data, presenter.getStationValues(trends.kind), trends.name);
		ViewUtils.setVisibility(trendsValueText, View.VISIBLE);
	}
	
	/**
	 * Rebuilds the bulletin cards. Cards with an action address are clickable and keep that
	 * address as their content description for onClick.
	 */
	private void showBulletins(ArrayList<BulletinBean> bulletins) {
		bulletinLayout.removeAllViews();
		if(ViewUtils.isEmpty(bulletins)) return;
		for (BulletinBean bulletin : bulletins) {
			// Inflating against contentLayout with attach set to false gives LinearLayout params,
			// which the cast below and the top margin rely on. The view is then added to
			// bulletinLayout.
			View view = layoutInflater.inflate(R.layout.detail_bulletin_icon, contentLayout, false);
			TextView titleText = (TextView) view.findViewById(R.id.dashboard_bulletin_title);
			TextView detailText = (TextView) view.findViewById(R.id.dashboard_bulletin_subtitle);
			ImageView iconView = (ImageView) view.findViewById(R.id.dashboard_bulletin_icon);
			ImageView arrowView = (ImageView) view.findViewById(R.id.dashboard_bulletin_arrow);
			
			// add
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.topMargin = dip8Size;
			bulletinLayout.addView(view);
			
			titleText.setText(bulletin.text);
			// The second line is hidden when there is no subtitle text.
			if(TextUtils.isEmpty(bulletin.secondText)) {
				ViewUtils.setVisibility(detailText, View.GONE);
			} else {
				detailText.setText(bulletin.secondText);
				ViewUtils.setVisibility(detailText, View.VISIBLE);
			}
			// Without an action address the card is not clickable and its arrow is hidden.
			if(TextUtils.isEmpty(bulletin.actionAddress)) {
				view.setClickable(false);
				ViewUtils.setVisibility(arrowView, View.GONE);
			} else {
				view.setOnClickListener(this);
				view.setContentDescription(bulletin.actionAddress);
				ViewUtils.setVisibility(arrowView, View.VISIBLE);
			}
			// icon
			imageLoader.display(iconView, bulletin.iconAddress);
		}
	}
	
	/**
	 * Needs initViews to have run, since it uses collapsingToolbar, stationsButton and infoButton,
	 * and needs the presenter, since it starts the place load.
	 */
	private void initData() {
		// 把一些Dimen，保存为int值
		dip8Size = getDimensionSize(R.dimen.dip_8);
		horizontalMargin = getDimensionSize(R.dimen.activity_horizontal_margin);
		dip20Size = getDimensionSize(R.dimen.dip_20);
		dip30Size = getDimensionSize(R.dimen.dip_30);
		screenWidth = ViewUtils.getScreenWidth(getApplicationContext());
		
		App app = App.Companion.getInstance();
		// intent data
		Intent intent = getIntent();
		// There are two intent shapes. One is a parcelable place from startWithLatest, maybe with
		// a cached LatestBean. The other is plain id and name strings from startWithPlace or
		// startWithId.
		PlaceBean place = intent.getParcelableExtra(KEY_PLACE);
		if(place != null) {
			placeId = place.placeId;
			placeName = place.name;
			latest = intent.getParcelableExtra(KEY_LATEST);
			
		} else {
			placeId = intent.getStringExtra(KEY_PLACE_ID);
			placeName = intent.getStringExtra(KEY_PLACE_NAME);
		}
		
		collapsingToolbar.setTitle(placeName);
		// A cached reading is shown at once and its readings are handed to the presenter;
		// otherwise the presenter gets null.
		if(latest != null) {
			showLatestReading(latest);
			presenter.loadPlace(placeId, latest.readings);
		} else {
			presenter.loadPlace(placeId, null);
		}
		
		// menu
		Resources res = getResources();
		arrowDrawable = VectorDrawableCompat.create(res, R.drawable.arrow_right_theme, this.getTheme());
		stationsButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null);
		
		// info
		if(app.isDarkMode() || app.getThemeMode() == 2) {
			infoButton.setImageResource(R.drawable.detail_info);
		} else {
			TintedDrawable lightDrawable = new TintedDrawable(res, R.drawable.detail_info, res.getColor(R.color.gray));
			infoButton.setImageDrawable(lightDrawable);
		}
		infoButton.setOnClickListener(this);
	}
	
	/**
	 * Must run first in onCreate, because it sets the content view that every later lookup depends
	 * on.
	 */
	private void initViews() {
		setContentView(R.layout.activity_place_detail);
		
		// toolbar
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout_id);
		toolbar = (Toolbar) findViewById(R.id.place_detail_toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		// setSupportActionBar was just called, so the action bar exists here.
		ab.setDisplayHomeAsUpEnabled(true);
		// The collapsing toolbar shows the place name, so the action bar's own title is hidden.
		ab.setDisplayShowTitleEnabled(false);
		scrollView = (MScrollView) findViewById(R.id.place_detail_scroll_view);
		
		
		// content
		contentLayout = (LinearLayout) findViewById(R.id.place_detail_content_layout);
		bulletinLayout = (LinearLayout) findViewById(R.id.place_detail_bulletin_layout);
		airMeter = (AirMeterView)this.findViewById(R.id.detail_indexBar_id);
		indexText = (TextView)this.findViewById(R.id.detail_index_id);
		standardText = (TextView) this.findViewById(R.id.detail_standard_id);
		levelDescText = (TextView) findViewById(R.id.place_detail_level_description);
		infoButton = (ImageView) this.findViewById(R.id.detail_info_id);
		
		// weather
		weatherLayout = findViewById(R.id.place_detail_weather_layout);
		humidityText = (TextView) findViewById(R.id.place_detail_humidity_id);
		weatherText = (TextView) findViewById(R.id.place_detail_weather_id);
		weatherIcon = (ImageView) findViewById(R.id.place_detail_weather_icon_id);
		windText = (TextView) findViewById(R.id.place_detail_wind_id);
		windDirectionIcon = (ImageView) findViewById(R.id.place_detail_wind_direction_id);
		dataSourcesLayout = findViewById(R.id.place_detail_data_sources_id);
		timeText = (TextView) this.findViewById(R.id.place_detail_time_id);// update time
		
		// weekly forecast
		forecastLayout = (LinearLayout) findViewById(R.id.place_detail_forecast_layout_id);
		adviceLayout = findViewById(R.id.place_detail_health_advice_layout);
		
		
		// stations
		stationsButton = (FITextView) this.findViewById(R.id.place_detail_stations_btn_id);
		stationsButton.setOnClickListener(this);
	}
	
	/**
	 * Finds the reading grid and inflates the trends stub, then hooks up the reading and range
	 * pickers.
	 */
	private void initTrendsViews() {
		// readings
		readingSection = findViewById(R.id.place_detail_reading_section_id);
		readingGrid = (GridLayout) findViewById(R.id.place_detail_reading_layout_id);
		
		// trends
		ViewStub stub = (ViewStub) findViewById(R.id.place_detail_trends_viewstub);
		// Making the ViewStub visible inflates it, and the trend view lookups below depend on
		// that; this must happen before them.
		stub.setVisibility(View.VISIBLE);
		trendsValueText = (TextView) findViewById(R.id.trends_chart_value_id);
		trendsChartView = (AirChartView) findViewById(R.id.trends_chart_view_id);
		trendsReadingView = findViewById(R.id.trends_reading_id);
		trendsRangeView = findViewById(R.id.trends_range_id);
		trendsReadingNameText = (TextView) findViewById(R.id.trends_reading_name_id);
		trendsRangeText = (TextView) findViewById(R.id.trends_range_text_id);
		
		// One arrow drawable instance is shared as the end drawable of both picker labels.
		VectorDrawableCompat arrow = VectorDrawableCompat.create(this.getResources(), R.drawable.arrow_right_menu, this.getTheme());
		trendsRangeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
		trendsReadingNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
		// listeners
		trendsReadingView.setOnClickListener(this);
		trendsRangeView.setOnClickListener(this);
	}
	
	
	/**
	 * Builds one tile for the two-column reading grid, with the reading's kind as its tag for
	 * onClick.
	 */
	private View createReadingItem(ReadingBean reading, int index, ViewGroup container) {
		if(itemWidth == 0) {
			// 计算View的宽度
			itemWidth = (screenWidth - horizontalMargin * 2 - horizontalMargin) / 2;
		}
		View view = layoutInflater.inflate(R.layout.reading_item_layout, container, false);
		TextView unitText = (TextView) view.findViewById(R.id.detailsPollutant_unit_id);
		TextView kindText = (TextView) view.findViewById(R.id.detailsPollutant_name_id);
		TextView levelText = (TextView) view.findViewById(R.id.detailsPollutant_value_id);
		TextView description = (TextView) view.findViewById(R.id.detailsPollutant_desc_id);
		LinearProgressBar progressBar = (LinearProgressBar) view.findViewById(R.id.detailsPollutant_bar_id);
		
		// tag and listener
		view.setTag(reading.kind);
		view.setOnClickListener(this);
		kindText.setText(reading.name);
		levelText.setText(reading.value);
		description.setText(reading.level);
		unitText.setText(reading.unit);
		progressBar.setProgressColor(reading.color);
		
		// Inflating against the GridLayout container gives GridLayout params, which this cast
		// needs.
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
		params.width = itemWidth;
		params.setMarginStart(horizontalMargin);
		// index / 2 > 0 holds from the third tile on, so tiles 0 and 1 get no top margin and tiles
		// 2, 3 and later get 20dp.
		if(index / 2 > 0) {
			params.topMargin = dip20Size;
		}
		
		return view;
	}
	
	/**
	 * Builds a centered, all-caps, 12sp section title with a bottom border line in the theme's
	 * section-title color.
	 */
	private ItemTextView createSectionTitle(int titleRes) {
		if(titleColor == 0) {
			TypedArray a = this.obtainStyledAttributes(titleColorAttr);
			// The color falls back to opaque white if the attribute does not resolve. A resolved
			// value of 0 would be looked up again on each call.
			titleColor = a.getColor(0, 0xFFFFFFFF);
			a.recycle();
		}
		ItemTextView itemText = new ItemTextView(this);
		itemText.setBorderlines(false, true);
		itemText.setBorderlineColor(titleColor);
		itemText.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dip_4));
		itemText.setGravity(Gravity.CENTER_HORIZONTAL);
		itemText.setAllCaps(true);
		itemText.setTextColor(titleColor);
		itemText.setText(titleRes);
		itemText.setTextSize(12);
		
		return itemText;
	}
	
	
	/**
	 * Shows the map section once, centered on the place at zoom level 11, and scrolls to it.
	 */
	private void showMap(PlaceBean place) {
		if(place == null) return;
		if(mapFragment != null) return;
		findViewById(R.id.place_detail_map_section_id).setVisibility(View.VISIBLE);
		findViewById(R.id.place_detail_map_container_id).setVisibility(View.VISIBLE);
		mapFragment = AqiMapFragment.newInstance(place.latitude, place.longitude, 11.0F);
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.place_detail_map_container_id, mapFragment);
		ft.commit();
		// Running the pending transaction right away attaches the fragment's views, so the map_id
		// lookup below can find the view to scroll to.
		fm.executePendingTransactions();
		
		View mapView = findViewById(R.id.map_id);
		scrollView.scrollToView(mapView);
	}
	
	/**
	 * The row's content description is passed as the title and its tag as the URL; a missing value
	 * is passed as null.
	 */
	private void openAdvice(View view) {
		CharSequence title = view.getContentDescription();
		Object tag = view.getTag();
		String url = tag != null ? tag.toString() : null;
		FIDimWebActivity.Companion.launchWithParams(this, title != null ? title.toString() : null, url);
	}
	
	/**
	 * Returns the app name when nothing is loaded. Otherwise it builds something like "Title:
	 * IndexName 42 Good, PollenName 3 Low" from the index and allergy readings and drops the
	 * trailing ", ". With neither reading found, the result is just "Title:".
	 */
	private String buildShareText() {
		if(latest == null) return getString(R.string.app_name);
		StringBuilder builder = new StringBuilder(collapsingToolbar.getTitle());
		builder.append(":");
		PHAirReading index = latest.findIndexReading();
		if(index != null) {
			builder.append(String.format(" %s %s %s, ", index.name,
					index.value, index.level));
		}
		
		PHAirReading reading = latest.findAllergyReading();
		if(reading != null) {
			builder.append(String.format("%s %s %s, ", reading.name,
					reading.value, reading.level));
		}
		
		String text = builder.toString();
		return text.endsWith(", ") ? text.substring(0, text.length() - 2) : text;
	}
	
	/**
	 * Fills the place id and the app's selected standard id into the share URL template.
	 */
	private String buildShareUrl() {
		App app = App.Companion.getInstance();
		return String.format("https://air-quality.example/place/%s?standard=%s",
				placeId, app.getSelectedId());
	}
	
	/**
	 * Presenter callback with history points and axis labels. selectedChartId picks the day or
	 * month layout; any other id draws nothing here.
	 */
	@Override
	public void showHistory(ArrayList<LevelDescription> data, ArrayList<String> days) {
		switch (selectedChartId) {
			case R.id.trends_hourly_id:
				trendsChartView.setDayData(data, days, selected.name);
				ViewUtils.setVisibility(trendsValueText, View.VISIBLE);
				break;
			case R.id.trends_daily_id:
				trendsChartView.setMonthData(data, days, selected.name);
				ViewUtils.setVisibility(trendsValueText, View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Presenter callback with series grouped by key, drawn as a grouped chart under the selected
	 * reading's name.
	 */
	@Override
	public void showMonthlyHistory(ArrayMap<String, ArrayList<LevelDescription>> values, ArrayList<String> months) {
		trendsChartView.setGroupedData(values, months, selected.name);
	}
	
	/**
	 * Moves the value label horizontally to the selected point's offset and shows that point's
	 * label.
	 */
	private AirChartView.OnChartSelectListener chartScrollListener = new AirChartView.OnChartSelectListener() {
		@Override
		public void onValueSelected(String valueLabel, float xOffset) {
			trendsValueText.setTranslationX(xOffset);
			trendsValueText.setText(valueLabel);
		}
	};
	
	/**
	 * The range popup is built once from the menu resource and reused.
	 */
	private void showRangeMenu() {
		if(rangeMenu == null) {
			rangeMenu = new PopupMenu(this, trendsRangeView);
			rangeMenu.inflate(R.menu.menu_trends_range);
			rangeMenu.setOnMenuItemClickListener(trendsMenuListener);
		}
		rangeMenu.show();
	}
	
	/**
	 * The reading popup is built on first open from the readings present at that moment and is not
	 * rebuilt later. Every item shares one id, and its order is the index into latest.readings.
	 */
	private void showReadingMenu() {
		if(latest == null) return;
		ArrayList<ReadingBean> readings = latest.readings;
		if(ViewUtils.isEmpty(readings)) return;
		
		if(readingMenu == null) {
			readingMenu = new PopupMenu(this, trendsReadingView);
			readingMenu.setOnMenuItemClickListener(trendsMenuListener);
			Menu menu = readingMenu.getMenu();
			int length = readings.size();
			for (int i = 0; i < length; i++) {
				menu.add(Menu.NONE, R.id.trends_reading_name_id,
						i, readings.get(i).name);
			}
		}
		readingMenu.show();
	}
	
	private PopupMenu.OnMenuItemClickListener trendsMenuListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			// A reading item is mapped back through its order to latest.getReading. Any other id
			// is taken as a range choice and stored in selectedChartId. Both cases reload the
			// trend.
			if(id == R.id.trends_reading_name_id) {
				trendsReadingNameText.setText(item.getTitle());
				selected = latest.getReading(item.getOrder());
				loadReadingTrend(selected, selectedChartId);
			} else {
				trendsRangeText.setText(item.getTitle());
				selectedChartId = id;
				loadReadingTrend(selected, selectedChartId);
			}
			return true;
		}
		
		// Hourly asks for hourly history; daily and monthly both ask for daily history, with the
		// flag false for daily and true for monthly. It does nothing until a reading has been
		// selected.
		private void loadReadingTrend(ReadingBean reading, int id) {
			if(reading == null) return;
			switch (id) {
				case R.id.trends_hourly_id:
					presenter.loadHourlyHistory(placeId, reading);
					break;
				case R.id.trends_daily_id:
					presenter.loadDailyHistory(placeId, reading, false);
					break;
				
				case R.id.trends_monthly_id:
					presenter.loadDailyHistory(placeId, reading, true);
					break;
			}
		}
	};
	
	
	/**
	 * Passes only the id and name, so the page shows nothing until the presenter's report arrives.
	 */
	public static final void startWithPlace(Context context, PlaceBean place) {
		Intent intent = new Intent(context.getApplicationContext(), FIPlaceDetailActivity.class);
		intent.putExtra(KEY_PLACE_ID, place.placeId);
		intent.putExtra(KEY_PLACE_NAME, place.name);
		context.startActivity(intent);
	}
	
	public static final void startWithLatest(Context context, PlaceBean place, LatestBean latest) {
		Intent intent = new Intent(context.getApplicationContext(), FIPlaceDetailActivity.class);
		intent.putExtra(KEY_PLACE, place);
		intent.putExtra(KEY_LATEST, latest);
		context.startActivity(intent);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is added when the context is not an Activity, as Android requires for
	 * starting an activity from such a context.
	 */
	public static final void startWithId(Context context, String id, String name) {
		Intent intent = new Intent(context.getApplicationContext(), FIPlaceDetailActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(KEY_PLACE_ID, id);
		intent.putExtra(KEY_PLACE_NAME, name);
		context.startActivity(intent);
	}
	
	/**
	 * Inflates the weather stub and sets up the horizontal forecast list. Inflating replaces the
	 * stub, so this expects to run only once: a second call would not find the stub by its id.
	 */
	@Override
	public void onWeatherLoaded() {
		ViewStub stub = (ViewStub) findViewById(R.id.place_detail_weather_stub_id);
		stub.setLayoutResource(R.layout.weather_layout);
		stub.inflate();
		
		dailyButton = findViewById(R.id.detail_weather_daily_btn_id);
		hourlyButton = findViewById(R.id.detail_weather_hourly_btn_id);
		hourlyButton.setOnClickListener(this);
		dailyButton.setOnClickListener(this);
		
		forecastRecycler = findViewById(R.id.detail_weather_forecast_id);
		forecastRecycler.setNestedScrollingEnabled(false);
		forecastRecycler.setHasFixedSize(true);
		// Horizontal layout; nested scrolling is turned off because the list sits inside the
		// page's scroll view.
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, false);
		forecastRecycler.setLayoutManager(layoutManager);
		
		// load data
		ArrayList<WeatherBean> weather = presenter.getDailyWeather();
		// The daily forecast (type 0) is shown first, then the current conditions.
		showWeatherForecast(weather, 0);
		
		// weather
		showWeather(presenter.getCurrentWeather());
	}
	
	/**
	 * Dispatches by view id. Tiles, bulletins, data sources and advice rows carry their target in
	 * a tag or content description set when they were built.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.detail_weather_daily_btn_id:
				showWeatherForecast(presenter.getDailyWeather(), 0);
				break;
			
			case R.id.detail_weather_hourly_btn_id:
				showWeatherForecast(presenter.getHourlyWeather(), 1);
				break;
			
			case R.id.place_detail_stations_btn_id:
				StationsActivity.StationsLauncher.start(this, presenter.getPlaces(), presenter.getPlaceName());
				AppEvents.trackDetailSubordinate(placeName);
				break;
			
			case R.id.detail_info_id:
				FIDimWebActivity.launchReading(this, presenter.getCurrentPlaceId());
				break;
			
			case R.id.detailsPollutant_layout_id:// 各个污染物的方块，点击进入web网页
				// The tag is the reading kind set in createReadingItem.
				String tag = view.getTag().toString();
				FIDimWebActivity.launchReading(this, tag);
				break;
			
			case R.id.dashboard_bulletin_icon_layout:
				// The content description is the bulletin's action address set in showBulletins.
				FIWebActivity.launcher.launchSmart(this,
						view.getContentDescription().toString(),
						null, true);
				break;
			
			case R.id.text_id:
				// The content description is the source name set in showDataSources; it is both
				// the launch target and the tracked event label.
				String source = view.getContentDescription().toString();
				FIWebActivity.launcher.launchSmart(this, source, null, false);
				AppEvents.trackDetailDataSource(source);
				break;
			
			case R.id.health_advice_layout_id:
				openAdvice(view);
				break;
			
			case R.id.trends_reading_id:
				showReadingMenu();
				break;
			
			case R.id.trends_range_id:
				showRangeMenu();
				break;
		}
	}
	
	/**
	 * Recomputes the tile width with the same formula as createReadingItem and applies it to the
	 * tiles already in the grid.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// recompute the screen width
		screenWidth = ViewUtils.getScreenWidth(getApplicationContext());
		itemWidth = (screenWidth - horizontalMargin * 2 - horizontalMargin) / 2;
		int len = readingGrid.getChildCount();
		ViewGroup.LayoutParams params;
		for (int i = 0; i < len; i++) {
			params = readingGrid.getChildAt(i).getLayoutParams();
			params.width = itemWidth;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect before any view is
		// created.
		applyNoActionBarTheme(getThemeMode());
		super.onCreate(savedInstanceState);
		// The presenter, image loader and inflater must exist before the init calls, because
		// initData starts the load and the show methods inflate rows.
		presenter = new AirDataPresenter(this);
		imageLoader = ImageLoader.getInstance();
		layoutInflater = this.getLayoutInflater();
		initViews();
		initTrendsViews();
		initData();// 为组件填充值
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_share, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.reset();
		
		infoButton.setOnClickListener(null);
		if(hourlyButton != null) hourlyButton.setOnClickListener(null);
		if(dailyButton != null) dailyButton.setOnClickListener(null);
		stationsButton.setOnClickListener(null);
		if(trendsReadingView != null)
		trendsReadingView.setOnClickListener(this);
		if(trendsRangeView != null)
		trendsRangeView.setOnClickListener(this);
		if(trendsChartView != null) // reset
			trendsChartView.setScrollListener(null);
		if(adviceLayout != null) {
			int len = adviceLayout.getChildCount();
			if(len > 0) {
				for (int i = 0; i < len; i++) {
					adviceLayout.getChildAt(i).setOnClickListener(null);
				}
			}
		}
		
		if(readingGrid != null) {
			int len = readingGrid.getChildCount();
			if(len > 0) {
				for (int i = 0; i < len; i++) {
					readingGrid.getChildAt(i).setOnClickListener(null);
				}
			}
		}
		if(dataSourcesLayout != null) {
			int len = dataSourcesLayout.getChildCount();
			if(len > 0) {
				for (int i = 0; i < len; i++) {
					dataSourcesLayout.getChildAt(i).setOnClickListener(null);
				}
			}
		}
		
		if(forecastAdapter != null) {
			forecastAdapter.clear();
			forecastAdapter = null;
		}
		
		if(rangeMenu != null) {
			rangeMenu.setOnMenuItemClickListener(null);
			rangeMenu = null;
		}
		
		if(readingMenu != null) {
			readingMenu.setOnMenuItemClickListener(null);
			readingMenu = null;
		}
		
		layoutInflater = null;
		presenter = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
			
			case R.id.menu_share_id:
				
				// In this mode, sharing is blocked and a toast is shown instead.
				if(isDaMode()) {
					ToastHelper.Toaster.show(R.string.amap_da_disconnect);
					return true;
				}
				
				// Sharing goes through a sheet; the listener builds the content only when a target
				// is picked.
				ShareSheet.showDefault(this, new ShareListener());
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the URL and text when a target is selected, so the share reflects whatever reading is
	 * loaded at that moment; "detail" is passed as the share's label.
	 */
	private class ShareListener implements ShareSheet.TargetListener {
		
		@Override
		public void onSelected(ShareSheet.ShareTarget target) {
			
			String url = buildShareUrl();
			String text = buildShareText();
			ShareData data = ShareData.createTextShare(target, url,
					text, "detail");
			
			ShareLauncher launcher = new ShareLauncher();
			launcher.startShare(
					FIPlaceDetailActivity.this, data);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Page-end and page-start reports use the same page name, so each resume and pause pair
		// up.
		AppEvents.reportPageEnd("PlaceDetailActivity");
		AppEvents.reportPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEvents.reportPageStart("PlaceDetailActivity");
		AppEvents.reportResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Open popups are dismissed when the activity stops.
		if(rangeMenu != null)
			rangeMenu.dismiss();
		if(readingMenu != null)
			readingMenu.dismiss();
	}
	
	/**
	 * Replaces latest first, because the reading menu and share text read it. The air-quality
	 * forecast must come before the allergy forecast, since only the first clears the shared
	 * forecast layout.
	 */
	@Override
	public void onPlaceLoaded(AirReport report) {
		// latest
		latest = report.latest;
		showLatestReading(latest);
		showReadings(latest, report.history);
		showHealthAdvice(report.healthAdvices);
		// forecasts
		addAirQualityForecast(report.index);
		addAllergyForecast(report.pollen);
		
		showMap(report.place);
		showStations(report.subordinatePlaces);
		showDataSources(report.sources);
		showBulletins(report.bulletins);
		
		// Only when the intent gave no name is the title taken from the report's place.
		if(placeName == null && report.place != null) {
			placeName = report.place.name;
			collapsingToolbar.setTitle(placeName);
		}
	}
}
