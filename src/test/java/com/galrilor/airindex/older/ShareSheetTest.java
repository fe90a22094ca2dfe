package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.ShareSheetActivity;
import com.galrilor.airindex.util.ShareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest extends WithBackend {

    @Test
    public void thePickedChannelGoesBackAndATapBesideTheSheetCancels() {
        ShareSheetActivity sheet = open(ShareSheetActivity.class, new Intent()).get();
        GridView grid = sheet.findViewById(R.id.shareSheet_gridView_id);
        assertEquals(ShareManager.SHARE_PLATFORMS.length, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals(ShareManager.SINA, shadowOf(sheet).getResultIntent().getStringExtra("sharePlatform"));

        sheet = open(ShareSheetActivity.class, new Intent()).get();
        sheet.findViewById(R.id.shareSheet_layout_id).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
    }
}
