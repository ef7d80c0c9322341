/*
 * Drives Tracker through three driver kinds, TrackerCypher, Tracker4xxx and TrackerKeystone,
 * against a device whose scene and message values the tests set directly, then checks what comes
 * back through blocking reads, listeners and histories. Listeners push what they receive into the
 * shared events queue, and await drains it, dropping entries of other kinds or that fail the
 * predicate, until one matches or 5 s pass. Most tests connect, lock on if they need a target,
 * start a measurement or async messaging, change the device, then assert on the data or event.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import smx.tracker.event.BkndMeasureDataEvent;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonStatus;

/** Measurements and the device's own messages, through the drivers, on the stand-in device. */
public class DeviceEventsTest extends DeviceTestBase
{
    /**
     * No filter, no start trigger and an interval trigger of 0.01 s, which is where the name's 10
     * ms comes from.
     */
    private static final MeasureCfg EVERY_10_MS = new MeasureCfg(1, new NullFilter(), new NullStartTrigger(),
        new IntervalTrigger(0.01));
    /**
     * Elements come back in tag order, so element 0 is azimuth, 1 is zenith and 2 is distance;
     * value(d, 2) is therefore the distance.
     */
    private static final DataTag[] POSITION = {new DataTagDouble("target.corrected.azimuth.value"),
        new DataTagDouble("target.corrected.zenith.value"), new DataTagDouble("target.corrected.distance.value")};

    /**
     * Unbounded, so add never blocks the thread that delivers an event; JUnit makes a new instance
     * per test method, so each test starts with an empty queue.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    /**
     * Caps each test at 30 s so that an event that never arrives or a blocking read that never
     * returns fails the test instead of hanging the run.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    /**
     * Blocking is turned on before connect, so connect and the later commands return only when
     * done; later steps, such as lockOn placing the SMR after the move, rely on that.
     */
    private void open(String kind, String user, String password) throws Exception
    {
        trk = new Tracker(kind);
        trk.setBlocking(true);
        trk.connect("127.0.0.1", user, password);
    }

    /** Points the beam at az, zen, dist and puts the SMR there. */
    private void lockOn(double az, double zen, double dist) throws Exception
    {
        // The SMR is placed only after the move returns, at the same azimuth, zenith and distance
        // the beam was sent to.
        trk.initialize();
        trk.move(az, zen, dist, false);
        device.scene().place(az, zen, dist);
    }

