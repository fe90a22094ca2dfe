/*
 * Shows the settings screen for the current purifier: the user can rename it, reach support by
 * phone, by a messaging app, by diagnostic email or through the help website, and read the terms
 * and privacy pages. onCreate builds the views through initViews, then takes the appliance from
 * CurrentApplianceManager; without one, the name comes from the launching intent's "name" extra
 * and the field is locked. Clicks go through onClick to helper methods that each start another
 * activity, while the toolbar's complete item sends the edited name to the device port. onDestroy
 * undoes the listeners and the context menu registration set up in initViews.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.util.NameCharFilter;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.manager.LanguageManager;
import com.galrilor.airindex.appliance.Appliance;
import com.philips.cdp.dicommclient.appliance.CurrentApplianceManager;
import com.philips.cdp.dicommclient.cpp.CppController;
import com.philips.cdp.dicommclient.discovery.DiscoveryManager;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import com.philips.cdp.dicommclient.port.common.FirmwarePortProperties;

import java.util.ArrayList;

/**
 * 飞利浦设备的“设置”页面
 */
public class PhilipsSettingActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText nameField;
    private View telLayout, wechatLayout, emailLayout, helpLayout;
    private View termsView, policyView;

    /**
     * Appliance taken in onCreate; when it is null, the screen only shows the name from the intent
     * and saveDeviceName does nothing.
     */
    Appliance appliance;
    private String applianceName;
    /**
     * Prefixes spliced into the asset names built by openWebPage, e.g. "terms" gives
     * philips_terms_en.html.
     */
    private final String termsKey = "terms", privacyKey = "privacy";

    /**
     * Line separator used throughout the diagnostic email body.
     */
    private final char newline = '\n';

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        appliance = (Appliance) CurrentApplianceManager.getInstance().getCurrentAppliance();
        if(appliance == null) {
            applianceName = getIntent().getStringExtra("name");
            nameField.setText(applianceName);
            // Locked because saveDeviceName needs an appliance to write the name to.
            nameField.setEnabled(false);
        } else {
            nameField.setText(appliance.getName());
        }
        setTitle(R.string.purifier_setting);
        // Counts each opening of this screen as a settings view.
        TrackerService.trackSettings(getApplicationContext());
    }

    private void initViews() {
        // Must come before every findViewById below, or they would find no views.
        setContentView(R.layout.philips_ap_setting_layout);
        toolbar = (Toolbar) findViewById(R.id.philipsSetting_toolbar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Shows the up arrow without the app icon.
        actionBar.setDisplayShowHomeEnabled(false);

        nameField = (EditText) findViewById(R.id.philipsSetting_name_id);
        // Filters run in array order: NameCharFilter first, then the 30-character cap.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new NameCharFilter();
        filters[1] = new InputFilter.LengthFilter(30);
        nameField.setFilters(filters);
        // INFO: 电话
        telLayout = findViewById(R.id.philipsSetting_telLayout_id);
        // Only the phone row gets a context menu; onClick opens it with showContextMenu instead of
        // waiting for a long press.
        registerForContextMenu(telLayout);
        // INFO: 微信
        wechatLayout = findViewById(R.id.philipsSetting_wechatLayout_id);
        // INFO: 邮件
        emailLayout = findViewById(R.id.philipsSetting_emailLayout_id);
        // INFO: 帮助
        helpLayout = findViewById(R.id.philipsSetting_helpLayout_id);
        // INFO: 使用条款
        termsView = findViewById(R.id.philipsSetting_terms_id);
        // INFO: 隐私政策
        policyView = findViewById(R.id.philipsSetting_policy_id);

        telLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        termsView.setOnClickListener(this);
        policyView.setOnClickListener(this);

        TextView telNumView = (TextView) findViewById(R.id.philipsSetting_telNumber_id);
        // Shows both support numbers joined by " / ".
        telNumView.setText(String.format("%s / %s", getString(R.string.contact_philips_support_phone_num),
                getString(R.string.contact_philips_support_phone_num_2)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerForContextMenu in initViews.
        unregisterForContextMenu(telLayout);
        telLayout.setOnClickListener(null);
        wechatLayout.setOnClickListener(null);
        emailLayout.setOnClickListener(null);
        helpLayout.setOnClickListener(null);
        termsView.setOnClickListener(null);
        policyView.setOnClickListener(null);
        // References are dropped so views and the appliance are not held after the activity is
        // gone.
        telLayout = null;
        wechatLayout = null;
        emailLayout = null;
        helpLayout = null;
        termsView = null;
        policyView = null;
        toolbar = null;
        nameField = null;
        appliance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the item handled as menu_complete_id in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.contact_philips_support_msg3);
        // Items come from menu_philips_tel and are handled in onContextItemSelected.
        getMenuInflater().inflate(R.menu.menu_philips_tel, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean s;
        switch (item.getItemId()) {
            case R.id.philips_telNum1_id:
            case R.id.philips_telNum2_id:
                // The item title itself is used as the number, so both titles in menu_philips_tel
                // have to be dialable numbers.
                dialPhone(item.getTitle());
                s = true;
                break;
            default:
                s = super.onContextItemSelected(item);
                break;

        }
        return s;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean s;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back key.
                onBackPressed();
                s = true;
                break;
            case R.id.menu_complete_id:
                // Starts the rename, but the screen stays open.
                saveDeviceName();
                s = true;
                break;
            default:
                s = super.onOptionsItemSelected(item);
                break;
        }
        return s;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.philipsSetting_telLayout_id:
                view.showContextMenu();
                break;
            case R.id.philipsSetting_wechatLayout_id:
                openWeChat();
                break;
            case R.id.philipsSetting_emailLayout_id:
                sendDiagnosticEmail();
                break;
            case R.id.philipsSetting_helpLayout_id:
                Utils.openUrl(getApplicationContext(), getString(R.string.contact_philips_support_website));
                break;
            case R.id.philipsSetting_terms_id:
                // Opens the page first and then records the terms view.
                openWebPage(termsKey, getString(R.string.terms_and_conditions));
                TrackerService.trackTerms(getApplicationContext());
                break;
            case R.id.philipsSetting_policy_id:
                openWebPage(privacyKey, getString(R.string.privacy_policy));
                TrackerService.trackPrivacy(getApplicationContext());
                break;
            default:
				break;
        }
    }

    private void openWebPage(String flagPrefix, String title) {
        String languageCode = LanguageManager.getInstance().getLanguageName();
        String utl;
        if("简体中文".equals(languageCode)) {
            utl = "file:///android_asset/philips_"+flagPrefix+"_zh-Hans.html";
        } else if("繁體中文".equals(languageCode)) {
            utl = "file:///android_asset/philips_"+flagPrefix+"_zh-Hant.html";
        } else {
            utl = "file:///android_asset/philips_"+flagPrefix+"_en.html";
        }

        // AIWebActivity receives the asset URL and the page title as the "url" and "title" extras.
        Intent intent = new Intent(this, AIWebActivity.class);
        intent.putExtra("url", utl);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Launches the app with package pkg when it is installed; otherwise opens its store listing
     * through a market: URI.
     */
    private void openWeChat() {
        PackageManager packageManager = getPackageManager();
        String pkg = "com.tencent.mm";
        // Returns null when the package is not installed or has no launcher entry, which selects
        // the store branch.
        Intent intent = packageManager.getLaunchIntentForPackage(pkg);
        if (intent != null) {
            // 打开指定应用
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // 跳转到应用市场
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + pkg));
            startActivity(intent);
        }
    }

    private void dialPhone(CharSequence phoneNum) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; the user still
        // presses call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(Intent.createChooser(intent, "Air Purifier Support"));
    }

    /**
     * Builds a plain-text report with a fixed header, the app and OS versions and the app CPP id,
     * then one block per added appliance with its name, its EUI64 and, when known, its firmware
     * version. Each block ends with a blank line, and the report goes out through an email
     * chooser.
     */
    private void sendDiagnosticEmail() {
        String appVersion = String.format("App version: %s", Utils.getAppVersion());
        String platformVersion = String.format("Mobile platform version: %s", Build.VERSION.RELEASE);
        String appeui = String.format("App EUI64: %s", CppController.getInstance().getAppCppId());
        StringBuilder content = new StringBuilder("This is an automatically generated diagnostic email sent by the Philips smart air purifier App. The user of the App has initiated this email and likely requires assistance.")
                .append(newline)
                .append(newline)
                .append("Jan Rain User: AirIndex").append(newline)
                .append(appVersion).append(newline)
                .append("Mobile platform: Android").append(newline)
                .append(platformVersion).append(newline)
                .append(appeui).append(newline)
                .append(newline);

        ArrayList<Appliance> arrayList = (ArrayList<Appliance>) DiscoveryManager.getInstance().getAddedAppliances();
        // Numbers the blocks from 1, so the second appliance is headed with the purifier string
        // followed by "2:".
        int i = 0;
        for (Appliance item : arrayList) {
            content.append(getString(R.string.purifier)).append(i + 1).append(":")
                    .append(newline).append("Purifier Name: ").append(item.getName())
                    .append(newline).append("EUI64: ").append(item.getEui64())
                    .append(newline);
            FirmwarePortProperties firmwarePortProperties = (FirmwarePortProperties) item.getFirmwarePort().getPortProperties();
            // The firmware line is left out when the port has no properties yet.
            if (firmwarePortProperties != null) {
                content.append("Firmware Version: ").append(firmwarePortProperties.getVersion())
                        .append(newline);
            }
            content.append(newline);
            ++i;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_philips_support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "AC4373/75 diagnostics");
        intent.putExtra(Intent.EXTRA_TEXT, content.toString());
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Send this mail via:"));
    }

    /**
     * Acts only when the trimmed text differs from the current name: " Room " against "Room" sends
     * nothing. On a change it shows a toast, adds a DevicePortListener to the port before
     * setDeviceName so the listener is in place when the port reports back, and then writes the
     * name.
     */
    private void saveDeviceName() {
        if (appliance != null) {
            String name = nameField.getText().toString().trim();
            String oldName = appliance.getName();
            if (!TextUtils.equals(name, oldName)) {
                showToast();
                DevicePort devicePort = appliance.getDevicePort();
                devicePort.addPortListener(new DevicePortListener(
                        this, devicePort));
                devicePort.setDeviceName(name);
            }
        }
    }

}
