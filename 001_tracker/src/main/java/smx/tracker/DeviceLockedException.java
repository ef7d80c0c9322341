package smx.tracker;

/**
 * The device is locked.
 */
public class DeviceLockedException extends TrackerException
{
    public DeviceLockedException(String text)
    {
        // text: what is locked, passed on to TrackerException.
        super(text);
    }
}
