/*
 * Supplies a fixed scheme name for DigestAuthenticator's header.
 */
package net.melnovik;

public class DefaultAuthScheme implements AuthSchemeSource {
    private String scheme = "ACME-Auth";

    @Override
    public String getScheme() {
        return scheme;
    }

}
