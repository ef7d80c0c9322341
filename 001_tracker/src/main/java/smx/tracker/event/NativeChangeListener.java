package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ChangeListener interface
public class NativeChangeListener implements ChangeListener,
		NativeListener {
	/**
	 * Zero until setPeerPtr is called, and callbacks before that pass zero along.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called when the value were changed.
	 */
	@Override
	public void changeOccurred(ChangeEvent event) {
		// Delegates the change event to the native handler with the stored pointer.
		nativeEventHandler(event, peerPtr);
	}
	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
