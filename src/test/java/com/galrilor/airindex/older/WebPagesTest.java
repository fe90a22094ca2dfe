package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galrilor.airindex.AIHealthHintActivity;
import com.galrilor.airindex.AIPollutanDetailsActivity;
import com.galrilor.airindex.AISimpleWebActivity;
import com.galrilor.airindex.AIWebActivity;
import com.galrilor.airindex.AgreementActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.db.Preferences;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends WithBackend {

    @After
    public void clearAdFree() {
        App.getInstance().setAdFree(false);
    }

    @Test
    public void healthHintShowsTheLevelsAdviceFromTheBackend() throws Exception {
        Intent intent = new Intent().putExtra("com.galrilor.airindex.level", 3)
                .putExtra("com.galrilor.airindex.hintType", "gov");
        Activity hint = open(AIHealthHintActivity.class, intent).get();
        String url = loaded(hint, R.id.healthHint_webView_id);
        assertEquals(backend.baseUrl() + "/air/air/v5/en/hint/gov_3.html", url);
        String page = fetch(url);
        assertTrue(page, page.startsWith("200 ") && page.contains("Unhealthy") && page.contains("Wear a mask outside"));
    }

    @Test
    public void adFreeUsersGetThePremiumHint() {
        App.getInstance().setAdFree(true);
        Activity hint = open(AIHealthHintActivity.class, new Intent()).get();
        assertEquals(backend.baseUrl() + "/air/air/v5/en/hint/null_0.html?p=1", loaded(hint, R.id.healthHint_webView_id));
    }

    @Test
    public void pollutantDetailsShowThePollutantsLevels() throws Exception {
        Intent intent = new Intent().putExtra("com.galrilor.airindex.action", "pollutant")
                .putExtra("com.galrilor.airindex.pollutant", "pm25");
        Activity details = open(AIPollutanDetailsActivity.class, intent).get();
        String page = fetch(loaded(details, R.id.simpleWeb_webView_id));
        assertTrue(page, page.contains("12: Good") && page.contains("500: Hazardous"));
    }

    @Test
    public void simplePageOfAnotherActionUsesItsTypeAndAnUnknownOneIsMissing() throws Exception {
        Intent intent = new Intent().putExtra("com.galrilor.airindex.action", "standard")
                .putExtra("com.galrilor.airindex.type", "index");
        Activity page = open(AISimpleWebActivity.class, intent).get();
        assertEquals(backend.baseUrl() + "/air/air/v5/en/standard/index.html", loaded(page, R.id.simpleWeb_webView_id));
        assertTrue(fetch(loaded(page, R.id.simpleWeb_webView_id)).contains("300: Very Unhealthy"));

        intent.putExtra("com.galrilor.airindex.type", "radon");
        page = open(AISimpleWebActivity.class, intent).get();
        assertTrue(fetch(loaded(page, R.id.simpleWeb_webView_id)).startsWith("404 "));
    }

    @Test
    public void webPageLoadsItsUrlAndOpensPdfLinksInTheDocsViewer() {
        Intent intent = new Intent().putExtra("url", "file:///android_asset/philips_terms_en.html").putExtra("title", "Terms");
        AIWebActivity web = open(AIWebActivity.class, intent).get();
        WebView webView = web.findViewById(R.id.web_webView_id);
        assertEquals("file:///android_asset/philips_terms_en.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Terms", web.getTitle());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://vendor.example/manual.pdf"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://vendor.example/manual.pdf",
                shadowOf(webView).getLastLoadedUrl());
        web.findViewById(R.id.web_webview_refresh_id).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void agreementShowsEachPageAndAgreeingIsKept() {
        AgreementActivity agreement = open(AgreementActivity.class, new Intent()).get();
        agreement.findViewById(R.id.agreement_privacyBtn_id).performClick();
        assertEquals("file:///android_asset/philips_privacy_en.html", loaded(agreement, R.id.agreement_policy_id));
        agreement.findViewById(R.id.agreement_termsBtn_id).performClick();
        assertEquals("file:///android_asset/philips_terms_en.html", loaded(agreement, R.id.agreement_terms_id));
        assertEquals(View.INVISIBLE, agreement.findViewById(R.id.agreement_policy_id).getVisibility());

        ShadowActivity shadow = shadowOf(agreement);
        assertTrue(shadow.clickMenuItem(R.id.menu_agree_id));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(Preferences.getInstance().isAgreementAccepted());
    }
}
