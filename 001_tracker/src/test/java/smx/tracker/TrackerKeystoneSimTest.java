/*
 * Runs Tracker jobs on the TrackerKeystoneSim driver with one tracker shared by most tests.
 * @BeforeClass connects it in blocking mode and initializes it, and @AfterClass disconnects it.
 * Tests that need a target first call lockOnNestA, which moves the beam onto the nest.
 * Measurements start from a MeasureCfg and are read by blocking calls or through a listener, then
 * checked against the nest's spherical coordinates. Tests that change the connection or blocking
 * mode make their own Tracker, leaving those settings of the shared one untouched.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smx.tracker.event.CommandCompleteEvent;
import smx.tracker.event.CommandCompleteListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;

/**
 * The jobs of the Tracker facade on the software tracker TrackerKeystoneSim, as a caller uses it.
 * The simulator reads its scene from temp.dat in the module directory: the tracker at 127.0.0.1,
 * target SMR_A in Nest_A at x 2, y 0, z 0.5, and no noise.
 */
public class TrackerKeystoneSimTest
{
    /**
     * The distance to the nest at (2, 0, 0.5) is sqrt(4 + 0 + 0.25) = sqrt(4.25) ≈ 2.0616.
     */
    static final double NEST_A_DIST = Math.sqrt(4.25);
    /**
     * Zenith is measured from the z axis as acos(0.5 / 2.0616) ≈ 1.3258 rad; azimuth is 0 because
     * y is 0.
     */
    static final double NEST_A_ZEN = Math.acos(0.5 / NEST_A_DIST);
    /**
     * A tolerance this tight works only because the simulated readings are exact.
     */
    static final double EPS = 1e-9;
    static Tracker trk;

    /**
     * One connect and one real initialize (30 s in the simulator) serve the tests that share trk.
     */
    @BeforeClass
    public static void connectAndInitialize() throws TrackerException
    {
        trk = connected();
        // initialize needs the connection made on the line before.
        trk.initialize();
    }

    @AfterClass
    public static void disconnect() throws TrackerException
    {
        trk.disconnect();
    }

    static Tracker connected() throws TrackerException
    {
        // Built by driver name, so connect must be given the address, user and empty password.
        Tracker t = new Tracker("TrackerKeystoneSim");
        t.setBlocking(true);
        t.connect("127.0.0.1", "user", "");
        return t;
    }

    /**
     * Points the beam at Nest_A, which locks on SMR_A.
     */
    static void lockOnNestA(Tracker t) throws TrackerException
    {
        // false gives an absolute move straight to the nest's coordinates.
        t.move(0.0, NEST_A_ZEN, NEST_A_DIST, false);
        assertTrue(t.targetPresent());
    }

    static MeasureCfg interval(double seconds)
    {
        // The first argument stays 100; only the interval between points varies.
        return new MeasureCfg(100, new AverageFilter(), new NullStartTrigger(), new IntervalTrigger(seconds));
    }

    static void assertPoint(MeasurePointData p, double az, double zen, double dist)
    {
        assertEquals(az, p.azimuth(), EPS);
        assertEquals(zen, p.zenith(), EPS);
        assertEquals(dist, p.distance(), EPS);
        // Besides the coordinates, each point must carry the status DATA_ACCURATE.
        assertEquals(MeasurePointData.DATA_ACCURATE, p.status());
    }

    @Test
    public void connectAndDisconnect() throws TrackerException
    {
        Tracker t = new Tracker("TrackerKeystoneSim");
        t.setBlocking(true);
        try
        {
            t.connect("127.0.0.2", "user", "");
            fail("connected to an address temp.dat does not name");
        }
        catch(ConnectFailedException e)
        {
        }
        assertFalse(t.connected());
        t.connect("127.0.0.1", "user", "");
        assertTrue(t.connected());
        assertEquals("Simulator", t.getSerialNumber());
        t.disconnect();
        assertFalse(t.connected());
    }

