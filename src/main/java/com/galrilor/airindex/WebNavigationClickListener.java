package com.galrilor.airindex;

import android.view.View;

/**
 * The web page's back, forward and refresh buttons.
 */
class WebNavigationClickListener implements View.OnClickListener {
    private final AIWebActivity activity;

    WebNavigationClickListener(AIWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_webview_back_id:
                if (activity.webView.canGoBack()) activity.webView.goBack();
                break;
            case R.id.web_webview_forward_id:
                if (activity.webView.canGoForward()) activity.webView.goForward();
                break;
            case R.id.web_webview_refresh_id:
                activity.webView.reload();
                break;
        }
    }
}
