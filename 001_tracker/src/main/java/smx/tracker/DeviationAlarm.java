package smx.tracker;

/**
 * Alarm raised when the value moves more than the deviation away from the set point.
 */
public class DeviationAlarm extends AlarmType
{
    /**
     * The band runs from setPoint - deviation to setPoint + deviation; for example, 20 and 2 give
     * 18 to 22.
     */
    public DeviationAlarm(double setPoint, double deviation)
    {
        this.setPoint = setPoint;
        this.deviation = deviation;
    }

    public double getSetPoint()
    {
        return setPoint;
    }

    public double getDeviation()
    {
        return deviation;
    }

    private double setPoint;
    private double deviation;
}
