package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import share.ShareData;
import share.ShareLauncher;
import share.ShareSheet;

/** The share sheet as the rank, map and solutions pages use it: a text share to a chosen app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String app : new String[]{"com.example.mail", "com.example.chat"}) {
            ComponentName component = new ComponentName(app, app + ".ShareActivity");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            pm.addIntentFilterForActivity(component, filter);
        }
        // The sheet keeps the targets it found for the whole run: this test's apps are found afresh.
        ReflectionHelpers.setStaticField(ShareSheet.class, "instance", null);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme);
    }

    private static void tap(RecyclerView list, View item) {
        // A tap counts only 350 ms after the list's last release (none yet, at time 0).
        long now = SystemClock.uptimeMillis() + 1000;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sheetListsTheAppsAndHandsTheTextToTheChosenOne() throws Exception {
        ShareSheet.showDefault(host, target -> {
            ShareData data = ShareData.createTextShare(target, "https://air.example/rank", "Air ranking", "rank");
            new ShareLauncher().startShare(host, data);
        });
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView[] list = new RecyclerView[1];
        Waits.until(() -> {
            list[0] = findList(sheet.getWindow().getDecorView());
            return list[0] != null && list[0].getChildCount() == 3;
        });
        assertEquals("More", label(list[0].getChildAt(2)));

        tap(list[0], list[0].getChildAt(1));
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(label(list[0].getChildAt(1)), sent.getComponent().getClassName());
        assertEquals("Air ranking\nhttps://air.example/rank", sent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
    }

    private static String label(View item) {
        return ((TextView) item.findViewById(R.id.share_sheet_item_title_id)).getText().toString();
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A page without a title (the solutions page's web view before its title came) shares its link alone. */
    @Test
    public void aTextShareWithoutTitleSendsTheLinkAlone() {
        ShareData data = ShareData.createTextShare(null, "https://air.example/solutions", null, null);
        assertEquals("https://air.example/solutions", data.createIntent(host).getStringExtra(Intent.EXTRA_TEXT));
    }
}
