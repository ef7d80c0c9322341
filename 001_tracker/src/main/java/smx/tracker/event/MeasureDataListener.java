package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX MeasureDataListener interface
public interface MeasureDataListener extends EventListener {
	/* This callback is called to indicate that data has been acquired. */
	void dataAvailable(MeasureDataEvent event);
}
