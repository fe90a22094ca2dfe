package image.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * A base target that can accept {@link Drawable Drawables} for display in {@link ImageView
 * ImageViews}.
 */
public class DrawableImageViewTarget extends ImageViewTarget<Drawable> {

    /**
     * Constructor for a target for a {@link Drawable} (or extension of {@link Drawable}).
     *
     * @param view The target view.
     */
    public DrawableImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(@Nullable Drawable resource) {
        view.setImageDrawable(resource);
    }
}
