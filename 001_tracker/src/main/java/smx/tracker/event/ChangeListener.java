package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX ChangeListener interface
public interface ChangeListener extends EventListener {
	/* This callback is called when a value was changed. */
	void changeOccurred(ChangeEvent event);
}
