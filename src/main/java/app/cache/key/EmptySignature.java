/*
 * Supplies one shared Glide cache key that adds nothing to the disk cache digest, for places that
 * need a key but have no signature data.
 */
package app.cache.key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class EmptySignature implements Key {
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {}

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // ignored
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
