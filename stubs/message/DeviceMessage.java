package message;

/**
 * Stand-in for a purifier cloud message to a device: sender, addressee, topic and action.
 */
public class DeviceMessage {
    public final Object sender;
    public final DeviceInfo target;
    public final String topic;
    private String action;

    public DeviceMessage(Object sender, DeviceInfo target, String topic) {
        this.sender = sender;
        this.target = target;
        this.topic = topic;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
