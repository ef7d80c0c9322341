package smx.tracker;

/**
 * Standard deviations of one sample, one value per requested DataTag, in tag order.
 */
public class MeasureStdDev
{
    private Object[] stdDev;

    public MeasureStdDev(Object[] stdDev)
    {
        // Kept without copying, in the same tag order as the MeasureData values.
        this.stdDev = stdDev;
    }

    /**
     * Returns the deviation of the i-th tag, boxed as its tag type gives (Short, Integer, Long, Double).
     */
    public Object getDataElement(int i)
    {
        return stdDev[i];
    }
}
