package crypto;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the purifier SDK's cipher of local-network messages, keyed by the node's hex key.
 */
public interface DataCipher {
    byte[] encrypt(String text, String hexKey) throws GeneralSecurityException;

    byte[] decrypt(byte[] data, String hexKey) throws GeneralSecurityException;
}
