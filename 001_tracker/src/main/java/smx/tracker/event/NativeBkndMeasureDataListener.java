package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX BkndMeasureDataListener interface
public class NativeBkndMeasureDataListener implements BkndMeasureDataListener,
		NativeListener {
	/**
	 * Holds the native peer address, and callbacks arriving before setPeerPtr pass zero.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called to indicate that data has been acquired. The
	 * corresponding BkndMeasureDataEvent can be obtained through this
	 * interface.
	 */
	@Override
	public void dataAvailable(BkndMeasureDataEvent event) {
		// Every acquired background data event is forwarded to the native handler with the current
		// peer pointer.
		nativeEventHandler(event, peerPtr);

	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
