package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galrilor.airindex.AIShareSettingActivity;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.ShareManager;
import com.galrilor.airindex.views.AITextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShareAccountsTest extends WithBackend {

    private static String rightText(View row) throws Exception {
        Field field = row.getClass().getDeclaredField("rightText");
        field.setAccessible(true);
        return (String) field.get(row);
    }

    @Test
    public void aRowBindsItsPlatformAndATapOnABoundOneUnbindsIt() throws Exception {
        AIShareSettingActivity accounts = open(AIShareSettingActivity.class, new Intent()).get();
        View sina = accounts.findViewById(R.id.shareSetting_sina_id);
        assertEquals(App.getInstance().getString(R.string.binding_account), rightText(sina));
        assertEquals(View.GONE, accounts.findViewById(R.id.shareSetting_twitter_id).getVisibility());

        sina.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShareManager.getInstance().isBound(accounts, ShareManager.SINA));
        assertEquals(App.getInstance().getString(R.string.unbind), rightText(sina));

        sina.performClick();
        assertFalse(ShareManager.getInstance().isBound(accounts, ShareManager.SINA));
        assertEquals(App.getInstance().getString(R.string.binding_account), rightText(sina));

        // a bound account shows on the next visit, also for the platforms hidden until bound
        accounts.findViewById(R.id.shareSetting_tencent_id).performClick();
        cn.sharesdk.framework.ShareSDK.getPlatform(accounts, ShareManager.TWITTER).authorize();
        accounts = open(AIShareSettingActivity.class, new Intent()).get();
        assertEquals(App.getInstance().getString(R.string.unbind), rightText(accounts.findViewById(R.id.shareSetting_tencent_id)));
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.shareSetting_twitter_id).getVisibility());
    }

    /** A new right text asks for a new layout, so a row as wide as its content grows to hold it. */
    @Test
    public void aNewRightTextRemeasuresTheRow() {
        AITextView row = new AITextView(open(AIShareSettingActivity.class, new Intent()).get());
        row.measure(0, 0);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        row.setRightText("Unbind this account");
        assertTrue(row.isLayoutRequested());
    }

    /** So does a new top text, once the first one has reserved its room. */
    @Test
    public void aNewTopTextRemeasuresTheRow() {
        AITextView row = new AITextView(open(AIShareSettingActivity.class, new Intent()).get());
        row.setPadding(0, 10, 0, 0);
        row.setTopText("Sina");
        row.measure(0, 0);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        row.setTopText("Sina Weibo account");
        assertTrue(row.isLayoutRequested());
    }
}
