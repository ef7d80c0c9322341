package smx.tracker;

/**
 * No target is present.
 */
public class NoTargetException extends TrackerException
{
    public NoTargetException(String text)
    {
        // text: which target is missing, passed on to TrackerException.
        super(text);
    }
}