    /** The next event of that kind that matches, waiting at most 5 s. */
    private <T> T await(Class<T> kind, Predicate<T> match) throws InterruptedException
    {
        // A deadline rather than a fixed per-poll wait: each poll gets only the time left, so
        // dropped non-matching entries cannot stretch the wait beyond 5 s.
        long end = System.currentTimeMillis() + 5000;
        // poll returns null once the time left reaches zero or less and the queue is empty, which
        // ends the loop.
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Entries that do not match are thrown away, not put back, so a later await cannot see
            // them.
            if (kind.isInstance(e) && match.test(kind.cast(e))) return kind.cast(e);
        }
        fail("No " + kind.getSimpleName());
        // Never reached because fail always throws; Java still needs a return here.
        return null;
    }

    /**
     * Elements come back as Object; the cast assumes element i was requested with a DataTagDouble,
     * as in POSITION.
     */
    private static double value(MeasureData d, int i)
    {
        return ((Double) d.getDataElement(i)).doubleValue();
    }

    /**
     * Five samples are read at once; the SMR does not move, so the last sample equals the locked
     * position exactly, and its time must be later than the first.
     */
    @Test
    public void measuresWithBlockingReads() throws Exception
    {
        open("TrackerCypher");
        lockOn(0.5, 1.2, 3.0);
        trk.startMeasure(EVERY_10_MS, POSITION);
        MeasureData[] d = trk.readMeasureData(5);
        trk.stopMeasure();
        assertFalse(trk.measureInProgress());
        assertEquals(0.5, value(d[4], 0), 0);
        assertEquals(1.2, value(d[4], 1), 0);
        assertEquals(3.0, value(d[4], 2), 0);
        assertTrue(d[4].time() > d[0].time());
    }

    @Test
    public void measureDataListenerHearsEachBlock() throws Exception
    {
        open("TrackerCypher");
        trk.setMeasureEventRate(4);
        // The read runs on the event thread; a TrackerException is queued as well, so await's
        // MeasureData[] filter skips it and the test ends in fail instead of losing the error on
        // another thread.
        trk.addMeasureDataListener(e -> {
            try {
                events.add(trk.readMeasureData(4));
            }
            catch (TrackerException x) {
                events.add(x);
            }
        });
        trk.startMeasure(EVERY_10_MS, POSITION);
        MeasureData[] d = await(MeasureData[].class, b -> true);
        trk.stopMeasure();
        assertEquals(4, d.length);
        // There is no lockOn in this test; the factory background test, which also skips it, reads
        // the same 0.14 distance.
        assertEquals(0.14, value(d[3], 2), 0);
    }

    @Test
    public void measuresPointsAndFlagsLostTarget() throws Exception
    {
        open("TrackerCypher");
        assertTrue(trk.targetPresent()); // at power-up the SMR sits at the home pointing
        trk.startMeasurePoint(EVERY_10_MS);
        MeasurePointData p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        assertEquals(0.25, p.azimuth(), 1e-12);
        lockOn(0.5, 1.2, 3.0);
        // With a six-DOF target the points carry rotation data, checked below through sixDofData
        // and rotationB.
        trk.changeTargetType(new SixDofTargetType());
        assertTrue(trk.targetType() instanceof SixDofTargetType);
        // Ten samples through StdDevFilter, so statistics() returns a MeasurePointStdDev.
        trk.startMeasurePoint(new MeasureCfg(10, new StdDevFilter(), new NullStartTrigger(), new IntervalTrigger(0.01)));
        p = trk.readMeasurePointData();
        assertEquals(MeasurePointData.DATA_ACCURATE, p.status());
        assertEquals(0.0, ((MeasurePointStdDev) p.statistics()).distance(), 0); // the SMR holds still
        assertEquals(0.5, p.azimuth(), 1e-12);
        assertEquals(1.2, p.zenith(), 1e-12);
        assertEquals(3.0, p.distance(), 0);
        assertTrue(p.sixDofData());
        assertEquals(-0.2, p.rotationB(), 0);
        device.scene().clear();
        // Points already queued may still be accurate after the scene is cleared, so reading goes
        // on until the status changes; the cap of 100 ends the loop if it never does, and the
        // assertion below then fails.
        for (int i = 0; i < 100 && p.status() == MeasurePointData.DATA_ACCURATE; i++) p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        assertEquals(MeasurePointData.DATA_ERROR, p.status());
    }

    @Test
    public void measuresInBackgroundBesideForeground() throws Exception
    {
        open("TrackerCypher");
        lockOn(0.5, 1.2, 3.0);
        // Background reads then block like foreground ones, so readBkndMeasureData(3) waits for
        // three samples.
        trk.setBkndMeasureBlocking(true);
        trk.startBkndMeasure(EVERY_10_MS, new DataTag[] {new DataTagUnsigned32("servo.motor_state.current")});
        trk.startMeasure(EVERY_10_MS, POSITION);
        MeasureData[] f = trk.readMeasureData(3);
        MeasureData[] b = trk.readBkndMeasureData(3);
        trk.stopMeasure();
        trk.stopBkndMeasure();
        assertEquals(3.0, value(f[2], 2), 0);
        // The Unsigned32 element comes back as a Long, so the expected value must be a Long for
        // assertEquals to match.
        assertEquals(new Long(1), b[2].getDataElement(0));
    }

    @Test
    public void measuresOverDownloadsTracker4xxx() throws Exception
    {
        open("Tracker4xxx");
        trk.changeMotorState(true);
        trk.setBkndMeasureBlocking(true);
        trk.startBkndMeasure(EVERY_10_MS, new DataTag[] {new DataTagUnsigned32("motor_state.int_output")});
        // Tracker4xxx uses its own tag names, so POSITION cannot be used here.
        trk.startMeasure(EVERY_10_MS, new DataTag[] {new DataTagDouble("dist_corrected.output")});
        MeasureData[] f = trk.readMeasureData(3);
        MeasureData[] b = trk.readBkndMeasureData(3);
        trk.stopMeasure();
        trk.stopBkndMeasure();
        assertEquals(140000.0, value(f[2], 0), 0);
        assertEquals(new Long(1), b[2].getDataElement(0));
        // the SMR 0.6 rad from the beam: the search finds it; points come in arcseconds and micrometres
        trk.initialize();
        device.scene().place(0.31, 1.42, 2.05);
        // The beam is sent to zenith 0.82 while the SMR sits at 1.42, so no target is found at the
        // beam until search(1.0) covers the offset; the point then reads the placed position, not
        // the one the beam was moved to.
        trk.move(0.31, 0.82, 2.05, false);
        assertFalse(trk.targetLocationValid());
        trk.search(1.0);
        assertTrue(trk.targetPresent());
        trk.startMeasurePoint(EVERY_10_MS);
        MeasurePointData p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        assertEquals(0.31, p.azimuth(), 1e-9);
        assertEquals(1.42, p.zenith(), 1e-9);
        assertEquals(2.05, p.distance(), 1e-9);
    }

    @Test
    public void factoryBackgroundMeasurementAfterFactoryConnect() throws Exception
    {
        startDevice("TrackerCypher");
        // The factory login is added before open, and open connects with it.
        device.addLogin("factory", "secret");
        open("TrackerCypher", "factory", "secret");
        // The factory link is disconnected first so factoryConnect starts from a disconnected
        // state.
        trk.factoryDisconnect();
        trk.factoryConnect("127.0.0.1", "factory", "secret");
        trk.setFactoryBkndMeasureEventRate(2);
        // Only the event is queued; the samples are read afterwards on the test thread.
        trk.addFactoryBkndMeasureDataListener(e -> events.add(e));
        trk.startFactoryBkndMeasure(EVERY_10_MS, POSITION);
        // Waits for at least one factory background event before reading two samples.
        await(BkndMeasureDataEvent.class, e -> true);
        MeasureData[] d = trk.readFactoryBkndMeasureData(2);
        trk.stopFactoryBkndMeasure();
        assertEquals(0.14, value(d[1], 2), 0);
    }

    @Test
    public void statusAndChangeReachListenersTracker4xxx() throws Exception
    {
        open("Tracker4xxx");
        trk.changeMotorState(true);
        trk.addStatusListener(e -> events.add(e.getStatus()));
        trk.addChangeListener(e -> events.add(e.getChange()));
        // Listeners are added before startAsync so they are in place when messages start.
        trk.startAsync();
        // Status code 1 follows the motor state here: true after changeMotorState(true), false
        // after changeMotorState(false).
        assertTrue(await(Status.class, s -> s.getCode() == 1).getState());
        trk.changeTrackingState(false);
        Change c = await(Change.class, x -> true);
        assertEquals(Change.TRACKING_MODE, c.getCode());
        // For TRACKING_MODE the related data is the new tracking state as a Boolean.
        assertEquals(Boolean.FALSE, c.getRelatedData());
        trk.changeMotorState(false);
        assertFalse(await(Status.class, s -> s.getCode() == 1).getState());
        trk.stopAsync();
        assertFalse(trk.asyncStarted());
        trk.disconnect();
    }

    @Test
    public void messagesReachListenersTrackerKeystone() throws Exception
    {
        open("TrackerKeystone");
        trk.addStatusListener(e -> events.add(e.getStatus()));
        trk.addChangeListener(e -> events.add(e.getChange()));
        trk.addDiagnosticListener(e -> events.add(e));
        trk.addAlarmListener(e -> events.add(e.getAlarm()));
        trk.startAsync();
        trk.initialize();
        assertTrue(await(Status.class, s -> s.getCode() == 1).getState());
        trk.changeTargetType(new MirrorTargetType());
        assertTrue(await(Change.class, c -> c.getCode() == Change.TARGET_TYPE).getRelatedData() instanceof MirrorTargetType);
        try {
            // The unknown command fails with BadCommandException, and the device also reports a
            // diagnostic whose text is checked next.
            trk.command("warp 9", 6000);
            fail("unknown command accepted");
        }
        catch (BadCommandException e) {}
        assertEquals("Code=1 Param1=500 Param2=0 Task=warp", await(DiagnosticEvent.class, e -> true).getDiagnostic().getText());
        trk.changeAlarmCfg(1, new LowAlarm(10.0));
        // Alarm 1 is a LowAlarm at 10.0, so a temperature of 5.0 is below the set point and turns
        // the alarm on.
        device.messages().set("weather.device.temperature.ext1.reading.value", 5.0);
        assertTrue(await(Alarm.class, a -> a.getAlarmNumber() == 1).getState());
        device.scene().clear();
        // Once the SMR is gone, status code 2 turns true and the target is neither present nor at
        // a valid location.
        assertTrue(await(Status.class, s -> s.getCode() == 2).getState());
        assertFalse(trk.targetPresent());
        assertFalse(trk.targetLocationValid());
    }

    @Test
    public void changeReachesChangeListenerTrackerCypher() throws Exception
    {
        open("TrackerCypher");
        trk.addChangeListener(e -> events.add(e.getChange()));
        trk.startAsync();
        trk.changeTargetType(new MirrorTargetType());
        assertTrue(await(Change.class, c -> c.getCode() == Change.TARGET_TYPE).getRelatedData() instanceof MirrorTargetType);
    }

    @Test
    public void alarmReachesAlarmListenerTrackerCypher() throws Exception
    {
        open("TrackerCypher");
        trk.changeAlarmCfg(3, new HighAlarm(25.0));
        // The stored config is read back to check the set point before the alarm is triggered.
        assertEquals(25.0, ((HighAlarm) trk.alarmCfg(3)).getSetPoint(), 0);
        trk.addAlarmListener(e -> events.add(e.getAlarm()));
        trk.startAsync();
        // 30.0 is above the 25.0 HighAlarm set point and turns alarm 3 on; 20.0 below it turns it
        // off again.
        device.messages().set("weather.device.temperature.ext1.reading.value", 30.0);
        assertTrue(await(Alarm.class, a -> a.getAlarmNumber() == 3).getState());
        device.messages().set("weather.device.temperature.ext1.reading.value", 20.0);
        assertFalse(await(Alarm.class, a -> a.getAlarmNumber() == 3).getState());
    }

    @Test
    public void alarmReachesAlarmListenerTracker4xxx() throws Exception
    {
        open("Tracker4xxx");
        trk.changeAlarmCfg(1, new HighAlarm(25.0));
        trk.addAlarmListener(e -> events.add(e.getAlarm()));
        trk.startAsync();
        // Tracker4xxx reports the same temperature under its own message name.
        device.messages().set("temp_input_1.output", 30.0);
        assertTrue(await(Alarm.class, a -> a.getAlarmNumber() == 1).getState());
    }

    @Test
    public void probeButtonPressReachesListener() throws Exception
    {
        open("TrackerCypher");
        trk.startAsync();
        trk.addProbeButtonListener(e -> events.add(e));
        // The message names button 2, while the event id asserted below is 1.
        device.messages().set("sixdof.probe_adapter.user_button.2.value", 1);
        ProbeButtonEvent e = await(ProbeButtonEvent.class, x -> true);
        assertEquals(1, e.getId());
        assertEquals(ProbeButtonStatus.ON, e.getStatus());
        device.messages().set("sixdof.probe_adapter.user_button.2.value", 0);
        assertEquals(ProbeButtonStatus.OFF, await(ProbeButtonEvent.class, x -> true).getStatus());
    }

    /**
     * Used by the Keystone and 4xxx tests; only the temperature message name depends on kind.
     */
    private void keepsHistories(String kind) throws Exception
    {
        open(kind);
        try {
            // Before any diagnostic the history read fails with NoDataAvailableException instead
            // of returning an empty array.
            trk.diagnosticHistory();
            fail("history before any message");
        }
        catch (NoDataAvailableException e) {}
        trk.changeMotorState(true);
        try {
            trk.command("warp 9", 6000);
            fail("unknown command accepted");
        }
        catch (BadCommandException e) {}
        trk.changeAlarmCfg(1, new HighAlarm(25.0));
        device.messages().set(kind.equals("Tracker4xxx") ? "temp_input_1.output" : "weather.device.temperature.ext1.reading.value", 30);
        // Histories are read right after the set with no await; the last status entry is code 1,
        // true, from the motor change.
        Status[] s = trk.statusHistory();
        assertEquals(1, s[s.length - 1].getCode());
        assertTrue(s[s.length - 1].getState());
        // Exactly one diagnostic entry: the one from the rejected command.
        assertEquals(1, trk.diagnosticHistory().length);
        Alarm[] a = trk.alarmHistory();
        assertEquals(1, a[a.length - 1].getAlarmNumber());
        assertTrue(a[a.length - 1].getState());
    }

    @Test
    public void keepsHistoriesTrackerKeystone() throws Exception
    {
        keepsHistories("TrackerKeystone");
    }

    @Test
    public void keepsHistoriesTracker4xxx() throws Exception
    {
        keepsHistories("Tracker4xxx");
    }
}
