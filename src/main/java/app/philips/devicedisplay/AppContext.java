/*
 * Interface through which device-display and factory code reach app-wide data: device info
 * lookups, the supported product list, device properties, resources, locale, region and cloud
 * flag.
 */
package app.philips.devicedisplay;

import android.content.res.Resources;

import appliance.Device;

import io.bravotia.philips.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

public interface AppContext {
    DeviceInfo findDeviceInfo(Device deviceNode);

    ArrayList<String> getSupportedProducts();

    DeviceInfo getDeviceInfo(String deviceCode);

    String getDeviceProperty(String propName);

    Resources getAppResources();

    Locale getLocale();

    String getRegionCode();

    boolean isCloudEnabled();
}
