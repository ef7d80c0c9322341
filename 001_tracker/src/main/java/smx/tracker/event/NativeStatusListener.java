package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX StatusListener interface
public class NativeStatusListener implements StatusListener,
		NativeListener {
	/**
	 * Native peer address, and it stays zero until setPeerPtr assigns it.
	 */
	private long peerPtr=0;

	// This callback is called when the status of the device changes.
	@Override
	public void statusChanged(StatusEvent event) {
		// Status changes are delegated to native code with the current pointer.
		nativeEventHandler(event, peerPtr);

	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
