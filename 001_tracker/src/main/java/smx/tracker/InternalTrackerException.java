package smx.tracker;

/**
 * The tracker reported an internal error.
 */
public class InternalTrackerException extends TrackerException
{
    public InternalTrackerException()
    {
        // Without text, only the exception class tells the cause.
        super();
    }

    public InternalTrackerException(String text)
    {
        super(text);
    }
}
