package smx.tracker;

/**
 * The tracker did not respond in time.
 */
public class NoResponseException extends TrackerException
{
    public NoResponseException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
