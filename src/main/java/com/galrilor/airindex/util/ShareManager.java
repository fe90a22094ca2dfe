package com.galrilor.airindex.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * The older screens' sharing: the share channels to pick from, and the share itself through the
 * ShareSDK's platforms.
 */
public class ShareManager {
    public static final String WECHAT = "Wechat";
    public static final String MOMENTS = "WechatMoments";
    public static final String SINA = "SinaWeibo";
    public static final String TENCENT = "TencentWeibo";
    public static final String TWITTER = "Twitter";
    public static final String FACEBOOK = "Facebook";
    /** Sends the text alone. */
    public static final String TEXT_CHANNEL = "ShortMessage";
    public static final String[] SHARE_PLATFORMS = {WECHAT, MOMENTS, SINA, TWITTER, FACEBOOK, TEXT_CHANNEL};

    /** Hears the channel the user picked. */
    public interface ShareCallback {
        void onChannelSelected(String channel);
    }

    private static final ShareManager instance = new ShareManager();

    public static ShareManager getInstance() {
        return instance;
    }

    public static ShareManager getInstance(Context context) {
        return instance;
    }

    /** The channels in a panel at the top of the screen, below the status bar. */
    public void show(View anchor, final ShareCallback callback, int top) {
        Context context = anchor.getContext();
        ListView list = new ListView(context);
        list.setBackgroundResource(android.R.color.background_light);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, SHARE_PLATFORMS));
        final PopupWindow panel = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            panel.dismiss();
            callback.onChannelSelected(SHARE_PLATFORMS[position]);
        });
        panel.showAtLocation(anchor, Gravity.TOP, 0, top);
    }

    /** Starts the sharing SDK for the app. */
    public void init(Context context) {
        ShareSDK.initSDK(context);
    }

    public void release(Context context) {
        ShareSDK.stopSDK(context);
    }

    /** Whether the user bound an account of the platform. */
    public boolean isBound(Context context, String platform) {
        return ShareSDK.getPlatform(context, platform).isAuthValid();
    }

    /** Hands the text, and the image where there is one, to the platform. */
    public void share(Activity activity, String platform, String text, String imagePath) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setText(text);
        params.setImagePath(imagePath);
        ShareSDK.getPlatform(activity, platform).share(params);
    }
}
