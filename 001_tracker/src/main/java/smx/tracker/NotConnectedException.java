package smx.tracker;

/**
 * The interface has no connection to the tracker.
 */
public class NotConnectedException extends TrackerException
{
    public NotConnectedException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
