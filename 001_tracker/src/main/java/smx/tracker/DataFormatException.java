package smx.tracker;

/**
 * Data received from the tracker is malformed.
 */
public class DataFormatException extends TrackerException
{
    public DataFormatException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
