/*
 * Pairs an app with an appliance in two stages and records the outcome on the appliance's network
 * node. pair builds a reference to the app and sends it, with a random 16-hex-digit timestamp,
 * over the appliance's pairing port. Only when the port reports 0 does it register an
 * app-to-appliance relationship at the backend with that same timestamp, and the backend answer
 * "completed" counts as success. A wrapper callback in pair then marks the node PAIRED with the
 * current time, or NOT_PAIRED on any failure. unpair skips the port and only removes the backend
 * relationship, resetting the node to NOT_PAIRED when the result code is 0.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.util.DICommLog;
import com.philips.dc1controller.api.DC1Controller;
import com.philips.dc1controller.api.EntityReference;
import com.philips.dc1controller.api.Relationship;
import com.philips.dc1controller.api.RelationshipClient;

import com.philips.cdp.dicommclient.appliance.DICommAppliance;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

public class DevicePairingHelper<T extends DICommAppliance> {

    /**
     * All fields are taken from the appliance and controller in the constructor and not reassigned
     * in this class, so a helper keeps working on the port and node it was built with.
     */
    private PairingPort pairingPort;
    private NetworkNode networkNode;
    private String entityType;
    private DC1Controller dc1Controller;
    private T device;
    private RelationshipClient backendClient;

    public DevicePairingHelper(@NonNull final T discoverable, @NonNull final DC1Controller dc1Controller) {
        this.pairingPort = discoverable.getPort(PairingPort.class);
        this.dc1Controller = dc1Controller;
        this.networkNode = discoverable.getNetworkNode();
        this.entityType = discoverable.getDeviceType();
        this.device = discoverable;
        this.backendClient = dc1Controller.getRelationshipClient();
    }

    /**
     * Called only after the pairing port reported success. The relationship runs from the app to
     * the appliance, has type "di-comm" and grants "Response" and "Change". The timestamp passed
     * on is the one already sent to the appliance. Only the added and error callbacks act; the
     * remaining listener methods do nothing.
     */
    private void pairBackend(final EntityReference appEntityRef,
                             final String timestamp,
                             final PairingCallback<T> callback) {
        final Relationship appToApplianceRelationship = new Relationship(
                appEntityRef, createApplianceRef(), "di-comm");

        appToApplianceRelationship.addPermission("Response");
        appToApplianceRelationship.addPermission("Change");

        DICommLog.info("Pairing", "Backend pairing call-STARTED");

        backendClient.addRelationship(appToApplianceRelationship, new RelationshipClient.Listener() {
                    @Override
                    public void onRelationshipAdded(final String response) {
                        DICommLog.debug("Pairing", "Backend pairing call-SUCCESS");
                        handleBackendResponse(response, callback);
                    }

                    @Override
                    public void onError(final int retryAfter, final int errorCode) {
                        DICommLog.debug("Pairing", "Backend pairing call-FAILED");
                        callback.onFailure(device);
                    }

                    @Override
                    public void onRelationshipRemoved(final int reason) {
                    }

                    @Override
                    public void onRelationshipsReceived(@NonNull final Collection<Relationship> relationships) {
                    }

                    @Override
                    public void onPermissionsReceived(final Collection<String> subscriptions) {
                    }

                    @Override
                    public void onPermissionsAdded() {
                    }

                    @Override
                    public void onPermissionsRemoved() {
                    }
                }, timestamp);
    }

    /**
     * Eight random bytes, each written as two lowercase hex digits, give a 16-character string.
     * "%02x" formats a byte as unsigned, so byte -1 becomes "ff" and byte 10 becomes "0a", keeping
     * every byte at two characters.
     */
    @NonNull
	private String generateRandomHex() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);

        final StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("%02x", aByte));
        }

        return sb.toString();
    }

    /**
     * References the app in the "cpp" namespace with the id and type the controller reports.
     */
    @NonNull
	private EntityReference createAppRef() {
        final EntityReference appRef = new EntityReference(
                "cpp", dc1Controller.getAppId(), dc1Controller.getAppType(), null);
        DICommLog.info("Pairing", "app entityRefId" + appRef.id);
        DICommLog.info("Pairing", "app entityRefType" + appRef.type);
        return appRef;
    }

    /**
     * Uses the node's cppId and the device type captured at construction, so pair and unpair name
     * the same appliance.
     */
    @NonNull
	private EntityReference createApplianceRef() {
        final EntityReference applianceRef = new EntityReference(
                "cpp", networkNode.getCppId(), entityType, null);
        DICommLog.info("Pairing", "Appliance entityRefId" + applianceRef.id);
        DICommLog.info("Pairing", "Appliance entityRefType" + applianceRef.type);
        return applianceRef;
    }

    /**
     * A 0 here means PairingPort accepted the appliance reply. The codes -1, -2 and -3 from the
     * port all end in onFailure without contacting the backend.
     */
    private void onPairingResponse(@NonNull final EntityReference appRef, final String timestamp,
                                   @NonNull final PairingCallback callback, final int resultCode) {
        if (resultCode == 0) {
            DICommLog.info("Pairing", "DC1PairingPort call-SUCCESS");
            pairBackend(appRef, timestamp, callback);
        } else {
            DICommLog.debug("Pairing", "DC1PairingPort call-FAILED: " + resultCode);
            callback.onFailure(device);
        }
    }

    private void startPairing(@NonNull final EntityReference appRef, @NonNull final PairingCallback<T> callback) {
        // The same value goes to the appliance now and to the backend later in pairBackend.
        final String timestamp = generateRandomHex();

        DICommLog.info("Pairing", "DC1PairingPort call-STARTED");

        pairingPort.pair(appRef.id, appRef.type, timestamp, resultCode ->
                onPairingResponse(appRef, timestamp, callback, resultCode));
    }

    private void handleBackendResponse(String response, @NonNull PairingCallback<T> callback) {
        // Only "completed", in any letter case, is success; any other text, including null, is a
        // failure.
        if("completed".equalsIgnoreCase(response)){
            callback.onSuccess(device);
        } else {
            callback.onFailure(device);
        }
    }

    private void handleUnpairResponse(final int resultCode, final PairingCallback<T> callback) {
        // Only a zero result resets the node; on failure its pairing state is left as it was.
        if (resultCode == 0) {
            networkNode.setPairingState(NetworkNode.PairingState.NOT_PAIRED);
            callback.onSuccess(device);
        } else {
            callback.onFailure(device);
        }
    }

    /**
    * Removes the pairing relationship between the app and the appliance at the backend.
    */
    public void unpair(final PairingCallback<T> callback) {
        // The app side of the relationship is null, and unlike pairBackend no timestamp is passed.
        final Relationship appToApplianceRelationship = new Relationship(
                    null, createApplianceRef(), "di-comm");

        DICommLog.info("Pairing", "Removing pairing relationship-STARTED...");
        backendClient.removeRelationship(appToApplianceRelationship, new RelationshipClient.Listener() {
                    @Override
                    public void onRelationshipAdded(final String response) {}

                    @Override
                    public void onError(final int retryAfter, final int errorCode) {
                        DICommLog.debug("Pairing", "Removing pairing relationship-FAILED");
                        callback.onFailure(device);
                    }

                    @Override
                    public void onRelationshipRemoved(final int resultCode) {
                        DICommLog.info("Pairing", "Removing pairing relationship-SUCCESS");
                        handleUnpairResponse(resultCode, callback);
                    }

                    @Override
                    public void onPermissionsReceived(final Collection<String> subscriptions) {}

                    @Override
                    public void onRelationshipsReceived(@NonNull final Collection<Relationship> relationships) {}

                    @Override
                    public void onPermissionsAdded() {}

                    @Override
                    public void onPermissionsRemoved() {}
                });
    }

    /**
     * Pairs with the appliance through its pairing port and, if that succeeds,
     * registers the relationship at the backend.
     */
    public void pair(final PairingCallback<T> callback) {
        // The wrapper updates the node before the caller is told, so inside onSuccess the caller
        // already sees PAIRED and the new lastPairedTime in milliseconds since the epoch.
        startPairing(createAppRef(), new PairingCallback<T>() {

             @Override
            public void onSuccess(final T result) {
                networkNode.setPairingState(NetworkNode.PairingState.PAIRED);
                networkNode.setLastPairedTime(new Date().getTime());
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(final T result) {
                networkNode.setPairingState(NetworkNode.PairingState.NOT_PAIRED);
                callback.onFailure(result);
            }

        });
    }
}
