package smx.tracker.event;

import java.util.EventListener;

// Factory background counterpart of BkndMeasureDataListener, sharing its event type
public interface FactoryBkndMeasureDataListener extends EventListener {
	/* This callback is called to indicate that factory background data has been acquired. */
	void dataAvailable(BkndMeasureDataEvent event);
}
