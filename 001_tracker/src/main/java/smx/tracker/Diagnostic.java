package smx.tracker;

/**
 * A diagnostic (error or warning) message from the tracker.
 */
public class Diagnostic extends AsyncMsg
{
    /**
     * @param errorType the error category, as mapped by the driver
     * @param timeStamp the tracker time of the message
     * @param number the warning number of the message
     * @param text the decoded message text ("Code=... Param1=... Param2=... Task=...")
     */
    public Diagnostic(int errorType, double timeStamp, int number, String text)
    {
        this.errorType = errorType;
        this.timeStamp = timeStamp;
        this.number = number;
        this.text = text;
    }

    /**
     * Gets the error category, as mapped by the driver.
     */
    public int getErrorType()
    {
        return errorType;
    }

    /**
     * Gets the tracker time of the message.
     */
    public double getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * Gets the warning number of the message.
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * Gets the decoded message text ("Code=... Param1=... Param2=... Task=...").
     */
    public String getText()
    {
        return text;
    }

    /**
     * All four fields are set only in the constructor, and there are no setters, so a message
     * keeps its values once built. The text is already decoded by the driver.
     */
    private int errorType;
    private double timeStamp;
    private int number;
    private String text;
}
