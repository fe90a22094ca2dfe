/*
 * Keeps one ExpiringNodeTask per node, keyed by the node's cppId, with every timer on a
 * single-threaded scheduler, so expiry callbacks run one at a time. Adding a node whose key is
 * already present restarts the existing timer instead of storing a second task. Listeners hear
 * only of real additions and removals. Writes go through synchronized methods, while get reads the
 * concurrent map without taking the lock.
 */
package app.network.expiry;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class NodeExpiryManager {

    public interface NodeCallback {
        void onNodeExpired(NetworkNode node);
    }

    /**
     * Both methods are called synchronously while the manager's lock is held, so a listener that
     * blocks also holds up add, remove and removeAll.
     */
    public interface ExpiryListener {
        void onNodeAdded(ExpiringNodeTask nodeTask);

        void onNodeRemoved(ExpiringNodeTask nodeTask);
    }

    @NonNull
    private final Map<String, ExpiringNodeTask> nodesByKey = new ConcurrentHashMap<>();
    private final Set<ExpiryListener> listeners = new CopyOnWriteArraySet<>();
    @NonNull
    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private void notifyAdded(ExpiringNodeTask task) {
        for (ExpiryListener listener : listeners) {
            listener.onNodeAdded(task);
        }
    }

    private void notifyRemoved(ExpiringNodeTask task) {
        for (ExpiryListener listener : listeners) {
            listener.onNodeRemoved(task);
        }
    }

    /**
     * Expiry is in milliseconds. Example: add a node with 5000, then add it again 3000 ms later.
     * The first task's own 5000 ms timer restarts, so the node expires 8000 ms after the first
     * add. The second call's expiry and callback are dropped.
     */
    public void add(@NonNull NetworkNode node, @NonNull NodeCallback callback, long expiry) {
        put(new ExpiringNodeTask(executor, callback, expiry, node));
    }

    @VisibleForTesting
    /*package*/ synchronized void put(@NonNull ExpiringNodeTask task) {
        // A period of zero or less is rejected with IllegalArgumentException before the task is
        // stored or any listener is told.
        if (task.getPeriodMillis() <= 0) {
            throw new IllegalArgumentException("Expiration period must be a positive non-zero value.");
        }
        final String key = task.getNode().getCppId();
        if (nodesByKey.containsKey(key)) {
            // The new task's timer has been running since its constructor, so it is cancelled
            // before it can fire.
            task.cancelTimer();
            nodesByKey.get(key).refresh();
        } else {
            nodesByKey.put(key, task);
            notifyAdded(task);
        }
    }

    public synchronized Collection<ExpiringNodeTask> removeAll() {
        // The snapshot is taken before removal because remove empties the map. An empty map gives
        // an empty collection.
        final Collection<ExpiringNodeTask> allTasks = Collections.unmodifiableCollection(new ArrayList<>(nodesByKey.values()));
        for (String cppId : nodesByKey.keySet()) {
            remove(cppId);
        }
        return allTasks;
    }

    public ExpiringNodeTask get(@NonNull String cppId) {
        return nodesByKey.get(cppId);
    }

    /**
     * Cancels the task's timer before telling listeners, so no expiry is reported after the
     * removal notice.
     */
    public synchronized ExpiringNodeTask remove(@NonNull String cppId) {
        ExpiringNodeTask nodeTask = nodesByKey.remove(cppId);
        // An unknown cppId returns null and notifies no one.
        if (nodeTask != null) {
            nodeTask.cancelTimer();
            notifyRemoved(nodeTask);
        }
        return nodeTask;
    }
}
