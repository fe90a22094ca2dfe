/*
 * Collects device identifiers once per process into a lazily created singleton: IMEI, IMSI and
 * Wi-Fi MAC address, read from the telephony and Wi-Fi services in the constructor. IMEI and IMSI
 * are forced to 15 characters, and the getters substitute a zero-filled value when either is
 * missing, so callers always get a 15-character string. Static helpers derive a short device key,
 * the current locale string and a network-type value from the active connection.
 */
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alipay.sdk.util.d_2;

/**
 * Device information.
 */
public final class DeviceInfo {

  private static DeviceInfo instance = null;

  private String imei;
  private String imsi;
  private String macAddress;

  /**
   * A failure such as a missing permission stops collection at that step; fields read earlier keep
   * their values, and the MAC falls back to a fixed placeholder in finally.
   */
  private DeviceInfo(Context context) {
    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      // get imei
      normalizeImei(telephonyManager.getDeviceId());
      // get imsi
      imsi = telephonyManager.getSubscriberId();
      if (imsi != null) {
        // Pads short IMSIs with zeros and cuts longer ones, e.g. a 14-digit value gains one
        // trailing 0.
        imsi = (imsi + "000000000000000").substring(0, 15);
      }
      // get mac address
      WifiManager wifiManager =
          (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      macAddress = wifiManager.getConnectionInfo().getMacAddress();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (TextUtils.isEmpty(macAddress)) {
        macAddress = "00:00:00:00:00:00";
      }
    }
  }

  /**
   * The first context's data is kept, and later calls ignore their argument.
   */
  public static DeviceInfo getInstance(Context context) {
    if (instance == null) {
      instance = new DeviceInfo(context);
    }

    return instance;
  }

  /**
   * Mobile connections map through their subtype, while Wi-Fi, no connection or any exception each
   * map to a fixed value.
   */
  public static d_2 getNetworkType(Context context) {
    // get connection state(mobile / wifi)
    ConnectivityManager connectivityManager = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);

    try {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

      if (activeNetworkInfo != null
          && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        return d_2.a(activeNetworkInfo.getSubtype());
      } else if (activeNetworkInfo != null
          && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return d_2.WIFI;
      } else {
        return d_2.NONE;
      }
    } catch (Exception other) {
      return d_2.NONE;
    }
  }

  /**
   * Replaces every non-digit byte with '0', then pads or truncates to 15; e.g. "35-12AB" becomes
   * "3501200" and then "350120000000000". Null stays null for getImei to replace.
   */
  private void normalizeImei(String imei) {
    if (imei != null) {

      // check the imei
      byte[] bytes = imei.getBytes();
      for (int i = 0; i < bytes.length; i++) {
        if (bytes[i] < 48 || bytes[i] > 57) {
          bytes[i] = 48;
        }
      }

      imei = new String(bytes);
      // get the first 15 digit
      imei = (imei + "000000000000000").substring(0, 15);
    }

    this.imei = imei;
  }

  public static String getDeviceKey(Context context) {
    DeviceInfo deviceInfo = getInstance(context);
    String imei = deviceInfo.getImei();
    String imsi = deviceInfo.getImsi();

    String key = imei + "|";
    if (TextUtils.isEmpty(imsi)) {
      key += "000000000000000";
    } else {
      key += imsi;
    }

    // getImei always yields 15 characters, so the eight-character key is the first eight IMEI
    // characters, e.g. "35012000" for the IMEI above.
    return key.substring(0, 8);
  }

  /**
   * Returns an empty string for a null context or for any failure while reading the configuration.
   */
  public static String getLocale(Context context) {
    if (context == null) {
      return "";
    }

    try {
      return context.getResources().getConfiguration().locale.toString();
    } catch (Throwable ignored) {
    }

    return "";
  }

  public final String getImsi() {
    if (TextUtils.isEmpty(imsi)) {
      imsi = "000000000000000";
    }

    return imsi;
  }

  public final String getImei() {
    if (TextUtils.isEmpty(imei)) {
      imei = "000000000000000";
    }

    return imei;
  }

  public final String getMacAddress2() {
    return macAddress;
  }
}
