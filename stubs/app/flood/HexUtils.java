package app.flood;

/**
 * Stand-in for a piece of the Wi-Fi module vendor's SmartConfig SDK (not served): hex text of bytes.
 */
public class HexUtils {
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
