/*
 * Edits one monitoring device's name, location, sharing switch and remark, then saves the changes
 * to the server and the local database. The caller passes the device and an action string through
 * start, and onCreate reads both before building the toolbar and views, which depend on the
 * device. A location is picked through LocationChooseActivity and comes back in onActivityResult;
 * a latitude and longitude of 0 and 0 mean no location. The done menu item checks the name and
 * runs SaveDeviceTask, whose result either finishes the screen with RESULT_OK or shows a network
 * failure toast.
 */
package com.galrilor.airindex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.api.DeviceRepository;
import com.galrilor.airindex.api.ServerResponse;
import com.galrilor.airindex.widget.ToastUtils;
import com.galrilor.airindex.db.DeviceDao;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**监测点设置*/
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	// 用于统计
			private final int themeStyle = 1;
	/**
	 * Page name reported to analytics in onCreate, onResume and onPause.
	 */
	private final String pageName = "MonitorSettingActivity";

	private Toolbar toolbar;
	private EditText nameEdit;
	private TextView locationsInfoText;
	private View chooseLocationsButton;
	private View closeButton;
	private SwitchCompat sharingSwitch;
	private TextView allowSeeText;
	private TextView remarkHint;
	private EditText remarkEdit;

	/**
	 * Working coordinates, copied from the device in initViews, then replaced by the chooser or
	 * reset by the close button; these are the values sent on save.
	 */
	private double latitude;
	private double longitude;
	private DeviceBean device;
	private String action;
	private String locationsFormat;
	/**
	 * Tracks whether a location is set and decides whether the close button is enabled.
	 */
	private boolean locationSet = false;

	 public static final void start(Activity activity, int requestCode, DeviceBean bean, String action_)
	 {
		// The result comes back to the caller's onActivityResult with requestCode; for the "add"
		// action no data intent is attached.
		Intent intent = new Intent(activity.getApplicationContext(), DeviceSettingActivity.class);
			intent.putExtra("object", bean);
		intent.putExtra("action", action_);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView for the views to use
		// it; a setting of 1 picks the light theme.
		if (1 == getOrientationSetting())
			setTheme(R.style.AppTheme_Light_NoActionBar);
		else
			setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		
		Intent intent = getIntent();
		// The device extra must be present, since setupToolbar and initViews read its fields
		// straight away.
		device = intent.getParcelableExtra("object");
		action = intent.getStringExtra("action");
		this.locationsFormat = getString(R.string.device_locations_info);
		setupToolbar();
		initViews();

		Analytics.logPageView(pageName);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		sharingSwitch.setOnCheckedChangeListener(null);
		chooseLocationsButton.setOnClickListener(null);
		closeButton.setOnClickListener(null);
		device = null;
		chooseLocationsButton = null;
		closeButton = null;
		sharingSwitch = null;
		nameEdit = null;
		locationsInfoText = null;
		allowSeeText = null;
		remarkHint = null;
		remarkEdit = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-cancelled result with data is taken as a chosen location; a missing lat or lon
		// extra keeps the current value.
		if (data != null && resultCode != Activity.RESULT_CANCELED)
		{
			locationSet = true;
			closeButton.setEnabled(locationSet);
			latitude = data.getDoubleExtra("lat", latitude);
			longitude = data.getDoubleExtra("lon", longitude);
			showLocation(latitude, longitude);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_done_id:
			save();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.deviceResult_chooseLocations_id:
				LocationChooseActivity.start(this, 1);
				break;
			case R.id.deviceResult_closeBtn_id:
				locationSet = false;
				// Zeroing both coordinates is how no location is stored, matching the 0 and 0
				// check in initViews, and these zeros are also what save sends.
				longitude = latitude = 0;
				closeButton.setEnabled(locationSet);
				locationsInfoText.setText(String.format(locationsFormat, getString(R.string.close_location_text)));
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
	{
		if (checked)
		{
			setViewVisibility(remarkHint, View.VISIBLE);
			setViewVisibility(remarkEdit, View.VISIBLE);
		}
		else
		{
			setViewVisibility(remarkHint, View.GONE);
			setViewVisibility(remarkEdit, View.GONE);
		}
	}
	
	private void save()
	{
		String name = nameEdit.getText().toString().trim();
		// The name is checked after trimming, so a name of only spaces is refused with a toast and
		// no request is made.
		if (TextUtils.isEmpty(name))
		{
			ToastUtils.show(R.string.device_specify_name, 0);
			return;
		}
		// The loading dialog stays up until SaveDeviceTask's onUploaded dismisses it.
		showLoading();
		SaveDeviceTask task = new SaveDeviceTask();
		task.execute();
	}
	
	private void setupToolbar()
	{
		toolbar = (Toolbar) findViewById(R.id.deviceSetting_toolbar_id);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		setTitle(device.displayName);
	}
	
	private void initViews()
	{
		nameEdit = (EditText) findViewById(R.id.deviceResult_name_id);
		chooseLocationsButton = findViewById(R.id.deviceResult_chooseLocations_id);
		closeButton = findViewById(R.id.deviceResult_closeBtn_id);
		locationsInfoText = (TextView) findViewById(R.id.deviceResult_locationsInfo_id);
		sharingSwitch = (SwitchCompat) findViewById(R.id.deviceResult_switch_id);
		allowSeeText = (TextView) findViewById(R.id.deviceResult_allowSee_id);
		remarkHint = (TextView) findViewById(R.id.deviceResult_remarkHint_id);
		remarkEdit = (EditText) findViewById(R.id.deviceResult_remarkEdit_id);
		
		if (device.sharingEnabled == 1)
		{
			// The checked state is set before the listener is attached below, so this first
			// setChecked does not call onCheckedChanged.
			sharingSwitch.setChecked(true);
			setViewVisibility(remarkHint, View.VISIBLE);
			setViewVisibility(remarkEdit, View.VISIBLE);
		}
		else
		{
			setViewVisibility(remarkHint, View.GONE);
			setViewVisibility(remarkEdit, View.GONE);
			sharingSwitch.setChecked(false);
		}
		sharingSwitch.setOnCheckedChangeListener(this);
		chooseLocationsButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		// append places the cursor after the existing name.
		nameEdit.append(device.displayName);
	    allowSeeText.setText(getString(R.string.device_allow_see_hint, device.allowSeeCount));
		latitude = device.latitude;
		longitude = device.longitude;
		// Both coordinates at 0 means the device has no location, and the close button stays
		// disabled because locationSet is still false.
		if (longitude == 0 && latitude == 0)
		{
			closeButton.setEnabled(locationSet);
			locationsInfoText.setText(String.format(locationsFormat, getString(R.string.close_location_text)));
		}
		else
		{
			locationSet = true;
			closeButton.setEnabled(locationSet);
			showLocation(latitude, longitude);
		}
		remarkEdit.append(device.displayDescription);
	}
	private void showLocation(double latitude, double longitude)
	{
		// For example, latitude 31.2 and longitude 121.5 give a new line followed by "31.2 ,
		// 121.5", which is then placed into the locations format string.
		String text = String.format("\n%s , %s", latitude, longitude);
		locationsInfoText.setText(String.format(locationsFormat, text));
	}
	/** 组装提交到服务器的设备设置 JSON，出错时返回 null */
	private String buildRequestJson()
	{
		String json;
		try
		{
			String name = nameEdit.getText().toString().trim();
			String remark = remarkEdit.getText().toString().trim();
			JSONObject info = new JSONObject();
			info.put("lat", latitude);
			info.put("lon", longitude);
			info.put("display_name", name);
			info.put("display_description", remark);
			info.put("display_brand_model", device.brandModel);
			// The switch state is sent as 1 or 0, the same encoding initViews reads from
			// sharingEnabled.
			info.put("sharing_enabled", sharingSwitch.isChecked() ? 1 : 0);
			JSONObject request = new JSONObject();
			request.put("device_id", device.deviceId);
			request.put("access_key", device.accessKey);
			// The request keeps device_id and access_key at the top level and nests the edited
			// fields under info.
			request.put("info", info);
			json = request.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	private class SaveDeviceTask extends AsyncTask<Void, Void, ServerResponse>
	{
		// Taken on the main thread when the task is created, so the worker never reads the screen's fields.
		private final String requestJson = buildRequestJson();
		private final DeviceBean device = DeviceSettingActivity.this.device;
		private final double latitude = DeviceSettingActivity.this.latitude;
		private final double longitude = DeviceSettingActivity.this.longitude;

		@Override
		protected ServerResponse doInBackground(Void... params)
		{
			Context context = getApplicationContext();
			DeviceRepository repository = DeviceRepository.getInstance(context);
			ServerResponse response = repository.updateDevice(requestJson);
			// On success the local copy takes the server's display fields when a device comes
			// back. The coordinates always come from the values captured when the task was
			// created, and then the device is written to the database.
			if (response.isSuccess())
			{
				DeviceBean bean = response.getDevice();
				if (bean != null)
				{
					device.brandModel = bean.brandModel;
					device.displayName = bean.displayName;
					device.displayDescription = bean.displayDescription;
					device.allowSeeCount = bean.allowSeeCount;
					device.sharingEnabled = bean.sharingEnabled;
				}
				device.latitude = latitude;
				device.longitude = longitude;
				DeviceDao manager = DeviceDao.getInstance(context);
				manager.saveDevice(device);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ServerResponse response)
		{
			onUploaded(response);
		}

		/**
		 * Runs on the main thread after the request; a null or unsuccessful response keeps the
		 * screen open so the user can try again.
		 */
		protected void onUploaded(ServerResponse response)
		{
			dismissLoading();
			if (response == null || !response.isSuccess())
				ToastUtils.show(R.string.network_connection_fail);
			else
			{
				// An added device returns RESULT_OK alone, while an edit hands back the device
				// from the server response under "object".
				if ("add".equals(action))
				{
					Analytics.logDeviceAdded();
					setResult(Activity.RESULT_OK);
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra("object", response.getDevice());
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		}
	}

}
