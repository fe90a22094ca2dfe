package com.philips.dc1controller.api;

/**
 * Stand-in for the purifier cloud controller as the pairing helper uses it.
 */
public interface DC1Controller {
    RelationshipClient getRelationshipClient();

    String getAppId();

    String getAppType();
}
