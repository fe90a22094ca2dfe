package com.galrilor.airindex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.DeviceBean;

import app.ads.DeviceControl;
import app.ads.PhilipsControl;
import app.ads.PhilipsDevicePresenter;
import app.db.AirDatabase;
import app.fragments.PhilipsDetailFragment;
import com.galrilor.airindex.fragment.PhilipsControlHintFragment;

/**
 * Control screen of one purifier. Opened with its device id ("deviceId") or its bean ("object");
 * shows the purifier's readings and controls (PhilipsDetailFragment) once the purifier is known
 * to its device manager (the cloud's for a cloud purifier, else the local network's), else the
 * connection hint (PhilipsControlHintFragment).
 */
public class PhilipsControlActivity extends BaseActivity {

    public static void start(Context context, String deviceId) {
        Intent intent = new Intent(context.getApplicationContext(), PhilipsControlActivity.class);
        intent.putExtra("deviceId", deviceId);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startWithDevice(Context context, DeviceBean device) {
        Intent intent = new Intent(context.getApplicationContext(), PhilipsControlActivity.class);
        intent.putExtra("object", device);
        context.startActivity(intent);
    }

    private DeviceBean device;
    private DeviceControl control;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_philips_control);
        toolbar = (Toolbar) findViewById(R.id.philips_control_toolbar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent.hasExtra("object")) {
            device = intent.getParcelableExtra("object");
        } else {
            device = AirDatabase.getInstance(this).getDevice(intent.getStringExtra("deviceId"));
        }
        if (device == null) {
            finish();
            return;
        }
        control = 6 == device.type ? new PhilipsDevicePresenter(device) : new PhilipsControl(device);
        setTitle(control.getName());
        if (savedInstanceState == null) {
            Fragment fragment = control.getDevice() == null
                    ? (Fragment) new PhilipsControlHintFragment() : new PhilipsDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.philips_control_container_id, fragment).commit();
        }
    }

    public DeviceControl getDeviceControl() {
        return control;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_philips_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_philips_control_setting_id:
                PhilipsSettingActivity.Companion.start(this, device.deviceId, device.type);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The detail screen releases the control when it goes; the hint leaves it to this screen.
        boolean released = getSupportFragmentManager()
                .findFragmentById(R.id.philips_control_container_id) instanceof PhilipsDetailFragment;
        super.onDestroy();
        if (control != null && !released) control.release();
    }
}
