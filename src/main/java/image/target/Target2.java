package image.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.transition.Transition;

/**
 * A base Target for loading resources.
 * 资源转换后的结果通知到此类
 *
 * @param <R> The type of resource that this Target will receive.
 */
public interface Target2<R> extends LifecycleListener {

    void onLoadStarted(@Nullable Drawable placeholder);

    void onLoadFailed(@Nullable Drawable errorDrawable);

    void onResourceReady(R resource, @Nullable Transition<? super R> transition);

    void onLoadCleared(@Nullable Drawable placeholder);

    void getSize(SizeReadyCallback sizeReadyCallback);
    /**
     * Remove the previously provided {@link SizeReadyCallback}, if any and prevent any previously
     * provided {@link SizeReadyCallback} from being called in the future.
     *
     * @param cb The previously provided callback.
     * @see #getSize(SizeReadyCallback)
     */
    void removeCallback(SizeReadyCallback cb);

    /**
     * 给Target设置Request
     *
     * @param request 请求
     * @see #getRequest()
     */
    void setRequest(@Nullable Request request);

    @Nullable
    Request getRequest();
}
