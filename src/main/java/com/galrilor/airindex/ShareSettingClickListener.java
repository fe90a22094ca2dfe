package com.galrilor.airindex;

import android.view.View;

import com.galrilor.airindex.util.ShareManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * The share accounts screen's taps: back, and a platform's row, which binds its account or, when it
 * is bound, unbinds it.
 */
class ShareSettingClickListener implements View.OnClickListener {
    private final AIShareSettingActivity activity;

    ShareSettingClickListener(AIShareSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String name;
        switch (v.getId()) {
            case R.id.shareSetting_sina_id: name = ShareManager.SINA; break;
            case R.id.shareSetting_tencent_id: name = ShareManager.TENCENT; break;
            case R.id.shareSetting_twitter_id: name = ShareManager.TWITTER; break;
            case R.id.shareSetting_facebook_id: name = ShareManager.FACEBOOK; break;
            default:
                activity.finish();
                return;
        }
        Platform platform = ShareSDK.getPlatform(activity, name);
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
            activity.updateBindState(0, name);
        } else {
            platform.setPlatformActionListener(activity.platformListener);
            platform.authorize();
        }
    }
}
