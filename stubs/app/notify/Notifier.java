package app.notify;

/**
 * Stand-in for the purifier cloud's push notification service (a push service; it can't be had):
 * it takes the notify, subscribe and unsubscribe requests and never answers, like the cloud
 * controller whose sign-on fails.
 */
public class Notifier {
    public void send(String type, String[] tags, NotifyTopic topic, NotifyListener sendListener,
                     NotifyListener responseListener) {
    }

    public void subscribe(NotifyRequest request, NotifyListener listener) {
    }

    public void unsubscribe(NotifyRequest request, NotifyListener listener) {
    }
}
