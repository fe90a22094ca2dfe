/*
 * Bundles a Throwable with the event object and subscriber it concerns, as public final fields set
 * once in the constructor.
 */
package app.event;

import org.greenrobot.eventbus.EventBus;

public final class FailedEvent {
    public final Throwable error;
    public final Object event;
    public final Object subscriber;

    public FailedEvent(EventBus eventBus, Throwable error,
                       Object event, Object subscriber) {
        this.error = error;
        this.event = event;
        this.subscriber = subscriber;
    }
}
