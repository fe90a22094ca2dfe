/*
 * Holds one volatile static Service, read through getInstance; it is null until assigned.
 */
package app.service;

import core.Service;

public class ServiceHolder {
    private static volatile Service instance;

    public static Service getInstance() {
        return instance;
    }

}
