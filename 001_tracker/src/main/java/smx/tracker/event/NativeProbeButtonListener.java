package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ProbeButtonListener interface
public class NativeProbeButtonListener implements ProbeButtonListener,
		NativeListener {
	/**
	 * Zero until setPeerPtr stores the native peer, and early callbacks pass zero.
	 */
	private long peerPtr=0;

	/* This callback is called when the status of a probe button changed. */
	@Override
	public void buttonStatusChanged(ProbeButtonEvent event) {
		// Button status changes go unchanged to the native handler.
		nativeEventHandler(event, peerPtr);
	}
	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
