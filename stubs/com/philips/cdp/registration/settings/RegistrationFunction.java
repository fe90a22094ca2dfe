package com.philips.cdp.registration.settings;

/** Stand-in for the purifier maker's user registration (a sign-in service): how its flow opens. */
public enum RegistrationFunction {
    SignIn
}
