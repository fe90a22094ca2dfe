package io.bravotia.philips.model;

import java.util.Map;

/**
 * A device model's information: names, links, the filters' shop links and the firmwares it runs.
 */
public abstract class DeviceInfo {
    public String model;
    public String name;
    public String displayCtn;
    public String description;
    public String icon;
    public String url;
    public String purchaseUrl;
    public String supportUrl;
    public String privacyUrl;
    public String termsUrl;
    /** Shop links of the filters, by filter key. */
    public Map<String, String> filterUrls;
    public PhilipsFirmware deviceFirmware;
    public PhilipsFirmware wifiFirmware;

    public abstract String getActivatedCarbon();

    public abstract String getHepa();

    public abstract String getEasyCare();

    public abstract String getNanoProtectActiveCarbon();

    public abstract String getNanoProtectProS3();

    public abstract String getNanoProtectS3();

    public abstract String getWick();
}
