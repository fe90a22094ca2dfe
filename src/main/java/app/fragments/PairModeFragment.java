/*
 * Hosts a WebView that shows the pairing-mode help page in the app's current language. The layout
 * is inflated once, and onViewCreated configures the WebView through initWebView before loading
 * the URL built from the language tag and passed through BackendRedirect. onPause and onResume are
 * forwarded to the WebView, and onDestroyView stops, detaches and destroys it. handleBackPress
 * lets the host step back through the page history before leaving the fragment.
 */
package app.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.http.BackendRedirect;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

public class PairModeFragment extends Fragment {

    private FrameLayout rootLayout;
    private WebView webView;

    private void initWebView() {
        final Configuration config = getResources().getConfiguration();
        // Keeps only the night-mode bits of uiMode, which are compared with UI_MODE_NIGHT_YES
        // below.
        int darkMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final WebSettings settings = webView.getSettings();
        // LOAD_NO_CACHE makes each load come from the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setForceDark exists from API 29, hence the check for versions above P (API 28).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (darkMode == Configuration.UI_MODE_NIGHT_YES) {
                settings.setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }
        // Setting a WebViewClient keeps link navigation inside this WebView instead of passing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (FrameLayout) inflater.inflate(R.layout.philips_pair_mode, container, false);
            webView = rootLayout.findViewById(R.id.philips_pair_mode_help_web);
        }
        return rootLayout;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Loading is stopped and the clients dropped first, then the WebView is removed from its
        // parent, and only then destroyed.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.removeAllViewsInLayout();
        rootLayout.removeView(webView);
        webView.destroy();
        rootLayout.removeAllViewsInLayout();
        webView = null;
        rootLayout = null;
    }

    @Override public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        initWebView();
        final String language = App.Companion.getInstance().getLanguageTag();
        // The language tag fills the single %s segment of the help page path.
        final String url = String.format("https://help.example/app/philips/ews/%s/ews-help.html", language);
        webView.loadUrl(BackendRedirect.redirect(url));
    }

    /**
     * Returns true when the WebView consumed the back press by going to the previous page; false
     * means the host should handle it.
     */
    public boolean handleBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
