/*
 * Splash-advertisement screen built from a SplashADBean read from the Intent extra "object". A
 * tracking event with the ad's id is sent, then the ad image loads from its URL and up to two link
 * buttons and a close button are set up. Tapping the image opens its link if one exists and then
 * closes the screen; the two buttons open their links and leave it open; close only finishes.
 * Every close goes through the overridden finish, so the same exit animation always plays.
 */
package com.galrilor.airindex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.bean.SplashADBean;
import com.galrilor.airindex.image.ImageLoader;

public class AISplashADActivity extends BaseActivity implements View.OnClickListener {
    private View firstButton;
    private View secondButton;
    private View closeButton;
    private ImageView adImage;
    private SplashADBean adBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        // The bean must be present: its id is read two lines later and its fields again in
        // initViews and onClick.
        adBean = (SplashADBean) intent.getParcelableExtra( "object" );
        setContentView( R.layout.splash_ad_layout );
        // 统计
        TrackerService.trackSplash( getApplicationContext(), adBean.id );
        initViews();
    }

    private void initViews() {
        adImage = (ImageView) findViewById( R.id.splashAD_img_id );
        firstButton = findViewById(R.id.splashAD_btn1_id);
        secondButton = findViewById(R.id.splashAD_btn2_id);
        closeButton = findViewById(R.id.splashAD_close_id);

        adImage.setOnClickListener( this );
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage( adImage, adBean.imageUrl );

        // With no first link both buttons are hidden, even if a second link exists, so the second
        // button shows only when both links are set.
        if(TextUtils.isEmpty(adBean.firstButtonLink)){// 没有按钮链接时隐藏两个按钮
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
        }else if(TextUtils.isEmpty(adBean.secondButtonLink)){// 只有第一个按钮
            secondButton.setVisibility(View.GONE);
            // With only the first link, the second button is removed and the first's layout width
            // is set to 1.
            firstButton.getLayoutParams().width = 1;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so these animations replace the default exit, for the image and
        // close paths alike.
        overridePendingTransition( R.anim.activity_open_enter, R.anim.activity_close_exit );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners and the bean are cleared after the superclass has already torn down.
        adImage.setContentDescription( null );
        adImage.setOnClickListener( null );
        firstButton.setOnClickListener(null);
        secondButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        adBean = null;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        Context context;
        switch (viewId) {
            case R.id.splashAD_img_id:// 广告图片，点击后打开链接并关闭界面
                // The screen finishes whether or not a link exists, so an image without a link
                // just closes the ad.
                if(!TextUtils.isEmpty(adBean.imageLink)){
                    context = getApplicationContext();
                    Utils.openLink(context, adBean.imageLink);
                }
                finish();
                break;
            case R.id.splashAD_btn1_id:
                context = getApplicationContext();
                // This button is only visible when firstButtonLink is non-empty, so the link
                // passed here is never empty.
                Utils.openLink(context, adBean.firstButtonLink);
                break;
            case R.id.splashAD_btn2_id:
                context = getApplicationContext();
                // Visible only when both links are set, per initViews, so this link is non-empty
                // too.
                Utils.openLink(context, adBean.secondButtonLink);
                break;
            case R.id.splashAD_close_id:// 退出界面
                finish();
                break;
        }
    }

}
