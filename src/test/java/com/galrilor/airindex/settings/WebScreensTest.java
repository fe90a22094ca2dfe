package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.db.Preferences;
import app.http.BackendRedirect;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIDimWebActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.WebNoticeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @After
    public void clearBackend() {
        System.clearProperty(BackendRedirect.PROPERTY);
    }

    private static String loaded(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void webPageOpenedFromOutsideAnActivityLoadsThroughTheBackendSetting() {
        System.setProperty(BackendRedirect.PROPERTY, "http://127.0.0.1:8123");
        // TrampolineActivity's call: an application context, no title
        FIWebActivity.start(RuntimeEnvironment.getApplication(), "https://vendor.example/app/en/faq.html?type=android", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity web = Starts.next(Starts.host(), FIWebActivity.class).get();
        assertEquals("http://127.0.0.1:8123/app/en/faq.html?type=android", loaded(web, R.id.web_webView_id));
    }

    @Test
    public void emptyUrlOpensNoPage() {
        Activity host = Starts.host();
        FIWebActivity.launchSmart(host, "", "title");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void dimPageLoadsItsUrlAndClosesOnTheCloseLink() {
        Activity host = Starts.host();
        FIDimWebActivity.launch(host, "https://service.example/readings/en/pm25.html", true);
        Activity dim = Starts.next(host, FIDimWebActivity.class).get();
        WebView webView = dim.findViewById(R.id.dimWeb_webView_id);
        assertEquals("https://service.example/readings/en/pm25.html", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "dirtybeijing://internal_web/close");
        assertTrue(dim.isFinishing());
    }

    @Test
    public void adviceUrlCarriesTypeLanguageLevelAndNotifySetting() {
        App.getInstance().setNotifyEnabled(true);
        io.bravotia.philips.model.AdviceCard advice = new io.bravotia.philips.model.AdviceCard();
        advice.kind = "purifier";
        advice.level = "2";
        Activity host = Starts.host();
        FIDimWebActivity.launchAdvice(host, advice);
        Activity dim = Starts.next(host, FIDimWebActivity.class).get();
        assertEquals("https://service.example/advice/index.html?type=purifier&lang="
                + App.getInstance().getLanguageTag() + "&level=2&p=1", loaded(dim, R.id.dimWeb_webView_id));
    }

    @Test
    public void noticeLoadsItsUrlAndIsMarkedReadOnClose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebNoticeActivity.class)
                .putExtra("url", "https://vendor.example/notice.html");
        Activity notice = Robolectric.buildActivity(WebNoticeActivity.class, intent).setup().get();
        assertEquals("https://vendor.example/notice.html", loaded(notice, R.id.notice_web_view));

        notice.findViewById(R.id.notice_close_btn).performClick();
        assertEquals("Y", Preferences.getInstance().getString("notice_read"));
        assertTrue(notice.isFinishing());
    }
}
