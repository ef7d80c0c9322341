package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX ConnectListener interface
public interface ConnectListener extends EventListener {
	/* This callback is called when the connected state changes. */
	void connectionChanged(ConnectEvent event);
}
