package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galrilor.airindex.AISettingActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FILanguageActivity;
import com.galrilor.airindex.activity.FIRemoveADActivity;
import com.galrilor.airindex.activity.FIUserActivity;
import com.galrilor.airindex.bean.AccountBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.db.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest extends WithBackend {

    @After
    public void signOut() {
        App.getInstance().setIndexConfig(null);
    }

    @Test
    public void settingsShowLanguageAndAccountAndKeepAutoRefresh() {
        AccountBean account = new AccountBean();
        account.nickName = "Reader";
        App.getInstance().setIndexConfig(account);
        AISettingActivity settings = open(AISettingActivity.class, new Intent()).get();
        assertEquals("English", ((TextView) settings.findViewById(R.id.setting_language_id)).getText().toString());
        assertEquals("Reader", ((TextView) settings.findViewById(R.id.setting_nickName_id)).getText().toString());

        SwitchCompat autoRefresh = settings.findViewById(R.id.setting_autoRefresh_id);
        assertTrue(autoRefresh.isChecked());
        autoRefresh.performClick();
        assertFalse(Preferences.getInstance().isAutoRefresh());

        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.setting_accountLayout_id).performClick();
        assertEquals(FIUserActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.setting_ad_id).performClick();
        assertEquals(FIRemoveADActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageChangeThatNeedsARestartClosesTheSettings() {
        AISettingActivity settings = open(AISettingActivity.class, new Intent()).get();
        assertEquals(getString(R.string.sign_in), ((TextView) settings.findViewById(R.id.setting_nickName_id)).getText().toString());
        settings.findViewById(R.id.setting_languageLayout_id).performClick();
        ShadowActivity shadow = shadowOf(settings);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FILanguageActivity.class.getName(), started.getComponent().getClassName());

        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("quitNow", true));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    private static String getString(int id) {
        return App.getInstance().getString(id);
    }
}
