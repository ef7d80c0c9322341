/*
 * Runs tracker operations one at a time on a single daemon worker. A caller posts an Object[]
 * through SendCommand, with the integer command code in element 0. run() takes it from the command
 * queue, calls the matching TrackerInterface method and posts a one-element reply holding the
 * result, null or the TrackerException raised; ReceiveResponse reads that reply. Around each
 * command run() fires busy and command complete events to the listeners in listenerList, except
 * where the command is flagged async or exclusive access turns busy reporting off. A successful
 * connect creates the measurement, background, factory background, async and video workers, which
 * fire events from their own copies of the listener lists. abort() and shutdown() coordinate with
 * run() through the abortInProgress, commandInProgress and shutdown flags and this object's
 * monitor.
 */
package smx.tracker;

import java.io.IOException;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import smx.tracker.event.AlarmListener;
import smx.tracker.event.ApplicationEvent;
import smx.tracker.event.ApplicationListener;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.CommandCompleteEvent;
import smx.tracker.event.CommandCompleteListener;
import smx.tracker.event.ConnectEvent;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusListener;
import smx.tracker.event.VideoDataListener;
import smx.utility.ThreadComm;

/**
 * A Runnable whose run() is the only consumer of the command queue. The constructor hands the
 * instance to its own Thread, so each instance drives exactly one worker.
 */
class CommandThread implements Runnable {

	/**
	 * High bit marking a command code as interruptible by abort(). Codes are ORed with it, so MOVE
	 * is 5 | 0x10000000 = 0x10000005, and run() tests (cmd & ABORTABLE_FLAG) != 0. request[0] must
	 * carry the flagged value, because the switch cases match that value and not the bare number.
	 */
	public static final int ABORTABLE_FLAG = 0x10000000;

	/**
	 * Command codes placed in request[0]. NULL_COMMAND is not meant to be sent: run() puts it in
	 * place of an abortable command that is taken while an abort is pending, and its case then
	 * raises AbortedException.
	 */
	public static final int NULL_COMMAND = 0;
	public static final int CONNECT = 1;
	public static final int DISCONNECT = 2;
	public static final int INITIALIZE = 3 | ABORTABLE_FLAG;
	public static final int TOGGLE_SIGHT_ORIENTATION = 4 | ABORTABLE_FLAG;
	public static final int MOVE = 5 | ABORTABLE_FLAG;
	public static final int HOME = 6 | ABORTABLE_FLAG;
	public static final int WRITE_ONE_TIME_DATA = 7;
	public static final int READ_ONE_TIME_DATA = 8;
	public static final int GENERAL_COMMAND = 9 | ABORTABLE_FLAG;
	public static final int START_MEASURE = 10;
	public static final int STOP_MEASURE = 11;
	public static final int SEARCH = 12 | ABORTABLE_FLAG;
	public static final int START_BKND_MEASURE = 13;
	public static final int STOP_BKND_MEASURE = 14;
	public static final int START_ASYNC = 15;
	public static final int STOP_ASYNC = 16;
	public static final int MEASURE_LEVEL = 17 | ABORTABLE_FLAG;
	public static final int MEASURE_MATERIAL_TEMPERATURE = 18;
	public static final int CHANGE_MOTOR_STATE = 19;
	public static final int CHANGE_TRACKING_STATE = 20;
	public static final int CHANGE_DISTANCE_MEASURE_MODE = 21;
	public static final int CHANGE_TARGET_TYPE = 22;
	public static final int START_APPLICATION = 23;
	public static final int CHECK_CONNECTED = 24;
	public static final int CHECK_TARGET_PRESENT = 25;
	public static final int CHECK_TARGET_VALID = 26;
	public static final int CHECK_MOTORS_ON = 27;
	public static final int CHECK_TRACKING_ON = 28;
	public static final int CHECK_ADM_CAPABLE = 29;
	public static final int CHECK_INTERFEROMETER_CAPABLE = 30;
	public static final int WRITE_FILE = 31 | ABORTABLE_FLAG;
	public static final int READ_FILE = 32 | ABORTABLE_FLAG;
	public static final int SET_ALARM_CFG = 33;
	public static final int GET_ALARM_CFG = 34;
	public static final int DIAGNOSTIC_HISTORY = 35;
	public static final int ALARM_HISTORY = 36;
	public static final int STATUS_HISTORY = 37;
	public static final int SET_EXCLUSIVE_ACCESS = 38;
	public static final int GET_DISTANCE_MODE = 39;
	public static final int GET_TARGET_TYPE = 40;
	public static final int CHECK_BACKSIGHT_ORIENTATION = 50;
	public static final int CHECK_LEVEL_CAPABLE = 51;
	public static final int CHECK_INITIALIZED = 52;
	public static final int GET_EXT_TEMP_TYPE = 53;
	public static final int SET_EXT_TEMP_TYPE = 54;
	public static final int CHECK_TEMP_CFG = 55;
	public static final int SAMPLE_RATE = 56;
	public static final int CHECK_STANDARD_PRIVILEGE = 57;
	public static final int CHECK_ADMIN_PRIVILEGE = 58;
	public static final int CHECK_FACTORY_PRIVILEGE = 59;
	public static final int MEASURE_EXT_TEMPERATURE_SENSOR = 60;
	public static final int GET_NUM_EXT_TEMP_SENSORS = 61;
	public static final int START_FACTORY_BKND_MEASURE = 62;
	public static final int STOP_FACTORY_BKND_MEASURE = 63;
	public static final int INITIALIZE_SMART = 64 | ABORTABLE_FLAG;
	public static final int FACTORY_CONNECT = 65;
	public static final int FACTORY_DISCONNECT = 66;
	public static final int CHANGE_AIR_TEMP_HARDWARE = 67;
	public static final int CHANGE_AIR_PRES_HARDWARE = 68;
	public static final int CHANGE_HUMIDITY_HARDWARE = 69;
	public static final int CHANGE_AIR_TEMP_MANUAL = 70;
	public static final int CHANGE_AIR_PRES_MANUAL = 71;
	public static final int CHANGE_HUMIDITY_MANUAL = 72;
	public static final int START_VIDEO = 73;
	public static final int STOP_VIDEO = 74;
	public static final int CHANGE_GESTURE_STATE = 75;
	public static final int CHECK_GESTURE_STATE_ON = 76;
	public static final int CHECK_WIRELESS_CAPABLE = 77;
	public static final int CHECK_VIDEO_CAPABLE = 78;
	public static final int CHECK_GESTURES_CAPABLE = 79;
	public static final int SEARCH_USING_CAMERA = 80;
	public static final int CHECK_ANGULAR_ACCURACY_ERROR = 81;
	public static final int GET_APPLICATION_RESULTS = 82;
	public static final int CHECK_ADM_AGAINST_IFM = 83;
	public static final int GET_SERIAL_NUMBER = 84;
	public static final int GET_WEATHER_INFO = 85;
	public static final int CHANGE_LED_STATE = 86;
	public static final int READY_TO_INITIALIZE = 87;
	public static final int RELEASE_LOCK = 88;
	public static final int START_SLEW = 89;
	public static final int STOP_SLEW = 90;
	public static final int GET_STABILITY_WAIT_STATE = 91;
	public static final int HOME_IF_TARGET_PRESENT = 92;
	public static final int RESET_CAMERAS = 93;
	public static final int COMBO_SEARCH = 94;
	public static final int COMBO_SEARCH_INTERNAL = 95;
	public static final int DID_LAST_AAC_SINCE_INIT_PASS = 96;
	public static final int GET_BATTERY_CHARGE_REMAINING = 97;
	public static final int CHANGE_BATTERY_ALARM_CFG = 98;
	public static final int GET_BATTERY_ALARM_CFG = 99;
	public static final int GET_BATTERY_STATE = 100;
	public static final int CHANGE_POWER_BUTTON_STATE = 101;
	public static final int GET_POWER_BUTTON_STATE = 102;
	public static final int REBOOT_TRACKER = 103;
	public static final int GET_FOLLOW_ME_MODE = 104;
	public static final int CHANGE_FOLLOW_ME_MODE = 105;
	public static final int GET_FOLLOW_ME_SEARCH_RADIUS = 106;
	public static final int CHANGE_FOLLOW_ME_SEARCH_RADIUS = 107;
	public static final int CHECK_FOLLOW_ME_CAPABLE = 108;
	public static final int CHECK_SIX_DOF_CAPABLE = 109;
	public static final int GET_AVAILABLE_PROBES = 110;
	public static final int ADD_NEW_PROBE = 111;
	public static final int MODIFY_PROBE = 112;
	public static final int REMOVE_PROBE = 113;
	public static final int GET_ACTIVE_PROBE = 114;
	public static final int CHANGE_ACTIVE_PROBE = 115;
	public static final int GET_ACTIVE_PROBE_ADAPTER = 116;
	public static final int CHECK_PROBE_ADAPTER_CONNECTED = 117;
	public static final int CHECK_SMART_PROBE_CONNECTED = 118;
	public static final int CALC_PROBE_CALIBRATION_PARAMS = 119;
	public static final int UPDATE_PROBE_CALIBRATION = 120;
	public static final int CALC_PROBE_COMPENSATION_PARAMS = 121;
	public static final int CALC_ISO_PROBE_CALIBRATION_PARAMS = 122;
	public static final int CHECK_SIXDOF_ENABLED = 123;
	public static final int CHANGE_SIXDOF_ENABLE_STATE = 124;
	public static final int PROBE_BATTERY_CHARGE_REMAINING = 125;
	public static final int ENABLE_PROBE_BUTTON_EVENTS = 126;
	public static final int REMOVE_ALL_PROBES = 127;
	public static final int REMOVE_ALL_FACTORY_PROBES = 128;
	public static final int UPDATE_PROBE_COMPENSATION = 129;

