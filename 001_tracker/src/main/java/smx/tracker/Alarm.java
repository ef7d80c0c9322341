package smx.tracker;

/**
 * An alarm message from the tracker: an alarm (see AlarmIndex) that went on or off.
 */
public class Alarm extends AsyncMsg
{
    /**
     * @param alarmNumber the alarm index, 1 to 24
     * @param state true if the alarm became active
     * @param timeStamp the tracker time of the message
     * @param id the id of the message
     * @param trackerSpecifics the raw message received from the tracker
     */
    public Alarm(int alarmNumber, boolean state, double timeStamp, int id, String trackerSpecifics)
    {
        // Values are stored as given. alarmNumber is not checked against 1 to 24, and
        // trackerSpecifics may be null.
        this.alarmNumber = alarmNumber;
        this.state = state;
        this.timeStamp = timeStamp;
        this.id = id;
        this.trackerSpecifics = trackerSpecifics;
    }

    public int getAlarmNumber()
    {
        return alarmNumber;
    }

    public boolean getState()
    {
        return state;
    }

    public double getTimeStamp()
    {
        return timeStamp;
    }

    public int getID()
    {
        return id;
    }

    public String getTrackerSpecifics()
    {
        return trackerSpecifics;
    }

    /**
     * Set only in the constructor, so an Alarm never changes after it is made.
     */
    private int alarmNumber;
    private boolean state;
    private double timeStamp;
    private int id;
    private String trackerSpecifics;
}
