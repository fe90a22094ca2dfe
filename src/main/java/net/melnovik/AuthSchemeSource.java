package net.melnovik;

/**
 * Supplies the authorization scheme name used by {@link DigestAuthenticator}.
 */
public interface AuthSchemeSource {
    /**
     * Used as the Authorization prefix and as a regular expression when stripping challenges.
     */
    String getScheme();
}
