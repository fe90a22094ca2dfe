package io.bravotia.philips.model;

/**
 * An advice card of the air screens: what it is about (kind, icon, title), the level it was given for,
 * its colour and the advice text, with the links a card from the backend carries.
 */
public class AdviceCard {
    public String kind;
    public int iconRes;
    public String iconName;
    public String iconAddress;
    public String title;
    public String level;
    public int color;
    public String description;
    public String actionAddress;
    /** The level number the card was filled for (FennoBexUtils.fillPurifierInfo). */
    public int value;
}
