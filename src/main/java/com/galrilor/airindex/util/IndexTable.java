package com.galrilor.airindex.util;

import android.content.res.Resources;

/**
 * The older screens' texts and colours of readings.
 */
public class IndexTable {

    /** The text of a string resource; 0 is no text. */
    public static String getText(Resources resources, int resId) {
        return resId == 0 ? null : resources.getString(resId);
    }
}
