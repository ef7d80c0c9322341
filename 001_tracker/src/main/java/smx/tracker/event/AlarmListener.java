package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX AlarmListener interface
public interface AlarmListener extends EventListener {
	/* This callback is called when an alarm occurs. */
	void alarmChanged(AlarmEvent event);
}
