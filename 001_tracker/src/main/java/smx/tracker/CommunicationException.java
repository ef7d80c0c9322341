package smx.tracker;

/**
 * The communication with the tracker failed.
 */
public class CommunicationException extends TrackerException
{
    public CommunicationException(String text)
    {
        // text: how the communication failed, passed on to TrackerException.
        super(text);
    }
}
