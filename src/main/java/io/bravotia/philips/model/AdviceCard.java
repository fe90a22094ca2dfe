package io.bravotia.philips.model;

/**
 * An advice card of the purifier screens: what it is about (type, icon, name), the level it was
 * given for, its colour and the advice text.
 */
public class AdviceCard {
    public String type;
    public int icon;
    public String name;
    public String level;
    public int color;
    public String advice;
}
