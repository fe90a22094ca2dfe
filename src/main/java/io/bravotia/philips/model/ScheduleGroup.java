package io.bravotia.philips.model;

import java.util.ArrayList;

/**
 * One schedule as the user sees it: a power-on entry and a power-off entry sharing a group id.
 * Groups sort by their power-on time; type is 1 while the schedule is enabled.
 */
public class ScheduleGroup implements Comparable<ScheduleGroup> {
    public String id;
    public int type = 1;
    private final ArrayList<ScheduleItem> items = new ArrayList<>();

    public void addItem(ScheduleItem item) {
        items.add(item);
        type = item.type;
    }

    public int size() {
        return items.size();
    }

    public ScheduleItem get(int index) {
        return items.get(index);
    }

    public ScheduleItem getPowerOnItem() {
        for (ScheduleItem item : items) if (item.isPowerOn()) return item;
        return null;
    }

    public ScheduleItem getPowerOffItem() {
        for (ScheduleItem item : items) if (!item.isPowerOn()) return item;
        return null;
    }

    /** Same power-on time, power-off time and days. */
    public boolean isSameSchedule(ScheduleGroup other) {
        ScheduleItem on = getPowerOnItem(), otherOn = other.getPowerOnItem();
        ScheduleItem off = getPowerOffItem(), otherOff = other.getPowerOffItem();
        return on != null && otherOn != null && off != null && otherOff != null
                && on.getTime() == otherOn.getTime() && off.getTime() == otherOff.getTime()
                && java.util.Objects.equals(on.week, otherOn.week);
    }

    /** True when the two on-to-off ranges share some time of the day (an off before on ends the next day). */
    public boolean overlaps(ScheduleGroup other) {
        if (other == this) return false;
        float start = startTime(), end = endTime(start, getPowerOffItem());
        float otherStart = other.startTime(), otherEnd = endTime(otherStart, other.getPowerOffItem());
        return start < otherEnd && otherStart < end;
    }

    private float startTime() {
        ScheduleItem on = getPowerOnItem();
        return on == null ? 0 : on.getTime();
    }

    private static float endTime(float start, ScheduleItem off) {
        if (off == null) return start;
        float end = off.getTime();
        return end > start ? end : end + 24;
    }

    @Override
    public int compareTo(ScheduleGroup other) {
        return Float.compare(startTime(), other.startTime());
    }
}
