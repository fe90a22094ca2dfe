/*
 * Implements the connectivity, device and notify listener interfaces with every method empty, so
 * one instance can be passed wherever any of these listeners is required and ignores all events. A
 * subclass can override only the callbacks it needs and inherit empty handling for the rest.
 */
package appliance2;

import androidx.annotation.NonNull;

import java.util.Collection;

import connectivity.Connectivity;
import connectivity.DeviceInfo;
import connectivity.DeviceListener;
import app.notify.NotifyListener;

public class NoOpApplianceListener implements Connectivity.Listener, DeviceListener, NotifyListener {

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

    @Override
    public void onRelationChanged(String relation) {
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onTagsUpdated(Collection<String> tags) {
    }
}
