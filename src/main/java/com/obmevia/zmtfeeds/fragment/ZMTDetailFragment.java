/*
 * Shows one feed item's detail page in a WebView and keeps the host informed of the page title.
 * The item comes serialized in the fragment arguments; showUrl reads it back and loads a URL
 * chosen by the item's type, or shows a toast when the network is down. When a page finishes
 * loading, the current title goes to a changeTitle listener, and ad items get a click record
 * written on a background task. Tapping a link on a page that already has a title opens a new
 * ZMTDetailActivity, passing the same bean rewritten to the tapped URL. Downloads go to an
 * external ACTION_VIEW intent, and the WebView's pause, resume and destroy calls follow the
 * fragment lifecycle.
 */
package com.obmevia.zmtfeeds.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obmevia.zmtfeeds.R;
import com.obmevia.zmtfeeds.activity.ZMTDetailActivity;
import com.obmevia.zmtfeeds.model.ZMTItemProBean;
import com.obmevia.zmtfeeds.util.DbUtil;
import com.obmevia.zmtfeeds.util.DownloadUtil;
import com.obmevia.zmtfeeds.util.NetworkUtil;
import com.obmevia.zmtfeeds.util.ThemUtil;

@SuppressLint("ValidFragment")
public class ZMTDetailFragment extends ZMTBaseFragment {
    private WebView zmt_webView;
    private String TAG = "ZMTDetailFragment";
    private ZMTItemProBean zmtItemBean;
    private changeTitle onChangeTitle;
    private ProgressBar zmt_ProgressBar;
    ClipDrawable drawable;
    DownloadUtil downloadUtil;
    /**
     * Set by the download listener and read by the next onPageFinished, which reports the download
     * label as the title instead of the page title and then clears the flag.
     */
    private boolean isDownload=false;


    private void initUI() {
        initWebView();
    }

