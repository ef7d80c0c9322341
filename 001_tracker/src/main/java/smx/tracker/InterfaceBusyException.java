package smx.tracker;

/**
 * The interface is busy with another command or measurement.
 */
public class InterfaceBusyException extends TrackerException
{
    public InterfaceBusyException(String text)
    {
        // text: what keeps the interface busy, passed on to TrackerException.
        super(text);
    }
}
