package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX ApplicationListener interface
public interface ApplicationListener extends EventListener {
	/* This callback is called when the state of an application changes. */
	void stateChanged(ApplicationEvent event);
}
