/*
 * Reads status from error and loads only the first element of data into a DeviceBean via
 * loadFromDeviceList.
 */
package app.api;

import com.galrilor.airindex.bean.DeviceBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceResponse extends BaseResponse {

	private DeviceBean device;

	@Override
	public void parse(String jsonData) throws JSONException {
		// {"error": "error_code", "data": []}
		final JSONObject json = new JSONObject(jsonData);
		status = json.optInt("error");

		final JSONArray data = json.optJSONArray("data");
		if (data != null) {
			final int size = data.length();
			// With data missing or empty, device stays null and getDevice returns null; elements
			// after the first are ignored.
			if (size > 0) {
				JSONObject firstDevice = data.getJSONObject(0);
				device = new DeviceBean();
				device.loadFromDeviceList(firstDevice);
			}
		}
	}

	public DeviceBean getDevice() {
		return device;
	}
}
