/*
 * Adds devices of one brand by signing the user in through an OAuth page in an embedded WebView,
 * then asking the repository for that user's devices. A ViewFlipper shows an app link on its first
 * page and the WebView on its second. The next menu item flips forward, and the back key walks the
 * WebView history before flipping back. When a redirect carrying tokens and the matching random
 * state is intercepted, the tokens are stored in fields and a Handler message starts addDevice.
 * addDevice resolves a device id and runs a background task whose result goes to the hosting
 * activity as one device or a picker list.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.EditDevicesActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.AsyncTaskBase;
import com.galrilor.airindex.util.DeviceIdProvider;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.CityInfo2;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.data.DeviceRepository;
import com.galrilor.airindex.data.DeviceResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an EditDevicesActivity: onAttach casts to it, and loading, title and device
 * delivery all call back into it.
 */
public class IkairFragment extends BaseFragment implements View.OnClickListener {
    private final String tag = "IkairFragment";

    private EditDevicesActivity activity;
    private ViewFlipper flipper;

    private BrandBean brand;
    private final String storeUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ikair.ikair";
    private final String oauthUrl = "https://oauth.ikair.com/account?client_id=YOUR_CLIENT_ID&response_type=token";
    /**
     * Random hex value appended as the state parameter when the sign-in page loads. A redirect is
     * accepted only if it echoes this value, and a new one is made each time the WebView is
     * configured.
     */
    private String oauthState;

    private MenuItem nextMenuItem;
    private Button linkButton;
    private WebView webView;

    /**
     * Both tokens are set by the URL interceptor on the UI thread and read later by the task when
     * it builds the request. They stay null until a matching redirect arrives.
     */
    String accessToken;
    String refreshToken;
    /**
     * Created in onCreate and cleared in onDetach; its only job is to turn a message into an
     * addDevice call.
     */
    Handler handler;
    private DeviceRepository deviceRepository;

