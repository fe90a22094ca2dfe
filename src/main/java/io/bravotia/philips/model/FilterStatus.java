package io.bravotia.philips.model;

/**
 * The state of one purifier filter: its name, lifetime in hours, how much of its life remains
 * (in percent), and the text and colour that show it, with the link that tells more of it.
 */
public class FilterStatus {
    /** String resource of the filter's name. */
    public int name;
    public int lifetime;
    public float remaining;
    public int progress;
    public boolean visible = true;
    public String text;
    public int color;
    public String helpText;

    public FilterStatus(int name) {
        this.name = name;
    }

    public FilterStatus(int name, int lifetime) {
        this(name);
        this.lifetime = lifetime;
    }

    /** A new lifetime and the hours left of it. */
    public void update(int lifetime, int remainingHours) {
        this.lifetime = lifetime;
        setRemaining(remainingHours);
    }

    /** The hours left; without a lifetime the value is taken as a percentage. */
    public void setRemaining(int remainingHours) {
        remaining = lifetime > 0 ? remainingHours * 100f / lifetime : remainingHours;
        progress = Math.round(Math.max(0, Math.min(100, remaining)));
    }
}
