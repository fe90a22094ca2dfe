package port;

import com.philips.cdp.dicommclient.request.Error;

/**
 * Stand-in for the purifier SDK's port listener: told when a port's properties arrive and when a
 * request on the port fails.
 */
public interface PortListener<P extends Command> {
    void onPortUpdate(P port);

    void onPortError(P port, Error error, String errorData);
}
