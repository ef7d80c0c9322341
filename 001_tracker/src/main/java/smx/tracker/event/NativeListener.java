package smx.tracker.event;

import java.util.EventObject;

// Implemented by the Native*Listener peers, which forward each event to their native object
public interface NativeListener {
	void setPeerPtr(long peerPtr);

	/**
	 * The event goes to the native object named by peerPtr.
	 */
	void nativeEventHandler(EventObject event, long peerPtr);
}
