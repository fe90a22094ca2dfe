/*
 * Shows a full-screen splash advertisement passed in through start, made of an image and up to two
 * buttons, each of which may open a link. bindAd reads the ad from the intent, wires the clicks,
 * hides buttons whose link is empty, logs the impression and stores the ad through DeviceDao. A
 * click on the image or either button logs which one was pressed, opens its link when there is
 * one, and finishes the activity; close only finishes.
 */
package com.galrilor.airindex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.basics.Analytics;
import com.galrilor.airindex.bean.SplashADBean;
import com.galrilor.airindex.db.DeviceDao;
import com.galrilor.airindex.image.ImageLoader;

public class FISplashADActivity extends BaseActivity implements View.OnClickListener
{
    private SplashADBean ad;
    private DeviceDao dataManager;
    private ImageView adImage;
    private View button1;
    private View button2;
    private View closeButton;

    public static void start(Activity atv, SplashADBean bean)
    {
        Intent intent = new Intent(atv.getApplicationContext(), FISplashADActivity.class);
        intent.putExtra("object", bean);
        atv.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad_layout);
        adImage = (ImageView) findViewById(R.id.splashAD_img_id);
        button1 = findViewById(R.id.splashAD_btn1_id);
        button2 = findViewById(R.id.splashAD_btn2_id);
        closeButton = findViewById(R.id.splashAD_close_id);
        bindAd();
    }

    private void bindAd()
    {
        Intent intent = getIntent();
        // The ad extra must be present, because every later step reads its fields.
        ad = intent.getParcelableExtra("object");

        adImage.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        ImageLoader.getInstance().displayImage(adImage, ad.imageUrl);
        if (TextUtils.isEmpty(ad.button2Url))
        {
            button2.setVisibility (View.GONE);
            // With the second button gone, the first button's layout width is set to 1 pixel.
            button1.getLayoutParams ().width = 1;
        }

        if (TextUtils.isEmpty(ad.button1Url))
        {
            // This check runs after the one above, so when both links are empty both buttons are
            // hidden.
            button1.setVisibility (View.GONE);
        }

        Analytics.logSplashAdShow(ad.id);
        dataManager = DeviceDao.getInstance(getApplicationContext());
        // The shown ad is saved locally after the impression is logged.
        dataManager.saveSplashAd(ad);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        adImage.setContentDescription(null);
        adImage.setOnClickListener(null);
        button1.setOnClickListener(null);
        button2.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        ad = null;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.splashAD_img_id:
                // Clicks are logged with the element index as a string: "0" for the image, "1" and
                // "2" for the buttons.
                Analytics.logSplashAdClick(ad.id,"0");
                if (!TextUtils.isEmpty(ad.imageLinkUrl))
                {
                    AppUtils.openUrl(getApplicationContext(), ad.imageLinkUrl);
                }
                finish();
                break;
            case R.id.splashAD_btn1_id:
                Analytics.logSplashAdClick(ad.id,"1");
                if (!TextUtils.isEmpty(ad.button1Url))
                {
                    AppUtils.openUrl(getApplicationContext(), ad.button1Url);
                }
                finish();
                break;
            case R.id.splashAD_btn2_id:
                Analytics.logSplashAdClick(ad.id,"2");
                if (!TextUtils.isEmpty(ad.button2Url))
                {
                    AppUtils.openUrl(getApplicationContext(), ad.button2Url);
                }
                finish();
                break;
            case R.id.splashAD_close_id:
                // Closing logs no click and opens nothing.
                finish();
                break;
        }
    }
}
