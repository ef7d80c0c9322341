/*
 * Immutable record of one probe button alarm change, holding its alarm number, on/off state, time
 * stamp, ID and tracker-specific text as an asynchronous message.
 */
package smx.tracker;

/**
 * Class encapsulates sixDOF Button change
 * 
 */

public class ProbeButtonChange extends AsyncMsg {
	private int alarmNumber;
	private double timeStamp;
	private boolean state;
	private String trackerSpecifics;
	private int id;

	/**
	 * Arguments arrive as alarm number, state, time stamp, ID, then tracker text, not in field
	 * order.
	 */
	public ProbeButtonChange(int alarmNumber, boolean state, double timeStamp,
			int id, String trackerSpecifics) {
		this.alarmNumber = alarmNumber;
		this.timeStamp = timeStamp;
		this.state = state;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
	}

	public int getAlarmNumber() {
		return alarmNumber;
	}

	public double getTimeStamp() {
		return timeStamp;
	}

	public boolean getState() {
		return state;
	}

	public int getID() {
		return id;
	}

	public String getTrackerSpecifics() {
		return trackerSpecifics;
	}
}
