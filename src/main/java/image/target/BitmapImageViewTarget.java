package image.target;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A base target that can accept bitmaps for display in {@link ImageView ImageViews}.
 */
public class BitmapImageViewTarget extends ImageViewTarget<Bitmap> {

    /**
     * Constructor for a target for a {@link Bitmap}.
     *
     * @param view The target view.
     */
    public BitmapImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        view.setImageBitmap(resource);
    }
}
