package image.target;

/**
 * A callback that must be called once the dimensions of a view are available with those dimensions.
 */
public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}
