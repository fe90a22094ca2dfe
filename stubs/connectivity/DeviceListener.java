package connectivity;

import java.util.Collection;

/**
 * Stand-in for the purifier cloud's listener of the account's device list.
 */
public interface DeviceListener {
    void onDeviceRemoved(String id);

    void onDevicesChanged(Collection<DeviceInfo> deviceInfos);

    void onIdsChanged(Collection<String> ids);
}