	/**
	 * Measurement kinds carried in request[1] of the start and stop measure commands. They are
	 * numbered separately from the command codes and validated by convertToMeasureType.
	 */
	public static final int GENERAL_MEASUREMENT = 0;
	public static final int POINT_MEASUREMENT = 1;
	


	/**
	 * Inbound request queue, written by SendCommand and consumed only by run(). While it reports
	 * full, isBusy() returns true.
	 */
	private ThreadComm command = new ThreadComm();
	/**
	 * Outbound reply queue. run() sends one single-element array per command, and SendCommand
	 * flushes the queue before each new request, so an unread old reply is never taken as the
	 * answer to the next command.
	 */
	private ThreadComm response = new ThreadComm();
	private Thread thread;

	/**
	 * Set by shutdown(). run() checks it once per loop pass, and after leaving the loop it
	 * disconnects and closes the response queue.
	 */
	private boolean shutdown = false;
	/**
	 * True from the moment run() takes a request until its reply is queued. isBusy(), abort() and
	 * shutdown() all read it.
	 */
	private boolean commandInProgress = false;
	/**
	 * Set by abort(). It is cleared either by run() after replying, which also calls notify(), or
	 * by abort() itself when its wait cap is reached. While it is set, SendCommand and
	 * ReceiveSpecificResponse refuse callers.
	 */
	private boolean abortInProgress = false;
	/**
	 * Whether the running command carries ABORTABLE_FLAG. abort() calls trackerIntf.abort() only
	 * when it does.
	 */
	private boolean commandInProgressIsAbortable = false;
	
	/**
	 * Driver that every command is forwarded to. It is also given to each worker created on
	 * connect.
	 */
	public TrackerInterface trackerIntf = null;
	/**
	 * Holds command complete, busy, application and connect listeners. It also holds the
	 * diagnostic, status, alarm, change and probe button listeners, and AsyncThread is built on
	 * and updated with this whole list.
	 */
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Measure, background, factory background and video data listeners. The three MeasureThread
	 * workers and VideoThread are built on this list.
	 */
	private EventListenerList dataListenerList = new EventListenerList();

	/**
	 * Code of the last finished command as run() actually dispatched it. After an abort remap this
	 * is NULL_COMMAND; ReceiveSpecificResponse compares against it.
	 */
	private int lastCommandExecuted = NULL_COMMAND;
	
	/**
	 * These workers are assigned only in fireConnect(true) and are null before the first connect,
	 * which is why the InProgress queries test for null.
	 */
	private VideoThread videoMgr = null;
	private MeasureThread measureMgr = null;
	private MeasureThread bkndMeasureMgr = null;
	private MeasureThread factoryBkndMeasureMgr = null;
	private AsyncThread asyncMgr = null;

	/**
	 * True while SET_EXCLUSIVE_ACCESS has been granted. While it is set, run() skips the busy
	 * events around each command; cleanup() resets it on disconnect.
	 */
	private boolean exclusiveAccessState = false;


	/**
	 * Starts the worker at once as a daemon thread, so it does not keep the JVM alive on its own.
	 */
	CommandThread(TrackerInterface trackerIntf) {
		this.trackerIntf = trackerIntf;
		thread = new Thread(this, "Command Thread");
		thread.setDaemon(true);
		thread.start();
	}


	////
	////  Communication Accessors
	//// 


	//  Measure stuff

	public int measureRecordsAvailable() {
		// Delegates to the foreground MeasureThread, which exists only after a connect has
		// succeeded.
		return measureMgr.recordsAvailable();
	}


	/**
	 * Reads buffered general records directly from the foreground worker on the caller's thread,
	 * without going through the command queue or the busy state.
	 */
	public MeasureData[] readMeasureData(int requestedRecords) throws IOException {
		return measureMgr.readData(requestedRecords);
	}


	//  Video stuff

	public int videoRecordsAvailable() {
		// The video readers likewise go straight to the VideoThread created at connect.
		return videoMgr.recordsAvailable();
	}


	public VideoData[] readVideoData() throws IOException {
		return videoMgr.readVideoData();
	}


	/**
	 * Point-record counterpart of readMeasureData, read from the same foreground worker.
	 */
	public MeasurePointData[] readMeasurePointData(int requestedRecords) throws IOException {
		return measureMgr.readPointData(requestedRecords);
	}


	//  Backgroud measure stuff

	public int bkndMeasureRecordsAvailable() {
		// The background and factory background readers mirror the foreground ones, each against
		// its own MeasureThread.
		return bkndMeasureMgr.recordsAvailable();
	}


	public MeasureData[] readBkndMeasureData(int requestedRecords) throws IOException {
		return bkndMeasureMgr.readData(requestedRecords);
	}


	public MeasurePointData[] readBkndMeasurePointData(int requestedRecords) throws IOException {
		return bkndMeasureMgr.readPointData(requestedRecords);
	}

	
	//  Factory measure stuff

	public int factoryBkndMeasureRecordsAvailable() {
		return factoryBkndMeasureMgr.recordsAvailable();
	}


	public MeasureData[] readFactoryBkndMeasureData(int requestedRecords) throws IOException {
		return factoryBkndMeasureMgr.readData(requestedRecords);
	}


	public MeasurePointData[] readFactoryBkndMeasurePointData(int requestedRecords) throws IOException {
		return factoryBkndMeasureMgr.readPointData(requestedRecords);
	}
	


	////
	////  Listener Methods
	//// 

	////  Command Complete related

	public synchronized void addCommandCompleteListener(CommandCompleteListener l) {
		// Every general event kind shares listenerList and is keyed by listener class, so a remove
		// only affects entries registered under the same class.
		listenerList.add(CommandCompleteListener.class, l);
	}


	public synchronized void removeCommandCompleteListener(CommandCompleteListener l) {
		listenerList.remove(CommandCompleteListener.class, l);
	}


