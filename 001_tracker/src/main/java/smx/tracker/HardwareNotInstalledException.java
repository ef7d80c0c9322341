package smx.tracker;

/**
 * The hardware needed for the command is not installed.
 */
public class HardwareNotInstalledException extends TrackerException
{
    public HardwareNotInstalledException(String text)
    {
        // text: the missing hardware, passed on to TrackerException.
        super(text);
    }
}
