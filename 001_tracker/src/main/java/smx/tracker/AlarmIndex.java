/*
 * Defines integer alarm numbers in three ranges: regular alarms 1 to 4, change alarms 11 to 20 and
 * probe buttons 21 to 24.
 */
package smx.tracker;

/**
 * Places Alarm indices within the Laser Tracker Class
 */
public class AlarmIndex
{
    protected static final int REGULAR_ALARM_INDEX_START = 1;
    public static final int BATTERY_1 = 1;
    public static final int BATTERY_2 = 2;
    public static final int EXT_TEMP_1 = 3;
    public static final int PROBE_BATTERY = 4;
    protected static final int REGULAR_ALARM_INDEX_END = 4;

    protected static final int CHANGE_ALARM_INDEX_START = 11;
    protected static final int TARGET_TYPE = 11;
    protected static final int PROBE_CONNECTED = 12;
    protected static final int PROBE_CHANGE = 13;
    /**
     * Only 11 to 13 are named within this range.
     */
    protected static final int CHANGE_ALARM_INDEX_END = 20;

    protected static final int PROBE_BUTTON_ALARM_INDEX_START = 21;
    /**
     * AsyncThread subtracts the start from numbers in this range, so 21 becomes button 0 and 24
     * becomes button 3.
     */
    protected static final int PROBE_BUTTON_ALARM_INDEX_END = 24;

    protected static final int ALARM_INDEX_START = REGULAR_ALARM_INDEX_START;
    protected static final int ALARM_INDEX_END = PROBE_BUTTON_ALARM_INDEX_END;
}
