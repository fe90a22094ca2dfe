package com.galrilor.airindex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.galrilor.airindex.R;
import com.galrilor.airindex.widget.ToastHelper;

import java.text.DateFormat;
import java.util.Date;

import ads.AppEvents;
import app.ads.RemoveAdsPresenter;

/**
 * 功能：去广告页. Shows the price and whether ads are removed, pays with Alipay (signed-in users
 * only) and restores a purchase with its code, all through RemoveAdsPresenter.
 */
public class FIRemoveADActivity extends DABasicActivity implements RemoveAdsPresenter.RemoveAdsView, View.OnClickListener {

    private static final String logTag = "FIRemoveADActivity";

    private RemoveAdsPresenter presenter;
    private TextView priceView;
    private TextView statusView;
    private EditText codeInput;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FIRemoveADActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ad);
        setTitle(R.string.RemoveAds_Title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        priceView = findViewById(R.id.remove_ads_price_id);
        statusView = findViewById(R.id.remove_ads_status_id);
        codeInput = findViewById(R.id.remove_ads_code_id);
        findViewById(R.id.remove_ads_pay_id).setOnClickListener(this);
        findViewById(R.id.remove_ads_redeem_id).setOnClickListener(this);

        presenter = new RemoveAdsPresenter(this, this);
        showStatus();
        // With an account its configuration is refreshed together with the price.
        if (presenter.hasAccount()) presenter.fetchConfig();
        else presenter.loadNotice();
    }

    private void showStatus() {
        if (!presenter.isAdFree()) {
            statusView.setText(R.string.remove_ads_status_ads);
            return;
        }
        Date expiry = presenter.getExpiryDate();
        if (expiry == null) statusView.setText(R.string.remove_ads_status_removed);
        else statusView.setText(getString(R.string.Login_AdFreeUntil, DateFormat.getDateInstance().format(expiry)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.remove_ads_pay_id) {
            // An order is made for the signed-in account.
            if (presenter.hasAccount()) presenter.payWithAlipay();
            else FIUserActivity.start(this);
        } else if (id == R.id.remove_ads_redeem_id) {
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) codeInput.setError(getString(R.string.remove_ads_code_hint));
            else presenter.redeemCode(code);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEvents.reportPageStart(logTag);
        AppEvents.reportResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEvents.reportPageEnd(logTag);
        AppEvents.reportPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.release();
        presenter = null;
    }

    //////////////// RemoveAdsPresenter.RemoveAdsView
    @Override
    public void showError(int errorText) {
        ToastHelper.show(errorText);
    }

    @Override
    public void showNotice(String notice) {
        priceView.setText(notice);
    }

    @Override
    public void showConfigError(String msg) {
        ToastHelper.show(msg);
    }

    @Override
    public void onUnlockSuccess() {
        ToastHelper.show(R.string.remove_ads_status_removed);
        showStatus();
    }

    @Override
    public void onPaymentPending() {
        ToastHelper.show(R.string.remove_ads_pay_pending);
    }

    /**
     * The answer of a restore: a message of the server or of the app on failure.
     */
    @Override
    public void onPaymentResult(boolean success, String result) {
        if (success) onUnlockSuccess();
        else ToastHelper.show(result);
    }
}
