/*
 * Holds one cloud-side device record and fills the inherited BaseDevice fields from one of three
 * sources: a JSON object from the cloud, a SoftAP link result, or a discovery bean. Only the
 * discovery path sets deviceToken, ipAddress and option. fillFrom can be called again on an
 * existing object to refresh it in place.
 */
package app.cloud;

import app.philips.devicedisplay.DeviceDisplayHelper;

import com.valtedor.sdk.bean.coap.FoundDeviceInfoBean;
import com.valtedor.sdk.bean.config_net.SoftApLinkDeviceBean;

import io.bravotia.philips.model.BaseDevice;

import org.json.JSONObject;

public class CloudDevice extends BaseDevice {

    public String deviceToken;
    public int option = 0;

    public CloudDevice() {
    }

    public CloudDevice(JSONObject deviceJson) {
        // device_id and swversion fall back to an empty string when absent, while the other keys
        // fall back to null, so {"modelid":"X"} yields deviceId "", modelId "X" and name null.
        deviceId = deviceJson.optString("device_id");
        modelId = deviceJson.optString("modelid", null);
        type = deviceJson.optString("type", null);
        mac = deviceJson.optString("mac", null);
        name = deviceJson.optString("name", null);
        swVersion = deviceJson.optString("swversion");
    }

    public CloudDevice(SoftApLinkDeviceBean linkedDevice) {
        this.deviceId = linkedDevice.getDevice_id();
        this.modelId = linkedDevice.getModelid();
        this.type = linkedDevice.getType();
        this.name = linkedDevice.getName();
        this.swVersion = linkedDevice.getSwversion();
    }

    public void fillFrom(FoundDeviceInfoBean deviceInfo) {
        deviceToken = deviceInfo.getDevice_token();
        deviceId = deviceInfo.getDevice_id();
        modelId = deviceInfo.getModelid();
        type = deviceInfo.getType();
        name = deviceInfo.getName();
        ipAddress = deviceInfo.getIp_address();

        swVersion = deviceInfo.getSwversion();
        option = DeviceDisplayHelper.parseIntOrZero(deviceInfo.getOption());
    }

    public CloudDevice(FoundDeviceInfoBean deviceInfo) {
        fillFrom(deviceInfo);
    }
}
