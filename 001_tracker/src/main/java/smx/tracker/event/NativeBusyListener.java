package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX BusyListener interface
public class NativeBusyListener implements BusyListener,
		NativeListener {
	/**
	 * Zero until setPeerPtr stores the native peer, and that zero is passed on to native code.
	 */
	private long peerPtr=0;

	/*
	 * 
	 * This callback is called when the busy state changes.
	 */
	@Override
	public void stateChanged(BusyEvent event) {
		// Forwards each busy state change unchanged to native code.
		nativeEventHandler(event, peerPtr);

	}
	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
