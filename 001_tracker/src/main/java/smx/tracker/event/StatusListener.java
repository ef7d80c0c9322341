package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX StatusListener interface
public interface StatusListener extends EventListener {
	/* This callback is called when the status of the device changes. */
	void statusChanged(StatusEvent event);
}
