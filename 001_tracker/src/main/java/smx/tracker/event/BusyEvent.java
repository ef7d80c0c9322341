/*
 * Carries the tracker's busy state as three flags fixed at construction: busy, foreground
 * measurement running and background measurement running.
 */
package smx.tracker.event;

import java.util.EventObject;

// Peer class of the native SMX BusyEvent
public class BusyEvent extends EventObject {
	private boolean m_busy;
	private boolean m_measureInProgress;
	private boolean m_bkndMeasureInProgress;

	/**
	 * The flags are stored as given; the constructor does not tie busy to the other two.
	 */
	public BusyEvent(Object source, boolean busy, boolean measureInProgress,
			boolean bkndMeasureInProgress) {
		super(source);

		m_busy = busy;
		m_measureInProgress = measureInProgress;
		m_bkndMeasureInProgress = bkndMeasureInProgress;
	}

	public boolean isBusy() {
		return m_busy;
	}

	public boolean isMeasureInProgress() {
		return m_measureInProgress;
	}

	public boolean isBkndMeasureInProgress() {
		return m_bkndMeasureInProgress;
	}
}
