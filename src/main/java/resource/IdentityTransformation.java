package resource;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

import app.options.Transformation;

/**
 * An {@link Transformation} that does not transform the {@link Resource}.
 *
 * @param <T> The type of {@link Resource#get} contained by the {@link Resource} to be
 *            transformed.
 */
public final class IdentityTransformation<T> implements Transformation<T> {

  /**
   * One shared instance serves every T, since the class has no fields and returns its input.
   */
  private static final Transformation<?> IDENTITY = new IdentityTransformation<Object>();

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
    return resource;
  }

  /**
   * Adds nothing to the cache key, so cached results match untransformed ones.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @SuppressWarnings("unchecked")
  public static <T> IdentityTransformation<T> get() {
    return (IdentityTransformation<T>) IDENTITY;
  }

  private IdentityTransformation() { }
}
