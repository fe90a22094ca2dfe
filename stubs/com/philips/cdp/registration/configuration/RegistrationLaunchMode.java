package com.philips.cdp.registration.configuration;

/** Stand-in for the purifier maker's user registration (a sign-in service): where its flow ends. */
public enum RegistrationLaunchMode {
    USER_DETAILS
}
