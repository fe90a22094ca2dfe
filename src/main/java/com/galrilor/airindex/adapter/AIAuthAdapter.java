/*
 * Customizes the ShareSDK authorization page: creation turns off its pop-up animation and hides
 * the logo, and destroy does nothing.
 */
package com.galrilor.airindex.adapter;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class AIAuthAdapter extends AuthorizeAdapter {
    @Override
    public void onCreate() {
        disablePopUpAnimation();
        //隐藏ShareSDK的logo
        hideShareSDKLogo();
    }

    @Override
    public void onDestroy() {
    }
}
