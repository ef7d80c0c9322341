package smx.tracker;

/**
 * Asynchronous message handling is already running.
 */
public class AsyncAlreadyStartedException extends TrackerException
{
    public AsyncAlreadyStartedException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
