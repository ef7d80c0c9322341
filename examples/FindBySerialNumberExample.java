import smx.tracker.*;

/**
 * Finds a tracker by its serial number (the first argument) on the network, identifies its kind,
 * connects to it and reads its serial number and weather (see README).
 */
public class FindBySerialNumberExample
{
    public static void main(String[] args) throws TrackerException
    {
        // Without an argument, args[0] throws ArrayIndexOutOfBoundsException, so the serial number
        // must be the first argument.
        Tracker trk = new Tracker(args[0]);
        System.out.println("Found a " + trk.getTrackerType());
        trk.setBlocking(true);
        trk.connect();
        WeatherInformation w = trk.getWeatherInfo();
        System.out.println("Connected to " + trk.getSerialNumber() + ": air " + w.getAirTemperature() + " C, "
                + w.getAirPressure() + " mmHg, humidity " + w.getHumidity());
        trk.disconnect();
    }
}
