package transport;

import app.discovery.NetworkDiscovery;

/**
 * Stand-in for the purifier SDK's transport context as a source of discovery: builds the discovery
 * of its transport, or null when the transport discovers nothing.
 */
public interface DiscoveryFactory {
    NetworkDiscovery build();
}
