package smx.tracker.event;

import java.util.EventObject;

/**
 * Peer class of the native SMX MeasureDataEvent. It only signals that data has been acquired; the data
 * itself is read through the Tracker.
 */
public class MeasureDataEvent extends EventObject {
	/**
	 * Holds only the source; EventObject throws IllegalArgumentException when it is null.
	 */
	public MeasureDataEvent(Object source) {
		super(source);
	}
}
