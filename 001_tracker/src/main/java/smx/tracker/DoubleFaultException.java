package smx.tracker;

/**
 * The tracker reported a double fault.
 */
public class DoubleFaultException extends TrackerException
{
    public DoubleFaultException(String text)
    {
        // text: the fault reported, passed on to TrackerException.
        super(text);
    }
}
