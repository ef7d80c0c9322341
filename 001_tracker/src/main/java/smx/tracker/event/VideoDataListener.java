package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX VideoDataListener interface
public interface VideoDataListener extends EventListener {
	/* This callback is called to indicate that video data has been acquired. */
	void dataAvailable(VideoDataEvent event);
}
