package image.target;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A base Target for displaying the result of a load in an {@link ImageView}.
 *
 * @param <Z> The type of resource that will be displayed in the {@link ImageView}.
 */
public abstract class ImageViewTarget<Z> extends ViewTarget<ImageView, Z> implements
        Transition.ViewAdapter {

    @Nullable
    private Animatable animatable;

    /**
     * Constructor for ImageViewTarget.
     *
     * @param view The view for the target.
     */
    public ImageViewTarget(ImageView view) {
        super(view);
    }

    /**
     * Sets the resource on the ImageView.
     *
     * @param resource The image resource to set.
     */
    protected abstract void setResource(@Nullable Z resource);

    private void updateResource(@Nullable Z resource) {
        startAnimation(resource);

        setResource(resource);
    }

    private void startAnimation(@Nullable Z resource) {
        if (resource instanceof Animatable) {
            animatable = (Animatable)resource;
            animatable.start();
        } else {
            animatable = null;
        }
    }

    @Nullable
    @Override
    public Drawable getCurrentDrawable() {
        return view.getDrawable();
    }

    @Override
    public void setDrawable(Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        super.onLoadCleared(placeholder);
        if (animatable != null) {
            animatable.stop();
        }
        updateResource(null);

        setDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        updateResource(null);

        setDrawable(errorDrawable);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        super.onLoadStarted(placeholder);
        updateResource(null);

        setDrawable(placeholder);
    }

    @Override
    public void onResourceReady(Z resource, @Nullable Transition<? super Z> transition) {
        if (transition == null || !transition.transition(resource, ImageViewTarget.this)) {
            updateResource(resource);
        } else {
            startAnimation(resource);
        }
    }

    @Override
    public void onStart() {
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    public void onStop() {
        if (animatable != null) {
            animatable.stop();
        }
    }
}
