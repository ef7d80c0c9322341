package smx.tracker;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ProbeButtonEvent;

/**
 * Class implements alarm listener and filters for only Probe Button related
 * alarms. On receipt of such an alarm it calls invokeListener()
 * 
 */

class ProbeButtonStatusListener implements AlarmListener {
	private ProbeButtonInterface m_buttonIntf;

	ProbeButtonStatusListener(ProbeButtonInterface buttonIntf) {
		this.m_buttonIntf = buttonIntf;
	}

	public void alarmChanged(AlarmEvent e) {
		// Any exception is printed and kept inside alarmChanged, so it never reaches the caller
		// that dispatches alarms.
		try {
			Alarm alarm = e.getAlarm();

			int alarmNumber = alarm.getAlarmNumber();
			boolean state = alarm.getState();
			alarm.getID();
			double timestamp = alarm.getTimeStamp();
			String trackerSpecifics = alarm.getTrackerSpecifics();

			// only handle probe button alarms (21 to 24)
			if ((alarmNumber < AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START) || (alarmNumber > AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END))
				return;

			// Alarms 21 to 24 become button indices 0 to 3, the keys of SixDOFManager.AlarmTags.
			// For example, alarm 23 becomes button 2. State is passed as 1 or 0.
			m_buttonIntf.invokeListener(new ProbeButtonEvent(e.getSource(),
					alarmNumber - AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START, timestamp, (state) ? 1 : 0,
					trackerSpecifics));
		} catch (Exception exc) {
			System.out.println("EXCEPTION: " + exc.getMessage());
			System.out.println(exc);
		}
	}
}
