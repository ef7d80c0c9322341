package smx.tracker;

/**
 * Alarm raised when the value rises above the set point.
 */
public class HighAlarm extends AlarmType
{
    /**
     * setPoint is the upper limit; values above it raise the alarm.
     */
    public HighAlarm(double setPoint)
    {
        this.setPoint = setPoint;
    }

    public double getSetPoint()
    {
        return setPoint;
    }

    private double setPoint;
}
