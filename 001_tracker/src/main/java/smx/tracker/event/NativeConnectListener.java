package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ConnectListener interface
public class NativeConnectListener implements ConnectListener,
		NativeListener {
	/**
	 * Native peer address, and it stays zero until setPeerPtr assigns it.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called when the connected state of a sensor or
	 * transmitter changes.
	 */
	@Override
	public void connectionChanged(ConnectEvent event) {
		// Connection changes go straight to native code with the stored peer pointer.
		nativeEventHandler(event, peerPtr);

	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
