package app.notify;

/** Stand-in: the push notification service's topic, an appliance of a provider (see Notifier). */
public class NotifyTopic {
    public final String provider;
    public final String id;
    public final String location;
    public final String name;

    public NotifyTopic(String provider, String id, String location, String name) {
        this.provider = provider;
        this.id = id;
        this.location = location;
        this.name = name;
    }
}
