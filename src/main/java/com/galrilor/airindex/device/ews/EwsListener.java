package com.galrilor.airindex.device.ews;

/**
 * Told how the access-point pairing of a purifier goes (see {@link EwsController} for the error
 * codes).
 */
public interface EwsListener {

    /** The phone could not join the purifier's setup network "PHILIPS Setup", or lost it. */
    void onConnectPhilipsApFail();

    /** The phone is on the setup network and has read the purifier's device and wifi ports. */
    void onHandShakeWithDevice();

    /** The purifier took the home network's name and password; the phone goes back to the home Wi-Fi. */
    void onDeviceConnectedToHomeNetwork();

    void onErrorOccurred(int errorCode);
}
