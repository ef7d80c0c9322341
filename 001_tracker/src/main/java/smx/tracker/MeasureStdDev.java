package smx.tracker;

/**
 * Standard deviations of one sample, one value per requested DataTag, in tag order.
 */
public class MeasureStdDev
{
    private Object[] stdDev;

    public MeasureStdDev(Object[] stdDev)
    {
        this.stdDev = stdDev;
    }
}
