/*
 * Methods a ping monitor exposes: start, attach a DeviceListener, and take a message with a
 * SendCallback.
 */
package net.torbetra;

import device.DeviceListener;
import device.SendCallback;

public interface PingListener {
    void start();
    void setListener(DeviceListener listener);
    void onMessage(String message, SendCallback callback);
}
