package message;

/**
 * Stand-in for the addressee of a purifier cloud message: provider, device id, type and name.
 */
public class DeviceInfo {
    public final String provider;
    public final String id;
    public final String type;
    public final String name;

    public DeviceInfo(String provider, String id, String type, String name) {
        this.provider = provider;
        this.id = id;
        this.type = type;
        this.name = name;
    }
}
