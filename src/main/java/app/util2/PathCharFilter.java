/*
 * Input filter that removes '%', '\' and '/' from inserted text; returning null keeps the source
 * as is when nothing was removed.
 */
package app.util2;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class PathCharFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        SpannableStringBuilder ssb = null;
        int allowedCount = 0;
        for (int i = start; i < end; ++i) {
            char ch = source.charAt(i);
            if (isAllowedChar(ch)) {
                ++allowedCount;
                continue;
            }
            if (ssb == null) {
                ssb = new SpannableStringBuilder(source, start, end);
                // On the first rejected character, the source range is copied and allowedCount
                // becomes that character's index in the copy; "a/b" thus becomes "ab".
                allowedCount = i - start;
            }

            ssb.delete(allowedCount, allowedCount+1);
        }
        return ssb;
    }

    private boolean isAllowedChar(char ch) {
        return !(ch == '%' || ch == '\\' || ch == '/');
    }
}
