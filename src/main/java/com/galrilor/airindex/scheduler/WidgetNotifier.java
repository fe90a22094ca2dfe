/*
 * Builds the ongoing air-quality notification from an AirQualityDetail and fetches that detail
 * over the network. A caller gets a detail from load with a place id, then passes it to update.
 * update fills a compact RemoteViews with the place name and first reading. When there are
 * bulletins, it also builds an expanded RemoteViews that repeats the header and stacks one child
 * row for each supported bulletin. Text colours follow the app's dark-mode flag at the moment each
 * view is filled, and both load paths first seed the app's selected standard when it is empty.
 */
package com.galrilor.airindex.scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.api.BravoTiaApiClient;
import app.api.NearbyResponse;

import app.util2.ViewUtils;

import ads.DisplayUtils;
import ads.NotificationHelper;

import com.galrilor.airindex.App;
import com.galrilor.airindex.FIBroadcastReceiver;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AirQualityDetail;
import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.BulletinBean;
import com.galrilor.airindex.bean.DashboardBean;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.ReadingBean;

import alarm.NotificationAlarmCanceller;

/**
 * Holds the app singleton and API client taken at construction. release drops both, while
 * loadLocal and loadCity only tolerate a null app, not a null client.
 */
public class WidgetNotifier {
	private Context context;
	private App app;
	private BravoTiaApiClient client;

	public WidgetNotifier(Context context) {
		this.context = context;
		this.app = App.Companion.getInstance();
		this.client = BravoTiaApiClient.getInstance(this.context);
	}

	public void release() {
		app = null;
		client =null;
	}

	/**
	 * Returns without posting unless data, its place and its latest block are all present, because
	 * the compact view and the tap intent read them unconditionally. The expanded view is built
	 * only for a non-empty bulletin list; otherwise null is handed to NotificationHelper as the
	 * big view.
	 */
	public void update(AirQualityDetail data) {
		if ( data == null ) {
			return;
		}
		
		if ( data.place == null || data.latest == null ) {
			return;
		}
		
		RemoteViews rvs = new RemoteViews("com.galrilor.airindex", R.layout.notification_widget);
		fillBasicInfo(rvs, data);
		
		RemoteViews bigViews = null;
		if ( ! ViewUtils.isEmpty(data.bulletins) ) {
			bigViews = new RemoteViews("com.galrilor.airindex", R.layout.notification_widget_big);
			fillBulletins(bigViews, data);
		}
		NotificationHelper.buildOngoingNotification(context, rvs, bigViews, createOpenIntent(data.place));
	}
	
