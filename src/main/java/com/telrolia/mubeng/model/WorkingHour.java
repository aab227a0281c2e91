package com.telrolia.mubeng.model;

/**
 * Opening time of one day of the week. dayIndex is 0 for the first day (day_1) to 6 for the last.
 */
public class WorkingHour {
    /**
     * When unset, every field is false or 0: day index 0, from 0:00 to 0:00.
     */
    public boolean enabled;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int dayIndex;
}
