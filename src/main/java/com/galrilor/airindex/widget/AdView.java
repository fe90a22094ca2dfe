/*
 * Rotates banner images in an ImageView. Each constructor creates a Handler whose handleMessage
 * takes the next ad in turn, shows it and, when there is more than one ad, posts message 1 again
 * after that ad's durationMs. setAds stores the list and starts the cycle by calling handleMessage
 * directly. showAd stores the ad address as the content description and starts an async bitmap
 * load; the load only shows its bitmap if its key still matches that description, so a late result
 * for an earlier ad is dropped. onDetachedFromWindow stops the cycle and empties the list.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import app.util2.ViewUtils;

import app.image.BitmapLoadTask;

import common.Helper;

import com.galrilor.airindex.bean.BannerBean;

/**
 * Description: 轮播显示Ad图片
 */
public class AdView<T extends BannerBean> extends ImageView {

    private BannerBean currentAd;
    private ArrayList<T> ads;
    private Handler rotationHandler;

    public AdView(Context context) {
        super(context);
        new Helper();
        // index lives inside the handler and survives between calls; it wraps to 0 once it reaches
        // the list size, e.g. with 3 ads it shows 0, 1, 2, then 0 again, and a list that shrank
        // also restarts at 0.
        rotationHandler = new Handler() {
            private int index = 0;

            @Override
            public void handleMessage(Message msg) {
                if (ads == null)
                    return;
                int count = ads.size();
                if (count == 0)
                    return;
                if (count <= index)
                    index = 0;
                currentAd = ads.get(index++);
                showAd(currentAd);
                // A single ad is shown once and never rescheduled.
                if (count > 1)
                    sendEmptyMessageDelayed(1, currentAd.durationMs);
            }
        };
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Helper();
        rotationHandler = new Handler() {
            private int index = 0;

            @Override
            public void handleMessage(Message msg) {
                if (ads == null)
                    return;
                int count = ads.size();
                if (count == 0)
                    return;
                if (count <= index)
                    index = 0;
                currentAd = ads.get(index++);
                showAd(currentAd);
                if (count > 1)
                    sendEmptyMessageDelayed(1, currentAd.durationMs);
            }
        };
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new Helper();
        rotationHandler = new Handler() {
            private int index = 0;

            @Override
            public void handleMessage(Message msg) {
                if (ads == null)
                    return;
                int count = ads.size();
                if (count == 0)
                    return;
                if (count <= index)
                    index = 0;
                currentAd = ads.get(index++);
                showAd(currentAd);
                if (count > 1)
                    sendEmptyMessageDelayed(1, currentAd.durationMs);
            }
        };
    }

    private void showAd(BannerBean ad) {
        // The content description is the token that AdImageTask compares its key against before
        // showing a bitmap.
        setContentDescription(ad.bannerAddress);
        AdImageTask task = new AdImageTask(ad.bannerAddress);
        // The thread pool lets several loads run at the same time instead of queueing on the
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public BannerBean getCurrentAd() {
        return currentAd;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (rotationHandler != null)
            rotationHandler.removeMessages(1);
        // setAds keeps the caller's list reference, so this clear() empties that same list.
        if (!ViewUtils.isEmpty(ads))
            ads.clear();
        ads = null;
        currentAd = null;
    }

    public void setAd(T ad) {
        // Only records the ad; it neither displays it nor changes the rotation.
        currentAd = ad;
    }

    public void setAds(ArrayList<T> datas) {
        ads = datas;
        if (!ViewUtils.isEmpty(ads)) {
            // Removing the pending message first keeps only one rotation chain; the null message
            // is never read, and index is not reset, so a new list carries on from the old
            // position.
            rotationHandler.removeMessages(1);
            rotationHandler.handleMessage(null);
        }
    }

    private class AdImageTask extends BitmapLoadTask {

        public AdImageTask(String adUrl) {
            super(adUrl, null, adUrl, -1, null);
        }

        private void showBitmap(Bitmap bitmap) {
            if (bitmap == null)
                return;
            if (getVisibility() != VISIBLE)
                return;
            // Bitmaps whose key no longer matches the latest description are ignored.
            if (TextUtils.equals(key, getContentDescription())) {
                // An image wider than the view is cropped to fill it, otherwise it is scaled to
                // fit whole.
                if (bitmap.getWidth() > getWidth())
                    setScaleType(ScaleType.CENTER_CROP);
                else
                    setScaleType(ScaleType.FIT_CENTER);
                setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Progress updates pass through the same checks as the final result.
            if (values == null)
                return;
            if (values.length == 0)
                return;
            showBitmap(values[0]);
        }
    }


}
