/*
 * Overrides the show and hide custom-view callbacks only to call the WebChromeClient defaults, so
 * behavior matches the base class.
 */
package app.util2;

import android.view.View;
import android.webkit.WebChromeClient;

public class FullscreenChromeClient extends WebChromeClient {

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
    }

}
