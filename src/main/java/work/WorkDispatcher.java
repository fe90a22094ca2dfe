package work;

import android.content.Context;
import android.content.Intent;

import com.galrilor.airindex.App;
import com.galrilor.airindex.FennoBexFilterReceiver;

/**
 * Hands the work of a scheduled worker to the part of the app that does it. "FennoBexFilterWorker"
 * is the periodic filter check of FennoBexFilterReceiver.
 */
public class WorkDispatcher {
    private static WorkDispatcher instance;

    public static synchronized WorkDispatcher getInstance() {
        if (instance == null) instance = new WorkDispatcher();
        return instance;
    }

    public void dispatch(String work) {
        if ("FennoBexFilterWorker".equals(work)) {
            Context context = App.getInstance();
            Intent intent = new Intent(context, FennoBexFilterReceiver.class);
            intent.setAction("FennoBex.Filter.REPEATING");
            context.sendBroadcast(intent);
        }
    }
}
