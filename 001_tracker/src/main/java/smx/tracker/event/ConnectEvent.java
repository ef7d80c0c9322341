package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ConnectEvent
public class ConnectEvent extends EventObject {
	private boolean m_connected;

	/**
	 * Sent for both transitions; isConnected gives the state after the change.
	 */
	public ConnectEvent(Object source, boolean connected) {
		super(source);

		m_connected = connected;
	}

	public boolean isConnected() {
		return m_connected;
	}
}
