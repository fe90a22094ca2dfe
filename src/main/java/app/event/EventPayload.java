/*
 * Holds one payload object in a public final field set at construction.
 */
package app.event;

import org.greenrobot.eventbus.EventBus;

public final class EventPayload {

    public final Object payload;

    public EventPayload(EventBus eventBus,
                        Object payload) {
        this.payload = payload;
    }

}
