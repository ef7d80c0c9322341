package smx.tracker;

/**
 * Tilt of the tracker about its x, y and z axes, in radians.
 */
public class LevelData
{
    /**
     * All three angles are in radians, each about one of the tracker's own axes.
     */
    public LevelData(double rx, double ry, double rz)
    {
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
    }

    public double getRx()
    {
        return rx;
    }

    public double getRy()
    {
        return ry;
    }

    public double getRz()
    {
        return rz;
    }

    private double rx;
    private double ry;
    private double rz;
}
