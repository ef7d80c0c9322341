package smx.tracker;

import org.junit.After;

import stub.device.TrackerDevice;

/** Starts the stand-in device on a free loopback port and connects to it as a caller does. */
public abstract class DeviceTestBase
{
    protected TrackerDevice device;
    protected Tracker trk;

    protected void startDevice(String kind) throws Exception
    {
        device = new TrackerDevice(kind);
        // Port 0 takes a free port. The driver reads the port from smx.ftp.port, so it must be set
        // before connecting.
        System.setProperty("smx.ftp.port", Integer.toString(device.start(0)));
    }

    /** Finds the device by address, as a caller does, and connects to it. */
    protected void open(String kind) throws Exception
    {
        startDevice(kind);
        // Constructed by address; the kind comes from the device.
        trk = new Tracker("127.0.0.1");
        trk.setBlocking(true);
        trk.connect();
    }

    @After
    public void stop() throws Exception
    {
        try {
            if (trk != null && trk.connected()) trk.disconnect();
        }
        finally {
            // Stops the device even if disconnect throws.
            device.stop();
        }
    }
}
