package smx.tracker;

/**
 * The motors are not in the state the command needs.
 */
public class MotorStateException extends TrackerException
{
    public MotorStateException(String text)
    {
        // text: the motor state problem, passed on to TrackerException.
        super(text);
    }
}
