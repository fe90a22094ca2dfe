package connectivity;

/**
 * Stand-in for the purifier cloud's entry of a device of the account.
 */
public class DeviceInfo {
    public String id;
    public String type;
}