    @Test
    public void initializeAndHome() throws TrackerException
    {
        assertTrue(trk.initialized());
        // After home(false) a target is present, and one measured point must sit at TMR_LOCATION's
        // azimuth, zenith and distance.
        trk.home(false);
        assertTrue(trk.targetPresent());
        trk.startMeasurePoint(interval(0.01));
        MeasurePointData p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        assertPoint(p, TrackerKeystoneSim.TMR_LOCATION[0], TrackerKeystoneSim.TMR_LOCATION[1],
                TrackerKeystoneSim.TMR_LOCATION[2]);
    }

    @Test
    public void moveAndSearch() throws TrackerException
    {
        // A beam 0.05 rad off the nest in azimuth has no target until search(0.2) finds it.
        trk.move(0.05, NEST_A_ZEN, NEST_A_DIST, false);
        assertFalse(trk.targetPresent());
        trk.search(0.2);
        assertTrue(trk.targetPresent());
        // Pointing opposite the nest (azimuth π, horizontal) leaves nothing for search(0.1) to
        // find, so NoTargetException is expected.
        trk.move(Math.PI, Math.PI / 2, 2.0, false);
        try
        {
            trk.search(0.1);
            fail("found a target where no nest is near");
        }
        catch(NoTargetException e)
        {
        }
        assertFalse(trk.targetPresent());
    }

    @Test
    public void continuousMeasurementBlockingReads() throws TrackerException
    {
        lockOnNestA(trk);
        trk.startMeasurePoint(interval(0.05));
        assertTrue(trk.measureInProgress());
        // Blocks until three points exist, whose times must rise from the first to the third.
        MeasurePointData[] points = trk.readMeasurePointData(3);
        trk.stopMeasurePoint();
        assertFalse(trk.measureInProgress());
        assertEquals(3, points.length);
        for(int i = 0; i < points.length; i++)
            assertPoint(points[i], 0.0, NEST_A_ZEN, NEST_A_DIST);
        assertTrue(points[0].time() < points[2].time());
    }

    @Test
    public void continuousMeasurementWithListener() throws Exception
    {
        lockOnNestA(trk);
        // The listener reads each point when told data is available and hands it to the test
        // thread through this queue. A TrackerException drops that point, and the later poll then
        // returns null, which fails assertPoint.
        final BlockingQueue<MeasurePointData> received = new ArrayBlockingQueue<MeasurePointData>(100);
        MeasureDataListener listener = new MeasureDataListener()
        {
            public void dataAvailable(MeasureDataEvent e)
            {
                try
                {
                    received.add(trk.readMeasurePointData());
                }
                catch(TrackerException ex)
                {
                }
            }
        };
        trk.addMeasureDataListener(listener);
        trk.startMeasurePoint(interval(0.05));
        for(int i = 0; i < 3; i++)
            assertPoint(received.poll(5, TimeUnit.SECONDS), 0.0, NEST_A_ZEN, NEST_A_DIST);
        trk.stopMeasurePoint();
        // Removed so that later tests on the shared tracker do not feed this listener.
        trk.removeMeasureDataListener(listener);
    }

