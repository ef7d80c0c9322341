package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Status;

// Peer class of the native SMX StatusEvent
public class StatusEvent extends EventObject {
	private Status m_status;

	/**
	 * The Status is stored as given; its getters carry code, state and time.
	 */
	public StatusEvent(Object source, Status status) {
		super(source);

		m_status = status;
	}

	public Status getStatus() {
		return m_status;
	}
}
