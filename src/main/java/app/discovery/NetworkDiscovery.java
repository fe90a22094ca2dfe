/*
 * Contract for discovering network nodes: callers add or remove DiscoveryListeners, start or stop
 * discovery, and get callbacks for failure, start, stop, and each node found or lost.
 */
package app.discovery;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.exception.DiscoveryException;
import com.philips.cdp2.commlib.core.exception.MissingPermissionException;

import java.util.Set;

public interface NetworkDiscovery {

    interface DiscoveryListener {
        void onDiscoveryFailed(DiscoveryException e);

        void onDiscoveryStopped();

        void onDiscoveryStarted();

        void onNodeLost(NetworkNode node);

        void onNodeFound(NetworkNode node);
    }

    /**
     * Takes the ctns set and may throw MissingPermissionException, which the no-argument start
     * does not declare.
     */
    void startDiscovery(@NonNull Set<String> ctns) throws MissingPermissionException;

    void stop();

    void addListener(@NonNull DiscoveryListener listener);

    void removeListener(@NonNull DiscoveryListener listener);

    void start();
}
