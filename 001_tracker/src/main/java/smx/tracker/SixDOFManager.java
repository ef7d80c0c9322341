/*
 * Fans probe button alarms out to registered ProbeButtonListeners. The first
 * addSixDOFButtonListener call runs connect, which registers a ProbeButtonStatusListener with the
 * command thread and sends one configure_alarm command per probe button alarm index. That status
 * listener filters incoming alarms and calls back into invokeListener, which notifies every
 * listener.
 */
package smx.tracker;

import java.util.EventListener;
import java.util.Hashtable;

import smx.tracker.event.EventListenerList;
import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;

/**
 * Implements the (SixDof) Probe specific interface methods
 * 
 */

class SixDOFManager implements ProbeButtonInterface {
	private TrackerInterface m_trackerIntf;

	private CommandThread m_trackerMgr;

	private ProbeButtonStatusListener m_buttonAlarmListener;

	private boolean m_connected = false;

	private EventListenerList m_buttonListeners;

	/**
	 * Keys are offsets from PROBE_BUTTON_ALARM_INDEX_START, not alarm numbers.
	 */
	public static Hashtable<Integer, String> AlarmTags = new Hashtable<Integer, String>();
	static {
		AlarmTags.put(0, "sixdof.probe_adapter.user_button.1.value");
		AlarmTags.put(1, "sixdof.probe_adapter.user_button.2.value");
		AlarmTags.put(2, "sixdof.probe_adapter.user_button.3.value");
		AlarmTags.put(3, "sixdof.probe_adapter.user_button.4.value");
	}

	public SixDOFManager(CommandThread trkMgr, TrackerInterface trackerIntf) {
		m_trackerIntf = trackerIntf;
		m_trackerMgr = trkMgr;
		m_buttonListeners = new EventListenerList();
		// Passing this routes filtered button alarms back into invokeListener.
		m_buttonAlarmListener = new ProbeButtonStatusListener(this);
	}

	private void connect() throws TrackerException {
		// connects asynchronously to probe button alarms at default location in
		// server

		m_trackerMgr.addAlarmListener(m_buttonAlarmListener);

		boolean on = false;

		for (int i = AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START; i <= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END; i++) {
			String cmd = "configure_alarm ";
			// For index START the command is "configure_alarm START enable
			// sixdof.probe_adapter.user_button.1.value high 0".
			cmd = cmd + String.valueOf(i) + " enable "
					+ AlarmTags.get(new Integer(i - AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START)) + " high "
					+ (on ? 1 : 0);
			// A TrackerException here leaves m_connected false, so the next add call runs connect
			// again.
			m_trackerIntf.trackerCommand(cmd, 18000);
		}

		m_connected = true;
	}

	boolean isSixDOFCapable() throws TrackerException {
		return m_trackerIntf.sixDofCapable();
	}

	void addSixDOFButtonListener(ProbeButtonListener l) throws TrackerException {
		// Connection happens once; later adds only register.
		if (!m_connected)
			connect();
		addListener(l);
	}

	public void addListener(ProbeButtonListener l) {
		m_buttonListeners.add(ProbeButtonListener.class, l);
	}

	void removeSixDOFButtonListener(ProbeButtonListener l)
			throws TrackerException {
		// Does not clear m_connected or reconfigure alarms.
		removeListener(l);
	}

	public void removeListener(ProbeButtonListener l) {
		m_buttonListeners.remove(ProbeButtonListener.class, l);
	}

	public void invokeListener(ProbeButtonEvent e) {
		// Iterates the array returned here, not the live list.
		EventListener[] listeners = m_buttonListeners
				.getListeners(ProbeButtonListener.class);

		for (int i = 0; i < listeners.length; i++)
			((ProbeButtonListener) listeners[i]).buttonStatusChanged(e);
	}

}
