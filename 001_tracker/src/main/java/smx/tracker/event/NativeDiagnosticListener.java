package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX DiagnosticListener interface
public class NativeDiagnosticListener implements DiagnosticListener,
		NativeListener {
	/**
	 * Zero until setPeerPtr is called, and early callbacks pass that zero along.
	 */
	private long peerPtr=0;

	/* This callback is called when a diagnostic event is reported. */
	@Override
	public void diagnosticReported(DiagnosticEvent event) {
		// Diagnostic events are forwarded unchanged to the native handler.
		nativeEventHandler(event, peerPtr);
	}

	@Override
	public void setPeerPtr(long peerPtr) {
		this.peerPtr = peerPtr;
	}

	@Override
	public native void nativeEventHandler(EventObject event, long peerPtr);
}