	/**
	 * Walks the flat [class, listener, class, listener, ...] array two slots at a time and calls
	 * only entries keyed by CommandCompleteListener. e is null on success. The method holds this
	 * object's monitor, so listeners run on the command thread while SendCommand and abort() wait
	 * for them to return.
	 */
	private synchronized void fireCommandComplete(TrackerException e) {
		CommandCompleteEvent evt = new CommandCompleteEvent(this, e);
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0, n = listeners.length; i < n; i += 2) {
			if(listeners[i] == CommandCompleteListener.class) {
				((CommandCompleteListener) listeners[i+1]).commandComplete(evt);
			} 
		}
	}

	////  Busy related

	public synchronized void addBusyListener(BusyListener l) {
		listenerList.add(BusyListener.class, l);
	}


	public synchronized void removeBusyListener(BusyListener l) {
		listenerList.remove(BusyListener.class, l);
	}


	/**
	 * userVal tells whether a command or exclusive access is active. The two measurement flags are
	 * sampled by the caller from the foreground and background workers at the moment of firing.
	 */
	private synchronized void fireBusy(boolean userVal, boolean measureInProgressVal, boolean bkndMeasureInProgressVal) {
		BusyEvent evt = new BusyEvent(this, userVal, measureInProgressVal, bkndMeasureInProgressVal);
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0, n = listeners.length; i < n; i += 2) {
			if(listeners[i] == BusyListener.class) {
				((BusyListener) listeners[i+1]).stateChanged(evt);
			}
		}
	}

	////  Application related

	public synchronized void addApplicationListener(ApplicationListener l) {
		listenerList.add(ApplicationListener.class, l);
	}


	public synchronized void removeApplicationListener(ApplicationListener l) {
		listenerList.remove(ApplicationListener.class, l);
	}


	/**
	 * started is true when AddApp has placed the app and it has become stable, and false when
	 * stopApplication has removed it.
	 */
	private synchronized void fireApplication(String appName, boolean started) {
		ApplicationEvent evt = new ApplicationEvent(this, appName, started);
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0, n = listeners.length; i < n; i += 2) {
			if(listeners[i] == ApplicationListener.class) {
				((ApplicationListener) listeners[i+1]).stateChanged(evt);
			}
		}
	}

	////  Connect related

	public synchronized void addConnectListener(ConnectListener l) {
		listenerList.add(ConnectListener.class, l);
	}


	public synchronized void removeConnectListener(ConnectListener l) {
		listenerList.remove(ConnectListener.class, l);
	}


	/**
	 * Connect listeners are notified first. On true, fresh workers are then built: factory
	 * background (true, true), background (true, false) and foreground (false, false)
	 * MeasureThreads, AsyncThread on listenerList and VideoThread on dataListenerList. On false,
	 * only the notification happens.
	 */
	private synchronized void fireConnect(boolean connectedVal) {
		ConnectEvent evt = new ConnectEvent(this, connectedVal);
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0, n = listeners.length; i < n; i += 2) {
			if(listeners[i] == ConnectListener.class) {
				((ConnectListener) listeners[i+1]).connectionChanged(evt);
			}
		}
		if(connectedVal) {
			factoryBkndMeasureMgr = new MeasureThread(trackerIntf, true, true, dataListenerList);
			bkndMeasureMgr = new MeasureThread(trackerIntf, true, false, dataListenerList);
			measureMgr = new MeasureThread(trackerIntf, false, false, dataListenerList);
			asyncMgr = new AsyncThread(trackerIntf, listenerList);
			videoMgr = new VideoThread(trackerIntf, dataListenerList);
		}
	}


	////  Data related

	public synchronized void addMeasureDataListener(MeasureDataListener l) {
		//  Freeze the measureMgr so that it will not fire events while we update

		if(measureMgr != null)	measureMgr.freezeEvents();
		// With no worker yet, the listener only goes into dataListenerList and reaches the workers
		// built at the next connect.
		dataListenerList.add(MeasureDataListener.class, l);
		if(measureMgr != null) {
			// updateListeners comes before unfreezeEvents, so the first event after the freeze
			// already uses the new list.
			measureMgr.updateListeners(dataListenerList);
			measureMgr.unfreezeEvents();
		}
	}


	public synchronized void removeMeasureDataListener(MeasureDataListener l) {
		//  Freeze the measureMgr so that it will not fire events while we update

		if(measureMgr != null)	measureMgr.freezeEvents();
		dataListenerList.remove(MeasureDataListener.class, l);
		if(measureMgr != null) {
			measureMgr.updateListeners(dataListenerList);
			measureMgr.unfreezeEvents();
		}
	}


	public synchronized void addBkndMeasureDataListener(BkndMeasureDataListener l) {
		//  Freeze the bkndMeasureMgr so that it will not fire events while we update

		if(bkndMeasureMgr != null)	bkndMeasureMgr.freezeEvents();
		dataListenerList.add(BkndMeasureDataListener.class, l);
		if(bkndMeasureMgr != null) {
			bkndMeasureMgr.updateListeners(dataListenerList);
			bkndMeasureMgr.unfreezeEvents();
		}
	}


	public synchronized void removeBkndMeasureDataListener(BkndMeasureDataListener l) {
		//  Freeze the bkndMeasureMgr so that it will not fire events while we update

		if(bkndMeasureMgr != null)	bkndMeasureMgr.freezeEvents();
		dataListenerList.remove(BkndMeasureDataListener.class, l);
		if(bkndMeasureMgr != null) {
			bkndMeasureMgr.updateListeners(dataListenerList);
			bkndMeasureMgr.unfreezeEvents();
		}
	}
	
	
	public synchronized void addFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		//  Freeze the factoryBkndMeasureMgr so that it will not fire events while we update

		if(factoryBkndMeasureMgr != null)	factoryBkndMeasureMgr.freezeEvents();
		dataListenerList.add(FactoryBkndMeasureDataListener.class, l);
		if(factoryBkndMeasureMgr != null) {
			factoryBkndMeasureMgr.updateListeners(dataListenerList);
			factoryBkndMeasureMgr.unfreezeEvents();
		}
	}


	public synchronized void removeFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		//  Freeze the factoryBkndMeasureMgr so that it will not fire events while we update

		if(factoryBkndMeasureMgr != null)	factoryBkndMeasureMgr.freezeEvents();
		dataListenerList.remove(FactoryBkndMeasureDataListener.class, l);
		if(factoryBkndMeasureMgr != null) {
			factoryBkndMeasureMgr.updateListeners(dataListenerList);
			factoryBkndMeasureMgr.unfreezeEvents();
		}
	}


	/**
	 * The diagnostic, status, alarm, change and probe button listeners all live in listenerList,
	 * so each add or remove pushes the whole general list to AsyncThread.
	 */
	public synchronized void addDiagnosticListener(DiagnosticListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.add(DiagnosticListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void removeDiagnosticListener(DiagnosticListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.remove(DiagnosticListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void addStatusListener(StatusListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.add(StatusListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void removeStatusListener(StatusListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.remove(StatusListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void addAlarmListener(AlarmListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.add(AlarmListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void removeAlarmListener(AlarmListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.remove(AlarmListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void addChangeListener(ChangeListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.add(ChangeListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void removeChangeListener(ChangeListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update

		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.remove(ChangeListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	////
	////  Thread specifics
	//// 

	////  Measurement related

	private int convertToMeasureType(int measureType) {
		// Works as a validator. It returns its argument unchanged for GENERAL_MEASUREMENT (0) or
		// POINT_MEASUREMENT (1) and throws IllegalArgumentException for anything else, such as 2.
		// Inside run() that exception is caught by the generic handler and returned as a
		// TrackerException.
		int type;
		switch (measureType) {
			case GENERAL_MEASUREMENT: type = GENERAL_MEASUREMENT; break;
			case POINT_MEASUREMENT:   type = POINT_MEASUREMENT; break;
			default: throw new IllegalArgumentException();
		}
		return type;
	}


	/**
	 * False before any connect because no worker exists yet; otherwise it is the worker's own busy
	 * state.
	 */
	public boolean measureInProgress() {
		if(measureMgr == null)
			return false;
		else
			return measureMgr.isBusy();
	}

	/**
	 * When the conversion returns, it always returns type, so the comparison only acts as a
	 * validity check: an invalid type throws instead of giving false. The result is true only when
	 * the foreground worker is busy with that same kind; asking for type 1 during a general
	 * measurement gives false.
	 */
	public boolean measureInProgress(int type) {
		if (convertToMeasureType(type) == type)
			if (measureInProgress() && type == measureMgr.type())
				return true;

		return false;
	}


	public boolean bkndMeasureInProgress() {
		if(bkndMeasureMgr == null)
			return false;
		else
			return bkndMeasureMgr.isBusy();
	}


	/**
	 * Same rule as measureInProgress(int), applied to the background worker.
	 */
	public boolean bkndMeasureInProgress(int type) {
		if (convertToMeasureType(type) == type)
			if (bkndMeasureInProgress() && type == bkndMeasureMgr.type())
				return true;

		return false;
	}
	
	
	public boolean factoryBkndMeasureInProgress() {
		if(factoryBkndMeasureMgr == null)
			return false;
		else
			return factoryBkndMeasureMgr.isBusy();
	}


	public boolean factoryBkndMeasureInProgress(int type) {
		if (convertToMeasureType(type) == type)
			if (factoryBkndMeasureInProgress() && type == factoryBkndMeasureMgr.type())
				return true;

		return false;
	}

	
	/**
	 * False before any connect; otherwise the async worker's busy state.
	 */
	public boolean asyncRunning() {
		if(asyncMgr == null)
			return false;
		else
			return asyncMgr.isBusy();
	}


	////  Interface Accepting Commands

	public boolean isBusy() {
		// Busy if run() is executing a command or the command queue reports full, which means a
		// request has been posted but not yet taken. The method is not synchronized, so callers
		// get a snapshot.
		if(!commandInProgress && !command.isFull())
			return false;
		else
			return true;
	}


	/**
	 * Only one request may be outstanding. The method refuses while busy or aborting, then empties
	 * the response queue so that the next reply read belongs to this command. hasPriority selects
	 * the two-argument send, and a send IOException is reported as InterfaceBusyException, so
	 * callers see a single rejection type.
	 */
	private synchronized void SendCommand(Object[] params, boolean hasPriority, int priority)
		throws InterfaceBusyException {
		if(isBusy() || abortInProgress)
			throw new InterfaceBusyException("Command thread is busy");

		// A reply not collected before the next send is discarded here.
		response.flush();
		try {
			if (hasPriority) command.send(params, priority);
			else command.send(params);
		} catch(IOException e) {
			throw new InterfaceBusyException("Queue full");
		}
	}

	/**
	 * The caller's array must hold the code as an Integer in element 0, followed by the arguments
	 * that the matching case in run() casts, for example {Integer.valueOf(MOVE), 1.0, 2.0, 3.0,
	 * Boolean.TRUE}.
	 */
	public void SendCommand(Object[] params) throws InterruptedException,
			InterfaceBusyException {
		SendCommand(params, false, 0);
	}

	public void SendCommand(Object[] params, int priority) throws InterruptedException,
			InterfaceBusyException {
		SendCommand(params, true, priority);
	}


	////  Interface Providing Responses

	public Object[] ReceiveResponse() throws IOException {
		// Returns the array that run() posted: element 0 is the result, null, or the
		// TrackerException for that command.
		return response.receive();
	}


	public Object[] ReceiveResponse(int timeout) throws IOException {
		return response.receive(timeout);
	}


	/**
	 * Collects a reply for a known code without waiting. It returns the reply only when nothing is
	 * running or queued, the last finished command equals commandNum and a reply is still waiting;
	 * otherwise it returns null. A command remapped to NULL_COMMAND by an abort never matches its
	 * original code, so its reply is not returned here.
	 */
	public synchronized Object[] ReceiveSpecificResponse(int commandNum) throws IOException,
			InterfaceBusyException {
		if(isBusy() || abortInProgress)
			throw new InterfaceBusyException("ReceiveSpecificResponse saw busy");

		if ((lastCommandExecuted == commandNum) && (!response.isEmpty()))
			return response.receive();

		return null;
	}


	////// 
	//   Helper routines

	private void startMeasurement(Object[] args, boolean bkndMode, boolean factoryMode) throws TrackerException {
		// Expected layout: args[1] is an Integer kind, args[2] an Integer point count, args[3] a
		// MeasureCfg, and for general measurements args[4] a DataTag[]. A count of zero or less is
		// rejected before anything reaches the tracker.
		int numPts = ((Integer) args[2]).intValue();

		if(numPts <= 0)
			throw new IllegalArgumentException();

		// The tracker is started first and the local worker second, so if the tracker call throws,
		// the worker is never marked busy.
		int measureType = convertToMeasureType( ((Integer)args[1]).intValue() );
		// The worker receives only the kind and the count, for example {POINT_MEASUREMENT, 100}.
		Object[] measureArgs = new Object[2];
		measureArgs[0] = args[1];
		measureArgs[1] = args[2];


		//  Start the interface traffic

		switch (measureType) {
			// Each kind picks one of three tracker calls: factory background, background or
			// foreground. factoryMode is only consulted when bkndMode is set.
			case POINT_MEASUREMENT:
				if(bkndMode)
					if (factoryMode)
						trackerIntf.startFactoryBkndMeasurePoint( (MeasureCfg) args[3]);
					else
						trackerIntf.startBkndMeasurePoint( (MeasureCfg) args[3]);
				else
					trackerIntf.startMeasurePoint( (MeasureCfg) args[3]);
				break;

			case GENERAL_MEASUREMENT:
				if(bkndMode)
					if (factoryMode)
						trackerIntf.startFactoryBkndMeasure( (MeasureCfg) args[3], (DataTag[]) args[4]);
					else
						trackerIntf.startBkndMeasure( (MeasureCfg) args[3], (DataTag[]) args[4]);
				else
					trackerIntf.startMeasure( (MeasureCfg) args[3], (DataTag[]) args[4]);
				break;

			// Not reached, because measureType has already passed convertToMeasureType.
			default:
				break;
		}


		//  Start the interface tracking

		if(bkndMode)
			if (factoryMode)
				factoryBkndMeasureMgr.startMeasurements(measureArgs);
			else
				bkndMeasureMgr.startMeasurements(measureArgs);
		else
			measureMgr.startMeasurements(measureArgs);
	}


	/**
	 * Sends the matching stop to the tracker unconditionally, then checks that the chosen worker
	 * is busy with the same kind. If it is not, the method throws MeasureTypeException after the
	 * tracker stop has already gone out. disconnect() passes the worker's own type(), so the check
	 * matches there.
	 */
	private void stopMeasurement(int measureType, boolean bkndMode, boolean factoryMode) throws TrackerException {

		//  Stop the interface traffic

		switch (measureType) {
			case POINT_MEASUREMENT:
				if(bkndMode)
					if (factoryMode)
						trackerIntf.stopFactoryBkndMeasurePoint();
					else
						trackerIntf.stopBkndMeasurePoint();
				else
					trackerIntf.stopMeasurePoint();
				break;

			case GENERAL_MEASUREMENT:
				if(bkndMode)
					if (factoryMode)
						trackerIntf.stopFactoryBkndMeasure();
					else
						trackerIntf.stopBkndMeasure();
				else
					trackerIntf.stopMeasure();
				break;

			default:
				break;
		}


		//  Stop the interface tracking

		if(bkndMode)
			if (factoryMode) {
				if(factoryBkndMeasureInProgress() && measureType == factoryBkndMeasureMgr.type())
					factoryBkndMeasureMgr.stopMeasurements();
				else
					throw new MeasureTypeException();
			} else {
				if(bkndMeasureInProgress() && measureType == bkndMeasureMgr.type())
					bkndMeasureMgr.stopMeasurements();
				else
					throw new MeasureTypeException();
			}
		else {
			if(measureInProgress() && measureType == measureMgr.type())
				measureMgr.stopMeasurements();
			else
				throw new MeasureTypeException();
		}
	}


	/**
	 * Unpacks args[1] as the kind; an invalid kind throws before any tracker call.
	 */
	private void stopMeasurement(Object[] args, boolean bkndMode, boolean factoryMode) throws TrackerException {
		int measureType = convertToMeasureType( ((Integer)args[1]).intValue() );
		stopMeasurement(measureType, bkndMode, factoryMode);
	}


	/**
	 * A second start is refused with AsyncAlreadyStartedException. The tracker side is started
	 * before the local AsyncThread.
	 */
	private void startAsync() throws TrackerException {
		if(asyncRunning())
			throw new AsyncAlreadyStartedException();

		trackerIntf.startAsync();
		asyncMgr.startAsync();
	}


	/**
	 * A stop with nothing running returns quietly rather than raising an error.
	 */
	private void stopAsync() throws TrackerException {
		if(!asyncRunning())
			return;

		trackerIntf.stopAsync();
		asyncMgr.stopAsync();
	}


	/**
	 * Shuts the async worker down and drops the reference, so asyncRunning() reports false
	 * afterwards.
	 */
	private void killAsyncThread() {
		if(asyncMgr == null)
			return;

		asyncMgr.shutdown();
		asyncMgr = null;
	}


	/**
	 * Shuts the given measurement worker down; a null worker is ignored.
	 */
	private void killMeasureThread(MeasureThread measureThread) {
		if(measureThread == null)
			return;

		measureThread.shutdown();
		measureThread = null;
	}
	
	
	/**
	 * Shuts down the async worker first, then the factory background, background and foreground
	 * measurement workers.
	 */
	private void killAllThreads() {
		killAsyncThread();
		killMeasureThread(factoryBkndMeasureMgr);
		killMeasureThread(bkndMeasureMgr);
		killMeasureThread(measureMgr);
	}


	/**
	 * Called from disconnect() after the tracker link is closed. It also drops exclusive access,
	 * so the next session starts with busy events enabled.
	 */
	private void cleanup() throws TrackerException {
		killAllThreads();
		exclusiveAccessState = false;
	}


	/**
	 * Acts on the link only while connected. It refuses while any application is running, stops
	 * the async, background, factory background and foreground streams in that order, disconnects,
	 * then cleans up. Connect listeners hear false even when the link was already down, unless one
	 * of the earlier steps throws; the shutdown path at the end of run() goes through here too.
	 */
	private void disconnect() throws TrackerException {
		if(trackerIntf.connected()) {
			if(trackerIntf.startedApplications() != null)
				throw new InterfaceBusyException("Applications are still running");
			if(asyncRunning())
				stopAsync();
			if(bkndMeasureInProgress())
				stopMeasurement(bkndMeasureMgr.type(), true, false);
			if(factoryBkndMeasureInProgress())
				stopMeasurement(factoryBkndMeasureMgr.type(), true, true);
			if(measureInProgress())
				stopMeasurement(measureMgr.type(), false, false);
			trackerIntf.disconnect();
		
		cleanup();
		}
		fireConnect(false);
	}

	
	/**
	 * Layout: args[1] is the app name, args[2] the parameter string and args[3] the Tracker. With
	 * seven elements the caller supplies the frame in args[4] (possibly null), the container in
	 * args[5] and an Integer index in args[6]. Otherwise args[4] is a Boolean modal flag, a new
	 * TrackerAppFrame is built, and its app panel is used as the container at index 0.
	 */
	private TrackerApp startApplication(Object[] args) throws TrackerException {

		TrackerAppFrame ap = null;
		int index = 0;
		JFrame appFrame = null;
		JComponent componentToAddTo = null;

		String appName = (String) args[1];
		Tracker trackerObj = (Tracker) args[3];

		//  Caller supplies the frame, the container and the index
		if(7 == args.length) 
		{
			appFrame = (JFrame) args[4];
			//  Bring the supplied frame to the front
			if (null != appFrame)
			{
				appFrame.toFront();
			}
			componentToAddTo = (JComponent) args[5];
			index = ((Integer)args[6]).intValue();
		}
		else
		{
			boolean modalApplication = ((Boolean) args[4]).booleanValue();
			ap = new TrackerAppFrame(appName, trackerObj, modalApplication);
			componentToAddTo = ap.getAppPanel();
			appFrame = ap;

			ap.setResizable(true);
			ap.toFront();
		}

		// The app is started on the tracker with the supplied or created frame. AddApp then places
		// it in the container later, so the reply can arrive before the started event fires.
		TrackerApp tApp = trackerIntf.startApplication(appName, (String) args[2], trackerObj, appFrame);


		//  Add the application to the client GUI

		new AddApp(tApp, componentToAddTo, index, appName, (String) args[2]);

		// The TrackerApp becomes reply[0]. START_APPLICATION is flagged async in run(), so no
		// command complete event follows it.
		return tApp;
	}

	/**
	 * Blocks whichever thread calls it until the app reports stable.
	 */
	void waitUntilApplicationStable(TrackerApp tApp) {
		tApp.waitUntilStable();
	}

	
	/**
	 * These application calls go to trackerIntf from the caller's thread, bypassing the command
	 * queue and the busy state.
	 */
	public String[] availableApplications() throws TrackerException {
		return trackerIntf.availableApplications();
	}


	public String[] startedApplications() throws TrackerException {
		return trackerIntf.startedApplications();
	}
	
	
	public void modifyApplication(String appName, String modifiers) throws TrackerException {
		trackerIntf.modifyApplication( appName, modifiers);
	}
	

	//// 
	////  Runnable Interface
	//// 

	public void run() {
		// Each pass takes one request under the monitor, dispatches it, and posts the reply under
		// the monitor again. Any exception from a case becomes reply[0]: a TrackerException is
		// passed on unchanged, and anything else is wrapped with the command code appended.
		boolean asyncCommand;
		boolean skipBusyEvents;
		Object[] request = null;
		Object[] reply = null;
		TrackerException trackerException;
		int cmd = NULL_COMMAND;

		for(;!shutdown;) {
			// asyncCommand suppresses the command complete event, and skipBusyEvents suppresses
			// both busy events. Both are reset on every pass so one command's choice does not
			// carry over to the next.
			asyncCommand = false;
			skipBusyEvents = false;
			trackerException = null;
			// browse() is called outside the monitor; taking the request and updating the flags
			// below happen as one locked step.
			try {
				//  Receive a request
				command.browse();

				//  Update our state so that we may post an appropriate completion 
				//  event.

				synchronized(this) {
					// note that receive polls on command, meaning that
					// commandInProgress can only be set true while command is showing
					// empty. application can assume that if command is empty and
					// isBusy true, we have committed to servicing it
					request = command.receive();
					cmd = ((Integer)request[0]).intValue();
					// A fresh one-element reply is made for each command; it stays null for
					// commands that return nothing.
					reply = new Object[1];
					reply[0] = null;
	
					// Computed from the code as received, before any abort remap, so abort() knows
					// whether it may interrupt this command.
					commandInProgressIsAbortable = (cmd & ABORTABLE_FLAG) != 0;
					commandInProgress = true;
					// A non-abortable command still runs in full while an abort is pending;
					// abort() only waits for it.
					if (abortInProgress && commandInProgressIsAbortable) {
						// we have to respond to the command that is showing, but we
						// will not attempt to actually perform it. the command could
						// have been any command before abort() was called
						cmd = NULL_COMMAND;
					}
					// neither SET_EXCLUSIVE_ACCESS nor commands run under
					// exclusive access report busy state changes
					skipBusyEvents = (cmd == SET_EXCLUSIVE_ACCESS) || exclusiveAccessState;
					// This busy=true event fires while the monitor is held, before the command
					// starts, and carries the worker states as they are now.
					if (!skipBusyEvents)
						fireBusy(true, measureInProgress(), bkndMeasureInProgress() );
				}

				//  Process the request

				switch(cmd) {
					// Reached through the abort remap, which yields AbortedException, or through a
					// request whose code is 0, which yields a generic error.
					case NULL_COMMAND:
						if (abortInProgress)
							throw new AbortedException();
						throw new TrackerException("Thread received unexpected command");

					// request[1..3] must be Strings. On success fireConnect(true) builds the
					// worker threads.
					case CONNECT:
						trackerIntf.connect( (String) request[1], 
										 (String) request[2],
										 (String) request[3]);
						fireConnect(true);
						break;

					case DISCONNECT:
						disconnect();
						break;

					case INITIALIZE:
						trackerIntf.initialize( ((Boolean)request[1]).booleanValue() );
						break;

					case INITIALIZE_SMART:
						trackerIntf.initializeSmart( ((Boolean)request[1]).booleanValue() );
						break;

					// Flagged async; request[1] is a Boolean and the Boolean answer goes into the
					// reply.
					case READY_TO_INITIALIZE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.readyToInitialize( ((Boolean)request[1]).booleanValue() ));
						break;
						
					case TOGGLE_SIGHT_ORIENTATION:
						trackerIntf.toggleSightOrientation();
						break;

					// A six-element request passes an extra Boolean to the five-argument move.
					// Otherwise request[1..3] are Doubles and request[4] is a Boolean.
					case MOVE:
						if(6 == request.length)
							trackerIntf.move( ((Double) request[1]).doubleValue(),
												  ((Double) request[2]).doubleValue(),
												  ((Double) request[3]).doubleValue(),
												  ((Boolean) request[4]).booleanValue(),
												  ((Boolean) request[5]).booleanValue());
						else
							trackerIntf.move( ((Double) request[1]).doubleValue(),
											  ((Double) request[2]).doubleValue(),
										 	  ((Double) request[3]).doubleValue(),
									  	  ((Boolean) request[4]).booleanValue());
						break;

					case HOME:
						trackerIntf.home( ((Boolean)request[1]).booleanValue() );
						break;

					// Unlike HOME, this takes two Boolean flags and returns a Boolean in reply[0].
					case HOME_IF_TARGET_PRESENT:
						reply[0] = new Boolean(trackerIntf.home( ((Boolean)request[1]).booleanValue(), ((Boolean)request[2]).booleanValue() ));
						break;
						
					case WRITE_ONE_TIME_DATA:
						trackerIntf.writeOneTimeData( (DataTag[]) request[1],
													(Object[])  request[2] );
						break;

					// request[1] is the DataTag[] to read, and the returned object becomes the
					// reply.
					case READ_ONE_TIME_DATA:
						reply[0] = trackerIntf.readOneTimeData( (DataTag[]) request[1]);
						break;

					// Sends a raw command string, with the Integer in request[2] as the second
					// argument.
					case GENERAL_COMMAND:
						trackerIntf.trackerCommand( (String) request[1],
														((Integer) request[2]).intValue());
						break;

					// The three start/stop pairs share the helpers and differ only in the bknd and
					// factory flags.
					case START_MEASURE:
						startMeasurement(request, false, false);
						break;

					case STOP_MEASURE:
						stopMeasurement(request, false, false);
						break;

					case START_BKND_MEASURE:
						startMeasurement(request, true, false);
						break;

					case STOP_BKND_MEASURE:
						stopMeasurement(request, true, false);
						break;

					case START_FACTORY_BKND_MEASURE:
						startMeasurement(request, true, true);
						break;

					case STOP_FACTORY_BKND_MEASURE:
						stopMeasurement(request, true, true);
						break;
						
					// START_ASYNC and STOP_ASYNC are flagged async, so they fire busy events but
					// no command complete event.
					case START_ASYNC:
						asyncCommand = true;
						startAsync();
						break;

					case STOP_ASYNC:
						asyncCommand = true;
						stopAsync();
						break;

					// Dispatches on length. Four elements give Double, Double, Integer. Three
					// elements give a Double plus either a Double or an Integer, told apart by
					// instanceof on request[2]. Any other length uses request[1] alone. For
					// example, {SEARCH, 0.5, 3} autoboxes 3 to Integer and calls search(0.5, 3).
					case SEARCH:
						if(4 == request.length)
							trackerIntf.search( ((Double)  request[1]).doubleValue(),
											((Double)  request[2]).doubleValue(),
											((Integer) request[3]).intValue() );
						else if(3 == request.length)
							if(request[2] instanceof Double) {
								trackerIntf.search( ((Double) request[1]).doubleValue(),
												((Double) request[2]).doubleValue() );
							} else {
								trackerIntf.search( ((Double)  request[1]).doubleValue(),
												((Integer) request[2]).intValue() );
						} else
							trackerIntf.search( ((Double) request[1]).doubleValue() );
						break;

					case MEASURE_LEVEL:
						reply[0] = trackerIntf.measureLevel();
						break;

					case SEARCH_USING_CAMERA:
						trackerIntf.searchUsingCamera();
						break;

					case MEASURE_MATERIAL_TEMPERATURE:
						reply[0] = trackerIntf.measureMaterialTemperature();
						break;

					case MEASURE_EXT_TEMPERATURE_SENSOR:
						// request[1] is the sensor index; the double result is boxed for the
						// reply.
						reply[0] = new Double(trackerIntf.measureExternalTempSensor(((Integer) request[1]).intValue()));
						break;

					case GET_NUM_EXT_TEMP_SENSORS:
						asyncCommand = true;
						reply[0] = new Integer(trackerIntf.numExternalTempSensors());
						break;

					// State changes like this one are flagged async, so only busy events surround
					// them.
					case CHANGE_MOTOR_STATE:
						asyncCommand = true;
						trackerIntf.changeMotorState( ((Boolean) request[1]).booleanValue() );
						break;

					case CHANGE_TRACKING_STATE:
						asyncCommand = true;
						trackerIntf.changeTrackingState( ((Boolean) request[1]).booleanValue() );
						break;
						
					case CHANGE_GESTURE_STATE:
						asyncCommand = true;
						trackerIntf.changeGestureState( ((Boolean) request[1]).booleanValue() );
						break;
						
					case CHANGE_DISTANCE_MEASURE_MODE:
						asyncCommand = true;
						trackerIntf.changeDistanceMeasureMode(
									 	 (DistanceMode) request[1] );
						break;

					case CHANGE_TARGET_TYPE:
						asyncCommand = true;
						trackerIntf.changeTargetType( (TargetType) request[1] );
						break;

					// request[1] is an Integer index and request[2] the AlarmType.
					case SET_ALARM_CFG:
						asyncCommand = true;
						trackerIntf.changeAlarmCfg( ((Integer)request[1]).intValue(),
							 (AlarmType)request[2]);
						break;

					// The hardware variants take no arguments; the manual variants below take a
					// Double from request[1].
					case CHANGE_AIR_TEMP_HARDWARE:
						trackerIntf.changeAirTemperatureToHardware();
						break;

					case CHANGE_AIR_PRES_HARDWARE:
						trackerIntf.changeAirPressureToHardware();
						break;

					case CHANGE_HUMIDITY_HARDWARE:
						trackerIntf.changeHumidityToHardware();
						break;

					case CHANGE_AIR_TEMP_MANUAL:
						trackerIntf.changeAirTemperatureToManual( ((Double) request[1]).doubleValue() );
						break;

					case CHANGE_AIR_PRES_MANUAL:
						trackerIntf.changeAirPressureToManual( ((Double) request[1]).doubleValue() );
						break;

					case CHANGE_HUMIDITY_MANUAL:
						trackerIntf.changeHumidityToManual( ((Double) request[1]).doubleValue() );
						break;

					// request[1] is an Integer index and request[2] the ExtTempType.
					case SET_EXT_TEMP_TYPE:
						asyncCommand = true;
						trackerIntf.changeExternalTempType( ((Integer)request[1]).intValue(),
							 	 ((ExtTempType)request[2]) );
						break;

					case GET_ALARM_CFG:
						asyncCommand = true;
						reply[0] = trackerIntf.alarmCfg( ((Integer)request[1]).intValue() );
						break;

					case GET_EXT_TEMP_TYPE:
						asyncCommand = true;
						reply[0] = trackerIntf.externalTempType( ((Integer)request[1]).intValue() );
						break;

					// The history queries are not flagged async, so each is followed by a command
					// complete event.
					case DIAGNOSTIC_HISTORY:
						reply[0] = trackerIntf.diagnosticHistory();
						break;

					case ALARM_HISTORY:
						reply[0] = trackerIntf.alarmHistory();
						break;

					case STATUS_HISTORY:
						reply[0] = trackerIntf.statusHistory();
						break;

						case GET_DISTANCE_MODE:
						asyncCommand = true;
						reply[0] = trackerIntf.distanceMeasureMode();
						break;

					case GET_TARGET_TYPE:
						asyncCommand = true;
						reply[0] = trackerIntf.targetType();
						break;

					// Unlike CONNECT, this does not call fireConnect, so no worker threads are
					// built and connect listeners are not told.
					case FACTORY_CONNECT:
						trackerIntf.factoryConnect( (String) request[1], (String) request[2], (String) request[3]);
						break;

					// An extra element is passed as a String to the one-argument overload.
					case FACTORY_DISCONNECT:
						if(request.length > 1)
							factoryDisconnect((String) request[1]);
						else
							factoryDisconnect();
						break;

					case START_APPLICATION:
						asyncCommand = true;
						reply[0] = startApplication(request);
						break;

					// request[1] is the VideoCfg and request[2] an Object[] handed to the video
					// worker.
					case START_VIDEO:
						startVideo(request);
						break;

					case STOP_VIDEO:
						stopVideo();
						break;
						
					// The CHECK_ queries below are all flagged async and box their boolean answer
					// into reply[0].
					case CHECK_CONNECTED:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.connected());
						break;

					case CHECK_TARGET_PRESENT:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.targetPresent());
						break;

					// request[1] must be a SimplePointPairData, and the result object is returned
					// as is.
					case CHECK_ANGULAR_ACCURACY_ERROR:
						asyncCommand = true;
						reply[0] = trackerIntf.checkAngularAccuracyError((SimplePointPairData)request[1]);
						break;

					case CHECK_ADM_AGAINST_IFM:
						asyncCommand = true;
						reply[0] = trackerIntf.checkADMAgainstIFM((SimplePointPairData)request[1]);
						break;

					case CHECK_TARGET_VALID:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.targetLocationValid());
						break;

					case CHECK_MOTORS_ON:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.motorsOn());
						break;

					case CHECK_TRACKING_ON:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.trackingOn());
						break;

					case CHECK_GESTURE_STATE_ON:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.gestureRecognitionOn());
						break;

					case CHECK_ADM_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.admCapable());
						break;

					case CHECK_WIRELESS_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.wirelessCapable());
						break;
						
					case CHECK_VIDEO_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.videoCapable());
						break;

					case CHECK_GESTURES_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.gesturesCapable());
						break;
						
					case CHECK_INTERFEROMETER_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.interferometerCapable());
						break;

					case CHECK_BACKSIGHT_ORIENTATION:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.backsightOrientation());
						break;

					case CHECK_LEVEL_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.levelCapable());
						break;

					// request[1] is a Boolean forwarded to initialized().
					case CHECK_INITIALIZED:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.initialized( ((Boolean)request[1]).booleanValue() ));
						break;

					case CHECK_TEMP_CFG:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.externalTempTypeChangeable());
						break;

					case CHECK_STANDARD_PRIVILEGE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.standardPrivilege());
						break;

					case CHECK_ADMIN_PRIVILEGE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.adminPrivilege());
						break;

					case CHECK_FACTORY_PRIVILEGE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.factoryPrivilege());
						break;
						
					case SAMPLE_RATE:
						asyncCommand = true;
						reply[0] = new Integer(trackerIntf.sampleRate());
						break;

					// request[2] is passed as the first argument and request[1] as the second;
					// READ_FILE uses the same order. Both are abortable, and readFileAbort and
					// writeFileAbort reach the tracker directly while one runs.
					case WRITE_FILE:
						trackerIntf.writeFile( (String) request[2], (String) request[1]);
						break;

					case READ_FILE:
						trackerIntf.readFile( (String) request[2], (String) request[1] );
						break;

					// Fires its own busy event only when the state actually changes, with userVal
					// equal to the new state: granting sends busy true and revoking sends busy
					// false. skipBusyEvents is set for this command, so no busy pair surrounds it.
					case SET_EXCLUSIVE_ACCESS:
						asyncCommand = true;
						boolean exclusive = ((Boolean)request[1]).booleanValue();
						if (exclusiveAccessState != exclusive) {
							exclusiveAccessState = exclusive;
							fireBusy(exclusive, measureInProgress(), bkndMeasureInProgress() );
						}
						break;
						
					case GET_APPLICATION_RESULTS:
						asyncCommand = true;
						reply[0] = trackerIntf.applicationResults((String)request[1]);
						break;

					case GET_SERIAL_NUMBER:
						asyncCommand = true;
						reply[0] = trackerIntf.getSerialNumber();
						break;

					case GET_WEATHER_INFO:
						asyncCommand = true;
						reply[0] = trackerIntf.getWeatherInfo();
						break;

					// request[1] and request[2] are Integers passed through unchanged.
					case CHANGE_LED_STATE:
						int LEDtype = ((Integer) request[1]).intValue();
						int LEDstate = ((Integer) request[2]).intValue();

						trackerIntf.changeLedState(LEDtype, LEDstate);
						break;
						
					case RELEASE_LOCK:
						trackerIntf.releaseLock();
						break;
						
					// Four elements pass three Doubles; any other length passes two.
					case START_SLEW:
						if(4 == request.length)
							trackerIntf.startSlew( ((Double) request[1]).doubleValue(),
										   ((Double) request[2]).doubleValue(),
										   ((Double) request[3]).doubleValue());
						else
							trackerIntf.startSlew( ((Double) request[1]).doubleValue(),
											((Double) request[2]).doubleValue());
						break;
						
					case STOP_SLEW:
						trackerIntf.stopSlew();
						break;
						
					// Not flagged async, so a command complete event follows.
					case GET_STABILITY_WAIT_STATE:	
						reply[0] = new Integer(trackerIntf.smartWarmupWaitState());
						break;
						
					case RESET_CAMERAS:
						trackerIntf.resetCameras();
						break;			

					// The boxed Double and Boolean objects are passed without unwrapping, so a
					// null element reaches comboSearch instead of failing in this method.
					case COMBO_SEARCH:
						trackerIntf.comboSearch(  (Double) request[1],
											(Double) request[2],
											(Double) request[3],
											(Double) request[4],
											(Double) request[5],
											(Boolean) request[6] );
						break;

					case COMBO_SEARCH_INTERNAL:
						trackerIntf.comboSearchInternal(  (Double) request[1],
													(Double) request[2],
													(Double) request[3] );
						break;

					case DID_LAST_AAC_SINCE_INIT_PASS:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.didAACPassSinceInitialization());
						break;

					// request[1] is an Integer selector forwarded as is; the int result is boxed.
					case GET_BATTERY_CHARGE_REMAINING:
						asyncCommand = true;
						reply[0] = new Integer(trackerIntf.batteryChargeRemaining( ((Integer)request[1]).intValue() ));
						break;
					
					case GET_BATTERY_STATE:
						asyncCommand = true;
						reply[0] = new Integer(trackerIntf.batteryState( ((Integer)request[1]).intValue() ));
						break;
					
					case CHANGE_POWER_BUTTON_STATE:
						asyncCommand = true;
						trackerIntf.changePowerButtonState( ((Boolean)request[1]).booleanValue() );
						break;
					
					case GET_POWER_BUTTON_STATE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.powerButtonState());
						break;
					
					// Flagged async, so no command complete event is fired for a reboot.
					case REBOOT_TRACKER:
						asyncCommand = true;
						trackerIntf.reboot();
						break;
						
					case GET_FOLLOW_ME_MODE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.isFollowMeOn());
						break;	
							
					case CHANGE_FOLLOW_ME_MODE:
						asyncCommand = true;
						trackerIntf.changeFollowMeState( ((Boolean)request[1]).booleanValue() );
						break;	
						
					case GET_FOLLOW_ME_SEARCH_RADIUS:
						asyncCommand = true;
						reply[0] = new Double(trackerIntf.getFollowMeSearchRadius());
						break;	
							
					case CHANGE_FOLLOW_ME_SEARCH_RADIUS:
						asyncCommand = true;
						trackerIntf.changeFollowMeSearchRadius( ((Double) request[1]).doubleValue() );
						break;	
							
					case CHECK_FOLLOW_ME_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.isFollowMeCapable());
						break;		
						
					case CHECK_SIX_DOF_CAPABLE:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.sixDofCapable());
						break;		
						
					// The probe management commands from here on are all flagged async.
					case GET_AVAILABLE_PROBES:
						asyncCommand = true;
						reply[0] = trackerIntf.availableProbes();
						break;		
						
					case ADD_NEW_PROBE:
						asyncCommand = true;
						trackerIntf.addProbe((Probe) request[1]);
						break;		
						
					case MODIFY_PROBE:
						asyncCommand = true;
						trackerIntf.modifyProbe((Probe) request[1]);
						break;		
						
					case REMOVE_PROBE:
						asyncCommand = true;
						trackerIntf.removeProbe((Probe) request[1]);
						break;		
						
					case GET_ACTIVE_PROBE:
						asyncCommand = true;
						reply[0] = trackerIntf.probe();
						break;		
						
					// request[2] is passed as a Boolean object, not unwrapped.
					case CHANGE_ACTIVE_PROBE:
						asyncCommand = true;
						trackerIntf.changeProbe((Probe) request[1], (Boolean) request[2]);
						break;	
						
					case GET_ACTIVE_PROBE_ADAPTER:
						asyncCommand = true;
						reply[0] = trackerIntf.probeAdapter();
						break;		
						
					case CHECK_PROBE_ADAPTER_CONNECTED:
						asyncCommand = true;
						reply[0] = new Boolean(trackerIntf.probeAdapterConnected());
						break;	
						
					// The six double[] arrays in request[1..6] are passed in order; the ISO
					// variant below takes three.
					case CALC_PROBE_CALIBRATION_PARAMS:
						asyncCommand = true;
						reply[0] = trackerIntf.calibrateProbeTip( (double[])request[1], (double[])request[2], (double[])request[3], (double[])request[4], (double[])request[5], (double[])request[6]);
						break;	
						
					case CALC_PROBE_COMPENSATION_PARAMS:
						asyncCommand = true;
						reply[0] = trackerIntf.calcProbeCompensationParameters( (double[])request[1], (double[])request[2], (double[])request[3], (double[])request[4], (double[])request[5], (double[])request[6]);
						break;	
						
					case CALC_ISO_PROBE_CALIBRATION_PARAMS:
						asyncCommand = true;
						reply[0] = trackerIntf.calibrateISOProbeTip( (double[])request[1], (double[])request[2], (double[])request[3]);
						break;	
						
					// Both update commands call updateProbeCompensationParameters: this one with a
					// ProbeCompensationData, the next with three Doubles from request[2..4].
					case UPDATE_PROBE_CALIBRATION:
						asyncCommand = true;
						trackerIntf.updateProbeCompensationParameters((Probe) request[1], (ProbeCompensationData) request[2]);
						break;
						
					case UPDATE_PROBE_COMPENSATION:
						asyncCommand = true;
						trackerIntf.updateProbeCompensationParameters((Probe) request[1], ((Double)request[2]).doubleValue(), ((Double)request[3]).doubleValue(), ((Double)request[4]).doubleValue());
						break;
						
					case CHECK_SIXDOF_ENABLED:
						asyncCommand = true;
						reply[0] = trackerIntf.sixDofEnabled();
						break;	
						
					case CHANGE_SIXDOF_ENABLE_STATE:
						asyncCommand = true;
						trackerIntf.changeSixDofEnableState((Boolean) request[1]);
						break;
						
					case PROBE_BATTERY_CHARGE_REMAINING:
						asyncCommand = true;
						reply[0] = trackerIntf.probeBatteryChargeRemaining();
						break;
					
					case ENABLE_PROBE_BUTTON_EVENTS:
						asyncCommand = true;
						//  Alarms 21..24 report the probe adapter user buttons 1..4
						for(int i=AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START;i<=AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END;i++)
						{
							// Sends one configure_alarm command for each index from
							// PROBE_BUTTON_ALARM_INDEX_START to PROBE_BUTTON_ALARM_INDEX_END
							// inclusive, each with 18000 as the second argument. The button number
							// is the index minus START plus one, so when i equals START the text
							// reads "configure_alarm <START> enable
							// sixdof.probe_adapter.user_button.1.value change".
							String probeButtonAlarmCmd_EnableFill = "configure_alarm " + i + " enable " + "sixdof.probe_adapter.user_button.";
							String probeButtonAlarmCmd_EnableNumber = (i-AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START+1) + ".value change";
							String probeButtonAlarmCmd = probeButtonAlarmCmd_EnableFill + probeButtonAlarmCmd_EnableNumber;
							
							trackerIntf.trackerCommand(probeButtonAlarmCmd, 18000);
						}
						break;
						
					case REMOVE_ALL_PROBES:
						asyncCommand = true;
						trackerIntf.removeAllProbes();
						break;
					
					case REMOVE_ALL_FACTORY_PROBES:
						asyncCommand = true;
						trackerIntf.removeAllFactoryProbes();
						break;
						
					// Any code without a case lands here, for example a bare 5 sent instead of
					// MOVE (0x10000005), and is reported as an error.
					default:
						throw new TrackerException("Thread received unexpected command");
				}
			} catch(TrackerException te) {
				// A TrackerException from a case, including AbortedException, goes back unchanged
				// in reply[0].
				trackerException = te;
				reply[0] = trackerException;
			} catch(Exception e) {
				// Other exceptions, such as a ClassCastException from a badly built request,
				// become a TrackerException whose message ends with the code; for MOVE that is ":
				// 268435461" (0x10000005).
				trackerException = new TrackerException(e.toString() + ": " + cmd);
				reply[0] = trackerException;
			}


			//  Send a completion response

			try {
				// commandInProgress is cleared before the reply and the events, so a listener that
				// sends the next command from the complete event is accepted: the monitor is
				// reentrant and isBusy() already reads false. abort() can only observe these steps
				// after its wait() has released the monitor.
				synchronized(this) {
					//  A sequence of events is performed here
					
					lastCommandExecuted = cmd;
					//  (1) Mark command as finished
					commandInProgress = false;

					//  (2) Alert the abort() method of completion
					if (abortInProgress) {
						// Cleared here and followed by notify(), so a waiting abort() returns
						// early instead of running to its loop cap.
						abortInProgress = false;
						notify();
					}

					//  (3) Place a response on the interface
					response.send(reply);

					//  (4) Send a command complete event
					if(!asyncCommand)
						fireCommandComplete(trackerException);

					//  (5) Alert the interface that we may not be busy
					if (!skipBusyEvents)
						fireBusy(false, measureInProgress(), bkndMeasureInProgress() );
				}
			} catch(IOException e) {
			}
		}

		// After the loop ends, the link is closed and connect listeners are told false. A failure
		// there is ignored, so the response queue is still closed.
		try {
			disconnect();
		} catch(TrackerException e) {
		}

		response.close();
	}

	/**
	 * Sets the flag that run() checks and closes the command queue. If a command is still running,
	 * it waits one second and interrupts the thread if the command is still in progress. It does
	 * not join the thread, so run() may still be finishing its disconnect after this returns.
	 */
	public void shutdown() {
		shutdown = true;
		command.close();
		if (commandInProgress) try{Thread.sleep(1000);}catch(InterruptedException e){}
		if (commandInProgress) thread.interrupt();
	}


	/**
	 * Synchronized, so it first waits for any listener callback or SendCommand holding the
	 * monitor. It returns at once if an abort is already pending or nothing is running or queued.
	 * Otherwise it sets abortInProgress, which makes run() answer a queued abortable command with
	 * AbortedException instead of running it.
	 */
	public void abort() {
		synchronized (this) {
			if (abortInProgress || !isBusy()) return;
			abortInProgress = true;
			int loopCount = 0;
			// Loops at most 50 times with wait(100), about five seconds in all. wait() releases
			// the monitor so that run() can enter its completion block and notify.
			// trackerIntf.abort() is repeated on each pass while an abortable command is
			// executing; for a non-abortable one the loop only waits for it to finish.
			do {
				loopCount++;
				try {
					if (commandInProgress && commandInProgressIsAbortable) {
						trackerIntf.abort();
						// normally, the corresponding aborted command will ring
						// notify() and end the wait early, otherwise we use a
						// timeout to recheck commandInProgress
						wait(100);
					}
					else {
						wait(100);
					}
				} catch(InterruptedException e){}
			} while (abortInProgress && loopCount < 50);

			// we may end the wait by hitting the loop count cap rather than
			// by the command responding
			if (abortInProgress)
				abortInProgress = false;
		}
	}


	/**
	 * Goes to the tracker directly from the caller's thread, because SendCommand refuses new
	 * requests while READ_FILE occupies the command thread; writeFileAbort works the same way.
	 */
	public void readFileAbort() {
		trackerIntf.readFileAbort();
	}


	public void writeFileAbort() {
		trackerIntf.writeFileAbort();
	}

	private void factoryDisconnect() throws TrackerException {
		trackerIntf.factoryDisconnect();
	}
	
	/**
	 * Defaults modalApplication to true.
	 */
	public void stopApplication(String appName) throws TrackerException {
		stopApplication(appName, true);
	}

	/**
	 * Runs on the caller's thread, outside the queue. GUI removal and the stopped event happen
	 * only when the tracker returns the app; a null return means nothing is removed or announced.
	 */
	public void stopApplication(String appName, boolean modalApplication) throws TrackerException {
		TrackerApp tApp = trackerIntf.stopApplication(appName, modalApplication);
		if (null != tApp) {
			new RemoveApp(tApp);
			fireApplication(appName, false);
		}
	}

	/**
	 * The tracker is started first, then the local worker with the Object[] from args[2], so a
	 * tracker failure leaves the worker idle.
	 */
	private void startVideo(Object[] args) throws TrackerException {
		trackerIntf.startVideo((VideoCfg)args[1]);
		Object[] data = (Object[])args[2];
		videoMgr.startVideo(data);
	}


	/**
	 * Reverse order of startVideo: the local worker stops before the tracker stream does.
	 */
	private void stopVideo() throws TrackerException {
		videoMgr.stopVideo();
		trackerIntf.stopVideo();
	}


	public synchronized void addVideoDataListener(VideoDataListener l) {
		//  Freeze the videoMgr so that it will not fire events while we update

		if(videoMgr != null)	videoMgr.freezeEvents();
		// With no video worker yet, the listener waits in dataListenerList until the VideoThread
		// built at the next connect.
		dataListenerList.add(VideoDataListener.class, l);
		if(videoMgr != null) {
			videoMgr.updateListeners(dataListenerList);
			videoMgr.unfreezeEvents();
		}
	}


	public synchronized void removeVideoDataListener(VideoDataListener l) {
		//  Freeze the videoMgr so that it will not fire events while we update

		if(videoMgr != null)	videoMgr.freezeEvents();
		dataListenerList.remove(VideoDataListener.class, l);
		if(videoMgr != null) {
			videoMgr.updateListeners(dataListenerList);
			videoMgr.unfreezeEvents();
		}
	}


	/**
	 * False before any connect; otherwise the video worker's busy state.
	 */
	public boolean videoInProgress() {
		if(videoMgr == null)
			return false;
		else
			return videoMgr.isBusy();
	}

	/**
	 * Overload used when FACTORY_DISCONNECT carries an id string.
	 */
	private void factoryDisconnect(String dongleId) throws TrackerException {
		trackerIntf.factoryDisconnect(dongleId);
	}
	
	
	public synchronized void addProbeButtonListener(ProbeButtonListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update
	
		if(asyncMgr != null)	asyncMgr.freezeEvents();
		// Kept in listenerList like the other listeners that AsyncThread fires.
		listenerList.add(ProbeButtonListener.class, l);
		if(asyncMgr != null)
		{
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}


	public synchronized void removeProbeButtonListener(ProbeButtonListener l) {
		//  Freeze the asyncMgr so that it will not fire events while we update
	
		if(asyncMgr != null)	asyncMgr.freezeEvents();
		listenerList.remove(ProbeButtonListener.class, l);
		if(asyncMgr != null) {
			asyncMgr.updateListeners(listenerList);
			asyncMgr.unfreezeEvents();
		}
	}
	
	////// 
	//   Inner classes

	//  Adds an application to a GUI container on the event dispatch
	//  thread, or on a worker thread when the parameters contain "no_ui".
	//  Removal goes through RemoveApp so that the two do not race.
	private class AddApp implements Runnable {

		/**
		 * The app and its target container and position; index comes from the caller or is 0 for a
		 * created frame.
		 */
		private TrackerApp app;
		private JComponent component;
		private int index;
		/**
		 * The name is kept for the started event; the parameters only choose the thread.
		 */
		private String appName;
		private String appParameters;
		/**
		 * Used only in the no_ui case, and made a daemon so it does not keep the JVM alive.
		 */
		private Thread noUIThread;

		AddApp(TrackerApp app, JComponent component, int index, String appName, String appParameters) {
			this.app = app;
			this.component = component;
			this.index = index;
			this.appName = appName;
			this.appParameters = appParameters;
			// Case-insensitive substring test, so "NO_UI" or "x no_ui y" both select the worker
			// thread. Locale.ENGLISH keeps the lowercasing independent of the default locale.
			if (-1 == this.appParameters.toLowerCase(Locale.ENGLISH).indexOf("no_ui"))
				SwingUtilities.invokeLater(this);
			else
			{
				noUIThread = new Thread(this, "No UI Worker Thread");
				noUIThread.setDaemon(true);
				noUIThread.start();
			}
		}

		/**
		 * Adds the app at the stored index and repaints, then blocks until the app is stable, so
		 * listeners hear started only after it has settled. Without no_ui this runs on the event
		 * dispatch thread.
		 */
		public void run() {
			component.add(app, index);
            component.repaint();
			app.waitUntilStable();
			fireApplication(appName, true);
		}
	}


	//  Removes an application from its container on the event dispatch thread
	private class RemoveApp implements Runnable {

		private TrackerApp app;

		/**
		 * Queues the removal on the event dispatch thread as soon as it is constructed; the caller
		 * does not wait for it.
		 */
		RemoveApp(TrackerApp app) {
			this.app = app;
			SwingUtilities.invokeLater(this);
		}

		/**
		 * Looks up the container at removal time through getParent(), so it covers both
		 * caller-supplied and created frames; the parent is cast to JComponent.
		 */
		public void run() {
			JComponent component = (JComponent) app.getParent();
			component.remove(app);
			component.repaint();
		}
	}

}
