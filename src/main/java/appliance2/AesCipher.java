/*
 * Encrypts a string and decrypts bytes with AES in CBC mode. Both paths turn the hex string into a
 * 16-byte key the same way, so one key string serves both directions. Plaintext goes through
 * CipherUtil.prepare before encryption, and decrypt returns the decrypted bytes as they come out.
 */
package appliance2;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.CipherUtil;
import crypto.DataCipher;

public class AesCipher implements DataCipher {

    @Override
    public byte[] encrypt(String text, String hex) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // Worked example: a 32-character hex string gives a 17-byte buffer from toKeyBytes with
        // the value right-aligned. Byte 0 is then the zero sign position, and bytes 1 to 16 are
        // the key, including any leading zero bytes of the value.
        BigInteger keyValue = new BigInteger(hex, 16);
        byte[] key = toKeyBytes(keyValue, hex);
        // copyOfRange pads with zeros past the end of the buffer. For example, 8 hex characters
        // give a 5-byte buffer, so the key is bytes 1 to 4 followed by 12 zeros.
        if (key[0] == 0) {
            key = Arrays.copyOfRange(key, 1, 17);
        } else {
            key = Arrays.copyOf(key, 16);
        }
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final IvParameterSpec IV = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);

        byte[] data = text.getBytes(Charset.defaultCharset());
        data = CipherUtil.prepare(data);

        return cipher.doFinal(data);
    }

    @Override
    public byte[] decrypt(byte[] cipherData, String hex) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The key is derived exactly as in encrypt, so data encrypted there with the same hex
        // string decrypts here.
        BigInteger keyValue = new BigInteger(hex, 16);
        byte[] key = toKeyBytes(keyValue, hex);
        if (key[0] == 0) {
            key = Arrays.copyOfRange(key, 1, 17);
        } else {
            key = Arrays.copyOf(key, 16);
        }
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final IvParameterSpec IV = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);

        return cipher.doFinal(cipherData);
    }

    /**
     * Copies the big-endian bytes of value into the low end of a buffer one byte longer than the
     * hex string's byte count. Extra leading bytes of raw are dropped when raw is longer.
     */
    private static byte[] toKeyBytes(BigInteger value, String hex) {
        final byte[] raw = value.toByteArray();
        final byte[] out = new byte[(hex.length() + 1) / 2 + 1];
        final int n = Math.min(raw.length, out.length);
        System.arraycopy(raw, raw.length - n, out, out.length - n, n);
        return out;
    }
}
