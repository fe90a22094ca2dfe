/*
 * Builds an Authorization header from a server challenge and two strings from the network node.
 * handleChallenge reads WWW-Authenticate, strips the scheme prefix, decodes the rest into the
 * shared challenge field and passes the resulting header, possibly null, to networkNode.E.
 * applyAuthorization recomputes the header for each request and sets it, falling back to the value
 * from h() when none can be built. A header can only be built after handleChallenge has stored a
 * 16-byte challenge.
 */
package net.melnovik;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.net.HttpURLConnection;

import util.ByteUtil;

public class DigestAuthenticator {

    @NonNull
    private final NetworkNode networkNode;

    private final AuthSchemeSource schemeSource;


    @Nullable @VisibleForTesting
    byte[] challenge;

    public DigestAuthenticator(@NonNull NetworkNode networkNode, @NonNull AuthSchemeSource schemeSource) {
        this.networkNode = networkNode;
        this.schemeSource = schemeSource;
    }

    private String buildAuthorization() {
        // A null challenge, or one that does not decode to exactly 16 bytes, yields null.
        if (challenge != null && challenge.length == 16) {
            if (!TextUtils.isEmpty(networkNode.c())
                    && !TextUtils.isEmpty(networkNode.f())) {
                byte clientId[] = ByteUtil.decode(networkNode.c());
                byte clientSecret[] = ByteUtil.decode(networkNode.f());
                // The digest input is the decoded challenge, then the decoded c() bytes, then the
                // decoded f() bytes, in that order.
                byte authorization[] = ByteUtil.digest(ByteUtil.combine(ByteUtil.combine(challenge, clientId), clientSecret));
                if (authorization == null) {
                    return null;
                }
                // The header value is the scheme, a space, then the encoding of the c() bytes
                // followed by the digest.
                byte fullAuthorization[] = ByteUtil.combine(clientId, authorization);
                return schemeSource.getScheme() + " " + ByteUtil.encode(fullAuthorization);
            }
        }
        return null;
    }

    public void handleChallenge(@NonNull HttpURLConnection urlConnection){
        String challengeValue = urlConnection.getHeaderField("WWW-Authenticate");

        if (challengeValue != null) {
            // The scheme is used as a case-insensitive regular expression and every match followed
            // by a space is removed, so a header of the form "<scheme> abc" leaves "abc" to
            // decode.
            challenge = ByteUtil.decode(challengeValue.replaceAll("(?i)" + schemeSource.getScheme() + " ", ""));
            // Null is stored when the header cannot be built.
            networkNode.E(buildAuthorization());
        }
    }

    public void applyAuthorization(@NonNull HttpURLConnection urlConnection) {
        String authorization = buildAuthorization();

        if (authorization != null) {
            networkNode.E(authorization);
            urlConnection.setRequestProperty("Authorization", authorization);
        } else if (networkNode.h() != null) {
            urlConnection.setRequestProperty("Authorization", networkNode.h());
        }
    }

}
