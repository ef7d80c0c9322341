package smx.tracker;

/**
 * One sample of a measurement: its time and one value per requested DataTag, in tag order.
 */
public class MeasureData
{
    private double timeStamp;
    private Object[] data;
    private MeasureStdDev stdDev;

    /**
     * @param stdDev the standard deviations, null unless a StdDevFilter is in force.
     */
    public MeasureData(double timeStamp, Object[] data, MeasureStdDev stdDev)
    {
        this.timeStamp = timeStamp;
        // The array is kept, not copied, so later changes to it by the caller show through
        // getDataElement.
        this.data = data;
        this.stdDev = stdDev;
    }

    /**
     * Returns the sample time in seconds.
     */
    public double time()
    {
        return timeStamp;
    }

    public int getNumDataElements()
    {
        // Equals the number of requested tags.
        return data.length;
    }

    /**
     * Returns the value of the i-th tag, boxed as its tag type gives (Short, Integer, Long, Double).
     */
    public Object getDataElement(int i)
    {
        return data[i];
    }

    /**
     * Returns the standard deviations, null unless a StdDevFilter is in force.
     */
    public MeasureStdDev getStdDev()
    {
        return stdDev;
    }
}
