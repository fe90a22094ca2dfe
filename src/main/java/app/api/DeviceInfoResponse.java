/*
 * Reads a device info reply into an optional LatestBean built from latest and a DeviceBean filled
 * by loadBrandInfo from appliance_info.
 */
package app.api;

import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.LatestBean;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoResponse extends BaseResponse {

    public LatestBean latest;
    public DeviceBean device;

    @Override
    public void parse(String jsonData) throws JSONException {
        final JSONObject json = new JSONObject(jsonData);
        final JSONObject appliance_info = json.optJSONObject("appliance_info");
        final JSONObject latestJson = json.optJSONObject("latest");

        if (latestJson != null) {
            latest = new LatestBean(latestJson);
        }
        if (appliance_info != null) {
            device = new DeviceBean();
            device.loadBrandInfo(appliance_info);
        }
        // Either field stays null when its key is absent, yet status still becomes SUCCESS.
        status = SUCCESS;
    }
}
