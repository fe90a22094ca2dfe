/*
 * Full-screen ad activity: onCreate finds the image and three buttons, then bindAd reads the ad
 * from the intent extra "object", loads its banner and hides buttons whose address is empty.
 * bindAd also stamps the display time, saves the ad to the database and tracks the campaign. A
 * click on the image or a button tracks an action label, opens the matching address when present
 * and finishes the activity; close only finishes. onDestroy clears the listeners and drops the ad.
 */
package com.galrilor.airindex.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.FIInterstitialAd;

import java.util.Locale;

import app.db.AirDatabase;

import app.util2.ViewUtils;

import app.image.ImageLoader;

import ads.AppEvents;

public class FIInterstitialAdActivity extends AppCompatActivity implements View.OnClickListener {
   private ImageView adImage;
   private View btnOne;
   private View btnTwo;
   private View btnClose;
   private FIInterstitialAd ad;

   private void bindAd() {
      // The activity expects an FIInterstitialAd under "object", and every later step reads fields
      // of it.
      this.ad = (FIInterstitialAd)this.getIntent().getParcelableExtra("object");
      this.adImage.setOnClickListener(this);
      this.btnOne.setOnClickListener(this);
      this.btnTwo.setOnClickListener(this);
      this.btnClose.setOnClickListener(this);
      ImageLoader.getInstance().display(this.adImage, this.ad.bannerAddress);
      // The two checks are independent: with both addresses empty both buttons are gone, and with
      // only the first empty only the first button is hidden.
      if(TextUtils.isEmpty(this.ad.button2Address)) {
         this.btnTwo.setVisibility(View.GONE);
         this.btnOne.getLayoutParams().width = 1;
      }

      if(TextUtils.isEmpty(this.ad.button1Address)) {
         this.btnOne.setVisibility(View.GONE);
      }

      // The display time is stamped before saving so the stored record reflects this showing.
      this.ad.displayTime = System.currentTimeMillis();
      AirDatabase.getInstance(this.getApplicationContext()).saveAd(this.ad);
      AppEvents.trackCampaign(this.ad.campaignId);
   }

   @Override
   protected void attachBaseContext(Context newBase) {
      Locale locale = App.Companion.getInstance().getAppLocale();
      Context context = ViewUtils.wrapLocale(newBase, locale);
      super.attachBaseContext(context);
   }

   @Override
   public void onClick(View v) {
      // Action labels sent with the campaign id are "0" for the image and "1" and "2" for the
      // buttons, while close tracks nothing; every branch finishes the activity, even when no URL
      // is opened.
      switch(v.getId()) {
      case R.id.splashAD_btn1_id:
         AppEvents.trackSplashCampaignAction(this.ad.campaignId, "1");
         if(!TextUtils.isEmpty(this.ad.button1Address)) {
            ViewUtils.openUrl(this, this.ad.button1Address);
         }

         this.finish();
         break;
      case R.id.splashAD_btn2_id:
         AppEvents.trackSplashCampaignAction(this.ad.campaignId, "2");
         if(!TextUtils.isEmpty(this.ad.button2Address)) {
            ViewUtils.openUrl(this, this.ad.button2Address);
         }

         this.finish();
         break;
      case R.id.splashAD_close_id:
         this.finish();
         break;
      case R.id.splashAD_img_id:
         AppEvents.trackSplashCampaignAction(this.ad.campaignId, "0");
         if(!TextUtils.isEmpty(this.ad.actionAddress)) {
            ViewUtils.openUrl(this, this.ad.actionAddress);
         }

         this.finish();
         break;
      default:
         break;
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_interstitial_ad_layout);
      this.adImage = (ImageView)this.findViewById(R.id.splashAD_img_id);
      this.btnOne = this.findViewById(R.id.splashAD_btn1_id);
      this.btnTwo = this.findViewById(R.id.splashAD_btn2_id);
      this.btnClose = this.findViewById(R.id.splashAD_close_id);
      this.bindAd();
   }

   @Override
   protected void onDestroy() {
      // Listeners are cleared after super.onDestroy so the views no longer hold a reference to
      // this activity.
      super.onDestroy();
      this.adImage.setContentDescription(null);
      this.adImage.setOnClickListener(null);
      this.btnOne.setOnClickListener(null);
      this.btnTwo.setOnClickListener(null);
      this.btnClose.setOnClickListener(null);
      this.ad = null;
   }
}
