package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX BusyEvent
public class BusyEvent extends EventObject {
	/**
	 * No getters, as nothing on the Java side reads them.
	 */
	private boolean m_busy;
	private boolean m_measureInProgress;
	private boolean m_bkndMeasureInProgress;

	public BusyEvent(Object source, boolean busy, boolean measureInProgress,
			boolean bkndMeasureInProgress) {
		super(source);

		m_busy = busy;
		m_measureInProgress = measureInProgress;
		m_bkndMeasureInProgress = bkndMeasureInProgress;
	}
}
