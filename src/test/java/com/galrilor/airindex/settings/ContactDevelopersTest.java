package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.db.Preferences;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.ContactDevActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactDevelopersTest {

    private static Activity open() {
        Activity host = Starts.host();
        ContactDevActivity.LAUNCHER.start(host);
        return Starts.next(host, ContactDevActivity.class).get();
    }

    @Test
    public void diagnosticsTurnedOnAreKeptAndTheLogIsMailed() throws Exception {
        Activity screen = open();
        screen.findViewById(R.id.contact_developers_toggle_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.getInstance().isDiagnosticsOn());

        Activity again = open();
        View send = again.findViewById(R.id.contact_developers_sent_btn);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Starts.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent mail = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.galrilor.airindex/cache/SampleApp.log", log.toString());
    }
}
