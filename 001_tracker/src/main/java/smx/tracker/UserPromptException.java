package smx.tracker;

/**
 * The tracker reported a user prompt condition (reason codes 32, 37, 39, 40, 44, 46, 47, 52, 54-60).
 */
public class UserPromptException extends TrackerException
{
    /**
     * The reason code is not stored; callers see only the text.
     */
    public UserPromptException(String text)
    {
        super(text);
    }
}
