package com.philips.cdp.registration.ui.utils;

import com.philips.cdp.registration.configuration.RegistrationLaunchMode;
import com.philips.cdp.registration.listener.UserRegistrationUIEventListener;
import com.philips.cdp.registration.settings.RegistrationFunction;

/** Stand-in for the purifier maker's user registration input: how its flow opens and ends. */
public class URLaunchInput {
    private RegistrationFunction registrationFunction;
    private RegistrationLaunchMode endPointScreen;
    private UserRegistrationUIEventListener userRegistrationUIEventListener;

    public RegistrationFunction getRegistrationFunction() {
        return registrationFunction;
    }

    public void setRegistrationFunction(RegistrationFunction registrationFunction) {
        this.registrationFunction = registrationFunction;
    }

    public RegistrationLaunchMode getEndPointScreen() {
        return endPointScreen;
    }

    public void setEndPointScreen(RegistrationLaunchMode endPointScreen) {
        this.endPointScreen = endPointScreen;
    }

    public UserRegistrationUIEventListener getUserRegistrationUIEventListener() {
        return userRegistrationUIEventListener;
    }

    public void setUserRegistrationUIEventListener(UserRegistrationUIEventListener listener) {
        this.userRegistrationUIEventListener = listener;
    }
}
