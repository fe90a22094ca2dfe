/*
 * Holds a four-part version as separate ints: major, minor, patch and build. All are zero until
 * set. Nothing here formats the parts into a string or compares two versions.
 */
package fennobex.response;

public class VersionResponse implements FennobexResponse {

    private int major;

    private int minor;

    private int patch;

    private int build;

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public void setBuild(int build) {
        this.build = build;
    }
}
