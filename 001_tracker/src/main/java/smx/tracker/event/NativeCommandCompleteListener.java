package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX CommandCompleteListener interface
public class NativeCommandCompleteListener implements CommandCompleteListener,
		NativeListener {
	/**
	 * Native peer address, and it stays zero until setPeerPtr assigns it.
	 */
	private long peerPtr=0;

	/*
	 * This callback is called when a command has completed.
	 */
	@Override
	public void commandComplete(CommandCompleteEvent event) {
		// Each completed command is handed to native code along with the current peer pointer.
		nativeEventHandler(event, peerPtr);

	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
