package smx.tracker;

/**
 * The tracking state does not allow the command.
 */
public class TrackingStateException extends TrackerException
{
    /**
     * Adds nothing but the text, like the other TrackerException subclasses.
     */
    public TrackingStateException(String text)
    {
        super(text);
    }
}
