package com.galrilor.airindex.appliance;

import port.Command;

/**
 * A purifier (or other appliance) the purifier SDK's discovery finds on the local network, as the
 * older main screen follows it: its ports report their changes to the listener while subscribed.
 */
public interface Appliance {

    interface ApplianceListener {
        void onPortUpdate2(Appliance appliance, Command port);
    }

    String getId();

    String getName();

    void setName(String name);

    boolean isPurifier();

    void setListener(ApplianceListener listener);

    void subscribe();

    void unsubscribe();

    void disconnect();
}
