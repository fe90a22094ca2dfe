/*
 * Base for presenters that react to devices being added, removed or updated in a schedule group
 * and report back through an optional listener, which subclasses read through getListener.
 * clearListener detaches it, so later reports have no target.
 */
package app.ads;

import androidx.compose.runtime.internal.StabilityInferred;

import io.bravotia.philips.model.ScheduleGroup;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public abstract class AdPresenter {

    public interface PresenterListener {
        void onResult(boolean remove, @Nullable String message);
        void onListLoaded(@Nullable ArrayList<ScheduleGroup> groups, boolean refreshList, @Nullable String message);
        void onStatus(boolean success, @Nullable String message);
    }

    @Nullable
    private PresenterListener listener;

    public AdPresenter(@Nullable PresenterListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null after clearListener or when none was passed, so callers check before use.
     */
    @Nullable
    protected final PresenterListener getListener(){
        return listener;
    }

    public void clearListener(){
        listener = null;
    }

    public abstract void onDeviceAdded(@NotNull ScheduleGroup group);

    public abstract void onDeviceRemoved(@NotNull ScheduleGroup group);

    @NotNull
    public abstract String getDeviceName();

    public abstract void refresh();

    public abstract void onDeviceUpdated(@NotNull ScheduleGroup group);
}
