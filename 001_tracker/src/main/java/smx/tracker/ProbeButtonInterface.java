package smx.tracker;

import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;

/**
 * Interface encapsulates ProbeButton interface to be implemented by a
 * trackerManager
 * 
 */
interface ProbeButtonInterface {
	/**
	 * SixDOFManager implements this, and ProbeButtonStatusListener calls invokeListener for each
	 * probe button alarm.
	 */
	public void addListener(ProbeButtonListener l);

	public void removeListener(ProbeButtonListener l);

	public void invokeListener(ProbeButtonEvent e);
}
