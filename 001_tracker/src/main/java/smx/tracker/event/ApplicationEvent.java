package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX ApplicationEvent
public class ApplicationEvent extends EventObject {
	private String m_appName;
	private boolean m_started;

	/**
	 * One class for both transitions: isStarted tells which, getAppName which application.
	 */
	public ApplicationEvent(Object source, String appName, boolean started) {
		super(source);

		m_appName = appName;
		m_started = started;
	}

	public String getAppName() {
		return m_appName;
	}

	/**
	 * True when the application started, false when it was stopped.
	 */
	public boolean isStarted() {
		return m_started;
	}
}
