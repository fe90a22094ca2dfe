package com.philips.platform.appinfra;

/** Stand-in for the purifier maker's app infrastructure (its sign-in and consent services): holds nothing. */
public class AppInfra {
}
