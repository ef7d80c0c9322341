package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Status;

// Peer class of the native SMX StatusEvent
public class StatusEvent extends EventObject {
	/**
	 * No getter, as nothing on the Java side reads it.
	 */
	private Status m_status;

	public StatusEvent(Object source, Status status) {
		super(source);

		m_status = status;
	}
}
