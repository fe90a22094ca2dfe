/*
 * Base for the region configurations: it reads the build type, country code, language and region
 * from the App singleton once, at construction. Later changes in App are not seen by an existing
 * instance. Subclasses add the keys and the endpoint.
 */
package com.galrilor.airindex.philips;

import com.galrilor.airindex.App;
import appliance2.DeviceBase;

public abstract class BaseAppConfig extends DeviceBase {

    private String buildType;

    private String countryCode;

    private String language;

    private String region;

    public BaseAppConfig() {
        App app = App.Companion.getInstance();
        this.buildType = app.getBackendUrl();
        // The country code is taken from getDeviceUuid, and the language decision below depends on
        // it.
        this.countryCode = app.getDeviceUuid();
        // An "HK" code forces the zh-HK tag. Every other code uses the app's language tag.
        if ("HK".equals(countryCode)) {
            this.language = "zh-HK";
        }
        else {
            this.language = app.getLanguageTag();
        }
        this.region = app.getRegionCode();
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    protected String getDeviceId() {
        return region;
    }

    protected boolean isProduction() {
        // A null build type counts as production, so configurations built before App knows the
        // backend get the production endpoint.
        return (buildType == null || "Production".equals(buildType));
    }

    @Override
    public String getPackageName() {
        return "com.galrilor.airindex";
    }

    @Override
    public int getMaxDevices() {
        return 64;
    }

    @Override
    public int getProtocolVersion() {
        return 1;
    }

    @Override
    public int getDefaultMode() {
        return 0;
    }

}
