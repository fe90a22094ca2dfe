package com.philips.dc1controller.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the purifier cloud's relationship between an app and an appliance, with the
 * permissions it grants.
 */
public class Relationship {
    public final EntityReference from;
    public final EntityReference to;
    public final String type;
    public final List<String> permissions = new ArrayList<>();

    public Relationship(EntityReference from, EntityReference to, String type) {
        this.from = from;
        this.to = to;
        this.type = type;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }
}
