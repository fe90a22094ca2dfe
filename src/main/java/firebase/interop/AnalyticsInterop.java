/*
 * Contract for an analytics backend. It logs named events with an optional Bundle of parameters,
 * sets user properties, and registers an event listener for a source. registerListener may return
 * null.
 */
package firebase.interop;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.firebase.annotations.DeferredApi;

public interface AnalyticsInterop {

    @KeepForSdk
    interface EventListener {}

    @KeepForSdk
    interface Registration {}

    @KeepForSdk
    void logEvent(@NonNull String source, @NonNull String name, @Nullable Bundle params);

    @KeepForSdk
    void setUserProperty(@NonNull String source, @NonNull String name, @NonNull Object value);

    @KeepForSdk
    @Nullable
    @DeferredApi
    Registration registerListener(@NonNull String source, @NonNull EventListener listener);

}
