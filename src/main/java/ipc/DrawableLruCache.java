/*
 * LRU cache of drawables keyed by any object, holding at most 16 entries.
 */
package ipc;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

public final class DrawableLruCache extends LruCache<Object, Drawable> {

  protected DrawableLruCache() {
    super(16);
  }
}
