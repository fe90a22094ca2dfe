package transport;

/**
 * Stand-in for the device cloud SDK's store of one device's connection state.
 */
public class ConnectionStore {
    public final String deviceId;

    public ConnectionStore(String deviceId) {
        this.deviceId = deviceId;
    }
}
