package smx.tracker;

/**
 * The shutter is not in the state the command needs.
 */
public class ShutterStateException extends TrackerException
{
    /**
     * The text is kept as the message, which getText returns.
     */
    public ShutterStateException(String text)
    {
        super(text);
    }
}
