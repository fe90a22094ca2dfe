/*
 * Returns a device identifier from the first source holding a non-empty value, after pushing the
 * caller's utdid, tid and userId into the shared user-info store. The store update runs on every
 * call, even when the cached identifier returns at once. The method is static and synchronized, so
 * concurrent callers update the store and look up the identifier one at a time. Each of the three
 * input values is read with an empty-string default. The last, local source is returned without an
 * emptiness check.
 */
package app.deviceid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import device.DeviceIdHolder;
import device.DeviceInfo;
import device.DeviceInfoStore;
import local.LocalDeviceId;
import storage.StoredDeviceId;
import text.StringUtil;
import userinfo.UserInfoStore;

/**
 * 设备 ID (DeviceID) 提供了一种获取设备唯一标识的能力。
 * 依次尝试：缓存的 ID -> 设备信息中的 ID -> 已存储的 ID -> 本地 ID
 */
public final class DeviceIdentifier {

    /**
     * 获取设备唯一标识
     */
    public static synchronized String getDeviceId(Context context, Map<String, String> utdid) {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("utdid", StringUtil.getOrDefault(utdid, "utdid", ""));
        userInfo.put("tid", StringUtil.getOrDefault(utdid, "tid", ""));
        userInfo.put("userId", StringUtil.getOrDefault(utdid, "userId", ""));

        // 传递 user id, utdid 和 tid
        UserInfoStore.getInstance(context).update(userInfo);

        String deviceId = DeviceIdHolder.get();
        if (!StringUtil.isEmpty(deviceId)) {
            return deviceId;
        }
        DeviceInfo deviceTicketInfo = DeviceInfoStore.load(context);
        if (deviceTicketInfo != null && !StringUtil.isEmpty(deviceTicketInfo.id)) {
            return deviceTicketInfo.id;
        }
        deviceId = StoredDeviceId.read(context);
        if (!StringUtil.isEmpty(deviceId)) {
            return deviceId;
        }

        return LocalDeviceId.get(context);
    }
}
