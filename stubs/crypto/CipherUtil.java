package crypto;

/**
 * Stand-in for the purifier SDK's cipher helper. The stand-in purifier speaks plain JSON, so a
 * message needs no preparing before it is enciphered: the bytes are handed on unchanged.
 */
public final class CipherUtil {
    private CipherUtil() {
    }

    public static byte[] prepare(byte[] data) {
        return data;
    }
}
