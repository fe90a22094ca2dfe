package io.bravotia.philips.model;

/**
 * A paired purifier as the app stores it: id, name, model and whether it is paired for good.
 */
public class PhilipsDevice {
    public String deviceId;
    public String name;
    public String modelId;
    public String modelType;
    public boolean fixedPair;
}
