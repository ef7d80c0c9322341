package smx.tracker;

/**
 * Alarm raised when the value falls below the set point.
 */
public class LowAlarm extends AlarmType
{
    public LowAlarm(double setPoint)
    {
        // setPoint is the lower limit; values below it raise the alarm.
        this.setPoint = setPoint;
    }

    public double getSetPoint()
    {
        return setPoint;
    }

    private double setPoint;
}
