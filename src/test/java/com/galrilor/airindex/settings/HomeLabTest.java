package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.http.BackendRedirect;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.HomeLabActivity;
import com.galrilor.airindex.philips.JsBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeLabTest {

    @After
    public void clearBackend() {
        System.clearProperty(BackendRedirect.PROPERTY);
    }

    @Test
    public void openedWithoutAnAddressItLoadsTheLabPageThroughTheBackendSetting() {
        System.setProperty(BackendRedirect.PROPERTY, "http://127.0.0.1:8124");
        Activity lab = openLab();
        WebView webView = lab.findViewById(R.id.web_webView_id);
        assertEquals("http://127.0.0.1:8124/app/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnotherSiteOpensOutsideTheLabPage() {
        Activity lab = openLab();
        WebView webView = lab.findViewById(R.id.web_webView_id);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent opened = shadowOf(lab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());
        assertEquals("https://webapp.example/app/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anAddressThatNoAppOpensLeavesTheLabPageOpen() {
        Activity lab = openLab();
        shadowOf(lab.getApplication()).checkActivities(true);
        WebView webView = lab.findViewById(R.id.web_webView_id);
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JsHandler")).jsFnCall("openUrlInBrowser", "{}");
        assertFalse(lab.isFinishing());
    }

    /** Opened as the home opens it, without an address. */
    private static Activity openLab() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "home").commitNow();

        HomeLabActivity.Launcher.start(fragment, null);
        return Starts.next(host, HomeLabActivity.class).get();
    }
}
