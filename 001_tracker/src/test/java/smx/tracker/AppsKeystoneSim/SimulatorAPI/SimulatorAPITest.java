package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import static org.junit.Assert.*;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import smx.tracker.AverageFilter;
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasurePointData;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;

/**
 * startApplication("SimulatorAPI") hands the app the simulator's TrackerSimInterface; moving the
 * locked target to another nest with it moves what the tracker measures. Nests and targets are
 * listed in temp.dat order: SMR_A is target 0, Nest_C (x -1.5, y -1.5, z 0.3, empty) is nest 2.
 */
public class SimulatorAPITest
{
    @Test
    public void movingATargetChangesTheNextMeasurement() throws Exception
    {
        Tracker trk = new Tracker("TrackerKeystoneSim");
        trk.setBlocking(true);
        trk.connect("127.0.0.1", "user", "");
        // Non-blocking so initialize returns at once and the test can abort it after 200 ms.
        trk.setBlocking(false);
        trk.initialize();
        Thread.sleep(200);
        trk.abort(); // the simulator's 30 s wait is cut short; it still ends initialized
        trk.setBlocking(true);
        double distA = Math.sqrt(4.25);
        trk.move(0.0, Math.acos(0.5 / distA), distA, false);
        assertTrue(trk.targetPresent());

        JPanel host = new JPanel();
        trk.startApplication("SimulatorAPI", "", null, host, 0);
        assertArrayEquals(new String[] { "SimulatorAPI" }, trk.startedApplications());
        // One-slot array because the Runnable cannot assign a captured local.
        final SimulatorAPI[] app = new SimulatorAPI[1];
        // Swing components are read and changed on the event dispatch thread; invokeAndWait
        // returns only after moveTarget has run.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                app[0] = (SimulatorAPI) host.getComponent(0);
                // Index 0 is SMR_A and index 2 is Nest_C, in temp.dat order.
                app[0].targetBox.setSelectedIndex(0);
                app[0].nestBox.setSelectedIndex(2);
                app[0].moveTarget();
            }
        });

        trk.startMeasurePoint(new MeasureCfg(100, new AverageFilter(), new NullStartTrigger(),
                new IntervalTrigger(0.01)));
        MeasurePointData p = trk.readMeasurePointData();
        trk.stopMeasurePoint();
        // Nest_C at (-1.5, -1.5, 0.3): 2.25 + 2.25 + 0.09 = 4.59, and atan2(-1.5, -1.5) = -3π/4.
        assertEquals(Math.sqrt(4.59), p.distance(), 1e-9);
        assertEquals(-3 * Math.PI / 4, p.azimuth(), 1e-9);
        assertEquals(MeasurePointData.DATA_ACCURATE, p.status());

        trk.stopApplication("SimulatorAPI");
        trk.disconnect();
    }
}
