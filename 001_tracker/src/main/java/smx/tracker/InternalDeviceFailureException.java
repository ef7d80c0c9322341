package smx.tracker;

/**
 * A device inside or attached to the tracker failed.
 */
public class InternalDeviceFailureException extends TrackerException
{
    public InternalDeviceFailureException(String text)
    {
        // text: which device failed, passed on to TrackerException.
        super(text);
    }
}
