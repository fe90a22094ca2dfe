package io.bravotia.philips.model;

/**
 * Models of the services a device offers.
 */
public class ServiceModels {

    /** A third-party service: its name, description, icon and the page that opens it. */
    public static class ThirdPartyService {
        public String name;
        public String description;
        public String iconUrl;
        public String url;
    }
}
