package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import app.api.BravoTiaApiClient;
import app.api.PairChecklistResponse;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.NetworkCheckSet;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Do check Pairing status and Network status
 *  
 *
 */
public class DeviceTaskManager {
	private Context context;
	private TaskListener listener;
	private PairCheckTask pairCheckTask;
	private DeviceResultCallback resultCallback;
	
	// check devices
	private ExecutorService executor;
	private ArrayList<NetworkCheckSet> devices;
	
	public DeviceTaskManager(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void release() {
		// Checks are cancelled before the pool shuts down; shutdown accepts no new work but lets
		// queued tasks finish.
		cancelPairCheck();
		stopDevices();
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		resultCallback = null;
		context = null;
		listener = null;
	}
	
	public void cancelPairCheck() {
		if (pairCheckTask != null) {
			// Only a live task is cancelled; the reference is dropped either way.
			if (!pairCheckTask.isCancelled() && pairCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
				pairCheckTask.cancel(true);
			}
		}
		pairCheckTask = null;
	}
	
	/**
	 * Start Pair Check, unless one is still running.
	 */
	public void startPairCheck() {
		// An AsyncTask runs only once, so a finished or cancelled task is replaced by a new
		// instance.
		if (pairCheckTask == null || pairCheckTask.isCancelled() || pairCheckTask.getStatus() == AsyncTask.Status.FINISHED) {
			pairCheckTask = new PairCheckTask();
			pairCheckTask.execute();
		}
	}
	
	/**
	 * Start Network Check
	 */
	public void startDevices(ArrayList<NetworkCheckSet> checkSetList) {
		this.devices = checkSetList;
		if (executor == null) {
			// The pool is sized from the first list only and reused afterwards; an empty first
			// list throws IllegalArgumentException.
			executor = Executors.newFixedThreadPool(devices.size());
		}
		if (resultCallback == null) {
			resultCallback = new DeviceResultCallback();
		}
		// run
		for (NetworkCheckSet checkSet : devices) {
			// Every check set reports through the one shared callback.
			checkSet.runChecks(executor, resultCallback);
		}
	}
	
	public void stopDevices() {
		if (devices != null) {
			for (NetworkCheckSet mNetworkCheckSet : devices) {
				mNetworkCheckSet.cancelChecks();
			}
			devices = null;
		}
	}

	//check callback
	private class DeviceResultCallback implements NetworkCheckSet.CheckListener {

		@Override
		public void onChecksFinished(NetworkCheckSet checkSet) {
			// no stop current others devices network check
			if (listener != null) {
				listener.onDeviceResult(checkSet);
			}
		}
	}

	//pair list check
	private class PairCheckTask extends AsyncTask<Void, Void, PairChecklistResponse> {

		@Override
		protected PairChecklistResponse doInBackground(Void... params) {
			BravoTiaApiClient client = BravoTiaApiClient.getInstance(context);
			App app = App.Companion.getInstance();
			String lang = app.getLanguageTag();

			PairChecklistResponse response;
			// The CN region uses the cn checklist and all others use row; each falls back to the
			// English file when the language-specific fetch fails.
			if ("CN".equals(app.getRegionCode())) {
				String pairLink = String.format("https://sensorhub.example/app/philips/pair_check/%s_%s.json", "cn", lang);
				response = client.fetchRaw(pairLink);
				//try default
				if (!response.isSuccess()) {
					response = client.fetchRaw("https://sensorhub.example/app/philips/pair_check/cn_en.json");
				}
			} else {
				// global
				String pairLink = String.format("https://sensorhub.example/app/philips/pair_check/%s_%s.json", "row", lang);
				response = client.fetchRaw(pairLink);
				//try default
				if (!response.isSuccess()) {
					response = client.fetchRaw("https://sensorhub.example/app/philips/pair_check/row_en.json");
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(PairChecklistResponse result) {
			if (listener != null) {
				// Results are dropped after cancellation or after release has nulled the listener.
				if (!isCancelled()) {
					listener.onDevicesResult(result.checklist);
				}
			}
		}
	}
	
	/**
	 * onDevicesResult is called from onPostExecute, on the main thread.
	 */
	public interface TaskListener {
		//callback for network check 
		public void onDeviceResult(NetworkCheckSet set);
		// callback for pair list check
		public void onDevicesResult(ArrayList<NetworkCheckSet> devices);
	}
}
