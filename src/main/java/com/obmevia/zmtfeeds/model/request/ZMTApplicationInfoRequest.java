package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * A part of ZMTAppsRequest. The app list is never sent (the config request passes no apps), so
 * it holds nothing.
 */
public class ZMTApplicationInfoRequest implements Serializable {
}
