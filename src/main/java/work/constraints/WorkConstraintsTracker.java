package work.constraints;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import n1.i_2;

import s1.e_2;
import s1.f_2;
import s1.g_2;
import s1.h_2;

import v1.p_2;

/**
 * A class that listens to changes to constraints, and forwards the ids of the affected work
 * specs to the provided callback.
 */
public class WorkConstraintsTracker implements s1.c_2.a_2 {

    private static final String TAG = i_2.f("WorkConstraintsTracker");

    /**
     * May be null. Every use checks it first, so tracking works without a listener.
     */
    @Nullable
    private final r1.c_2 callback;
    private final s1.c_2[] constraintControllers;
    private final Object lock;

    public WorkConstraintsTracker(@NonNull Context context,
            @NonNull x1.a_2 taskExecutor,
            @Nullable r1.c_2 callback) {
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        // Controllers are checked in this order. The first one whose d returns true is the one
        // named in the isConstrained log.
        this.constraintControllers = new s1.c_2[] {
                new s1.a_2(appContext, taskExecutor),
                new s1.b_2(appContext, taskExecutor),
                new h_2(appContext, taskExecutor),
                new s1.d_2(appContext, taskExecutor),
                new g_2(appContext, taskExecutor),
                new f_2(appContext, taskExecutor),
                new e_2(appContext, taskExecutor)
        };
        this.lock = new Object();
    }

    // Forwards the ids whose constraints are all met to the callback.
    @Override
    public void a(@NonNull List<String> workSpecIds) {
        // Filtering and the callback run under the same lock as replaceConstraintsTracked and
        // reset, so they never interleave.
        synchronized (lock) {
            List<String> unconstrained = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                if (isConstrained(workSpecId)) {
                    i_2 logger = i_2.c();
                    logger.a(TAG, String.format("Constraints met for %s", workSpecId));
                    unconstrained.add(workSpecId);
                }
            }

            if (callback != null) {
                // Called even when no id passed the check, so the callback may receive an empty
                // list.
                callback.e(unconstrained);
            }
        }
    }

    // Forwards the ids whose constraints are no longer met to the callback.
    @Override
    public void b(@NonNull List<String> workSpecIds) {
        synchronized (lock) {
            if (callback != null) {
                callback.b(workSpecIds);
            }
        }
    }

    /**
     * @param workSpecId The id of the work spec to check.
     * @return {@code false} if the given work spec is currently constrained by any of the
     * {@link s1.c_2}, {@code true} otherwise.
     */
    public boolean isConstrained(@NonNull String workSpecId) {
        // Stops at the first controller whose d(workSpecId) is true. True comes back only when no
        // controller returns true.
        synchronized (lock) {
            for (s1.c_2 controller : constraintControllers) {
                if (controller.d(workSpecId)) {
                    i_2 logger = i_2.c();
                    logger.a(TAG, String.format("Work %s constrained by %s", workSpecId,
                            controller.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param workSpecs The work specs to track.
     */
    public void replaceConstraintsTracked(@NonNull Iterable<p_2> workSpecs) {
        synchronized (lock) {
            // Reset everything first, then replace the list.
            for (s1.c_2 constraintController : constraintControllers) {
                // Each pass runs over every controller before the next pass starts. No controller
                // receives g(this) until all have been given the new work specs.
                constraintController.g(null);
            }

            for (s1.c_2 constraintController : constraintControllers) {
                constraintController.e(workSpecs);
            }

            for (s1.c_2 constraintController : constraintControllers) {
                constraintController.g(this);
            }
        }
    }

    /**
     * Resets the state of all the {@link s1.c_2}.
     */
    public void reset() {
        // Uses the same lock, so a reset never overlaps a replace or a callback.
        synchronized (lock) {
            for (s1.c_2 constraintController : constraintControllers) {
                constraintController.f();
            }
        }
    }
}
