package smx.tracker;

/**
 * A file on the tracker or on the host could not be accessed.
 */
public class FileAccessException extends TrackerException
{
    public FileAccessException(String text)
    {
        // text: which access failed, passed on to TrackerException.
        super(text);
    }
}
