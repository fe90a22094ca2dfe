// Stand-in for Google Play services' advertising id client (not served by a registry): the host has no
// Play services, so every device answers as one whose user limits ad tracking.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info();
    }

    public static final class Info {
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