    /**
     * The brand travels in the arguments bundle under the key "object", so onCreate can read it
     * back even when the system recreates the fragment.
     */
    public static IkairFragment newInstance(BrandBean brandBean) {
        IkairFragment fragment = new IkairFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("object", brandBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is of any other type.
        activity = (EditDevicesActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Guarded so an existing handler is reused rather than replaced.
        if (handler == null) {
            handler = new RefreshHandler();
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            brand = bundle.getParcelable("object");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreate having found the brand in the arguments; without it this dereference
        // fails.
        activity.setTitle(brand.name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(tag, String.format("onCreateView(%s)", flipper == null));
        // The view tree is built only once per instance. A later call reuses the same flipper, so
        // the WebView keeps its page and history until onDetach clears it.
        if (flipper == null) {
            flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_ikair, container,false);
            linkButton = (Button) flipper.findViewById(R.id.deviceHint_linkBtn_id);
            ImageView iconView = (ImageView) flipper.findViewById(R.id.deviceHint_appIcon_id);
            ImageLoader.getInstance().display(iconView, brand.iconUrl);

            configureWebView();

            linkButton.setOnClickListener(this);
        }

        linkButton.setText(R.string.ikair_app);

        return flipper;
    }

    /**
     * Attaches both clients, turns on JavaScript and a wide viewport, turns zoom and caching off,
     * then starts sign-in by loading the authorize URL with a fresh state.
     */
    private void configureWebView() {
        webView = (WebView) flipper.findViewById(R.id.ikair_webView_id);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The state must be stored before loadUrl, because the interceptor compares every redirect
        // against this field.
        oauthState = newOauthState();
        webView.loadUrl(oauthUrl + "&state=" + oauthState);
    }

    /**
     * Formats 16 random bytes as 32 lowercase hex characters. %02x pads each byte to two digits
     * and treats it as unsigned: a byte of 10 gives "0a" and a byte of -1 gives "ff".
     */
    private static String newOauthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Returning true stops the WebView from loading the token redirect itself. Returning false
     * lets every other URL load normally.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Decoding first lets percent-encoded separators match the plain markers; a null
            // result fails the emptiness check below.
            url = decodeUrl(url);

            // 解析Url
            String token = "http://openvip.app.ikair.com.cn/#access_token=";
            String refresh = "&refresh_token=";
            String expires = "&expires_in=";
            // All three markers and the matching state must be present. Otherwise no tokens
            // are parsed and the page loads normally.
            if (!TextUtils.isEmpty(url) && url.contains(token) && url.contains(refresh) && url.contains(expires)
                    && oauthState != null && url.contains("state=" + oauthState)) {
                // Steps the WebView off the sign-in page before the device request starts.
                if (view.canGoBack()) {
                    view.goBack();
                }
                // The access token is the text between the end of the redirect prefix and the
                // first refresh marker, which requires the URL to begin with that prefix. For a
                // URL of prefix + "abc&refresh_token=def&expires_in=3600&state=…", accessToken
                // becomes "abc".
                String restString = url.substring(token.length());
                accessToken = restString.substring(0, restString.indexOf(refresh));

                // The refresh token is the text between the refresh marker and the next expires
                // marker, "def" in the example above. The expiry and state values are not kept.
                restString = url.substring(url.indexOf(refresh));
                refreshToken = restString.substring(refresh.length(), restString.indexOf(expires));

                // The device request is started through the handler rather than called directly
                // from inside the WebView callback.
                handler.sendEmptyMessage(0);
                return true;
            }
            return false;
        }
    };

    /**
     * Returns null for null or empty input and the UTF-8-decoded URL otherwise. If the encoding is
     * reported as unsupported, the URL is returned undecoded.
     */
    private String decodeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    private WebChromeClient webChromeClient = new WebChromeClient();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deviceHint_linkBtn_id:
                Utils.openUrl(getContext(), storeUrl);
                break;
        }
    }

    /**
     * Shows the loading indicator, then starts the task with the stored device id. When no id is
     * stored yet, it asks the provider for one and starts the task from that callback. The
     * indicator is dismissed in onPostExecute.
     */
    private void addDevice() {
        activity.showLoading();

        DeviceIdProvider provider = DeviceIdProvider.getInstance(activity.getApplicationContext());
        String idfv = provider.getDeviceId();

        // The repository must exist before the task runs, because fetchDevices reads this field.
        if (deviceRepository == null) {
            deviceRepository = DeviceRepository.getInstance(activity.getApplicationContext());
        }

        // 获取设备Id
        if (TextUtils.isEmpty(idfv)) {
            provider.requestDeviceId(new DeviceIdProvider.OnDeviceIdListener() {
                @Override
                public void onDeviceId(String deviceId) {
                    new IkairDeviceTask(deviceId).execute();
                }
            });
        } else { // 已有Id
            new IkairDeviceTask(idfv).execute();
        }
    }

    /**
     * Sends the stored tokens with location and phone details for this brand, then tags each
     * returned device before handing the result to the activity.
     */
    class IkairDeviceTask extends AsyncTaskBase<String, DeviceResult> {
        private String deviceId;

        public IkairDeviceTask(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Builds {brand, vendor_params:{access_token, refresh_token}, user_info:{lat, lon, idfv,
         * app_version, device_type, device_name, device_os}}, where device_name is BRAND and MODEL
         * joined by one space. Returns null if any put throws JSONException.
         */
        private String buildRequestJson() {
            String jsonString = null;

            try {
                CityInfo2 cityInfo = AIApp.getInstance().getCurrentCity();

                JSONObject token = new JSONObject();
                token.put("access_token", accessToken);
                token.put("refresh_token", refreshToken);

                JSONObject userInfo = new JSONObject();
                userInfo.put("lat", cityInfo.getLatitude());
                userInfo.put("lon", cityInfo.getLongitude());
                userInfo.put("idfv", deviceId);
                userInfo.put("app_version", Utils.getAppVersion());
                userInfo.put("device_type", "Android");
                userInfo.put("device_name", String.format("%s %s", android.os.Build.BRAND, android.os.Build.MODEL));
                userInfo.put("device_os", Build.VERSION.RELEASE);

                JSONObject json = new JSONObject();
                json.put("brand", brand.code);
                json.put("vendor_params", token);
                json.put("user_info", userInfo);

                jsonString = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonString;
        }

        @Override
        protected DeviceResult fetchDevices(String... params) {
            String requestString = buildRequestJson();
            DeviceResult deviceResult = deviceRepository.requestBrandDevices(requestString);
            if (deviceResult.isSuccess()) {
                ArrayList<DeviceBean> list = deviceResult.getList();
                for (DeviceBean deviceBean : list) {
                    deviceBean.category = "mine";
                    deviceBean.setBrand(brand);
                    deviceBean.idfv = deviceId;
                    //初始化添加数据;
                    deviceBean.status = 1;
                    deviceBean.type = 1;
                }
            }

            return deviceResult;
        }

        @Override
        protected void onPostExecute(DeviceResult deviceResult) {
            // Returns early when the fragment was detached meanwhile, since onDetach nulls both
            // fields; the loading indicator is then left as it is.
            if (activity == null || webView == null) {
                return;
            }
            activity.dismissLoading();
            // A second step back in case the WebView moved forward again while the request was
            // running.
            if (webView.canGoBack()) {
                webView.goBack();
            }
            if (deviceResult != null && deviceResult.isSuccess()) {
                ArrayList<DeviceBean> list = deviceResult.getList();
                // Several devices go to a picker. A single returned device is added
                // directly.
                if (list.size() > 1) {
                    activity.showDeviceList(list);
                } else if (!list.isEmpty()) {
                    activity.addDevice(list.get(0));
                }
            } else {
                // A null or failed result shows the failure toast.
                ToastHelper.show(R.string.add_device_fail, 0);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        nextMenuItem = menu.getItem(0);

        // When the WebView page is already showing, next stays hidden; it reappears only when back
        // returns to the first page.
        int indexOfChild = flipper.getDisplayedChild();
        if (nextMenuItem != null && indexOfChild > 0) {
            nextMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        nextMenuItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_nextBtn_id:
                // Next flips only from page 0 to the sign-in page, then hides itself.
                if (flipper.getDisplayedChild() == 0) {
                    flipper.showNext();
                }
                if (nextMenuItem != null) {
                    nextMenuItem.setVisible(false);
                }
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Called by the host for the back key and returns true when consumed. On the WebView page it
     * first steps back through history, and only when none is left does it flip back and show next
     * again. On the first page it returns false so the host handles the key.
     */
    public boolean handleBackPressed() {
        boolean handled = true;
        int indexOfChild = flipper.getDisplayedChild();
        if (indexOfChild == 1) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (nextMenuItem != null) {
                    nextMenuItem.setVisible(true);
                }
                flipper.showPrevious();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Detaches both clients before stopping and destroying the WebView, so no late callback
     * reaches this fragment. It then drops every view and collaborator reference, so a later
     * onCreateView inflates afresh because flipper is null.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.stopLoading();
            webView.removeAllViewsInLayout();
            flipper.removeViewInLayout(webView);
            flipper.removeAllViewsInLayout();
            webView.destroy();
        }
        linkButton.setOnClickListener(null);

        linkButton = null;
        flipper = null;
        webView = null;
        brand = null;
        activity = null;
        deviceRepository = null;
        handler = null;
    }

    /**
     * Ignores the message contents: any message starts addDevice.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            addDevice();
        }
    }
}
