package smx.tracker.event;

// Peer class of the native SMX ProbeButtonStatus
public class ProbeButtonStatus {
	/**
	 * Button status values returned by ProbeButtonEvent.getStatus.
	 */
	static public final int OFF = 0;
	static public final int ON = 1;
}
