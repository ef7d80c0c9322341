package smx.tracker;

/**
 * The connection to the tracker could not be closed cleanly.
 */
public class DisconnectFailedException extends TrackerException
{
    public DisconnectFailedException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
