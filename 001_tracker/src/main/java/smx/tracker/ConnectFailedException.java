package smx.tracker;

/**
 * The connection to the tracker could not be made.
 */
public class ConnectFailedException extends TrackerException
{
    public ConnectFailedException(String text)
    {
        // text: why the connection failed, passed on to TrackerException.
        super(text);
    }
}
