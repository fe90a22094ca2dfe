package tools;

import java.util.UUID;

/** Stand-in for the device-cloud SDK's token helper: a fresh random token for each setup. */
public final class TokenGenerator {
    private TokenGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