	/**
	 * Tapping the notification sends a broadcast to FIBroadcastReceiver with the place id and
	 * name. Every call uses the same action and request code 2048 with FLAG_UPDATE_CURRENT, so it
	 * reuses one PendingIntent and replaces its extras, and only the most recently shown place is
	 * opened.
	 */
	private PendingIntent createOpenIntent(PlaceBean placeData) {
		Intent intent = new Intent(context, FIBroadcastReceiver.class);
		intent.setAction("com.galrilor.airindex.APPWIDGET_OPEN");
		intent.addCategory("com.galrilor.airindex");
		intent.setPackage("com.galrilor.airindex");
		intent.putExtra("id", placeData.placeId);
		intent.putExtra("placeName", placeData.name);
		return PendingIntent.getBroadcast(context, 2048, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void fillBasicInfo(RemoteViews rvs, AirQualityDetail data) {
		setPlaceName(rvs, data.place.name);
		// Reading 0 is the headline value; if it is null, setIndexInfo leaves the index views as
		// the layout defines them.
		setIndexInfo(rvs, data.latest.getReading(0));
	}
	
	/**
	 * The expanded layout repeats the header, then appends rows to notification_widget_layout in
	 * list order. A reading bulletin gets a colour-bar row, an advice bulletin a weather row and a
	 * campaign bulletin an icon row.
	 */
	private void fillBulletins(RemoteViews rvs, AirQualityDetail data) {
		setPlaceName(rvs, data.place.name);
		setIndexInfo(rvs, data.latest.getReading(0));
		
		for(BulletinBean item: data.bulletins)
		{
			// Other kinds add nothing.
			switch (item.kind)
			{
				case BulletinBean.KIND_READING:
					addColorBulletin(rvs, item);
					break;
				case BulletinBean.KIND_BULLETIN_ADVICE:
					addWeatherBulletin(rvs, item);
					break;
				case BulletinBean.KIND_BULLETIN_CAMPAIGN:
					addIconBulletin(rvs, item);
					break;
			}
		}
	}
	
	
	private void setPlaceName(RemoteViews rvs, String placeName) {
		rvs.setTextViewText(R.id.notification_widget_place_name, placeName);
		setPrimaryTextColor(rvs, R.id.notification_widget_place_name);
	}

	/**
	 * reading.color is applied through setBackgroundColor on the swatch view, so it must be an
	 * ARGB int rather than a resource id.
	 */
	private void setIndexInfo(RemoteViews rvs, ReadingBean reading) {
		if ( reading == null ) {
			return;
		}
		setPrimaryTextColor(rvs, R.id.notification_widget_index);
		setSecondaryTextColor(rvs, R.id.notification_widget_standard);
		rvs.setTextViewText(R.id.notification_widget_index, reading.value);
		rvs.setTextViewText(R.id.notification_widget_standard, reading.name);
		setTextWithColor(rvs, R.id.notification_widget_description, reading.level);
		rvs.setInt(R.id.notification_widget_color, "setBackgroundColor", reading.color);
	}

	private void setTextWithColor(RemoteViews rvs, int id, String text) {
		rvs.setTextViewText(id, text);
		setPrimaryTextColor(rvs, id);
	}
	
	/**
	 * Opaque white in dark mode, opaque black otherwise. The flag is read on every call, so a
	 * theme change shows at the next update.
	 */
	private void setPrimaryTextColor(RemoteViews rvs, int id) {
		if( app.isDarkMode() ) {
			rvs.setTextColor(id, 0xffffffff);
		}
		else {
			rvs.setTextColor(id, 0xff000000);
		}
	}
	
	/**
	 * White at 0x99 alpha in dark mode and opaque grey otherwise, so secondary text reads dimmer
	 * than primary text in both themes.
	 */
	private void setSecondaryTextColor(RemoteViews rvs, int id) {
		if( app.isDarkMode() ) {
			rvs.setTextColor(id, 0x99ffffff);
		}
		else {
			rvs.setTextColor(id, 0xff737373);
		}
	}
	
	/**
	 * Each bulletin is its own RemoteViews added as a child. The field mapping is secondText as
	 * title, text as subtitle and thirdText as value.
	 */
	private void addColorBulletin(RemoteViews rvs, BulletinBean item) {
		RemoteViews views = new RemoteViews("com.galrilor.airindex", R.layout.notification_widget_bulletin_color);
		// set text
		setPrimaryTextColor(views, R.id.notification_widget_bulletin_title);
		setPrimaryTextColor(views, R.id.notification_widget_bulletin_value);
		setSecondaryTextColor(views, R.id.notification_widget_bulletin_subtitle);
		views.setTextViewText(R.id.notification_widget_bulletin_title, item.secondText);
		views.setTextViewText(R.id.notification_widget_bulletin_subtitle, item.text);
		views.setTextViewText(R.id.notification_widget_bulletin_value, item.thirdText);
		views.setInt(R.id.notification_widget_bulletin_color, "setBackgroundColor", item.color);
		rvs.addView(R.id.notification_widget_layout, views);
	}
	
	private void addIconBulletin(RemoteViews rvs, BulletinBean item) {
		RemoteViews views = new RemoteViews("com.galrilor.airindex", R.layout.notification_widget_bulletin_icon);
		setPrimaryTextColor(views, R.id.notification_widget_bulletin_title);
		views.setTextViewText(R.id.notification_widget_bulletin_title, item.text);
		// The subtitle is hidden with GONE instead of left blank, so an empty secondText collapses
		// the row to title and icon.
		if ( TextUtils.isEmpty(item.secondText) ) {
			views.setViewVisibility(R.id.notification_widget_bulletin_subtitle, View.GONE);
		}
		else {
			setSecondaryTextColor(views, R.id.notification_widget_bulletin_subtitle);
			views.setTextViewText(R.id.notification_widget_bulletin_subtitle, item.secondText);
		}
		views.setImageViewResource(R.id.notification_widget_bulletin_icon, item.iconRes);
		rvs.addView(R.id.notification_widget_layout, views);
	}
	
	private void addWeatherBulletin(RemoteViews rvs, BulletinBean item) {
		RemoteViews views = new RemoteViews("com.galrilor.airindex", R.layout.notification_widget_bulletin_advice);
		setPrimaryTextColor(views, R.id.notification_widget_temp);
		setPrimaryTextColor(views, R.id.notification_widget_health_advice);
		views.setTextViewText(R.id.notification_widget_health_advice, item.secondText);
		// 气温
		views.setTextViewText(R.id.notification_widget_temp, item.weatherText);
		// The weather icon resource is resolved from weatherType by DisplayUtils rather than
		// carried on the bulletin.
		views.setImageViewResource(R.id.notification_widget_weather_icon, DisplayUtils.weatherIconId(context.getResources(), item.weatherType));
		// 健康建议
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Icon icon = Icon.createWithResource(context, item.iconRes);
			icon.setTint(item.color);
			views.setImageViewIcon(R.id.notification_widget_health_icon, icon);
		}
		else {
			views.setImageViewResource(R.id.notification_widget_health_icon, item.iconRes);
			views.setInt(R.id.notification_widget_health_icon, "setBackgroundColor", item.color);
		}
		rvs.addView(R.id.notification_widget_layout, views);
	}
	
	// ===================================================================================================
	//		读取城市的数据
	// ===================================================================================================
	public AirQualityDetail load(String placeId) {
		// 获取当前小部件的指定站点与数据
		if( TextUtils.isEmpty(placeId) || "NearestStation".equals(placeId) || "CurrentCity".equals(placeId) ) {
			// An empty id and the two sentinel ids use the location-based nearby request; any
			// other string is treated as a concrete place id.
			return loadLocal(placeId);
		}
		else {
			return loadCity(placeId);
		}
	}
	
	/**
	 * Returns null when the nearby request fails or has no localityPlace. For "NearestStation" the
	 * fallback place is used; if that is null, an empty detail is returned, which update then
	 * ignores because its place is null. An empty id or "CurrentCity" uses the locality place.
	 */
	private AirQualityDetail loadLocal(String placeId) {
		// If no standard is selected, it takes defaultStandard from the widget config. A failed
		// config fetch leaves it empty and loading goes on anyway.
		boolean isStandardEmpty = TextUtils.isEmpty( app == null ? null : app.getSelectedId() );
		if( isStandardEmpty ) {
			AppConfig config = client.fetchConf("widget", null);
			if ( config.isSuccess() ) {
				String selectedId = config.defaultStandard;
				if( app != null ) {
					app.setSelectedId(selectedId);
				}
			}
		}
		AirQualityDetail aqiDetail = new AirQualityDetail();
		NearbyResponse nearbyResponse = client.fetchNearbyWidget();
		if ( nearbyResponse.isSuccess() && nearbyResponse.localityPlace != null) {
			if( "NearestStation".equals(placeId) ) {
				DashboardBean fallPlace = nearbyResponse.getFallbackPlace();
				if ( fallPlace != null ) {
					aqiDetail.latest = fallPlace.latest;
					aqiDetail.place = fallPlace.place;
					aqiDetail.bulletins = fallPlace.bulletins;
				}
			}
			else {
				// 当前城市
				DashboardBean currentPlace = nearbyResponse.localityPlace;
				aqiDetail.latest = currentPlace.latest;
				aqiDetail.place = currentPlace.place;
				aqiDetail.bulletins = currentPlace.bulletins;
			}
			return aqiDetail;
		}
		return null;
	}
	
	private AirQualityDetail loadCity(String placeId) {
		// Same standard seeding as loadLocal, so either path can be called first.
		boolean isStandardEmpty = TextUtils.isEmpty( app == null ? null : app.getSelectedId() );
		if( isStandardEmpty ) {
			AppConfig config = client.fetchConf("widget", null);
			if ( config.isSuccess() ) {
				String selectedId = config.defaultStandard;
				if( app != null ) {
					app.setSelectedId(selectedId);
				}
			}
		}
		
		// The dashboard for a given id is also read from localityPlace. Failure or a missing place
		// gives null, which update treats as nothing to show.
		NearbyResponse nearbyResponse = client.fetchWidgetDashboard(placeId);
		if ( nearbyResponse.isSuccess() && nearbyResponse.localityPlace != null) {
			AirQualityDetail aqiDetail = new AirQualityDetail();
			DashboardBean currentPlace = nearbyResponse.localityPlace;
			aqiDetail.latest = currentPlace.latest;
			aqiDetail.place = currentPlace.place;
			aqiDetail.bulletins = currentPlace.bulletins;
			return aqiDetail;
		}
		return null;
	}
	
	
	// ===================================================================================================
	//		自动更新小部件
	// ===================================================================================================
	public static void scheduleUpdates(Context context, String placeId) {
		// Only null skips scheduling; an empty string still starts the alarm service and calls the
		// canceller.
		if( placeId == null ) {
			return;
		}
		JobAlarmService.startAlarmService(context);
		NotificationAlarmCanceller.cancel(context);
	}

}
