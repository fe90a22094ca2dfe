package com.philips.platform.pif.chi.datamodel;

/** Stand-in for one consent of the purifier maker's consent service (a sign-in service): holds nothing. */
public class ConsentDefinition {
}
