package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX VideoDataListener interface
public class NativeVideoDataListener implements VideoDataListener,
		NativeListener {
	/**
	 * Native peer address, and it is zero before setPeerPtr, so early video events carry zero.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called to indicate that data has been acquired. The
	 * corresponding VideoDataEvent can be obtained through this interface.
	 */
	@Override
	public void dataAvailable(VideoDataEvent event) {
		// Each video data event is forwarded to native code with the stored pointer.
		nativeEventHandler(event, peerPtr);

	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
