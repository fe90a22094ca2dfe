/*
 * Transforms a Glide resource to the given output size. As a Key, implementations must define
 * equals and hashCode consistently.
 */
package app.options;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> extends Key {

    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
