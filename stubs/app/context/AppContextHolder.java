package app.context;

import android.content.Context;

/**
 * Stand-in for the purifier SDK's runtime configuration: the application context the SDK works in.
 */
public class AppContextHolder {
    private final Context context;

    public AppContextHolder(Context context, Object configuration) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
