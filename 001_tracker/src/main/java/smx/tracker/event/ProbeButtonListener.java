package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX ProbeButtonListener interface
public interface ProbeButtonListener extends EventListener {
	/* This callback is called when the status of a probe button changed. */
	void buttonStatusChanged(ProbeButtonEvent event);
}
