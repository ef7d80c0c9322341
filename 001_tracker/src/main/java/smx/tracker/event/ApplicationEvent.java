package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ApplicationEvent
public class ApplicationEvent extends EventObject {
	/**
	 * No getters, as nothing on the Java side reads them.
	 */
	private String m_appName;
	private boolean m_started;

	public ApplicationEvent(Object source, String appName, boolean started) {
		super(source);

		m_appName = appName;
		m_started = started;
	}
}
