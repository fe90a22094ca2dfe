/*
 * Generic wrapper holding one private data field of type T, with no accessors.
 */
package com.obmevia.zmtfeeds.model;

public class ZMTBaseResult<T> {
    private T data;
}
