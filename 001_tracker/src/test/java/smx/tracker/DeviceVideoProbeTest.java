/*
 * Checks the video, camera-search and probe jobs of a Tracker on the device from DeviceTestBase.
 * For searches, a test places a target in the device's scene through device.scene(), asks the
 * tracker to find it, and confirms the lock by reading back the corrected angles. Probe tests go
 * through the list from availableProbes. The calibration test builds its measurements with its own
 * rotate helper, so the expected tip is known exactly.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import smx.tracker.event.VideoDataEvent;
import smx.tracker.event.VideoDataListener;

/** Video, camera search and 6DOF probes on a tracker device, here the stand-in device on 127.0.0.1. */
public class DeviceVideoProbeTest extends DeviceTestBase
{
    @Test
    public void sendsVideo() throws Exception
    {
        open("TrackerCypher");
        assertTrue(trk.videoCapable());
        // The latch counts three video events; the listener only counts them, and readVideoData
        // takes the frames.
        final CountDownLatch events = new CountDownLatch(3);
        trk.addVideoDataListener(new VideoDataListener() {
            public void dataAvailable(VideoDataEvent event)
            {
                events.countDown();
            }
        });
        trk.startVideo(new VideoCfg(10, 640, 480, 0));
        VideoData[] frames = trk.readVideoData();
        // Waits up to 10 s for the third event before stopping the video.
        assertTrue(events.await(10, TimeUnit.SECONDS));
        trk.stopVideo();
        assertEquals(VideoData.VIDEO_TYPE, frames[0].getType());
        byte[] image = frames[0].getData();
        String header = "P5\n640 480\n255\n";
        // The first frame must begin with a binary PGM header whose 640 by 480 size matches the
        // VideoCfg. The bytes are decoded as ISO-8859-1, so each byte maps to exactly one char.
        assertEquals(header, new String(image, 0, header.length(), "ISO-8859-1"));
    }

    @Test
    public void restartsVideoStoppedBeforeAnyFrame() throws Exception
    {
        startDevice("TrackerVector");
        // Uses the TrackerVector driver directly rather than the facade, so connect needs the
        // address, user and empty password.
        TrackerVector vector = new TrackerVector();
        vector.connect("127.0.0.1", "user", "");
        try {
            vector.startVideo(new VideoCfg(10, 640, 480, 0));
            // Stops before any frame is read and starts again; a frame must still arrive after the
            // restart.
            vector.stopVideo();
            vector.startVideo(new VideoCfg(10, 640, 480, 0));
            assertEquals(VideoData.VIDEO_TYPE, vector.readVideoData()[0].getType());
            vector.stopVideo();
        }
        finally {
            // The base class's @After only disconnects trk, so this driver is disconnected here
            // even when an assertion fails.
            vector.disconnect();
        }
    }

    /**
     * Confirms the lock through targetPresent and corrected azimuth and zenith within 1e-9 of the
     * placed target; distance is not compared.
     */
    private void assertLockedOn(double az, double zen) throws TrackerException
    {
        assertTrue(trk.targetPresent());
        Object[] v = trk.readOneTimeData(new DataTag[] {new DataTagDouble("target.corrected.azimuth.value"),
            new DataTagDouble("target.corrected.zenith.value")});
        assertEquals(az, ((Double) v[0]).doubleValue(), 1e-9);
        assertEquals(zen, ((Double) v[1]).doubleValue(), 1e-9);
    }

    @Test
    public void findsTargetWithCameras() throws Exception
    {
        open("TrackerCypher");
        trk.initialize();
        trk.move(0.1, 1.5, 5.0, false);
        // The target sits 0.05 rad off the beam in both angles, so it is not present until a
        // camera search finds it.
        device.scene().place(0.15, 1.55, 5.0);
        assertFalse(trk.targetPresent());
        trk.resetCameras();
        trk.searchUsingCamera();
        assertLockedOn(0.15, 1.55);
        // The target now lies on the beam's angles but nearer; comboSearch with no arguments must
        // still lock onto it.
        device.scene().place(0.1, 1.5, 4.0);
        trk.comboSearch();
        assertLockedOn(0.1, 1.5);
        device.scene().place(0.2, 1.45, 4.0);
        // The given angles are 0.01 off the placed target, yet the lock must land on the target
        // itself.
        trk.comboSearch(0.21, 1.44, 4.0, true);
        assertLockedOn(0.2, 1.45);
        device.scene().place(0.204, 1.453, 4.0);
        // The two-value overload, after the target has moved only a few thousandths of a radian.
        trk.comboSearch(0.01, 0.01, true);
        assertLockedOn(0.204, 1.453);
        // With the scene cleared, a search must throw NoTargetException.
        device.scene().clear();
        try {
            trk.comboSearch(0.1, 1.5, 5.0, true);
            fail("found a target in an empty scene");
        }
        catch (NoTargetException e) {}
    }

