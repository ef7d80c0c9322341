package smx.tracker;

/**
 * A pair of points in cartesian coordinates: the measured point and the true (observed) one.
 */
public class SimplePointPairData
{
    /**
     * @param firstPoint the measured point {x, y, z}
     * @param secondPoint the true point {x, y, z}
     */
    public SimplePointPairData(double[] firstPoint, double[] secondPoint)
    {
        // Both arrays are stored as passed, not copied, so later writes to them, or through the
        // getters, change this pair.
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
    }

    public double[] getFirstPoint()
    {
        return firstPoint;
    }

    public double[] getSecondPoint()
    {
        return secondPoint;
    }

    private double[] firstPoint;
    private double[] secondPoint;
}
