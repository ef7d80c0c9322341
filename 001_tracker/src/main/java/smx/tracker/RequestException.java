package smx.tracker;

/**
 * The tracker answered a request with reply 340 instead of the expected one.
 */
public class RequestException extends TrackerException
{
    /**
     * Only the tracker's text is kept; getText returns it through getMessage.
     */
    public RequestException(String text)
    {
        super(text);
    }
}
