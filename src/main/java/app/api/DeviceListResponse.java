/*
 * Turns a device list reply into DeviceBean objects, one per element of data, and takes status
 * from the error field.
 */
package app.api;

import com.galrilor.airindex.bean.DeviceBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListResponse extends BaseResponse {

	public ArrayList<DeviceBean> devices;

	@Override
	public void parse(String jsonData) throws JSONException {
		final JSONObject json = new JSONObject(jsonData);
		
		// status is 0 when error is absent. devices is replaced by a new list before data is read,
		// so it is empty, not null, when data is missing.
		status = json.optInt("error");
		devices = new ArrayList<DeviceBean>();
		final JSONArray arr = json.optJSONArray("data");
		
		if (arr != null) {
			final int size = arr.length();
			for (int i=0; i<size; i++) {
				DeviceBean device = new DeviceBean();
				device.loadFromDeviceList(arr.optJSONObject(i));
				devices.add(device);
			}
		}
	}
	
}
