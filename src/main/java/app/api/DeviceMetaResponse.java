/*
 * Builds a DeviceMetaBean from the first entry of a devices array, after logging the whole reply
 * verbosely.
 */
package app.api;

import com.galrilor.airindex.bean.DeviceMetaBean;

import app.util2.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMetaResponse extends BaseResponse {

    public DeviceMetaBean meta;

    @Override
    public void parse(String jsonData) throws JSONException {
        // "devices": []
        final JSONObject json = new JSONObject(jsonData);
        // toString(5) pretty-prints the reply with an indent of five spaces.
        Log2.logVerbose("DeviceMeta-RESP", json.toString(5));
        // devices
        final JSONArray jData = json.optJSONArray("devices");
        if (jData != null) {
            if (jData.length() > 0) {
                // get device
                JSONObject firstDevice = jData.getJSONObject(0);
                // Only the first device is read. An empty object, an empty array or a missing
                // array leaves meta null, while status still becomes SUCCESS.
                if (firstDevice.length() > 0) {
                    meta = new DeviceMetaBean(firstDevice);
                }
            }
        }

        status = SUCCESS;
    }
}
