/*
 * Opens the photo preview screen with the URL list and the selected index. When a view is given,
 * it uses a shared-element transition named after the selected URL. It falls back to a plain start
 * with custom enter and exit animations when there is no view, or when the transition throws
 * IllegalArgumentException. The context must be an Activity because of the casts, and with a view
 * the index must be within photoLists.
 */
package com.obmevia.zmtfeeds.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.obmevia.zmtfeeds.R;
import com.obmevia.zmtfeeds.activity.ZMTPhotoPreviewActivity;

import java.util.ArrayList;

public class PhotoPreviewUtil {

    public static void movePhotoPreview(Context mContext, View shareView, ArrayList<String> photoLists, int index) {
        Intent intent = new Intent(mContext, ZMTPhotoPreviewActivity.class);
        intent.putExtra("image_index", index);
        intent.putExtra("image_urls", photoLists);
        if (shareView != null) {
            try {
                ViewCompat.setTransitionName(shareView, photoLists.get(index));
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, shareView, ViewCompat.getTransitionName(shareView));
                ContextCompat.startActivity(mContext, intent, compat.toBundle());
            } catch (IllegalArgumentException e) {
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.browser_enter_anim, R.anim.browser_exit_anim);
            }
        } else {
            mContext.startActivity(intent);
            ((Activity) mContext).overridePendingTransition(R.anim.browser_enter_anim, R.anim.browser_exit_anim);
        }
    }

}
