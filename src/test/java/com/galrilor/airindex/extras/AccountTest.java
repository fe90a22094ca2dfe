package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.api.BravoTiaApiClient;
import backend.BackendServer;

/** The account screen against the stand-in backend, which holds reader@example.com. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        // The app configuration the program loads at its start turns email sign-in on.
        App app = App.getInstance();
        app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void signIn(FIUserActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.user_email_id)).setText(email);
        ((EditText) activity.findViewById(R.id.user_password_id)).setText(password);
        activity.findViewById(R.id.user_login_btn).performClick();
    }

    @Test
    public void emailSignInShowsTheProfile() throws Exception {
        FIUserActivity activity = Robolectric.buildActivity(FIUserActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_email_layout).getVisibility());
        signIn(activity, "reader@example.com", "clean-air");
        Waits.until(() -> activity.findViewById(R.id.user_nickname_id) != null);
        assertEquals("Reader", ((TextView) activity.findViewById(R.id.user_nickname_id)).getText().toString());
        assertEquals("reader@example.com", App.getInstance().getIndexConfig().email);
    }

    @Test
    public void wrongPasswordShowsSignInFailed() throws Exception {
        FIUserActivity activity = Robolectric.buildActivity(FIUserActivity.class).setup().get();
        signIn(activity, "reader@example.com", "dirty-air");
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.settings_user_sign_in_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.user_nickname_id) == null);
    }

    @Test
    public void emptyEmailLeavesSignInOff() {
        FIUserActivity activity = Robolectric.buildActivity(FIUserActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_password_id)).setText("clean-air");
        assertFalse(activity.findViewById(R.id.user_login_btn).isEnabled());
        ((EditText) activity.findViewById(R.id.user_email_id)).setText("reader@example.com");
        assertTrue(activity.findViewById(R.id.user_login_btn).isEnabled());
    }
}
