package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX BusyListener interface
public interface BusyListener extends EventListener {
	/* This callback is called when the busy state changes. */
	void stateChanged(BusyEvent event);
}
