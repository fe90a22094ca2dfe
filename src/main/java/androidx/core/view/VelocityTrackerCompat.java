/*
 * Lets callers read velocity along any motion axis from a VelocityTracker, whatever the platform
 * version. On API 34 and above, d calls the platform directly through a_2. Below 34, X and Y come
 * from the tracker's own getters, and other axes come from a z0_2 kept per tracker in a weak,
 * synchronized map. That entry is created only when a adds a rotary-encoder event, so b, c and d
 * see it only after that. The expected call order is a for each event, then b or c, then d.
 */
package androidx.core.view;

import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class VelocityTrackerCompat {

    @Retention(RetentionPolicy.SOURCE)
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public @interface VelocityTrackableMotionEventAxis {}

    /**
     * Of these methods, only a is called in this class, and only after d has checked SDK_INT >=
     * 34.
     */
    @RequiresApi(34)
    private static class a_2 {
        @DoNotInline
        static float a(VelocityTracker velocityTracker, int axis) {
            return velocityTracker.getAxisVelocity(axis);
        }

        @DoNotInline
        static float b(VelocityTracker velocityTracker, int axis,
                int pointerId) {
            return velocityTracker.getAxisVelocity(axis, pointerId);
        }

        @DoNotInline
        static boolean c(VelocityTracker velocityTracker, int axis) {
            return velocityTracker.isAxisSupported(axis);
        }
    }

    // Extra per-tracker state for rotary encoder movements below API 34
    private static Map<VelocityTracker, z0_2> a =
            Collections.synchronizedMap(new WeakHashMap<VelocityTracker, z0_2>());

    /**
     * The platform tracker always gets the event first; below API 34, a rotary-encoder event is
     * also recorded in this tracker's z0_2, which is created on the first such event.
     */
    public static void a(@NonNull VelocityTracker velocityTracker,
            @NonNull MotionEvent event) {
        velocityTracker.addMovement(event);
        // From API 34 the platform tracker handles every axis itself, so no side entry is made.
        if (Build.VERSION.SDK_INT >= 34) {
            return;
        }
        if (event.getSource() == InputDeviceCompat.SOURCE_ROTARY_ENCODER) {
            if (!a.containsKey(velocityTracker)) {
                a.put(velocityTracker, new z0_2());
            }
            a.get(velocityTracker).a(event);
        }
    }

    public static void b(@NonNull VelocityTracker velocityTracker,
            int units) {
        // A cap of Float.MAX_VALUE means the computed velocities are in effect never clamped.
        c(velocityTracker, units, Float.MAX_VALUE);
    }

    public static void c(@NonNull VelocityTracker velocityTracker,
            int units, float maxVelocity) {
        velocityTracker.computeCurrentVelocity(units, maxVelocity);
        // The lookup is null unless a has earlier added a rotary event below API 34, and then only
        // the platform computes.
        z0_2 axisVelocityTracker = e(velocityTracker);
        if (axisVelocityTracker != null) {
            axisVelocityTracker.c(units, maxVelocity);
        }
    }

    public static float d(@NonNull VelocityTracker velocityTracker,
            int axis) {
        // X and Y are checked before the map, so they always come from the platform tracker, even
        // when a z0_2 exists.
        if (Build.VERSION.SDK_INT >= 34) {
            return a_2.a(velocityTracker, axis);
        }else if (axis == MotionEventCompat.AXIS_X) {
            return velocityTracker.getXVelocity();
        } else if (axis == MotionEventCompat.AXIS_Y) {
            return velocityTracker.getYVelocity();
        } else {
            z0_2 axisVelocityTracker =
                    e(velocityTracker);
            if (axisVelocityTracker != null) {
                return axisVelocityTracker.d(axis);
            } else {
                // Any other axis reports 0 when no rotary event was ever recorded for this
                // tracker.
                return 0.0f;
            }
        }
    }

    @Nullable
    private static z0_2 e(VelocityTracker velocityTracker) {
        // Entries are weakly keyed, so an entry goes away once its tracker is no longer strongly
        // reachable; returns null if none was made.
        return a.get(velocityTracker);
    }
}
