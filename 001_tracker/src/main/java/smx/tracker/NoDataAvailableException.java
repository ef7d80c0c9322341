package smx.tracker;

/**
 * No data is available.
 */
public class NoDataAvailableException extends TrackerException
{
    public NoDataAvailableException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
