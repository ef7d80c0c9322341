package smx.tracker;

/**
 * The tracker implementation class could not be loaded or instantiated.
 */
public class ClassLoadException extends TrackerException
{
    public ClassLoadException()
    {
        // Takes no text; the exception class alone names the cause.
        super();
    }
}