    /** Also stops a measurement whose trigger fires no more points: the target holds still. */
    @Test(timeout = 20000)
    public void singlePointMeasurement() throws Exception
    {
        lockOnNestA(trk);
        // With NullContinueTrigger and the target holding still, readMeasurePointData returns a
        // single point.
        trk.startMeasurePoint(new MeasureCfg(400, new AverageFilter(), new NullStartTrigger(),
                new NullContinueTrigger()));
        MeasurePointData p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        assertPoint(p, 0.0, NEST_A_ZEN, NEST_A_DIST);
        // DistanceTrigger waits for the target to move, which never happens here. stopMeasurePoint
        // must still return within 1 s, and the 20 s test timeout catches a hang.
        trk.startMeasurePoint(new MeasureCfg(10, new NullFilter(), new NullStartTrigger(), new DistanceTrigger(0.25)));
        Thread.sleep(1000);
        long start = System.currentTimeMillis();
        trk.stopMeasurePoint();
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void backgroundMeasurement() throws TrackerException
    {
        lockOnNestA(trk);
        // Blocking background reads make readBkndMeasurePointData wait for the requested count.
        trk.setBkndMeasureBlocking(true);
        trk.startBkndMeasurePoint(interval(0.05));
        assertTrue(trk.bkndMeasureInProgress());
        // A background measurement does not count as a foreground measureInProgress.
        assertFalse(trk.measureInProgress());
        MeasurePointData[] points = trk.readBkndMeasurePointData(2);
        trk.stopBkndMeasurePoint();
        assertFalse(trk.bkndMeasureInProgress());
        assertPoint(points[1], 0.0, NEST_A_ZEN, NEST_A_DIST);
    }

    @Test
    public void oneTimeTagReadAndWrite() throws TrackerException
    {
        DataTag[] pressure = { new DataTagDouble("Weather.Device.Air Pressure.Reading") };
        // The expected value is boxed to Double and compared with equals, so the tag must come
        // back as exactly 500.0.
        assertEquals(500.0, trk.readOneTimeData(pressure)[0]);
        trk.writeOneTimeData(pressure, new Object[] { 600.0 });
        assertEquals(600.0, trk.readOneTimeData(pressure)[0]);
        try
        {
            // In the simulator an unknown tag fails with NoDataAvailableException.
            trk.readOneTimeData(new DataTag[] { new DataTagDouble("No.Such.Tag") });
            fail("read a tag the tracker does not have");
        }
        catch(NoDataAvailableException e)
        {
        }
    }

    @Test
    public void levelMaterialTemperatureAndWeather() throws TrackerException
    {
        LevelData level = trk.measureLevel();
        // Level reads zero tilt, and the material and air temperatures are both 20.0.
        assertEquals(0.0, level.getRx(), EPS);
        assertEquals(0.0, level.getRy(), EPS);
        assertEquals(20.0, trk.measureMaterialTemperature().getTemperature(), EPS);
        WeatherInformation weather = trk.getWeatherInfo();
        assertEquals(20.0, weather.getAirTemperature(), EPS);
        assertEquals(760.0, weather.getAirPressure(), EPS);
        assertEquals(0.5, weather.getHumidity(), EPS);
    }

    /**
     * Without blocking an action returns at once and ends with a CommandCompleteEvent; while it
     * runs every other command is refused. abort() cuts the 30 s initialize short.
     */
    @Test
    public void busyBlockingAndAbort() throws Exception
    {
        // This tracker stays non-blocking, so initialize returns while the work still runs.
        Tracker t = new Tracker("TrackerKeystoneSim");
        final BlockingQueue<CommandCompleteEvent> done = new ArrayBlockingQueue<CommandCompleteEvent>(10);
        t.addCommandCompleteListener(new CommandCompleteListener()
        {
            public void commandComplete(CommandCompleteEvent e)
            {
                done.add(e);
            }
        });
        t.connect("127.0.0.1", "user", "");
        // connect itself ends with a completion event, polled for up to 5 s before connected() is
        // checked.
        assertNotNull(done.poll(5, TimeUnit.SECONDS));
        assertTrue(t.connected());
        t.initialize();
        // initialize has returned at once, and busy() stays true while it runs.
        assertTrue(t.busy());
        try
        {
            // Any other command during the action must throw InterfaceBusyException.
            t.targetPresent();
            fail("a command ran while initialize was running");
        }
        catch(InterfaceBusyException e)
        {
        }
        Thread.sleep(200); // the command thread takes it; an abort before that skips it
        long start = System.currentTimeMillis();
        t.abort();
        // abort must end the initialize with a completion event within 5 s, far short of the 30 s
        // it would take.
        assertNotNull(done.poll(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(t.busy());
        // Back in blocking mode, move returns only once done, so busy() is false right after it.
        t.setBlocking(true);
        t.move(0.0, NEST_A_ZEN, NEST_A_DIST, false);
        assertFalse(t.busy());
        assertTrue(t.targetPresent());
        t.disconnect();
    }
}
