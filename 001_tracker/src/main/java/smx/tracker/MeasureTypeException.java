package smx.tracker;

/**
 * No measurement of the requested type is in progress.
 */
public class MeasureTypeException extends TrackerException
{
    public MeasureTypeException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
