package smx.tracker;

/**
 * The laser is not in the state the command needs.
 */
public class LaserStateException extends TrackerException
{
    public LaserStateException(String text)
    {
        // text: the laser state problem, passed on to TrackerException.
        super(text);
    }
}
