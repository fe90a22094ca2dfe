package app.cache.key;

import java.security.MessageDigest;

import signature.CacheKey;

public final class EmptySignature implements CacheKey {
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {}

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // ignored
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
