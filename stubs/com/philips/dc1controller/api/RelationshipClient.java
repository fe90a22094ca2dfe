package com.philips.dc1controller.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the purifier cloud's relationship service (a sign-in service that can't be had). It
 * keeps the relationships of this run in memory: adding one completes, removing one answers 0.
 */
public class RelationshipClient {

    public interface Listener {
        void onRelationshipAdded(String response);

        void onError(int retryAfter, int errorCode);

        void onRelationshipRemoved(int reason);

        void onRelationshipsReceived(Collection<Relationship> relationships);

        void onPermissionsReceived(Collection<String> subscriptions);

        void onPermissionsAdded();

        void onPermissionsRemoved();
    }

    private final List<Relationship> relationships = new ArrayList<>();

    public void addRelationship(Relationship relationship, Listener listener, String timestamp) {
        relationships.add(relationship);
        listener.onRelationshipAdded("completed");
    }

    public void removeRelationship(Relationship relationship, Listener listener) {
        relationships.removeIf(r -> r.to != null && relationship.to != null && r.to.id.equals(relationship.to.id));
        listener.onRelationshipRemoved(0);
    }
}
