/*
 * Carries one probe button change from its source, storing the button id, time stamp, status and
 * tracker-specific text, of which listeners can read back the id and status.
 */
package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ProbeButtonEvent
public class ProbeButtonEvent extends EventObject {
	private int m_buttonId;
	private double m_timeStamp;
	private int m_status;
	private String m_trackerSpecifics;
	private String m_owner;

	public ProbeButtonEvent(Object source, int buttonId, double timeStamp,
			int status, String trackerSpecifics) {
		// EventObject throws IllegalArgumentException for a null source, so construction fails
		// before any field is set.
		super(source);

		m_buttonId = buttonId;
		m_timeStamp = timeStamp;
		m_status = status;
		m_trackerSpecifics = trackerSpecifics;
	}

	public int getId() {
		return m_buttonId;
	}

	public int getStatus() {
		return m_status;
	}
}
