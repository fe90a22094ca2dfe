package io.bravotia.philips.model;

/**
 * The state of one purifier filter: how much of its life remains, and the text and colour that show it.
 */
public class FilterStatus {
    public float remaining;
    public String text;
    public int color;
}
