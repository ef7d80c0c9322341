package smx.tracker.event;

import java.util.EventObject;

/**
 * Peer class of the native SMX BkndMeasureDataEvent. It only signals that data has been acquired; the data
 * itself is read through the Tracker.
 */
public class BkndMeasureDataEvent extends EventObject {
	/**
	 * EventObject throws IllegalArgumentException for a null source; there is nothing else to set.
	 */
	public BkndMeasureDataEvent(Object source) {
		super(source);
	}
}
