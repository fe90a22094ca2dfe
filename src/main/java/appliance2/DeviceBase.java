/*
 * Subclasses supply the device id that DeviceManager uses for its region check.
 */
package appliance2;

public abstract class DeviceBase extends com.philips.dc1controller.KpsConfiguration {
    protected abstract String getDeviceId();
}
