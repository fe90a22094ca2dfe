/*
 * A named option for Glide loads, carrying a default value and an updater that writes the option
 * into a cache key digest. Identity is the key string alone: equals and hashCode ignore the value
 * and the updater, so an Options map treats two options with the same key as one. The key's bytes
 * are computed lazily and cached for repeated digest updates.
 */
package app.options;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * 配置Config
 *
 * @param <T> Type of the option.
 */
public final class Option<T> {

    private final T value;
    private final String key;
    private final Updater2<T> updater;
    /**
     * Volatile so that a computed array is visible to other threads. Two threads may both compute
     * it, which yields equal arrays.
     */
    private volatile byte[] keyBytes;

    Option(String key, T value, Updater2<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> create(String key, T value, Updater2<T> updater) {
        return new Option<>(key, value, updater);
    }

    /**
     * Returns the shared no-op updater, cast to the caller's type. Options built by disk or of
     * therefore add nothing to a disk cache key.
     */
    private static <T> Updater2<T> emptyUpdater() {
        return (Updater2<T>) EMPTY_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    public static <T> Option<T> disk(String key) {
        return new Option<>(key, null, Option.<T>emptyUpdater());
    }

    public static <T> Option<T> of(String key, T value) {
        return new Option<>(key, value, Option.<T>emptyUpdater());
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    public void updateDigest(T value, MessageDigest digest) {
        updater.update(getKeyBytes(), value, digest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='"
                + key
                + '\''
                + '}';
    }

    public interface Updater2<T> {

        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    private static final Updater2<Object> EMPTY_UPDATER =
            new Updater2<Object>() {
                @Override
                public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                    // Do nothing.
                }
            };
}
