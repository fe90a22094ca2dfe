/*
 * Keeps a set of discovery listeners and, for each event a subclass reports through a notify
 * method, posts one message per listener to a Handler on the main looper. Delivery is therefore
 * asynchronous and runs on the main thread, whatever thread called notify.
 */
package app.discovery;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.exception.DiscoveryException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseNetworkDiscovery implements NetworkDiscovery {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write set: each notify loop iterates a snapshot, so adding or removing listeners
     * during a loop neither changes that loop nor throws. Adding the same listener twice keeps one
     * entry.
     */
    private final Set<DiscoveryListener> listeners = new CopyOnWriteArraySet<>();

    private static void deliverFailure(DiscoveryListener discoveryListener, DiscoveryException discoveryException) {
        discoveryListener.onDiscoveryFailed(discoveryException);
    }

    private static void deliverNodeLost(DiscoveryListener discoveryListener, NetworkNode networkNode) {
        discoveryListener.onNodeLost(networkNode);
    }

    private static void deliverNodeFound(DiscoveryListener discoveryListener, NetworkNode networkNode) {
        discoveryListener.onNodeFound(networkNode);
    }

    @Override
    public void addListener(@NonNull DiscoveryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull DiscoveryListener discoveryListener) {
        // Removing a listener does not cancel messages already posted, so it can still receive
        // events notified just before the call.
        listeners.remove(discoveryListener);
    }

    protected void notifyDiscoveryFailed(final DiscoveryException exception) {
        for (final DiscoveryListener listener : listeners) {
            // The lambda captures this listener and the exception; with three listeners, three
            // separate messages are queued.
            handler.post(() ->  deliverFailure(listener, exception));
        }
    }

    protected void notifyDiscoveryStopped() {
        for (final DiscoveryListener listener : listeners) {
            handler.post(listener::onDiscoveryStopped);
        }
    }

    protected void notifyDiscoveryStarted() {
        for (final DiscoveryListener listener : listeners) {
            handler.post(listener::onDiscoveryStarted);
        }
    }

    protected void notifyNodeLost(@NonNull final NetworkNode networkNode) {
        for (final DiscoveryListener listener : listeners) {
            handler.post(() -> deliverNodeLost(listener, networkNode));
        }
    }

    protected void notifyNodeFound(@NonNull final NetworkNode networkNode) {
        for (final DiscoveryListener listener : listeners) {
            handler.post(() -> deliverNodeFound(listener, networkNode));
        }
    }
}
