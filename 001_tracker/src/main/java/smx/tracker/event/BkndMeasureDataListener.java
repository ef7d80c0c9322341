package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX BkndMeasureDataListener interface
public interface BkndMeasureDataListener extends EventListener {
	/* This callback is called to indicate that background data has been acquired. */
	void dataAvailable(BkndMeasureDataEvent event);
}
