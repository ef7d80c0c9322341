package smx.tracker;

/**
 * The command was ended by an abort.
 */
public class AbortedException extends TrackerException
{
    public AbortedException()
    {
        // Carries no message. The type alone tells the caller what happened.
        super();
    }
}
