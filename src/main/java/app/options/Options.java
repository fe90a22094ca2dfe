/*
 * A map of option to value that acts as a Glide key. For each entry, the option writes its key
 * bytes and value into the disk cache digest, and equality depends on the stored entries. Lookups
 * fall back to the option's default when no value is set.
 */
package app.options;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;
import java.util.Map;

/**
 * 数据Options配置
 */
public final class Options implements Key {
    private final ArrayMap<Option<?>, Object> values = new ArrayMap<>();

    @Override
    public void updateDiskCacheKey(MessageDigest message) {
        for (Map.Entry<Option<?>, Object> entry : values.entrySet()) {
            updateEntry(entry.getKey(), entry.getValue(), message);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void updateEntry(Option<T> option, Object value, MessageDigest message) {
        option.updateDigest((T) value, message);
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public <T> T get(Option<T> option) {
        // containsKey is checked first, so an explicitly stored null is returned as null rather
        // than replaced by the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    /**
     * 使用新的Option配置
     *
     * @param other Options
     */
    public void putAll(Options other) {
        // Entries from other overwrite any entry with an equal key, meaning the same key string.
        values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
    }

    /**
     * 通过option进行set操作
     *
     * @param option Option
     * @param value  Value
     * @param <T>    Value类型
     * @return Self
     */
    public <T> Options set(Option<T> option, T value) {
        // Returns this so that calls can be chained.
        values.put(option, value);
        return this;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
