package app.ads;

import android.os.Handler;
import android.os.Looper;

import app.cloud.ApplianceManager;
import app.cloud.CloudCallback;
import app.cloud.CloudSession;
import app.philips.control.BaseControl;
import app.philips.control.ControlContract;
import app.util2.ViewUtils;
import appliance.BaseAppliance;

import com.galrilor.airindex.App;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.philips.AirQualityHistoryParser;
import com.galrilor.airindex.philips.PhilipsServiceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 *  Device control for a Philips appliance: name, model codes, history records and share links.
 *
 */
public class PhilipsDevicePresenter extends DeviceControl {
	private BaseControl dev;
	private ConnectionListener connListener;
	
	// History records cached per time type
	private HashMap<String, ArrayList<LevelDescription>> cachedRecords = new HashMap<>();

	private ApplianceManager deviceService;
	private Handler mainHandler;


	private DeviceStateListener deviceStateListener;
    private CloudSession shareService;

    public PhilipsDevicePresenter(DeviceBean deviceBean) {
		super(deviceBean);
		initServices();
	}

	private void connectDevice() {
		if (deviceService == null)
			return;

		// Created once and reused, so disconnectDevice removes the same instance it added.
		if (deviceStateListener == null) {
			deviceStateListener = new DeviceStateListener();
		}
		deviceService.addDiscoveryListener(deviceStateListener);
		deviceService.startDiscovery();
	}

	private void disconnectDevice() {
		if (deviceService == null)
			return;

		deviceService.removeDiscoveryListener(deviceStateListener);
		deviceService.stopDiscovery();
	}

	private void initServices() {
		// The existing manager and session are preferred; PhilipsServiceManager supplies them only
		// when none exists.
		deviceService = ApplianceManager.getExistingInstance();
		if (deviceService == null) {
			deviceService = PhilipsServiceManager.getInstance().getApplianceManager(App.Companion.getInstance());
		}

		shareService = CloudSession.getInstance();
		if (shareService == null) {
			shareService = PhilipsServiceManager.getInstance().getCloudSession(App.Companion.getInstance());
		}

		// The device id must resolve to a BaseControl, since dev is used below without a null
		// check.
		dev = (BaseControl) deviceService.getDevice(device.deviceId);

		mainHandler = new Handler(Looper.getMainLooper());
		connListener = new ConnectionListener();
		dev.addListener(connListener);
	}

	@Override
	public ControlContract getDevice() {
		return dev;
	}

	@Override
	public String getName() {
		if (dev != null) {
			return dev.getName();
		}
		// Falls back to the bean's name, or null when there is no bean.
		return device != null ? device.name : null;
	}

	@Override
	protected String getModelCode() {
		if (dev == null) {
			return super.getModelCode();
		}

		// The live device's model id wins; the base code is used when the device reports none.
		String code = dev.getModelId();
		if (code == null) {
			code = super.getModelCode();
		}
		return code;
	}

	@Override
	protected String getProductCode() {
		if (dev == null) {
			return super.getProductCode();
		}

		String code = dev.getModelType();
		if (code == null) {
			code = super.getProductCode();
		}
		return code;
	}

	@Override
	public void load(final String timeType) {
		// Records are cached per time type; a hit answers at once with code 0 and skips the
		// network. Failures are never cached, so the next load retries.
		final ArrayList<LevelDescription> cached = cachedRecords.get(timeType);
		if (cached != null) {
			listener.onResult(0, timeType, cached);
			return;
		}

		shareService.getHistory(dev.getApplianceId(), timeType, new CloudCallback<JSONArray>() {
			@Override
			public void onSuccess(JSONArray data) {
				if (listener == null)
					return;

				// Without filter values for this time type the data is dropped and no callback
				// fires.
				ArrayList<String> qualities = getFilters(timeType);
				if (qualities == null)
					return;

				ArrayList<Float> thresholds = ViewUtils.toFloatList(qualities);
				ArrayList<LevelDescription> records = AirQualityHistoryParser.parseRecords(data, timeType, thresholds);
				// Rechecked because release may have nulled these fields before this callback
				// runs.
				if (cachedRecords != null) {
					cachedRecords.put(timeType, records);
				}
				if (listener != null) {
					listener.onResult(0, timeType, records);
				}
			}

			@Override
			public void onFailure(String message) {
				if (listener != null) {
					// Failure reports -1 with no records.
					listener.onResult(-1, timeType, null);
				}
			}
		});
	}

	@Override
	public void setValueListener(final ValueListener valueListener) {
		// Requests a share code, then hands valueListener a link built from the appliance id and
		// that code, or null on failure.
		shareService.createShareCode(dev.getApplianceId(), new CloudCallback<String>() {
			@Override
			public void onSuccess(String response) {
				valueListener.onValue(String.format("https://app.sensorhub.example/philips-share?device_id=%s&code=%s", dev.getApplianceId(), response));
			}

			@Override
			public void onFailure(String message) {
				valueListener.onValue(null);
			}
		});
	}

	@Override
	public void release() {
		// Discovery and the connection listener are detached first, because both need
		// deviceService and dev, which are nulled below.
		disconnectDevice();
		dev.removeListener(connListener);
		cachedRecords.clear();
		
		super.release();
		
		// Posted tasks and late callbacks check listener, so after this they return without
		// calling out.
		cachedRecords = null;
        listener = null;
        shareService = null;
        deviceService = null;
        dev = null;
        connListener = null;
	}

	private class ConnectionListener implements BaseAppliance.Listener {

		private NotifyReadyTask notifyTask = new NotifyReadyTask();

		@Override
		public void onUpdated(BaseAppliance device) {
			// Updates reach the listener as onLost through one reused task on the main thread.
			mainHandler.post(notifyTask);
		}

		@Override
		public void onNameChanged(BaseAppliance applianceLogic, String name) {
			store.updateDeviceName(name, applianceLogic.getApplianceId());
			mainHandler.post(() -> notifyName(name));
		}

		@Override
		public void onDisconnected(BaseAppliance applianceLogic) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener == null) return;
					listener.onDisconnected();

					// Discovery restarts after a disconnect so the device is connected again when
					// it reappears; this is skipped once the listener is gone.
					connectDevice();
				}
			});
		}

		private void notifyName(String name) {
			if (listener != null) {
				listener.onNameChanged(name);
			}
		}

		private class NotifyReadyTask implements Runnable {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLost();
				}
			}
		}
	}

	private class DeviceStateListener implements ApplianceManager.DiscoveryListener {

		@Override
		public void onDeviceAdded(BaseAppliance device) {
			onDeviceUpdated(device);
		}

		@Override
		public void onDeviceUpdated(BaseAppliance device) {
			// Only the appliance this presenter controls is connected; other discovered devices
			// are ignored.
			if (device.equals(dev)) {
				device.connect();
			}
		}
	}

}
