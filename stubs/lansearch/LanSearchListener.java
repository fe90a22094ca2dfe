package lansearch;

import com.valtedor.sdk.bean.coap.FoundDeviceInfoBean;

import java.util.Map;

/**
 * Stand-in for the device-cloud SDK's local-network search callback (the SDK is not served): the
 * devices found so far, by device id.
 */
public interface LanSearchListener {
    void onDevicesFound(Map<String, FoundDeviceInfoBean> devices);
}
