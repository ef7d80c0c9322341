package smx.tracker;

/**
 * Probe tip offsets found by a probe compensation, with their rms errors.
 */
public class ProbeCompensationData
{
    /**
     * @param time the date of the compensation in seconds
     * @param numSamples the number of samples used
     */
    public ProbeCompensationData(double x, double y, double z, double xRms, double yRms, double zRms,
                                 double temperature, long time, int numSamples)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRms = xRms;
        this.yRms = yRms;
        this.zRms = zRms;
        this.temperature = temperature;
        // time is taken as a long in whole seconds; time() widens it to double, so 1000 gives
        // 1000.0.
        this.time = time;
        this.numSamples = numSamples;
    }

    public double x()
    {
        return x;
    }

    public double y()
    {
        return y;
    }

    public double z()
    {
        return z;
    }

    public double xRms()
    {
        return xRms;
    }

    public double yRms()
    {
        return yRms;
    }

    public double zRms()
    {
        return zRms;
    }

    public double temperature()
    {
        return temperature;
    }

    /**
     * Gets the date of the compensation in seconds.
     */
    public double time()
    {
        return time;
    }

    /**
     * Gets the number of samples used.
     */
    public int numSamples()
    {
        return numSamples;
    }

    private double x;
    private double y;
    private double z;
    private double xRms;
    private double yRms;
    private double zRms;
    private double temperature;
    private long time;
    private int numSamples;
}
