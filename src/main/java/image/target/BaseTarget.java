package image.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;

/**
 * A base {@link Target2} that implements all getters and setters required by Target.
 *
 * <p> This class makes it easier to implement custom Targets by only requiring a class to implement
 * the lifecycle methods that are required. </p>
 *
 * @param <Z> The type of resource that this target will receive.
 * @see ImageViewTarget
 * @see ViewTarget
 */
public abstract class BaseTarget<Z> implements Target2<Z> {

    private Request request;

    @Nullable
    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void setRequest(@Nullable Request request) {
        this.request = request;
    }

    @Override
    public void onStart() {
        // Do nothing.
    }

    @Override
    public void onStop() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        // Do nothing.
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // Do nothing.
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Do nothing.
    }
}
