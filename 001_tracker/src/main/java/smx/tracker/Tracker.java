/*
 * Tracker is the front object of the tracker driver. Nearly every public method packs an Object[]
 * whose element 0 is a CommandThread code and whose later elements are the arguments, then passes
 * it to doThreadTransaction. That method allows one transaction at a time and, while a thread
 * holds exclusive access, only that thread may send. The blocking flags decide whether a command
 * waits for its reply; a reply that was not waited for is fetched later by a readBuffered method,
 * and measurement records come from buffers kept by the command thread. The string constructor
 * loads a TrackerInterface class by name, or else treats the text as a serial number or IP
 * address: it finds the tracker with multicast queries on the local IPv4 interfaces and tells its
 * kind by which data tag it can read over an Ftp connection. The class also starts, waits for and
 * aborts no-UI calibration runs through the stored application object, and fits a sphere to
 * measured points to compute a hidden point.
 */
package smx.tracker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.JComponent;
import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ApplicationListener;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.CommandCompleteListener;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusListener;
import smx.tracker.event.VideoDataListener;

/**
 * Methods that touch exclusiveThread or threadTransactionInProgress synchronize on this object,
 * and setExclusiveAccess waits on the same monitor. Listener registration, abort and the
 * capability getters bypass that state and go straight to the command thread or the interface
 * object.
 */
public class Tracker
{
	/**
	 * NO_UI Self Compensation CompIt Parameters 
	 */
	private final String NO_UI_SELF_COMP_COMPIT_PARAMS = "-a SELF_COMP_NO_UI -fselfcomp= , continue_on";
	/**
	 * Application started for a no-UI compensation run. 
	 */
	private TrackerApp trackerApp;
	/**
	 * Start time, in seconds, of the no-UI application; an abort waits until
	 * the application has run for 10 seconds. 
	 */
	private long startingTimeForNoUIComp = 0;

	/**
	 * NO_UI Quick Compensation CompIt Parameters 
	 */
	private final String NO_UI_QUICK_COMP_COMPIT_PARAMS = "-a QUICK_COMP_NO_UI -fquickcomp= , continue_on";
	/**
	 * NO_UI Automatic Angles Calibration OR Automatic Angles Compensation CompIt Parameters 
	 */
	private final String NO_UI_AAC_COMPIT_PARAMS = "-a AAC_NO_UI -faac= , continue_on";
	
	/**
	 * Number of iterations for repeatability
	 */
	private final int MAX_NUMBER_OF_REPEATABILITY_CHECKS_FOR_AAC = 10;
	/**
	 * Maximum repeatability tolerance
	 */
	private final double MAX_REPEATABILITY_TOLERANCE_FOR_AAC = 0.000005;
	
	/**
	 * This will hold the command line parameters used for ZERO UI CompIt application.
	 */
	private String noUIAppParams = null;
	
	/**
	 * Command thread that runs every command array. It also holds the measurement, video and reply
	 * buffers that the read methods draw from, and it is shut down in finalize.
	 */
	private CommandThread trackerMgr;
	/**
	 * Tracker-specific implementation. The capability getters query it directly without a command
	 * round trip, and instanceof tests on it decide which no-UI runs and which getJarFile branch
	 * are allowed.
	 */
	private TrackerInterface trackerIntf;

	private EventListenerList exclusiveListenerList = new EventListenerList();

	/**
	 * Both constructors come through here, so the command thread always wraps the same interface
	 * object that the direct capability calls use.
	 */
	private void init(TrackerInterface trackerIntf)
	{
		this.trackerIntf = trackerIntf;
		trackerMgr = new CommandThread(this.trackerIntf);
	}
	
	public Tracker(TrackerInterface trackerIntf) throws TrackerException
	{
		init(trackerIntf);
	}

	/**
	 * Takes either a class name in smx.tracker, e.g. "TrackerVector", or a serial number or IP
	 * address. When no class of that name loads, the text goes to getTrackerIPAndType, which finds
	 * the tracker on the network and returns its class name and address. The address is kept so
	 * that connect() can use it without a second search.
	 */
	public Tracker(String trackerType) throws TrackerException
	{
		if(null != trackerType)
		{
			trackerType = trackerType.trim();
			this.trackerType=trackerType;
		}
		String className = "smx.tracker."+ trackerType;
		Class cl = null;
		try {
			cl = Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// check if serial number or IP Address was supplied instead.
			String[] trackerInfo = getTrackerIPAndType(trackerType, true);
			// getTrackerIPAndType either returns a filled pair or throws, so the message below is
			// a fallback for a null result only.
			if(null == trackerInfo)
				throw new TrackerException("Failed to identify tracker type for \""
						+ trackerType +"\".");
			// Element 0 is a bare class name such as TrackerKeystone, which is why the package
			// prefix is added again when loading.
			className = trackerInfo[0];
			this.trackerType=trackerInfo[0].trim();
			/* save the IP address at which the tracker is found so that when we
			 * connect later it connects to the right IP instead of trying
			 * to find the tracker all over again.
			 */
			ipAddressToUse = trackerInfo[1];
			// A type name found by tag probing that has no class in smx.tracker ends here as
			// ClassLoadException.
			try {
				cl = Class.forName("smx.tracker."+className);
			} catch (ClassNotFoundException e2) {
				throw new ClassLoadException();
			}
		}

		try
		{
			// newInstance needs an accessible no-argument constructor. Only the two reflection
			// exceptions become ClassLoadException; a class that does not implement
			// TrackerInterface fails the cast with ClassCastException instead.
			init((TrackerInterface)cl.newInstance());
		}
		catch (IllegalAccessException e)
		{
			throw new ClassLoadException();
		}
		catch (InstantiationException e)
		{
			throw new ClassLoadException();
		}
	}

	/**
	 * Stops the command thread when the object is collected. This is the only call to shutdown in
	 * this class.
	 */
	protected void finalize()
	{
		trackerMgr.shutdown();
	}

	/**
	 * threadTransactionInProgress and exclusiveThread are changed only under this object's
	 * monitor. Together they state the rule for the command channel: one transaction at a time,
	 * and while exclusiveThread is set, only that thread may start one.
	 */
	private boolean threadTransactionInProgress = false;
	private Thread exclusiveThread = null;
	/**
	 * blockingFlag decides, for most commands, whether doThreadTransaction waits for the reply. It
	 * also decides whether foreground record reads wait or fail when too few records are buffered.
	 * The two flags below play the same read role for background and factory background records.
	 */
	private boolean blockingFlag = false;
	private boolean bkndMeasureBlockingFlag = false;
	private boolean factoryBkndMeasureBlockingFlag = false;
	/**
	 * Event rates are copied into the start-measure command, so a change takes effect only at the
	 * next start. The setters keep each rate at 1 or more.
	 */
	private int measureEventRate = 1;
	private int bkndMeasureEventRate = 1;
	private int factoryBkndMeasureEventRate = 1;
	/**
	 * Set only by the string constructor, to the trimmed class name suffix; a Tracker built from
	 * an interface object reports an empty type.
	 */
	private String trackerType = "";
	/**
	 * IP address found while identifying the tracker in the constructor.
	 */
	private String ipAddressToUse = null;

	/**
	 * Busy when a transaction runs, when the command thread reports busy, or when another thread
	 * holds exclusive access. A null thread, as passed by busy(), never equals exclusiveThread, so
	 * any holder counts as another thread.
	 */
	private boolean localBusy(Thread thread)
	{
		if((threadTransactionInProgress) || trackerMgr.isBusy() ||
		(exclusiveThread != null && thread != exclusiveThread))
		{
			return true;
		}
		return false;
	}

	/**
	 * Refused while anything is busy or a foreground measurement runs, because the reads of that
	 * measurement depend on this flag.
	 */
	public synchronized void setBlocking(boolean b) throws TrackerException
	{
		if(localBusy(Thread.currentThread()) || trackerMgr.measureInProgress())
			throw new InterfaceBusyException("Transaction or measurement in progress");
		blockingFlag = b;
	}

	public boolean getBlocking()
	{
		return blockingFlag;
	}

	/**
	 * Changes what readBkndMeasurePointData and readBkndMeasureData do when fewer records are
	 * buffered than asked for. It is refused while a background measurement runs or the channel is
	 * busy.
	 */
	public void setBkndMeasureBlocking(boolean b) throws TrackerException
	{
		synchronized(this)
		{
			if(localBusy(Thread.currentThread()) || trackerMgr.bkndMeasureInProgress())
				throw new InterfaceBusyException("Background measurement in progress");
		}
		bkndMeasureBlockingFlag = b;
	}

	public boolean getBkndMeasureBlocking()
	{
		return bkndMeasureBlockingFlag;
	}
	
	/**
	 * Same rule as setBkndMeasureBlocking, for the factory background reads.
	 */
	public void setFactoryBkndMeasureBlocking(boolean b) throws TrackerException
	{
		synchronized(this)
		{
			if(localBusy(Thread.currentThread()) || trackerMgr.factoryBkndMeasureInProgress())
				throw new InterfaceBusyException("Factory background measurement in progress");
		}
		factoryBkndMeasureBlockingFlag = b;
	}

	public boolean getFactoryBkndMeasureBlocking()
	{
		return factoryBkndMeasureBlockingFlag;
	}

	/**
	 * A rate of zero or less is rejected before any busy check, so IllegalArgumentException takes
	 * precedence over InterfaceBusyException.
	 */
	public void setMeasureEventRate(int n) throws TrackerException
	{
		if(n <= 0)
			throw new IllegalArgumentException();
		synchronized(this)
		{
			if(localBusy(Thread.currentThread()) || trackerMgr.measureInProgress())
				throw new InterfaceBusyException("Measurement in progress");
		}
		measureEventRate = n;
	}

	public int getMeasureEventRate()
	{
		return measureEventRate;
	}

	/**
	 * Sent with the next startBkndMeasurePoint or startBkndMeasure; it cannot change while a
	 * background measurement runs.
	 */
	public void setBkndMeasureEventRate(int n) throws TrackerException
	{
		if(n <= 0)
			throw new IllegalArgumentException();
		synchronized(this)
		{
			if(localBusy(Thread.currentThread()) || trackerMgr.bkndMeasureInProgress())
				throw new InterfaceBusyException("Background measurement in progress");
		}
		bkndMeasureEventRate = n;
	}
	
	public int getBkndMeasureEventRate()
	{
		return bkndMeasureEventRate;
	}

	/**
	 * Sent with the next factory background start; same positive-value and busy rules as the other
	 * rates.
	 */
	public void setFactoryBkndMeasureEventRate(int n) throws TrackerException
	{
		if(n <= 0)
			throw new IllegalArgumentException();
		synchronized(this)
		{
			if(localBusy(Thread.currentThread()) || trackerMgr.factoryBkndMeasureInProgress())
				throw new InterfaceBusyException("Factory background measurement in progress");
		}
		factoryBkndMeasureEventRate = n;
	}
	
	public int getFactoryBkndMeasureEventRate()
	{
		return factoryBkndMeasureEventRate;
	}

	
	/**
	 * For this fixed string, createVersionInformation yields major 5, minor 1, release 3, fourth
	 * field 1 and build type vRelease.
	 */
	public VersionInfo version()
	{
		String ver = "Driver_v5.1.3.1";
		return createVersionInformation(ver);
	}	

	private VersionInfo createVersionInformation(String ver)
	{
		String s;
		int major = 0;
		int minor = 0;
		int release = 0;
		int beta = 0;
		String buildType = "";
		try
		{
			/* 
			 * build type can have underscore in the name - so get just the version string
			 * from the end of the input.
			 */
			if(ver.indexOf('_') != -1)
				ver = ver.substring(ver.lastIndexOf('_')+1);
			
			s = ver.toLowerCase(Locale.ENGLISH);
			// The build type comes only from the first character: x, a or b select their names,
			// and anything else, a digit included, gives vRelease.
			switch(s.charAt(0))
			{
			case 'x':
				buildType = "xDevelopment";
				break;
			case 'a':
				buildType = "Alpha";
				break;
			case 'b':
				buildType = "Beta";
				break;
			default:
				buildType = "vRelease";
				break;
			}
			/* strip of first letter if present. */
			try
			{
				// The parse is only a test. A non-digit first character is dropped, so "v5.1" and
				// "5.1" yield the same numbers.
				Integer.parseInt(s.substring(0, 1));
			}
			catch(NumberFormatException e)
			{
				s = s.substring(1);
			}

			// Dots separate the fields. Extra fields after the fourth are ignored, and a
			// non-numeric major, minor or release field ends parsing through the outer catch.
			StringTokenizer st = new StringTokenizer(s, ".");
			if(st.hasMoreTokens())
				major = Integer.parseInt(st.nextToken());
			if(st.hasMoreTokens())
				minor = Integer.parseInt(st.nextToken());
			if(st.hasMoreTokens())
				release = Integer.parseInt(st.nextToken());
			if(st.hasMoreTokens())
			{
				// A non-numeric fourth field, e.g. "5.2.0.rc", sets the beta number to 9999
				// instead of failing.
				String t = st.nextToken();
				try
				{
					beta = Integer.parseInt(t);
				}
				catch(Exception e2)
				{
					beta = 9999;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Any other failure, such as charAt(0) on an empty string, is swallowed by the catch
		// above. The fields parsed up to that point are returned and the rest stay 0; the build
		// type is empty if the failure came before the switch.
		return new VersionInfo(major, minor, release, beta, buildType);
	}
	
	/**
	 * Claims the channel under the monitor, sends the command, optionally waits for the reply, and
	 * always releases the channel. With waitForResponse false the result is null and the caller
	 * never sees an error raised later on the command thread.
	 */
	private Object[] doThreadTransaction(Object[] command, boolean waitForResponse) throws TrackerException
	{
		Object[] ret = null;
		
		synchronized(this)
		{
			// The exclusive-access rule is enforced here as well, because every command funnels
			// through this method whichever public entry point was used.
			if(threadTransactionInProgress ||
			(exclusiveThread != null && Thread.currentThread() != exclusiveThread))
				throw new InterfaceBusyException("Transaction is progress or exclusive access");
			threadTransactionInProgress = true;
		}
		try
		{
			// The reply's element 0 is either the result or a TrackerException raised on the
			// command thread, which is rethrown to this caller.
			trackerMgr.SendCommand(command);
			if(waitForResponse)
			{
				ret = trackerMgr.ReceiveResponse();
				if(ret[0] instanceof TrackerException)
					throw (TrackerException)ret[0];
			}
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception doing thread transaction");
		}
		catch(InterruptedException e2)
		{
			throw new TrackerException("Interrupted exception doing thread transaction");
		}
		finally
		{
			// Cleared on every path, exceptions included. notifyAll wakes setExclusiveAccess,
			// which waits on this monitor for the flag to drop.
			synchronized(this)
			{
				threadTransactionInProgress = false;
				notifyAll();
			}
		}

		// Null when the call did not wait. Callers then return null, return 0 or throw
		// NoDataAvailableException, and the readBuffered methods fetch the reply by command code
		// through ReceiveSpecificResponse.
		return ret;
	}
	
	/**
	 * Waits with wait(), releasing the monitor, until no transaction runs, ignoring interrupts. It
	 * then claims access for the calling thread. A thread that already holds access is refused
	 * too, since exclusiveThread is then non-null.
	 */
	public synchronized void setExclusiveAccess() throws TrackerException
	{
		while(threadTransactionInProgress)
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		if(exclusiveThread != null || trackerMgr.isBusy())
			throw new InterfaceBusyException("Other thread has exclusive access or command thread busy");
		
		// Set before the notify command is sent, so doThreadTransaction's own exclusive check lets
		// this same thread through.
		exclusiveThread = Thread.currentThread();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.SET_EXCLUSIVE_ACCESS);
		command[1] = new Boolean(true);
		doThreadTransaction(command, true);
	}

	/**
	 * Allowed when nobody holds access or the caller does. exclusiveThread is cleared first, so
	 * the notify command passes the check in doThreadTransaction.
	 */
	public synchronized void clearExclusiveAccess() throws TrackerException
	{
		if(exclusiveThread != null && Thread.currentThread() != exclusiveThread)
			throw new InterfaceBusyException("Another thread has exclusive access");
		
		exclusiveThread = null;
		/* notify command manager thread of change in thread status */
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.SET_EXCLUSIVE_ACCESS);
		command[1] = new Boolean(false);
		doThreadTransaction(command, true);
	}
	
	public synchronized boolean exclusiveAccessSet()
	{
		if(exclusiveThread != null)
			return true;
		return false;
	}

	public synchronized boolean exclusiveAccessForCurrentThread()
	{
		if(Thread.currentThread() == exclusiveThread)
			return true;
		return false;
	}

	/**
	 * True whenever any thread holds exclusive access, the holder included; busyForCurrentThread
	 * ignores the caller's own hold.
	 */
	public synchronized boolean busy()
	{
		return localBusy(null);
	}
	
	public synchronized boolean busyForCurrentThread()
	{
		return localBusy(Thread.currentThread());
	}

	/**
	 * Arguments are trimmed but null stays null. The layout is code, file prefix, user, password,
	 * and whether the caller waits follows blockingFlag.
	 */
	public void connect(String filePrefix, String user, String password) throws TrackerException
	{
		if(filePrefix != null)
			filePrefix = filePrefix.trim();
		if(user != null)
			user = user.trim();
		if(password != null)
			password = password.trim();
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.CONNECT);
		command[1] = filePrefix;
		command[2] = user;
		command[3] = password;
		doThreadTransaction(command, blockingFlag);
	}

