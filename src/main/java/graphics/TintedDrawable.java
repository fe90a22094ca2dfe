package graphics;

import android.content.res.Resources;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * A drawable resource shown in one colour: the detail screens draw their grey info icon with it.
 */
public class TintedDrawable extends DrawableWrapperCompat {

    public TintedDrawable(Resources resources, @DrawableRes int id, @ColorInt int color) {
        super(ResourcesCompat.getDrawable(resources, id, null).mutate());
        setTint(color);
    }
}
