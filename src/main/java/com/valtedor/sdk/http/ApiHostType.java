package com.valtedor.sdk.http;

/**
 * The device cloud's named hosts. The app names none; its host is always set by URL.
 */
public enum ApiHostType {
}
