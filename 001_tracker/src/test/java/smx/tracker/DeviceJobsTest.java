/*
 * Exercises a Tracker against the device that DeviceTestBase starts. Most tests call open, which
 * finds the device by address and connects in blocking mode. Some tests start the device and name
 * the driver instead. Each test then runs one job and checks the result through the facade's
 * reads, such as readOneTimeData, or through the exception the job must raise. The inherited trk
 * and device fields are the shared state, and the base class's @After disconnects trk and stops
 * the device after every test.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import smx.tracker.event.CommandCompleteEvent;

/** The jobs a caller runs on a tracker device, here the stand-in device on 127.0.0.1. */
public class DeviceJobsTest extends DeviceTestBase
{
    /** Connects and reads the serial number (the device's is 234567) and the weather. */
    private void identifiesAndConnects(String kind, String serialNumber) throws Exception
    {
        open(kind);
        // open named only the address, so the type the driver reports must match the kind the
        // device was started as.
        assertEquals(kind, trk.getTrackerType());
        assertTrue(trk.connected());
        // The expected serial differs per kind; for Tracker4xxx it is the literal text "4xxx".
        assertEquals(serialNumber, trk.getSerialNumber());
        // The tolerance is zero, so the pressure must come back as exactly 760.0.
        assertEquals(760.0, trk.getWeatherInfo().getAirPressure(), 0);
    }

    /**
     * Switches to ADMOnly and back, reading the mode after each change, so the tracker ends in
     * UserSpecifiedDistance mode.
     */
    private void changesToADMOnly() throws TrackerException
    {
        trk.changeDistanceMeasureMode(new ADMOnly());
        assertTrue(trk.distanceMeasureMode() instanceof ADMOnly);
        trk.changeDistanceMeasureMode(new UserSpecifiedDistance());
        assertTrue(trk.distanceMeasureMode() instanceof UserSpecifiedDistance);
    }

    @Test
    public void identifiesAndConnectsTracker4xxx() throws Exception
    {
        // Tracker4xxx is only identified; only the other three kinds get the mode switch.
        identifiesAndConnects("Tracker4xxx", "4xxx");
    }

    @Test
    public void identifiesAndConnectsTrackerKeystone() throws Exception
    {
        identifiesAndConnects("TrackerKeystone", "L03000234567");
        changesToADMOnly();
    }

    @Test
    public void identifiesAndConnectsTrackerCypher() throws Exception
    {
        identifiesAndConnects("TrackerCypher", "V30000234567");
        changesToADMOnly();
    }

    @Test
    public void identifiesAndConnectsTrackerVector() throws Exception
    {
        identifiesAndConnects("TrackerVector", "V01000234567");
        changesToADMOnly();
    }

    @Test
    public void connectsByDriverNameAndDisconnects() throws Exception
    {
        startDevice("TrackerVector");
        trk = new Tracker("TrackerVector");
        // Blocking mode lets connect and disconnect finish before they return, so connected() can
        // be checked right after each.
        trk.setBlocking(true);
        trk.connect("127.0.0.1", "user", "");
        assertTrue(trk.connected());
        trk.disconnect();
        assertFalse(trk.connected());
    }

    @Test
    public void refusesWrongPassword() throws Exception
    {
        startDevice("TrackerKeystone");
        trk = new Tracker("TrackerKeystone");
        trk.setBlocking(true);
        // A refused login must throw ConnectFailedException, so the empty catch is the expected
        // path, and the tracker must stay disconnected.
        try {
            trk.connect("127.0.0.1", "user", "wrong");
            fail("login accepted");
        }
        catch (ConnectFailedException e) {}
        assertFalse(trk.connected());
    }

    @Test
    public void initializesAndHomes() throws Exception
    {
        open("TrackerKeystone");
        // A freshly connected tracker is not initialized, and initialize must also turn the motors
        // on.
        assertFalse(trk.initialized());
        trk.initialize();
        assertTrue(trk.initialized());
        assertTrue(trk.motorsOn());
        trk.home(true);
        // After home(true) the corrected azimuth, read as a one-time tag, must equal 0.25 + π
        // within 1e-12.
        Object[] az = trk.readOneTimeData(new DataTag[] {new DataTagDouble("target.corrected.azimuth.value")});
        assertEquals(0.25 + Math.PI, ((Double) az[0]).doubleValue(), 1e-12);
    }

