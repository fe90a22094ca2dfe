package com.galrilor.airindex.philips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {

    @Test
    public void feedbackTypedAfterTheFaqPageAsksForItIsMailedToSupport() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhilipsFeedbackActivity.class)
                .putExtra("TITLE", "Diagnostics of Bedroom")
                .putExtra("TEXT", "purifier model 1");
        ActivityController<PhilipsFeedbackActivity> controller =
                Robolectric.buildActivity(PhilipsFeedbackActivity.class, start).setup();
        PhilipsFeedbackActivity screen = controller.get();
        MenuItem submit = screen.<Toolbar>findViewById(R.id.feedback_toolbar_id).getMenu().findItem(R.id.menu_submit_id);
        assertFalse(submit.isVisible());

        // The FAQ page's script calls the bridge to open the form.
        WebView page = screen.findViewById(R.id.feedback_webView_id);
        Object bridge = shadowOf(page).getJavascriptInterface("foo");
        Method addFeedback = bridge.getClass().getDeclaredMethod("addFeedback");
        addFeedback.setAccessible(true);
        addFeedback.invoke(bridge);
        assertTrue(submit.isVisible());
        assertFalse(submit.isEnabled());

        screen.<EditText>findViewById(R.id.feedback_edit_id).setText("The fan rattles");
        assertTrue(submit.isEnabled());
        screen.onOptionsItemSelected(submit);

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{screen.getString(R.string.contact_galrilor_philips_support_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Diagnostics of Bedroom", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("purifier model 1\n\nThe fan rattles", mail.getStringExtra(Intent.EXTRA_TEXT));
        controller.pause().stop().destroy();
    }
}
