package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.TrackerException;

// Peer class of the native SMX CommandCompleteEvent
public class CommandCompleteEvent extends EventObject {
	/**
	 * Null when the command succeeded.
	 */
	private TrackerException m_exception;

	/**
	 * Pass null for success; listeners test getException() for null rather than a separate flag.
	 */
	public CommandCompleteEvent(Object source, TrackerException exception) {
		super(source);

		m_exception = exception;
	}

	/**
	 * The exception the command ended with, null when it succeeded.
	 */
	public TrackerException getException() {
		return m_exception;
	}
}
