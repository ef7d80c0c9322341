import smx.tracker.*;

/**
 * Drives the software tracker TrackerKeystoneSim through the Tracker facade. Run it from
 * 001_tracker, where the simulator finds its scene file temp.dat.
 */
public class SimulatorExample
{
    public static void main(String[] args) throws TrackerException
    {
        Tracker trk = new Tracker("TrackerKeystoneSim");
        trk.setBlocking(true);
        trk.connect("127.0.0.1", "user", "");
        System.out.println("Connected to " + trk.getSerialNumber() + "; initializing (30 s)");
        trk.initialize();
        // Point near Nest_A (x 2, y 0, z 0.5 in temp.dat) and search within 0.1 m of the beam.
        trk.move(0.0, Math.acos(0.5 / Math.sqrt(4.25)), Math.sqrt(4.25), false);
        trk.search(0.1);
        System.out.println("Target found: " + trk.targetPresent());
        trk.startMeasurePoint(new MeasureCfg(400, new AverageFilter(), new NullStartTrigger(),
                new IntervalTrigger(0.2)));
        MeasurePointData[] points = trk.readMeasurePointData(5);
        trk.stopMeasurePoint();
        for(int i = 0; i < points.length; i++)
            System.out.printf("point %d: az %.4f zen %.4f dist %.4f status %d%n", i + 1,
                    points[i].azimuth(), points[i].zenith(), points[i].distance(), points[i].status());
        DataTag[] tags = { new DataTagDouble("Weather.Device.Air Pressure.Reading"),
                new DataTagUnsigned32("motor_state.int_output") };
        Object[] values = trk.readOneTimeData(tags);
        // The loop pairs values[i] with tags[i], so it relies on readOneTimeData returning the
        // values in the order of the tags.
        for(int i = 0; i < tags.length; i++)
            System.out.println(tags[i].getName() + " = " + values[i]);
        trk.disconnect();
        System.out.println("Disconnected");
    }
}
