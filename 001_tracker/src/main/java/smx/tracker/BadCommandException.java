package smx.tracker;

/**
 * The tracker did not accept the command or its arguments.
 */
public class BadCommandException extends TrackerException
{
    public BadCommandException(String text)
    {
        // text: what the tracker refused, passed on to TrackerException.
        super(text);
    }
}