    @Test
    public void moves() throws Exception
    {
        open("TrackerCypher");
        try {
            // The motors are still off before initialize, so the move must fail with
            // MotorStateException.
            trk.move(0.5, 1.2, 3.0, false);
            fail("moved with motors off");
        }
        catch (MotorStateException e) {}
        trk.initialize();
        trk.move(0.5, 1.2, 3.0, false);
        // With true only the azimuth changes, by 0.1, and the reads expect 0.5 + 0.1 = 0.6 while
        // zenith 1.2 and distance 3.0 stay, so this move is taken from the current position.
        trk.move(0.1, 0.0, 0.0, true);
        DataTag[] tags = {new DataTagDouble("target.corrected.azimuth.value"),
            new DataTagDouble("target.corrected.zenith.value"), new DataTagDouble("target.corrected.distance.value")};
        Object[] v = trk.readOneTimeData(tags);
        assertEquals(0.6, ((Double) v[0]).doubleValue(), 1e-12);
        assertEquals(1.2, ((Double) v[1]).doubleValue(), 1e-12);
        assertEquals(3.0, ((Double) v[2]).doubleValue(), 1e-12);
    }

    @Test
    public void sendsRawCommand() throws Exception
    {
        open("TrackerVector");
        assertFalse(trk.motorsOn());
        trk.command("motors on auto_adjust", 6000);
        assertTrue(trk.motorsOn());
        try {
            // In blocking mode an unknown command throws BadCommandException at the call itself.
            trk.command("warp 9", 6000);
            fail("unknown command accepted");
        }
        catch (BadCommandException e) {}
        BlockingQueue<CommandCompleteEvent> done = new LinkedBlockingQueue<CommandCompleteEvent>();
        trk.addCommandCompleteListener(e -> done.add(e));
        // Once non-blocking, the same bad command returns without throwing. Its error arrives in
        // the CommandCompleteEvent, which the queue collects and the test polls for up to 5 s.
        trk.setBlocking(false);
        trk.command("warp 9", 6000);
        assertTrue(done.poll(5, TimeUnit.SECONDS).getException() instanceof BadCommandException);
    }

    @Test
    public void readsAndWritesOneTimeData() throws Exception
    {
        open("Tracker4xxx");
        // Each written value exceeds the signed range of its tag's width: 200 > 127, 40000 > 32767
        // and 3000000000 > 2147483647. So each value travels as the next wider Java type: Short,
        // Integer, Long.
        DataTag[] tags = {new DataTagUnsigned8("air_temp_3.input_selector"), new DataTagUnsigned16("air_temp_3.point"),
            new DataTagUnsigned32("target.int_output"), new DataTagDouble("az_corrected.output")};
        trk.writeOneTimeData(tags, new Object[] {new Short((short) 200), new Integer(40000), new Long(3000000000L),
            new Double(-1.25)});
        Object[] v = trk.readOneTimeData(tags);
        assertEquals(new Short((short) 200), v[0]);
        assertEquals(new Integer(40000), v[1]);
        assertEquals(new Long(3000000000L), v[2]);
        assertEquals(new Double(-1.25), v[3]);
        try {
            // On this device an unknown tag name fails with FileAccessException.
            trk.readOneTimeData(new DataTag[] {new DataTagDouble("no.such.tag")});
            fail("unknown tag read");
        }
        catch (FileAccessException e) {}
    }

    @Test
    public void writesFileAndReadsItBack() throws Exception
    {
        open("TrackerKeystone");
        byte[] content = new byte[3000];
        // content[i] is (byte)(i * 7); for example, i = 40 gives 280, which wraps to 24. Since 7
        // is odd, the pattern covers all 256 byte values and repeats every 256 bytes.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File local = File.createTempFile("device", ".dat");
        File back = File.createTempFile("device", ".back");
        // Both temporary files are deleted when the JVM exits.
        local.deleteOnExit();
        back.deleteOnExit();
        FileOutputStream out = new FileOutputStream(local);
        out.write(content);
        out.close();
        // Uploads the file to a device path written with backslashes, then downloads it into a
        // second file. Byte-for-byte equality checks the round trip.
        trk.writeFile("\\user\\job.dat", local.getPath());
        trk.readFile("\\user\\job.dat", back.getPath());
        assertTrue(Arrays.equals(content, Files.readAllBytes(back.toPath())));
    }
}