	/*
	* Connects to the tracker found when this object was created.
	*/
	public  void connect() throws TrackerException
	{
		// ipAddressToUse is set only when the string constructor had to resolve a serial number or
		// IP address. This overload therefore fails for objects built from a class name or an
		// interface object.
		if(ipAddressToUse == null)
			throw new TrackerException("Usage not compatible with the Tracker object creation. Please create Tracker object using either IP Address or the full Serial Number.");
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.CONNECT);
		command[1] = ipAddressToUse;
		// Pass dummy values for user name and password.
		command[2] = "user";
		command[3] = "";
		doThreadTransaction(command, blockingFlag);
	}

	public void disconnect() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.DISCONNECT);
		doThreadTransaction(command, blockingFlag);
	}

	public void initialize() throws TrackerException
	{
		initialize(true);
	}

	/**
	 * waitForCompletion is sent as element 1 for the command thread. It is separate from
	 * blockingFlag, which decides only whether this method waits for the command's reply.
	 */
	public void initialize(boolean waitForCompletion) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.INITIALIZE);
		command[1] = new Boolean(waitForCompletion);
		doThreadTransaction(command, blockingFlag);
	}
	
	public void initializeSmart() throws TrackerException
	{
		initializeSmart(true);
	}

	/**
	 * Same layout as initialize(boolean) under the INITIALIZE_SMART code.
	 */
	public void initializeSmart(boolean waitForCompletion) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.INITIALIZE_SMART);
		command[1] = new Boolean(waitForCompletion);
		doThreadTransaction(command, blockingFlag);
	}
	
	public void toggleSightOrientation() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.TOGGLE_SIGHT_ORIENTATION);
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Angles, range and waitForCompletion are boxed in that order. The overload below sends the
	 * same MOVE code with largeMovement added, so the two differ only in array length.
	 */
	public void move(double az, double el, double range, boolean waitForCompletion) throws TrackerException
	{
		Object[] command = new Object[5];
		command[0] = new Integer(CommandThread.MOVE);
		command[1] = new Double(az);
		command[2] = new Double(el);
		command[3] = new Double(range);
		command[4] = new Boolean(waitForCompletion);
		doThreadTransaction(command, blockingFlag);
	}
	
	public void move(double az, double el, double range, boolean waitForCompletion, boolean largeMovement) throws TrackerException
	{
		Object[] command = new Object[6];
		command[0] = new Integer(CommandThread.MOVE);
		command[1] = new Double(az);
		command[2] = new Double(el);
		command[3] = new Double(range);
		command[4] = new Boolean(waitForCompletion);
		command[5] = new Boolean(largeMovement);
		doThreadTransaction(command, blockingFlag);
	}

	public void home(boolean waitForCompletion) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.HOME);
		command[1] = new Boolean(waitForCompletion);
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Four search overloads share the SEARCH code and differ only in which of azimuth, elevation
	 * and pattern they send, so array length and element types tell them apart.
	 */
	public void search(double az, int searchPattern) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.SEARCH);
		command[1] = new Double(az);
		command[2] = new Integer(searchPattern);
		doThreadTransaction(command, blockingFlag);
	}

	public void search(double az, double el, int searchPattern) throws TrackerException
	{
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.SEARCH);
		command[1] = new Double(az);
		command[2] = new Double(el);
		command[3] = new Integer(searchPattern);
		doThreadTransaction(command, blockingFlag);
	}

	public void search(double az, double el) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.SEARCH);
		command[1] = new Double(az);
		command[2] = new Double(el);
		doThreadTransaction(command, blockingFlag);
	}
	public void search(double az) throws TrackerException
		{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.SEARCH);
		command[1] = new Double(az);
		doThreadTransaction(command, blockingFlag);
	}


	/**
	 * These state changes always wait for the reply regardless of blockingFlag, so a failure on
	 * the command thread is thrown to the caller.
	 */
	public void changeMotorState(boolean state) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_MOTOR_STATE);
		command[1] = new Boolean(state);
		doThreadTransaction(command, true);
	}

	public void changeTrackingState(boolean state) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_TRACKING_STATE);
		command[1] = new Boolean(state);
		doThreadTransaction(command, true);
	}

	public void changeDistanceMeasureMode(DistanceMode distanceMeasureMode) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_DISTANCE_MEASURE_MODE);
		command[1] = distanceMeasureMode;
		doThreadTransaction(command, true);
	}

	public void changeTargetType(TargetType targetType) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_TARGET_TYPE);
		command[1] = targetType;
		doThreadTransaction(command, true);
	}

	/**
	 * Goes straight to the command thread without doThreadTransaction, so neither a running
	 * transaction nor another thread's exclusive access blocks it.
	 */
	public void abort()
	{
		trackerMgr.abort();
	}

	/**
	 * Always waits for the reply; element 0 is unboxed as an Integer.
	 */
	public int sampleRate() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.SAMPLE_RATE);
		Object[] response = doThreadTransaction(command, true);
		return ((Integer)response[0]).intValue();
	}
	
	/**
	 * Only one foreground measurement may run; background and factory background measurements are
	 * tracked separately. The layout is code, measurement kind, the current measureEventRate, and
	 * configuration.
	 */
	public void startMeasurePoint(MeasureCfg measureCfg) throws TrackerException
	{
		if(trackerMgr.measureInProgress())
			throw new InterfaceBusyException("Measurement in progress");
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.START_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		command[2] = new Integer(measureEventRate);
		command[3] = measureCfg;
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Stopping when nothing runs is a silent no-op. Stopping while a general measurement from
	 * startMeasure runs throws MeasureTypeException; stopMeasure is its counterpart.
	 */
	public void stopMeasurePoint() throws TrackerException
	{
		if(!trackerMgr.measureInProgress())
			return;
		if(!trackerMgr.measureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new MeasureTypeException();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * In non-blocking mode this fails fast when fewer records are buffered than asked, e.g. 3
	 * buffered and 5 requested. In blocking mode any waiting happens in
	 * trackerMgr.readMeasurePointData. An IOException from the read is also reported as no data.
	 */
	public MeasurePointData[] readMeasurePointData(int numRecords) throws TrackerException
	{
		MeasurePointData[] data = null;
		if(!trackerMgr.measureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new NoDataAvailableException();
		if(!blockingFlag)
			if(trackerMgr.measureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readMeasurePointData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}

	public boolean measureInProgress() throws TrackerException
	{
		return trackerMgr.measureInProgress();
	}

	/**
	 * Reads one record through the array version and returns element 0, so it has the same
	 * preconditions and exceptions.
	 */
	public MeasurePointData readMeasurePointData() throws TrackerException
	{
		MeasurePointData[] data = null;
		data = readMeasurePointData(1);
		return data[0];
	}
	
	/**
	 * Sends bkndMeasureEventRate with this start. Whether the call waits follows blockingFlag,
	 * while the background reads use bkndMeasureBlockingFlag.
	 */
	public void startBkndMeasurePoint(MeasureCfg measureCfg) throws TrackerException
	{
		if(trackerMgr.bkndMeasureInProgress())
			throw new InterfaceBusyException("Background measurement in progress");
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.START_BKND_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		command[2] = new Integer(bkndMeasureEventRate);
		command[3] = measureCfg;
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Same no-op and MeasureTypeException rules as stopMeasurePoint, applied to the background
	 * measurement.
	 */
	public void stopBkndMeasurePoint() throws TrackerException
	{
		if(!trackerMgr.bkndMeasureInProgress())
			return;
		if(!trackerMgr.bkndMeasureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new MeasureTypeException();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_BKND_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}
	
	/**
	 * Like readMeasurePointData but checks the background buffer and bkndMeasureBlockingFlag.
	 */
	public MeasurePointData[] readBkndMeasurePointData(int numRecords) throws TrackerException
	{
		MeasurePointData[] data = null;
		if(!trackerMgr.bkndMeasureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new NoDataAvailableException();
		if(!bkndMeasureBlockingFlag)
			if(trackerMgr.bkndMeasureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readBkndMeasurePointData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}
	
	public MeasurePointData readBkndMeasurePointData() throws TrackerException
	{
		MeasurePointData[] data = null;
		data = readBkndMeasurePointData(1);
		return data[0];
	}

	public boolean bkndMeasureInProgress() throws TrackerException
	{
		return trackerMgr.bkndMeasureInProgress();
	}

	/**
	 * A second start throws AsyncAlreadyStartedException; stopAsync on a stopped channel returns
	 * quietly. Both always wait for the reply.
	 */
	public void startAsync() throws TrackerException
	{
		if(trackerMgr.asyncRunning())
			throw new AsyncAlreadyStartedException();
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.START_ASYNC);
		doThreadTransaction(command, true);
	}

	public void stopAsync() throws TrackerException
	{
		if(!trackerMgr.asyncRunning())
			return;
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.STOP_ASYNC);
		doThreadTransaction(command, true);
	}

	public boolean asyncStarted() throws TrackerException
	{
		return trackerMgr.asyncRunning();
	}

	/**
	 * With blockingFlag off this returns null at once. readBufferedDiagnosticHistory collects the
	 * reply later by the same command code.
	 */
	public Diagnostic[] diagnosticHistory() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.DIAGNOSTIC_HISTORY);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (Diagnostic[])response[0];
		return null;
	}

	/**
	 * A missing reply and an Exception in place of the data both become NoDataAvailableException,
	 * so the command thread's own error text is not passed on.
	 */
	public Diagnostic[] readBufferedDiagnosticHistory() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.DIAGNOSTIC_HISTORY);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading diagnostic history");
		}
		return (Diagnostic[])response[0];
	}

	/**
	 * Same blocking and buffered-read pattern as diagnosticHistory, for status records.
	 */
	public Status[] statusHistory() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.STATUS_HISTORY);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (Status[])response[0];
		return null;
	}
	
	/**
	 * Same rules as readBufferedDiagnosticHistory, for the STATUS_HISTORY reply.
	 */
	public Status[] readBufferedStatusHistory() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.STATUS_HISTORY);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading status history");
		}
		return (Status[])response[0];
	}

	/**
	 * Same blocking and buffered-read pattern as diagnosticHistory, for alarm records.
	 */
	public Alarm[] alarmHistory() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.ALARM_HISTORY);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (Alarm[])response[0];
		return null;
	}

	public Alarm[] readBufferedAlarmHistory() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.ALARM_HISTORY);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading alarm history");
		}
		return (Alarm[])response[0];
	}

	/**
	 * Pattern shared by the boolean queries below: always wait, unbox element 0 as a Boolean, and
	 * treat a null reply as NoDataAvailableException.
	 */
	public boolean connected() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_CONNECTED);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean targetPresent() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_TARGET_PRESENT);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean targetLocationValid() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_TARGET_VALID);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean motorsOn() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_MOTORS_ON);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean initialized() throws TrackerException
	{
		return initialized(true);
	}
	
	public boolean initialized(boolean smart) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHECK_INITIALIZED);
		command[1] = new Boolean(smart);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean trackingOn() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_TRACKING_ON);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	public boolean admCapable() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_ADM_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	/**
	 * Answered by the interface object itself, without the busy and exclusive checks of
	 * doThreadTransaction.
	 */
	public boolean admOnlyCapable()
	{
		return trackerIntf.admOnlyCapable();
	}
	
	/**
	* Used to check if a tracker supports the IFM feature.
	*/
	public boolean interferometerCapable() throws TrackerException
	{
		// Same query pattern as connected(), under the interferometer capability code.
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_INTERFEROMETER_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	/**
	 * Used to determine if the Level hardware is attached to the tracker.
	 * @throws TrackerException
	 */
	public boolean levelCapable() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_LEVEL_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	/**
	 * The reply's element 0 is cast to DistanceMode; any other type fails with ClassCastException.
	 */
	public DistanceMode distanceMeasureMode() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_DISTANCE_MODE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return (DistanceMode)response[0];
		else
			throw new NoDataAvailableException();
	}

	/**
	 * Same pattern as distanceMeasureMode, with the reply cast to TargetType.
	 */
	public TargetType targetType() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_TARGET_TYPE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return (TargetType)response[0];
		else
			throw new NoDataAvailableException();
	}

	public boolean backsightOrientation() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_BACKSIGHT_ORIENTATION);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	/**
	 * Follows blockingFlag. With it off this returns null, and readBufferedLevel collects the
	 * reading later.
	 */
	public LevelData measureLevel() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.MEASURE_LEVEL);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (LevelData)response[0];
		else
			return null;
	}

	/**
	 * Fetches the MEASURE_LEVEL reply buffered after a non-blocking measureLevel. A missing or
	 * failed reply becomes NoDataAvailableException.
	 */
	public LevelData readBufferedLevel() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.MEASURE_LEVEL);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading buffered level data");
		}
		return (LevelData)response[0];
	}

	/**
	 * Same non-blocking pattern as measureLevel; readBufferedMaterialTemperature collects the
	 * value.
	 */
	public MaterialTemperatureData measureMaterialTemperature() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.MEASURE_MATERIAL_TEMPERATURE);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (MaterialTemperatureData)response[0];
		else
			return null;
	}

	public MaterialTemperatureData readBufferedMaterialTemperature() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.MEASURE_MATERIAL_TEMPERATURE);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading buffered material temperature.");
		}
		return (MaterialTemperatureData)response[0];
	}

	public String[] availableApplications() throws TrackerException
	{
		return trackerMgr.availableApplications();
	}

	/**
	 * Both public frame starters pass the field blockingFlag. The no-UI runs call the private
	 * overload with true so that the started application is recorded.
	 */
	public void startApplicationFrame(String appName, String params) throws TrackerException
	{
		startApplicationFrame(appName, params, false, blockingFlag);
	}
	
	public void startApplicationFrameAlwaysOnTop(String appName, String params) throws TrackerException
	{
		startApplicationFrame(appName, params, true, blockingFlag);
	}

	/**
	 * The blockingFlag parameter shadows the field here, so a no-UI run can wait for the reply
	 * even when the object is non-blocking.
	 */
	private void startApplicationFrame(String appName, String params, 
			boolean alwaysOnTop, boolean blockingFlag) throws TrackerException
	{
		Object[] command = new Object[5];
		command[0] = new Integer(CommandThread.START_APPLICATION);
		command[1] = appName;
		command[2] = params;
		// This Tracker is handed to the command thread together with the start request.
		command[3] = this;
		command[4] = new Boolean(alwaysOnTop);
		// When the call waits, the reply's element 0 is the started TrackerApp.
		Object[] imodalThread = doThreadTransaction(command, blockingFlag);
		// Keep the application of a no-UI CompIT run so that it can be aborted.
		if(blockingFlag && imodalThread != null)
		{
			// The self-compensation string must match in full, case ignored. The quick and AAC
			// strings only need to start the parameters, because runNoUICompCal appends a
			// -UserPoints section to the AAC string; that startsWith test is case-sensitive.
			if(appName.equalsIgnoreCase("compit") && 
					(params.equalsIgnoreCase(this.NO_UI_SELF_COMP_COMPIT_PARAMS) || 
							params.startsWith(this.NO_UI_QUICK_COMP_COMPIT_PARAMS) ||
							params.startsWith(this.NO_UI_AAC_COMPIT_PARAMS)))
			{
				// Kept for abortNoUIComp and waitForNoUIAppToClose. Any other blocking start
				// clears it, so the no-UI abort methods then throw UnsupportedFeatureException.
				trackerApp = (TrackerApp) imodalThread[0];
				// start time in seconds, used to delay an early abort
				startingTimeForNoUIComp = System.currentTimeMillis() / 1000;
			}
			else
				trackerApp = null;
			// Every blocking start, not only the no-UI ones, waits in waitUntilApplicationStable
			// before returning.
			trackerMgr.waitUntilApplicationStable((TrackerApp)imodalThread[0]);
		}
		
	}
	
	/**
	 * The seven-element layout carries the parent frame, component and mode. This path never sets
	 * trackerApp, so the no-UI abort and wait methods do not cover applications started here.
	 */
	public void startApplication(String appName, String params, JFrame parent, JComponent clPanel, int mode) throws TrackerException
	{
		Object[] command = new Object[7];
		command[0] = new Integer(CommandThread.START_APPLICATION);
		command[1] = appName;
		command[2] = params;
		command[3] = this;
		command[4] = parent;
		command[5] = clPanel;
		command[6] = new Integer(mode);
		Object[] imodalThread = doThreadTransaction(command, blockingFlag);
		if(blockingFlag  && imodalThread != null)
			trackerMgr.waitUntilApplicationStable((TrackerApp)imodalThread[0]);
	}	
	
	public void modifyApplication(String appName, String modParams) throws TrackerException
	{
		trackerMgr.modifyApplication(appName,modParams);
	}

	public void stopApplicationFrame(String appName) throws TrackerException
	{
		stopApplication(appName);
	}

	/**
	 * Sends exit as true; stopApplication(appName, false) is the other choice.
	 */
	public void stopApplication(String appName) throws TrackerException
	{
		stopApplication(appName, true);
	}

	public String[] startedApplications() throws TrackerException
	{
		return trackerMgr.startedApplications();
	}

	/**
	 * Listener registration goes straight to the command thread, which keeps the listener lists
	 * and fires the events. None of the add and remove methods check busy or exclusive state.
	 */
	public void addCommandCompleteListener(CommandCompleteListener commandCompleteListener)
	{
		trackerMgr.addCommandCompleteListener(commandCompleteListener);
	}

	public void removeCommandCompleteListener(CommandCompleteListener commandCompleteListener)
	{
		trackerMgr.removeCommandCompleteListener(commandCompleteListener);
	}
	public void addConnectListener(ConnectListener connectListener)
	{
		trackerMgr.addConnectListener(connectListener);
	}

	public void removeConnectListener(ConnectListener connectListener)
	{
		trackerMgr.removeConnectListener(connectListener);
	}

	public synchronized void addMeasureDataListener(MeasureDataListener measureDataListener)
	{
		trackerMgr.addMeasureDataListener(measureDataListener);
	}

	public synchronized void removeMeasureDataListener(MeasureDataListener measureDataListener)
	{
		trackerMgr.removeMeasureDataListener(measureDataListener);
	}

	public synchronized void addBkndMeasureDataListener(BkndMeasureDataListener bkndMeasureDataListener)
	{
		trackerMgr.addBkndMeasureDataListener(bkndMeasureDataListener);
	}

	public synchronized void removeBkndMeasureDataListener(BkndMeasureDataListener bkndMeasureDataListener)
	{
		trackerMgr.removeBkndMeasureDataListener(bkndMeasureDataListener);
	}

	public synchronized void addFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener factoryBkndMeasureDataListener)
	{
		trackerMgr.addFactoryBkndMeasureDataListener(factoryBkndMeasureDataListener);
	}

	public synchronized void removeFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener factoryBkndMeasureDataListener)
	{
		trackerMgr.removeFactoryBkndMeasureDataListener(factoryBkndMeasureDataListener);
	}

	public synchronized void addDiagnosticListener(DiagnosticListener diagnosticListener)
	{
		trackerMgr.addDiagnosticListener(diagnosticListener);
	}

	public synchronized void removeDiagnosticListener(DiagnosticListener diagnosticListener)
	{
		trackerMgr.removeDiagnosticListener(diagnosticListener);
	}

	public synchronized void addStatusListener(StatusListener statusListener)
	{
		trackerMgr.addStatusListener(statusListener);
	}

	public synchronized void removeStatusListener(StatusListener statusListener)
	{
		trackerMgr.removeStatusListener(statusListener);
	}

	public synchronized void addAlarmListener(AlarmListener alarmListener)
	{
		trackerMgr.addAlarmListener(alarmListener);
	}

	public synchronized void removeAlarmListener(AlarmListener alarmListener)
	{
		trackerMgr.removeAlarmListener(alarmListener);
	}

	public synchronized void addChangeListener(ChangeListener changeListener)
	{
		trackerMgr.addChangeListener(changeListener);
	}

	public synchronized void removeChangeListener(ChangeListener changeListener)
	{
		trackerMgr.removeChangeListener(changeListener);
	}

	public synchronized void addBusyListener(BusyListener busyListener)
	{
		trackerMgr.addBusyListener(busyListener);
	}

	public synchronized void removeBusyListener(BusyListener busyListener)
	{
		trackerMgr.removeBusyListener(busyListener);
	}

	public synchronized void addApplicationListener(ApplicationListener applicationListener)
	{
		trackerMgr.addApplicationListener(applicationListener);
	}

	public synchronized void removeApplicationListener(ApplicationListener applicationListener)
	{
		trackerMgr.removeApplicationListener(applicationListener);
	}

	/**
	 * Sends a raw command string with the caller's responseType as element 2. No reply value is
	 * returned even when the call waits, though a TrackerException from the command thread is
	 * still thrown in blocking mode.
	 */
	public void command(String command, int responseType) throws TrackerException
	{
		Object[] trackerCommand = new Object[3];
		trackerCommand[0] = new Integer(CommandThread.GENERAL_COMMAND);
		trackerCommand[1] = command;
		trackerCommand[2] = new Integer(responseType);
		doThreadTransaction(trackerCommand, blockingFlag);
	}

	/**
	 * Tags and values pair up by index, e.g. tags {t0, t1} with values {v0, v1}. A length mismatch
	 * is rejected before anything is sent.
	 */
	public void writeOneTimeData(DataTag[] tagList, Object[] dataList) throws TrackerException
	{
		if(tagList.length != dataList.length)
			throw new IllegalArgumentException("Tag list and data list must be same size.");
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.WRITE_ONE_TIME_DATA);
		command[1] = tagList;
		command[2] = dataList;
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * With blockingFlag on, the reply's element 0 holds the values as an Object[]; with it off
	 * this returns null and readBufferedOneTimeData collects them.
	 */
	public Object[] readOneTimeData(DataTag[] tagList) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.READ_ONE_TIME_DATA);
		command[1] = tagList;
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return (Object[])response[0];
		else
			return null;
	}

	/**
	 * Collects the READ_ONE_TIME_DATA reply by command code, with the same error mapping as the
	 * other buffered reads.
	 */
	public Object[] readBufferedOneTimeData(DataTag[] tagList) throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.READ_ONE_TIME_DATA);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading buffered one time  data");
		}
		return (Object[])response[0];
	}

	/**
	 * General measurement: same busy rule and layout as startMeasurePoint, plus the data tags as
	 * element 4.
	 */
	public void startMeasure(MeasureCfg measureCfg, DataTag[] dataTags) throws TrackerException
	{
		if(trackerMgr.measureInProgress())
			throw new InterfaceBusyException("Measurement in progress");
		Object[] command = new Object[5];
		command[0] = new Integer(CommandThread.START_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		command[2] = new Integer(measureEventRate);
		command[3] = measureCfg;
		command[4] = dataTags;
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Counterpart of startMeasure. It throws MeasureTypeException when the running foreground
	 * measurement is a point measurement.
	 */
	public void stopMeasure() throws TrackerException
	{
		if(!trackerMgr.measureInProgress())
			return;
		if(!trackerMgr.measureInProgress(CommandThread.GENERAL_MEASUREMENT))
			throw new MeasureTypeException();		
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Requires a running foreground measurement, and in non-blocking mode at least numRecords
	 * buffered records; read errors surface as NoDataAvailableException.
	 */
	public MeasureData[] readMeasureData(int numRecords) throws TrackerException
	{
		MeasureData[] data = null;
		if(!trackerMgr.measureInProgress())
			throw new NoDataAvailableException();
		if(!blockingFlag)
			if(trackerMgr.measureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readMeasureData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}
	
	/**
	 * Background general measurement with tags; it is refused only while another background
	 * measurement runs.
	 */
	public void startBkndMeasure(MeasureCfg measureCfg, DataTag[] dataTags) throws TrackerException
	{
		if(trackerMgr.bkndMeasureInProgress())
			throw new InterfaceBusyException("Background measurement in progress");
		Object[] command = new Object[5];
		command[0] = new Integer(CommandThread.START_BKND_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		command[2] = new Integer(bkndMeasureEventRate);
		command[3] = measureCfg;
		command[4] = dataTags;
		doThreadTransaction(command, blockingFlag);
	}
	
	public void stopBkndMeasure() throws TrackerException
	{
		if(!trackerMgr.bkndMeasureInProgress())
			return;
		if(!trackerMgr.bkndMeasureInProgress(CommandThread.GENERAL_MEASUREMENT))
			throw new MeasureTypeException();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_BKND_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}
	
	/**
	 * Reads general records from the background buffer under bkndMeasureBlockingFlag.
	 */
	public MeasureData[] readBkndMeasureData(int numRecords) throws TrackerException
	{
		MeasureData[] data = null;
		if(!trackerMgr.bkndMeasureInProgress(CommandThread.GENERAL_MEASUREMENT))
			throw new NoDataAvailableException();
		if(!bkndMeasureBlockingFlag)
			if(trackerMgr.bkndMeasureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readBkndMeasureData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}

	/**
	 * Factory background point measurement, started with factoryBkndMeasureEventRate.
	 */
	public void startFactoryBkndMeasurePoint(MeasureCfg measureCfg) throws TrackerException
	{
		if(trackerMgr.factoryBkndMeasureInProgress())
			throw new InterfaceBusyException("Factory background measurement in progress");
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.START_FACTORY_BKND_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		command[2] = new Integer(factoryBkndMeasureEventRate);
		command[3] = measureCfg;
		doThreadTransaction(command, blockingFlag);
	}

	public void stopFactoryBkndMeasurePoint() throws TrackerException
	{
		if(!trackerMgr.factoryBkndMeasureInProgress())
			return;
		if(!trackerMgr.factoryBkndMeasureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new MeasureTypeException();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_FACTORY_BKND_MEASURE);
		command[1] = new Integer(CommandThread.POINT_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Reads factory background point records under factoryBkndMeasureBlockingFlag, with the same
	 * availability rule as the other reads.
	 */
	public MeasurePointData[] readFactoryBkndMeasurePointData(int numRecords) throws TrackerException
	{
		MeasurePointData[] data = null;
		if(!trackerMgr.factoryBkndMeasureInProgress(CommandThread.POINT_MEASUREMENT))
			throw new NoDataAvailableException();
		if(!factoryBkndMeasureBlockingFlag)
			if(trackerMgr.factoryBkndMeasureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readFactoryBkndMeasurePointData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}
	
	public MeasurePointData readFactoryBkndMeasurePointData() throws TrackerException
	{
		MeasurePointData[] data = null;
		data = readFactoryBkndMeasurePointData(1);
		return data[0];
	}

	public boolean factoryBkndMeasureInProgress() throws TrackerException
	{
		return trackerMgr.factoryBkndMeasureInProgress();
	}
	
	/**
	 * Factory background general measurement with tags; it has its own in-progress state.
	 */
	public void startFactoryBkndMeasure(MeasureCfg measureCfg, DataTag[] dataTags) throws TrackerException
	{
		if(trackerMgr.factoryBkndMeasureInProgress())
			throw new InterfaceBusyException("Factory background measurement in progress");
		Object[] command = new Object[5];
		command[0] = new Integer(CommandThread.START_FACTORY_BKND_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		command[2] = new Integer(factoryBkndMeasureEventRate);
		command[3] = measureCfg;
		command[4] = dataTags;
		doThreadTransaction(command, blockingFlag);
	}
	
	public void stopFactoryBkndMeasure() throws TrackerException
	{
		if(!trackerMgr.factoryBkndMeasureInProgress())
			return;
		if(!trackerMgr.factoryBkndMeasureInProgress(CommandThread.GENERAL_MEASUREMENT))
			throw new MeasureTypeException();
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.STOP_FACTORY_BKND_MEASURE);
		command[1] = new Integer(CommandThread.GENERAL_MEASUREMENT);
		doThreadTransaction(command, blockingFlag);
	}
	
	public MeasureData[] readFactoryBkndMeasureData(int numRecords) throws TrackerException
	{
		MeasureData[] data = null;
		if(!trackerMgr.factoryBkndMeasureInProgress(CommandThread.GENERAL_MEASUREMENT))
			throw new NoDataAvailableException();
		if(!factoryBkndMeasureBlockingFlag)
			if(trackerMgr.factoryBkndMeasureRecordsAvailable() < numRecords)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readFactoryBkndMeasureData(numRecords);
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}

	
	/**
	 * Copies between a path on the tracker and a local path. writeFileAbort and readFileAbort
	 * reach the command thread directly and so are not blocked by this transaction.
	 */
	public void writeFile(String trackerFilePath, String localFilePath) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.WRITE_FILE);
		command[1] = trackerFilePath;
		command[2] = localFilePath;
		doThreadTransaction(command, blockingFlag);
	}

	public void readFile(String trackerFilePath, String localFilePath) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.READ_FILE);
		command[1] = trackerFilePath;
		command[2] = localFilePath;
		doThreadTransaction(command, blockingFlag);
	}

	/**
	 * Configuration changes and their queries below always wait for the reply.
	 */
	public void changeAlarmCfg(int alarmNumber, AlarmType alarmType) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.SET_ALARM_CFG);
		command[1] = new Integer(alarmNumber);
		command[2] = alarmType;
		doThreadTransaction(command, true);
	}

	/**
	 * Returns null only when there is no reply.
	 */
	public AlarmType alarmCfg(int alarmNumber) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.GET_ALARM_CFG);
		command[1] = new Integer(alarmNumber);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return (AlarmType)response[0];
		else
			return null;
	}

	/**
	 * Returns 0 only when there is no reply.
	 */
	public int numExternalTempSensors() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_NUM_EXT_TEMP_SENSORS);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Integer)response[0]).intValue();
		else
			return 0;
	}

	public ExtTempType externalTempType(int sensorNumber) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.GET_EXT_TEMP_TYPE);
		command[1] = new Integer(sensorNumber);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return (ExtTempType)response[0];
		else
			return null;
	}

	public void changeExternalTempType(int sensorNumber, ExtTempType extTempType) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.SET_EXT_TEMP_TYPE);
		command[1] = new Integer(sensorNumber);
		command[2] = extTempType;
		doThreadTransaction(command, true);
	}

	/**
	 * Only the code is set; elements 1 and 2 of the three-element array stay null.
	 */
	public boolean externalTempTypeChangeable() throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.CHECK_TEMP_CFG);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	/**
	 * With blockingFlag off this returns 0.0 at once, which cannot be told apart from a real
	 * reading of 0.0. readBufferedExternalTempSensor then supplies the value.
	 */
	public double measureExternalTempSensor(int sensorNumber) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.MEASURE_EXT_TEMPERATURE_SENSOR);
		command[1] = new Integer(sensorNumber);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return ((Double)response[0]).doubleValue();
		else
			return 0.0;
	}

	/**
	 * Collects the MEASURE_EXT_TEMPERATURE_SENSOR reply by code and unboxes it as a Double.
	 */
	public double readBufferedExternalTempSensor() throws TrackerException
	{
		Object[] response = null;
		try
		{
			response = trackerMgr.ReceiveSpecificResponse(CommandThread.MEASURE_EXT_TEMPERATURE_SENSOR);
			if(response == null || response[0] instanceof Exception)
				throw new NoDataAvailableException();
		}
		catch(IOException e)
		{
			throw new TrackerException("IO Exception reading buffered external temp sensor.");
		}
		return ((Double)response[0]).doubleValue();
	}
	
	/**
	 * The privilege queries follow the boolean query pattern of connected().
	 */
	public boolean standardPrivilege() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_STANDARD_PRIVILEGE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	public boolean adminPrivilege() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_ADMIN_PRIVILEGE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();		
	}

	public boolean factoryPrivilege() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_FACTORY_PRIVILEGE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();		
	}

	/**
	 * Both abort calls go straight to the command thread, so they can run while a file transfer
	 * occupies the transaction.
	 */
	public void readFileAbort()
	{
		trackerMgr.readFileAbort();
	}
	
	public void writeFileAbort()
	{
		trackerMgr.writeFileAbort();
	}

	/**
	 * Capability answers like this one come from the interface object directly.
	 */
	public boolean admScanCapable() throws TrackerException
	{
		return trackerIntf.admScanCapable();
	}
	
	public TargetType[] availableTargetType() throws TrackerException
	{
		return trackerIntf.availableTargetType();
	}

	 
	/**
	 * Always waits; returns null only when there is no reply.
	 */
	public WeatherInformation getWeatherInfo() throws TrackerException
	{
		Object[] response = null;
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_WEATHER_INFO);
		response = doThreadTransaction(command, true);
		if(response != null)
			return (WeatherInformation)response[0];
		else
			return null;
	}
	
	public String getSerialNumber() throws TrackerException
	{
		Object[] response = null;
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_SERIAL_NUMBER);
		response = doThreadTransaction(command, true);
		if(response != null)
			return (String)response[0];
		else
			return null;			
	}	
	
	/**
	* Return readiness of the Tracker for initialization. 
	*/
	public boolean readyToInitialize(boolean smart) throws TrackerException 
	{
		// smart is sent as element 1, as in initialized(boolean).
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.READY_TO_INITIALIZE);
		command[1] = new Boolean(smart);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	/**
	 * Unlike connect, the arguments are passed on untrimmed.
	 */
	public void factoryConnect(String id, String user, String password)
			throws TrackerException {
		Object[] command = new Object[4];
		command[0] = new Integer(CommandThread.FACTORY_CONNECT);
		command[1] = id;
		command[2] = user;
		command[3] = password;
		doThreadTransaction(command, blockingFlag);
	}
	
	public void factoryDisconnect() throws TrackerException {
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.FACTORY_DISCONNECT);
		doThreadTransaction(command, blockingFlag);
		
	}
	
	public void stopApplication(String appName, boolean exit)
			throws TrackerException {
		trackerMgr.stopApplication(appName, exit);
	}
	
	public void stopApplicationFrame(String appName, boolean exit)
			throws TrackerException {
		stopApplication(appName, exit);
	}

	/**
	* Query the completion status of application.
	*/
	public int applicationExitCode(String appName) throws TrackerException
	{
		// Read from the interface object directly, not through the command thread.
		return trackerIntf.applicationExitCode(appName);
	}

	/**
	 *  Sends the release lock command to the tracker.
	 */
	public void releaseLock() throws TrackerException
	{
		// Always waits for the reply, so a failure on the tracker side is thrown here.
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.RELEASE_LOCK);
		doThreadTransaction(command, true);
	}
	
	// Slew commands are not implemented.
	public void startSlew(double horizontalSlewSpeed, double verticalSlewSpeed)
			throws TrackerException {
	
	}

	public void startSlew(double horizontalSlewSpeed, double verticalSlewSpeed,
			double radialSlewSpeed) throws TrackerException {
		
	}

	public void stopSlew() throws TrackerException {
		
	}
	
	/**
	 * Count of buffered foreground records; hiddenPointMeasurement uses it to decide how many to
	 * read.
	 */
	public int availableMeasurements() throws TrackerException
	{
		return trackerMgr.measureRecordsAvailable();
	}
	
	public void availableBkndMeasurements() throws TrackerException
	{
		trackerMgr.bkndMeasureRecordsAvailable();
	}
	
	/**
	 * Capability flags from here on are read from the interface object.
	 */
	public boolean isResultReportingCapable() throws TrackerException
	{
		return trackerIntf.isResultReportingCapable();
	}
	
	public boolean isAdaptiveFilterCapable() throws TrackerException
	{
		return trackerIntf.isAdaptiveFilterCapable();
	}
	
	/**
	* To check the results of an application running on the tracker.
	* @param appName
	* @return
	* @throws TrackerException
	*/
	public ApplicationResults applicationResults(String appName)
			throws TrackerException {
		Object[] response = null;
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.GET_APPLICATION_RESULTS);
		command[1] = new String(appName);
		response = doThreadTransaction(command, true);
		if (response != null)
		{
			return ((ApplicationResults) response[0]);
		}
		else
			return null;
	}
	
	/**
	* To check 1.5 inch Windowed SMR target capability of the Tracker
	* @return true, if it is supported ,else false
	* @throws TrackerException
	*/
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException
	{
		return trackerIntf.is_1_5_WindowedSMRTargetCapable();
	}
	
	/**
	* To check 7/8 inch Windowed SMR target capability of the Tracker
	* @return true, if it is supported ,else false
	* @throws TrackerException
	*/
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException
	{
		return trackerIntf.is_7_8_WindowedSMRTargetCapable();
	}
	
	/**
	 * This takes a collection of pt pairs in cartesian coordinates
	 * and return the angular accuracy error in them.
	 */	
	public MPEResultsData checkAngularAccuracyError(SimplePointPairData ptsTrkDataInCartFormat) 
	throws TrackerException
	{
		// Always waits for the reply; null is returned only when there is no reply.
		MPEResultsData mpeResultsData = null;
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHECK_ANGULAR_ACCURACY_ERROR);
		command[1] = ptsTrkDataInCartFormat;
		Object[] response = doThreadTransaction(command, true);
		if (response != null)
		{
			mpeResultsData = (MPEResultsData) response[0];
		}
		return mpeResultsData;
	}
	
	/**
	 *  This takes collection of pt pairs in cartesian coordinates and 
	 *  return difference between pts measured by IFM and ADM  
	 *  */
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData ptsData) throws TrackerException
	{
		// Same pattern as checkAngularAccuracyError under its own command code.
		MPEResultsData mpeResultsData = null;
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHECK_ADM_AGAINST_IFM);
		command[1] = ptsData;
		Object[] response = doThreadTransaction(command, true);
		if (response != null)
		{
			mpeResultsData = (MPEResultsData) response[0];
		}
		return mpeResultsData;
	}
	
	/** 
	 * Method to start self compensation in no UI mode 
	 */
	public void runNoUISelfCompensation()throws TrackerException
	{
		// Only a TrackerKeystone interface that reports the capability may run this. The local
		// flag of true makes the start wait so that trackerApp is recorded. Unlike the quick and
		// AAC runs, this returns without waiting for the application to exit.
		if((trackerIntf instanceof TrackerKeystone) && isSelfCompensationNoUICapable())
		{
			boolean blockingFlag = true;
			startApplicationFrame("CompIT", NO_UI_SELF_COMP_COMPIT_PARAMS, false, blockingFlag);
			// Recorded only after a successful start. A failed start leaves the previous run's
			// parameters, so the abort methods keep matching that run.
			noUIAppParams = NO_UI_SELF_COMP_COMPIT_PARAMS;
		}
		else
		{
			throw new UnsupportedFeatureException("Feature not supported");
		}
	}
	
	/** 
	 * Method to abort the self compensation application if it was started. The abort
	 * waits until the application has run for 10 seconds. 
	 */
	public boolean abortNoUISelfCompensation() throws TrackerException
	{
		// noUIAppParams holds the parameters of the last started no-UI run. This method aborts
		// only when that run was a self-compensation; otherwise, or when no run has started, it
		// returns false.
		if(noUIAppParams != null && 
				noUIAppParams.toLowerCase(Locale.ENGLISH).startsWith(
					NO_UI_SELF_COMP_COMPIT_PARAMS.toLowerCase(Locale.ENGLISH)))
		{
			return abortNoUIComp();
		}
		else
		{
			// either No UI self comp is not yet started or another 
			// no ui operation is running.
			return false;
		}	
	}
	
	/**
	 * Capability flag from the interface object; runNoUISelfCompensation checks it before
	 * starting.
	 */
	public boolean isSelfCompensationNoUICapable() throws TrackerException
	{
		return trackerIntf.isSelfCompensationNoUICapable();
	}

	/**
	 * Method to change air temperature mode to hardware mode
	 * 
	 * @throws TrackerException
	 */
	public void changeAirTemperatureToHardware() throws TrackerException
	{
		// Selects the hardware source for air temperature. The Manual variants below send the
		// value as element 1, and all of these wait for the reply.
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHANGE_AIR_TEMP_HARDWARE);
		doThreadTransaction(command, true);
	}
	
	/**
	 * Method to change air pressure mode to hardware mode
	 * 
	 * @throws TrackerException
	 */
	public void changeAirPressureToHardware() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHANGE_AIR_PRES_HARDWARE);
		doThreadTransaction(command, true);
	}
	
	/**
	 * Method to change humidity mode to hardware mode
	 * 
	 * @throws TrackerException
	 */
	public void changeHumidityToHardware() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHANGE_HUMIDITY_HARDWARE);
		doThreadTransaction(command, true);
	}
	
	/**
	 *  Method to change air temperature mode to manual mode
	 * 
	 * @throws TrackerException
	 */
	public void changeAirTemperatureToManual(double temp) throws TrackerException
	{
		// The manual value is boxed as a Double; the pressure and humidity variants have the same
		// layout.
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_AIR_TEMP_MANUAL);
		command[1] = new Double(temp);
		doThreadTransaction(command, true);
	}
	
	/**
	 * Method to change air pressure mode to manual mode
	 * 
	 * @throws TrackerException
	 */
	public void changeAirPressureToManual(double press) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_AIR_PRES_MANUAL);
		command[1] = new Double(press);
		doThreadTransaction(command, true);
	}

	/**
	 * Method to change humidity mode to manual mode
	 * 
	 * @throws TrackerException
	 */
	public void changeHumidityToManual(double humid) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_HUMIDITY_MANUAL);
		command[1] = new Double(humid);
		doThreadTransaction(command, true);
	}
	
	/**
	 * Both the LED index and its state are sent as Integers, and the call always waits.
	 */
	public void changeLedState(int ledToChange, int ledState) throws TrackerException
	{
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.CHANGE_LED_STATE);
		command[1] = new Integer(ledToChange);
		command[2] = new Integer(ledState);
		doThreadTransaction(command, true);
	}
	
	/**
	 * Non-blocking mode needs at least one buffered video record. There is no count parameter;
	 * trackerMgr decides how many records are returned.
	 */
	public VideoData[] readVideoData() throws TrackerException
	{
		VideoData[] data = null;
		if(!trackerMgr.videoInProgress())
			throw new NoDataAvailableException();
		if(!blockingFlag)
			if(trackerMgr.videoRecordsAvailable() < 1)
				throw new NoDataAvailableException();
		try
		{
			data = trackerMgr.readVideoData();
		}
		catch(IOException e)
		{
			throw new NoDataAvailableException();
		}
		return data;
	}
	
	/**
	 * Cameras 0 and 1 are always requested together. A second start while video runs throws
	 * InterfaceBusyException.
	 */
	public void startVideo(VideoCfg videoConfig) throws TrackerException
	{
		if(trackerMgr.videoInProgress())
			throw new InterfaceBusyException("Video transmission already in progress");
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.START_VIDEO);
		command[1] = videoConfig;
		Integer[] camera = {new Integer(0) , new Integer(1)};
		command[2] = camera;
		doThreadTransaction(command, blockingFlag);
	}
	
	
	/**
	 * A stop with no video running is a silent no-op.
	 */
	public void stopVideo() throws TrackerException
	{
		if(!trackerMgr.videoInProgress())
			return;
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.STOP_VIDEO);
		doThreadTransaction(command, blockingFlag);
	}
	
	public synchronized void addVideoDataListener(VideoDataListener videoDataListener)
	{
		trackerMgr.addVideoDataListener(videoDataListener);
	}
	
	public synchronized void removeVideoDataListener(VideoDataListener videoDataListener)
	{
		trackerMgr.removeVideoDataListener(videoDataListener);
	}
	
	/**
	 * Only the TrackerCypher and TrackerVector interfaces provide this; any other interface gets
	 * UnsupportedFeatureException.
	 */
	public synchronized JarFile getJarFile(String appName) throws TrackerException
	{
		if(trackerIntf instanceof TrackerCypher)
		{
			TrackerCypher tracker = (TrackerCypher) trackerIntf;
			return tracker.getJarFile(appName);
		}
		else if(trackerIntf instanceof TrackerVector)
		{
			TrackerVector tracker = (TrackerVector) trackerIntf;
			return tracker.getJarFile(appName);
		}
		
		throw new UnsupportedFeatureException("Feature only supported for Vantage trackers");
	}
	
	/**
	 * Gesture state changes and queries always wait for the reply.
	 */
	public void changeGestureState(boolean state) throws TrackerException
	{
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_GESTURE_STATE);
		command[1] = new Boolean(state);
		doThreadTransaction(command, true);
	}
	
	public boolean gestureRecognitionOn() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_GESTURE_STATE_ON);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	public boolean wirelessCapable() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_WIRELESS_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	public boolean videoCapable() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_VIDEO_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	public boolean gesturesCapable() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.CHECK_GESTURES_CAPABLE);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}
	
	/**
	 * Follows blockingFlag like the other motion commands.
	 */
	public void searchUsingCamera() throws TrackerException
	{
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.SEARCH_USING_CAMERA);
		doThreadTransaction(command, blockingFlag);
	}

	/** 
	 * Method to abort the Quick Compensation application if it was started. The abort
	 * waits until the application has run for 10 seconds. 
	 */
	public boolean abortNoUIQuickCompensation() throws TrackerException
	{
		// Same rule as abortNoUISelfCompensation, matched against the quick-compensation parameter
		// prefix.
		if(noUIAppParams != null && 
				noUIAppParams.toLowerCase(Locale.ENGLISH).startsWith(
					NO_UI_QUICK_COMP_COMPIT_PARAMS.toLowerCase(Locale.ENGLISH)))
		{
			return abortNoUIComp();
		}
		else
		{
			// either No UI quick comp is not yet started or another 
			// no ui operation is running.
			return false;
		}	
	}
	
	/**
	 * Capability flag from the interface object; runNoUIQuickCompensation requires it.
	 */
	public boolean isQuickCompensationNoUICapable() throws TrackerException
	{
		return trackerIntf.isQuickCompensationNoUICapable();
	}
	
	/**
	 * Method to run Quick compensation in no UI mode
	 * @throws TrackerException
	 */
	public void runNoUIQuickCompensation() throws TrackerException
	{
		// Needs a TrackerVector or TrackerCypher interface that reports the capability. After the
		// start, the call waits for the application to exit, but waitForNoUIAppToClose reads the
		// field blockingFlag, so on a non-blocking object this returns right after the start.
		if((trackerIntf instanceof TrackerVector || trackerIntf instanceof TrackerCypher)	&& 
				isQuickCompensationNoUICapable())
		{
			boolean blockingFlag = true;
			startApplicationFrame("CompIT", NO_UI_QUICK_COMP_COMPIT_PARAMS, false, blockingFlag);
			noUIAppParams = NO_UI_QUICK_COMP_COMPIT_PARAMS;
			waitForNoUIAppToClose();
		}
		else
		{
			throw new UnsupportedFeatureException("Feature not supported");
		}
	}

	/** 
	 * Method to abort NO UI Automatic Angles Compensation / Calibration application if it was started. 
	 * The abort waits until the application has run for 10 seconds. 
	 */
	public boolean abortNoUIAAC() throws TrackerException
	{
		if(noUIAppParams != null && 
				noUIAppParams.toLowerCase(Locale.ENGLISH).startsWith(
					NO_UI_AAC_COMPIT_PARAMS.toLowerCase(Locale.ENGLISH)))
		{
			return abortNoUIComp();
		}
		else
		{
			// either No UI AAC is not yet started or another 
			// no ui operation is running.
			return false;
		}	
	}
	
	/**
	 *	To check Whether tracker supports NO UI AAC Calibration OR NO UI AAC Compensation module.
	 */
	public boolean isAACNoUICapable() throws TrackerException
	{
		return trackerIntf.isAACNoUICapable();
	}
	
	/**
	 *	To check Whether tracker supports NO UI AAC Compensation.
	 */
	public boolean isNoUIAACWithCompensationOptionSupported()
			throws TrackerException {
		// Required by runNoUICompCal only when window calibration is asked for.
		return trackerIntf.isNoUICompCalCapable();
	}

	/**
	 * appExitLock is a shared one-element array: element 0 is the exit signal and the array is the
	 * monitor waited on.
	 */
	private void waitForNoUIAppToClose()
	{
		if(blockingFlag)
		{
			// trackerApp must have been set by the preceding startApplicationFrame for a matching
			// no-UI parameter string.
			synchronized(trackerApp.appExitLock)
			{
				// A non-zero element 0 means the exit signal came before this wait. The method
				// then returns at once and leaves the value unchanged.
				if(trackerApp.appExitLock[0] == 0)
				{
					try {
						trackerApp.appExitLock.wait();
					} catch (InterruptedException e) {
						// this should not happen but if it does assume compit left.
					}
					finally
					{
						// Reset to 0 after waking, even on interrupt, so the next run starts
						// unsignalled; a fixed 5-second pause follows before returning.
						trackerApp.appExitLock[0] = 0;
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		
		}
	}
	
	/**
	 * Method to run No UI Automatic Angles Calibration / Compensation 
	 * @throws TrackerException
	 */
	public void runNoUIAAC() throws TrackerException
	{
		// Plain AAC run without user points. It has the same interface, capability and exit-wait
		// rules as the quick compensation run.
		if((trackerIntf instanceof TrackerVector || trackerIntf instanceof TrackerCypher)	&& 
				isAACNoUICapable())
		{
			boolean blockingFlag = true;
			startApplicationFrame("CompIT", NO_UI_AAC_COMPIT_PARAMS, false, blockingFlag);
			noUIAppParams = NO_UI_AAC_COMPIT_PARAMS;
			waitForNoUIAppToClose();
		}
		else
		{
			throw new UnsupportedFeatureException("Feature not supported");
		}
	}

	/**
	 * Adds 2π at least once and repeats until the angle is above 0. Example: -0.5 becomes about
	 * 5.783, and -7.0 becomes about -0.717 and then about 5.566. Callers pass only negative
	 * angles.
	 */
	private double makeAnglePositive(double angle)
	{
		do
		{
			angle += 2.0 * Math.PI;
		}
		while(!(angle > 0.0));
		return angle;
	}

	/**
	 * Serializes the rows for the -UserPoints option. Each value goes through Double.toString, so
	 * the default tolerance 0.000005 is written as "5.0E-6".
	 */
	private String parseNoUIPointsToString(double[][] pointsToCheck) {
		String noUIAANouserPointsOption = null;
		if(pointsToCheck != null)
		{
			noUIAANouserPointsOption = "";
			for(int i = 0, length = pointsToCheck.length; i < length; i++)
			{
				// Every value except the last is followed by ", " and the last by ";". A row of
				// [0.0, 1.0, 2.0] therefore gives "0.0, 1.0, 2.0;". The caller always passes rows
				// of seven values.
				for(int j = 0; j < (pointsToCheck[i].length -1); j++)
				{
					noUIAANouserPointsOption += pointsToCheck[i][j] + ", ";
				}
				noUIAANouserPointsOption += pointsToCheck[i][pointsToCheck[i].length - 1] + ";";
			}
		}
		return noUIAANouserPointsOption;
	}
	
	/**
	 * Method to run No UI Automatic Angles Calibration / Compensation 
	 * accepts collection of points set in spherical coordinate system
	 * @throws TrackerException
	 */
	public void runNoUIAAC(String usersDataOfchkAndCalCartesianPts) throws TrackerException
	{
		// The points are taken as azimuth, zenith and distance (no Cartesian conversion), with
		// angle calibration on and window calibration off.
		runNoUICompCal(usersDataOfchkAndCalCartesianPts, false, true, false, false);
	}
	
	/** 
	 * Parses user's input points and starts CompIT with the given compensation options.
	 */
	public void runNoUIAACWithCompensationOption(
			String usersDataOfchkAndCalCartesianPts, boolean checkByAAC,
			boolean calibrateForAngles, boolean calibrateForWindow,
			boolean calibrateWithUnBalancedProbeData) throws TrackerException {
		// Passes every option straight through. checkByAAC true makes the parser treat each point
		// as Cartesian x, y, z.
		runNoUICompCal(usersDataOfchkAndCalCartesianPts, checkByAAC,
				calibrateForAngles, calibrateForWindow,
				calibrateWithUnBalancedProbeData);	
	}

	
	/***
	 * Parses the user's points ("a, b, c[, ...];...") and runs the no UI calibration;
	 * without points runs the plain no UI AAC.
	 * @param usersDataOfchkAndCalCartesianPts
	 * @param checkByAAC true if the points are given in cartesian coordinates
	 * @param calibrateForAngles
	 * @param calibrateForWindow
	 * @param calibrateWithUnBalancedProbeData 
	 * @throws TrackerException
	 */
	private void runNoUICompCal(String usersDataOfchkAndCalCartesianPts, boolean checkByAAC,
			boolean calibrateForAngles, boolean calibrateForWindow,
			boolean calibrateWithUnBalancedProbeData) throws TrackerException {
		double[][] pointsToCheck = null;
		try
		{
			// A null or empty string falls back to the plain runNoUIAAC, ignoring all the
			// calibration flags.
			if(usersDataOfchkAndCalCartesianPts != null && 
					usersDataOfchkAndCalCartesianPts.length() != 0 )
			{
				// Each semicolon-separated part is one point. A trailing semicolon adds no empty
				// part, because split drops trailing empty strings.
				String[] noUIAACPointsInEachLine = usersDataOfchkAndCalCartesianPts.split(";");
				// Seven columns per row: azimuth, zenith, distance, two values defaulting to -1, a
				// cycle count defaulting to 10 and a repeatability tolerance defaulting to
				// MAX_REPEATABILITY_TOLERANCE_FOR_AAC.
				pointsToCheck = new double[noUIAACPointsInEachLine.length][7];
				for(int i = 0, length = noUIAACPointsInEachLine.length; i < length; i++)
				{
					// Fields are split on commas and trimmed. A part with fewer than three fields
					// fails on the indexing with ArrayIndexOutOfBoundsException, which is not
					// turned into TrackerException the way a NumberFormatException is.
					String[] noUIAACPoint = noUIAACPointsInEachLine[i].split(",");
					double[] tempPVals = {Double.parseDouble(noUIAACPoint[0].trim()), 
							Double.parseDouble(noUIAACPoint[1].trim()),
							Double.parseDouble(noUIAACPoint[2].trim())};
					// Example: "0, 3, 4" becomes azimuth atan2(3, 0) = π/2, zenith acos(4/5) ≈
					// 0.6435 and distance 5. The return code of pointCartToSphere is not used.
					if(checkByAAC)	// AAC check - user gave cart pts
					{
						// points are in cartesian format; convert them to spherical
						pointCartToSphere(tempPVals);
					}
					// else user gave spheric pts in az, zen, dist format.	
					pointsToCheck[i][0] = tempPVals[0];
					// Negative angles are shifted to positive. A zenith of -π, which
					// pointCartToSphere gives for a point on the negative z axis, becomes π.
					if(pointsToCheck[i][0] < 0)
					{
						pointsToCheck[i][0] = makeAnglePositive(pointsToCheck[i][0]);
					}
					pointsToCheck[i][1] = tempPVals[1];
					if(pointsToCheck[i][1] < 0)
					{
						pointsToCheck[i][1] = makeAnglePositive(pointsToCheck[i][1]);
					}
					pointsToCheck[i][2] = tempPVals[2];
					// set the default values for non existing values
					pointsToCheck[i][3] = -1;
					// These -1, 10 and tolerance defaults stay unless the part has 5, 6 or 7
					// fields.
					pointsToCheck[i][4] = -1;
					pointsToCheck[i][5] = 10;
					pointsToCheck[i][6] = MAX_REPEATABILITY_TOLERANCE_FOR_AAC;
					// Extra fields are read only for 5, 6 or 7 fields. With 4 fields, or more than
					// 7, everything after the third is ignored and the defaults stay.
					if(5 == noUIAACPoint.length)
					{
						pointsToCheck[i][3] 
						  = Double.parseDouble(noUIAACPoint[3].trim());
						pointsToCheck[i][4]  
						    = Double.parseDouble(noUIAACPoint[4].trim());
					}
					else if(6 == noUIAACPoint.length)
					{
						pointsToCheck[i][3] 
						  = Double.parseDouble(noUIAACPoint[3].trim());
						pointsToCheck[i][4]  
						    = Double.parseDouble(noUIAACPoint[4].trim());
						pointsToCheck[i][5]  
						    = Double.parseDouble(noUIAACPoint[5].trim());	// no of cycles 
					}
					else if(7 == noUIAACPoint.length)
					{
						pointsToCheck[i][3] 
							= Double.parseDouble(noUIAACPoint[3].trim());
						pointsToCheck[i][4]
						    = Double.parseDouble(noUIAACPoint[4].trim());
						pointsToCheck[i][5]
						    = Double.parseDouble(noUIAACPoint[5].trim());	// no of cycles
						pointsToCheck[i][6] 
						    = Double.parseDouble(noUIAACPoint[6].trim());	// max repeatability
					}
				}
				// Starts the run with the parsed rows; checkByAAC is not needed past this point
				// because every row is now spherical.
				runNoUICompCal(pointsToCheck, calibrateForAngles, 
							   calibrateForWindow, calibrateWithUnBalancedProbeData);
			}
			else
			{
				runNoUIAAC();
			}
		}
		catch(NumberFormatException e)
		{
			throw new TrackerException("Invalid data format.");
		}
	}
	
	/**
	 * Method to run No UI Automatic Angles Calibration / Compensation 
	 * accepts collection of points set in spherical coordinate system
	 * @throws TrackerException
	 */
	private void runNoUICompCal(double[][] usersDataOfchkAndCalSphericalAngles,
			boolean calibrateForAngles, boolean calibrateForWindow,
			boolean calibrateWithUnBalancedProbeData) throws TrackerException
	{
		// Same interface and capability gate as runNoUIAAC. Window calibration additionally needs
		// isNoUIAACWithCompensationOptionSupported.
		if((trackerIntf instanceof TrackerVector || trackerIntf instanceof TrackerCypher)	&& 
				isAACNoUICapable())
		{
			if(calibrateForWindow && !isNoUIAACWithCompensationOptionSupported())
			{
				throw new UnsupportedFeatureException("Feature not supported");
			}

			// Null for a null array. The String overload always passes at least one row, so the
			// option text is non-empty there.
			String noUIAANouserPointsOption = parseNoUIPointsToString(usersDataOfchkAndCalSphericalAngles);
			if(noUIAANouserPointsOption != null && noUIAANouserPointsOption.length()>0)
			{
				// The flags travel as 0 or 1 after '@', and the unbalanced-probe flag is forced to
				// 0 unless window calibration is on. Example: angles true, window false,
				// unbalanced true gives "@1,0,0"; all three true gives "@1,1,1".
				int iCalibrateForAngles = calibrateForAngles ? 1 : 0;
				int iCalibrateForWindow = calibrateForWindow ? 1 : 0;
				int iCalibrateWithUnBalancedProbeData = 
					(calibrateForWindow && calibrateWithUnBalancedProbeData) ? 1 : 0; 
				// Result for one default row at the origin direction: the AAC string, then "
				// -UserPoints 0.0, 0.0, 0.0, -1.0, -1.0, 10.0, 5.0E-6;@1,0,0". It still starts
				// with the AAC string, so startApplicationFrame records trackerApp and
				// abortNoUIAAC matches.
				noUIAppParams = NO_UI_AAC_COMPIT_PARAMS 
						+ " -UserPoints " + noUIAANouserPointsOption
						+ "@" + iCalibrateForAngles + "," + iCalibrateForWindow + "," + iCalibrateWithUnBalancedProbeData;
				
			}
			// A local flag of true makes the start wait for the reply, so trackerApp is set before
			// waitForNoUIAppToClose reads it.
			boolean blockingFlag = true;
			startApplicationFrame("CompIT", noUIAppParams, false, blockingFlag);
			waitForNoUIAppToClose();
		}
		else
		{
			throw new UnsupportedFeatureException("Feature not supported");
		}
	}

	/**
	 * Aborts the running no UI application once it has run for at least 10 seconds.
	 */
	private boolean abortNoUIComp() throws TrackerException {
		// Example: a run started at second 100 and aborted at second 103 has run 3 seconds, so the
		// call sleeps 7 more before abortApp. Whole seconds are used on both sides, so the real
		// wait can be off by up to a second.
		if(trackerApp != null)
		{
			// Wait for the NO UI mode app to stabilize before aborting it.
			int timeoutSeconds = 10; 
			long validIntrReqTimeSeconds = 
				(System.currentTimeMillis() / 1000) - startingTimeForNoUIComp;
			long timeToWait = (timeoutSeconds - validIntrReqTimeSeconds);
			
			// At 10 or more seconds of run time no sleep happens. An interrupt cuts the sleep
			// short and the abort still goes ahead.
			if(timeToWait > 0)
			{
				try {
					// sleep for the rest of timeout secs before interrupting it.
					Thread.sleep(timeToWait*1000);
					}catch (InterruptedException e) {
					}
			}
			// true is returned once abortApp returns, whatever state the application was in.
			trackerApp.abortApp();
			return true;
		}
		// With no recorded application, e.g. after a blocking start of some other application,
		// this throws instead of returning false.
		throw new UnsupportedFeatureException("Feature not supported");
	}
	
	/**
	 * Entries are {address, id} pairs. An id already present, compared case-insensitively, is not
	 * added again, so a tracker that answers on several interfaces or queries counts once, with
	 * the first address seen.
	 */
	private static void checkAndAddMatchingTrackerToList(Vector vec, String ipAddr, String id)
	{
		for (int index = 0; index < vec.size(); index++)
		{
			Object[] objvals = (Object[]) vec.get(index);
			if (objvals != null && id.equalsIgnoreCase((String) objvals[1]))
				return;
		}
		vec.add(new Object[]{ipAddr, id});
	}
			
	/**
	 * Returns {address, serial} for the single matching tracker, or null when none answers. It
	 * throws when the interfaces cannot be listed or when several trackers match.
	 */
	private static Object[] getTrackerIPAddressFromSerialNumber(String serNum)
	throws TrackerException
	{
		Object[] trackerIPSerSuffPair = null;
		Vector vecOfNICsHostAddresses = null;
		try
		{
			vecOfNICsHostAddresses = getNICsHostAddresses();
		}
		catch (SocketException e)
		{
			throw new InternalTrackerException("Failed to obtain NIC addresses.");
		}
		// An empty interface list is reported the same way as a failure to list the interfaces.
		if (vecOfNICsHostAddresses.size() == 0)
			throw new InternalTrackerException("Failed to obtain NIC addresses.");
		// A quick pass with SHORT_TIME_OUT (300 ms per receive) comes first; only if it finds
		// nothing is the whole query set repeated with LONG_TIME_OUT (3000 ms). A several-matches
		// exception from the first pass ends the search.
		trackerIPSerSuffPair = getTrackerIPAddressFromSerialNumber(serNum, vecOfNICsHostAddresses, SHORT_TIME_OUT);
		if(trackerIPSerSuffPair==null)
		{
			trackerIPSerSuffPair =getTrackerIPAddressFromSerialNumber(serNum, vecOfNICsHostAddresses, LONG_TIME_OUT);			
		}
		return trackerIPSerSuffPair;
	}
	
	/**
	 * Tries up to three queries in turn and stops at the first that yields exactly one match. Each
	 * query resets the shared reply list, so matches are never combined across queries.
	 */
	private static Object[] getTrackerIPAddressFromSerialNumber(String serNum,
			Vector vecOfNICHostAddresses, int timeOut) throws InternalTrackerException,
			TrackerException, NumberFormatException 
	{
		// The multicast group can be overridden by the smx.discovery.newGroup property;
		// smx.discovery.oldGroup does the same for the third query.
		String sipAddressBroadAdd = System.getProperty("smx.discovery.newGroup", "239.0.0.40");
		int nport = 54000;
		String sSRv2PktCmd = "TrackerV2 network command all get wlan0";
		// Only this first query drops replies from other networks (stopOnSuccess true). The next
		// two keep them with the same-network digit 0 appended by addToList.
		Object[] ret  = getTrackerIPAddressFromSerialNumber(serNum, nport, sipAddressBroadAdd, sSRv2PktCmd, vecOfNICHostAddresses, timeOut, true);
		if(ret==null)
		{
			ret = getTrackerIPAddressFromSerialNumber(serNum, nport, sipAddressBroadAdd, "TrackerV2 network command all get eth1", vecOfNICHostAddresses, timeOut, false);
		}
				
		if(ret==null)
		{
			// older trackers answer the identification request on another group and port
			String IPResBroadAdd = System.getProperty("smx.discovery.oldGroup", "224.0.0.40");
			// The third query uses another group, port and request text, and its replies are
			// parsed by the fixed-width branch below.
			int Ipport = 4000;
			ret = getTrackerIPAddressFromSerialNumber(serNum, Ipport, IPResBroadAdd, "Tracker IP Address Identification", vecOfNICHostAddresses, timeOut, false);
		}
		
		return ret;
	}

	private static Object[] getTrackerIPAddressFromSerialNumber(String serNum, int nport,
			String sipAddressBroadAdd,String sPktCmd, Vector vecOfNICHostAddresses,
			int timeOut, boolean stopOnSuccess) throws InternalTrackerException,
			TrackerException {
		InetAddress groupAddress = null;
		try {
			// An unknown group name leaves groupAddress null, which is passed on unchanged.
			groupAddress = InetAddress.getByName(sipAddressBroadAdd);
		} catch (UnknownHostException e) {
		}
		return getTrackerIPAddressFromSerialNumber(serNum, nport, groupAddress, sPktCmd, vecOfNICHostAddresses, timeOut, stopOnSuccess);
	}

	/**
	 * Milliseconds per receive call, applied through setSoTimeout.
	 */
	private static final int SHORT_TIME_OUT = 300;
	private static final int LONG_TIME_OUT = 3000;
	
	/**
	 * Based on the serial number, finds the tracker in the network and returns an
	 * array of size 2 with 1st elem of the array being the IP Address of the tracker
	 * sent a network broadcast and 2nd being the serial number. Null is returned if not
	 * found.
	 */
	private static Object[] getTrackerIPAddressFromSerialNumber(String serNum, int nport,
			InetAddress groupAddress, String message, 
			Vector vecOfNICHostAddresses, int timeOut, boolean stopOnSuccess) throws InternalTrackerException,
			TrackerException {
		// dpVectorList is static and shared by every call, so replies from an earlier query are
		// dropped here before this query's replies are collected.
		dpVectorList.clear();
		for (int j = 0; j < vecOfNICHostAddresses.size(); j++) // loop for multiple nic's
		{
			InetAddress nicInetAddress = (InetAddress) vecOfNICHostAddresses.elementAt(j);
			String nicIPAddr = nicInetAddress.getHostAddress();
			String nicIPAddrPrefix = nicIPAddr.substring(0, nicIPAddr.lastIndexOf("."));
			MulticastSocket s = null;
			byte[] data; 
			try
			{
				// A socket is bound to the query port on each interface in turn, so replies are
				// collected per interface.
				s = new MulticastSocket(nport);
				// false asks the JDK to keep multicast loopback enabled; with smx.discovery.nic
				// set to a loopback interface, replies can then arrive through it.
				s.setLoopbackMode(false);
				s.setInterface(nicInetAddress);
				s.joinGroup(groupAddress);
				DatagramPacket dp =  null; 
				// The length is the String length while the bytes come from getBytes() in the
				// platform charset; the request strings used here are plain ASCII, where the two
				// agree.
				int size = message.length();
				dp = new DatagramPacket(message.getBytes(),
						size, groupAddress, nport);
				s.send(dp);

				// The timeout applies to each receive, so listening ends only after a full timeOut
				// with no packet, and every reply restarts the wait.
				s.setSoTimeout(timeOut);// msec
				boolean stopNow = false;

				while (!stopNow) {
					try {
						// A fresh 112-byte buffer per reply; per DatagramSocket rules, a longer
						// datagram is cut to 112 bytes.
						data = new byte[112];
						dp = new DatagramPacket(data, data.length);
						s.receive(dp);

						if (dp != null) {
							// Only the bytes actually received are used, because addToList builds
							// the string from the packet's length.
							addToList(nicIPAddrPrefix , dp, stopOnSuccess);
							dp = null;
						}
					} catch (SocketTimeoutException e) {
						stopNow = true;
					}
				}
				s.close();
			} catch (IOException e) {
				// An IO failure on any interface aborts the whole search instead of moving on to
				// the next one.
				throw new InternalTrackerException("Failed to find tracker using broadcast address.");
			} 

		}

		// Every kept reply is now matched against the requested serial; at most one distinct id
		// may remain.
		Vector vecMatchingTrackers = new Vector(10);
		for (int dpCount = 0; dpCount < dpVectorList.size(); dpCount++) {
			String sMcastDP = (String)(dpVectorList.elementAt(dpCount));
			if (sMcastDP == null) continue;

			if(sMcastDP.startsWith(TrackerV2_CMDResp))
			{
				if(sMcastDP.length() <= TrackerV2_CMDResp.length())
					continue;
				// Skips the prefix and the space after it, then splits on single spaces. Token 0
				// is compared with the serial and token 4 is kept as the address.
				String[] strResp = sMcastDP.substring(TrackerV2_CMDResp.length() + 1, sMcastDP.length()).split(" ");
				if(strResp.length < 5)
					continue;

				String trackerIPAddr = strResp[4];
				String trackerSerNum = strResp[0];

				String[] retSer = checkAndGetTrkIndex(serNum, trackerSerNum);
				if (retSer[0].equals(retSer[1])) 
				{
					checkAndAddMatchingTrackerToList(vecMatchingTrackers, trackerIPAddr, trackerSerNum);
				}
			}
			else if(sMcastDP.startsWith(OLD_RESP))
			{
				// Fixed-width fields: a 16-character header, then 16-character fields holding the
				// address, a skipped field, the serial as a dotted quad, and optionally a WiFi
				// marker with two more addresses.
				int nextIPIndex = 0;
				int nEachParamlength = 16;
				int nallParamStartIndex = nEachParamlength;
								
				// The header plus three fields, 64 characters, must be present before any field is
				// read.
				if(sMcastDP.length() < nallParamStartIndex + 3 * nEachParamlength)
					continue;
				String sExtractedParam = sMcastDP.substring(nallParamStartIndex,
						sMcastDP.length());

				// Field 0 is the address; the pre-increment leaves nextIPIndex at 1, and the next
				// line skips field 1.
				String vectorIPAdr = sExtractedParam.substring(nextIPIndex
						* nEachParamlength, ++nextIPIndex * nEachParamlength)
				.trim();

				nextIPIndex++; // skip server prt
				String trackerTrkSerNum;
				try
				{
					trackerTrkSerNum = StringToLong(sExtractedParam.substring(nextIPIndex
							* nEachParamlength, ++nextIPIndex * nEachParamlength)
							.trim());
				}
				catch(NumberFormatException e)
				{
					continue;
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					continue;
				}
				// retSer[0] is the tracker serial trimmed to the compared length and retSer[1] is
				// the user's; the reply matches only when they are equal.
				String[] retSer = checkAndGetTrkIndex(serNum, trackerTrkSerNum);
				String trackerSerNum = retSer[0];
				String uSerNum = retSer[1];
				
				String trackerWiFiOn = "";
				// The optional fourth field is read only when the reply has room for it.
				if(sExtractedParam.length() >= 4 * nEachParamlength)
				{
					trackerWiFiOn = 
						sExtractedParam.substring(nextIPIndex * nEachParamlength, ++nextIPIndex * nEachParamlength).trim();	
					
					// With the WiFi marker, field 4 replaces the address taken from field 0. A
					// reply too short for six fields is skipped.
					if(trackerWiFiOn.trim().equals("WIFI_ON"))
					{
						if(sExtractedParam.length() < 6 * nEachParamlength)
							continue;
						// WiFi on: the next field holds the address to use
						vectorIPAdr = sExtractedParam.substring(nextIPIndex
								* nEachParamlength, ++nextIPIndex * nEachParamlength)
						.trim();

						String trackerWLANIPAdr = sExtractedParam.substring(nextIPIndex
								* nEachParamlength, ++nextIPIndex * nEachParamlength)
								.trim();
					}
					
				}
				// The untrimmed serial from field 2 is what gets stored as the id.
				if (trackerSerNum.equals(uSerNum))
				{
					checkAndAddMatchingTrackerToList(vecMatchingTrackers,
								vectorIPAdr, trackerTrkSerNum);
				} 
			}
		}

		// Exactly one distinct id is returned as {address, id}, two or more throw, and none gives
		// null so the caller tries the next query.
		if (1 == vecMatchingTrackers.size()) {
			Object[] a = (Object[]) vecMatchingTrackers.firstElement();
			return a;
		}
		else if (vecMatchingTrackers.size()>1)
		{
			// two or more trackers found matching the serial number
			throw new TrackerException("Please use the unique and full serial number from the back of the tracker as multiple trackers are found on the network that match the same serial number ending in \"" + serNum + "\".");
		}
		return null;
	}
	
	/**
	 * Reply prefix of the newer query format, also used to tell the formats apart in addToList.
	 */
	private static final String TrackerV2_CMDResp="TrackerV2 network response";

	/**
	 * Reply prefix of the fixed-width format.
	 */
	private static final String OLD_RESP = "Tracker IP Resp";
	
	/**
	 * Trims both serials to a common trailing length so a user may type only the end of the
	 * serial. Example: tracker "LT12345" with user "2345" compares "2345" with "2345" and matches,
	 * while user "345" (3 characters) compares the full "LT12345" with "345" and fails. At least
	 * four trailing characters are therefore needed.
	 */
	private static String[] checkAndGetTrkIndex(String userSerNum, String tempSerNum )
	{
		if (tempSerNum.length() > 3)
		{
			String trackerSerNum = tempSerNum;
			String uSerNum = userSerNum;

			int trackerPsl = trackerSerNum.length();
			int uSerialNumPsl = uSerNum.length();

			// A user serial longer than the tracker's keeps only its last characters, e.g.
			// "XLT12345" against "LT12345" becomes "LT12345".
			if (uSerialNumPsl > trackerPsl)
			{
				uSerialNumPsl = trackerPsl;
				uSerNum = uSerNum.substring(uSerNum.length()-uSerialNumPsl, uSerNum.length());
			}    		      		   	
			// Only a user part of 4 or more characters trims the tracker serial; shorter input
			// leaves the tracker serial whole, so it cannot match unless both are equal.
			if (uSerialNumPsl > 3)
			{
				if (uSerialNumPsl <= tempSerNum.length())
				{
					trackerSerNum = trackerSerNum.substring(trackerSerNum.length() - uSerialNumPsl, trackerSerNum.length());    			
				}
				else
				{
					trackerSerNum = tempSerNum;
				}
			}
			return new String[] {trackerSerNum, uSerNum};
		}
		// A tracker serial of 3 characters or fewer is compared whole.
		return new String[] {tempSerNum, userSerNum};
	}
	

	/**
	 * Returns the IPv4, non-loopback addresses of all network interfaces.
	 * @throws SocketException
	 */
	private static Vector getNICsHostAddresses() throws SocketException {
		// Lists the IPv4 addresses of all interfaces, skipping loopback, unless smx.discovery.nic
		// names one interface; then only that interface is used, loopback included.
		Vector vecOfNICs = new Vector(10, 1);
		String nicName = System.getProperty("smx.discovery.nic"); // e.g. lo: only that NIC, loopback included
		try {

			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
			.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				// Interfaces are compared by exact name.
				if (nicName != null && !nicName.equals(ni.getName())) continue;
				for (Enumeration enumIPAddress = ni.getInetAddresses(); enumIPAddress
				.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIPAddress
					.nextElement();
					//No loopback addresses and ipv6 addresses should be allowed.
					if(inetAddress instanceof Inet6Address || (nicName == null && inetAddress.isLoopbackAddress()))
						continue;
					
					// An interface can contribute several IPv4 addresses, and each is queried
					// separately.
					vecOfNICs.addElement(inetAddress);
				}
			}

			return vecOfNICs;
		} catch (SocketException e) {
			throw e;
		}

	}
	
	/**
	 * Reply strings collected by addToList and read by the matching loop, each ending with the
	 * same-network digit.
	 */
	private static Vector dpVectorList = new Vector(10);
	/**
	 * Adds a tracker response to the dpVectorList, followed by 1 if the tracker is
	 * on the same network as the NIC and 0 otherwise. With stopOnSuccess, responses
	 * from other networks are dropped.
	 */
	private static void addToList(String nicIPAddrPrefix, DatagramPacket dp, boolean stopOnSuccess) {
		String trPrefix;
		// The caller already removed the last octet; this removes one more, leaving the first two
		// octets, e.g. "192.168".
		nicIPAddrPrefix = nicIPAddrPrefix.substring(0, nicIPAddrPrefix.lastIndexOf("."));
		String trackerStr = new String(dp.getData(), 0, dp.getLength());
		// Anything else on the group, such as the query itself, is ignored.
		if(trackerStr.startsWith(OLD_RESP) || 
				trackerStr.startsWith(TrackerV2_CMDResp))
		{
			String trackerTrkIPAddr = "";
			if(trackerStr.startsWith(OLD_RESP))
			{
				if(trackerStr.length() < 32)
					return;
				// Old format: the address is the 16-character field right after the 16-character
				// header.
				trackerTrkIPAddr = trackerStr.substring(16, trackerStr.length()).substring(0, 16).trim();
			}
			else if(trackerStr.startsWith(TrackerV2_CMDResp))
			{
				// A newer-format reply mentioning failure or bad format anywhere in its text is
				// dropped.
				if(trackerStr.contains("Fail") || trackerStr.contains("Invalid Format")){
					return;
				}
				if(trackerStr.length() <= TrackerV2_CMDResp.length())
					return;
				String[] strResp = trackerStr.substring(TrackerV2_CMDResp.length() + 1, trackerStr.length()).split(" ");
				if(strResp.length < 5)
					return;
				trackerTrkIPAddr = strResp[4];
				// A reply whose address token is "None" carries no usable address and is dropped.
				if (trackerTrkIPAddr.equalsIgnoreCase("None")) {
					return;
				}
			}
			
			// An address with fewer than two dots cannot be reduced to two octets, so the reply is
			// dropped.
			int lastDot = trackerTrkIPAddr.lastIndexOf(".");
			if(lastDot < 0)
				return;
			trPrefix = trackerTrkIPAddr.substring(0, lastDot);
			// compare the first two octets of the tracker and NIC addresses
			int prefixDot = trPrefix.lastIndexOf(".");
			if(prefixDot < 0)
				return;
			trPrefix = trPrefix.substring(0, prefixDot);
			int sameSubnet =0;
			if(nicIPAddrPrefix.equals(trPrefix))
			{
				sameSubnet=1;
			}
				
		    // On the first query only replies from the interface's own network are kept.
		    if(stopOnSuccess && sameSubnet==0)
			{
				return;
			}
			// The digit is appended without a separator, so it ends up at the end of the last
			// field of the stored reply.
			trackerStr = trackerStr+sameSubnet;
			dpVectorList.add(trackerStr);
		}
	}
	
	private static String StringToLong(String s) 
	{
		int[] a = new int[4];	    
		StringTokenizer st = new StringTokenizer(s, ".");
		int i = 0;		
		while (st.hasMoreTokens()) {
			// A fifth part throws ArrayIndexOutOfBoundsException, and a non-number throws
			// NumberFormatException; the fixed-width parser catches both and skips the reply.
			a[i++] = Integer.parseInt(st.nextToken());
		}
		long l = 0;
	    // Each part is weighted by 256 to the power of its distance from the right end.
	    for (i = 0; i < 4; i++) 
	    {
	    	l += a[3-i]*Math.pow(256, i);
	    }
	    return Long.toString(l);
	}
	
	/** Returns the IP address of the tracker given by serial number or IP address,
	 *  checking that its type matches the type of the driver object.
	 * */
	static String checkAndGetIPAddress(String userParam, String driverTrackerType) 
	throws TrackerException
	{
		// Resolves the parameter the way the constructor does and insists that the probed type
		// matches the driver's type, case ignored, before returning the address.
		if(null != userParam)
			userParam = userParam.trim();
		String[] retType = getTrackerIPAndType(userParam);
		String trackerType = retType[0];

		// A type mismatch is refused even though the address was found.
		if(!trackerType.equalsIgnoreCase(driverTrackerType))
		{
			throw new TrackerException("Illegal connection attempt detected. " +
			"(Trying to connect to a tracker of type \""+trackerType+"\" using a " +
					"driver object of type \""+driverTrackerType+"\".) Please use the serial number or " +
							"IP address while creating the driver object and empty connect method or the same parameter.");
		}
		// Element 1 of the pair is the address.
		return retType[1];
	}
	
	/**
	 * Returns true if the user parameter can be treated as a valid IP Address after 
	 * filtering invalid ip addresses. False otherwise.
	 * @throws TrackerException 
	 */
	private static boolean isUserParameterValidIPAddress(String userParameter)
	throws TrackerException
	{
		String IPNews[] = userParameter.split("\\.");
		int[] partsOfUsrIP = new int[4];
		boolean isValidIPAddress = false;
		
		// Any other part count, e.g. three parts, returns false without parsing.
		if(4 == IPNews.length)
		{
			isValidIPAddress = true;
			try {
				for (int i = 0; i < 4; i++) {
					partsOfUsrIP[i] = Integer.parseInt(IPNews[i]);
					// check for valid IP address..
					if((partsOfUsrIP[i] < 0) || (partsOfUsrIP[i] > 255))
					{
						// The range check throws rather than returning false, so an out-of-range
						// address never goes to serial-number discovery.
						throw new ConnectFailedException("Illegal IP address specified.");
					}
				}
			} catch (NumberFormatException e) {
				// Any non-numeric part makes the whole text a serial number candidate.
				isValidIPAddress = false;
			}
		}
		return isValidIPAddress;
	}
	
	/**
	 * Method to identify tracker type and IP Address from given serial number or valid
	 * IP Address of the tracker.
	 * @param userParams - Serial number or IP Address of the tracker.
	 * @return Tracker's type and IP address in that order.
	 * @throws TrackerException
	 */
	private static String[] getTrackerIPAndType(String userParams) 
	throws TrackerException
	{
		// The non-identifying form, which only changes the wording of failure messages.
		return getTrackerIPAndType(userParams, false);
	}

	/**
	 * Returns tracker's type and IP address either from its serial number or its 
	 * IP address specified by the user.
	 * @param userParams - Serial number or IP Address of the tracker.
	 * @throws TrackerException
	 */
	private static String[] getTrackerIPAndType(String userParams,
			boolean identifying)throws TrackerException 
	{
		// An address is used as given; anything else is treated as a serial number and discovered.
		// The address is then checked over an Ftp connection, and the tracker type comes from the
		// first of four data tags it can read.
		boolean isValidIPAddr = isUserParameterValidIPAddress(userParams.trim());
		String trackerAddr = null;
		String exmsg = null;
		if (isValidIPAddr)
		{
			trackerAddr = userParams;
		}
		else
		{
			try
			{
				// Discovery returns {address, serial} or null; only the address is used.
				Object[] objvals = getTrackerIPAddressFromSerialNumber(userParams.trim());
				if(objvals != null)
					trackerAddr = (String) objvals[0];
			}
			catch(TrackerException ex)
			{
				// Only a TrackerException message, such as the several-matches message, reaches
				// the caller. Other exceptions leave exmsg null, so the generic message below is
				// used.
				exmsg = ex.getText();
			}
			catch(Exception ex)
			{
			}
		}
		
		String ipAddress = trackerAddr;
		// Null only for a serial number that was not found, since a valid address is always kept.
		if(ipAddress == null)
		{
			String msg = "";
			if (!isValidIPAddr)
			{
				// Whether the text was being identified (constructor) or connected to decides the
				// wording of the generic message.
				if (exmsg == null)
				{
					msg += identifying ?
							("Failed to identify tracker type from serial number# \""+userParams+"\".") :
								("Failed to connect to tracker with serial number# \""+userParams+"\".");
					msg += " Please make sure you enter the full serial number from the back of the tracker. If tracker is in WiFi mode, make sure you are connected to the tracker's SSID.";
				}
				else
				{
					msg = exmsg;
				}
			}
			throw new TrackerException(msg);
		}
		// check for the tracker type and return also
		// if type is found to be correct - saves time during connect.
		Ftp ftpDriver = new Ftp();
		boolean isFtpConnected = false;
		try
		{
			// Fixed user "user" with an empty password, the same credentials connect() sends.
			ftpDriver.connect(ipAddress, "user", "");
			isFtpConnected = true;
		}
		catch(FtpException fex)
		{
			fex = null;
			
			// An address the user typed gets advice to check the network or use the serial number
			// instead; a discovered address gets only the reachability advice.
			if (isValidIPAddr)
			{
				String msg = identifying ? "Failed to identify tracker type from \""+userParams+"\"." : "";
				if (ipAddress != null)
				{
					msg += "Please check network settings to verify Tracker" +
					" @ \""+ipAddress+"\" is reachable. If tracker is in WiFi mode, " +
							"make sure you are connected to the tracker's SSID. " +
							"Alternately, use the tracker's serial number (printed at the back of the tracker)" +
							" instead of the IP address.";
				}
				throw new TrackerException(msg);
			}
			
			// The serial-number path ends here with its own message.
			String msg = identifying ? ("Failed to identify tracker type from serial number# \""+userParams+"\".") : "";
			if (ipAddress != null)
			{
				msg += "Please check network settings to verify Tracker" +
				" @ \""+ipAddress+"\" is reachable.";
			}
			throw new TrackerException(msg);		
		}
		
		String[] ret = null;
		// the tracker type is found by the first data tag the tracker can read.
		try
		{
			// Probe order matters: TrackerCypher is tried first, then three tags read through
			// TrackerVector.getTagData decide between TrackerVector, TrackerKeystone and
			// Tracker4xxx. The first tag that reads sets the type, and the value read is not used.
			DataTagUnsigned32 datatag = new DataTagUnsigned32("system.os_init.time.value");
			TrackerCypher.getTagData(ftpDriver,new DataTag[] {datatag});
			ret = new String[] {"TrackerCypher", ipAddress};
		}
		catch(TrackerException ex)
		{
			try
			{
				DataTagDouble datatag = new DataTagDouble("case_temperature.16.reading.value");
				TrackerVector.getTagData(ftpDriver,new DataTag[] {datatag});
				ret = new String[] {"TrackerVector", ipAddress};
			}
			catch(TrackerException ex2)
			{
				try
				{
					DataTagDouble datatag = new DataTagDouble("target.corrected.distance.value");
					TrackerVector.getTagData(ftpDriver,new DataTag[] {datatag});
					ret = new String[] {"TrackerKeystone", ipAddress};
				}
				catch(TrackerException ex3)
				{
					try
					{
						DataTagDouble datatag = new DataTagDouble("dist_corrected.output");
						TrackerVector.getTagData(ftpDriver,new DataTag[] {datatag});
						ret = new String[] {"Tracker4xxx", ipAddress};
					}
					catch(TrackerException ex4)
					{
						// When no tag reads, the message depends only on whether the call was
						// identifying.
						if(identifying)
						{
							throw new TrackerException("Failed to identify tracker type for \""+userParams+"\".");
						} 
						else
						{
							throw new TrackerException("Failed to identify tracker type to connect to.");
						}
					}
				}
			}
		}
		finally
		{
			// The Ftp session is closed whether or not a type was found, and a disconnect failure
			// is ignored.
			if(isFtpConnected)
			{
				try {
					ftpDriver.disconnect();
				} catch (FtpException ex5) {
					ex5 = null;
				}
					
				ftpDriver = null;
			}
		}

		return ret;
	}
	
	/**
	* Returns the percentage of the application that has completed.
	*/
	public int applicationPercentComplete(String appName)
	throws TrackerException
	{
		// Read from the interface object directly, like the exit code.
		return trackerIntf.applicationPercentComplete(appName);
	}
	
	/**
	 * Method to return SMART Warmup status
	 * 
	 * @throws TrackerException
	 */
	public int smartWarmupWaitState() throws TrackerException
	{
		// Follows blockingFlag; with it off this returns 0 at once.
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.GET_STABILITY_WAIT_STATE);
		Object[] response = doThreadTransaction(command, blockingFlag);
		if(response != null)
			return ((Integer)response[0]).intValue();
		else
			return 0;
	}
	
	/**
	 * Homes the tracker and returns the tracker's result.
 	 */
	public boolean home(boolean fastSearch, boolean waitForCompletion) throws TrackerException
	{
		// Unlike home(boolean), this sends the HOME_IF_TARGET_PRESENT code, always waits, and
		// returns the tracker's Boolean answer.
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.HOME_IF_TARGET_PRESENT);
		command[1] = new Boolean(fastSearch);
		command[2] = new Boolean(waitForCompletion);
		Object[] response = doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();		
	}
	
	public void resetCameras() throws TrackerException
	{
		// Only the code is set in the three-element array; the other elements stay null.
		Object[] command = new Object[3];
		command[0] = new Integer(CommandThread.RESET_CAMERAS);
		doThreadTransaction(command, blockingFlag);		
	}
	
	/**
	 * Search using camera with the given horizontal and vertical search ranges
	 * and no angles.
	 * @throws TrackerException
	 */
	public void comboSearch(double searchRange, double searchPattern, boolean waitForCompletion)
	throws TrackerException
	{
		// -1 fills the three angle slots; the two given values go into the horizontal and vertical
		// range slots.
		comboSearch(-1, -1, -1, searchRange, searchPattern, waitForCompletion);		
	}

	/**
	 * Search using camera at the given angles and no search ranges.
	 * 
	 */
	public void comboSearch(double h, double v, double a, boolean waitForCompletion)
	throws TrackerException
	{
		// -1 fills both range slots.
		comboSearch(h, v, a, -1, -1, waitForCompletion);		
	}	

	/**
	 * Search using camera and horiz/vert search ranges. 
	 * 
	 */
	public void comboSearch(double h, double v, double a, double horizontalRange, double verticalRange, boolean waitForCompletion) 
	throws TrackerException 
	{
		// Angles H V A and Using cameras and search ranges: horiz and vert
		Object[] command = new Object[7];
		// Layout: code, the three angles, horizontal range, vertical range, waitForCompletion.
		command[0] = new Integer(CommandThread.COMBO_SEARCH);
		command[1] = new Double(h);
		command[2] = new Double(v);
		command[3] = new Double(a);
		command[4] = new Double(horizontalRange);
		command[5] = new Double(verticalRange);
		command[6] = new Boolean(waitForCompletion);
		doThreadTransaction(command, blockingFlag);					
	}
	
	/**
	 * Sends only the three angles under its own code; comboSearch() passes -1 for all of them.
	 */
	public void comboSearchInternal(double h, double v, double a)
		throws TrackerException {
	Object[] command = new Object[4];
	command[0] = new Integer(CommandThread.COMBO_SEARCH_INTERNAL);
	command[1] = new Double(h);
	command[2] = new Double(v);
	command[3] = new Double(a);
	doThreadTransaction(command, blockingFlag);
	}
	/**
	 * All sensible available defaults...
	 */
	public void comboSearch() throws TrackerException {
	// Angles H V A and Using cameras and <NO search ranges: horiz and vert>
	comboSearchInternal(-1, -1, -1);
	}
	
	/**
	 * Empty unless the string constructor ran.
	 */
	public String getTrackerType()
	{		
		return trackerType;
	}
	
	
	/**
	 * Returns true if an AAC check passed since the tracker was initialized.
	 */
	public boolean didAACPassSinceInitialization() throws TrackerException
	{
		// Always waits; a null reply becomes NoDataAvailableException.
		Object[] command = new Object[1];
		command[0] = new Integer(CommandThread.DID_LAST_AAC_SINCE_INIT_PASS);
		Object[] response =	doThreadTransaction(command, true);
		if(response != null)
			return ((Boolean)response[0]).booleanValue();
		else
			throw new NoDataAvailableException();
	}

	/**
	 * Kept as a field so pointCartToSphere can write its zenith of -π for the negative z axis.
	 */
	private final double PI = Math.PI;
	/**
	 * x and y below this size count as zero, which selects the on-axis cases in pointCartToSphere.
	 */
	private final double TINY = 1.0e-14;	
	
	/**
	 * Converts the 3 length cart pt, in place, into azimuth, zenith and distance.
	 */
	private final int pointCartToSphere(double[] sphericPt3D)
	{
		// The array is overwritten in place; the return code marks the case taken.
		double r = 0.0;
		// Points on the z axis have no defined azimuth and are handled apart: origin gives all
		// zero and -1; positive z gives (0, 0, z) and -2; negative z gives (0, -π, -z) and -3.
		if(Math.abs(sphericPt3D[0]) < TINY && Math.abs(sphericPt3D[1]) < TINY)
		{
			if(Math.abs(sphericPt3D[2]) < TINY)
			{
				sphericPt3D[0] = sphericPt3D[1] = sphericPt3D[2] = 0.0;
				return (-1);
			}
			else if(sphericPt3D[2] > 0.0)
			{
				sphericPt3D[0] = 0.0;
				sphericPt3D[1] = 0.0;
				sphericPt3D[2] = sphericPt3D[2];
				return (-2);
			}
			else
			{
				// The negative zenith is made positive by the caller, giving π.
				sphericPt3D[0] = 0.0;
				sphericPt3D[1] = -PI;
				sphericPt3D[2] = -sphericPt3D[2];
				return (-3);
			}
		}
		else
		{
			// General case, e.g. (0, 3, 4): r = 5, azimuth atan2(3, 0) = π/2, zenith acos(4/5) ≈
			// 0.6435.
			r = get3DPtDistance(sphericPt3D);
			sphericPt3D[0] = Math.atan2(sphericPt3D[1], sphericPt3D[0]);
			sphericPt3D[1] = Math.acos(sphericPt3D[2] / r);
			sphericPt3D[2] = r;
			return (0);
		}
	}
	
	private double get3DPtDistance(double[] cartPt3D)
{
	// Euclidean length of the first three elements.
	return Math.sqrt((cartPt3D[0] * cartPt3D[0]) + (cartPt3D[1] * cartPt3D[1]) +
						  (cartPt3D[2] * cartPt3D[2]));
}

	/*
	 *	Hidden point calculation methods
	 */
	/**
	 * Measures points on a sphere and fits it; the status is 2 when a measurement
	 * reports status 2, 1 on a warning or a poor fit, 0 otherwise.
	 * @return hidden point calculation data
	 */
	private MeasurePointData hiddenPointMeasurement() throws TrackerException
	{
		// The caller's blocking and exclusive-access state is saved first so that the finally
		// block can restore it.
		final boolean blockingFlag = getBlocking();
		final boolean exclusiveAccess = exclusiveAccessForCurrentThread();
		// Exclusive access is claimed only if the caller does not already hold it, so that the
		// finally block releases only what this method took.
		if(!exclusiveAccess)
			setExclusiveAccess();
		try
		{
			ArrayList pointArray = new ArrayList();
			// With blocking on, the stop in the finally block waits for its reply, so the
			// measurement has ended before setBlocking, which refuses while a measurement runs,
			// restores the caller's value.
			setBlocking(true);
			// Rate 1 with a distance trigger of .001 passed to DistanceTrigger; the filter and
			// start trigger are the null kinds.
			startMeasurePoint(new MeasureCfg(1, new NullFilter(),
				new NullStartTrigger(), new DistanceTrigger(.001)));
			int fitStatus = 0;
			double startTime = 0f;
			// Collects until needMoreSphereData says the points are spread enough, or a record
			// reports status 2.
			while(SphereFit.needMoreSphereData(pointArray) && fitStatus != 2)
			{
				// Polls the buffer and reads exactly the counted records in one call.
				int availRec = availableMeasurements();
				if(availRec > 0)
				{
					MeasurePointData[] measData = readMeasurePointData(availRec);
					// The time of the last record read becomes the time stamp of the result.
					startTime = measData[availRec - 1].time();
					for(int i = 0; i < availRec; i++)
					{
						// A status 2 record ends the batch. Points before it are kept, and the
						// outer loop then stops because fitStatus is 2.
						if(measData[i].status() == 2)
						{
							fitStatus = 2;
							break;
						}
						// Converts azimuth, zenith and distance to x, y, z. Example: zenith π/2,
						// azimuth 0, distance 2 gives (2, 0, 0).
						double[] point =
						{
							measData[i].distance() * Math.sin(measData[i].zenith()) * Math.cos(measData[i].azimuth()), 
							measData[i].distance() * Math.sin(measData[i].zenith()) * Math.sin(measData[i].azimuth()), 
							measData[i].distance() * Math.cos(measData[i].zenith())
						};
						pointArray.add(point);
						// Status 1 on any record marks the result as a warning but keeps
						// collecting.
						if(measData[i].status() == 1)
							fitStatus = 1;
					}
				}
			}
			// At least 50 points are needed. The loop normally ends only after more than 500, so
			// this mainly guards the early stop on status 2.
			if(pointArray.size() < 50)
				throw new TrackerException("Not enough data to compute hidden point");
			// toArray fills this array with the stored point arrays, because the sizes are equal.
			double[][] pointCloud = 
			new double[pointArray.size()][3];
			pointArray.toArray(pointCloud);
			// Points are already Cartesian, hence polar false. The result is centre azimuth,
			// zenith and distance, then radius, mean error, max error and spread of distances.
			double[] sphereData = SphereFit.computeSphereAndResiduals(pointCloud, false);
			// The tolerance grows with the centre distance. Example: at distance 5 it is 0.00002 +
			// 0.000025 = 0.000045, so a mean error above 0.00001485 or a max error above 0.000036
			// gives status 1.
			double maxErr = (.00002 + .000005 * sphereData[2]);
			
			// A status of 1 or 2 from the records is never lowered, and a poor fit can only raise
			// 0 to 1.
			if(fitStatus == 0 && ((sphereData[4] > (maxErr * .33))
				|| (sphereData[5] > (maxErr * .8))))
				fitStatus = 1;
			// The centre is returned as a point measurement, with the distance spread as the only
			// standard deviation value.
			return new MeasurePointData(startTime, sphereData[0], sphereData[1], sphereData[2], fitStatus,
			new MeasurePointStdDev(0d, 0d, sphereData[6]));
		}
		finally
		{
			// Runs on every path, failures included. The stop comes first while blocking is still
			// on, and exclusive access is released last.
			stopMeasurePoint();
			setBlocking(blockingFlag);
			if(!exclusiveAccess)
				clearExclusiveAccess();
		}
	}
	
	// Hidden Sphere Fit code
	private static class SphereFit
	{
		/**
		 * Point count that must be exceeded before the spread checks run at all.
		 */
		public static int minPts = 500;
		/**
		 * The two farthest points must be more than this apart.
		 */
		public static double minDist = 0.10;
		/**
		 * Collecting ends once any point lies more than this beyond the plane through the three
		 * extreme points.
		 */
		public static double planeDist = 0.025;

		// returns azimuth, zenith and distance of the centre, radius, mean error, max error, std dev
		public static double[] computeSphereAndResiduals(double pointCloud[][], boolean polar)
		{
			// Mean and max are taken over the absolute differences between each point's distance
			// to the centre and the radius.
			int nPts = pointCloud.length;
			double l1 = 0d, l2 = 0d;
			double[] dist = new double[nPts];
			// With polar true the rows are read as azimuth, zenith, distance and converted first.
			double[][] points = polar ? cartesian(pointCloud) : pointCloud;
			
			double[] crd = sphereFit(points);
			for(int i = 0; i < nPts; i++)
			{
				double dx = points[i][0] - crd[0];
				double dy = points[i][1] - crd[1];
				double dz = points[i][2] - crd[2];
				
				dist[i] = Math.sqrt(dx * dx + dy * dy + dz * dz);
				// l2 keeps the largest difference and l1 sums them for the mean.
				double err = Math.abs(crd[3] - dist[i]);
				if(err > l2)
					l2 = err;
				l1 += err;
			}
			// The fitted centre is reported in spherical form, while the radius stays as fitted.
			double[] cpr = spherical(crd);
			return new double[]
			{
				cpr[0], cpr[1], cpr[2], crd[3], l1 / (double)nPts, l2, stdDev(dist)
			};
		}
		
		// return x, y, z, rad
		private static double[] sphereFit(double[][] point)
		{
			// Least-squares solve of d + a x + b y + c z + x^2 + y^2 + z^2 = 0
			// for d, a, b, c, then the centre and radius.
			int nPts = point.length;
			
			// Sums for the normal equations: tmp1 collects the first and second moments of x, y,
			// z, and tmp2 collects r² = x²+y²+z² alone and times each coordinate.
			double[] tmp1 = new double[9];
			double[] tmp2 = new double[4];
			for(int i = 0; i < nPts; i++)
			{
				tmp1[0] += point[i][0];
				tmp1[1] += point[i][1];
				tmp1[2] += point[i][2];
				tmp1[3] += point[i][0] * point[i][0];
				tmp1[4] += point[i][0] * point[i][1];
				tmp1[5] += point[i][0] * point[i][2];
				tmp1[6] += point[i][1] * point[i][1];
				tmp1[7] += point[i][1] * point[i][2];
				tmp1[8] += point[i][2] * point[i][2];
				double tmp3 = point[i][0] * point[i][0] + point[i][1] * point[i][1] +
				point[i][2] * point[i][2];
				tmp2[0] += tmp3;
				tmp2[1] += tmp3 * point[i][0];
				tmp2[2] += tmp3 * point[i][1];
				tmp2[3] += tmp3 * point[i][2];
			}
			// Normal matrix for the unknowns d, a, b, c: rows hold the count and moment sums; the
			// right side is minus the r² sums.
			double[][] aMat =
			{
				{
					nPts, tmp1[0], tmp1[1], tmp1[2]
				},
				{
					tmp1[0], tmp1[3], tmp1[4], tmp1[5]
				},
				{
					tmp1[1], tmp1[4], tmp1[6], tmp1[7]
				},
				{
					tmp1[2], tmp1[5], tmp1[7], tmp1[8]
				}
			};
			double[] bVec =
			{
				-tmp2[0], -tmp2[1], -tmp2[2], -tmp2[3]
			};
			// param is d, a, b, c in that order.
			double[] param = solve(aMat, bVec);
			// The centre is minus half of a, b, c, and the radius is sqrt(|centre|² - d). Example:
			// the sphere (x-1)²+y²+z² = 4 gives a = -2, d = -3, centre (1, 0, 0) and radius sqrt(1
			// + 3) = 2.
			double xc = -0.5 * param[1];
			double yc = -0.5 * param[2];
			double zc = -0.5 * param[3];
			double rad = Math.sqrt(xc * xc + yc * yc + zc * zc - param[0]);
			return new double[]
			{
				xc, yc, zc, rad
			};
		}
		
		// CHECK FOR PROPER MEASUREMENT STRATEGY
		public static boolean needMoreSphereData(ArrayList point)
		{
			// True means keep measuring. It stays true until there are more than minPts points,
			// the farthest pair is more than minDist apart, and some point rises more than
			// planeDist off the plane through the three extreme points.
			int s = point.size();
			if(s <= minPts)
				return true;
			int i1 = -1, i2 = -1;
			double distMax = 0d, dstTmp;
			double[] p1 = null, p2 = null;
			// Every pair is compared, so the cost grows with the square of the point count on each
			// call.
			for(int i = 0; i < s - 1; i++)
			{
				double[] pt1 = (double[])point.get(i);
				for(int j = i + 1; j < s; j++)
				{
					double[] pt2 = (double[])point.get(j);
					dstTmp = distancePointPoint(pt1, pt2);
					if(dstTmp > distMax)
					{
						i1 = i;
						i2 = j;
						distMax = dstTmp;
					}
				}
			}
			p1 = (double[])point.get(i1);
			p2 = (double[])point.get(i2);
			// Points still packed closer than minDist need more data.
			if(distMax <= minDist)
				return true;
			// The third extreme point is the one farthest from the line through the first two.
			int i3 = -1;
			distMax = 0d;
			dstTmp = 0d;
			for(int i = 0; i < s; i++)
			{
				if((i == i1) || (i == i2))
					continue;
				double[] pt1 = (double[])point.get(i);
				// Distance to the line is the cross-product area divided by the base length.
				dstTmp = distancePointLine(p1, p2, pt1);
				if(dstTmp > distMax)
				{
					i3 = i;
					distMax = dstTmp;
				}
			}
			double[] p3 = (double[])point.get(i3);
			// Normal of the plane through the three extreme points.
			double[] nVec = cross(minus(p1, p3), minus(p2, p3));
			for(int i = 0; i < s; i++)
			{
				if((i == i1) || (i == i2) || (i == i3))
					continue;
				double[] pt1 = (double[])point.get(i);
				// The distance is signed, so only points on the side the normal points to can end
				// the collection.
				double dPlane = distancePointPlane(p3, nVec, pt1);
				if(dPlane > planeDist)
					return false;
			}
			return true;
		}
		
		private static double[][] cartesian(double[][] point)
		{
			int s = point.length;
			double[][] newPoint = new double[s][3];
			for(int i = 0; i < s; i++)
			{
				// Converts each azimuth, zenith, distance row to x, y, z.
				newPoint[i] = cartesian((double[])point[i]);
			}
			return newPoint;
		}
		
		private static double[] cartesian(double[] point)
		{
			// Example: (0, π/2, 2) gives (2, 0, 0).
			return new double[]
			{
				point[2] * Math.sin(point[1]) * Math.cos(point[0]),
				point[2] * Math.sin(point[1]) * Math.sin(point[0]),
				point[2] * Math.cos(point[1])
			};
		}
		
		private static double[] spherical(double[] point)
		{
			// Inverse of cartesian: azimuth atan2(y, x), zenith acos(z/r), then r.
			double r = Math.sqrt(point[0] * point[0] + point[1] * point[1] + point[2] * point[2]);
			return new double[]
			{
				Math.atan2(point[1], point[0]), Math.acos(point[2] / r), r
			};
		}
		
		private static double avg(double[] dat)
		{
			double aVal = 0d;
			int nPt = dat.length;
			for(int i = 0; i < nPt; i++)
			{
				aVal += dat[i];
			}
			return aVal / (double)nPt;
		}
		
		private static double stdDev(double[] dat)
		{
			double aVal = avg(dat);
			double sVal = 0d;
			int nPt = dat.length;
			for(int i = 0; i < nPt; i++)
			{
				double sQ = dat[i] - aVal;
				sVal += (sQ * sQ);
			}
			// Population deviation, dividing by the count and not count minus one.
			return Math.sqrt(sVal / (double)nPt);
		}
		
		private static double distancePointPoint(double[] p1, double[] p2)
		{
			return magnitude(minus(p1, p2));
		}
		
		private static double distancePointLine(double[] p1, double[] p2, double[] p0)
		{
			// Example: p1 (0,0,0), p2 (1,0,0), p0 (0,2,0) gives |(0,2,0)×(-1,2,0)| / 1 = 2.
			return magnitude(cross(minus(p0, p1), minus(p0, p2))) / magnitude(minus(p2, p1));
		}
		
		private static double distancePointPlane(double[] p0, double[] nVec, double[] p1)
		{
			// The normal is scaled to unit length, so the dot product is the signed distance.
			double mag = magnitude(nVec);
			double[] aVec =
			{
				nVec[0] / mag, nVec[1] / mag, nVec[2] / mag
			};
			return dot(minus(p1, p0), aVec);
		}
		
		private static double magnitude(double[] vec)
		{
			return Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
		}
		
		private static double[] minus(double[] vec1, double[] vec2)
		{
			return new double[]
			{
				vec1[0] - vec2[0], vec1[1] - vec2[1], vec1[2] - vec2[2]
			};
		}
		
		private static double[] cross(double[] vec1, double[] vec2)
		{
			return new double[]
			{
				(vec1[1] * vec2[2]) - (vec1[2] * vec2[1]), (vec1[2] * vec2[0]) - (vec1[0] * vec2[2]),
				(vec1[0] * vec2[1]) - (vec1[1] * vec2[0])
			};
		}
		
		private static double dot(double[] vec1, double[] vec2)
		{
			return (vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2]);
		}

		// LU decomposition with partial pivoting; a is overwritten
		private static double[] solve(double a[][], double b[])
		{
			// Solves the 4×4 normal system by in-place LU decomposition with partial pivoting; a
			// is overwritten with L and U, and b is only read.
			int m = a.length;
			int nCol = a[0].length;
			// p records the row swaps so that b can be reordered to match.
			int p[] = new int[m];
			for(int i = 0; i < m; i++)
				p[i] = i;
			double[] luColj = new double[m];
			// For each column, the entries of L and U are first formed from the earlier columns
			// (dot products over k < min(i, j)); the largest remaining entry is then swapped onto
			// the diagonal and the entries below it are divided by it.
			for(int j = 0; j < nCol; j++)
			{
				for(int i = 0; i < m; i++)
					luColj[i] = a[i][j];
				for(int i = 0; i < m; i++)
				{
					double[] luRowi = a[i];
					int minMij = Math.min(i, j);
					double s = 0d;
					for(int k = 0; k < minMij; k++)
						s += luRowi[k] * luColj[k];
					luColj[i] -= s;
					luRowi[j] = luColj[i];
				}
				// Partial pivoting picks the row with the largest magnitude at or below the
				// diagonal.
				int jP = j;
				for(int i = j + 1; i < m; i++)
					if(Math.abs(luColj[i]) > Math.abs(luColj[jP]))
						jP = i;
				if(jP != j)
				{
					for(int k = 0; k < nCol; k++)
					{
						double t = a[jP][k];
						a[jP][k] = a[j][k];
						a[j][k] = t;
					}
					int k = p[jP];
					p[jP] = p[j];
					p[j] = k;
				}
				// A zero pivot skips the division. The later back substitution still divides by it
				// and yields infinite or NaN values instead of an exception.
				if((j < m) & (a[j][j] != 0d))
					for(int i = j + 1; i < m; i++)
						a[i][j] /= a[j][j];
			}
			// x starts as b reordered by the swaps; forward substitution with the unit lower
			// triangle follows, then back substitution with the upper triangle.
			double x[] = new double[p.length];
			for(int k = 0; k < p.length; k++)
				x[k] = b[p[k]];
			for(int k = 0; k < nCol; k++)
				for(int i = k + 1; i < nCol; i++)
					x[i] -= x[k] * a[i][k];
			// Back substitution from the last unknown upward.
			for(int k = nCol - 1; k >= 0; k--)
			{
				x[k] /= a[k][k];
				for(int i = 0; i < k; i++)
					x[i] -= x[k] * a[i][k];
			}
			return x;
		}
	
	}
	
	public int batteryChargeRemaining(int whichBattery) throws TrackerException 
	{
		// The battery index is sent as element 1; the call always waits.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_BATTERY_CHARGE_REMAINING),new Integer(whichBattery)}, true);
		if(null != ptrRet)
			return ((Integer)ptrRet[0]).intValue();
		throw new NoDataAvailableException();
	}

	public void factoryDisconnect(String filePrefix) throws TrackerException {
		Object[] command = new Object[2];
		command[0] = new Integer(CommandThread.FACTORY_DISCONNECT);
		// new String throws NullPointerException for a null prefix before anything is sent.
		command[1] = new String(filePrefix);
		doThreadTransaction(command, blockingFlag);
	}

	
	  
    public int batteryState(int whichBattery) throws TrackerException
    {
    	// Same layout as batteryChargeRemaining under the battery state code.
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_BATTERY_STATE),new Integer(whichBattery)}, true);
		if(null != ptrRet)
			return ((Integer)ptrRet[0]).intValue();
		throw new NoDataAvailableException(); 
    }
    
    public void changePowerButtonState(boolean enableDisable) throws TrackerException
    {
    	// The power button state and reboot commands always wait for the reply.
    	doThreadTransaction(new Object[]{new Integer(CommandThread.CHANGE_POWER_BUTTON_STATE),new Boolean(enableDisable)}, true);
    }

    public boolean powerButtonState() throws TrackerException
    {
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_POWER_BUTTON_STATE)}, true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();
    }

    public void reboot() throws TrackerException
    {
    	doThreadTransaction(new Object[]{new Integer(CommandThread.REBOOT_TRACKER)}, true);
    }
    
	public boolean isFollowMeCapable() throws TrackerException
    {
		// Follow-me queries and changes always wait for the reply.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CHECK_FOLLOW_ME_CAPABLE)},true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();
    }

    
    /**
     * Method returns true if the tracker follow mode is on.
     * 
     * @return
     * @throws TrackerException
     */
    public boolean isFollowMeOn() throws TrackerException
    {
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_FOLLOW_ME_MODE)},true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();
    }
	
    public void changeFollowMeState(boolean m_bModeOn) throws TrackerException
    {
    	doThreadTransaction(new Object[]{new Integer(CommandThread.CHANGE_FOLLOW_ME_MODE),new Boolean(m_bModeOn)},true);   	
    }
    
    public double getFollowMeSearchRadius() throws TrackerException
    {
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_FOLLOW_ME_SEARCH_RADIUS)},true);
		if(null != ptrRet)
			return ((Double)ptrRet[0]).doubleValue();
		throw new NoDataAvailableException();
    }
    
    public void changeFollowMeSearchRadius(double m_dRadius) throws TrackerException
    {
    	// The radius is boxed as a Double and returned the same way by getFollowMeSearchRadius.
    	doThreadTransaction(new Object[]{new Integer(CommandThread.CHANGE_FOLLOW_ME_SEARCH_RADIUS),new Double(m_dRadius)},true);
    }

    public boolean sixDofCapable() throws TrackerException
    {
    	// Also used by the probe button listener methods to decide whether they may proceed.
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CHECK_SIX_DOF_CAPABLE)}, true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();

    }


	public Probe[] availableProbes() throws TrackerException
    {
    	// The probe commands all wait, and they cast element 0 to the probe-related type of each
    	// query.
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_AVAILABLE_PROBES)},true);
		if(null != ptrRet)
			return (Probe[])ptrRet[0];
		throw new NoDataAvailableException();
    }
    public void addProbe(Probe probeToAdd) throws TrackerException
    {
    	doThreadTransaction(new Object[]{new Integer(CommandThread.ADD_NEW_PROBE),probeToAdd},true);
    }

    public void removeProbe(Probe probeToRemove) throws TrackerException
    {
    	doThreadTransaction(new Object[]{new Integer(CommandThread.REMOVE_PROBE),probeToRemove},true);
    }
    
    public void modifyProbe(Probe probeToModify) throws TrackerException
    {
    	doThreadTransaction(new Object[]{new Integer(CommandThread.MODIFY_PROBE),probeToModify},true);
    }

    public void changeProbe(Probe probeToSet, boolean forceChange) throws TrackerException
    {
    	// forceChange is sent after the probe as element 2.
    	doThreadTransaction(new Object[]{new Integer(CommandThread.CHANGE_ACTIVE_PROBE),probeToSet,new Boolean(forceChange)},true);
    }
    
    public Probe probe() throws TrackerException
    {
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_ACTIVE_PROBE)},true);
		if(null != ptrRet)
			return (Probe)ptrRet[0];
		throw new NoDataAvailableException();
    }
	
	public String probeAdapter() throws TrackerException
	{    	
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.GET_ACTIVE_PROBE_ADAPTER)},true);
		if(null != ptrRet)
			return (String)ptrRet[0];
		throw new NoDataAvailableException();
	}

	public boolean probeAdapterConnected() throws TrackerException
    {
    	Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CHECK_PROBE_ADAPTER_CONNECTED)},true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();
    }

	public synchronized void addProbeButtonListener(ProbeButtonListener probeButtonListener) throws TrackerException
	{
		// The tracker is asked to enable probe button events before the listener is registered;
		// the capability check itself is a command round trip.
		if(sixDofCapable())
		{
			Object[] command = {new Integer(CommandThread.ENABLE_PROBE_BUTTON_EVENTS)};
			doThreadTransaction(command, true);
			trackerMgr.addProbeButtonListener(probeButtonListener);
		}
		else
			throw new UnsupportedFeatureException("Feature not supported");
	}

	public synchronized void removeProbeButtonListener(ProbeButtonListener probeButtonListener) throws TrackerException
	{
		// Removal also asks the tracker for the capability first, so it fails with
		// UnsupportedFeatureException on a tracker without it.
		if(sixDofCapable())
			trackerMgr.removeProbeButtonListener(probeButtonListener);
		else
			throw new UnsupportedFeatureException("Feature not supported");
	}

	public ProbeCompensationData calcProbeCompensationParameters(double[] stylusXP,
			double[] stylusXM,double[] stylusYP,double[] stylusYM,
			double[] stylusZP,double[] stylusZM) throws TrackerException
	{
		// The six stylus arrays are sent in the order of the parameters.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CALC_PROBE_COMPENSATION_PARAMS),stylusXP,stylusXM,stylusYP,stylusYM,stylusZP,stylusZM},true);
		if(null != ptrRet)
			return (ProbeCompensationData)ptrRet[0];
		throw new NoDataAvailableException();
	}

	public ProbeCalibrationData calibrateProbeTip(double[] stylusXP,
			double[] stylusXM,double[] stylusYP,double[] stylusYM,
			double[] stylusZP,double[] stylusZM) throws TrackerException
	{
		// Same argument layout as calcProbeCompensationParameters under the calibration code.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CALC_PROBE_CALIBRATION_PARAMS),stylusXP,stylusXM,stylusYP,stylusYM,stylusZP,stylusZM},true);
		if(null != ptrRet)
			return (ProbeCalibrationData)ptrRet[0];
		throw new NoDataAvailableException();
	}

	public ProbeCalibrationData calibrateISOProbeTip(double[] isoTipPosition,
			double[] firstIsoData,double[] secondIsoData) throws TrackerException
	{
		// Three arrays are sent in parameter order under the ISO calibration code.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CALC_ISO_PROBE_CALIBRATION_PARAMS),isoTipPosition,firstIsoData,secondIsoData},true);
		if(null != ptrRet)
			return (ProbeCalibrationData)ptrRet[0];
		throw new NoDataAvailableException();
	}

	public void updateProbeCompensationParameters(Probe motoMinProbe, ProbeCompensationData calculatedCompData) throws TrackerException
	{
		// Sends the result of calcProbeCompensationParameters for the given probe.
		doThreadTransaction(new Object[]{new Integer(CommandThread.UPDATE_PROBE_CALIBRATION),motoMinProbe,calculatedCompData},true);
	}

	public void updateProbeCompensationParameters(Probe motoMinProbe, double xOffset, double yOffset, double zOffset) throws TrackerException
	{
		// The offset overload sends the three offsets as Doubles under a separate code.
		doThreadTransaction(new Object[]{new Integer(CommandThread.UPDATE_PROBE_COMPENSATION),motoMinProbe,new Double(xOffset),new Double(yOffset),new Double(zOffset)},true);
	}

	public boolean sixDofEnabled() throws TrackerException
	{
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.CHECK_SIXDOF_ENABLED)},true);
		if(null != ptrRet)
			return ((Boolean)ptrRet[0]).booleanValue();
		throw new NoDataAvailableException();
	}

	public void changeSixDofEnableState(boolean enabled) throws TrackerException
	{
    	Object[]command = new Object[2];
		command[0] = new Integer(CommandThread.CHANGE_SIXDOF_ENABLE_STATE);
		command[1] = new Boolean(enabled);
		// Waits for the reply like the other probe state changes.
		doThreadTransaction(command, true);
	}

	public int probeBatteryChargeRemaining() throws TrackerException
	{
		// Element 0 of the reply is unboxed as an Integer.
		Object[] ptrRet = doThreadTransaction(new Object[]{new Integer(CommandThread.PROBE_BATTERY_CHARGE_REMAINING),},true);
		if(null != ptrRet)
			return ((Integer)ptrRet[0]).intValue();
		throw new NoDataAvailableException();
	}

	public void removeAllProbes() throws TrackerException
	{
    	Object[]command = new Object[1];
		command[0] = new Integer(CommandThread.REMOVE_ALL_PROBES);
		// Removal of all probes waits for the reply; the factory variant below uses its own code.
		doThreadTransaction(command, true);
	}

	public void removeAllFactoryProbes() throws TrackerException
	{
    	Object[]command = new Object[1];
		command[0] = new Integer(CommandThread.REMOVE_ALL_FACTORY_PROBES);
		doThreadTransaction(command, true);
	}
	

}
