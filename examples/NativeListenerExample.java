/*
 * Loads the native host library, registers one native listener per event kind with the simulator,
 * then connects in blocking mode, measures points for half a second and disconnects.
 */
import smx.tracker.IntervalTrigger;
import smx.tracker.MeasureCfg;
import smx.tracker.NullFilter;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.event.NativeBusyListener;
import smx.tracker.event.NativeCommandCompleteListener;
import smx.tracker.event.NativeConnectListener;
import smx.tracker.event.NativeListener;
import smx.tracker.event.NativeMeasureDataListener;

/**
 * Does the native host's part for the Native*Listener classes (see README): loads the host
 * library, registers native listeners with the simulator, connects and measures briefly.
 */
public class NativeListenerExample {
    /**
     * Sets the peer pointer before registration and returns the same listener, so each add call in
     * main can build it inline; the type parameter keeps the listener's own class for the matching
     * add method.
     */
    static <L extends NativeListener> L peer(L listener, long peerPtr) {
        listener.setPeerPtr(peerPtr);
        return listener;
    }

    public static void main(String[] args) throws Exception {
        System.loadLibrary("smxnativehost");
        Tracker trk = new Tracker("TrackerKeystoneSim");
        trk.addConnectListener(peer(new NativeConnectListener(), 0xC001));
        trk.addBusyListener(peer(new NativeBusyListener(), 0xC002));
        trk.addCommandCompleteListener(peer(new NativeCommandCompleteListener(), 0xC003));
        trk.addMeasureDataListener(peer(new NativeMeasureDataListener(), 0xC004));
        trk.setBlocking(true);
        trk.connect("127.0.0.1", "user", "");
        trk.startMeasurePoint(new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.1)));
        // Leaves time for the 0.1 s interval trigger to fire about five times before the
        // measurement is stopped.
        Thread.sleep(500);
        trk.stopMeasurePoint();
        trk.disconnect();
    }
}
