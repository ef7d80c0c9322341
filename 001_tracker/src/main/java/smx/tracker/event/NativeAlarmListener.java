package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX AlarmListener interface
public class NativeAlarmListener implements AlarmListener,
		NativeListener {
	/**
	 * Zero until setPeerPtr is called, and callbacks before that pass zero to the native handler.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called when an alarm occurs
	 */
	@Override
	public void alarmChanged(AlarmEvent event) {
		// Forwards the event with whatever peer pointer is currently stored.
		nativeEventHandler(event, peerPtr);
	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
