package app.transport;

import androidx.annotation.Nullable;

/**
 * Callback that is notified when a send task is completed.
 */
public interface CompletionCallback {

    /**
     * Called upon task completion.
     *
     * @param ex The error that occurred, or {@code null} on success.
     */
    void onComplete(@Nullable Exception ex);
}
