package smx.tracker;

/**
 * A status message from the tracker: a status code that went on or off.
 */
public class Status extends AsyncMsg
{
    /**
     * @param code the status code, as mapped by the driver (0 is never reported)
     * @param state true if the status became active
     * @param timeStamp the tracker time of the message
     * @param id the id of the message
     * @param trackerSpecifics the raw message received from the tracker
     */
    public Status(int code, boolean state, double timeStamp, int id, String trackerSpecifics)
    {
        // Every field is set only here, so one Status can be handed to several listeners
        // unchanged.
        this.code = code;
        this.state = state;
        this.timeStamp = timeStamp;
        this.id = id;
        this.trackerSpecifics = trackerSpecifics;
    }

    public int getCode()
    {
        return code;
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

    /**
     * Gets the raw message received from the tracker.
     */
    public String getTrackerSpecifics()
    {
        // Code and state are the driver's reading of this text; keep it for cases the mapping does
        // not cover.
        return trackerSpecifics;
    }

    private int code;
    private boolean state;
    private double timeStamp;
    private int id;
    private String trackerSpecifics;
}
