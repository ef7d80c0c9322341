package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX CommandCompleteListener interface
public interface CommandCompleteListener extends EventListener {
	/* This callback is called when a command has completed. */
	void commandComplete(CommandCompleteEvent event);
}
