package smx.tracker;

/**
 * Standard deviations of a measured point. The six-DOF values are -1 when the tracker is not
 * six-DOF capable.
 */
public class MeasurePointStdDev extends MeasurePointStats
{
    private double azimuth;
    private double elevation;
    private double distance;
    private double sixDofAzimuth;
    private double sixDofElevation;
    private double sixDofDistance;
    private boolean sixDofCapable;

    public MeasurePointStdDev(double azimuth, double elevation, double distance)
    {
        // Without six-DOF, the six-DOF values are set to -1 and the flag to false. A real standard
        // deviation is never negative, so callers can tell the two apart.
        this(azimuth, elevation, distance, -1.0, -1.0, -1.0, false);
    }

    public MeasurePointStdDev(double azimuth, double elevation, double distance,
                              double sixDofAzimuth, double sixDofElevation, double sixDofDistance,
                              boolean sixDofCapable)
    {
        // sixDofCapable is stored as given; it is not derived from the six-DOF values.
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.distance = distance;
        this.sixDofAzimuth = sixDofAzimuth;
        this.sixDofElevation = sixDofElevation;
        this.sixDofDistance = sixDofDistance;
        this.sixDofCapable = sixDofCapable;
    }

    /**
     * Returns the standard deviation of the azimuth.
     */
    public double azimuth()
    {
        return azimuth;
    }

    /**
     * Returns the standard deviation of the elevation.
     */
    public double elevation()
    {
        return elevation;
    }

    /**
     * Returns the standard deviation of the distance.
     */
    public double distance()
    {
        return distance;
    }

    /**
     * Returns the six-DOF azimuth deviation, -1 when not six-DOF capable.
     */
    public double sixDofAzimuth()
    {
        return sixDofAzimuth;
    }

    /**
     * Returns the six-DOF elevation deviation, -1 when not six-DOF capable.
     */
    public double sixDofElevation()
    {
        return sixDofElevation;
    }

    /**
     * Returns the six-DOF distance deviation, -1 when not six-DOF capable.
     */
    public double sixDofDistance()
    {
        return sixDofDistance;
    }

    /**
     * Tells whether the tracker is six-DOF capable.
     */
    public boolean sixDofCapable()
    {
        return sixDofCapable;
    }
}
