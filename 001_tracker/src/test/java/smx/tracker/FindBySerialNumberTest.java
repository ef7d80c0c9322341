/*
 * Publishes one tracker through a Discovery instance on loopback multicast groups picked at random
 * and starts a device. It then builds a Tracker from the serial number alone, which must resolve
 * to the TrackerVector type and connect.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import stub.device.Discovery;
import stub.device.DiscoveryTracker;
import stub.device.TrackerDevice;

/** Finds a tracker by its serial number on lo (in groups of this run's own), then identifies and connects to it. */
public class FindBySerialNumberTest
{
    @Test
    public void findsBySerialNumberIdentifiesAndConnects() throws Exception
    {
        int n = new Random().nextInt(1 << 16);
        System.setProperty("smx.discovery.nic", "lo");
        System.setProperty("smx.discovery.oldGroup", "239.255." + (n >> 8) + "." + (n & 255));
        System.setProperty("smx.discovery.newGroup", "239.254." + (n >> 8) + "." + (n & 255));
        Discovery discovery = new Discovery(DiscoveryTracker.old(123456, "127.0.0.1", "255.0.0.0", DiscoveryTracker.NO_WIFI, null));
        TrackerDevice device = new TrackerDevice("TrackerVector");
        // start(0) takes a free port, whose number is passed on through smx.ftp.port.
        System.setProperty("smx.ftp.port", Integer.toString(device.start(0)));
        discovery.start();
        try
        {
            Tracker trk = new Tracker("123456");
            assertEquals("TrackerVector", trk.getTrackerType());
            trk.setBlocking(true);
            trk.connect();
            assertTrue(trk.connected());
            trk.disconnect();
        }
        finally
        {
            // Both are stopped in finally, even when an assertion fails.
            discovery.stop();
            device.stop();
        }
    }
}
