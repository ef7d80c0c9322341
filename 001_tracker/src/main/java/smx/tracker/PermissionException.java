package smx.tracker;

/**
 * The command is not permitted for this connection.
 */
public class PermissionException extends TrackerException
{
    public PermissionException(String text)
    {
        // text: what was not permitted, passed on to TrackerException.
        super(text);
    }
}
