package smx.tracker;

/**
 * Material temperature, the mean over the sensors that were read.
 */
public class MaterialTemperatureData
{
    public MaterialTemperatureData(double temperature, int sensorCount)
    {
        // The mean is taken by the caller; for example, sensors at 20.0 and 21.0 give 20.5 with
        // sensorCount 2.
        this.temperature = temperature;
        this.sensorCount = sensorCount;
    }

    public double getTemperature()
    {
        return temperature;
    }

    /**
     * Gets the number of sensors the mean is taken over.
     */
    public int getSensorCount()
    {
        return sensorCount;
    }

    private double temperature;
    private int sensorCount;
}
