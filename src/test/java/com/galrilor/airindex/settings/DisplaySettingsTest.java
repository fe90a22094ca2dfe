package com.galrilor.airindex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import app.db.Preferences;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIAppIconActivity;
import com.galrilor.airindex.activity.FIDisplaySetting;
import com.galrilor.airindex.activity.FILanguageActivity;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    /** The display screen as the settings screen opens it (for a result, request code 1). */
    private static Activity openDisplay() {
        Activity host = Starts.host();
        FIDisplaySetting.start(host, 1);
        return Starts.next(host, FIDisplaySetting.class).get();
    }

    private static void tapDone(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_done_id);
    }

    /** The positive button of the dialog the screen shows (its click is handled on the main looper). */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeModeChosenIsSavedAndReadBackOnTheNextStart() throws Exception {
        Activity display = openDisplay();
        display.findViewById(R.id.display_theme_dark).performClick();
        tapDone(display);

        ShadowActivity shadow = shadowOf(display);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("recreate", false));
        assertEquals(3, Preferences.getInstance().getThemeMode());
        assertEquals(3, Starts.secondStart().getThemeMode());
    }

    @Test
    public void unchangedThemeJustCloses() {
        Activity display = openDisplay();
        tapDone(display);
        assertTrue(display.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
    }

    @Test
    public void nearbySwitchIsSavedAtOnceAndBroadcast() {
        Activity display = openDisplay();
        SwitchCompat nearby = display.findViewById(R.id.display_nearby_switch);
        boolean on = !nearby.isChecked();
        nearby.setChecked(on);

        assertEquals(on, Preferences.getInstance().isDisplayNearby());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.galrilor.airindex.Nearby", last.getAction());
        assertEquals(on, last.getBooleanExtra("action", !on));
    }

    @Test
    public void languageChosenIsSavedAndTheAppStartsInIt() throws Exception {
        Activity display = openDisplay();
        display.findViewById(R.id.display_language).performClick();
        Activity language = Starts.next(display, FILanguageActivity.class).get();
        ListView list = language.findViewById(R.id.language_list_id);
        Starts.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        int german = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("German".equals(((com.galrilor.airindex.bean.LanguageBean) list.getAdapter().getItem(i)).langNameEn)) german = i;
        }
        shadowOf(list).performItemClick(german);
        tapDone(language);
        confirm();

        Intent result = shadowOf(language).getResultIntent();
        assertTrue(result.getBooleanExtra("quitNow", false));
        assertEquals("Deutsch", result.getStringExtra("name"));
        assertEquals(new Locale("de", "DE"), App.getInstance().getAppLocale());
        assertEquals(new Locale("de", "DE"), Starts.secondStart().getAppLocale());
    }

    @Test
    public void iconChosenSwitchesTheLauncherEntry() {
        Activity display = openDisplay();
        display.findViewById(R.id.display_icon_btn).performClick();
        Activity icons = Starts.next(display, FIAppIconActivity.class).get();
        icons.findViewById(R.id.display_icon_sky).performClick();
        tapDone(icons);
        confirm();

        assertEquals(3, Preferences.getInstance().getAppIcon());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, "com.galrilor.airindex.Sky")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, "com.galrilor.airindex.MainActivity")));
        assertTrue(shadowOf(icons).getResultIntent().getBooleanExtra("quitNow", false));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
