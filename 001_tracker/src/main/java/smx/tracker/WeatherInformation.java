package smx.tracker;

/**
 * Air temperature, air pressure and humidity, with the source each reading comes from when the
 * tracker reports it.
 */
public class WeatherInformation
{
    /**
     * Leaves the three sources at the long default 0, the value the getters give for an unreported
     * source.
     */
    public WeatherInformation(double airTemperature, double airPressure, double humidity)
    {
        this.airTemperature = airTemperature;
        this.airPressure = airPressure;
        this.humidity = humidity;
    }

    /**
     * The sources are the tracker's weather.config.*.source values.
     */
    public WeatherInformation(double airTemperature, double airPressure, double humidity,
                              long airTemperatureSource, long airPressureSource, long humiditySource)
    {
        // Reuses the three-argument form for the readings, then sets the sources, so both forms
        // store readings alike.
        this(airTemperature, airPressure, humidity);
        this.airTemperatureSource = airTemperatureSource;
        this.airPressureSource = airPressureSource;
        this.humiditySource = humiditySource;
    }

    public double getAirTemperature()
    {
        return airTemperature;
    }

    public double getAirPressure()
    {
        return airPressure;
    }

    public double getHumidity()
    {
        return humidity;
    }

    /**
     * Gets the source of the air temperature, 0 when the tracker does not report it.
     */
    public long getAirTemperatureSource()
    {
        return airTemperatureSource;
    }

    /**
     * Gets the source of the air pressure, 0 when the tracker does not report it.
     */
    public long getAirPressureSource()
    {
        return airPressureSource;
    }

    /**
     * Gets the source of the humidity, 0 when the tracker does not report it.
     */
    public long getHumiditySource()
    {
        return humiditySource;
    }

    private double airTemperature;
    private double airPressure;
    private double humidity;
    /**
     * Sources are plain tracker values; nothing here checks or maps them.
     */
    private long airTemperatureSource;
    private long airPressureSource;
    private long humiditySource;
}
