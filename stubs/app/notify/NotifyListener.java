package app.notify;

import java.util.Collection;

/** Stand-in: what the push notification service tells about a subscription (see Notifier). */
public interface NotifyListener {
    void onRelationChanged(String relation);

    void onValueChanged(int value);

    void onDisconnected();

    void onConnected();

    void onTagsUpdated(Collection<String> tags);
}
