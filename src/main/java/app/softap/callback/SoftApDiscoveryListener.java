package app.softap.callback;

import com.valtedor.sdk.bean.config_net.SoftApConfigNetBean;

/** Told when the appliance announced itself on the home network after its setup, or failed to. */
public interface SoftApDiscoveryListener {
    void onDiscoveryDeviceSuccess(SoftApConfigNetBean info);

    void onDiscoveryDeviceFail();
}
