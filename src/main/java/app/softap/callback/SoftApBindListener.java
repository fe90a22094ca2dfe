package app.softap.callback;

import com.valtedor.sdk.bean.config_net.SoftApLinkDeviceBean;

/**
 * Told whether the home network reached the appliance over its setup access point, and which
 * device the device cloud then bound to the account.
 */
public interface SoftApBindListener {
    void onSoftApResult(boolean result);

    void onSoftApBindByDevice(SoftApLinkDeviceBean device);
}
