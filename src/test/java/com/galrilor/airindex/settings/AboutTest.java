package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galrilor.airindex.App;
import com.galrilor.airindex.activity.FIAboutActivity;
import com.galrilor.airindex.activity.FIDeveloperActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static void call(Activity about, String name) throws Exception {
        Method method = FIAboutActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(about);
    }

    @Test
    public void nineQuickVersionTapsOpenTheDeveloperScreenAndFeedbackMailCarriesTheAppState() throws Exception {
        Activity host = Starts.host();
        FIAboutActivity.Companion.start(host);
        Activity about = Starts.next(host, FIAboutActivity.class).get();

        for (int i = 0; i < 8; i++) call(about, "onVersionTapped");
        assertNull(shadowOf(about).getNextStartedActivity());
        call(about, "onVersionTapped");
        assertEquals(FIDeveloperActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        call(about, "sendFeedbackEmail");
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Language: " + App.getInstance().getLanguageTag()));
        assertTrue(text, text.contains("Location: 0.0, 0.0"));
    }
}
