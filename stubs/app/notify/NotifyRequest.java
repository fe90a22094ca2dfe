package app.notify;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: a push subscription request on a topic, with its tags (see Notifier). */
public class NotifyRequest {
    public final String id;
    public final NotifyTopic topic;
    public final String type;
    public final List<String> tags = new ArrayList<>();

    public NotifyRequest(String id, NotifyTopic topic, String type) {
        this.id = id;
        this.topic = topic;
        this.type = type;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }
}
