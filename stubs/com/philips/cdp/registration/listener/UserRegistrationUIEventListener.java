package com.philips.cdp.registration.listener;

import android.app.Activity;

/** Stand-in for the purifier maker's user registration (a sign-in service): its flow's events. */
public interface UserRegistrationUIEventListener {
    void onPrivacyPolicyClick(Activity activity);

    void onTermsAndConditionClick(Activity activity);

    void onPersonalConsentClick(Activity activity);

    void onUserRegistrationComplete(Activity activity);
}
