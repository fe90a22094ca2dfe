package appliance2;

public abstract class DeviceBase extends com.philips.dc1controller.d_2 {
    protected abstract String getDeviceId();
}
