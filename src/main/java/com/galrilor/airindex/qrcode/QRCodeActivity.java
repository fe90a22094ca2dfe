/*
 * Shows a QR code built from text passed in the launch intent, with a name, an extra line and an
 * optional expiry countdown. Either start overload packs the values into one parcelable extra,
 * which onCreate reads back to fill the labels. showQrCode waits until the image view is laid out
 * so the bitmap matches its size, and starts the countdown only when a positive number of seconds
 * was given. ExpiryHandler then ticks once a second on the shared remainingSeconds until it blanks
 * the code. The share menu renders the screen below the toolbar to a cached PNG and passes it to
 * the chosen share target.
 */
package com.galrilor.airindex.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.BasicActivity;

import app.util2.BitmapUtils;
import share.ShareData;
import share.ShareLauncher;
import share.ShareSheet;

public class QRCodeActivity extends BasicActivity {
    private static final String PARAM_KEY = "object";

    private View rootLayout;
    private Toolbar toolbar;
    private ImageView qrImage;
    private TextView nameText;
    private TextView extraText;
    private TextView timerText;

    /**
     * Seconds still shown on the timer; values of zero or less mean no countdown runs, and
     * ExpiryHandler decrements it on each tick.
     */
    private int remainingSeconds;
    private ExpiryHandler expiryHandler;
    private QrDecoder codec;

    private QRCodeContent content;

    /**
     * Draws the root layout into a bitmap that leaves out the toolbar height and saves it as a PNG
     * in the cache, returning the path. For example, with a 1920 px root and a 168 px toolbar, the
     * bitmap is 1752 px tall.
     */
    private String saveQrImage() {
        int toolbarHeight = toolbar.getHeight();
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight() - toolbarHeight;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        // Shifting the canvas up by the toolbar height puts the content just below the toolbar at
        // y = 0, so the toolbar's strip falls outside the bitmap.
        canvas.translate(0, -toolbarHeight);
        rootLayout.draw(canvas);
        canvas.restore();

        // The name is the current time in milliseconds, so each share writes a new file.
        String name = String.format("%s.png", System.currentTimeMillis());
        String path = BitmapUtils.saveBitmapToCache(bitmap, name);
        // The pixels are already on disk, so the bitmap is freed and only the path is used
        // afterwards.
        bitmap.recycle();
        return path;
    }

    /**
     * Posting to the view delays the work until after layout; before that, getWidth and getHeight
     * would return 0.
     */
    private void showQrCode() {
        qrImage.post(new Runnable() {
            @Override
            public void run() {
                int width = qrImage.getWidth();
                int height = qrImage.getHeight();

                Bitmap bitmap = codec.encodeQrCode(width, height, content.code);
                qrImage.setImageBitmap(bitmap);

                // The first tick is scheduled only after the code is on screen, so the countdown
                // measures how long the code has been visible.
                if (remainingSeconds > 0) {
                    expiryHandler.scheduleTick();
                }
            }
        });
    }

    /**
     * Passing -1 as the seconds means the timer never starts, because only positive values are
     * counted down.
     */
    public static void start(Activity activity, String qrcode, String name, String hint) {
        QRCodeContent content = new QRCodeContent(qrcode, name, hint, -1);
        Intent intent = new Intent(activity.getApplicationContext(), QRCodeActivity.class);
        intent.putExtra(PARAM_KEY, content);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, String qrcode, String name, String hint, int seconds) {
        QRCodeContent content = new QRCodeContent(qrcode, name, hint, seconds);
        Intent intent = new Intent(activity.getApplicationContext(), QRCodeActivity.class);
        intent.putExtra(PARAM_KEY, content);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        applyNoActionBarTheme(getThemeMode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        rootLayout = findViewById(R.id.qrcode_layout);
        toolbar = findViewById(R.id.qrcode_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        qrImage = findViewById(R.id.qrcode_image);
        nameText = findViewById(R.id.qrcode_name);
        extraText = findViewById(R.id.qrcode_extra);
        timerText = findViewById(R.id.qrcode_timer);

        QRCodeContent content = getIntent().getParcelableExtra(PARAM_KEY);
        this.content = content;
        this.remainingSeconds = content.expireSeconds;
        nameText.setText(content.name);
        extraText.setText(this.content.extra);
        // The timer label is filled only when counting down; otherwise it keeps whatever text the
        // layout gives it.
        if (this.remainingSeconds > 0) {
            String cap = getString(R.string.AddAppliance_QRExpireSeconds, this.remainingSeconds);
            timerText.setText(cap);
        }

        String title = this.content.name;
        setTitle(title);

        codec = new QrDecoder();
        expiryHandler = new ExpiryHandler();
        showQrCode();
    }

    @Override
    protected void onDestroy() {
        // Drops pending ticks so the handler does not touch views after the activity is gone.
        expiryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_share_id:
                ShareSheet.show(this, new ShareListener());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the shared image only after a target is picked, so a dismissed sheet writes no file.
     */
    private class ShareListener implements ShareSheet.TargetListener {

        @Override
        public void onSelected(ShareSheet.ShareTarget target) {
            String path = saveQrImage();
            ShareData shareData = ShareData.createImageShare(target, path, content.extra, "QRCode");
            ShareLauncher launcher = new ShareLauncher();
            launcher.startShare(QRCodeActivity.this, shareData);
        }
    }

    /**
     * Counts down one step per message. With 3 seconds, the screen shows 3, then 2, 1 and 0 after
     * successive ticks, and the fourth tick clears the image and shows the expired text.
     */
    private class ExpiryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Once the count reaches zero no further tick is scheduled, so the countdown stops
            // here.
            if (remainingSeconds == 0) {
                qrImage.setImageBitmap(null);
                timerText.setText(R.string.AddAppliance_QRExpired);
            } else {
                // The pre-decrement shows the new value, so the label reads one less than before
                // this tick.
                timerText.setText(getString(R.string.AddAppliance_QRExpireSeconds, --remainingSeconds));
                scheduleTick();
            }
        }

        private void scheduleTick() {
            sendEmptyMessageDelayed(1, 1000);
        }
    }
}
