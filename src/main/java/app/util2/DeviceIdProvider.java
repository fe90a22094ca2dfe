/*
 * Produces an identifier string for the device by trying several sources in turn and returning the
 * first that passes isUsableId, with a random 32-character hex value as the last resort.
 * getStableId tries a file on external storage, then the Wi-Fi MAC address, then an app id.
 * getDeviceId tries the MAC address, then a hashed fingerprint of device data, then the same file
 * and app id. Because the orders differ, the two methods can return different values on the same
 * device.
 */
package app.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.galrilor.airindex.App;

import java.io.File;
import java.util.UUID;

/**
 * 设备ID工具
 */
public class DeviceIdProvider {

    /**
     * 根据设备硬件信息生成ID指纹
     */
    private String buildFingerprint(Context context) {
        // If the hard-coded package is not found, this returns null, which isUsableId rejects, so
        // getDeviceId moves on to the next source.
        try {
            final String PACKAGE_NAME = "com.galrilor.airindex";
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Build.BRAND);
            stringBuilder.append(Build.MODEL);

            String idPart = getWifiMacAddress(context);
            // The MAC is appended only when usable, so on API 23 and later the fingerprint is
            // brand, model, ANDROID_ID and first install time.
            if (isUsableId(idPart)) {
                stringBuilder.append(idPart);
            }

            idPart = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is appended without a check; a null value adds the text "null".
            stringBuilder.append(idPart);
            stringBuilder.append(packInfo.firstInstallTime);

            return ViewUtils.hash(stringBuilder.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rejects null or empty values, two fixed MAC strings, anything starting or ending with
     * "00:00:00" or starting with "00000000", and anything shorter than 8 characters; "1234567"
     * fails on length.
     */
    private boolean isUsableId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        if ("02:00:00:00:00:00".equals(id)) {
            return false;
        }
        if ("00:00:00:00:00:00".equals(id)) {
            return false;
        }
        if (id.startsWith("00:00:00")) {
            return false;
        }
        if (id.endsWith("00:00:00")) {
            return false;
        }
        if (id.startsWith("00000000")) {
            return false;
        }

        // The int length is widened to float, so this is simply length >= 8.
        return id.length() >= 8.0f;
    }

    private String getWifiMacAddress(Context context) {
        // The MAC is read only below API 23; on later versions this returns null without using
        // WifiManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
        }
        return null;
    }

    private String readExternalId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The runtime permission check applies only from API 23; without the grant, null is
            // returned and the caller's next source is tried.
            boolean isPermissionDenied = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (isPermissionDenied) {
                return null;
            }
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }

        File externalDir = Environment.getExternalStorageDirectory();
        // The file's text is returned as read, and the caller decides with isUsableId whether to
        // use it.
        File configFile = new File(externalDir, ".acf3370903ac2b579d088099cc4505b8");
        String configPath = configFile.getAbsolutePath();
        return FileUtils.readTextFromPath(configPath);
    }

    public static String randomId() {
        // A UUID string has 36 characters with four hyphens; removing them leaves 32 hex
        // characters.
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replaceAll("-", "");
        return uuid;
    }

    /**
     * 获取独一无二的ID
     *
     * @param context 上下文对象
     */
    public String getStableId(Context context) {
        String stableId = null;

        // 1. Read external storage id
        stableId = readExternalId(context);
        if (isUsableId(stableId)) {
            return stableId;
        }

        // 2. Read wifi address id
        stableId = getWifiMacAddress(context);
        if (isUsableId(stableId)) {
            return stableId;
        }

        // 3. 读取App ID
        stableId = ViewUtils.getAppId(App.Companion.getInstance());
        if (isUsableId(stableId)) {
            return stableId;
        }

        // 4. Random id
        return randomId();
    }

    /**
     * 获取独一无二的ID
     *
     * @param context 上下文对象
     */
    public String getDeviceId(Context context) {
        // 1. Read wifi address id
        String id = getWifiMacAddress(context);
        if (isUsableId(id)) {
            return id;
        }

        // 2. Build a fingerprint from device info
        id = buildFingerprint(context);
        if (isUsableId(id)) {
            return id;
        }

        // 3. Read from external storage
        id = readExternalId(context);
        if (isUsableId(id)) {
            return id;
        }

        // 4. 读取App ID
        id = ViewUtils.getAppId(App.Companion.getInstance());
        if (isUsableId(id)) {
            return id;
        }

        // 5. Random id
        return randomId();
    }
}
