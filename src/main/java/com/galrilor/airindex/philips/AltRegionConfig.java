/*
 * Region configuration for the path that PhilipsServiceManager.initHandler takes when its region
 * check reports the China region. It holds keys read through ViewUtils.getValue and an endpoint
 * chosen at construction by build type.
 */
package com.galrilor.airindex.philips;

import app.util2.ViewUtils;

public class AltRegionConfig extends BaseAppConfig {

    private String primaryKey = ViewUtils.getValue("");

    private String secondaryKey = ViewUtils.getValue("");

    private String tertiaryKey = ViewUtils.getValue("");

    private String tokenKey = ViewUtils.getValue("");

    private String serviceKey = ViewUtils.getValue("");

    private String endpointUrl;

    public AltRegionConfig(){
        // BaseAppConfig's constructor has already read the build type at this point, so
        // isProduction is valid here. The endpoint is fixed for the life of the object.
        if(isProduction()) {
            endpointUrl = ViewUtils.getValue("");
        } else{
            endpointUrl = ViewUtils.getValue("");
        }
    }

    @Override
    public String getEndpointUrl() {
        return endpointUrl;
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String getSecondaryKey() {
        return secondaryKey;
    }

    @Override
    public String getTokenKey() {
        return tokenKey;
    }

    @Override
    public String getServiceKey() {
        return serviceKey;
    }

    @Override
    public String getTertiaryKey() {
        return tertiaryKey;
    }
}
