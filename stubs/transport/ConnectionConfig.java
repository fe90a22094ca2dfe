package transport;

/**
 * Stand-in for the device cloud SDK's connection settings: the device and its local address.
 */
public class ConnectionConfig {
    public final String deviceId;
    public String host;
    public int port;

    public ConnectionConfig(String deviceId, String host, int port) {
        this.deviceId = deviceId;
        this.host = host;
        this.port = port;
    }
}
