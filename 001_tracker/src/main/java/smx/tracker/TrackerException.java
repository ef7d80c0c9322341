package smx.tracker;

/**
 * Base of every error a tracker interface reports.
 */
public class TrackerException extends Exception
{
    public TrackerException()
    {
        super();
    }

    public TrackerException(String text)
    {
        super(text);
    }

    /**
     * Gets the text describing this exception (null if none was given).
     */
    public String getText()
    {
        // getMessage holds the text given to the constructor; the no-argument form leaves it null.
        return getMessage();
    }
}
