/*
 * Immutable value object that groups one event's timestamp in milliseconds, its transport context
 * and its payload.
 */
package transport.event;

import com.google.android.datatransport.runtime.e_2;
import com.google.android.datatransport.runtime.j_2;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class EventInternal {
    /**
     * The AutoValue-generated subclass stores the three values as given and supplies equals,
     * hashCode and toString.
     */
    public static EventInternal create(long eventMillis, j_2 transportContext, e_2 payload) {
        return new AutoValue_EventInternal(eventMillis, transportContext, payload);
    }

    public abstract long getEventMillis();

    public abstract j_2 getTransportContext();

    public abstract e_2 getPayload();
}
