package smx.tracker;

/**
 * Interpretation of a Change from an asynchronous message, as it was recieved from the telescope.
 */
public class Change extends AsyncMsg
{
    /**
     * These codes differ from the AlarmIndex values of the same names, such as TARGET_TYPE being 4
     * here and 11 there.
     */
    public static final int UNKNOWN = 0;
    public static final int SIGHT_ORIENTATION = 1;
    public static final int TRACKING_MODE = 2;
    public static final int DISTANCE_MODE = 3;
    public static final int TARGET_TYPE = 4;
	public static final int PROBE_CONNECTED = 5;
	public static final int PROBE_CHANGE = 6;

    /**
     * Instantiates a Change object with the given raw data.
     * 
     * @param changeCode the code number of the raw strings code string.
     * @param timeStamp the StopWatch time when this change message was received.
     * @param id the id of the target that fired the change message
     * @param trackerSpecifics the raw async message received from tracker
     * @param data data related to this change
     */
    public Change(int changeCode, double timeStamp, int id, String trackerSpecifics, Object data)
    {
        // Values are stored as given with no checks; relatedData may be any object, including
        // null.
        this.changeCode = changeCode;
        this.timeStamp = timeStamp;
        this.id = id;
        this.trackerSpecifics = trackerSpecifics;
        // Callers must know from changeCode what type relatedData holds before casting it.
        this.relatedData = data;
    }

    /**
     * Gets the change code number.
     * 
     * @return an int containing the code of this change object.
     */
    public int getCode()
    {
        return changeCode;
    }

    /**
     * Gets the StopWatch time when this change object was recieved.
     * 
     * @return a double containing the time-stamp of the recieved change.
     */
    public double getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * Gets the id of target
     * 
     * @return an int containing the id of the target that fired the change.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Gets the string received from the tracker which isn't parsed by this object. This is usefull for debugging.
     * 
     * @return a string containing the raw change object.
     */
    public String getTrackerSpecifics()
    {
        return trackerSpecifics;
    }

    /**
     * Gets the data related to this change.
     * 
     * @return the related data object
     */
    public Object getRelatedData()
    {
        return relatedData;
    }

    private int changeCode;
    private double timeStamp;
    private int id;
    private String trackerSpecifics;
    private Object relatedData;
}
