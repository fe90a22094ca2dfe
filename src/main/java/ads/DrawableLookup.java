/*
 * Resolves a drawable id from a lower-cased name, returning 0 for an empty name, null resources or
 * no match.
 */
package ads;

import android.content.res.Resources;
import android.text.TextUtils;

public class DrawableLookup {

    public static int getDrawableId(Resources resources, String resName) {
        if (TextUtils.isEmpty(resName) || resources == null) return 0;
        return resources.getIdentifier(resName.toLowerCase(), "drawable", "com.galrilor.airindex");
    }

}
