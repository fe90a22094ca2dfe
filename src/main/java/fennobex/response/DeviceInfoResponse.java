/*
 * Holds the device's major and minor numbers as two ints, both zero until set.
 */
package fennobex.response;

public class DeviceInfoResponse implements FennobexResponse {

    private int minor;

    private int major;

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setMajor(int major) {
        this.major = major;
    }
}
