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
        this(azimuth, elevation, distance, -1.0, -1.0, -1.0, false);
    }

    public MeasurePointStdDev(double azimuth, double elevation, double distance,
                              double sixDofAzimuth, double sixDofElevation, double sixDofDistance,
                              boolean sixDofCapable)
    {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.distance = distance;
        this.sixDofAzimuth = sixDofAzimuth;
        this.sixDofElevation = sixDofElevation;
        this.sixDofDistance = sixDofDistance;
        this.sixDofCapable = sixDofCapable;
    }
}
