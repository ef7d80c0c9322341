package smx.tracker.event;

import java.util.EventObject;

/**
 * Peer class of the native SMX VideoDataEvent. It only signals that data has been acquired; the data
 * itself is read through the Tracker.
 */
public class VideoDataEvent extends EventObject {
	/**
	 * Frames are fetched with readVideoData, which empties the kept list on each call.
	 */
	public VideoDataEvent(Object source) {
		super(source);
	}
}
