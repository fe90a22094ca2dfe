/*
 * Developer screen that shows the device serial number and UDID, with one button that wipes stored
 * device state and UDID, turns the app's ad flag off and starts FIService. The DeviceInfo
 * singleton fetched at creation is used both for the display and by the button handler.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.galrilor.airindex.util.UdidManager;
import com.galrilor.airindex.data.DeviceInfo;

public class FIDeveloperActivity extends BaseActivity implements View.OnClickListener {

    private DeviceInfo device;
    private View showAdButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        device = DeviceInfo.getInstance();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        showAdButton = findViewById(R.id.developer_showAd_id);
        TextView appInfo = (TextView)findViewById(R.id.developer_appInfo_id);

        showAdButton.setOnClickListener(this);
        // Both values are read only once here, so the text is not refreshed after the button
        // clears the UDID.
        appInfo.setText(String.format("SN = %s\nUDID = %s",
                device.getSerialNumber(),
                UdidManager.getInstance(getApplicationContext()).getUdid()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the button and drops the held references once it is
        // destroyed.
        showAdButton.setOnClickListener(null);
        showAdButton = null;
        device = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.developer_showAd_id: showAd(); break;
        }
    }

    private void showAd() {
        device.clearDeviceState();
        device.clearUdid();
        // The ad flag is turned off before FIService is started, so the service starts with it
        // already disabled.
        AIApp.getInstance().setAdEnabled(false);
        getApplicationContext().startService(new Intent(getApplicationContext(), FIService.class));
    }
}
