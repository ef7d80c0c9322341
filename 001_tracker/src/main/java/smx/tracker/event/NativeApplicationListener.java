package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ApplicationListener interface
public class NativeApplicationListener implements ApplicationListener,
		NativeListener {
	/**
	 * Not explicitly initialized, so it starts at the Java default of zero like the other peers.
	 */
	private long peerPtr;

	/*
	 * This callback is called when the state of the application changes.
	 */
	@Override
	public void stateChanged(ApplicationEvent event) {
		// Hands the event to native code together with the stored peer pointer.
		nativeEventHandler(event, peerPtr);
	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
