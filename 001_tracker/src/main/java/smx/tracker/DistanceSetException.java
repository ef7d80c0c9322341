package smx.tracker;

/**
 * The distance could not be set.
 */
public class DistanceSetException extends TrackerException
{
    public DistanceSetException(String text)
    {
        // text: why the distance was not set, passed on to TrackerException.
        super(text);
    }
}
