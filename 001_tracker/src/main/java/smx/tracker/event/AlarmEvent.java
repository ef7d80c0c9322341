package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Alarm;

// Peer class of the native SMX AlarmEvent
public class AlarmEvent extends EventObject {
	private Alarm m_alarm;

	/**
	 * The alarm is stored as given; null is not rejected here.
	 */
	public AlarmEvent(Object source, Alarm alarm) {
		super(source);

		m_alarm = alarm;
	}

	public Alarm getAlarm() {
		return m_alarm;
	}
}
