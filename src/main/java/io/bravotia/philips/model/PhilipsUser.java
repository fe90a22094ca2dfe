package io.bravotia.philips.model;

/**
 * The purifier account's credentials (the signed-in user of the purifier cloud).
 */
public class PhilipsUser {
    public String userId;
    public String accessToken;
}
