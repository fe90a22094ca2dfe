package appliance2;

import androidx.annotation.NonNull;

import java.util.Collection;

import connectivity.Connectivity;
import connectivity.DeviceInfo;
import connectivity.DeviceListener;

/**
 * Every callback of both interfaces has an empty body, so a subclass overrides only the events it
 * needs.
 */
public class NoOpApplianceListener implements Connectivity.Listener, DeviceListener {

    @Override
    public void onDeviceRemoved(String id) {

    }

    @Override
    public void onProgressChanged(int max, int total) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onError(int e) {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onDevicesChanged(@NonNull Collection<DeviceInfo> deviceInfos) {

    }

    @Override
    public void onIdsChanged(Collection<String> collection) {

    }
}
