package smx.tracker;

/**
 * A tracker application could not be started, run or stopped.
 */
public class ApplicationFailedException extends TrackerException
{
    public ApplicationFailedException(String text)
    {
        // The text is passed on unchanged as the exception message.
        super(text);
    }
}