    @Test
    public void findsTargetWithVectorCameras() throws Exception
    {
        open("TrackerVector");
        trk.initialize();
        trk.move(0.1, 1.5, 5.0, false);
        device.scene().place(0.15, 1.55, 5.0);
        trk.searchUsingCamera();
        assertLockedOn(0.15, 1.55);
        trk.changeGestureState(true);
        assertTrue(trk.gestureRecognitionOn());
    }

    /**
     * A linear search by name that returns null when no probe has the name, which the removal
     * check relies on.
     */
    private static Probe find(Probe[] probes, String name)
    {
        for (Probe p : probes) if (p.getName().equals(name)) return p;
        return null;
    }

    @Test
    public void addsChangesAndRemovesProbe() throws Exception
    {
        open("TrackerCypher");
        assertTrue(trk.sixDofCapable());
        assertTrue(trk.probeAdapterConnected());
        String adapter = trk.probeAdapter();
        trk.addProbe(new Probe("Stylus", adapter, 0.006, 0.1));
        Probe p = find(trk.availableProbes(), "Stylus");
        p.setName("Stylus 2");
        p.setDiameter(0.008);
        // The probe is fetched again by its new name below, which shows that the rename and the
        // new diameter were stored.
        trk.modifyProbe(p);
        p = find(trk.availableProbes(), "Stylus 2");
        assertEquals(0.008, p.getDiameter(), 0);
        trk.changeProbe(p, true);
        // After changeProbe(p, true) the current probe is p.
        assertEquals("Stylus 2", trk.probe().getName());
        trk.changeProbe(p, false);
        trk.removeProbe(p);
        assertNull(find(trk.availableProbes(), "Stylus 2"));
        // Removing one probe leaves the others, such as Ball 6mm, in the list.
        assertNotNull(find(trk.availableProbes(), "Ball 6mm"));
    }

    /** v turned by roll about x, then pitch about y, then yaw about z. */
    private static double[] rotate(double[] v, double[] q)
    {
        double ca = Math.cos(q[0]), sa = Math.sin(q[0]), cb = Math.cos(q[1]), sb = Math.sin(q[1]);
        double cc = Math.cos(q[2]), sc = Math.sin(q[2]);
        // Roll about x changes only y and z. For example, v = (0, 1, 0) with q = (π/2, 0, 0) gives
        // y = 0, z = 1.
        double y = v[1] * ca - v[2] * sa, z = v[1] * sa + v[2] * ca;
        // Pitch about y mixes x with the rolled z; the new z is formed in the return from the same
        // cb and sb.
        double x = v[0] * cb + z * sb;
        // Yaw about z mixes the pitched x with y; in the example, q[1] = q[2] = 0 leaves (0, 0,
        // 1).
        return new double[] {x * cc - y * sc, x * sc + y * cc, z * cb - v[0] * sb};
    }

    @Test
    public void calibratesProbeTip() throws Exception
    {
        open("TrackerCypher");
        double[] tip = {0.01, -0.02, 0.15}, pivot = {2.0, 1.0, -0.5};
        double[][] q = {{0, 0, 0}, {0.3, 0, 0}, {-0.3, 0.1, 0}, {0, 0.3, 0.2}, {0.1, -0.3, -0.4}, {0.2, 0.2, 0.6}};
        // m holds six rows with one column per pose. Rows 0 to 2 hold a position that lands on the
        // pivot once the rotated tip is added; rows 3 to 5 hold the pose's three angles.
        double[][] m = new double[6][q.length];
        for (int i = 0; i < q.length; i++) {
            double[] t = rotate(tip, q[i]);
            for (int k = 0; k < 3; k++) {
                m[k][i] = pivot[k] - t[k];
                m[k + 3][i] = q[i][k];
            }
        }
        // calibrateProbeTip hands the tip's x, y, z over in the first three fields.
        ProbeCalibrationData cal = trk.calibrateProbeTip(m[0], m[1], m[2], m[3], m[4], m[5]);
        // The calibration must therefore recover the tip, read back in the order errorMPE,
        // errorMean, errorStd.
        assertEquals(tip[0], cal.errorMPE(), 1e-9);
        assertEquals(tip[1], cal.errorMean(), 1e-9);
        assertEquals(tip[2], cal.errorStd(), 1e-9);
        // The compensation parameters carry the same tip; only x and z are compared.
        ProbeCompensationData comp = trk.calcProbeCompensationParameters(m[0], m[1], m[2], m[3], m[4], m[5]);
        assertEquals(tip[0], comp.x(), 1e-9);
        assertEquals(tip[2], comp.z(), 1e-9);
        // The ISO calibration takes positions only, and its errorMPE must equal the tip's length,
        // sqrt(0.0001 + 0.0004 + 0.0225) ≈ 0.1517.
        ProbeCalibrationData iso = trk.calibrateISOProbeTip(m[0], m[1], m[2]);
        assertEquals(Math.sqrt(tip[0] * tip[0] + tip[1] * tip[1] + tip[2] * tip[2]), iso.errorMPE(), 1e-9);
    }
}
