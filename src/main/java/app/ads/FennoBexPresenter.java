/*
 * Drives an air-quality device screen: it loads the device record by token, reads and writes
 * reminder and filter preferences, and runs background loads whose results reach the
 * PresenterView. History requests run on HistoryTask, and non-empty replies are cached in
 * historyRecords, so repeat calls to loadMonthlyHistory and loadRecentHistory are answered without
 * a request. ScreenTask first fetches level standards when no palette is held, then the health
 * advice card. Manual downloads report through DownloadCallback, which posts messages to UiHandler
 * for the view; UiHandler also drives a delayed refresh and a one-minute repeating tick. release
 * cancels running tasks, drops the refresh and tick messages and nulls the shared fields, so
 * methods without null checks must run before it.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.api.BravoTiaApiClient;
import app.api.DownloadTask;
import app.api.HistoryResponse2;
import app.db.AirDatabase;
import app.db.ReminderPrefs;
import app.fennobex.BaseFennoBexDevice;
import app.util2.Log2;
import app.util2.ViewUtils;

import ads.AppEvents;

import com.galrilor.airindex.App;
import com.galrilor.airindex.FennoBexFilterReceiver;
import com.galrilor.airindex.bean.AirLevelPalette;
import com.galrilor.airindex.bean.AirReport;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.FirmwareInfo;
import com.galrilor.airindex.bean.InfoCard;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.bean.StandardConfig;
import com.galrilor.airindex.bean.TrendBean;
import com.galrilor.airindex.philips.FennoBexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FennoBexPresenter {

	private DeviceBean device;
	private App app;
	private AirDatabase deviceDb;
	/**
	 * Cache of non-empty trend replies, searched by kind and interval; cleared and nulled by
	 * release.
	 */
	private ArrayList<TrendBean> historyRecords = new ArrayList<>();
	private BravoTiaApiClient repository;
	private ReminderPrefs reminderPrefs;
	/**
	 * Latest started tasks; each clears its own field in onPostExecute, and cancelTask methods
	 * clear them when they cancel.
	 */
	private ScreenTask screenTask;
	private HistoryTask historyTask;
	/**
	 * Source of level labels for the view; may stay null until ScreenTask fetches standards.
	 */
	private AirLevelPalette levelPalette;
	private UiHandler handler;
	private PresenterView view;
	private TimeTickReceiver timeTickReceiver;

	private Calendar calendar;

	/**
	 * UiHandler is created with Handler's no-argument constructor, which binds to the calling
	 * thread's Looper, so the presenter must be built on a Looper thread.
	 */
	public FennoBexPresenter(String token, PresenterView v){
		view = v;
		app = App.Companion.getInstance();
		levelPalette = app.getSelectedBrand();
		repository = BravoTiaApiClient.getInstance(app);
		handler = new UiHandler();
		calendar = GregorianCalendar.getInstance(ViewUtils.locale);
		reminderPrefs = new ReminderPrefs(app);
		deviceDb = AirDatabase.getInstance(app);
		device = deviceDb.getDevice(token);
	}

	/**
	* Whether the reminder is enabled and at least a day has passed since the last sync.
	*/
	public boolean isDailyCheckDue() {
		if(reminderPrefs == null) return false;

		if(reminderPrefs.isEnabled() == false) return false;// 没启用提醒,直接退出.

		// A last sync 23 hours ago returns false; 24 hours or more returns true.
		long lastCheckTime = reminderPrefs.getLastSync();
		long currTime = System.currentTimeMillis();
		// A last sync exactly one day old already counts as due.
		return (currTime - lastCheckTime) >= DateUtils.DAY_IN_MILLIS;
	}

	public void saveDeviceModelId(int modelId){
		if(deviceDb != null){
			deviceDb.setType3DeviceModelId(modelId);
		}
	}

	// 检查滤芯
	public void checkFilterLevel(int deviceFilterLev){
		if(reminderPrefs == null) return;

		// A threshold above the reported level counts as a reset: with threshold 10, level 5
		// tracks the event, while level 10 or higher does not.
		boolean isFilterReset = (reminderPrefs.getThreshold() > deviceFilterLev);
		if(isFilterReset){
			AppEvents.trackFennobexFilterReset();
		}
	}

	public void updateLastCheck(){
		if(reminderPrefs == null) return;

		reminderPrefs.setLastCheck(System.currentTimeMillis());
	}

	/**
	 * Delayed refresh (4) and repeating tick (5) messages are removed first, so neither fires once
	 * the view is null.
	 */
	public void release(){
		handler.removeMessages(4);
		handler.removeMessages(5);
		cancelScreenTask();
		cancelHistoryTask();

		if(historyRecords != null) historyRecords.clear();

		levelPalette = null;
		calendar = null;
		historyRecords = null;
		reminderPrefs = null;
		app = null;
		device = null;
		handler = null;
		repository = null;
		view = null;
	}

	/**
	 * This and the next two methods dereference reminderPrefs without a null check, so they must
	 * be called before release.
	 */
	public void resetReminderCounter(){
		reminderPrefs.setCounter(0);
	}

	public boolean hasReminder(){
		return reminderPrefs.isEnabled();
	}

	/**
	 * After 2 seconds, message 4 makes UiHandler record the check time and call onRefreshed.
	 */
	public void scheduleDelayedRefresh(){
		if(handler != null) handler.sendEmptyMessageDelayed(4, 2000L);
	}

	public void setReminderEnabled(boolean isOpenApp, Context context){
		reminderPrefs.setEnabled(isOpenApp);
		// Turning the reminder off also disables FennoBexFilterReceiver; turning it on leaves that
		// receiver as it is.
		if(isOpenApp == false){
			FennoBexFilterReceiver.cancelAlarms(context);
		}
	}

	public void setFilterThreshold(int filterThreshold){
		if(reminderPrefs == null) return;

		reminderPrefs.setThreshold(filterThreshold);
	}

	public String getUserToken() {
		// The default place is preferred, then the current one; null when neither is set.
		if(app.getDefaultPlace() != null) return app.getDefaultPlace().placeId;

		if(app.getCurrentPlace() != null) return app.getCurrentPlace().placeId;

		return null;
	}

	public DeviceBean getDevice() {
		return this.device;
	}

	public void updateModelAndName(String newModel, String newName) {
		if(deviceDb == null)  return;
		deviceDb.updateType3DeviceModel(newModel, newName);
	}

	public File getCachedManualFile(){
		// The stored MD5 is written by DownloadCallback.onDownloadCompleted after a download is
		// verified.
		String md5 = reminderPrefs.getExpectedMd5();
		File localFile = FennoBexUtils.getDataFile();
		// The cached file is returned only when its MD5 matches the stored one, without its
		// quotes and case-insensitively; otherwise null.
		if(md5 != null) md5 = md5.replaceAll("\"", "");
		if(md5 != null && localFile.exists()){
			String fileMd5 = ViewUtils.fileMd5(localFile);
			if(fileMd5 != null && fileMd5.equalsIgnoreCase(md5)){
				return localFile;
			}
		}
		return null;
	}

	public void saveLastSync(long syncTime) {
		if(deviceDb == null) return;

		// device must be non-null here; only deviceDb is checked.
		deviceDb.updateDeviceJoinTime(device.deviceId, syncTime);
	}

	public void loadMonthlyHistory(String stationId) {
		TrendBean safeHistory = findHistoryRecord("pm25", true);// 以服务端返回"interval"为准
		// A cached daily pm25 record with data is sent straight to the view, and no request is
		// made.
		if(safeHistory != null && !ViewUtils.isEmpty(safeHistory.data)){
			view.onHistoryLoaded(safeHistory.data, lookupLevelLabels("pm25"));
			return;
		}

		calendar.setTimeInMillis(System.currentTimeMillis());
		// start from the first day of the month 35 months back
		int month = calendar.get(Calendar.MONTH);

		// GregorianCalendar is lenient by default, so a negative month rolls back years: in March
		// (MONTH 2) the month becomes -33, which normalizes to April three years earlier, and day
		// 1 gives that month's start, rendered by %tF as yyyy-MM-dd.
		calendar.set(Calendar.MONTH, month-35);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		ChartRequestBean history = ChartRequestBean.createDailyPollutantRequest("pm25", String.format("%tF 00:00:00", calendar));
		startHistoryTask(stationId, history);
	}

	public void loadScreenData(String stationId) {
		// Any earlier screenTask reference is replaced without being cancelled, so release can
		// cancel only the latest one.
		screenTask = new ScreenTask(stationId);
		screenTask.execute();
	}

	public void scheduleRefreshCheck(){
		// The guard keeps a single chain going, since message 5 re-posts itself every 60 seconds;
		// a second call while one is pending adds nothing.
		if(handler.hasMessages(5) == false){
			handler.sendEmptyMessageDelayed(5, 60000L);
		}
	}

	public void loadRecentHistory(String stationId) {
		// Uses the cached hourly record; otherwise it requests hourly data for the last 30 days.
		TrendBean safeHistory = findHistoryRecord("pm25", false);
		if(safeHistory != null && !ViewUtils.isEmpty(safeHistory.data)){
			view.onHistoryLoaded(safeHistory.data, lookupLevelLabels("pm25"));
			return;
		}

		ChartRequestBean history = buildMonthQuery();
		startHistoryTask(stationId, history);
	}

	public String getAqiType(BaseFennoBexDevice fennobexDevice){
		// A live device object takes precedence; otherwise the stored model string picks the type,
		// and an unknown or null model gives null. device must be non-null on this path.
		if(fennobexDevice != null) return fennobexDevice.getAqiType();
		
		String model = device.modelNumber;
		
		if("FennoBex".equals(model)){
			return "fennobex_aqi";
		}
		if("FennoBex7101".equals(model)){
			return "fennobex_7101_aqi";
		}
		if("FennoBex9101".equals(model)){
			return "fennobex_9101_aqi";
		}
		// Only the AQI type is shared; the filter and FAQ documents still use 9111-specific names.
		if("FennoBex9111".equals(model)){
			// FennoBex9111 shares the 9101 AQI type.
			return "fennobex_9101_aqi";
		}
		if("FennoBexPro".equals(model)){
			return "fennobex_pro_aqi";
		}
		if("FennoBex9311".equals(model)){
			return "fennobex_9311_aqi";
		}
		if("FennoBexS7601".equals(model)){
			return "fennobex_s7601_aqi";
		}
		if("FennoBexS7611".equals(model)){
			return "fennobex_s7611_aqi";
		}
		
		return null;
	}

	public String getFilterChangeUrl(BaseFennoBexDevice fennobexDevice){
		// Models use different language helpers: getAppLanguage for FennoBex, getSupportedLanguage
		// for 7101, 9101, Pro and 9311, getLanguageCode for 9111, S7601 and S7611. FennoBexPro
		// maps to the 9301 document; unknown models give null.
		if(fennobexDevice != null) return fennobexDevice.getFaqUrlTemplate();
		
		String model = device.modelNumber;
		
		if("FennoBex".equals(model)){
			return String.format("https://vendor.example/app/fennobex/filter_change.html?lang=%s", FennoBexUtils.getAppLanguage());
		}
		if("FennoBex7101".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_GP7101_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9101".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_GP9101_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9111".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_GP9111_%s.pdf", FennoBexUtils.getLanguageCode());
		}
		if("FennoBexPro".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_GP9301_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9311".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_GP9311_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBexS7601".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_S7601_%s.pdf", FennoBexUtils.getLanguageCode());
		}
		if("FennoBexS7611".equals(model)){
			return String.format("https://vendor.example/app/fennobex/user_manual_S7611_%s.pdf", FennoBexUtils.getLanguageCode());
		}
		
		return null;
	}

	public String getFaqUrl(BaseFennoBexDevice fennobexDevice) {
		// Same model set and language-helper choice as getFilterChangeUrl, pointing at FAQ
		// documents instead.
		if(fennobexDevice != null) return fennobexDevice.getFaqUrl();

		String model = device.modelNumber;

		if("FennoBex".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_%s.pdf", FennoBexUtils.getAppLanguage());
		}
		if("FennoBex7101".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_GP7101_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9101".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_GP9101_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9111".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_GP9111_%s.pdf", FennoBexUtils.getLanguageCode());
		}
		if("FennoBexPro".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_GP9301_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBex9311".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_GP9311_%s.pdf", FennoBexUtils.getSupportedLanguage());
		}
		if("FennoBexS7601".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_S7601_%s.pdf", FennoBexUtils.getLanguageCode());
		}
		if("FennoBexS7611".equals(model)){
			return String.format("https://vendor.example/app/fennobex/faq_S7611_%s.pdf", FennoBexUtils.getLanguageCode());
		}

		return null;
	}
	
	public void downloadManual(FirmwareInfo bean, int deviceLevel) {
		if(bean == null) return;

		// The counter is set before the download starts, so it is kept even if the download fails.
		reminderPrefs.setCounter(deviceLevel);

		// Downloads to the same data file that getCachedManualFile checks later.
		File path = FennoBexUtils.getDataFile();
		new DownloadTask(new DownloadCallback(bean.md5), bean.url, path).start();
	}

	public int getFilterLevel() {
		return reminderPrefs.getDeviceLevel();
	}

	public void registerTimeTick(Context context) {
		// The receiver and its filter are created when none is held; unregisterTimeTick drops them.
		if(timeTickReceiver == null)
			timeTickReceiver = new TimeTickReceiver();

		// ACTION_TIME_TICK is sent once a minute and reaches only receivers registered in code,
		// which is why it is registered here.
		context.registerReceiver(timeTickReceiver, timeTickReceiver.getFilter());
	}

	public void unregisterTimeTick(Context context) {
		// The null check makes a repeated call a no-op; unregisterReceiver throws
		// IllegalArgumentException for a receiver that isn't registered.
		if(timeTickReceiver == null) return;

		context.unregisterReceiver(timeTickReceiver);
		timeTickReceiver = null;
	}

	private ChartRequestBean buildMonthQuery(){
		// 2592000000 ms is exactly 30 days; the start string has the form yyyy-MM-dd HH:00:00, so
		// minutes are dropped.
		long milliseconds = System.currentTimeMillis() - 2592000000L;
		calendar.setTimeInMillis(milliseconds);
		return ChartRequestBean.createHourlyPollutantRequest("pm25", String.format("%tF %tH:00:00", calendar, calendar));
	}

	private void cancelScreenTask(){
		// Only a task that is still running and not yet cancelled is cancelled and dropped; a
		// finished task has already cleared its field.
		if(isTaskActive(screenTask)){
			screenTask.cancel(true);
			screenTask = null;
		}
	}

	private void cancelHistoryTask(){
		if(isTaskActive(historyTask)){
			historyTask.cancel(true);
			historyTask = null;
		}
	}

	private void startHistoryTask(String stationId, ChartRequestBean history) {
		// Keeps at most one history request in flight. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so its stale result never reaches deliverHistory.
		cancelHistoryTask();
		historyTask = new HistoryTask(stationId, history);
		historyTask.execute();
	}

	private boolean isTaskActive(AsyncTask task){
		return task!=null && task.isCancelled()==false
				&& task.getStatus()!= AsyncTask.Status.FINISHED;
	}

	private void deliverHistory(TrendBean myHistory, String kind){
		// A null trend still reaches the view, with null data and the labels.
		if(myHistory == null) {
			view.onHistoryLoaded(null, lookupLevelLabels(kind));
		} else {
			// Empty results are not cached, so the next load sends a fresh request.
			if(ViewUtils.isEmpty(myHistory.data) == false){
				historyRecords.add(myHistory);
			}
			view.onHistoryLoaded(myHistory.data, lookupLevelLabels(kind));
		}
	}

	private ArrayList<String> lookupLevelLabels(String kind) {
		return (levelPalette == null) ? null : levelPalette.getLabels(kind);
	}

	private TrendBean findHistoryRecord(String kind, boolean byInterval){
		// The first record matching kind wins: byInterval true takes "daily", false takes
		// "hourly", and other intervals are skipped.
		if(ViewUtils.isEmpty(historyRecords) || kind==null) return null;

		for (TrendBean history : historyRecords) {
			if(kind.equals(history.kind) == false) continue;
			if(byInterval && "daily".equals(history.interval) ) return history;
			if(byInterval==false && "hourly".equals(history.interval) ) return history;
		}
		return null;
	}

	private class HistoryTask extends AsyncTask<Void, Void, HistoryResponse2> {

		private ChartRequestBean history;
		private String stationId;

		private HistoryTask(String stationId, ChartRequestBean history) {
			this.stationId = stationId;
			this.history = history;
		}

		@Override
		protected HistoryResponse2 doInBackground(Void... params) {
			// Runs on the AsyncTask worker thread; the request is built on the calling thread
			// before execute.
			return repository.fetchHistory(stationId, history);
		}

		@Override
		protected void onPostExecute(HistoryResponse2 trendWrapper) {
			// trendWrapper is used without a null check; reset and field clearing run even when
			// the result is discarded.
			if(isCancelled() == false && trendWrapper.isSuccess()) {
				deliverHistory(trendWrapper.trend, history.kind);
			}
			trendWrapper.reset();
			stationId = null;
			history = null;
			historyTask = null;
		}
	}

	private class ScreenTask extends AsyncTask<Void, Void, AirReport> {

		private String stationId;

		public ScreenTask(String stationId){
			this.stationId = stationId;
		}

		@Override
		protected AirReport doInBackground(Void... params) {
			// Standards are fetched at most until a brand is available, so lookupLevelLabels can
			// return labels; this runs on the background thread.
			if(levelPalette == null){
				// Runs on the worker thread and writes levelPalette, which the UI thread later
				// reads in lookupLevelLabels.
				StandardConfig bean = repository.fetchStandards();
				if(bean.isSuccess()){
					app.setBrandMap(bean.standards);
				}
				levelPalette = app.getSelectedBrand();
			}
			return repository.fetchHealthDetail(stationId);
		}
		
		@Override
		protected void onPostExecute(AirReport airReport) {
			if(isCancelled() == false && airReport.isSuccess()) {
				// Only the "window" advice card is passed to the view.
				InfoCard card = airReport.findHealthAdvice("window");
				view.onScreenLoaded(card);
			}
			airReport.reset();
			stationId = null;
			screenTask = null;
		}
	}

	/**
	 * Message codes: 1 progress percent, 2 downloaded file, 3 loading started (also posted on
	 * failure, stop or low space), 4 delayed refresh, 5 one-minute repeating tick.
	 */
	private class UiHandler extends Handler {

		private void postLoadingStarted(){
			sendEmptyMessage(3);
		}
		
		private void postDownloadProgress(float total, float current){
			// With total 2048 and current 512 this gives 25.0, rounded to 25. With total 0 it
			// gives NaN or Infinity, and Math.round returns 0 or Integer.MAX_VALUE.
			float percent = (current / total) * 100;
			int per = Math.round(percent);
			Message msg = obtainMessage(1, Integer.valueOf(per));
			sendMessage(msg);
		}
		
		private void postManualDownloaded(File object){
			sendMessage(obtainMessage(2, object));
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					int progress = (Integer)msg.obj;
					view.onDownloadProgress(progress);
					break;

				case 2:
					File file = (File)msg.obj;
					view.onManualDownloaded(file);
					break;

				case 3:
					view.onLoadingStarted();
					break;

				case 4:
					// Cases 4 and 5 stop when the view is gone, and case 5 then does not re-post,
					// which ends the tick chain.
					if(view == null) break;
					updateLastCheck();
					view.onRefreshed();
					break;

				case 5:
					if(view == null) break;
					view.onPeriodicTick();
					// Re-posting through the handler field keeps the chain on the same queue that
					// release clears.
					handler.sendEmptyMessageDelayed(5, 60000L);
					break;
			}
		}
	}
	
	private class DownloadCallback implements DownloadTask.DownloadListener2 {

		private String expectedMd5;
		
		public DownloadCallback(String urlMd5){
			this.expectedMd5 = urlMd5;
		}
		
		@Override
		public void onDownloadFailed(String url, File file) {
			// The field is read once into a local so the null check and the call see the same
			// reference even if release clears it meanwhile; the same pattern is used below.
			UiHandler h = handler;
			if(h != null) h.postLoadingStarted();
		}

		@Override
		public void onDownloadStopped(String sn, File file) {
			UiHandler h = handler;
			if(h != null) h.postLoadingStarted();
		}

		@Override
		public void onSpaceInsufficient(String sn) {
			UiHandler h = handler;
			if(h != null) h.postLoadingStarted();
		}

		@Override
		public boolean isComplete(String url, File file, long bytes) {
			if(file==null || file.exists()==false) return false;
			
			if(TextUtils.isEmpty(expectedMd5) == false){
				String expectedMd5 = this.expectedMd5;
				String downloadedMd5 = ViewUtils.fileMd5(file);
				// Quotes are removed if either end has one, and the case-insensitive compare lets
				// upper- and lower-case hex match.
				if(expectedMd5.startsWith("\"") || expectedMd5.endsWith("\"")){
					expectedMd5 = expectedMd5.replaceAll("\"", "");
				}
				Log2.logDebug("FennoBexPresenter", String.format("DownloadCallback-checkDownload(Cloud-MD5 ----   %s  ,  %s)", expectedMd5, downloadedMd5));
				return expectedMd5.equalsIgnoreCase(downloadedMd5);
			}
			return (bytes == file.length());
		}

		@Override
		public boolean isCancelled(String url) {
			// Never asks the downloader to stop.
			return false;
		}

		@Override
		public void onProgress(String url, float percent, long total, long current) {
			UiHandler h = handler;
			// The long counts are widened to float for the percent calculation.
			if(h != null) h.postDownloadProgress(total, current);
		}

		@Override
		public void onDownloadCompleted(String url, File file) {
			UiHandler h = handler;
			ReminderPrefs prefs = reminderPrefs;
			// After release either reference may be null; the file is then neither reported nor
			// recorded.
			if(h == null || prefs == null) return;
			h.postManualDownloaded(file);
			// The raw value is stored, quotes included; getCachedManualFile strips them when
			// reading it back.
			prefs.saveMd5(expectedMd5);
		}
	}

	/**
	 * Callbacks run on the Looper thread: through UiHandler, through onPostExecute, or from the
	 * time-tick receiver.
	 */
	public interface PresenterView{

		void onLoadingStarted();
		void onScreenLoaded(InfoCard screenAdvice);
		void onHistoryLoaded(ArrayList<LevelDescription> results, ArrayList<String> filterLabel);
		void onManualDownloaded(File file);
		void onDownloadProgress(int percent);
		void onTimeTick();
		void onPeriodicTick();
		void onRefreshed();
	}

	private class TimeTickReceiver extends BroadcastReceiver {

		private IntentFilter filter;

		/**
		 * The filter is built on first use and reused on later registrations.
		 */
		private IntentFilter getFilter(){
			if(filter == null){
				filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
			}
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts with any other action are ignored.
			if (Intent.ACTION_TIME_TICK.equals(action)==false) {
				return;
			}
			if(view == null) return;
			view.onTimeTick();
		}
	}
}
