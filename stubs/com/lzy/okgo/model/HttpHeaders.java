package com.lzy.okgo.model;

import java.util.LinkedHashMap;

/**
 * Stand-in for OkGo's request headers: header names and values, in the order they were put.
 */
public class HttpHeaders extends LinkedHashMap<String, String> {
}
