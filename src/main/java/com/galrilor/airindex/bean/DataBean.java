/*
 * A plain holder that pairs a label and count with a value and its unit.
 */
package com.galrilor.airindex.bean;

public class DataBean {
    public String label;
    public int count;

    public String value;
    public String unit;
}
