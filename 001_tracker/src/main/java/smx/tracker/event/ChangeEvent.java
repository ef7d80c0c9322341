package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Change;

// Peer class of the native SMX ChangeEvent
public class ChangeEvent extends EventObject {
	private Change m_change;

	/**
	 * EventObject rejects a null source; a null change is stored as is.
	 */
	public ChangeEvent(Object source, Change change) {
		super(source);

		m_change = change;
	}

	public Change getChange() {
		return m_change;
	}
}