    private void initView(View view) {
        zmt_webView = view.findViewById(R.id.zmt_webView);
        zmt_ProgressBar = view.findViewById(R.id.zmt_ProgressBar);
        // The theme colour gets a "#" prefix, so getDetailBarColor must return bare hex digits
        // such as "FF8800"; otherwise parseColor throws IllegalArgumentException.
        drawable = new ClipDrawable(new ColorDrawable(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getDetailBarColor())),
                Gravity.START,
                ClipDrawable.HORIZONTAL);
    }


    /**
     * Order matters: initView finds the WebView that initWebView configures, and showUrl runs last
     * so the clients and JavaScript setting are in place before the first load.
     */
    @Override
    protected void init() {
        initView(main);
        initUI();
        showUrl();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setContentView(inflater, R.layout.fragment_zmt_detail);
        if (!isViewShown && !isBuild) {
            lazyLoad();
        }
        return main;
    }


    /**
     * The key "ZMTItemProBean" must match the one showUrl reads, and it is also the extra name
     * used when a followed link opens a new detail activity.
     */
    public static ZMTDetailFragment newInstance(ZMTItemProBean ZMTItemProBean) {
        Bundle args = new Bundle();
        args.putSerializable("ZMTItemProBean", ZMTItemProBean);
        ZMTDetailFragment fragment = new ZMTDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ZMTDetailFragment() {
    }

    /**
     * Called from onPageFinished, and only "ad" items are logged. THREAD_POOL_EXECUTOR lets the
     * insert run alongside other AsyncTasks instead of waiting on the default serial queue.
     */
    public void ZMTWebFinished() {
        if (zmtItemBean.getType().equals("ad")) {
            Log.d(TAG, "开始记点击广告日志");
            new StartInsertLog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 刷新数据
     */
    public void showUrl() {
        // When arguments exist, the bean is read from them again on every call, replacing any
        // value given through setZmtItemBean.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            zmtItemBean = (ZMTItemProBean) mBundle.getSerializable("ZMTItemProBean");
        }

        // Nothing is loaded before initView has found the WebView, after onDestroy has nulled it,
        // or when no bean exists.
        if (zmt_webView != null && zmtItemBean != null) {
            switch (zmtItemBean.getType()) {
                case "ad":
                    break;
                case "news": {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        zmt_webView.loadUrl(zmtItemBean.getZmtItemBean().getDetailUrl());
                    } else {
                        Toast.makeText(getActivity(), "当前网络不可用，请稍后再试。", Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
                case "video": {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        String clickUrl = zmtItemBean.getZmtVideoItemBean().getDetailUrl();
                        Log.d(TAG, "clickUrl = " + clickUrl);
                        zmt_webView.loadUrl(clickUrl);
                    } else {
                        Toast.makeText(getActivity(), "当前网络不可用，请稍后再试。", Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
                case "image": {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        String clickUrl = zmtItemBean.getZmtImageItemBean().getDetailUrl();
                        Log.d(TAG, "clickUrl = " + clickUrl);
                        zmt_webView.loadUrl(clickUrl);
                    } else {
                        Toast.makeText(getActivity(), "当前网络不可用，请稍后再试。", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Types other than the four known ones load nothing.
                default:
                    return;
            }

            // Only "ad" reaches this point, since it breaks out of the switch while the other
            // types return.
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                // Ads open their click URL, while news, video and image items open their detail
                // URLs.
                String clickUrl = zmtItemBean.getZmtItemBean().getClickUrl();
                Log.d(TAG, "clickUrl = " + clickUrl);
                zmt_webView.loadUrl(clickUrl);
            } else {
                Toast.makeText(getActivity(), "当前网络不可用，请稍后再试。", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers acts on every WebView in the process, not only this one, so onResume must
        // call resumeTimers to restart JavaScript timers app-wide.
        zmt_webView.onPause();
        // 暂停整个 WebView 所有布局、解析、JS
        zmt_webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 恢复整个 WebView 所有布局、解析、JS
        zmt_webView.resumeTimers();
        zmt_webView.onResume();
    }

    @Override
    public void onDestroy() {
        // The field is nulled after destroy so later showUrl calls skip loading instead of
        // touching a destroyed view.
        zmt_webView.destroy();
        zmt_webView = null;
        super.onDestroy();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        zmt_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = zmt_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//webview是否支持js
        zmt_webView.setWebViewClient(new ZMTWebViewClient());
        zmt_webView.setWebChromeClient(new ZMTWebChromeClient());
        zmt_webView.setDownloadListener(new MyWebViewDownLoadListener());


        downloadUtil = new DownloadUtil(getActivity());


    }

    /**
     * Writes one click-ad record for the current bean off the main thread; the params and the
     * returned empty string are not used.
     */
    private class StartInsertLog extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected String doInBackground(String... params) {
            DbUtil dbUtil = new DbUtil();
            dbUtil.insertClickAd(getContext(), zmtItemBean);
            return "";
        }
    }


    private class ZMTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A link followed from an ad page blanks the title before the new activity opens, so
            // that second page does not write another click record.
            if (zmtItemBean.getZmtItemBean() != null && !TextUtils.isEmpty(zmtItemBean.getZmtItemBean().getTitle())) {
                //如果存在标题并且是广告的话，则保存日志
                ZMTWebFinished();
            }

            if (getOnChangeTitle() != null) {

                //下载专用
                if(isDownload){
                    getOnChangeTitle().title("下载安装");
                    isDownload=false;
                }else{
                    // view.getTitle() is the finished page's title, passed to the listener after
                    // each load.
                    getOnChangeTitle().title(view.getTitle());
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Log.d(TAG, "url = " + url);
                if (url != null && url.startsWith("http")) {
                    // An empty title means the first page has not finished loading yet, as during
                    // a redirect chain, so the URL is loaded in this same view.
                    if (TextUtils.isEmpty(view.getTitle())) {
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                            //如果网络可用
                            zmt_webView.loadUrl(url);
                        } else {
                            Toast.makeText(getActivity(), "当前网络不可用，请稍后再试。", Toast.LENGTH_SHORT).show();
                        }
                        return false;

                    } else {
                        // Once a page has a title, a tapped link opens a new detail screen. The
                        // bean is changed in place, so this fragment's own bean also points at the
                        // new URL afterwards.
                        Intent intent = new Intent(getActivity(), ZMTDetailActivity.class);

                        // Each type stores the URL in the field that showUrl reads for that type:
                        // click URL for ads, detail URL for the others. News sets both so either
                        // path works.
                        switch (zmtItemBean.getType()) {
                            case "news":
                                zmtItemBean.getZmtItemBean().setTitle("");
                                zmtItemBean.getZmtItemBean().setDetailUrl(url);
                                zmtItemBean.getZmtItemBean().setTitle("");
                                zmtItemBean.getZmtItemBean().setClickUrl(url);
                                break;
                            case "ad":
                                zmtItemBean.getZmtItemBean().setTitle("");
                                zmtItemBean.getZmtItemBean().setClickUrl(url);
                                break;
                            case "video":
                                zmtItemBean.getZmtVideoItemBean().setTitle("");
                                zmtItemBean.getZmtVideoItemBean().setDetailUrl(url);
                                break;
                            case "image":
                                zmtItemBean.getZmtImageItemBean().setTitle("");
                                zmtItemBean.getZmtImageItemBean().setDetailUrl(url);
                                break;
                        }
                        intent.putExtra("ZMTItemProBean", zmtItemBean);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {

            }

            // Reached for non-http URLs, after starting a new activity, and after any caught
            // exception; in each case the WebView itself does not navigate.
            return true;

        }
    }

    private class ZMTWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value, such as 40, makes a hidden bar visible
            // again and sets its progress to 40, so a new page load brings the bar back.
            if (newProgress == 100) {
                zmt_ProgressBar.setVisibility(View.GONE);
            } else {
                if (View.GONE == zmt_ProgressBar.getVisibility()) {
                    zmt_ProgressBar.setVisibility(View.VISIBLE);
                }
                zmt_ProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The download is handed to whatever app handles ACTION_VIEW for the URL. isDownload
            // is set so the next finished page reports the download label as its title.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            isDownload=true;
        }
    }

    /**
     * Receives the title to show for the current page, either the WebView's title or the download
     * label.
     */
    public interface changeTitle {
        void title(String content);
    }

    public changeTitle getOnChangeTitle() {
        return onChangeTitle;
    }

    public void setOnChangeTitle(changeTitle onChangeTitle) {
        this.onChangeTitle = onChangeTitle;
    }

    public ZMTItemProBean getZmtItemBean() {
        return zmtItemBean;
    }

    /**
     * Takes effect only until showUrl runs with arguments present, because showUrl then reloads
     * the bean from them.
     */
    public void setZmtItemBean(ZMTItemProBean zmtItemBean) {
        this.zmtItemBean = zmtItemBean;
    }


}
