package smx.tracker;

/**
 * The tracker reported a user entry condition (reason codes 41, 42, 61).
 */
public class UserEntryException extends TrackerException
{
    /**
     * Only the text is kept; the reason code is not stored here.
     */
    public UserEntryException(String text)
    {
        super(text);
    }
}
