/*
 * Drives one laser tracker through an smx.ftp.Ftp control session. Commands go through
 * ftpClient.command, and tag values are read and written as small named file transfers.
 * Measurement, background, factory-background and asynchronous data arrive as UDP datagrams on
 * local sockets whose address is sent in each start command. connect must run first, because it
 * fills ftpClient, the access level, the application list, the six-DOF capability and the point
 * tags that later calls rely on. Nearly every operation passes readyForCommand, which refuses work
 * while a foreground measurement or another command holds the interface. Each data stream keeps
 * its own socket, type list, filter and flags, plus a copy of the last configuration sent, so an
 * unchanged configuration is not uploaded again.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

/**
 * All connection, stream and application state lives in one instance. Synchronized methods and
 * synchronized(this) blocks guard the in-progress flags that command callers and reader threads
 * share. Blocking datagram reads run after the flag check and outside the lock, so a thread
 * waiting for data does not stop other synchronized calls such as abort.
 */
public class TrackerCypher implements TrackerInterface
{
//ftpClient is the object we'll use to send ftp commands to the tracker
	/** Connection to the tracker. */
	/**
	 * Client for FTP connection.
	 */
	// FTP session instance
	private Ftp ftpClient = null;

	/**
	 * One AppRec per known application. setAppInfo fills it from the tracker's capability file,
	 * then loadLocalApp updates matching records or adds new ones from the local Apps.txt.
	 * startApplication, findAppInfo and the other application methods search it by name, and the
	 * first record with a name wins.
	 */
	private LinkedList maintainApp = null;
	
	/**
	 * Directory holding tracker.jar on the class path, as found by findClassPath when loadLocalApp
	 * runs. Local jar paths read from Apps.txt are opened relative to it, and it can be "." or
	 * null exactly as findClassPath returns it.
	 */
	private String fileDirectory = "";

	//This int[] stores the type values associated with each DataTag in the continuous
	//measurement request.  If it's not null then we know that a continuous measurement
	//request has been issued
	private int[] measureTypeList = null;

	//If true then one or more of the tags that have been requested for the measureTypeList
	//is a general data item
	private boolean generalMeasureFlag = false;

	//If true then a read request is currently being fulfilled
	private boolean readInProgress = false;
	
	//filter used for the measurement read
	private Filter measureFilter = null;

	//This int[] stores the type values associated with each DataTag in the background continous
	//measurement request.  If it's not null then we know that a background measurement
	//request has been issued
	private int[] bkndMeasureTypeList = null;
	
	//If true then a background read request is currently being fulfilled
	private boolean bkndReadInProgress = false;
	
	//If true then one or more of the tags that have been requested for the bkndMeasureTypeList
	//is a general data item
	private boolean bkndGeneralMeasureFlag = false;

	//filter used for the background measurement read
	private Filter bkndMeasureFilter = null;	

	//This int[] stores the type values associated with each DataTag in the factory background
	//continous
	//measurement request.  If it's not null then we know that a background measurement
	//request has been issued
	private int[] factoryBkndMeasureTypeList = null;
	
	//If true then a factory background read is in progress 
	private boolean factoryBkndReadInProgress = false;
	
	//If true then one or more of the tags that have been requested for the factoryBkndMeasureTypeList
	//is a general data item
	private boolean factoryBkndGeneralMeasureFlag = false;

	//filter used for the factory background measurement read
	private Filter factoryBkndMeasureFilter = null;		
	
	//If true then a tracker command is being executed
	/** True if a command is currently being processed. */
	private boolean cmdInProgress = false;

	//Datagram-related variables
	private DatagramSocket dgSocket = null;
	/**
	 * Separate sockets for the regular background stream, the asynchronous message stream and the
	 * factory background stream. Each is opened by its start method and closed by its stop method,
	 * so these three streams and the foreground dgSocket can all be active at the same time.
	 */
	private DatagramSocket bkndDgSocket = null;
	private DatagramSocket asyncSocket = null;
	private DatagramSocket factoryBkndDgSocket = null;

	//DatagramPackets used with the datagram sockets
	private DatagramPacket packet = null;
	/**
	 * A new packet is built for every datagram read, and the stop methods set the field to null
	 * after closing the matching socket.
	 */
	private DatagramPacket bkndPacket = null;
	private DatagramPacket asyncPacket = null;
	private DatagramPacket factoryBkndPacket = null;
	
	//Value used in DatagramSocket.setSoTimeout() method to indicate how long
	//to block waiting for a datagram to arrive
	private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
	//Define buf to store received datagrams 
	private byte[] buf = null;
	/**
	 * Receive buffers are reallocated for each datagram at the size that the current type list and
	 * filter need, so no buffer has to be cleared between reads.
	 */
	private byte[] bkndBuf = null;
	private byte[] asyncBuf = null;
	private byte[] factoryBkndBuf = null;
	//Define the input buffered reader used to collect async data
	private BufferedReader asyncInput = null;
	//Define boolean used to determine whether an async read is in progress
	private boolean asyncReadInProgress = false;
	//Define boolean used to log whether the async read was interrupted
	private boolean asyncReadInterrupted = false;
	

	//Define int specifying access level, one of ACCESS_STANDARD, ACCESS_ADMIN,
	//or ACCESS_FACTORY
	private int accessLevel = ACCESS_STANDARD;
	
	//Magic values for data types
	private static final int UNSIGNED8 = 0x0001;
	/**
	 * Type codes stored in type lists by createTypeList. readDataElement and writeDataElement
	 * switch on them to decode or encode one 8-byte slot per value, and checkTypeList compares
	 * them to decide whether a measurement configuration changed.
	 */
	private static final int UNSIGNED16 = 0x0002;
	private static final int UNSIGNED32 = 0x0003;
	private static final int DOUBLE = 0x0004;
	
	//Magic values for accessLevel
	private static final int ACCESS_STANDARD = 0;
	/**
	 * The levels are ordered so the privilege checks can compare with >=, which means a factory
	 * session also passes the admin and standard checks.
	 */
	private static final int ACCESS_ADMIN = 1;
	private static final int ACCESS_FACTORY = 2;
	
	//Various magic values for JAR downloading
	private static final int JAR_FROM_TRACKER = 0;
	private static final int JAR_FROM_LOCAL = 1;

	//Define the tags used to retrieve the point measurements values
	private DataTag[] pointMeasurementTags = new DataTag[6];
	

	//Flags set while the corresponding measurements are in progress
	private boolean measureInProgress = false;
	/**
	 * The background and factory-background flags are independent of measureInProgress.
	 * readyForCommand only looks at the foreground flag, so one-time reads and commands still run
	 * while a background stream is active.
	 */
	private boolean bkndMeasureInProgress = false;
	private boolean factoryBkndMeasureInProgress = false;
	
	//Store previous filter/measure values
	private MeasureCfg oldmeasureCfg = null;
	/**
	 * Last configuration, tags and type list uploaded for the foreground measurement.
	 * checkAndSendCFGData compares a new request with them and skips the upload when everything
	 * matches. Clearing only the configuration is enough to force the next upload, because a null
	 * cached configuration never matches.
	 */
	private DataTag[] oldmeasureTags = null;
	private int[] oldmeasureTypeList=null;

	/**
	 * The same cache for the regular background stream, which is uploaded as bkndmeas1.arg.
	 */
	private MeasureCfg oldbkndMeasureCfg = null;
	private DataTag[] oldbkndMeasureTags = null;
	private int[] oldbkndMeasureTypeList=null;

	/**
	 * The same cache for the factory background stream, which is uploaded as bkndmeas2.arg.
	 */
	private MeasureCfg oldfactoryBkndMeasureCfg = null;
	private DataTag[] oldfactoryBkndMeasureTags = null;
	private int[] oldfactoryBkndMeasureTypeList=null;
 
	
	//Keep track of the MCU version once it is read from the tracker
	private long MCUVersionNumber = 0;

	/**
	 * Created by connect, and rebuilt by startApplication whenever the next application loads from
	 * the other jar source. cleanupInterface clears it after the cached jars are closed.
	 */
	private JarClassLoader jarClassLoader = null;
	/**
	 * Maps jar names, as listed in an application record, to open JarFile objects that are shared
	 * by every application loaded through jarClassLoader. The map is synchronized, and
	 * closeCachedJars closes every entry before clearing it.
	 */
	private Map jarCache = Collections.
		synchronizedMap(new HashMap(500));

	/**
	 * Set by connectFtp and cleared again by disconnectFtp.
	 */
	private boolean factoryConnect = false;
	
	/**
	 * Becomes true only after disconnectFtp succeeds. factoryConnect refuses unless it is set, so
	 * a factory reconnect must follow connect and then factoryDisconnect, in that order.
	 */
	private boolean factoryDisconnect = false;
	
	/**
	 * Upper bound of the 1-based sensor numbers accepted by externalTempType and
	 * measureExternalTempSensor.
	 */
	private int NUM_EXT_TEMP_SENSORS = 4;
	
	/**
	 * Paths of the temporary files that tracker jars were copied into. closeCachedJars deletes
	 * each existing file and then empties the list.
	 */
	ArrayList tmpDownloadedJarsPath = new ArrayList( 10);
	
	/**
	 * Source of the random digits used in the temporary jar file names.
	 */
	Random generator = new Random();
	
	//name of the current sub-component app
	private String subCompApp = "";
	

	//Store diagnostics map values
	private static final int[] diagMap = 
	{
		0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8
	};
	
	
	//Store changeEvent map values
	private static final int[] changeMap = 
	{
		0, 2, 1, 4, 3
	};
	
	//Store statusEvent map values
	private static final int[] statusMap = 
	{
		0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		14, 18, 16, 17, 19, 20, 0, 22, 23, 24
	};


	//MCLS Command Parameters
	private static final int FILE_XFER_BUFFER_SIZE = 1200;
	/**
	 * Fixed rate returned by sampleRate; it is not queried from the tracker.
	 */
	private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
	/**
	 * Floor applied only by trackerCommand. Calls that go straight to executeTrackerCommand, such
	 * as search with a timeout, alarm setup and the camera reset, keep their shorter timeouts.
	 */
	private static final int TRACKER_COMMAND_MIN_TIME_OUT = 15000;  // 15 seconds 
	
	//Keep track of minimum and maximum values for external temp, press, and hum
	private static final double MAX_AIR_PRESSURE_VALUE = 900.0;
	/**
	 * Bounds checked by changeAirPressureToManual before it writes; a value outside them raises
	 * TrackerException and nothing is written.
	 */
	private static final double MIN_AIR_PRESSURE_VALUE = 225.0;
	
	private static final double MAX_AIR_TEMP_VALUE = 60.0;
	/**
	 * Bounds checked by changeAirTemperatureToManual before it writes.
	 */
	private static final double MIN_AIR_TEMP_VALUE = -20.0;
	
	private static final double MAX_HUMIDITY_VALUE = 100.0;
	/**
	 * Humidity bounds are in percent; changeHumidityToManual checks them before dividing the value
	 * by 100.
	 */
	private static final double MIN_HUMIDITY_VALUE = 0.0;

	
	
	/**
	 * Thresholds in seconds for smartWarmupWaitState. A stability time above 2700 returns 1, above
	 * 1200 returns 2, above 300 returns 3, and any positive time up to 300 returns 4.
	 */
	private static int EXTENDED_THERMAL_TIME = 45*60; //seconds
	private static int LONG_THERMAL_TIME = 20*60; //seconds
	private static int QUICK_THERMAL_TIME = 5*60; //seconds
	private static int DONE_THERMAL_TIME = 0; //seconds
	
	//Cached result of sixDofCapable()
	boolean sixDofCapableTrk = false;
	
	/**
	 * Set by the first startApplication call, which also records in loadingLocalApp whether that
	 * first application loads from local jars.
	 */
	private boolean initialLocalAppValueSet = false;
	
	/**
	 * Source that the current jarClassLoader serves. When an application needs the other source,
	 * startApplication closes the cached jars and builds a new loader.
	 */
	private boolean loadingLocalApp = false;

	
	/***************************************************************
	 * CAMERA VARIABLES
	 */
	boolean generalVideoFlag = false;
	/**
	 * True between a successful startVideo and stopVideo; beginVideoTransfer refuses to open a
	 * second transfer while it is set.
	 */
	boolean videoInProgress = false;
	//recording video command parameters
	private VideoCfg oldVideoCfg = null;

	//variables for socket used to receive image data
	//local socket variables for the video data
	private Socket videoSocket;
	/**
	 * Server socket that the tracker connects back to for video data; the accepted connection is
	 * kept in videoSocket.
	 */
	private ServerSocket videoServerSocket;
	
	/**
	 * Input streams of videoSocket. They are created on the first readVideoData call and closed by
	 * cleanupVideoSockets.
	 */
	private InputStream videoRawInput;
	//use the below DataInputStream to easily read incoming file bytes
	private DataInputStream videoInputStream;


	/*************************************************************************************
	 * Used to determine when the tracker performance parameters have been set
	 */
	private boolean performanceParametersSetForTracker=false;
		       
	/**
	 * MPE coefficients read from the tracker by readTrackerPerformanceParameters. The tags are
	 * read again on the next call as long as both ADM values are still zero.
	 */
	private double admMPEOffset = 0;
	private double admMPEScale = 0;
	private double transverseMPEOffset =0;
	private double transverseMPEScale =0;

	boolean printed_once =false;

	
	final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = 
			0.10;
	final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN =
			0.007;
	final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE =
			0.007;
	
	private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10000;  //10 seconds 

	final double TIGHT_TOLERANCE = 0.005;
    final double WIDE_TOLERANCE = 0.02;
    final int FAR_FROM_CENTER_X_PIXEL = 400;
    final int FAR_FROM_CENTER_Y_PIXEL = 250;
    final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = 0.003; 

	
	/**
	 * Optional debug log for the combo search, opened by createComboDebugWriter. While it is null,
	 * log(PrintWriter, String) skips the file and only uses the console path.
	 */
	PrintWriter combo_search_log_writer = null;
	int combo_writer_step =1;

	/**
	 * Static, so the dialog that shows the debug file location appears at most once per JVM.
	 */
	static boolean showed_once = false;
	
	private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;
	   
	final double TIGHT_TOLERANCE_2_AZ = 0.006;
	final double WIDE_TOLERANCE_2_AZ = 0.01;

    
	final double TIGHT_TOLERANCE_2 = 0.0035;
    final double WIDE_TOLERANCE_2 = 0.007;
    final int FAR_FROM_CENTER_X_PIXEL_2 = 300;
    final int FAR_FROM_CENTER_Y_PIXEL_2 = 100;
    
	
	/**
	 * Upper bound in milliseconds for the polling loop in getCameraSearchData, counted after its
	 * fixed 500 ms pause.
	 */
	private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;
	
// IP address of the connected tracker
private String ipAddressToUse = null;
	
	// used to enable/disable all possible printouts easily
	/** Output boolean **/
	private boolean printOutput = false;
	
	// if true, factory connect/disconnect is allowed without factory access level
	private boolean localFactoryAccess = false;
	
	
	/**
	 * Probe file helper, created by initSixDof only on six-DOF trackers and set to null by
	 * cleanupInterface. The probe methods call checkIfSixDofCapable before they use it.
	 */
	ProbeInfoParser parser = null;
	/**
	 * Tag watched by change alarm 13. registerEvents enables that alarm only if a one-time read of
	 * this tag succeeds.
	 */
	String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
	//6 DOF specific code
	Probe changeProbe = null;
	boolean genProbeChangeTagSupported = false;
	
	/**
	 * Prefix of the adapter names built by getProbeSerialNum.
	 */
	String probeAdapterNamePrefix = "6PRB";
	

	/**
	 * Builds the six tags of a plain point measurement. connect replaces the array through
	 * createMeasurePointTags, which adds seven more tags on six-DOF trackers. The tag order is the
	 * order in which localReadPointData decodes each datagram.
	 */
	public TrackerCypher ()
	{
		//Create and initialize the tags we'll use to
		//retrieve the point measurement values
		pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
		pointMeasurementTags[1]= new DataTagUnsigned16("target.corrected.azimuth.status");
		pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
		pointMeasurementTags[3]= new DataTagUnsigned16("target.corrected.zenith.status");
		
		pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
		pointMeasurementTags[5]= new DataTagUnsigned16("target.corrected.distance.status");
	}
	
	/**
	 * Connects to the tracker and reads the information needed to work with it.
	 * 
	 * @throws TrackerException
	 */
	public synchronized void connect( String trackerAddress, 
			String trackerUserName,
			String trackerPassword) 
		throws TrackerException
	{
		// Any failure after the FTP login is parked here, so that one path below closes the
		// session and resets every field before the error is rethrown.
		TrackerException currentException=null;
		// A non-null ftpClient is the connected state for the whole class, so a second connect is
		// refused until disconnect or a failed connect clears it.
		if (ftpClient != null) 
			throw new AlreadyConnectedException();
		
		String ip = Tracker.checkAndGetIPAddress(trackerAddress, "TrackerCypher");

		ftpClient = new Ftp();		
			try 
			{
				//blocks for connection
				ftpClient.connect(ip, trackerUserName, trackerPassword);
				// Kept for factoryDisconnect(String) and reboot, which open their own short
				// sessions to the same address.
				ipAddressToUse = ip;		
				
				//Initialize the jar class loader
				jarClassLoader = new JarClassLoader();	
			}
			catch (FtpException fe) {
				//In the case of an FTP exception, simply reset ftpClient
				//object and rethrow
				ftpClient = null;
				// Clearing ftpClient keeps isConnected false after a failed login, so connect can
				// be tried again.
				throw new ConnectFailedException(fe.toString());
			}
			
			// The order matters. sixDofCapable must set sixDofCapableTrk before
			// createMeasurePointTags and initSixDof read it, and setAppInfo must fill maintainApp
			// before any application call uses it.
			try
			{	
				//guard against connecting to a wrong type of tracker
				checkIfConnectingToTrackerTypeSpecified();
				
				//Get and store the accessLevel based on user name
				setAccessLevel(trackerUserName);
				setAppInfo();				
					
				sixDofCapableTrk = sixDofCapable();
				
				createMeasurePointTags();
				initSixDof();			
			}
			catch(ConnectFailedException e)
			{
				currentException = e;
			}
			catch (TrackerException e)
			{	
				// Any other tracker error during setup is reported as a generic connect failure,
				// and its own text is dropped.
				currentException =  new ConnectFailedException("Could not obtain needed info");
			}

			
		// Cleanup after a failure: the FTP session is closed with errors ignored, then
		// cleanupInterface resets the streams, caches, jars and ftpClient before the saved
		// exception is thrown.
		if ( currentException != null )
		{
			try
			 {
			   ftpClient.disconnect();
			 }
			 catch ( FtpException ex )
			 {
			 }
			 // reset flags for a clean new start
			 cleanupInterface();
			 throw currentException;
		}
		
	}

	/**
	 * Runs only on six-DOF trackers. It registers the change alarms that readAsyncMsg reports,
	 * creates the probe parser and resets the stored probes when the tracker asks for it. reboot
	 * calls it again after reconnecting.
	 */
	private void initSixDof() throws TrackerException {
		if ( sixDofCapableTrk ){
			registerEvents();
			parser = new ProbeInfoParser(ftpClient);
			resetAllProbes();
		}
	}

	/**
	 * Enables change alarms 11 and 12 on the target type and on the probe-adapter state;
	 * readAsyncMsg turns selectors 11 and 12 into Change messages. Alarm 13 on the probe-change
	 * tag is enabled only when a test read of that tag succeeds, which also sets
	 * genProbeChangeTagSupported. Without it, generateProbeChangeEvent does nothing.
	 */
	private void registerEvents() throws TrackerException {
		
		registerEvents( 11, "target.type");
		registerEvents( 12, "sixdof.probe_adapter.active");
		
		try{
			// check to see if tag exists
			readOneTimeData( new DataTag[]{ new DataTagUnsigned32( genProbeChangeEventTagName)});
			genProbeChangeTagSupported = true;
			
			registerEvents( 13, genProbeChangeEventTagName);
		}
		catch (TrackerException e){
			//if the tag does not exist this will fail and we'll ignore this change tag
		}
	}

	/**
	 * @param alarmId
	 * @param eventName
	 * @throws TrackerException
	 */
	private void registerEvents( int alarmId, String eventName) throws TrackerException {
		// Builds, for example, "configure_alarm 11 enable target.type change". It goes through
		// executeTrackerCommand, so the 10000 ms timeout is not raised to the 15 s floor.
		String event = "configure_alarm "+alarmId;
		this.executeTrackerCommand( event + " enable " + eventName + " change", 
				10000);
	}
	
	
	//checks to see if tags match
	private boolean checkTags(DataTag[] oldTags, 
			DataTag[] newTags)
	{
		//If we've just started the application, then
		//always assume we have to send everything to the tracker
		//otherwise, indicate no match
		if((oldTags==null) || (newTags==null))
		{
			// Tags are compared by name only, position by position. A null on either side counts
			// as a mismatch, so the first request after connect, or after a refused start, always
			// uploads. Tag types are compared separately by checkTypeList.
			return false;
		}
		else if (oldTags.length!=newTags.length)
		{
			return false;
		}
		else
		{
			//check to see if the names of the tags are the same
			for(int i=0; i<newTags.length; i++)
			{
				//If one of the names is different then 
				//we know that we have to send the data 
				//to the tracker, so indicate the mismatch
				if(!oldTags[i].getName().equals(newTags[i].getName()))
				{
					return false;
				}
			}
			//If we got here, then all the names matched so
			//indicate such
			return true;
		}
	}

	/**
	 * Compares two type lists element by element; [4, 2] against [4, 3] mismatches at index 1. A
	 * null list or a different length also counts as a mismatch and forces the configuration
	 * upload.
	 */
	private boolean checkTypeList(int[] oldList, 
			int[] newList)
	{
		//If we've just started the application, then
		//always assume we have to send everything to the tracker
		//otherwise, indicate no match
		if((oldList==null) || (newList==null))
		{
			return false;
		}
		else if (oldList.length!=newList.length)
		{
			return false;
		}
		else
		{
			//check to see if the types are the same
			for(int i=0; i<newList.length; i++)
			{
				//If one of the types is different then 
				//we know that we have to send the data 
				//to the tracker, so indicate the mismatch
				if(oldList[i]!=newList[i])
				{
					return false;
				}
			}
			//If we got here, then all the types matched so
			//indicate such
			return true;
		}
	}
    
	

	//used for when a new measure command comes in
	//compares old data to new
	//if they are the same then return null
	//else send new data and return newlycreated typeList
	private Object checkAndSendCFGData(MeasureCfg newMeasCfg, 
			DataTag[] selections, 
			boolean isBkndMeasure, 
			boolean factoryAccess, 
			Ftp ftpClient, 
			String cfgFileName) throws TrackerException
	{
		// Returns null when nothing changed, or the new type list after uploading. On null the
		// callers keep their previous type list and filter fields, so the stream is still
		// described by the last upload. Which of the three cache slot sets is read and written
		// depends on isBkndMeasure and factoryAccess.
		int[] newList = null;
		MeasureCfg cfg=null;
		DataTag[] cachedTags = null;
	
		MeasureCfg oldCfg = null;
	
		DataTag[] oldTags = null;
		int[] oldTypeList=null;
	
		if(isBkndMeasure)	
		{			
			if(factoryAccess)
			{	
				//factory measure cmd
				oldCfg = oldfactoryBkndMeasureCfg;
				oldTags = oldfactoryBkndMeasureTags;
				oldTypeList = oldfactoryBkndMeasureTypeList;
			}
			else
			{
				//background measure cmd
				oldCfg = oldbkndMeasureCfg;
				oldTags = oldbkndMeasureTags;
				oldTypeList = oldbkndMeasureTypeList;  
			}
		}
		else
		{
			//regular measure cmd
			oldCfg = oldmeasureCfg;
			oldTags = oldmeasureTags;
			oldTypeList = oldmeasureTypeList;		 
		}
	
		//Convert tags array to a measure list.  The measure
		//list is stored and later compared with the previous one
		newList = createTypeList(selections); 
	
		// Every part must match for the upload to be skipped: tag names, tag types, continue
		// trigger, filter and start trigger (all compared with equals), and the samples per
		// observation.
		if(oldCfg!=null
				&& checkTags(oldTags, selections)
				&& checkTypeList(oldTypeList, newList)
				&& oldCfg.getContinueTrigger().equals(
						newMeasCfg.getContinueTrigger())
						&& newMeasCfg.getFilter().equals(oldCfg.getFilter())		
						&& oldCfg.getStartTrigger().equals(
								newMeasCfg.getStartTrigger())
								&& (oldCfg.getSamplesPerObservation() ==
									newMeasCfg.getSamplesPerObservation()))
		{
			return null;
		}
		else
		{
			//The configuration changed, so send it to the tracker
			sendMeasureCfg(ftpClient, newMeasCfg, selections, cfgFileName);
		
			cfg = new MeasureCfg(newMeasCfg.getSamplesPerObservation(),
					newMeasCfg.getFilter(), 
					newMeasCfg.getStartTrigger(),
					newMeasCfg.getContinueTrigger());
		
			// The cache keeps new tag objects built from each tag's name and class rather than the
			// caller's array elements.
			cachedTags = new DataTag[selections.length];
			for(int i=0; i<selections.length ; i++) 
			{
				if(selections[i] instanceof DataTagDouble)
				{
					cachedTags[i] =  
						new DataTagDouble(selections[i].getName());
				}
				else if (selections[i] instanceof DataTagUnsigned16)
				{
					cachedTags[i] =  
						new DataTagUnsigned16(selections[i].getName());
				}
				else if(selections[i] instanceof DataTagUnsigned32) 
				{
					cachedTags[i] =  
						new DataTagUnsigned32(selections[i].getName());
				}
				else if(selections[i] instanceof DataTagUnsigned8) 
				{
					cachedTags[i] =  
						new DataTagUnsigned8(selections[i].getName());	
				}
				else
				{
					throw new TrackerException("Unknown DataTag type passed");
				}
			}
		
			// Only the slot set picked above is replaced; the caches of the other streams stay as
			// they were.
			if(isBkndMeasure)	
			{			
				if(factoryAccess)
				{	
					//factory measure cmd
				oldfactoryBkndMeasureCfg = cfg; 
				oldfactoryBkndMeasureTags = cachedTags;
				oldfactoryBkndMeasureTypeList = newList;			
				}
				else
				{
					//background measure cmd
				oldbkndMeasureCfg = cfg; 
				oldbkndMeasureTags = cachedTags;
				oldbkndMeasureTypeList = newList;  
				}
			}
			else
			{
				//regular measure cmd
			oldmeasureCfg = cfg; 
			oldmeasureTags = cachedTags;
			oldmeasureTypeList = newList;		 
			
			}
			
			//Changes made to configuration; return new Measure List
			return newList;
		}	
	}


	/**
	 * Maps the login name, ignoring case, to an access level: "user" to standard, "admin" to
	 * admin, and "factory" or "supervis" to factory. Any other name fails connect, which then
	 * closes the session.
	 */
	private void setAccessLevel(String name) throws TrackerException
	{
		if (name.equalsIgnoreCase("user")) {
			accessLevel = ACCESS_STANDARD;
		}
		else if (name.equalsIgnoreCase("admin")) {
			accessLevel = ACCESS_ADMIN;
		}
		else if (name.equalsIgnoreCase("factory") || name.equalsIgnoreCase("supervis")) {
			accessLevel = ACCESS_FACTORY;
		}
		else {
			throw new ConnectFailedException("Invalid user name");
		}
	}


	/**
	 * Constant rate, not queried from the tracker.
	 */
	public int sampleRate() throws TrackerException {
		return TRACKER_SAMPLES_PER_SECOND;
	}
		
	/**
	 * Closes every cached JarFile, printing close errors instead of rethrowing them, empties the
	 * cache and deletes the temporary copies of tracker jars. It runs during disconnect cleanup
	 * and whenever startApplication switches jar source.
	 */
	private void closeCachedJars() {
		Iterator iterator = jarCache.values().iterator();
		while (iterator.hasNext()) {
			JarFile jarFile = (JarFile) iterator.next();
			try {
				jarFile.close();
			}
			catch (Exception jarException) {
				PrintException.print(jarException);
			}
		}
		jarCache.clear();
		//Delete all temporary files into which jars were downloaded
		if( tmpDownloadedJarsPath.size()>0)
		{
			for( int mm=0; mm<tmpDownloadedJarsPath.size(); ++mm)
			{
				File f = new File( (String)tmpDownloadedJarsPath.get(mm));	
				if( f.exists())
				{
					f.delete();
				}
			}
			tmpDownloadedJarsPath.clear();
		}
	}
	
	/**
	 * Used to reset data members to their default values
	 * @throws TrackerException
	 */
	private void cleanupInterface() throws TrackerException {
			// ftpClient is cleared first, so isConnected reports false for everything that
			// follows. The stream fields, cached configurations and flags go back to their start
			// values.
			ftpClient = null;	
			measureTypeList = null;
			generalMeasureFlag = false;
			readInProgress = false;
			measureFilter = null;
			bkndMeasureTypeList = null;
			bkndReadInProgress = false;
			bkndGeneralMeasureFlag = false;
			bkndMeasureFilter = null;	
			factoryBkndMeasureTypeList = null;
			factoryBkndReadInProgress = false;
			factoryBkndGeneralMeasureFlag = false;
			factoryBkndMeasureFilter = null;		
			cmdInProgress = false;
			dgSocket = null;
			bkndDgSocket = null;
			asyncSocket = null;
			factoryBkndDgSocket = null;
			packet = null;
			bkndPacket = null;
			asyncPacket = null;
			factoryBkndPacket = null;
			buf = null;
			bkndBuf = null;
			asyncBuf = null;
			factoryBkndBuf = null;
	 		asyncInput = null;
	 		asyncReadInProgress = false;
	 		asyncReadInterrupted = false;
			accessLevel = ACCESS_STANDARD;
			measureInProgress = false;
			bkndMeasureInProgress = false;
			factoryBkndMeasureInProgress = false;
			oldmeasureCfg = null;
			oldmeasureTags = null;
			oldbkndMeasureCfg = null;
			oldbkndMeasureTags = null;
			oldfactoryBkndMeasureCfg = null;
			oldfactoryBkndMeasureTags = null;
			parser = null;
			
			// The jars are closed before the loader is dropped, so the cache holds no open files
			// afterwards.
			closeCachedJars();
	 		jarClassLoader = null;
	}

	/**
	 * Disconnects from the tracker and resets the interface state.
	 *
	 * @throws TrackerException
	**/
	
	public void disconnect() throws TrackerException {


		// Disconnecting while not connected is a quiet no-op.
		if (!isConnected()) {
			return;
		}
		
	
		try {
			// clearAppInfo throws InterfaceBusyException while any application runs. That happens
			// before the FTP session is touched, so the connection stays usable.
			clearAppInfo();
			ftpClient.disconnect();
			cleanupInterface();			
		} 
		
		catch (FtpIOException fi)
		{
			// An I/O or no-response failure is taken to mean the link is already gone, so the
			// state is still reset and no error is reported.
			cleanupInterface();
		}
		catch (FtpNoResponseException fnre)
		{
			cleanupInterface();		
		}
		
		catch (FtpException ex) {
			// Any other FTP error leaves every field unchanged and is reported as a disconnect
			// failure.
			throw new DisconnectFailedException();
		}
	}

	private boolean isConnected() {

		if(ftpClient!=null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*
	 * Used to determine if a measure is in-progress
	 */
	private boolean isMeasuring() {
		
		// Only the foreground measurement counts here; background and factory background streams
		// do not make readyForCommand refuse work.
		return measureInProgress;
	}

	//executes the string command via the FTP interface
	public void trackerCommand(String cmd, int timeout)
			throws TrackerException
	{
	// Timeouts below 15000 ms are raised, so changeMotorState's 6000 ms becomes 15000 ms.
	if( timeout < TRACKER_COMMAND_MIN_TIME_OUT)
		timeout = TRACKER_COMMAND_MIN_TIME_OUT;
	executeTrackerCommand(cmd, timeout);
	}


	/**
	 * Sends one command line and waits for its reply. The busy check and the setting of
	 * cmdInProgress happen together under the lock, so two callers cannot both pass
	 * readyForCommand. The wait itself runs outside the lock, so the synchronized abort method can
	 * get in and interrupt it.
	 */
	private void executeTrackerCommand( String cmd, int timeout)
			throws TrackerException
	{
		int code = 0;
		synchronized(this)
		{
			readyForCommand();
			cmdInProgress = true;
		}
		try
		{
			code = ftpClient.command(cmd, timeout);
			// Any reply other than 200 becomes a typed TrackerException through
			// exceptionFromResponse.
			if(code != 200)	
			{
				throw exceptionFromResponse(ftpClient, code);
			}
		}
		catch( FtpException fe)
		{
			throw convertFtpExc(fe);
		}
		finally
		{
			// Runs on every exit, including a failed command, so cmdInProgress never stays true
			// after this method returns.
			synchronized(this)
			{
				cmdInProgress = false;
			}
		}
	}


	/*************************************************************************************/
	/************************** INITIALIZE METHODS ***************************************/
	/*************************************************************************************/

	public void initialize() throws TrackerException {
		// Passing true makes readyToInitialize return true at once, so the smart warm-up state is
		// not checked.
		initialize(true);
	}

	/**
	 * Sends a command to the tracker to initialize.
	 */
	public void initialize(boolean usesZenith) throws TrackerException {
		// The flag goes to readyToInitialize as allowImmature; with false, initialization is
		// refused while the smart warm-up state reads 1.
		if (!readyToInitialize(usesZenith)) {
			throw new TrackerException("Tracker is not ready.");
		}
		//Check whether the encoders have a Line Jump
		boolean lineJumpFlag = shouldRunLineJumpCorrection();
		
		// The encoder status is sampled before "init". The line jump correction runs afterwards
		// only if both encoders showed bit 0x20 at that moment, and the init command may take up
		// to 180000 ms.
		String cmd = "init";
		trackerCommand(cmd, 180000);   //3 minutes
		if(lineJumpFlag)
			customInitialize();
	}
	
	private void customInitialize() throws TrackerException
	{
		// Errors from the correction are printed and swallowed. Whether initialization counts as
		// done is decided only by the state check in customInitialized.
		try
		{
			runEncoderLineJumpCorrection();	        
		}
		catch( Exception exc)
		{
			PrintException.print(exc);
		}
		
		if (!customInitialized())
		{
			throw new TrackerException("Failed to initialize tracker");
		}

	}
	//Query the state of the tags displaying the encoder's line jump STATUS and return true if
	//both encoders have a Line Jump
	private boolean shouldRunLineJumpCorrection() throws TrackerException
	{		
		// Returns true only when both encoder statuses have bit 0x20 set. Azimuth 0x21 with zenith
		// 0x20 gives true; azimuth 0x01 with zenith 0x20 gives false.
		DataTag[] tags = new DataTag[2];
		tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
		tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
		Object[] renderedValues = readOneTimeData(tags);

		int status_azimuth = ((Integer)renderedValues[0]).intValue();
		int status_zenith = ((Integer)renderedValues[1]).intValue();
		
		if ((status_azimuth & 0x20) != 0 && (status_zenith & 0x20) != 0)
		{						
			return true;
		}
		return false;
	}


    /**
     * Sweeps both axes slowly past their reference marks while a factory background stream samples
     * 18 tags every 0.004 s. It finds where each latch flag rises and falls, computes new index
     * offsets with EncoderInitializationKernel and writes them back with the motors off. The
     * finally block always stops the stream, debug mode and the slew.
     */
    private void runEncoderLineJumpCorrection() throws TrackerException
    {
        // ITER is how many encoder counts short of the reference the sweep starts, countsPerRev is
        // encoder counts per revolution, MAX_COUNTS caps the number of kept samples and
        // MAX_BKGND_FAILURES caps consecutive empty reads.
        final int ITER = 2;
        final int countsPerRev = 8192;
        final int MAX_COUNTS = 25000;
        final int MAX_BKGND_FAILURES = 25;
        boolean refTagExists = true;

        //Check that the azimuth ryde reference tag can be read
        DataTag[] oneTimeTags = new DataTag[1];
        oneTimeTags[0] = new DataTagDouble("servo.compensation.azimuth.ref.value");
        // On a tracker whose firmware lacks the reference tag, the whole correction does nothing.
        try
        {
            readOneTimeData(oneTimeTags);
        }
        catch(TrackerException e)
        {
            //The tag was not implemented in the MCU, return.
            refTagExists = false;
        }

        if(!refTagExists)
        {
            return;
        }

        boolean azLeadingEdgeFound = false;
        boolean azTrailingEdgeFound = false;
        boolean zeLeadingEdgeFound = false;
        boolean zeTrailingEdgeFound = false;
        boolean stopMeasure = false;

        Object[] oneTimeData = null;
        PrintWriter pFile = null;
        ArrayList data = new ArrayList(MAX_COUNTS);

        try
        {
            // Problems preparing the log file are ignored, so logging never stops the correction.
            try
            {
                String mcuErrorLog = "StartupChecks";
                getLogFileEnvPath(mcuErrorLog + "\\" + mcuErrorLog + "Log" + ".txt");

                log(pFile, "");
                log(pFile, "Initialize Driver " + new Date().toString());
            }
            catch (Exception e)
            {
            }

            final String DRIVER_STRING = "Driver_b4.3.0.18";
            // MCUVersionNumber holds whatever getFirmwareVersionNumber stored last, split into
            // four bytes for the log line.
            int[] mcuversion = convertToVersionNumber(MCUVersionNumber);
            String szOverallVersion = "MCU " + mcuversion[0] + "." +
                mcuversion[1] + "." +
                mcuversion[2] + "." +
                mcuversion[3] +
                " Driver " +
                DRIVER_STRING;

            log(pFile, szOverallVersion);

            //Reading one time values for azimuth and zenith ryde motor values
            DataTag[] oneTimeData1 = new DataTag[]
                {
                    new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),      //Azimuth ryde ip value
                    new DataTagDouble("servo.compensation.azimuth.iv.value"),      //Azimuth ryde iv value
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),      //Azimuth ryde ref value
                    new DataTagUnsigned32("servo.compensation.zenith.ip.value"),      //Zenith ryde ip value
                    new DataTagDouble("servo.compensation.zenith.iv.value"),      //Zenith ryde iv value
                    new DataTagDouble("servo.compensation.zenith.ref.value")      //Zenith ryde ref value
                };

            Object[] tempData = readOneTimeData(oneTimeData1);

            // When this sum of stored compensation values is zero, the compensation is taken as
            // never having run, and the method returns before any motion.
            if (((Long)tempData[0]).longValue()  + ((Double)tempData[1]).doubleValue() + ((Double)tempData[2]).doubleValue() +
                    ((Long)tempData[0]).longValue()  + ((Double)tempData[1]).doubleValue() + ((Double)tempData[2]).doubleValue()== 0.0)
            {
                log(pFile, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
                return;
            }

            //set tracker to debug mode
            trackerCommand("debug on enc", 180000);

            //Reading one time values for azimuth and zenith ryde Offset values
            DataTag[] oneTimeData2 = new DataTag[]
                {
                    new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),      //Azimuth ryde offset
                    new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")      //Zenith ryde offset
                };

            oneTimeData = readOneTimeData(oneTimeData2);

            if(pFile != null)
            {
                double azOffset = ((Double)oneTimeData[0]).doubleValue();  //Az offset fractrional encoder counts
                double zeOffset = ((Double)oneTimeData[1]).doubleValue();  //Ze offset fractional encoder counts

                String szOffJump = "Az Offset: " + azOffset + " Ze Offset: " + zeOffset;
                log(pFile, szOffJump);
            }

            oneTimeData1 = new DataTag[]
                {
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),  //Azimuth ryde value
                    new DataTagDouble("servo.compensation.zenith.ref.value") //Zenith ryde value
                };
            oneTimeData = readOneTimeData(oneTimeData1);
            double reference = ((Double)oneTimeData[0]).doubleValue();  //Az ryde value
            // The command angle is a little short of the reference: 2 × 2π / 8192 ≈ 0.001534 rad,
            // so a reference of 1.0 rad gives 0.998466 rad.
            double jumpValue = (reference - ITER*(2*Math.PI)/countsPerRev);  //Command value to move pass the ryde

            double referenceZe = ((Double)oneTimeData[1]).doubleValue();  //Ze ryde value
            double jumpValueZe = (referenceZe - ITER*(2*Math.PI)/countsPerRev);
            String jumpCommand;

            String jumpRef = "Az ref: " + reference + " Ze ref: " + referenceZe;
            log(pFile, jumpRef);

            int counter = 0;

            // The trailing "a" makes moveaxis absolute, and both axes go to their start points in
            // one command.
            jumpCommand = "moveaxis " + jumpValue + " " + jumpValueZe + " a";
            log(pFile, jumpCommand);

            trackerCommand(jumpCommand, 180000);

            DataTag[] dataToReadEnc = new DataTag[]
                {
                    new DataTagUnsigned32("servo.index_latched.azimuth.value"),    //Azimuth ryde flag
                    new DataTagDouble("position_device.azimuth_encoder.reading.value"),    //Azimth encoder reading
                    new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),    //head1 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),    //head1 cosine value
                    new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),    //head2 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),    //head2 cosine value
                    new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),    //head3 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),    //head3 cosine value

                    new DataTagUnsigned32("servo.index_latched.zenith.value"),    //Zenith ryde flag
                    new DataTagDouble("position_device.zenith_encoder.reading.value"),    //Zenith encoder reading
                    new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),    //head1 sine value
                    new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),    //head1 cosine value
                    new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),    //head2 sine value
                    new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),    //head2 cosine value
                    new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),    //head3 sine value
                    new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),    //head3 cosine value

                    new DataTagDouble("servo.data.azimuth.command_pos"),    //Azimuth command position
                    new DataTagDouble("servo.data.zenith.command_pos")    //Zenith command position
                };

            // One sample per observation, no filter, no start trigger, and a new observation every
            // 0.004 s. In each sample, element 0 is the azimuth latch flag, element 8 the zenith
            // latch flag, and elements 16 and 17 the command positions.
            MeasureCfg measureCfg = new MeasureCfg(1, new NullFilter(),new NullStartTrigger(), new IntervalTrigger(.004));
            startFactoryBkndMeasure(measureCfg, dataToReadEnc);

            // A slow slew on both axes carries the encoders across the reference marks while the
            // samples are collected.
            String slewString = "slew 0.00005 0.00005 100";
            trackerCommand(slewString, 180000);
            log(pFile, "Executed slew");

            int emptyCnt = 0;

            while(true)
            {
                //Read tags that will contain signals of interest from the tracker
                MeasureData[] data1 = null;
                data1 = null;
                // A NoDataAvailableException counts as an empty read. More than 25 in a row end
                // the loop without writing any offsets, and any successful read resets the count.
                try
                {
                    data1 = readFactoryBkndMeasureData(1);
                    emptyCnt = 0;
                }
                catch (NoDataAvailableException e)
                {
                    emptyCnt++;

                    if (emptyCnt > MAX_BKGND_FAILURES)
                    {
                        log(pFile, "Initialize failed. Could not obtain background data");
                        break;
                    }
                    continue;
                }

                //data able to be read
                data.add(data1[0]);

                //Entry address: 0, data type: Long
                long indexAzLatched = ((Long)data1[0].getDataElement(0)).longValue();
                //leading edge of the latch flag
                if (indexAzLatched == 1
                    && azLeadingEdgeFound == false)
                {
                    azLeadingEdgeFound = true;
                    log(pFile, "azLeadingEdgeFound");
                }

                if (indexAzLatched == 0
                    && azLeadingEdgeFound == true
                    && azTrailingEdgeFound == false)  // make sure we process only the first trailing edge encountered 
                {
                    azTrailingEdgeFound = true;
                    log(pFile, "azTrailingEdgeFound");
                }

                //Entry address: 8, data type: Long
                long indexZeLatched = ((Long)data1[0].getDataElement(8)).longValue();
                if (indexZeLatched == 1
                    && zeLeadingEdgeFound == false)
                {
                    zeLeadingEdgeFound = true;
                    log(pFile, "zeLeadingEdgeFound");
                }

                if (indexZeLatched == 0
                    && zeLeadingEdgeFound == true
                    && zeTrailingEdgeFound == false)
                {
                    zeTrailingEdgeFound = true;
                    log(pFile, "zeTrailingEdgeFound");
                }

                // After all four edges are found, a run of more than 1000 consecutive samples with
                // both flags 0 stops the sweep, about 1001 × 0.004 s ≈ 4 s past the marks. A
                // sample with either flag set restarts the count.
                if(azLeadingEdgeFound
                    && azTrailingEdgeFound
                    && zeLeadingEdgeFound
                    && zeTrailingEdgeFound)
                {
                    if(indexAzLatched == 0
                        && indexZeLatched == 0)
                    {
                        counter++;
                    }
                    else
                    {
                        counter = 0;
                    }
                    if(counter > 1000)
                    {
                        stopMeasure = true;
                    }
                }

                // The sweep also stops once more than 25000 samples are kept, whether or not the
                // edges were found.
                if(stopMeasure
                    || data.size() > MAX_COUNTS)
                {
                    stopFactoryBkndMeasure();
                    log(pFile, "stopMeasure");
                    trackerCommand("debug off enc", 180000);
                    trackerCommand("slew 0 0 0", 180000);
                    log(pFile, "stop slew");

                    try
                    {
                      // A 2 s pause after the slew stop, before the offsets are read and computed.
                      Thread.sleep(2000);
                    }
                    catch (InterruptedException x) {} // sleep
                    log(pFile, "save data");

                    if(azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
                    {
                        long [] indexLatched = new long[data.size()];
                        double [] move = new double[data.size()];
                        double [] headsin1 = new double[data.size()];
                        double [] headcos1 = new double[data.size()];
                        double [] headsin2 = new double[data.size()];
                        double [] headcos2 = new double[data.size()];
                        double [] headsin3 = new double[data.size()];
                        double [] headcos3 = new double[data.size()];
                        long [] indexLatchedZe = new long[data.size()];
                        double [] moveZe = new double[data.size()];
                        double [] headsin1Ze = new double[data.size()];
                        double [] headcos1Ze = new double[data.size()];
                        double [] headsin2Ze = new double[data.size()];
                        double [] headcos2Ze = new double[data.size()];
                        double [] headsin3Ze = new double[data.size()];
                        double [] headcos3Ze = new double[data.size()];

                        double [] azCommandPosition = new double[data.size()];
                        double [] zeCommandPosition = new double[data.size()];

                        // The columns are unpacked in the tag order of dataToReadEnc, so this loop
                        // must change together with that array. The command positions are taken by
                        // the fixed indices 16 and 17.
                        for (int j=0; j < (data.size()); j++)
                        {
                            MeasureData data2 = (MeasureData)data.get(j);
                            int kk = 0;
                            indexLatched[j] = ((Long)data2.getDataElement(kk++)).longValue();
                            move[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin1[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos1[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin2[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos2[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin3[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos3[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            indexLatchedZe[j] = ((Long)data2.getDataElement(kk++)).longValue();
                            moveZe[j] = ((Double)data2.getDataElement(kk++)).doubleValue();;
                            headsin1Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos1Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin2Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos2Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin3Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos3Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();

                            azCommandPosition[j] = ((Double)data2.getDataElement(16)).doubleValue();
                            zeCommandPosition[j] = ((Double)data2.getDataElement(17)).doubleValue();
                        }

                        // The current azimuth offset, reference, iv and ip values are read fresh
                        // and passed with the azimuth columns to the kernel, which returns the new
                        // offset.
                        DataTag[] oneTimeDataAz = new DataTag[4];             //Store the index offset values
                        oneTimeDataAz[0] = new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value");  //Azimuth ryde index offset
                        oneTimeDataAz[1] = new DataTagDouble("servo.compensation.azimuth.ref.value");
                                //Azimuth ryde ref value
                        oneTimeDataAz[2] = new DataTagDouble("servo.compensation.azimuth.iv.value");
                                //Azimuth ryde iv value
                        oneTimeDataAz[3] = new DataTagUnsigned32("servo.compensation.azimuth.ip.value");
				                   //Azimuth ryde ip value

                        Object[] oneTimeDataAzArray = readOneTimeData(oneTimeDataAz);

                        log(pFile, "Values being sent to math Az");
                        String szAzMsg = "Index Offset " + oneTimeDataAzArray[0] + " Az ref " + oneTimeDataAzArray[1] + " Az iv " + oneTimeDataAzArray[2] + " Az ip " + oneTimeDataAzArray[3];
                        log(pFile, szAzMsg);

				        double offsetAz = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse( "azimuth",
                                                                                                            pFile,
                                                                                                           (Double) oneTimeDataAzArray[0],
                                                                                                           (Double) oneTimeDataAzArray[1], (Double) oneTimeDataAzArray[2],
                                                                                                           ((Long) oneTimeDataAzArray[3]).intValue(),
			                                                                                               move,
				                                                                                           indexLatched,
				                                                                                           headsin1,
				                                                                                           headcos1,
				                                                                                           headsin2,
				                                                                                           headcos2,
				                                                                                           headsin3,
				                                                                                           headcos3,
				                                                                                           azCommandPosition);

                        // The same read and computation for zenith, using the zenith columns.
                        DataTag[] oneTimeDataZe = new DataTag[4];
                        oneTimeDataZe[0] = new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value");
                        oneTimeDataZe[1] = new DataTagDouble("servo.compensation.zenith.ref.value");
                                //Zenith ryde ref value
                        oneTimeDataZe[2] = new DataTagDouble("servo.compensation.zenith.iv.value");      //Zenith ryde iv value
                        oneTimeDataZe[3] = new DataTagUnsigned32("servo.compensation.zenith.ip.value");      //Zenith ryde ip value

                        Object[] oldOffsetsZe = readOneTimeData(oneTimeDataZe);

                        log(pFile, "Values being sent to math Ze");
                        String szZeMsg = "Index Offset " + oldOffsetsZe[0] + " Ze ref " + oldOffsetsZe[1] + " Ze iv " + oldOffsetsZe[2] + " Ze ip " + oldOffsetsZe[3];
                        log(pFile, szZeMsg);

				        double offsetZe = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse( "zenith",
                                                                                                            pFile,
                                                                                                            (Double) oldOffsetsZe[0],
                                                                                                            (Double) oldOffsetsZe[1],
                                                                                                            (Double) oldOffsetsZe[2],
                                                                                                            ((Long) oldOffsetsZe[3]).intValue(),
			                                                                                                moveZe,
				                                                                                            indexLatchedZe,
				                                                                                            headsin1Ze,
				                                                                                            headcos1Ze,
				                                                                                            headsin2Ze,
				                                                                                            headcos2Ze,
				                                                                                            headsin3Ze,
				                                                                                            headcos3Ze,
				                                                                                            zeCommandPosition);

                        // Both offsets and their time stamps go out in a single one-time write, in
                        // this tag order.
                        DataTag[] newDataToWrite = new DataTag[4];            //Store the latch values
                        newDataToWrite[0] = new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value");  //Azimuth ryde index offset
                        newDataToWrite[1] = new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value");  //Zenith ryde index offset
                        newDataToWrite[2] = new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value");  //Azimuth ryde index offset time
                        newDataToWrite[3] = new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value");  //Zenith ryde index offset time

                        log(pFile, "Turn motors off before writing values");
                        // The motors are off during the write and switched on again whether or not
                        // the write succeeds.
                        changeMotorState(false);

                        log(pFile, "Update new Values");
                        // Time stamp in whole seconds since the epoch, written to both time tags.
                        long offsetTime = (System.currentTimeMillis())/1000;
                        String szNewVals = "New Az Offset: " + offsetAz + " New Ze Offset: " + offsetZe +  " timestamp: " + offsetTime;
                        log(pFile, szNewVals);
                        try
                        {
                            writeOneTimeData(newDataToWrite, new Object[] {new Double(offsetAz), new Double(offsetZe), new Long(offsetTime), new Long(offsetTime)});

                            log(pFile, "Updated new Values");
                        }
                        catch(TrackerException e)
                        {
                            log(pFile, "Failed to update new Values");
                            changeMotorState(true);
                            throw new TrackerException("Failed to write new Line Jump Correction values");
                        }

                        log(pFile, "Turning motors on");
                        changeMotorState(true);
                    }
                    else
                    {
                        log(pFile, "Initialize failed, Failed to find latch");
                        // Reached when the sample cap stopped the sweep before all four edges were
                        // seen.
                        throw new TrackerException("Initialize failed, Failed to find latch");
                    }

                    // This block runs at most once; the loop ends here after writing or throwing.
                    break;
                }
            }
        }
        finally
        {
            // Runs on every exit path, including the early return and any failure.
            // stopFactoryBkndMeasure does nothing when no factory background stream is running.
            log(pFile, "in finally");
            stopFactoryBkndMeasure();
            trackerCommand("debug off enc", 180000);
            trackerCommand("slew 0 0 0", 180000);
            data.clear();

            if (pFile != null)
            {
                pFile.flush();
                pFile.close();
            }
            oneTimeData = null;
            pFile = null;
        }
    }

    private void log(String msg)
    {
        // Console output happens only when printOutput is true.
        if(printOutput)
        {
            System.out.println(msg);
        }
    }

    private void log(PrintWriter file, String msg)
    {
        // A null writer is skipped, and the message still goes to the console logger.
        if (file != null)
            file.println(msg);
        log(msg);
    }

    /**
     * Writes the collected samples to linejump.csv in the working directory: a header of
     * "TimeStamp" and the tag names, then one row per sample with its time and values. An existing
     * file is first renamed by appending the current milliseconds and ".csv". I/O errors are
     * ignored.
     */
    private void saveRawData(DataTag[] dataToReadEnc, ArrayList data)
    {
        String separatorChar = ",";
        String currentDir = System.getProperty("user.dir");
        String max8kData = "\\linejump.csv";
        long timeMs;

        try
        {
            File file = new File(currentDir + max8kData);

            if (file.exists())
            {
                timeMs = System.currentTimeMillis();
                String newFileName = Long.toString(timeMs);
                String newFilePath = currentDir + max8kData + newFileName + ".csv";
                File newFile = new File(newFilePath);
                if(file.exists()) {
                    file.renameTo(newFile);
                }
            }

            PrintWriter pFile = new PrintWriter(new FileWriter(currentDir + max8kData, true), false);
            String dataRow = "TimeStamp" + separatorChar;
            int k;

            if (pFile != null)
            {
                //Build the header row
                for (int j=0; j < (dataToReadEnc.length); j++)
                {
                    dataRow += dataToReadEnc[j].getName() + separatorChar;
                }
                pFile.println(dataRow);
                dataRow = null;

                //Build data rows
                for (int j=0; j < (data.size()); j++)
                {
                    //Get the data array to a measure data object
                    MeasureData data2 = (MeasureData)data.get(j);

                    //Build the rows
                    dataRow = (data2.time() + separatorChar);
                    // Each value is written with a trailing comma, so every row ends with a
                    // separator.
                    for (k=0; k < (data2.getNumDataElements()); k++)
                    {
                        if (data2.getDataElement(k) instanceof Double)
                        {
                            double dtemp = ((Double)data2.getDataElement(k)).doubleValue();
                            dataRow += (dtemp + separatorChar);
                        }
                        else if (data2.getDataElement(k) instanceof Integer)
                        {
                            int itemp = ((Integer)data2.getDataElement(k)).intValue();
                            dataRow += (itemp + separatorChar);
                        }
                        else if (data2.getDataElement(k) instanceof Long)
                        {
                            long ltemp = ((Long)data2.getDataElement(k)).longValue();
                            dataRow += (ltemp + separatorChar);
                        }
                    }

                    //Save the data to file
                    pFile.println(dataRow);
                }
                pFile.println();

                pFile.flush();
                pFile.close();
                pFile = null;
            }
        }
        catch(IOException e)
        {
        }
    }

    // Splits a version number packed in a long into its four bytes, most significant first
    protected int[] convertToVersionNumber(long longVersionNumber)
    {
        long Mask = 0xFF;
        int array[] = new int[4];

        // Worked example: 0x01011800 gives [1, 1, 24, 0], which the firmware checks read as
        // version 1.1.24. Each byte is masked and shifted down, and the string round trip yields
        // the same int.
        array[0] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<24))>>24));
        array[1] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<16))>>16));
        array[2] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<8))>>8));
        array[3] = Integer.parseInt(Long.toString((longVersionNumber & Mask)));

        return array;
    }
    
   /**
    * Builds a path under the ALLUSERSPROFILE directory and a fixed vendor folder. On Windows XP it
    * first appends the last element of APPDATA, so an APPDATA ending in "\Application Data" adds
    * that folder.
    */
   private static String getLogFileEnvPath(String fileName)
   {
       String baseDir = "";
       String envValueAPP = System.getenv("APPDATA");
       String envValueAll = System.getenv("ALLUSERSPROFILE");

       if (System.getProperty("os.name").equals("Windows XP"))
       {
           //For Win XP the ALL_USER_PROFILE does not hold the user route
           String userRoute = envValueAPP.substring(envValueAPP.lastIndexOf("\\"), envValueAPP.length());
           envValueAll += userRoute;
       }

       baseDir = envValueAll + "\\Acme Instruments\\" + fileName;
        return baseDir;
   }

/*****************************************************************************/
    /** Initializes the smart head.
     * @throws TrackerException on any error. */
    @Override
    public void initializeSmart() throws TrackerException {
            try
            {
                // Passing true skips the smart warm-up check in readyToInitialize; the catch
                // rethrows the exception unchanged.
                initializeSmart(true);
            }
            catch(TrackerException e)
            {
                throw e;
            }
    }

    @Override
    public void initializeSmart(boolean runEncoderLineJumpCorrection) throws TrackerException
    {
        // The flag serves as readyToInitialize's allowImmature, as in initialize(boolean). The
        // encoder status is sampled before "init smart", and the correction runs only if both
        // encoders showed bit 0x20.
        if (!readyToInitialize(runEncoderLineJumpCorrection))
            throw new TrackerException("Tracker is not ready.");

        boolean shouldRun = shouldRunLineJumpCorrection();
        trackerCommand("init smart", 180000);

        if(shouldRun)
        {
            customInitialize();
        }
    }

/*****************************************************************************/
    /** Moves to the given position; a missing target is ignored. */
    @Override
    public void move(double hz, double vt, double dist, boolean relative) throws TrackerException
    {
        // For example, move(0.1, 1.5, 2.0, false) sends "move 0.1 1.5 2.0 a".
        String command = "move " + hz + " " + vt + " " + dist;

        command += relative ? " r" : " a";

        // A NoTargetException is swallowed, so the move counts as done even without a target;
        // other errors propagate.
        try {
            trackerCommand(command, 15000);
        } catch (NoTargetException e) {
        }
    }

/*****************************************************************************/
    /** Moves to the given position; a missing target is ignored. */
    @Override
    public void move(double hz, double vt, double dist, boolean move_on_return, boolean relative)
                throws TrackerException
    {
        // The fourth word picks relative or absolute, and the fifth is b or f from move_on_return,
        // e.g. "move 0.1 1.5 2.0 r b".
        String command = "move " + hz + " " + vt + " " + dist;

        command += relative ? " r" : " a";
        command += move_on_return ? " b" : " f";

        try {
            trackerCommand(command, 15000);
        } catch (NoTargetException e) {
        }
    }

/*****************************************************************************/
    /** Sends the tracker to its home position. */
    @Override
    public void home(boolean autoadjust_camera_flag) throws TrackerException
    {
        // Sends "home" or "home b" with a 120000 ms timeout.
        trackerCommand("home" + (autoadjust_camera_flag ? " b" : ""), 120000);
    }

/*****************************************************************************/
    /** Switches between front sight and back sight. */
    @Override
    public void toggleSightOrientation() throws TrackerException
    {
        // Allows up to 600000 ms for the change of sight orientation.
        trackerCommand("backsight", 600000);
    }

/*****************************************************************************/
    /**
     * @throws TrackerException when the timeout is below one second.
     */
    @Override
    public void search(double angle, int time_in_msecs) throws TrackerException
    {
        // Goes through executeTrackerCommand, so the caller's timeout is used as given:
        // search(0.025, 5000) sends "fr 0.025" with 5000 ms.
        if (time_in_msecs < 1000)
            throw new TrackerException("Timeout value is out of bounds");

        executeTrackerCommand("fr " + angle, time_in_msecs);    }

/*****************************************************************************/
    /**
     * @throws TrackerException when the timeout is below one second.
     */
    @Override
    public void search(double hz, double vt, int time_in_msecs) throws TrackerException
    {
        // Both values are sent in order after "fr". runSpiralSearch and comboSearchInternal_New
        // also use this form, passing a radius and a distance.
        if (time_in_msecs < 1000)
            throw new TrackerException("Timeout value is out of bounds");

        executeTrackerCommand("fr " + hz + " " + vt, time_in_msecs);
    }

/*****************************************************************************/
    /** Searches for a target around the given direction. */
    @Override
    public void search(double hz, double vt) throws TrackerException
    {
        // The forms without a timeout allow 600000 ms.
        trackerCommand("fr " + hz + " " + vt, 600000);
    }

/*****************************************************************************/
    /** Searches for a target within the given angle. */
    @Override
    public void search(double angle) throws TrackerException
    {
        trackerCommand("fr " + angle, 600000);
    }

/*****************************************************************************/
    /** Turns the motors on or off. */
    @Override
    public void changeMotorState(boolean on) throws TrackerException
    {
        // Sends "motors on auto_adjust" or "motors off"; trackerCommand raises the 6000 ms to
        // 15000 ms.
        trackerCommand("motors " + (on ? "on auto_adjust" : "off"), 6000);
    }

/*****************************************************************************/
    /** Turns tracking on or off. */
    @Override
    public void changeTrackingState(boolean on) throws TrackerException
    {
        trackerCommand("tracking " + (on ? "on" : "off"), 6000);
    }

/*****************************************************************************/
    /**
     * @throws UnsupportedFeatureException when an unknown mode is sent.
     */
    @Override
    public void changeDistanceMeasureMode(DistanceMode mode)
                throws TrackerException
    {
        // Only the ADM-only and user-specified modes can be set, even though distanceMeasureMode
        // can report the interferometer modes.
        if (mode instanceof ADMOnly)
            trackerCommand("dist_mode adm auto_adjust", 6000);
        else if (mode instanceof  UserSpecifiedDistance)
            trackerCommand("dist_mode user", 6000);
        else
            throw new UnsupportedFeatureException("Mode not supported");
    }

/*****************************************************************************/
    /**
     * @throws UnsupportedFeatureException when unknown target type is sent.
     */
    @Override
    public void changeTargetType(TargetType type) throws TrackerException
    {
        // SMR diameters are matched in metres within narrow windows: 0.0381 ± 0.0001 is 1½ inch,
        // 0.0127 ± 0.0001 is ½ inch and 0.0222 ± 0.0001 is 7/8 inch. Anything else, such as
        // 0.0254, is sent as smr_user. Windowed SMRs accept only 1½ inch or a ±0.000001 band
        // around 0.022225.
        String target_str = "";

        if (type instanceof SMRTargetType)
        {
            double diameter = ((SMRTargetType)type).getDiameter();
            if (diameter >= 0.0380 && diameter <= 0.0382)
                target_str = "smr_1_1/2";
            else if (diameter >= 0.0126 && diameter <= 0.0128)
                target_str = "smr_1/2";
            else if (diameter >= 0.0221 && diameter <= 0.0223)
                target_str = "smr_7/8";
            else
                target_str = "smr_user";
        } 
        else if (type instanceof WindowedSMRTargetType)
        {
            double diameter = ((WindowedSMRTargetType)type).getDiameter();
            if (diameter >= 0.0380 && diameter <= 0.0382)             // 1.5 inch
                target_str = "smr_1_1/2_windowed";
            else if (diameter >= 0.022224 && diameter <= 0.022226)    // 7/8 inch
                target_str = "smr_7/8_windowed";
            else
                throw new UnsupportedFeatureException("Target type not supported.");
        }
        else if (type instanceof MirrorTargetType)
            target_str = "mirror";
        else if (type instanceof SixDofTargetType)
            target_str = "sixdof";
        else
            throw new UnsupportedFeatureException("Target type not supported.");

        // The 1000 ms timeout is raised to the 15 s floor.
        trackerCommand("target " + target_str, 1000);
    }

/*****************************************************************************/
    /** Aborts the current command. */
    @Override
    public synchronized void abort()
    {
        // Reachable during a command because executeTrackerCommand releases the lock while it
        // waits. Abort errors are ignored, and nothing happens when no command is in progress.
        try
        {
            if (cmdInProgress)
                ftpClient.abort();
        }
        catch (FtpException e)
        {
        }
    }

/*****************************************************************************/
    /** Starts a measurement. */
    @Override
    public void startMeasure(MeasureCfg config, DataTag[] data_elems) throws TrackerException
    {
        // The true flag marks a general measurement. readMeasureData and stopMeasure act only on a
        // measurement started with the same flag, while point measurements use false.
        localStartMeasure(config, data_elems, true);
    }


   /**
    * measureInProgress is set last, only after the measure command returns 200. A refused measure
    * command drops the cached configuration, so a retry sends it again.
    */
   private synchronized void localStartMeasure(MeasureCfg measCfg,
                                               DataTag tags[],
                                               boolean generalMeasureFlag)
            throws TrackerException {
      // Refuses while a foreground measurement or command runs, then uploads the configuration
      // only if it differs from the cached one.
      readyForCommand();
 
      Object typeList = checkAndSendCFGData(measCfg, tags, false,  false, ftpClient,
                                            "\\data\\measure.arg");

      // Opens the local UDP socket and sends the measure command that carries its address.
      int response = receiveMeasurementData(ftpClient);

      if (response != 200) {
         oldmeasureCfg = null;
         throw exceptionFromResponse(ftpClient, response);
      }

      // A null type list means the configuration was unchanged, so the type list and filter kept
      // from the last upload still describe the datagrams.
      if (typeList != null) {
         measureTypeList = (int[])typeList;
         measureFilter = measCfg.getFilter();
      }

      this.generalMeasureFlag = generalMeasureFlag;
      measureInProgress = true; 
   }

   /**
    * Common guard before tracker work: without a connection it raises NotConnectedException, and
    * while a foreground measurement or command runs it raises InterfaceBusyException.
    */
   private void readyForCommand() throws InterfaceBusyException,NotConnectedException
   {
      if (!isConnected()) throw new NotConnectedException();
      if (isMeasuring() || cmdInProgress) throw new InterfaceBusyException("Measure or cmd in progress");
   }

   /**
    * Uploads a measurement configuration as key=value lines: maxobs=0, nsamps, the start trigger,
    * the continue trigger, the filter lines, then one tag= line per tag, e.g.
    * "tag=target.corrected.azimuth.value". The tag lines follow the order of tags, which is the
    * order the values appear in each datagram.
    */
   private void sendMeasureCfg(Ftp ftpClient, MeasureCfg measCfg,
                                    DataTag tags[], String fileName)
   throws TrackerException
   {
      TrackerException trkExc = null;

      try {
         // The transfer must open with reply 150 before any line is sent.
         int ftpResp = ftpClient.sendStart(fileName);
         if (ftpResp != 150)
            throw exceptionFromResponse(ftpClient, ftpResp);
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }

      try {
         ftpClient.sendLine("maxobs=" + "0");
         ftpClient.sendLine("nsamps=" + measCfg.getSamplesPerObservation());

         sendStartTrigger(ftpClient, measCfg);

         // Continuation trigger
         sendContinueTrigger(ftpClient, measCfg);

         sendFilter(ftpClient, measCfg);

         for (int i = 0 ; i < tags.length ; i++) {
            ftpClient.sendLine("tag="+tags[i].getName());
         }
      }
      catch (FtpException ftpExc) {
         trkExc = convertFtpExc(ftpExc);
      }
      catch (TrackerException tExc) {
         trkExc = tExc;
      }
      finally {
         // sendEnd always runs, so the transfer is closed. Its reply or error is reported only if
         // nothing failed earlier, and 226 is the success code.
         try {
            int ftpResp = ftpClient.sendEnd(10000);
            if (ftpResp != 226 && trkExc == null)
               trkExc = exceptionFromResponse(ftpClient, ftpResp);
         }
         catch (FtpException ftpExc) {
            if (trkExc == null) trkExc = convertFtpExc(ftpExc);
         }
      }

      if (trkExc != null) throw trkExc;

   }

   /**
    * Opens a UDP socket on a free port with a 5 s receive timeout and tells the tracker to stream
    * to it. Java bytes are signed, so octet 192 arrives as -64 and adding 256 restores it. Port
    * 50000 is sent as 195,80 because 195 × 256 + 80 = 50000. The reply code is returned for the
    * caller to check.
    */
   private int receiveMeasurementData(Ftp ftpClient) throws TrackerException {

      try {
         dgSocket = new DatagramSocket();
         dgSocket.setSoTimeout( DATAGRAM_SOCKET_TIMEOUT );

         byte hostIP[] = ftpClient.getIPAddress().getAddress();
         int dataPort = dgSocket.getLocalPort();
         int dataIP[] = new int[4];

         for (int i = 0; i < 4; i++) {
            dataIP[i] = hostIP[i];

            if (dataIP[i] < 0) {
               dataIP[i] += 256;
            }
         }

         return ftpClient.command("measure" + " " + dataIP[0] + "," + dataIP[1] + "," +
                           dataIP[2] + "," +
                           dataIP[3] + "," + dataPort / 256 + "," + dataPort % 256,
                           10000);
      }
      catch (SocketException sockExc)
      {
         // The socket is closed if setting it up fails.
         if (dgSocket != null)
            dgSocket.close();

         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc)
      {
         throw convertFtpExc(ftpExc);
      }

   }

   private void sendStartTrigger(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      // An external trigger maps to digio and no trigger to nopause. Other classes raise
      // UnsupportedFeatureException, which sendMeasureCfg catches so that the transfer is still
      // ended.
      StartTrigger sTrig = measCfg.getStartTrigger();

      if (sTrig instanceof ExternalStartTrigger) {
         ftpClient.sendLine("start_type="+"digio");
      }
      else if (sTrig instanceof NullStartTrigger) {
         ftpClient.sendLine("start_type="+"nopause");
      }
      else {
         throw new UnsupportedFeatureException("Unknown start trigger");
      }
   }

   private void sendContinueTrigger(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      // IntervalTrigger adds an obsrate line and DistanceTrigger a distance line after nth_type.
      // The IntervalTrigger(.004) used by the line jump code sends nth_type=time followed by its
      // rate.
      ContinueTrigger cTrig = measCfg.getContinueTrigger();

      if (cTrig instanceof NullContinueTrigger) {
         ftpClient.sendLine("nth_type="+"noseq");
      }
      else if (cTrig instanceof ExternalContinueTrigger) {
         ftpClient.sendLine("nth_type="+"digio");
      }
      else if (cTrig instanceof IntervalTrigger) {
         ftpClient.sendLine("nth_type="+"time");
         ftpClient.sendLine("obsrate="+((IntervalTrigger)cTrig).getObservationRate());
      }
      else if (cTrig instanceof DistanceTrigger) {
         ftpClient.sendLine("nth_type="+"distance");
         ftpClient.sendLine("distance="+((DistanceTrigger)cTrig).getDistance());
      }
      else {
         throw new UnsupportedFeatureException("Unknown continue trigger");
      }
   }

   private void sendFilter(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      // Adaptive filters also send sdm and statusmask. The mask is 0xFFFF unless the filter is an
      // AdaptiveFilterInternal, which supplies its own.
      Filter filter = measCfg.getFilter();
      if (filter instanceof NullFilter) {
         ftpClient.sendLine("filter="+"none");
      }
      else if (filter instanceof AverageFilter) {
         ftpClient.sendLine("filter="+"firstorder");
      }
      else if (filter instanceof StdDevFilter) {
         ftpClient.sendLine("filter="+"stddev");
      }
      else if (filter instanceof AdaptiveFilter) {
         ftpClient.sendLine("filter="+"adaptive");
         ftpClient.sendLine("sdm="+((AdaptiveFilter)filter).getSdm());
         int statusMask = 0xFFFF;
         //Note that by default all status bits are masked
         if (filter instanceof AdaptiveFilterInternal) {
            statusMask = ((AdaptiveFilterInternal)filter).getStatusMask();
         }
         ftpClient.sendLine("statusmask="+statusMask);
      }
      else if (filter instanceof InterpolationFilter) {
         ftpClient.sendLine("filter="+"linearinterpolation");
      }
      else {
         throw new UnsupportedFeatureException("Unknown filter");
      }
   }

   /**
    * Maps a reply code to an exception class that carries the tracker's last response text; codes
    * 556 and 558 are decoded further from that text. If the text itself cannot be fetched, a
    * CommunicationException is returned instead.
    */
   private static TrackerException exceptionFromResponse(Ftp ftpClient,
                                                         int response)
   {
      String serverText;

      try { serverText = ftpClient.getLastResponse(); }
      catch (FtpException ftpExc) {
         return new CommunicationException("Unexpected FTP exception " +
                                           "while getting last response");
      }

      switch (response) {

      case 340:
         return new RequestException(serverText);

      case 421:
      case 425:
      case 428:
      case 429:
      case 520:
      case 530:
         return new CommunicationException(serverText);

      case 450:
      case 452:
      case 454:
      case 455:
      case 456:
      case 555:
         return new InternalTrackerException(serverText);

      case 453:
         return new InternalDeviceFailureException(serverText);

      case 500:
      case 501:
      case 503:
         return new BadCommandException(serverText);

      case 550:
         return new PermissionException(serverText);

      case 552:
      case 557:
         return new FileAccessException(serverText);

      case 556:
      case 558:
         return exceptionFromReason(serverText);

      default:
         return new TrackerException(serverText);
      }

   }

   /**
    * The exception is rethrown inside try so that the catch order picks the most specific mapping;
    * the generic FtpException clause must stay last.
    */
   private static TrackerException convertFtpExc(FtpException ftpExc)
   {
      try { throw ftpExc; }
      catch (FtpAbortedException trappedExc) {
         return new AbortedException();
      }
      catch (FtpAlreadyConnectedException trappedExc) {
         return new AlreadyConnectedException();
      }
      catch (FtpBusyException trappedExc) {
         return new InterfaceBusyException("FTP is busy");
      }
      catch (FtpNoResponseException trappedExc) {
         return new NoResponseException();
      }
      catch (FtpNotConnectedException trappedExc) {
         return new NotConnectedException();
      }
      catch (FtpException trappedExc) {
         return new CommunicationException("Unexpected FTP exception");
      }
   }

   private static TrackerException exceptionFromReason(String serverText)
   {
      // The response text starts with the code and then a hex reason: "556 000D ..." gives reason
      // 13, which becomes a NoTargetException with the message "Code: 13". A reason that is not
      // hex yields a CommunicationException.
      StringTokenizer st = new StringTokenizer(serverText);
      // the first token is the response code
      st.nextToken();
      String reasonToken = st.nextToken();
      int reason;

      try {
         reason = Integer.parseInt(reasonToken, 16);
      }
      catch (NumberFormatException nfExc) {
         return new CommunicationException("FTP response string not in " +
                                           "expected format");
      }

      String excTxt = "Code: " + reason;

      switch (reason) {
      case 0x0001:
         return new DeviceLockedException(excTxt);

      case 0x0002:
      case 0x0003:
      case 0x0004:
      case 0x0008:
      case 0x0009:
      case 0x000A:
      case 0x000B:
      case 0x000C:
      case 0x000E:
      case 0x0010:
      case 0x0011:
      case 0x0019:
      case 0x0030:
         return new InternalTrackerException(excTxt);

      case 0x0005:
      case 0x000F:
      case 0x0017:
      case 0x0044:
         return new MotorStateException(excTxt);

      case 0x0006:
      case 0x0013:
         return new LaserStateException(excTxt);

      case 0x000D:
         return new NoTargetException(excTxt);

      case 0x0012:
         return new DoubleFaultException(excTxt);

      case 0x001B:
      case 0x0031:
         return new DistanceSetException(excTxt);

      case 0x001E:
         return new TrackingStateException(excTxt);

      case 0x0045:
         return new InternalDeviceFailureException(excTxt);

      case 0x0046:
         return new HardwareNotInstalledException(excTxt);

      default:
         return new TrackerException(excTxt);
      }

   }

   /**
    * Maps each tag class to its type code, in order: [DataTagDouble, DataTagUnsigned16] gives [4,
    * 2]. Any other DataTag class raises UnsupportedFeatureException, so in checkAndSendCFGData a
    * bad tag fails before the upload.
    */
   private static int[] createTypeList(DataTag tags[])
   throws TrackerException
   {
      int nValues = tags.length;
      int typeList[] = new int[nValues];
      for (int i=0; i < nValues; i++) {
         if (tags[i] instanceof DataTagUnsigned8) {
            typeList[i] = UNSIGNED8;
         }
         else if (tags[i] instanceof DataTagUnsigned16) {
            typeList[i] = UNSIGNED16;
         }
         else if (tags[i] instanceof DataTagUnsigned32) {
            typeList[i] = UNSIGNED32;
         }
         else if (tags[i] instanceof DataTagDouble) {
            typeList[i] = DOUBLE;
         }
         else {
            throw new UnsupportedFeatureException("Unknown data tag");
         }
      }

      return typeList;
   }

   // Implementation of TrackerInterface --------------------------------------

   @Override
   public MeasureData[] readMeasureData(int nObs) throws TrackerException
   {
      // Only a general measurement matches. The read flag is released in finally, so a failed read
      // does not block the next one.
      testAndSetReadData(true);

      try {
         return readData(ftpClient, nObs, measureTypeList, measureFilter);
      }
      catch (IOException exc) {
         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }
      finally {
         releaseReadData();
      }

   }
   

   private void testAndSetReadData(boolean generalMeasureFlag)
   throws TrackerException
   {
      // Under the lock, the stream must be the foreground measurement started with the same
      // general flag, otherwise NoDataAvailableException is raised. Only one reader at a time may
      // hold readInProgress.
      synchronized (this) {
         if (!isConnected()) throw new NotConnectedException();
         if (!isMeasuring() || generalMeasureFlag != this.generalMeasureFlag)
            throw new NoDataAvailableException();
         if (readInProgress) throw new InterfaceBusyException("Read in progress");
         readInProgress = true;
      }
   }

   private MeasureData[] readData(Ftp fc, int nObs,
                                  int typeList[],
                                  Filter filter)
   throws IOException,FtpException
   {
      // Each datagram holds seconds and microseconds as two ints, then one 8-byte slot per value.
      // With StdDevFilter the buffer is doubled and the standard deviations follow the values.
      // Three tags need 3 × 8 + 8 = 32 bytes, or 64 bytes with standard deviations.
      MeasureData mdata[] = new MeasureData[nObs];

      for (int i = 0; i < nObs; i++) {
         if (filter instanceof StdDevFilter)
            //if this filter is defined, the amount of data coming back will double
            buf = new byte[((typeList.length*8)+8)*2];
         else
            buf = new byte[(typeList.length*8)+8];
         packet = new DatagramPacket(buf, buf.length);
         // receiveDgPacket blocks until a datagram arrives, waiting again after each 5 s timeout
         // while the tracker is connected.
         receiveDgPacket(dgSocket, packet);
         ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData());
         DataInputStream dis = new DataInputStream(bais);
         Object measValues[] = new Object[typeList.length];

         // Seconds 12 and microseconds 500000 give a time of 12.5.
         double seconds = (long)dis.readInt();
         seconds += (long)dis.readInt()/1000000.0;

         for (int j=0; j < typeList.length; j++) {
            measValues[j] = readDataElement(dis,typeList[j]);
         }

         MeasureStdDev stddev;
         if (filter instanceof StdDevFilter) {
            //standard deviation values come back as the second part
            //of the packet, and the amount of data coming back will
            //double.
            Object measStdDevs[] = new Object[typeList.length];
            for (int j=0; j < typeList.length; j++) {
               //read in the rest of the packet
               measStdDevs[j] = readDataElement(dis, typeList[j]);
            }
            stddev = new MeasureStdDev(measStdDevs);
         }
         else {
            stddev = null;
         }
         mdata[i] = new MeasureData(seconds, measValues, stddev);
      }

      return mdata;
   }
   
   private void releaseReadData() {
      // A plain reset without the lock; readMeasureData and readMeasurePointData call it from
      // finally.
      readInProgress = false;
   }
   
   // Every element takes 8 bytes in the packet
   private Object readDataElement(DataInputStream dis, int type)
   throws FtpException,IOException
   {
      Object value = null;

      // An unsigned byte is masked to 0..255 (byte 0xFF reads as -1 and becomes 255) and 7 padding
      // bytes are skipped. 16-bit values skip 6 bytes, and 32-bit values are masked to unsigned
      // and skip 4. An unknown code returns null without consuming any bytes.
      switch (type) {
      case UNSIGNED8: // unsigned 8 bit
         short b = (short)dis.readByte();
         b &= 0x00FF;
         value = new Short(b);
         dis.skip(7);
         break;
      case UNSIGNED16: // unsigned 16 bit
         value = new Integer(dis.readUnsignedShort());
         dis.skip(6);
         break;
      case UNSIGNED32: // unsigned 32 bit
         value = new Long((long)dis.readInt()&0x00000000FFFFFFFFL);
         dis.skip(4);
         break;
      case DOUBLE: // double
         value = new Double(dis.readDouble());
         break;
      }

      return value;

   }

   @Override
   public synchronized void stopMeasure() throws TrackerException {
      localStopMeasure(true);
   }
   
   private synchronized void localStopMeasure(boolean generalMeasureFlag)
            throws TrackerException {
      // Nothing happens unless a foreground measurement with the same general flag is running, so
      // stopMeasurePoint cannot end a general measurement, nor stopMeasure a point measurement.
      if (!isConnected()) throw new NotConnectedException();

      if (isMeasuring() && this.generalMeasureFlag == generalMeasureFlag) {
         try {
            // "measure" with no address asks the tracker to stop streaming, then the socket is
            // closed and the flag cleared. I/O and no-response errors are treated the same way;
            // any other FTP error leaves the measurement marked as running.
            ftpClient.command("measure", 10000);
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpIOException ioExc) {
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpNoResponseException noRExc) {
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpException ftpExc) {
            throw convertFtpExc(ftpExc);
         }
      }
   }

   @Override
   public void startMeasurePoint(MeasureCfg measCfg)
   throws TrackerException
   {
      // Uses pointMeasurementTags, whose order localReadPointData decodes, with the general flag
      // false.
      localStartMeasure(measCfg, pointMeasurementTags, false);
   }

   @Override
   public MeasurePointData[] readMeasurePointData(int nObs)
   throws TrackerException
   {
      // Requires a point measurement (flag false), with the same release in finally as
      // readMeasureData.
      testAndSetReadData(false);

      try {
         return readPointData(ftpClient, nObs, measureFilter);
      }
      catch (IOException exc) {
         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }
      finally {
         releaseReadData();
      }

   }
   
   private MeasurePointData[] localReadPointData(Ftp fc, int nObs, 
                                                    Filter filter, 
                                                    boolean backgnd,
                                                    boolean factory)
   throws IOException,FtpException
   {
      // Decodes the fixed point layout rather than a type list: time, then azimuth, zenith and
      // distance, each followed by its status, and on six-DOF trackers the target type and three
      // six-DOF values with statuses. Six-DOF trackers allow 512-byte datagrams, others 256.
      // backgnd and factory choose the socket and buffer.
      final double timeRes = 1000000.0;
      double zBoards = 0.0, tBoards = 0.0, bBoards = 0.0;
      int zStatus = -1, tStatus = -1, bStatus = -1;
      boolean fullDof = false;

      MeasurePointData mpdata[] = new MeasurePointData[nObs];

      // Six DOF capable tracker returns more bytes
      int bufferSz = (sixDofCapableTrk)? 256*2 : 256; 

      for (int i = 0; i < nObs; i++) {
         ByteArrayInputStream bais;
         
         if(!backgnd) {
            buf = new byte[bufferSz];
            packet = new DatagramPacket(buf, buf.length);
            receiveDgPacket(dgSocket, packet);

            if (packet == null)
               throw new IOException();

            bais = new ByteArrayInputStream(packet.getData());
         } else if (factory)  {
            factoryBkndBuf = new byte[bufferSz];
            factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
            receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);

            if (factoryBkndPacket == null)
               throw new IOException();

            bais = new ByteArrayInputStream(factoryBkndPacket.getData());
         } else {
            bkndBuf = new byte[bufferSz];
            bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
            receiveDgPacket(bkndDgSocket, bkndPacket);

            if (bkndPacket == null)
               throw new IOException();

            bais = new ByteArrayInputStream(bkndPacket.getData());
         }     
         
         DataInputStream dis = new DataInputStream(bais);

         double seconds = (long)dis.readInt();
         seconds += (long)dis.readInt() / timeRes;

         // Angles are wrapped into [-π, π] with IEEEremainder, so 3.5 rad becomes 3.5 − 2π ≈
         // −2.783 rad.
         double azimuth = ((Double)readDataElement(dis, DOUBLE))
               .doubleValue();  /* In Radians */
         /* remainder to keep range -pi <= azimuth <= pi */
         azimuth = Math.IEEEremainder(azimuth, 2.0 * Math.PI); 
         int aziStatus = ((Integer)readDataElement(dis, UNSIGNED16))
               .intValue();

         double elevation = 
                  ((Double)readDataElement(dis, DOUBLE)).doubleValue(); /* In Radians */
         // remainder to keep range -pi <= elevation <= pi
         elevation = Math.IEEEremainder(elevation, 2.0 * Math.PI);
         int elevStatus = 
                  ((Integer)readDataElement(dis, UNSIGNED16)).intValue();

         double distance = 
                  ((Double)readDataElement(dis, DOUBLE)).doubleValue();
         int distStatus = 
                  ((Integer)readDataElement(dis, UNSIGNED16)).intValue();
         int rawStatus = aziStatus | elevStatus | distStatus; //raw status is the
         //integer bitwise OR of these raw values--only error if nonzero

         if (sixDofCapableTrk) {
            // These six-DOF slots are read on every six-DOF tracker whatever the target type, so
            // the decoder stays aligned with the datagram.
            long type = ((Long)readDataElement(dis, UNSIGNED32)).longValue();
            zBoards = ((Double)readDataElement(dis, DOUBLE)).doubleValue(); 
            zStatus = ((Integer)readDataElement(dis, UNSIGNED16)).intValue();  
            tBoards = ((Double)readDataElement(dis, DOUBLE)).doubleValue(); 
            tStatus = ((Integer)readDataElement(dis, UNSIGNED16)).intValue(); 
            bBoards = ((Double)readDataElement(dis, DOUBLE)).doubleValue(); 
            bStatus = ((Integer)readDataElement(dis, UNSIGNED16)).intValue(); 

            if (type == 8L) {  // type 8L it is six DOF
               rawStatus |= zStatus;
               rawStatus |= tStatus;
               rawStatus |= bStatus;
               fullDof = true;
            }
         } 

         /* error bits of measured values */        
         int status = 0;

         // The status collapses to three values: 0 when all bits are clear, 2 when bit 0 is set
         // anywhere, otherwise 1. Statuses 0x0002 and 0 give 1, while 0x0003 gives 2.
         if(rawStatus == 0) 
            status = 0;
         else if((rawStatus & 1) != 0)
            status = 2;
         else
            status = 1;

         MeasurePointStdDev pointStdDev = null;

         if ((filter instanceof StdDevFilter)) {
            double sixDofAzimuth = -1.0,
                   sixDofElevation = -1.0,
                   sixDofDistance = -1.0;

            // The standard deviations follow the same layout as the values, so each status slot is
            // skipped, and the six-DOF part also skips the type slot before its three values.
            // Angular deviations are wrapped with IEEEremainder by π.
            double azimuthStdDev = ((Double)readDataElement(dis, DOUBLE)).doubleValue();
            azimuthStdDev = Math.IEEEremainder(azimuthStdDev, Math.PI);
            dis.skip(8);
            double elevationStdDev = ((Double)readDataElement(dis, DOUBLE)).doubleValue();
            elevationStdDev = Math.IEEEremainder(elevationStdDev, Math.PI);
            dis.skip(8);
            double distanceStdDev = ((Double)readDataElement(dis, DOUBLE)).doubleValue();

            if (sixDofCapableTrk) {
               dis.skip(8);
               dis.skip(8);
               sixDofAzimuth = ((Double)readDataElement(dis, DOUBLE)).doubleValue();
               dis.skip(8);
               sixDofElevation = ((Double)readDataElement(dis, DOUBLE)).doubleValue();
               dis.skip(8);
               sixDofDistance = ((Double)readDataElement(dis, DOUBLE)).doubleValue();
            }

            pointStdDev = new MeasurePointStdDev(
                  azimuthStdDev, elevationStdDev, distanceStdDev, 
                  sixDofAzimuth, sixDofElevation, sixDofDistance,
                  sixDofCapableTrk);
         }

         // values out of range with an ok status are dropped and read again
         double tinyValue = 1e-25;
         double bigValue = 1.0e10;
         boolean skipFl = false;
         // A point whose value is near zero or above 1e10 while its status says OK is treated as
         // bad data. i is decremented, and the next datagram fills the same slot; a distance of
         // 0.0 with status 0 is one such case.
         if( (( Math.abs(azimuth) < tinyValue) && aziStatus == 0) ||
              ((Math.abs(elevation) < tinyValue) && elevStatus == 0) || 
              (( distance < tinyValue) && distStatus == 0) ||      
              ((Math.abs(azimuth) > bigValue) && aziStatus == 0) ||
              ((Math.abs(elevation) > bigValue) && elevStatus == 0) || 
              ((distance > bigValue) && distStatus == 0)||
              (sixDofCapableTrk && (Math.abs(zBoards) < tinyValue) && zStatus == 0)  ||
              (sixDofCapableTrk && (Math.abs(tBoards) < tinyValue) && tStatus == 0)  ||
              (sixDofCapableTrk && (Math.abs(bBoards) < tinyValue) && bStatus == 0)
            ) {
            skipFl = true;
            i--;
         }
        
         //only add to output array if not skipping
         if (!skipFl) {
            mpdata[i] = new MeasurePointData(seconds, azimuth, elevation, distance, 
                  status, pointStdDev, zBoards, tBoards, bBoards, sixDofCapableTrk, fullDof);
         }
      }

      return mpdata;
   }
   
   private MeasurePointData[] readPointData(Ftp fc, int nObs, Filter filter)
   throws IOException,FtpException
   {
      // Reads through the foreground socket and buffer.
      return localReadPointData(fc, nObs, filter, false, false);
   }

   @Override
   public synchronized void stopMeasurePoint()
   throws TrackerException
   {
      localStopMeasure(false);
   }

   @Override
   public synchronized void startBkndMeasure(MeasureCfg measCfg,
                                             DataTag tags[])
   throws TrackerException
   {
      // General regular background stream: flag true, not factory.
      localStartBkndMeasure(measCfg, tags, true, false);
   }

   @Override
   public synchronized void startFactoryBkndMeasure(MeasureCfg measCfg,
                                             DataTag tags[])
   throws TrackerException
   {
      // Same as startBkndMeasure, but on the factory stream with its own socket, cache and flags.
      localStartBkndMeasure(measCfg, tags, true, true);
      
   }
  ///////////////  Class variables and constants ///////////////////

  private static final int TYPICAL_MSG_SIZE = 256;

  // Starts a regular or factory background measurement and records its
  // type list, filter and measurement flags.
  private synchronized void localStartBkndMeasure(MeasureCfg config,
                                                  DataTag[] dataTagList,
                                                  boolean flag,
                                                  boolean factoryFlag)
                                                  throws TrackerException
    {
    // The regular background stream uses bkndmeas1.arg and "bkndmeasure 1"; the factory stream
    // uses bkndmeas2.arg and "bkndmeasure 2". readyForCommand still applies, so a background start
    // is refused while a foreground measurement runs.
    String configFilePath =  "\\data\\bkndmeas1.arg";
    // Check to see if background measurement are in progress yet.
    readyForCommand();

    if (factoryFlag) {
      if (isFactoryBkndMeasuring())
        throw new InterfaceBusyException("Factory background measurements in progress");
      configFilePath =  "\\data\\bkndmeas2.arg";
      }
    // Check to see if background measurements are in progress yet.
    else if (isBkndMeasuring())
      throw new InterfaceBusyException("Background measurements in progress");

    // Send the measurement configuration to the tracker.
    Object typeList = checkAndSendCFGData(config, dataTagList, true, factoryFlag,
                                          ftpClient, configFilePath);

    // A refused start drops only this stream's cached configuration, so a retry uploads it again.
    int rc = receiveBkndMeasurementData(ftpClient, factoryFlag);
    if (rc != 200) {
      if (factoryFlag)
        oldfactoryBkndMeasureCfg = null;
      else
        oldbkndMeasureCfg = null;
      throw exceptionFromResponse(ftpClient, rc);
      }

    // Update measurement data members depending on measurement type.
    if (factoryFlag) {
      if (typeList != null) {
        factoryBkndMeasureTypeList = (int[])typeList;
        factoryBkndMeasureFilter = config.getFilter();
        }
      factoryBkndGeneralMeasureFlag = flag;
      factoryBkndMeasureInProgress = true;
      }

    // Regular background measurement, update standard measurement data
    // members.
    else {
      if (typeList != null) {
        bkndMeasureTypeList = (int[])typeList;
        bkndMeasureFilter = config.getFilter();
        }
      bkndGeneralMeasureFlag = flag;
      bkndMeasureInProgress = true;
      }
    }

  private boolean isBkndMeasuring()
    {
    return bkndMeasureInProgress;
    }

  private boolean isFactoryBkndMeasuring()
    {
    return factoryBkndMeasureInProgress;
    }

  // This method both open an UDP socket on one of the HOST free ports
  // and issues the command to the CYPHER indicating were to start sending
  // the measurement UDP datagrams.
  // The socket is stored in the regular or factory socket variable depending
  // on the measurement type.

  private int receiveBkndMeasurementData(Ftp ftpClient,
                                         boolean factoryFlag
                                         )   throws TrackerException
    {
    // Same address encoding as receiveMeasurementData, with the stream number 1 or 2 in front,
    // e.g. "bkndmeasure 2 192,168,1,5,195,80". The socket field is set before the caller checks
    // the reply code.
    DatagramSocket tempDgSocket = null;

    try {
      tempDgSocket = new DatagramSocket();
      tempDgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

    byte[] octets = ftpClient.getIPAddress().getAddress();
    int port = tempDgSocket.getLocalPort();

    // Convert the signed IP address bytes into unsigned integers.
    int[] ip = new int[4];
    for (int i = 0; i < 4; i++) {
      ip[i] = octets[i];
      if (ip[i] < 0) ip[i] += 256;
      }

    // the command to the CYPHER indicating were to start sending
    // the measurement UDP datagrams should be issued, and these data packets
    // expected to show up.
    String command = "bkndmeasure ";
    if (factoryFlag) command += "2 ";
    else command += "1 ";
    command += ip[0] + "," + ip[1] + ","
               + ip[2] + "," + ip[3] + ","
               + port/256 + "," + port%256;

    int resp = ftpClient.command(command, 10000);

    // Store the socket depending on the measurement type.
    if (factoryFlag) { factoryBkndDgSocket = tempDgSocket; }
    else { bkndDgSocket = tempDgSocket; }

    return resp;

    }
    catch (SocketException e) {
      if (tempDgSocket != null) tempDgSocket.close();
      throw new CommunicationException("measurement data exception");
      }
    catch (FtpException e) {
       throw convertFtpExc(e);
    }
  }

  //
  // The method blocks untill the requested number of data packets are read.
  // Data is read, accordingly with the measure data blocked defined in the
  // last call to <code>startBkndMeasure</code>, and returned back to the
  // calling method.
  //
  // @param numEntries the number of entries to read.
  //
  // @throw CommunicationException if cannot talk with CYPHER properly.
  // @throw InterfaceBusyException if other background read operation in
  //        progress.
  // @throw NoDataAvailableException if measurement data not available.
  //
  public MeasureData[] readBkndMeasureData(
                       int numEntries
                       )   throws TrackerException
    {
    // Reads a general regular background stream; point streams must use readBkndMeasurePointData
    // instead.
    return localReadBkndMeasureData(numEntries, false);
    }

  public MeasureData[] readFactoryBkndMeasureData(
                       int numEntries
                       )   throws TrackerException
    {
    return localReadBkndMeasureData(numEntries, true);
    }

  private MeasureData[] localReadBkndMeasureData(
                       int numEntries,
                       boolean factoryFlag
                       )   throws TrackerException
    {
    // An FtpException during the read repeats the whole read, including the flag check, while an
    // IOException ends it as a CommunicationException. The read flag is released on every pass.
    MeasureData[] dataBlock = null;

    boolean replyTimeout;
    do {
    replyTimeout = false;
    testAndSetBkndReadData(true, factoryFlag);

    try {
      if (factoryFlag) {
        dataBlock = readBkndData(true, numEntries, factoryBkndMeasureTypeList,
                                 factoryBkndMeasureFilter);
        }
      else {
        dataBlock = readBkndData(false, numEntries, bkndMeasureTypeList,
                                 bkndMeasureFilter);
        }
      }
    catch (IOException e) {
      throw new CommunicationException("measurement data exception");
      }
    catch (FtpException e) {
      // Retry the read.
      replyTimeout = true;
      }
    finally {
      releaseBkndReadData(factoryFlag);
      }
    } while (replyTimeout);
    return dataBlock;
    }

  // Check/verify access to CYPHER status and measurement reading, and update
  // flag indicating the measurements are now on read.
  private void testAndSetBkndReadData(boolean baseMeasureFlag,
                                      boolean factoryFlag
                                      )   throws TrackerException
    {
    // The same checks as testAndSetReadData, for the chosen background stream: it must be running
    // with a matching general flag, and only one reader may read at a time.
    synchronized (this) {
      if (!isConnected()) throw new NotConnectedException();

      if (factoryFlag) {
        if (isFactoryBkndMeasuring() &&
            (baseMeasureFlag == factoryBkndGeneralMeasureFlag)) {
        if (factoryBkndReadInProgress)
          throw new InterfaceBusyException("Background read in progress");
        factoryBkndReadInProgress = true;
          }
        else throw new NoDataAvailableException();
        }
      else {
        if (isBkndMeasuring() &&
            (baseMeasureFlag == bkndGeneralMeasureFlag)) {
        if (bkndReadInProgress)
          throw new InterfaceBusyException("Background read in progress");
        bkndReadInProgress = true;
          }
        else throw new NoDataAvailableException();
        }
      }
    }

  // Receives a datagram, retrying on socket timeouts while still connected.
  private void receiveDgPacket(DatagramSocket dgSocket, DatagramPacket dgPacket)
  throws IOException {
    // SocketTimeoutException is an InterruptedIOException, so with the 5 s timeout the loop waits
    // again every 5 s while connected. Once ftpClient is cleared, the next timeout ends the wait
    // with an IOException.
    while(true) {
      try { dgSocket.receive(dgPacket); break; }
      catch (InterruptedIOException e) {
        if (!isConnected())
          { throw new IOException(); }
        }
      }
    }

  private MeasureData[] readBkndData(
                        boolean factoryFlag,
                        int numEntries,
                        int[] typeList,
                        Filter filter
                        )  throws IOException, FtpException {

    // The same datagram layout as readData, read from the regular or factory socket that
    // factoryFlag picks.
    MeasureData[] dataBlock = new MeasureData[numEntries];
    MeasureData entry = null;

    ByteArrayInputStream bais;
    DataInputStream dataIn;

    // Each datagram holds a timestamp followed by the data elements, and with
    // a standard deviation filter also the standard deviation elements.
    for (int j = 0; j < numEntries; j++) {
      if (factoryFlag) {
        if (filter instanceof StdDevFilter)
          factoryBkndBuf = new byte[(typeList.length*8+8)*2];
        else factoryBkndBuf = new byte[typeList.length*8+8];

        factoryBkndPacket = new DatagramPacket(factoryBkndBuf,
                                               factoryBkndBuf.length
                                               );
        receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
        if (factoryBkndPacket == null) throw new IOException();
        bais = new ByteArrayInputStream(factoryBkndPacket.getData());
        }
      else {
        if (filter instanceof StdDevFilter)
          bkndBuf = new byte[(typeList.length*8+8)*2];
        else bkndBuf = new byte[typeList.length*8+8];

        bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
        receiveDgPacket(bkndDgSocket, bkndPacket);
        if (bkndPacket == null) throw new IOException();
        bais = new ByteArrayInputStream(bkndPacket.getData());
        }

      dataIn = new DataInputStream(bais);

      Object[] dataArray = new Object[typeList.length];
      // The timestamp is seconds plus microseconds / 1000000, so 7 and 250000 give 7.25.
      double timeStamp = (double) ((long)dataIn.readInt() +
                    (double)(long)dataIn.readInt() / 1000000);

      for (int i = 0; i < typeList.length; i++)
        dataArray[i] = readDataElement(dataIn, typeList[i]);

      Object[] stdDevArray = null;
      if (filter instanceof StdDevFilter) {
        stdDevArray = new Object[typeList.length];
        for (int i = 0; i < typeList.length; i++)
          stdDevArray[i] = readDataElement(dataIn, typeList[i]);
        }

      entry = new MeasureData(timeStamp, dataArray,
                              (stdDevArray == null) ? null : new
                              MeasureStdDev(stdDevArray));
      dataBlock[j] = entry;
      }

    return dataBlock;
    }

  private void releaseBkndReadData(boolean factoryFlag)
    {
    // Clears the read flag of the chosen stream under the lock.
    synchronized (this) {
      if (factoryFlag) {
        factoryBkndReadInProgress = false;
        }
      else {
        bkndReadInProgress = false;
        }
      }
    }

  //
  //  Stops the background measurements.
  //
  public void stopBkndMeasure()
    throws TrackerException
    {
    // Stops the regular background stream only if it was started as a general measurement.
    localStopBkndMeasure(true, false);
    }

  public void stopFactoryBkndMeasure()
    throws TrackerException
    {
    localStopBkndMeasure(true, true);
    }

  private synchronized void localStopBkndMeasure(boolean baseMeasureFlag,
                                                 boolean factoryFlag)
    throws TrackerException
    {
    // Mirrors localStopMeasure: "bkndmeasure 2" or "bkndmeasure 1" without an address stops the
    // stream. I/O and no-response errors still close the socket and clear the flag, and nothing
    // happens if the stream is not running with the same flag.
    if (!isConnected()) throw new NotConnectedException();

    if (factoryFlag) {
      if (isFactoryBkndMeasuring() &&
          (baseMeasureFlag == factoryBkndGeneralMeasureFlag)) {

        try {
          ftpClient.command("bkndmeasure 2", 10000);
          factoryBkndDgSocket.close();
          factoryBkndPacket = null;
          factoryBkndMeasureInProgress = false;
          }
          catch (FtpIOException e) {
            factoryBkndDgSocket.close();
            factoryBkndPacket = null;
            factoryBkndMeasureInProgress = false;
            }
          catch (FtpNoResponseException e) {
            factoryBkndDgSocket.close();
            factoryBkndPacket = null;
            factoryBkndMeasureInProgress = false;
          }
          catch (FtpException e) { throw convertFtpExc(e); }
        }
      }
    else {
      if (isBkndMeasuring() &&
          (baseMeasureFlag == bkndGeneralMeasureFlag)) {
        try {
          ftpClient.command("bkndmeasure 1", 10000);
          bkndDgSocket.close();
          bkndPacket = null;
          bkndMeasureInProgress = false;
          }
        catch (FtpIOException e) {
          bkndDgSocket.close();
          bkndPacket = null;
          bkndMeasureInProgress = false;
          }
        catch (FtpNoResponseException e) {
          bkndDgSocket.close();
          bkndPacket = null;
          bkndMeasureInProgress = false;
        }
        catch (FtpException e) { throw convertFtpExc(e); }
        }
      }
    }


  ///////////////////////////////////////////////////////////////////////
  //
  // Static measurement-point interface from the Tracker (CYPHER) device.
  //
  //////////////////////////////////////////////////////////////////////////

  public synchronized void startBkndMeasurePoint(
                           MeasureCfg config
                           )      throws TrackerException
    {
    localStartBkndMeasurePoint(config, false);
    }

  public synchronized void startFactoryBkndMeasurePoint(
                           MeasureCfg config
                           )      throws TrackerException
    {
    localStartBkndMeasurePoint(config, true);
    }

  private synchronized void localStartBkndMeasurePoint(
                           MeasureCfg config,
                           boolean factoryFlag
                           )      throws TrackerException
    {
    // Point background streams upload the same point tags with the general flag false, so only the
    // point read and stop methods accept them.
    localStartBkndMeasure(config, pointMeasurementTags, false, factoryFlag);
    }

  // Reads the requested number of point measurements from the background
  // measurement datagrams.
  //
  // @return the point measure data read
  // @throw NoDataAvailableException if point measurements are not in progress.
  // @throw CommunicationException if the datagrams cannot be read.
  //
  public MeasurePointData[] readBkndMeasurePointData(
  int numEntries
  )      throws TrackerException
    {
    MeasurePointData[] dataBlock = null;

    // Flag false on the regular stream, decoded with the fixed point layout and bkndMeasureFilter.
    testAndSetBkndReadData(false, false);

    try {
      dataBlock = readBkndPointData(ftpClient, false, numEntries,
                                    bkndMeasureFilter);
      }
    catch (IOException e) {
      throw new CommunicationException("measurement data exception");
      }
    catch (FtpException e) { throw convertFtpExc(e); }
    finally {
      releaseBkndReadData(false);
      }
    return dataBlock;
    }

  public MeasurePointData[] readFactoryBkndMeasurePointData(
  int numEntries
  )      throws TrackerException
    {
    MeasurePointData[] dataBlock = null;

    // The same read on the factory stream, using factoryBkndMeasureFilter.
    testAndSetBkndReadData(false, true);

    try {
      dataBlock = readBkndPointData(ftpClient, true, numEntries,
                                    factoryBkndMeasureFilter);
      }
    catch (IOException e) {
      throw new CommunicationException("measurement data exception");
      }
    catch (FtpException e) { throw convertFtpExc(e); }
    finally {
      releaseBkndReadData(true);
      }
    return dataBlock;
    }

  public void stopBkndMeasurePoint()
    throws TrackerException
    {
    // Stops a regular background point stream and leaves a general stream running.
    localStopBkndMeasure(false, false);
    }

  public void stopFactoryBkndMeasurePoint()
    throws TrackerException
    {
    localStopBkndMeasure(false, true);
    }

  private MeasurePointData[] readBkndPointData(
  Ftp client,
  boolean factoryFlag,
  int numEntries,
  Filter filter
  )   throws IOException, FtpException {

    // The background type list is not consulted, because the point layout is fixed.
    return localReadPointData(client, numEntries, filter, true, factoryFlag);
  }


  ////////////////////////////////////////////////////////////////////////
  //
  // Asynchronous message interface from the Tracker (CYPHER) device.
  //
  ////////////////////////////////////////////////////////////////////////
  //
  // Opens a local UDP port and instructs the device to send its
  // asynchronous messages to that port.
  //
  // @throw InterfaceBusyException if the asynchronous port is already open.
  // @throw CommunicationException if the UDP port cannot be opened.
  //
  public synchronized void startAsync()
    throws TrackerException
    {
    // Only one asynchronous port may be open at a time; asyncRunning tests the socket field.
    readyForCommand();
    if (asyncRunning()) throw new
      InterfaceBusyException("Async already running");

    try {
      asyncSocket = new DatagramSocket();
      asyncSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);
      int port = asyncSocket.getLocalPort();

      byte[] octets = ftpClient.getIPAddress().getAddress();

      // Convert the signed IP address bytes into unsigned integers.
      int[] ip = new int[4];
      for (int i = 0; i < 4; i++) {
        ip[i] = octets[i];
        if (ip[i] < 0) ip[i] += 256;
        }

      String command = "asyncmsg ";
      command += ip[0] + "," + ip[1] + ","
                 + ip[2] + "," + ip[3] + ","
                 + port/256 + "," + port%256;
      // Sends "asyncmsg <ip>,<port>" with the same byte and port encoding as the measurement
      // streams.
      int rc = ftpClient.command(command, 10000);

      asyncReadInterrupted = false;
      asyncReadInProgress = false;

      // Only reply 556 is raised as an error here; for any other reply the socket stays open.
      if (rc != 228 && rc == 556) throw exceptionFromResponse(ftpClient, rc);
    }
    catch (FtpException e) {
      // On failure the socket is closed and cleared, so startAsync can be called again.
      if (asyncSocket != null) {
        asyncSocket.close();
        asyncSocket = null;
        }
      throw convertFtpExc(e);
    }
    catch (IOException e) {
      if (asyncSocket != null) {
        asyncSocket.close();
        asyncSocket = null;
        }
      throw new CommunicationException("IO Exception");
      }
    }

  // @return true if the assync port has been opened up, false otherwise.
  //
  private boolean asyncRunning()
    {
    if (asyncSocket != null) return true;
    return false;
    }

  //
  // Read status history of the tracking device.
  //
  public Status[] statusHistory()
    throws TrackerException
    {
    // Downloads stathst.dat and keeps only the Status entries.
    Object[] array = getHistory("\\message\\stathst.dat", Status.class);
    int sz = array.length;
    Status[] status = new Status[sz];
    for (int i = 0; i < sz; i++)
      status[i] = (Status)array[i];

    return status;
    }

   // Read change history of the tracking device.
  private Change[] changeHistory()
    throws TrackerException
    {
    // Downloads eventhst.dat and keeps only the Change entries.
    Object[] array = getHistory("\\message\\eventhst.dat", Change.class);
    int sz = array.length;
    Change[] changes = new Change[sz];
    for (int i = 0; i < sz; i++) changes[i] = (Change)array[i];
    return changes;
    }

  //
  // Stop the comunications socket port from receiving asynchronous messages.
  // Close the asyncrounous port that it has been opened up previously.
  //
  public synchronized void stopAsync()
    throws TrackerException
    {
    // readyForCommand applies here too, so stopping is refused while a foreground measurement
    // runs; with no port open the call returns quietly.
    readyForCommand();
    if (!asyncRunning()) return;
    try {
      // "asyncmsg" with no address stops the messages. I/O and no-response errors still close and
      // clear the socket.
      ftpClient.command("asyncmsg", 1000);
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    }
    catch (FtpIOException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    }
    catch (FtpNoResponseException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    }
    catch (FtpException e) { throw convertFtpExc(e); }
    }

  //
  // Read any asynchronous message comming from the port that
  // were instruct the device to sent netowkr traffic to.
  public AsyncMsg readAsyncMsg()
    throws TrackerException
    {
    // Blocks until a datagram yields a message or asyncReadInterrupted is set. Datagrams whose
    // selector maps to nothing are dropped, and the wait continues.
    AsyncMsg msg = null;

    ByteArrayInputStream bais;
    DataInputStream dataIn;

    synchronized(this) {
      if (!asyncRunning()) throw new NoDataAvailableException();
      asyncReadInProgress = true;
      }

    try {
      while (msg == null && !asyncReadInterrupted) {
        try {
          asyncBuf = new byte[TYPICAL_MSG_SIZE];
          asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
          // Socket timeouts are retried inside receiveDgPacket while
          // the tracker is still connected.
            receiveDgPacket(asyncSocket, asyncPacket);

          bais = new ByteArrayInputStream(asyncPacket.getData());
          asyncInput = new BufferedReader(new InputStreamReader(bais));

          dataIn = new DataInputStream(bais);

          // Message layout: a 16-bit selector, a status byte and a flag byte, then 8 bytes holding
          // an int plus an unused int when the status byte is 1, otherwise a double. Selector 1,
          // status 1, flag 1 and int 15 give an "on" Alarm for battery 1 with the text "15.0",
          // provided that battery is present.
          int selector = dataIn.readUnsignedShort();
          short sent_status = (short) (0xff & (short) dataIn.readByte());
          short pack_flag = (short) (0xff & (short) dataIn.readByte());
          int integerValue = 0;
          double asyncValue = 0.0;
          if (sent_status == 1) {
              integerValue = dataIn.readInt();
              dataIn.readInt();
              asyncValue = integerValue;
          } else {
            asyncValue = dataIn.readDouble();
          }

          boolean on = (pack_flag == 1 ? true : false);
          // Whole seconds since the epoch: the division is done on longs before widening, so
          // 1234567 ms gives 1234.0.
          double atTime = System.currentTimeMillis() / 1000;

          switch (selector) {
            // Battery alarms
            case 1:
            case 2:
              int battery = 1;
              if (selector == 2) battery = 2;
              // Battery alarms are reported only when that battery's status reads 0.
              if (batteryPresent(battery))
                msg = new Alarm(battery, on, atTime, -1, Double.toString(asyncValue));
              break;

            case 3:
              // This one-time read goes through readOneTimeData, so it can fail like any tag read,
              // for example while a foreground measurement runs, and that error leaves the method.
              DataTag extTempStatus = new DataTagUnsigned16("weather.device.temperature.ext1.reading.status");
              DataTag[] dtList = new DataTag[1];
              dtList[0] = extTempStatus;
              Object[] resultList = null;
              resultList = readOneTimeData(dtList);
              int extTempStatusInt = ((Integer)resultList[0]).intValue();
              if (extTempStatusInt == 0)
                msg = new Alarm(selector, on, atTime, -1, Double.toString(asyncValue));
              break;
            case 21:
            case 22:
            case 23:
            case 24:
              // Probe buttons 21 to 24 report pressed when the int value is nonzero.
              boolean newState = (integerValue != 0);
              msg = new ProbeButtonChange(selector, newState, atTime, -1, Double.toString(asyncValue));
              break;
            case 4:
                msg = new Alarm(selector, on, atTime, -1, Double.toString(asyncValue));
              break;

            // targetType
            case 11:
              // An unknown target code raises UnsupportedFeatureException out of the read.
              TargetType targetValue = constructTargetType(integerValue);
              msg = new Change(4, atTime, -1,
                    "TARGET_TYPE change", targetValue);
              break;
            // probeConnected
            case 12:
              Boolean probeConnected = new Boolean((integerValue != 0));
              msg = new Change(5, atTime, -1,
                    "PROBE_CONNECTED change", probeConnected);
              break;
            // probe changed
            case 13:
              // Only value 1 produces an event, built from the probe kept in changeProbe.
              if (integerValue == 1) {
                // Generate a copy of the current probe.
                Probe probe = new Probe(changeProbe);
                msg = new Change(6, atTime, -1,
                      "PROBE_CHANGE change", probe);
                }
            break;
            }
          } catch (InterruptedIOException e) {
          } catch (IOException e) {
            // Any other I/O failure, such as losing the connection inside receiveDgPacket, ends
            // the read with NoDataAvailableException.
            throw new NoDataAvailableException();
        }
      }
    }
    finally {
      // The thread stays parked on this object's monitor for as long as asyncReadInterrupted is
      // set, waiting for a notify.
      synchronized(this) {
        asyncReadInProgress = false;
        while (asyncReadInterrupted) {
          try { this.wait(); }
          catch (InterruptedException e) {}
          }
      }
    }

    return msg;
    }

  //
  // Read diagnostic history of the tracking device.
  //
  public Diagnostic[] diagnosticHistory()
    throws TrackerException
    {
    // Downloads diaghst.dat and keeps only the Diagnostic entries.
    Object[] array = getHistory("\\message\\diaghst.dat", Diagnostic.class);
    int sz = array.length;
    Diagnostic[] diagnostic = new Diagnostic[sz];
    for (int i = 0; i < sz; i++) diagnostic[i] = (Diagnostic)array[i];

    return diagnostic;
    }

  //////////////////////////////
  //
  // Private methods.
  //
  private Object[] getHistory(String histName, Class hist)
    throws TrackerException
    {
    // Downloads a history file line by line and keeps the lines whose parsed class is exactly
    // hist; lines that do not parse are skipped. Reply 150 must open the transfer, and a
    // no-response error marks the end of the data.
    ArrayList array = null;
    AsyncMsg msg;
    TrackerException te = null;

    readyForCommand();
    try {
      try {
        array = new ArrayList();
        int rc = ftpClient.receiveStart(histName);
        if (150 != rc) throw exceptionFromResponse(ftpClient, rc);
        try {
          for (;;) {
            String line = ftpClient.receiveLine();
            if (line == null) break;
            try {
              msg = convertLineToAsync(line);
              if (hist == msg.getClass()) array.add(msg);
            }
            catch (DataFormatException e) {}
            }
        }
        catch (FtpNoResponseException e) {
          // End of the history data.
        }
      }
      catch (FtpException e) { te = convertFtpExc(e); }
    }
    finally {
      try {
        // receiveEnd always runs, and a reply other than 226 replaces any earlier error.
        int rc = ftpClient.receiveEnd();
        if (226 != rc) te = exceptionFromResponse(ftpClient, rc);
      }
      catch (FtpException e) {
        if (te == null) te = convertFtpExc(e);
      }
    }
    if (te != null) throw te;
    // A history with no matching entries is reported as NoDataAvailableException.
    if ((array == null) || (array.size() == 0))
      throw new NoDataAvailableException();
    return array.toArray();
    }

    private AsyncMsg convertLineToAsync(String line)
      throws TrackerException
      {
      AsyncMsg msg = null;

      StringTokenizer tokenizer = new StringTokenizer(line);
      try {
        // The first character of the first token selects the parser: S for status, E for change, D
        // for diagnostic and A for alarm. Missing tokens or an unknown letter become a
        // DataFormatException.
        switch(tokenizer.nextToken().charAt(0)) {
          case 'S': msg = convertToStatus(line, tokenizer); break;
          case 'E': msg = convertToChange(line, tokenizer); break;
          case 'D': msg = convertToDiag(line, tokenizer); break;
          case 'A': msg = convertToAlarm(line, tokenizer); break;
          default: throw new NoSuchElementException();
          }
        }
      catch (NoSuchElementException e) {
        throw new DataFormatException();
        }
      return msg;
      }
	
	private Diagnostic convertToDiag( String str, StringTokenizer tokenizer)
	{
		int errorType;
		// The code is hex and is mapped through diagMap, with codes outside the table giving 0;
		// code 7 gives diagMap[7] = 4. The three parameters are copied into the text as "Code=7
		// Param1=… Param2=… Task=…", followed by a time and a hex warning number.
		int code = Integer.parseInt(tokenizer.nextToken(), 16);
		if ((code >= 0) && (code < diagMap.length)) {
			errorType = diagMap[code];
		} else {
			errorType = 0;
		}

		String textStr = "Code=" + code + " ";

		String param;
		param = tokenizer.nextToken();
		
		textStr += "Param1=" + param + " ";

		param = tokenizer.nextToken();
		
		textStr += "Param2=" + param + " ";

		param = tokenizer.nextToken();
		
		textStr += "Task=" + param;

		double timeLocal = Double.parseDouble(tokenizer.nextToken());
		param = tokenizer.nextToken();
		int warningNumber = Integer.parseInt(param, 16);
		return new Diagnostic(errorType, timeLocal, warningNumber, textStr);
	}
	
	private Change convertToChange(String dataStr, StringTokenizer tokenizer)
	{
		// Get code and parameter from string
		// Entry in file is of the form:
		//    Code  Param  TimeLocal  Count
		// where Code and Count are hex numbers,
		// Param is a decimal integer and TimeLocal is double
		int code = Integer.parseInt(tokenizer.nextToken(), 16) & 0xff;
		int messageType;
		// Code 3 maps through changeMap to type 4, which takes its parameter from
		// constructTargetType. Codes beyond the table give type 0 and a null parameter.
		if ((code >= 0) && (code < changeMap.length)) {
			messageType = changeMap[code];
		} else {
			messageType = 0;
		}

		Object param;
		int rawParam = Integer.parseInt( tokenizer.nextToken());
		switch (messageType) {
		// Type 1 reads raw 1 as true, type 2 reads raw 0 as true, type 3 builds a distance mode,
		// and type 4 builds a target type, or null when that type is unsupported.
		case 1:
			if (1 == rawParam) {
				param = new Boolean(true);
			} else {
				param = new Boolean(false);
			}
			break;
		case 2: 
			if (0 == rawParam) {
				param = new Boolean(true);
			} else {
				param = new Boolean(false);
			}
			break;
		case 3:
			param = constructDistanceMode(rawParam);
			break;
		case 4:
			try {
				param = constructTargetType(rawParam);
			} catch (TrackerException e) {
				param = null;
				break;
				
			}
			break;
		default:
			param = null;
			break;
		}
		double timeLocal = Double.parseDouble(tokenizer.nextToken());
		String countStr = tokenizer.nextToken();
		// The count field is hex.
		int count = Integer.parseInt(countStr, 16);
		return new Change( messageType, timeLocal, count, dataStr, param);
	}
	
	private Status convertToStatus(String str, StringTokenizer tokenizer)
	{
		// Only the low byte of the hex code is used.
		int code = Integer.parseInt(tokenizer.nextToken(), 16) & 0xff;
		boolean startStop;
		String param = tokenizer.nextToken();
		// "on" in any letter case means started; anything else means stopped.
		if (0 == param.compareToIgnoreCase( "on")) {
			startStop = true;
		} else {
			startStop = false;
		}
		
		param = tokenizer.nextToken();
		double timeLocal = Double.parseDouble( param);
		param = tokenizer.nextToken();
		int count = Integer.parseInt( param, 16);
		
		int statusType;
		// The low byte of the code indexes statusMap, which has 24 entries. Code 0x103 keeps 3 and
		// gives statusMap[3] = 21, while 0x1F is past the end and gives 0.
		if ((code >= 0) && (code < statusMap.length)) {
			statusType = statusMap[code];
		} else {
			statusType = 0;
		}
			
		return new Status( statusType, startStop, timeLocal, count, str);
	}
	
	private Alarm convertToAlarm(String str, StringTokenizer tokenizer)
	{
		String code = tokenizer.nextToken();
		// Unlike the other history records, the alarm code is decimal; the count is still hex.
		int alarmCode = Integer.parseInt( code);

		String param = tokenizer.nextToken();
		boolean startStop;
		if (0 == param.compareToIgnoreCase( "on")) {
			startStop = true;
		} else {
			startStop = false;
		}
		param = tokenizer.nextToken();
		double timeLocal = Double.parseDouble( param);
		param = tokenizer.nextToken();
		int count = Integer.parseInt( param, 16);
		return new Alarm( alarmCode, startStop, timeLocal, count, str);
	}
	
	/**
	 * Retrieve the alarm history from the tracker.
	 *
	 * @return Array of <i>Alarm</i> objects. No particular order is specified.
	 *
	 * @exception TrackerException
	 *	  The history could not be retrieved.
	 */
	public Alarm [] alarmHistory() throws TrackerException
	{
		// Downloads alarmhst.dat and keeps only the Alarm entries.
		Object [] objs = getHistory( "\\message\\alarmhst.dat", Alarm.class);
		
		// Convert array
		int len = objs.length;
		Alarm [] alarms = new Alarm[len];
		for (int i = 0; i < len; ++i) {
			alarms[i] = (Alarm) objs[i];
		}
		return alarms;
	}
	
	/**
	 * Store data points in the tracker for the given tags.
	 *
	 *   @param tags List of tags specifying data points
	 *   @param data Data to the tracker
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	private void storeOneTimeData( 
		Ftp ftpClient, DataTag [] tags, Object [] data)
		throws TrackerException
	{
		// Two transfers in order: writeOneTimePoints names the tags in single.arg, then the values
		// go to singlbin.dat as 8-byte slots in the same order. data[i] must be the boxed type
		// that tags[i] implies: Short, Integer, Long or Double.
		TrackerException te = null;
		int res;
		

		// Write input values to tracker
		writeOneTimePoints( ftpClient, tags);

		// Store data
		try {
			res = ftpClient.sendStart( "\\data\\singlbin.dat");
			if (res != 150) {
				// Failed
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch( FtpException e) {
			throw convertFtpExc( e);
		}

		int [] dataTypes = createTypeList( tags);

		try {
			for (int i = 0; i < tags.length; ++i) {
				writeDataElement( ftpClient, data[i], dataTypes[ i]);
			}
		} catch( FtpException e) {
			te = convertFtpExc( e);
		} finally {
			// sendEnd always runs, and a reply other than 226 replaces any earlier error.
			try {
				res = ftpClient.sendEnd( 10000);
				if (res != 226) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch( FtpException e1) {
				if (null == te) {
					te = convertFtpExc( e1);
				}
			}
		}

		if (te != null) {
			throw te;
		}
	}

	public synchronized void writeOneTimeData(
		DataTag [] tags, Object [] data)
		throws TrackerException
	{
		// Holds the lock for the whole write and refuses during a foreground measurement or
		// command, but does not set cmdInProgress itself.
		readyForCommand();
		storeOneTimeData( ftpClient, tags, data);
	}

	/**
	 * Binary write data to the tracker over the ftp file transfer link.
	 *
	 *   @param ftpClient  FTP client for data transfer
	 *   @param value      Data to write.
	 *   @param typeCode   Type of data to be written.
	 */
	private static void writeDataElement( Ftp ftpClient, Object value,
		int typeCode)
		throws FtpException
	{
		// Every value fills 8 bytes. An unsigned byte is followed by 1 + 2 + 4 zero bytes, a
		// 16-bit value by 2 + 4, a 32-bit value by 4, and a double uses all 8. Writing Long 1 for
		// an Unsigned32 tag sends its 4 bytes and then 4 zeros.
		switch( typeCode) {
		case UNSIGNED8:
			ftpClient.sendByte(
				(byte) (0xff & ((Short) value).shortValue()));
			ftpClient.sendByte( (byte)0);
			ftpClient.sendUnsignedShort(0);
			ftpClient.sendUnsignedInt( 0L);
			break;
		case UNSIGNED16:
			ftpClient.sendUnsignedShort( ((Integer) value).intValue());
			ftpClient.sendUnsignedShort( 0);
			ftpClient.sendUnsignedInt( 0L);
			break;
		case UNSIGNED32:
			ftpClient.sendUnsignedInt( 
				((Long) value).longValue());
			ftpClient.sendUnsignedInt( 0L);
			break;
		case DOUBLE:
			ftpClient.sendDouble( 
				((Double) value).doubleValue());
			break;
		}
	}

	/**
	 * Get data points from tracker.  Only those specified will be retrieved.
	 * The read is tried up to three times.
	 *
	 *  @param tags List of tags specifying the data points
	 *
	 *  @return Array of data.  Type of each array element depends on type
	 *    associated with corresponding tag.
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	static Object [] getTagData( Ftp ftpClient, DataTag [] tags)
		throws TrackerException
	{
		TrackerException te = null;
		Object [] data = null;
		
		// The tag names are sent once; only the binary read is retried, up to three times, and the
		// last error is thrown if every attempt fails.
		writeOneTimePoints( ftpClient, tags);

		for (int tries = 0; tries < 3; ++tries) {
			te = null;
			try {
				data = readOneTimePoints( ftpClient, tags);
			} 
			catch (TrackerException e) {
				te = e;
			}
	
			if (null == te) {
				break;
			}
		}
		
		if (null != te) {
			throw te;
		}
		
		return data;
	}

	/**
	 * Get data points from tracker.  Only those specified will be retrieved.
	 *
	 *  @param tags List of tags specifying the data points
	 *
	 *  @return Array of data.  Type of each array element depends on type
	 *    associated with corresponding tag.
	 *
	 * @exception InterfaceBusyException
	 * 	  A previous command has not yet completed.
	 *
	 * @exception NotConnectedException
	 *	  There is no connection to the tracker.
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	public synchronized Object [] readOneTimeData( DataTag [] tags)
		throws TrackerException
	{
		// The whole read runs under the lock, so concurrent one-time reads and writes take turns.
		readyForCommand();
		return getTagData(ftpClient, tags);
	}

	/**
	 * Worker for <i>readOneTimeData()</i>.
	 */
	private static Object [] readOneTimePoints( Ftp ftpClient, DataTag [] tags) 
		throws TrackerException
	{
		TrackerException te = null;
		Object [] data = new Object[ tags.length];
		int res;

		// Get data
		int []dataTypes  = createTypeList( tags);
		// Reply 150 must open the transfer. The values are then read in tag order, and receiveEnd
		// in finally closes it, with a bad end reply replacing any earlier error.
		try {
			res = ftpClient.receiveStart( "\\data\\singlbin.dat");
			if (res != 150) {
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch( FtpException e1) {
			throw convertFtpExc( e1);
		}
		
		try {
			for (int i = 0; i < tags.length; ++i) {
				data[i] = readDataElement( ftpClient, dataTypes[ i]);
			}
		}	
		catch( FtpException e) {
			te = convertFtpExc( e);
		} finally {
			try {
				res = ftpClient.receiveEnd();
				if (res != 226) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch (FtpException e1) {
				if (null == te) {
					te = convertFtpExc( e1);
				}
			}
		}

		if (te != null) { 
			throw te;
		}
	
		return data;
	}

	private static void writeOneTimePoints( Ftp ftpClient, DataTag [] tags)
		throws TrackerException
	{
		TrackerException te = null;

		// Send tag names
		int res;
		try {
			// One tag name per line in single.arg selects which values the next singlbin.dat
			// transfer carries, and in what order.
			res = ftpClient.sendStart( "\\data\\single.arg");
			if (res != 150) {
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch (FtpException e1) {
			throw convertFtpExc( e1);
		}
	
		try {
			for (int i = 0; i < tags.length; ++i) {
				ftpClient.sendLine( tags[i].getName());
			}
		} catch (FtpException e) {
			te = convertFtpExc( e);
		} finally {
			try { 
				// The end reply is reported only if sending the names did not already fail.
				res = ftpClient.sendEnd( 10000);
				if (res != 226 && null == te) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch( FtpException e2) {
				if (null == te) {
					te = convertFtpExc( e2);
				}
			}
		}

		if (null != te) {
			throw te;
		}
	}
	
	/**
	 * Read data from the control system connection.  For Cypher, this
	 * is from the ftp file transfer link
	 *
	 * @param ftpClient  Ftp client for talking with tracker
	 * @param typeCode   Type of data to be read.
	 * @return Object containing data.  The Java type depends on the 
	 *    the <i>typeCode</i> parameter.
	 */
	private static Object readDataElement( Ftp ftpClient, int typeCode)
		throws FtpException
	{
		// The same 8-byte slot layout as the datagram decoder, read from the FTP transfer with
		// receiveSkip for the padding.
		byte b;
		short s;
		Object data = null;

		switch( typeCode) {
		case UNSIGNED8:
			b = ftpClient.receiveByte();
			// Extract unsigned value
			s = (short) (0xff & b);
			data = new Short(s);
			ftpClient.receiveSkip( 7);
			break;
		case UNSIGNED16:
			data = new Integer( 
				ftpClient.receiveUnsignedShort());
			ftpClient.receiveSkip( 6);
			break;
		case UNSIGNED32:
			data = new Long(ftpClient.receiveUnsignedInt());
			ftpClient.receiveSkip( 4);
			break;
		case DOUBLE:
			data = new Double( ftpClient.receiveDouble());
			break;
		}
			
		return data;
	}
	
	/**
	 * Check if the tracker control connection is up.
	 *
	 * @return true if the tracker control connection is established;
	 *    false otherwise.
	 */
	public boolean connected()
		throws TrackerException
	{
		return isConnected();
	}

	/**
	 * Check if target is present.
	 * 
	 * @return true if target is present; false otherwise
	 * 
	 * @throws TrackerException
	 */
	public boolean targetPresent()
		throws TrackerException
	{
		final int NDX_TARGET_STATE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TARGET_STATE] = new DataTagUnsigned32( "target.state");
		Object[] values = readOneTimeData( tags);
	
		// TargetState names the values 0 for no target, 1 for a marginal target and 2 for a target
		// present; only 2 counts.
		long state = ((Long) values[ NDX_TARGET_STATE]).longValue();
		// 2 is for valid target only
		if (2 == state) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if target location is valid.
	 * 
	 * @return true if target location is valid; false otherwise.
	 * 
	 * @throws TrackerException
	 */
	public boolean targetLocationValid()
		throws TrackerException
	{
		final int NDX_AZIMUTH_STATUS = 0;
		final int NDX_ZENITH_STATUS = 1;
		final int NDX_DISTANCE_STATUS = 2;

		DataTag[] tags = new DataTag[3];
		tags[NDX_AZIMUTH_STATUS] = new DataTagUnsigned16( 
			"target.corrected.azimuth.status");
		tags[NDX_ZENITH_STATUS] = new DataTagUnsigned16(
			"target.corrected.zenith.status");
		tags[NDX_DISTANCE_STATUS] = new DataTagUnsigned16(
			"target.corrected.distance.status");
		
		Object [] values = readOneTimeData( tags);
		
		int azStatus 	= ((Integer) values[ NDX_AZIMUTH_STATUS]).intValue();
		int zeStatus	= ((Integer) values[ NDX_ZENITH_STATUS]).intValue();
		int distStatus 	= ((Integer) values[ NDX_DISTANCE_STATUS]).intValue();

		if (0 == azStatus && 0 == zeStatus && 0 == distStatus) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if motors are on.
	 * 
	 * @return true if motors are on; false otherwise
	 * 
	 * @throws TrackerException
	 */
	public boolean motorsOn()
		throws TrackerException
	{
		final int NDX_MOTOR_STATE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_MOTOR_STATE] = 
			new DataTagUnsigned32("servo.motor_state.current");
		Object [] values = readOneTimeData( tags);
		long state = ((Long) values[NDX_MOTOR_STATE]).longValue();
		if (1 == state) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#initialized()
	 */
	public boolean initialized()
		throws TrackerException
	{
		return initialized( true);
	}

	/**
	 * Check if the tracker is initialized: motor state known, PSD not
	 * corrupt, encoders without failure and, unless skipped, zero
	 * correct status valid.
	 *
	 * @param skipZeroCorrectCheck true to skip the zero correct status check
	 */
	public boolean initialized( boolean skipZeroCorrectCheck)
		throws TrackerException
	{
		final int NDX_MOTOR_STATE = 0;
		final int NDX_PSD_STATUS = 1;
		final int NDX_AZIMUTH_ENCODER_STATUS = 2;
		final int NDX_ZENITH_ENCODER_STATUS = 3;
		
		DataTag [] tags = new DataTag[4];

		tags[NDX_MOTOR_STATE] = 
			new DataTagUnsigned32( "servo.motor_state.current");
		tags[NDX_PSD_STATUS] = new DataTagUnsigned16( 
			"position_device.psd.raw.a.status");
		tags[NDX_AZIMUTH_ENCODER_STATUS] = new DataTagUnsigned16(
			"position_device.azimuth_encoder.reading.status");
		tags[NDX_ZENITH_ENCODER_STATUS] = new DataTagUnsigned16(
			"position_device.zenith_encoder.reading.status");
		
		Object [] values = readOneTimeData( tags);
		
		// Test for device present
		long temp = ((Long) values[NDX_MOTOR_STATE]).longValue();
		if (0 != temp && 1 != temp) {
			return false;
		}
		
		// Test for PSD/leveling system
		int status = ((Integer) values[NDX_PSD_STATUS]).intValue();
		final int MASK_CORRUPT = 0x00000020;
		if (0 != (status & MASK_CORRUPT)) {
			return false;
		}
		
		// Test for encoders
		status = ((Integer) values[NDX_AZIMUTH_ENCODER_STATUS]).intValue();
		final int MASK_ENCODER_FAIL = 0x00000001;
		final int MASK_ENCODER_ZERO_FAIL = 0x00000020;
		if ( (0 != (status & MASK_ENCODER_FAIL)) ||
			 (0 != (status & MASK_ENCODER_ZERO_FAIL)) ) {
			return false;
		}
		
		status = ((Integer) values[NDX_ZENITH_ENCODER_STATUS]).intValue();
		if ( (0 != (status & MASK_ENCODER_FAIL)) ||
			 (0 != (status & MASK_ENCODER_ZERO_FAIL)) ) {
			
			return false;
		}
		
		if (!skipZeroCorrectCheck) {
			// Check zero correct status
			DataTag [] tags2 = new DataTag[1];
			final int NDX_STATUS = 0;
			tags2[NDX_STATUS] = new DataTagUnsigned16(
				"system.zero_correct.time.status");
			values = readOneTimeData(tags2);
			if (0 != ((Integer)values[NDX_STATUS]).intValue()) {
				return false;
			}
		}
		return true;
	}

	public boolean trackingOn()
		throws TrackerException
	{
		final int NDX_TRACKING_MODE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TRACKING_MODE] = new DataTagUnsigned32( "servo.tracking_mode");
		Object [] values = readOneTimeData( tags);
		long mode = ((Long) values[NDX_TRACKING_MODE]).longValue();
		if (0 == mode) {
			return true;
		} else {
			return false;
		}
	}

	public boolean admCapable()
		throws TrackerException
	{
		return true;
	}
	
	public boolean admOnlyCapable()
	{
		return true;
	}

	public boolean interferometerCapable()
		throws TrackerException
	{
		return false;
	}
	
	public boolean levelCapable()
		throws TrackerException
	{
		return true;
	}
	
	public DistanceMode distanceMeasureMode()
		throws TrackerException
	{
		final int NDX_DISTANCE_MODE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_DISTANCE_MODE] = 
			new DataTagUnsigned32("system.distance_mode");
		Object [] values = readOneTimeData( tags);
		int mode = (int) ((Long) (values[NDX_DISTANCE_MODE])).longValue();
		return constructDistanceMode(mode);
	}

	/**
	 * Create appropriate DistanceMode object depending on parameters
	 * 
	 * @param mode Result of getting system.distance_mode tag
	 * @return DistanceMode object
	 */
	private DistanceMode constructDistanceMode(int mode)
	{
		switch (mode) {
		case 0: return new UserSpecifiedDistance();
		case 1: return new InterferometerOnly();
		case 2: return new InterferometerSetByADM();
		case 3: return new ADMOnly();
		}
		return new InterferometerOnly();
	}
	
	public TargetType targetType()
		throws TrackerException
	{
		final int NDX_TARGET_TYPE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TARGET_TYPE] = 
			new DataTagUnsigned32("target.type");
		Object [] values = readOneTimeData( tags);
		int type = (int) ((Long) (values[NDX_TARGET_TYPE])).longValue();
		
		return constructTargetType( type);
	}

	/**
	 * Create appropriate TargetType object depending on parameters
	 * 
	 * @param type Result of getting target.type tag
	 * @return TargetType object
	 */
	private TargetType constructTargetType(int type)
		throws TrackerException
	{
		switch (type) {
		case 0: return new SMRTargetType(0.0381);
		case 1: return new MirrorTargetType();
		case 2: return new SMRTargetType(0.0127);
		case 3: return new SMRTargetType(0.022225);
		case 4: return new SMRTargetType(0.0);
		case 5: return new WindowedSMRTargetType(0.0381);
		case 6: return new WindowedSMRTargetType(0.022225);
		case 8: return new SixDofTargetType();
		}
		throw new UnsupportedFeatureException( "Target type not supported.");
	}

	public boolean backsightOrientation()
		throws TrackerException
	{
		final int NDX_ORIENTATION = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_ORIENTATION] = new DataTagUnsigned32( "system.orientation");
		Object[] values = readOneTimeData( tags);
	
		long orientation = ((Long) values[NDX_ORIENTATION]).longValue();
		// 1 means backsight orientation
		if (1 == orientation) {
			return true;
		} else {
			return false;
		}
	}

	public LevelData measureLevel()
		throws TrackerException
	{
		trackerCommand( "level run", 180*1000);
		
		double valueX = 0.0;
		double valueY = 0.0;
		double valueZ = 0.0;
		int statusX = 0;
		int statusY = 0;
		int statusZ = 0;
		
		final int NDX_VALUE_RX = 0;
		final int NDX_VALUE_RY = 2;
		final int NDX_VALUE_RZ = 4;
		final int NDX_STATUS_RX = 1;
		final int NDX_STATUS_RY = 3;
		final int NDX_STATUS_RZ = 5;
		DataTag [] tags = new DataTag[6];
		
		tags[NDX_VALUE_RX] = new DataTagDouble( "fine_level.tilt.rx.value");
		tags[NDX_STATUS_RX] = new DataTagUnsigned16(
			"fine_level.tilt.rx.status");
		tags[NDX_VALUE_RY] = new DataTagDouble( "fine_level.tilt.ry.value");
		tags[NDX_STATUS_RY] = new DataTagUnsigned16(
			"fine_level.tilt.ry.status");
		tags[NDX_VALUE_RZ] = new DataTagDouble( "fine_level.tilt.rz.value");
		tags[NDX_STATUS_RZ] = new DataTagUnsigned16(
			"fine_level.tilt.rz.status");
		Object [] values = readOneTimeData( tags);
		
		// Process status info
		statusX = (Integer) values[NDX_STATUS_RX];
		statusY = (Integer) values[NDX_STATUS_RY];
		statusZ = (Integer) values[NDX_STATUS_RZ];
		final int MASK_LEVEL_FAILED = 0x1;
		final int MASK_LEVEL_INACCURATE = 0x2;
		if ( (0 != (statusX & MASK_LEVEL_FAILED)) ||
			 (0 != (statusY & MASK_LEVEL_FAILED)) ||
			 (0 != (statusZ & MASK_LEVEL_FAILED))) {
			throw new InternalDeviceFailureException( "Level error");
		}
		if ( (0 != (statusX & MASK_LEVEL_INACCURATE)) ||
			 (0 != (statusY & MASK_LEVEL_INACCURATE)) ||
			 (0 != (statusZ & MASK_LEVEL_INACCURATE))) {
			throw new InternalDeviceFailureException( "Level inaccurate");
		}
		valueX = (Double) values[NDX_VALUE_RX];
		valueY = (Double) values[NDX_VALUE_RY];
		valueZ = (Double) values[NDX_VALUE_RZ];
		
		return new LevelData(valueX, valueY, valueZ);
	}
	
	public MaterialTemperatureData measureMaterialTemperature()
		throws TrackerException
	{
		double temperature = 0.0;
		int status = 0;
		int sensorCount = 0;
		
		// Create array
		DataTag [] tags = new DataTag[3];
		
		final int NDX_MATERIAL_TEMPERATURE = 0;
		tags[NDX_MATERIAL_TEMPERATURE] = new DataTagDouble(
			"weather.current.ext_material.value");
		final int NDX_STATUS = 1;
		tags[NDX_STATUS] = new DataTagUnsigned16( 
			"weather.current.ext_material.status");
		final int NDX_SENSOR_COUNT = 2;
		tags[NDX_SENSOR_COUNT] = new DataTagUnsigned32(
			"weather.current.ext_material.count");
	
		// Fetch tag values
		Object [] values = readOneTimeData( tags);
	
		// Process results
		temperature = (Double) values[NDX_MATERIAL_TEMPERATURE];
		status = (Integer) values[NDX_STATUS];
		sensorCount = (int) ((Long) values[NDX_SENSOR_COUNT]).longValue();
		
		// Check for proper sensor behavior
		final int MASK_PROBE_DISABLED = 0x080;
		final int MASK_PROBE_INACCURATE = 0x002;
		final int MASK_COMM_FAILURE = 0x001;
		if (0 == sensorCount) {
			throw new InternalDeviceFailureException( "Sensor not found");
		}
		if (0 != (status & MASK_PROBE_DISABLED)) {
			throw new InternalDeviceFailureException( "Sensor disabled");
		}
		if (0 != (status & MASK_PROBE_INACCURATE)) {
			throw new InternalDeviceFailureException( "Sensor inaccurate");
		}			
		if (0 != (status & MASK_COMM_FAILURE)) {
			throw new InternalDeviceFailureException( "Sensor error");
		}
		
		return new MaterialTemperatureData( temperature, sensorCount);
	}

	/**
	 * Starts an application in tracker.
	 * <p>
	 * An instance of the {@link TrackerApp TrackerApp} returned is needed to
	 * stop the application. The other objects given as parameters will be
	 * given as parameters to the application.
	 * 
	 * @param appName
	 *            The name of the application to start.
	 * @param param
	 *            The list of current parameters used.
	 * @param tracker
	 *            The {@link Tracker Tracker} object used.
	 * @param frame
	 *            A frame to use in the application.
	 * @return The <code>TrackerApp</code>-object representing the application
	 *         running.
	 * @exception TrackerException
	 *                If the application currently is started or other problems
	 *                occurs.
	 * 
	 */
	@Override
	public TrackerApp startApplication(String appName, String param,
			Tracker tracker, JFrame frame) throws TrackerException {
		Class appClass;
		Class[] params = new Class[3];
		Object[] args = new Object[3];

		readyForCommand();
		AppRec ar = findAppInfo(appName);
		if (!initialLocalAppValueSet) {
			loadingLocalApp = ar.readFromLocal;
			initialLocalAppValueSet = true;
		}
		if (loadingLocalApp != ar.readFromLocal) {
			closeCachedJars();
			jarClassLoader = null;
			jarClassLoader = new JarClassLoader();
			loadingLocalApp = ar.readFromLocal;
		}

		if (ar.isSet())
			throw new ApplicationFailedException("Application already running");

		try {
			jarClassLoader.setAppName(appName);
			appClass = jarClassLoader.loadClass(ar.fullQualifiedName);

			params[0] = String.class;
			params[1] = Tracker.class;
			params[2] = JFrame.class;
			Constructor cons = appClass.getConstructor(params);

			args[0] = param;
			args[1] = tracker;
			args[2] = frame;
			TrackerApp ta = (TrackerApp) cons.newInstance(args);

			// The parameter is upper-cased with Locale.ENGLISH so the match does not depend on the
			// default locale. QUICK_COMP wins over AAC and QBC, and both AAC and QBC map to
			// AngularAccuracy; with no match no sub-app is marked.
			if ("CompIT".equalsIgnoreCase(appName) == true) {
				subCompApp = "";
				int paramIndex = 0;
				if (param != null) {
					paramIndex = param.toUpperCase(Locale.ENGLISH).indexOf(
							"QUICK_COMP");
					if (-1 != paramIndex)
						subCompApp = "QuickComp";
					else {
						paramIndex = param.toUpperCase(Locale.ENGLISH)
								.indexOf("AAC");
						if (-1 != paramIndex)
							subCompApp = "AngularAccuracy";
						else {
							paramIndex = param.toUpperCase(Locale.ENGLISH)
									.indexOf("QBC");
							if (-1 != paramIndex)
								subCompApp = "AngularAccuracy";
						}
					}
				}
			}

			for (int i = 0; i < maintainApp.size(); i++) {
				AppRec ar2 = (AppRec) maintainApp.get(i);
				if (ar2.appName.equals(appName)) {
					ar2.set(ta);
					maintainApp.set(i, ar2);
					if ("CompIT".equalsIgnoreCase(appName) && subCompApp.length() > 0)
						setSubAppStateForCompIT(ta);
					break;
				}
			}
			return ta;
		} catch (FtpException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not invoke application");
		} catch (ClassNotFoundException e) {
			PrintException.print(e);
			throw new ApplicationFailedException(e.getMessage());
		} catch (IllegalAccessException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Illegal access");
		} catch (InstantiationException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Instantiation failed");
		} catch (NoSuchMethodException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not get constructor");
		} catch (InvocationTargetException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not invoke application");
		}
	}

	private void setSubAppStateForCompIT(TrackerApp ta) {
		AppRec subAr = null;
		for (int i = 0; i < maintainApp.size(); i++) {
			subAr = (AppRec) maintainApp.get(i);
			if (subAr.appName.equals(subCompApp) == true) {
				if (ta != null) {
					subAr.set(ta);
					maintainApp.set(i, subAr);
				} else {
					subAr.clear();
				}
				break;
			}
		}
	}

	private void setAppInfo() throws TrackerException {
		int pos1 = 0;
		int pos2 = 0;
		AppRec ar = null;
		maintainApp = new LinkedList();
		String blockName = null;

		int response = 0;
		try {
			response = ftpClient.receiveStart("\\signatur\\capability.dat");
			if (150 == response) {
				String str = "";
				try {
					while (str != null) {
						str = ftpClient.receiveLine();
						pos1 = str == null ? -1 : str.indexOf('[');
						if (pos1 != -1) { // Found a new block name
							blockName = str.substring(1, str.indexOf(']'));
							if (blockName.toUpperCase(Locale.ENGLISH).equals(
									"APPS") == true) {
								String appName = "";
								String fullQualifiedName = "";
								String tmp = "";
								String jarTemp = "";
								String[] jarFileName = null;
								StringTokenizer st, jarSt = null;
								int nbr = 0;
								str = ftpClient.receiveLine();
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									st = new StringTokenizer(str, ",");
									appName = st.nextToken().trim();
									fullQualifiedName = st.nextToken().trim();
									tmp = st.nextToken().trim();
									jarSt = new StringTokenizer(tmp, " ");
									nbr = jarSt.countTokens();
									jarFileName = new String[nbr];
									for (int i = 0; i < nbr; i++) {
										jarTemp = jarSt.nextToken().trim();
										pos2 = jarTemp.indexOf('"', 1);
										jarFileName[i] = jarTemp.substring(1,
												pos2);
									}
									Object[] maintainJarName = new Object[2];
									maintainJarName[0] = jarFileName;
									ar = new AppRec(appName, fullQualifiedName,
											maintainJarName, false);
									maintainApp.add(ar);
									if ("CompIT".equalsIgnoreCase(appName) == true) {
										ar = new AppRec("Pointing",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("AngularAccuracy",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("QuickComp",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("ADM",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
									}

									str = ftpClient.receiveLine();
								}
							} else if (blockName.toUpperCase(Locale.ENGLISH)
									.equals("OPTIONAL HARDWARE") == true) {
								String hwDevice = "";
								StringTokenizer st = null;
								str = ftpClient.receiveLine();
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									st = new StringTokenizer(str, " ");
									hwDevice = st.nextToken().trim();
									hwDevice = hwDevice.toUpperCase(Locale.ENGLISH);

									st.nextToken(); // Skip separator
									String value = st.nextToken().trim();
									if (value.equals("0")) {
									} else if (value.equals("1")) {
									}
									str = ftpClient.receiveLine();
								}
							} else {
								str = ftpClient.receiveLine();
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									str = ftpClient.receiveLine();
								}
							}
						}
					}
				} catch (FtpException e) {
					PrintException.print(e);
				} finally {
					try {
						response = ftpClient.receiveEnd();
					} catch (FtpException e) {
					}
				}
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
		loadLocalApp();
	}

	private void loadLocalApp() {
		String str = "";
		String appName = "";
		String fullQualifiedName = "";
		String tmp = "";
		String jarTemp = "";
		String loadFirst = "";
		String[] jarFileName = null;
		String subTemp = "";
		String subVal = "";
		AppRec ar = null;
		StringTokenizer st, jarSt, option = null;
		int nbr = 0;
		boolean loadFirstValue = false;
		String dirName = "/apps/Cypher/";
		BufferedReader reader = null;

		fileDirectory = findClassPath();

		try {
			reader = new BufferedReader(new FileReader(fileDirectory + dirName
					+ "Apps.txt"));

			while ((str = reader.readLine()) != null) {
				st = new StringTokenizer(str, ",");
				appName = st.nextToken().trim();
				fullQualifiedName = st.nextToken().trim();
				tmp = st.nextToken().trim();
				loadFirst = st.nextToken().trim();
				jarSt = new StringTokenizer(tmp, " ");
				nbr = jarSt.countTokens();
				jarFileName = new String[nbr];

				for (int i = 0; i < nbr; i++) {
					jarTemp = jarSt.nextToken().trim();
					jarFileName[i] = dirName
							+ jarTemp.substring(1, jarTemp.indexOf('"', 1));
				}

				option = new StringTokenizer(loadFirst, "=");
				subTemp = option.nextToken().trim();
				if (subTemp.toUpperCase(Locale.ENGLISH).equals("LOADFIRST")) {
					subVal = option.nextToken().trim();
					if (subVal.toUpperCase(Locale.ENGLISH).equals("TRUE"))
						loadFirstValue = true;
					else
						loadFirstValue = false;
				} else
					loadFirstValue = false;

				int i;
				for (i = 0; i < maintainApp.size(); i++) {
					ar = (AppRec) maintainApp.get(i);
					if (appName.equals(ar.appName)) {
						ar.readFromLocal = loadFirstValue;
						ar.jarFileName[1] = jarFileName;
						break;
					}
				}
				if (i == maintainApp.size()) {
					Object[] maintainJarName = new Object[2];
					maintainJarName[1] = jarFileName;
					ar = new AppRec(appName, fullQualifiedName, maintainJarName,
							loadFirstValue);
					maintainApp.add(ar);
				}
			}
			reader.close();
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
	}

	private String findClassPath() {
		String directory = "";
		String tmpStr = "";
		Object[] param = null;
		StringTokenizer st = null;
		StringTokenizer st2 = null;
		int nt = 0;
		int nt2 = 0;
		loop: {
			st = new StringTokenizer(System.getProperty("java.class.path"), ";");
			nt = st.countTokens();

			for (int i = 0; i < nt; i++) {
				directory = st.nextToken().trim();
				st2 = new StringTokenizer(directory, "\\");
				nt2 = st2.countTokens();

				directory = "";
				for (int j = 0; j < nt2; j++) {
					tmpStr = st2.nextToken().trim();
					if (tmpStr.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")) {
						if (directory.length() == 0)
							return ".";
						directory = directory.substring(0,
								directory.length() - 1);
						break loop;
					}
					directory += tmpStr + "/";
				}
			}
			return null;
		}
		return directory;
	}

	private void clearAppInfo() throws TrackerException {
		if (maintainApp.size() == 0)
			return;

		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				throw new InterfaceBusyException("Application running");
		}
		maintainApp.clear();
	}

	private AppRec findAppInfo(String appName) throws TrackerException {
		AppRec ar = null;
		AppRec ar2 = null;
		for (int i = 0; i < maintainApp.size(); i++) {
			ar = (AppRec) maintainApp.get(i);
			if (appName.equals(ar.appName)) { // Found app
				for (int j = i + 1; j < maintainApp.size(); j++) {
					ar2 = (AppRec) maintainApp.get(j);
					if (appName.equals(ar2.appName)) {
						if (ar2.readFromLocal == true)
							ar.readFromLocal = ar2.readFromLocal;
						break;
					}
				}
				return ar;
			}
		}
		throw new ApplicationFailedException("Unknown application name");
	}

	/**
	 * Modifies parameters for an application.
	 * <p>
	 * Nothing is done if the application is not running.
	 * 
	 * @param appName
	 *            Name of application to be changed.
	 * @param param
	 *            The list of new parameters.
	 * @exception TrackerException
	 *                If the application name is unknown or other problems
	 *                occurs.
	 * 
	 */
	@Override
	public void modifyApplication(String appName, String param)
			throws TrackerException {
		AppRec ar = null;
		synchronized (this) {
			ar = findAppInfo(appName);
			if (ar.isSet()) {
				ar.app.modifyParameters(param);
			}
		}
	}

	/**
	 * Stops an application in tracker. Same as:<br>
	 * <code>stopApplication(appName, true)</code>.
	 * 
	 * @param appName
	 *            The name of the application to stop.
	 * @return The <code>TrackerApp</code>-object representing the application
	 *         stopped.
	 * @exception TrackerException
	 *                If the application could not be stopped.
	 * @see #stopApplication(String, boolean)
	 * 
	 */
	@Override
	public TrackerApp stopApplication(String appName) throws TrackerException {
		return stopApplication(appName, true);
	}

	private void localStopApplication(AppRec ar) {
		ar.app.stop();
		ar.clear();
		setSubAppStateForCompIT(null);
	}

	/**
	 * Returns an array of names of running applications in tracker.
	 * 
	 * @return The array of names of started application(s), or <code>null</code>
	 *         if no applications are running.
	 * @exception TrackerException
	 *                If some problems occurs.
	 * 
	 */
	@Override
	public String[] startedApplications() throws TrackerException {
		if (maintainApp.size() == 0)
			return null;

		int nbrOfStartedApp = 0;
		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				nbrOfStartedApp++;
		}

		if (nbrOfStartedApp == 0) {
			return null;
		}

		int index = 0;
		String[] startedApp = new String[nbrOfStartedApp];
		for (int i = 0; i < maintainApp.size(); i++) {
			AppRec ar = (AppRec) maintainApp.get(i);
			if (ar.isSet()) {
				startedApp[index] = ar.appName;
				index++;
			}
		}
		return startedApp;
	}

	/**
	 * Gets a list of the names of the applications existing in tracker.
	 * 
	 * @return An array of names from the list of the applications currently
	 *         available in tracker.
	 * 
	 */
	@Override
	public synchronized String[] availableApplications() throws TrackerException {
		ArrayList list = new ArrayList();
		AppRec ar = null;

		for (int i = 0; i < maintainApp.size(); i++) {
			ar = (AppRec) maintainApp.get(i);
			if (false == ar.appName.equals("QuickComp")
					&& false == ar.appName.equals("AngularAccuracy")
					&& false == ar.appName.equals("Pointing")
					&& false == ar.appName.equals("ADM"))
				list.add(ar.appName);
		}

		String[] apps = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			apps[i] = (String) list.get(i);
		list = null;
		ar = null;
		return apps;
	}

	/**
	 * Writes a file on tracker.
	 * 
	 * @param localFileName
	 *            Path and name to a local file.
	 * @param remoteFileName
	 *            Path and name to the remote file on tracker that will be
	 *            created.
	 * @exception TrackerException
	 *                If the remote file could not be created.
	 * 
	 */
	@Override
	public void writeFile(String localFileName, String remoteFileName)
			throws TrackerException {
		readyForCommand();
		FileInputStream source;
		try {
			source = new FileInputStream(localFileName);
		} catch (FileNotFoundException fnfe) {
			throw new FileAccessException(fnfe.toString());
		} catch (SecurityException se) {
			throw new FileAccessException(se.toString());
		}

		try {
			int response = ftpClient.sendStart(remoteFileName);
			if (150 == response) {
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}

		try {
			int len = source.available();
			int lastBufferLen = len % FILE_XFER_BUFFER_SIZE;
			int nbrOfBuffers = len / FILE_XFER_BUFFER_SIZE;

			byte[] buffer = null;

			if (nbrOfBuffers > 0) {
				buffer = new byte[FILE_XFER_BUFFER_SIZE];
				for (int i = 0; i < nbrOfBuffers; i++) {
					source.read(buffer);
					ftpClient.sendBuffer(buffer);
				}
			}

			if (lastBufferLen > 0) {
				buffer = new byte[lastBufferLen];
				source.read(buffer);
				ftpClient.sendBuffer(buffer);
			}
		} catch (FtpException e) {
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {
			}
			throw convertFtpExc(e);
		} catch (IOException ioe) {
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {
			}
			throw new FileAccessException(ioe.toString());
		} finally {
			try {
				source.close();
			} catch (IOException ioe) {
			}
		}

		try {
			int response = ftpClient.sendEnd();
			if (226 == response) {
			} else {
				throw exceptionFromResponse(ftpClient, response);
			}
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	}

	/**
	 * Reads a file from tracker.
	 * 
	 * @param localFileName
	 *            Path and name to a local file that will be created.
	 * @param remoteFileName
	 *            Path and name to the remote file on tracker where the file is
	 *            located.
	 * @exception TrackerException
	 *                If the remote file could not be found. <br>
	 * 
	 */
	@Override
	public void readFile(String localFileName, String remoteFileName)
			throws TrackerException {
		int len = 0;
		TrackerException exc = null;

		readyForCommand();
		byte[] buffer = new byte[FILE_XFER_BUFFER_SIZE];
		FileOutputStream dest = null;
		try {
			dest = new FileOutputStream(localFileName, false);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException se) {
			throw new FileAccessException(se.toString());
		}

		try {
			int response = ftpClient.receiveStart(remoteFileName);
			if (150 == response) {
				while (true) {
					len = ftpClient.receiveBuffer(buffer);
					if (len > 0)
						dest.write(buffer, 0, len);
					if (0 >= len)
						break;
				}
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			exc = convertFtpExc(e);
		} catch (IOException e) {
			exc = new FileAccessException(e.toString());
		} finally {
			try {
				dest.close();
			} catch (IOException e) {
			}
			try {
				int response = ftpClient.receiveEnd();
				if (226 != response) {
					exc = exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException e) {
				if (exc == null)
					exc = convertFtpExc(e);
			}
		}
		if (exc != null) {
			throw exc;
		}
	}

	/**
	 * Configures an alarm in tracker.
	 * <p>
	 * If the <code>alarmType</code> is a <code>NullAlarm</code> the alarm is
	 * disabled.
	 * 
	 * @param alarmIndex
	 *            The index of the alarm, 1-20. <br>
	 *            Indices 21-24 are rejected.
	 * @param alarmType
	 *            The type of the alarm. <br>
	 *            (The types <code>LowAlarm</code>, <code>HighAlarm</code> and
	 *            <code>NullAlarm</code> are handled; <code>DeviationAlarm</code>
	 *            is rejected.)
	 * @exception TrackerException
	 *                If the parameters are wrong, the needed sensor or battery
	 *                is missing or the command fails.
	 * 
	 */
	@Override
	public void changeAlarmCfg(int alarmIndex, AlarmType alarmType)
			throws TrackerException {
		String setPointList = "";
		String stringSetPoint = "";

		if (alarmType != null && alarmType instanceof DeviationAlarm) {
			throw new UnsupportedFeatureException("DeviationAlarm not supported");
		}
		if ((alarmIndex < 1) || (alarmIndex > 24)) {
			throw new UnsupportedFeatureException("Unknown alarm index number "
					+ Integer.toString(alarmIndex));
		}

		if ((alarmIndex >= 21) && (alarmIndex <= 24)) {
			throw new UnsupportedFeatureException(
					"Internal alarm index number "
					+ Integer.toString(alarmIndex));
		}

		if (alarmType instanceof DeviationAlarm) {
			throw new UnsupportedFeatureException("Alarm not supported");
		}

		StringBuffer sb = new StringBuffer();
		sb.append("configure_alarm ").append(alarmIndex);
		if ((alarmIndex == 1) || (alarmIndex == 2)) {
			int batteryIndex = 2;
			if (alarmIndex == 1) {
				batteryIndex = 1;
			}
			if (!batteryPresent(batteryIndex))
				throw new InternalDeviceFailureException("Battery not present");
			stringSetPoint = "system.power.battery" + batteryIndex
					+ ".percent_remaining.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, true));
		} else if (alarmIndex == 3) {
			DataTag[] dataTag = new DataTag[1];
			dataTag[0] = new DataTagUnsigned16(
					"weather.device.temperature.ext1.reading.status");
			Object[] returnTag = readOneTimeData(dataTag);
			int status = ((Integer) returnTag[0]).intValue();
			if (0 != status)
				throw new InternalDeviceFailureException("Sensor not present");
			stringSetPoint = "weather.device.temperature.ext1.reading.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, false));
		} else if (alarmIndex == 4) {
			checkIfSixDofCapable();
			checkIfProbeAdapterConnected();
			stringSetPoint = "sixdof.probe_adapter.battery.percent_remaining.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, true));
			sb.append(" ").append("5");
		}

		setPointList = sb.toString();
		executeTrackerCommand(setPointList, 180 * 100);
	}

	private String getAlarmSetPoint(AlarmType alarmType, String stringSetPoint,
			boolean toInt) {
		String fullSetPointCommand = "";
		if (alarmType instanceof LowAlarm) {
			double setPoint = ((LowAlarm) alarmType).getSetPoint();
			if (toInt)
				setPoint = (int) setPoint;
			fullSetPointCommand = " enable " + stringSetPoint + " low "
					+ setPoint;
		}
		if (alarmType instanceof HighAlarm) {
			double setPoint = ((HighAlarm) alarmType).getSetPoint();
			if (toInt)
				setPoint = (int) setPoint;
			fullSetPointCommand = " enable " + stringSetPoint + " high "
					+ setPoint;
		} else if (alarmType instanceof NullAlarm) {
			fullSetPointCommand = " disable";
		}

		return fullSetPointCommand;
	}

	private void fillAlarmData(AlarmType alarm, Object data[]) throws TrackerException {
		if (alarm instanceof DeviationAlarm) {
			data[0] = new Long(1);
			data[1] = new Double(((DeviationAlarm) alarm).getSetPoint());
			data[2] = new Double(((DeviationAlarm) alarm).getDeviation());
			return;
		}
		if (alarm instanceof NullAlarm) {
			data[0] = new Long(0);
			data[1] = new Double(20.0); // default values
			data[2] = new Double(5.0);  // default values
			return;
		}
		if (alarm instanceof HighAlarm) {
			data[0] = new Long(2);
			data[1] = new Double(((HighAlarm) alarm).getSetPoint());
			data[2] = new Double(5.0); // default values
			return;
		}
		if (alarm instanceof LowAlarm) {
			data[0] = new Long(3);
			data[1] = new Double(((LowAlarm) alarm).getSetPoint());
			data[2] = new Double(5.0);
			return;
		}
		throw new UnsupportedFeatureException("Unknown alarm type");
	}

	@Override
	public AlarmType alarmCfg(int index) throws TrackerException {
		Object data[];
		if (index<1 || index>24) {
			throw new UnsupportedFeatureException("Unknown alarm index number " + Integer.toString(index));
		}
		DataTag tags[] = {
				new DataTagUnsigned32("alarm.config." + index + ".enabled"),
				new DataTagUnsigned32("alarm.config." + index + ".dbindex"),
				new DataTagUnsigned32("alarm.config." + index + ".type"),
				new DataTagDouble("alarm.config." + index + ".setpoint")
		};
		data = readOneTimeData(tags);

		long type = ((Long) data[2]).longValue();
		if (type==1) {
			return new HighAlarm(((Double) data[3]).intValue());
		} else if (type==2) {
			return new LowAlarm(((Double) data[3]).intValue());
		} else {
			return new NullAlarm();
		}
	}

	private AlarmType getAlarmType(int index, Object[] data) throws TrackerException {
		long alarmType = (Long) data[0];
		if (alarmType == 0) { /*none*/
			return new NullAlarm();
		}
		if (alarmType == 2) { /*high*/
			return new HighAlarm((Double) data[1]);
		}
		if (alarmType == 3) { /*low*/
			return new LowAlarm((Double) data[1]);
		}
		if (alarmType == 1) { /*deviation*/
			return new DeviationAlarm((Double) data[1], (Double) data[2]);
		}
		return new NullAlarm();
	}

	@Override
	public ExtTempType externalTempType(int sensorNum) throws TrackerException {
		DataTag tags[] = {null};
		ExtTempType type;
		String stag;

		if (sensorNum<1 || sensorNum>this.NUM_EXT_TEMP_SENSORS) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		stag = "weather.device.temperature.ext" + sensorNum + ".type";
		tags[0] = new DataTagUnsigned32(stag);
		Object data[] = readOneTimeData(tags);
		if (((Long) data[0]).longValue() == 1) { /* air */
			type = new AirExtTemp();
		} else if (((Long) data[0]).longValue() == 2) { /* material */
			type = new MaterialExtTemp();
		} else { /* none */
			type = new NullExtTemp();
		}
		return type;
	}

	@Override
	public void changeExternalTempType(int sensorNum, ExtTempType ett) throws TrackerException {
		throw new UnsupportedFeatureException("Can't change external temp type.");
	}

	@Override
	public boolean externalTempTypeChangeable() throws TrackerException {
		return false;
	}

	@Override
	public int numExternalTempSensors() throws TrackerException {
		return this.NUM_EXT_TEMP_SENSORS;
	}
	@Override
	public double measureExternalTempSensor(int sensorNum) throws TrackerException {
		DataTag tags[] = {null, null};
		String stag1;
		String stag2;
		int status;

		if (sensorNum<1 || sensorNum>this.NUM_EXT_TEMP_SENSORS) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		stag1 = "weather.device.temperature.ext" + sensorNum + ".reading.value";
		stag2 = "weather.device.temperature.ext" + sensorNum + ".reading.status";
		tags[0] = new DataTagDouble(stag1);
		tags[1] = new DataTagUnsigned16(stag2);
		Object data[] = readOneTimeData(tags);
		status = ((Integer)data[1]).intValue();
		if ((status & 0x01) != 0) { /* sensor error */
			throw new InternalDeviceFailureException("Sensor error");
		}
		
		if ((status & 0x02) != 0) { /* Sensor inaccurate */
			throw new InternalDeviceFailureException("Sensor inaccurate");
		}
		return (Double) data[0];
	}

	@Override
	public boolean standardPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= ACCESS_STANDARD) {
			return true;
		}
		return false;
	}

	@Override
	public boolean adminPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= ACCESS_ADMIN) {
			return true;
		}
		return false;
	}

	@Override
	public boolean factoryPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= ACCESS_FACTORY) {
			return true;
		}
		return false;
	}

	@Override
	public void readFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
			;
		}
	}

	@Override
	public void writeFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
			;
		}
	}

	@Override
	public boolean admScanCapable() throws TrackerException {
		return true;
	}

	@Override
	public TargetType availableTargetType()[] throws TrackerException {
		TargetType availableTargets[] = null;

		availableTargets = new TargetType[8];
		availableTargets[0] = new SMRTargetType(0.0381);
		availableTargets[1] = new MirrorTargetType();
		availableTargets[2] = new SMRTargetType(0.0127);
		availableTargets[3] = new SMRTargetType(0.022225);
		availableTargets[4] = new SMRTargetType(0.0);
		availableTargets[5] = new WindowedSMRTargetType(0.0381);
		availableTargets[6] = new WindowedSMRTargetType(0.022225);
		availableTargets[7] = new SixDofTargetType();

		return availableTargets;
	}

	@Override
	public WeatherInformation getWeatherInfo() throws TrackerException {
		double tempAir;
		double pressure;
		double humidity;
		long tempReference;
		long pressureReference;
		long humidityReference;
		int tempStatus;
		int pressureStatus;
		int humidityStatus;
		int status;
		Object data[];

		DataTag[] tags = {
				new DataTagDouble("weather.current.air_temperature.value"), null,
				new DataTagDouble("weather.current.air_pressure.value"), null,
				new DataTagDouble("weather.current.humidity.value"), null,
				new DataTagUnsigned32("weather.config.air_temperature.source"),
				new DataTagUnsigned32("weather.config.air_pressure.source"),
				new DataTagUnsigned32("weather.config.humidity.source")
		};

		tags[1] = new DataTagUnsigned16("weather.current.air_temperature.status");
		tags[3] = new DataTagUnsigned16("weather.current.air_pressure.status");
		tags[5] = new DataTagUnsigned16("weather.current.humidity.status");

		data = readOneTimeData(tags);
		tempAir = (Double) data[0];
		pressure = (Double) data[2];
		humidity = (Double) data[4];
		tempReference = (Long) data[6];
		pressureReference = (Long) data[7];
		humidityReference = (Long) data[8];
		tempStatus = (Integer) data[1];
		pressureStatus = (Integer) data[3];
		humidityStatus = (Integer) data[5];

		status = tempStatus | pressureStatus | humidityStatus;

		if ((status & 0xffffffbf) == 0x00000000) { /* no status bit other than 0x40 set */
			return new WeatherInformation(tempAir, pressure, humidity,
										  tempReference, pressureReference, humidityReference);
		}
		if ((status & 0x00000001) != 0) { /* sensor error */
			throw new InternalDeviceFailureException("Sensor error");
		}
		if ((status & 0x00000080) != 0) { /* Sensor disabled */
			throw new InternalDeviceFailureException("Sensor disabled");
		}
		if ((status & 0x00000002) != 0) { /* Sensor inaccurate */
			throw new InternalDeviceFailureException("Sensor inaccurate");
		}
		throw new InternalDeviceFailureException("Sensor unknown error");
	}

	@Override
	public String getSerialNumber() throws TrackerException {
		long num;
		int tmp;
		long type;
		int status_num;
		int status_type;
		String number = "";

		final DataTag tags[] = {
				new DataTagUnsigned32("system.serial_num.value"),
				new DataTagUnsigned32("system.serial_type.value"),
				new DataTagUnsigned16("system.serial_num.status"),
				new DataTagUnsigned16("system.serial_type.status"),
		};

		Object[] data = readOneTimeData(tags);
		num = ((Long) data[0]).longValue();
		type = ((Long) data[1]).longValue();
		status_num = ((Integer) data[2]).intValue();
		status_type = ((Integer) data[3]).intValue();

		if (status_num == 0 && status_type == 0 && (type & 0x2L) != 0) {
			number = (sixDofCapableTrk) ? "V30" : "V20";
		}
		if (number == "") {
			if (sixDofCapableTrk) {
				return new String("Vantage6S");
			} else {
				return new String("VantageS");
			}
		}
		number += "00";
		// pad the serial number to 7 digits
		tmp = 7 - ((Long) (num)).toString().length();
		for (int i = 0; i < tmp; i++) {
			number += "0";
		}
		number += num;
		return number;
	}

	@Override
	public boolean readyToInitialize(boolean allowImmature) throws TrackerException {
		long immature;

		if (allowImmature) {
			return true;
		}
		final DataTag tags[] = {
				new DataTagUnsigned32("system.smart_warmup.state")
		};
		try {
			Object[] data = readOneTimeData(tags);
			immature = ((Long) data[0]).longValue();
			if (immature == 1) {
				return false;
			} else {
				return true;
			}
		} catch (TrackerException ex) {
			// a failure to read the smart warmup state does not prevent running
			return true;
		}
	}

	@Override
	public synchronized void factoryConnect(String ip, String login, String password) throws TrackerException {
		boolean authorized = false;
		if (accessLevel >= ACCESS_FACTORY) {
			authorized = true;
		}
		if (localFactoryAccess) {
			authorized = true;
		}
		if (!authorized) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}
		if (isConnected()) {
			throw new TrackerException(
					"Will have to disconnect to the Tracker using the factoryDisconnect() method to use this method");
		}

		if (!factoryDisconnect) {
			throw new TrackerException(
					"Will have to connect and disconnect to the Tracker " +
							"using connect() and factoryDisconnect() methods to use this method");
		}
		connectFtp(ip, login, password);
	}

	@Override
	public void factoryDisconnect() throws TrackerException {
		boolean authorized = false;
		if (accessLevel >= ACCESS_FACTORY) {
			authorized = true;
		}
		if (localFactoryAccess) {
			authorized = true;
		}
		if (!authorized) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}

		if (!isConnected()) {
			throw new TrackerException(
					"Will have to connect to the Tracker using connect() or factoryConnect() method to call this method");
		}

		disconnectFtp();
	}

	@Override
	public TrackerApp stopApplication(String appId, boolean callingRem) throws TrackerException {
		if (callingRem && !this.isConnected()) {
			throw new NotConnectedException();
		}
		AppRec rec = findAppInfo(appId);
		if (rec.isSet() == false) {
			return null; // not running
		}
		TrackerApp trackerApp = rec.app;
		localStopApplication(rec);
		return trackerApp;
	}

	@Override
	public int applicationExitCode(String appId) throws TrackerException {
		AppRec rec = findAppInfo(appId);
		if (rec.app != null) {
			return rec.app.applicationExitCode();
		}
		return rec.appExitCode;
	}

	@Override
	public void releaseLock() throws TrackerException {
		trackerCommand("release_lock", 10000);
	}

	@Override
	public void startSlew(double horizontalVelocity, double verticalVelocity, double time) throws TrackerException {
		final double MaxVelocity = 2.0;
		final int commandTimeout = 10000;

		if (Math.abs(horizontalVelocity) > MaxVelocity || Math.abs(verticalVelocity) > MaxVelocity) {
			throw new TrackerException("Velocity value exceeds maximum permissible value");
		}
		if (time < 0.0) {
			throw new TrackerException("Minimum value for time is 1 second");
		}
		if (time > 0.0) {
			trackerCommand("slew " + horizontalVelocity + " " + verticalVelocity + " " + time, commandTimeout);
		} else {
			trackerCommand("slew " + horizontalVelocity + " " + verticalVelocity, commandTimeout);
		}
	}

	@Override
	public void startSlew(double horizontalVelocity, double verticalVelocity) throws TrackerException {
		final double time = 0.0;
		startSlew(horizontalVelocity, verticalVelocity, time);
	}

	@Override
	public void stopSlew() throws TrackerException {
		final double hv = 0.0;
		final double vv = 0.0;

		startSlew(hv, vv);
	}

	@Override
	public boolean isResultReportingCapable() throws TrackerException {
		return true;
	}

	@Override
	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return true;
	}

	@Override
	public ApplicationResults applicationResults(String appId) throws TrackerException {
		Object data[];
		DataTag tags[] = {null, null};

		AppRec appRec = findAppInfo(appId);
		if (appId.equalsIgnoreCase("Pointing")) {
			tags[0] = new DataTagUnsigned32("system.aim_it.result.value");
			tags[1] = new DataTagUnsigned32("system.aim_it.time.value");
		} else if (appId.equalsIgnoreCase("AngularAccuracy")) {
			tags[0] = new DataTagUnsigned32("system.aa_check.result.value");
			tags[1] = new DataTagUnsigned32("system.aa_check.time.value");
		} else if (appId.equalsIgnoreCase("ADM")) {
			tags[0] = new DataTagUnsigned32("system.adm_check.result.value");
			tags[1] = new DataTagUnsigned32("system.adm_check.time.value");
		} else if (appId.equalsIgnoreCase("QuickComp")) {
			tags[0] = new DataTagUnsigned32("system.quick_comp.result.value");
			tags[1] = new DataTagUnsigned32("system.quick_comp.time.value");
		} else if (appId.equalsIgnoreCase("HealthChecks") || appId.equalsIgnoreCase("StartupChecks")) {
			// health and startup checks report the locally recorded results
			int exitcode = appRec.appExitCode;
			if (appRec.app != null) {
				exitcode = appRec.app.applicationExitCode();
			}
			if (exitcode == 0 || exitcode == 1) {
				if (appRec.app != null) {
					return appRec.app.applicationResults();
				}
				return appRec.appResults;
			} else {
				return new ApplicationResults("Unknown result", 0L);
			}
		} else {
			throw new UnsupportedFeatureException("Feature not supported");
		}
		data = readOneTimeData(tags);
		long resultCode = ((Long) data[0]).longValue();
		long age = ((Long) data[1]).longValue();
		String result = "";
		String rawMeasurements = null;

		if (appRec != null && appRec.appResults != null) {
			result = appRec.appResults.getResult();
		}
		String[] tokens = result.split(appId + "-");
		if (2 == tokens.length) {
			result = tokens[1].trim();
			// if the result contains '@', keep the text after it
			if (-1 != result.indexOf('@')) {
				tokens = result.split("@");
				if (2 == tokens.length) {
					result = tokens[1].trim();
					// a numeric "version:" prefix before '@' marks a result with raw measurements
					try {
						String[] subtokens = tokens[0].trim().split(":");
						if (2 == subtokens.length) {
							result = subtokens[0] + ":" + result;
							int formatVersion = Integer.parseInt(subtokens[0].trim());
							if (1 == formatVersion) {
							}
							rawMeasurements = tokens[0].trim();
						}
					} catch (NumberFormatException e) {
						// no numeric version prefix, ignore
					}
				}
			}
		} else {
			result = "";
		}
		ApplicationResults ar;
		switch ((int) resultCode) {
			case 0:
				ar = new ApplicationResults("Pass", result, age);
				break;
			case 1:
				ar = new ApplicationResults("Fail", result, age);
				break;
			case 2:
				ar = new ApplicationResults("Recommendation", result, age);
				break;
			default:
				ar = new ApplicationResults("Unknown", age);
				break;
		}
		ar.setRawMeasurements(rawMeasurements);
		return ar;
	}

	@Override
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	@Override
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	private MPEResultsData getADMError(double observedTrueTransverseOffset, double measuredTransverseOffset) throws TrackerException {
		double observed = Math.abs(observedTrueTransverseOffset - measuredTransverseOffset);
		double mpe = calculateADMMPE(observedTrueTransverseOffset);
		return new MPEResultsData(observed, mpe, (observed / mpe), (observed <= mpe));
	}

	private MPEResultsData getAACError(double observedTrue[], double measured[]) throws TrackerException {
		double[] offset_array = {
				observedTrue[0] - measured[0], observedTrue[1] - measured[1],
				observedTrue[2] - measured[2]
		};
		double observed_offset = distanceInSpace(offset_array);
		double true_distance = distanceInSpace(observedTrue);
		double mpe = calculateTransverseMPE(true_distance);
		return new MPEResultsData(observed_offset, mpe, (observed_offset / mpe), (observed_offset <= mpe));
	}

	@Override
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData data) throws TrackerException {
		double trueObserved[] = data.getSecondPoint();
		double measured[] = data.getFirstPoint();
		return getADMError(measured[2], trueObserved[2]);
	}

	// converts {azimuth, zenith, distance} in place to cartesian {x, y, z}
	private void pointSphereToCart(double sphere[]) {
		double az = sphere[0];
		double ele = sphere[1];
		double r = sphere[2];
		double sin_ele = Math.sin(sphere[1]);
		sphere[0] = r * Math.cos(az) * sin_ele;
		sphere[1] = r * Math.sin(az) * sin_ele;
		sphere[2] = r * Math.cos(ele);
	}

	private double distanceInSpace(double[] xyz) {
		return Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}

	@Override
	public MPEResultsData checkAngularAccuracyError(SimplePointPairData data) throws TrackerException {
		double trueObserved[] = data.getSecondPoint();
		double measured[] = data.getFirstPoint();
		pointSphereToCart(trueObserved);
		pointSphereToCart(measured);
		return getAACError(measured, trueObserved);
	}

	@Override
	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		String fName = "CompIT";
		AppRec appRec = findAppInfo(fName);

		try {
			jarClassLoader.setAppName(fName);
			Class mainClass = jarClassLoader.loadClass(appRec.fullQualifiedName);
			return isSelfCompNoUISupported(mainClass);
		} catch (FtpException e) {
		} catch (TrackerException | ClassNotFoundException e) {
		}
		return false;
	}

	private boolean isSelfCompNoUISupported(Class mainClass) {
		try {
			Class parentClass = mainClass.getSuperclass();
			parentClass.getMethod("isSelfCompNoUICapable", null);
			return true;
		} catch (Exception e) {
			PrintException.print(e);
		} catch (Error e) {
			PrintException.print(e);
		}
		return false;
	}

	@Override
	public void changeAirTemperatureToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_temperature.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	@Override
	public void changeAirPressureToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_pressure.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	@Override
	public void changeHumidityToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.humidity.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	@Override
	public void changeAirTemperatureToManual(double temperature) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_temperature.source"),
				new DataTagDouble("weather.config.air_temperature.manual")
		};
		if ((temperature > MAX_AIR_TEMP_VALUE) || (temperature < MIN_AIR_TEMP_VALUE)) {
			throw new TrackerException("Air Temperature value is out of bounds");
		}
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(temperature)});
	}

	@Override
	public void changeAirPressureToManual(double pressure) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_pressure.source"),
				new DataTagDouble("weather.config.air_pressure.manual")
		};
		if ((pressure > MAX_AIR_PRESSURE_VALUE) || (pressure < MIN_AIR_PRESSURE_VALUE)) {
			throw new TrackerException("Air Pressure value is out of bounds");
		}
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(pressure)});
	}

	@Override
	public void changeHumidityToManual(double humidity) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.humidity.source"),
				new DataTagDouble("weather.config.humidity.manual")
		};
		if ((humidity > MAX_HUMIDITY_VALUE) || (humidity < MIN_HUMIDITY_VALUE)) {
			throw new TrackerException("Humidity value is out of bounds");
		}
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(humidity / 100.0)});
	}

	@Override
	public void changeLedState(int light, int period) throws TrackerException {
		String type = "triad";
		final long assumedTimeout = 180000;
		String stringLight = "";
		String stringPeriod = "";

		switch (light) {
			case 0:
				stringLight = "yellow";
				break;
			case 1:
				stringLight = "blue";
				break;
			case 2:
				stringLight = "blue yellow";
				break;
			default:
				break;
		}
		switch (period) {
			case 0:
				stringPeriod = "0";
				break;
			case 1:
				stringPeriod = "1";
				break;
			case 2:
				stringPeriod = "2";
				break;
			case 3:
				stringPeriod = "5";
				break;
			case 4:
				stringPeriod = "15";
				break;
			default:
				break;
		}
		String command = "led " + type + " " + stringLight + " " + stringPeriod;

		trackerCommand(command, (int) assumedTimeout);
	}

    private void checkIfConnectingToTrackerTypeSpecified()
            throws TrackerException {

        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagDouble("case_temperature.16.reading.value");

        try {
            readOneTimeData(dt);
        } catch (TrackerException exc) {
            throw new ConnectFailedException(
                    "Tracker type specified and tracker being connected to are not same");
        }
    }

    @Override
    public void startVideo(VideoCfg videoCfg) throws TrackerException {
        localStartVideo(videoCfg, true);
    }

    private synchronized void localStartVideo(VideoCfg videoCfg,
            boolean generalFlag) throws TrackerException {

        readyForCommand();

        int r = beginVideoTransfer(ftpClient);

        if (r != 222) {
            throw exceptionFromResponse(ftpClient, r);
        }

        generalVideoFlag = generalFlag;
        videoInProgress = true;
    }

    private void readyForVideoCommand()
            throws InterfaceBusyException, NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        if (cmdInProgress) {
            throw new InterfaceBusyException("Command in progress");
        }
        if (videoInProgress == true) {
            throw new InterfaceBusyException("Videoin progress");
        }
    }
    private void sendVideoCfg(Ftp ftpClient, VideoCfg videoCfg,
            String target_data_command) throws TrackerException {

        int r = 0;

        TrackerException savedException = null;

        try {
            r = ftpClient.sendStart(target_data_command);
            if (r != 150) {
                throw exceptionFromResponse(ftpClient, r);
            }
        } catch (FtpException exc) {
            throw convertFtpExc(exc);
        }

        try {

            ftpClient.sendLine("frmrate=" + videoCfg.getFrameRate());
            ftpClient.sendLine("imgwdth=" + videoCfg.getImageWidth());
            ftpClient.sendLine("imght=" + videoCfg.getImageHeight());
            ftpClient.sendLine("camera=" + videoCfg.getCameraInUse());

        } catch (FtpException exc) {
            savedException = convertFtpExc(exc);
        } finally {
            try {
                // end the transfer; the first error seen is kept
                r = ftpClient.sendEnd(10000);
                if (r != 226 && savedException == null) {
                    savedException = exceptionFromResponse(ftpClient, r);
                }
            } catch (FtpException exc) {
                if (savedException == null) {
                    savedException = convertFtpExc(exc);
                }
            }
        }
        if (savedException != null) {
            throw savedException;
        }
    }

    //ask the tracker to send click-to-drive data to a local datagram socket
    private int receiveVideoData2(Ftp ftpClient) throws TrackerException {
        try {
            dgSocket = new DatagramSocket();
            dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

            byte ip[] = ftpClient.getIPAddress().getAddress();

            int ipInt[] = new int[4];

            int localPort = dgSocket.getLocalPort();

            for (int i = 0; i < 4; i++) {
                ipInt[i] = ip[i];
                if (ipInt[i] < 0) {
                    ipInt[i] += 256;
                }
            }

            String command = "click_to_drive " + ipInt[0] + "," + ipInt[1]
                    + "," + ipInt[2] + "," + ipInt[3] + "," + localPort / 256
                    + "," + localPort % 256;

            int msToWait = 10000;

            return ftpClient.command(command, msToWait);
        } catch (SocketException exc) {
            if (dgSocket != null) {
                dgSocket.close();
            }
            throw new CommunicationException("video data exception");
        } catch (FtpException exc) {
            throw convertFtpExc(exc);
        }
    }

    private void checkAndSendVideoCFG(VideoCfg videoCfg, Ftp ftpClient,
            String target_data_command) throws TrackerException {

        if (!oldVideoCfg.equals(videoCfg)) {
            sendVideoCfg(ftpClient, videoCfg, target_data_command);
        }
        oldVideoCfg = new VideoCfg(videoCfg.getFrameRate(), videoCfg.getImageWidth(), videoCfg.getImageHeight(), videoCfg.getCameraInUse());
    }

    @Override
    public synchronized void stopVideo() throws TrackerException {
        localStopVideo(true);
    }

    private void cleanupVideoSockets() throws TrackerException {
        final String errString = "Failed to close Video Sockets";

        try {
            if (videoSocket != null) {
                videoSocket.close();
            }
            if (videoServerSocket != null) {
                videoServerSocket.close();
            }
            if (videoRawInput != null) {
                videoRawInput.close();
            }
            if (videoInputStream != null) {
                videoInputStream.close();
            }

            videoSocket = null;
            videoServerSocket = null;
            videoRawInput = null;
            videoInputStream = null;
        } catch (IOException e) {
            throw new TrackerException(errString);
        }
    }

    private synchronized void localStopVideo(boolean generalFlag) throws TrackerException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        if (videoInProgress)
        {
            try {

                ftpClient.command("target_data", 10000);

                videoInProgress = false;
                generalVideoFlag = false;
                cleanupVideoSockets();

            } catch (FtpException exc) {
                throw convertFtpExc(exc);
            }
        }
    }

    private int beginVideoTransfer(Ftp ftpClient) throws TrackerException {
        if (videoSocket == null && !videoInProgress) {
            try {
                // Listen on a random port.

                videoServerSocket = new ServerSocket(0, 1);
                // Pass the ftp program the IP address and port we're listening on.

                byte ip[] = ftpClient.getIPAddress().getAddress();
                int ipInt[] = new int[4];
                for (int i = 0; i < 4; i++) {
                    ipInt[i] = ip[i];
                    if (ipInt[i] < 0) {
                        ipInt[i] += 256;
                    }
                }
                int localPort = videoServerSocket.getLocalPort();

                String command = "target_data " + ipInt[0] + "," + ipInt[1] + "," + ipInt[2] + "," + ipInt[3] + "," + localPort / 256 + "," + localPort % 256;

                int msToWait = 10000;

                int response = ftpClient.command(command, msToWait);
                try {
                    videoServerSocket.setSoTimeout(10000);
                    videoSocket = videoServerSocket.accept();
                    videoSocket.setReceiveBufferSize(65536);

                    return response;
                } catch (java.io.IOException e) {
                    throw new TrackerException("Target Data problem");
                }
            } catch (Exception exc) {
                PrintException.print(exc);
                throw new TrackerException(exc.getMessage());
            }
        } else {
            throw new InterfaceBusyException("Video data transmission in progress");
        }
    }

    @Override
    public VideoData[] readVideoData() throws TrackerException {

        VideoData vData = null;

        if (!videoInProgress) {
            return null;
        }

        try {
            if (videoRawInput == null && videoInputStream == null) {
                videoRawInput = videoSocket.getInputStream();
                videoInputStream = new DataInputStream(videoRawInput);
            }

            int numOfSleeps = 0;
            int nRead = 0;
            String targetData = null;
            int len = 1200;
            int offset = 0;
            int heapSize = 0;
            int videoType = VideoData.TARGET_TYPE;
            int videoLength = 0;

            // wait up to 100 x 100 ms for data
            waitLoop:
            while (true) {

                if ((nRead = videoInputStream.available()) > 0) {
                    break waitLoop;
                }
                ++numOfSleeps;
                try {
                    Thread.currentThread();
                    Thread.sleep(100);
                } catch (java.lang.InterruptedException e) {
                }

                if (numOfSleeps < 100) {
                    continue;
                }

                break waitLoop;
            }
            if (nRead <= 0) {
                throw new NoDataAvailableException();
            }

            int zero = 0;
            int nReadSize = 0;
            String videoHeader = null;

            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long allocatedMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();

            /* read the video header information */
            do {
                videoHeader = Long.toHexString(new Long(zero | videoInputStream.readInt()) & 0xFFFFFFFFL);

                if (videoHeader.equalsIgnoreCase("12345678")) {
                    videoType = VideoData.VIDEO_TYPE;
                    break;
                } else if (videoHeader.equalsIgnoreCase("12345679") || videoHeader.equalsIgnoreCase("1234567A")) {
                    videoType = VideoData.TARGET_TYPE;
                    break;
                }
            } while (true);

            //Reading the Length of data
            videoLength = videoInputStream.readInt();
            Long vLength = new Long(zero | videoLength);
            vLength &= 0xFFFFFFFFL;
            videoLength = vLength.intValue();

            if (videoLength < 0 || videoLength > maxMemory - (allocatedMemory - freeMemory)) {
                throw new IOException("Invalid video data length");
            }

            //Reading the timeStamp
            int timeStamp1 = videoInputStream.readInt();
            Long ltimeStamp = new Long(zero | timeStamp1);
            ltimeStamp &= 0xFFFFFFFFL;

            heapSize = videoLength;

            len = heapSize - offset;
            if (videoLength >= 1200) {
                len = 1200;
            }

            /* read the video/target data */
            ByteBuffer videoData_byteBuffer = ByteBuffer.allocate(videoLength);
            byte[] videoData = videoData_byteBuffer.array();

            do {
                if (len > 1200) {
                    nReadSize = 1200;
                } else {
                    nReadSize = len;
                }
                //read at most 1200 bytes at a time from the input stream.
                nRead = videoInputStream.read(videoData, offset, nReadSize);
                if (nRead < 0) {
                    throw new IOException("Video stream ended");
                }
                offset += nRead;

                len = heapSize - offset;
            } while (offset < vLength);

            CharBuffer videoData_charBuffer = Charset.forName("ISO-8859-1").decode(videoData_byteBuffer);

            if (VideoData.TARGET_TYPE == videoType) {
                //All the Target related data is present in the array. It is converted into the String format.
                targetData = new String(videoData_charBuffer.array());
            }

            vData = new VideoData(0.00, videoData, videoData_charBuffer.array(), videoType, vLength, ltimeStamp);

            videoData_byteBuffer.clear();

            if ((offset - (int) vLength.longValue()) == 0) {
            }
        } catch (java.io.IOException exc) {
            throw new TrackerException("Video IO Exception");
        } catch (java.lang.NullPointerException exc) {
            if (videoInProgress) {
                throw new TrackerException("Video Socket Null Exception");
            } else {
                PrintException.print(exc);
                throw new TrackerException("Video already stopped. No Video to show.");
            }
        }

        return (new VideoData[]{vData});
    }

    //retrieve the jarfile specified.
    JarFile getJarFile(String jarFileName) {
        if (jarCache == null || jarCache.isEmpty()) {
            return null;
        }

        Object[] keyArray = jarCache.keySet().toArray();

        for (int i = 0; i < keyArray.length; i++) {
            if (((String) keyArray[i]).toLowerCase(Locale.ENGLISH).
                    endsWith(jarFileName.toLowerCase(Locale.ENGLISH))) {
                return (JarFile) jarCache.get(keyArray[i]);
            }
        }
        return null;
    }

    @Override
    public void changeGestureState(boolean bOnOff)
            throws TrackerException {

        String cmd = "gesture_ctrl " + ((bOnOff) ? "on" : "off");

        DataTag[] datatag = new DataTag[1];
        datatag[0] = new DataTagUnsigned32("target_camera.gesture_mode");

        trackerCommand(cmd, 6000);

        if (bOnOff) {
            writeOneTimeData(datatag, new Object[]{new Long(1)});
        } else {
            writeOneTimeData(datatag, new Object[]{new Long(0)});
        }

        //save the configuration.
        trackerCommand("savecfg", 15000);
    }

    @Override
    public boolean gestureRecognitionOn() throws TrackerException {
        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagUnsigned32("target_camera.gesture_mode");

        Object[] objects = readOneTimeData(dt);

        if (((Long) (objects[0])).intValue() == (1)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean wirelessCapable() throws TrackerException {

        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagUnsigned32("system.serial_type.value");

        Object[] objects = readOneTimeData(dt);

        final int wirelessBit = 1 << 0;

        if ((((Long) (objects[0])).intValue() & wirelessBit) == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean videoCapable() throws TrackerException {

        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagUnsigned32("system.serial_type.value");

        Object[] objects = readOneTimeData(dt);

        final int videoBit = 1 << 2;

        if ((((Long) (objects[0])).intValue() & videoBit) == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean gesturesCapable() throws TrackerException {

        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagUnsigned32("system.serial_type.value");

        Object[] objects = readOneTimeData(dt);

        final int gesturesBit = 1 << 3;

        if ((((Long) (objects[0])).intValue() & gesturesBit) == 0) {
            return false;
        }

        return true;
    }

    /*
     * searchUsingCamera() method lets the tracker find the SMR seen by the cameras and lock onto it.
     */
    @Override
    public void searchUsingCamera() throws TrackerException {
        // Check if video is capable tracker.
        if (!videoCapable()) {
            throw new TrackerException(
                    "Video disabled. Camera search not supported");
        }

        // Older firmware without force gesture support searches around
        // the current camera pointing location.
        if (!checkFirmwareValidForForceGesture()) {
            searchUsingCamera_old();
            return;
        }

        //check whether the firmware supports automation mode for all target types.
        boolean useAutomationModePref = checkFirmwareValidForAutomationModeAllTargetTypes();

        // Read the pixel co-ordinates of SMR and check for the validity of pixel co-ordinates and valid estimated distance
        if (useAutomationModePref) {
            DataTag[] centerSMRTag = new DataTag[3];
            centerSMRTag[0] = new DataTagDouble("target_camera.diag.center_smr.x.value");
            centerSMRTag[1] = new DataTagDouble("target_camera.diag.center_smr.y.value");
            centerSMRTag[2] = new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value");

            Object[] centerSMRTagValue = readOneTimeData(centerSMRTag);

            double pixel_u = (Double) centerSMRTagValue[0];
            double pixel_v = (Double) centerSMRTagValue[1];
            double estimatedDistance = (Double) centerSMRTagValue[2];

            if (!(pixel_u >= 0.0) || !(pixel_v >= 0.0) || !(estimatedDistance > 0.0)) {
                throw new TrackerException( "No target in field of view");
            }

            //read required params for az, ze conversion
            DataTag[] angleAndOtherTags = new DataTag[5];
            angleAndOtherTags[0] = new DataTagDouble("servo.data.azimuth.command_pos");
            angleAndOtherTags[1] = new DataTagDouble("servo.data.zenith.command_pos");
            angleAndOtherTags[2] = new DataTagDouble("target_camera.compensation.tracking_center_x.value");
            angleAndOtherTags[3] = new DataTagDouble("target_camera.compensation.tracking_center_y.value");
            angleAndOtherTags[4] = new DataTagDouble("target_camera.compensation.scale_factor.value");

            Object[] angleAndOtherTagsValueArr = readOneTimeData(angleAndOtherTags);
            double azAngle = convertXPixelToAzAngle(pixel_u, (Double) angleAndOtherTagsValueArr[0], (Double) angleAndOtherTagsValueArr[1], (Double) angleAndOtherTagsValueArr[2], (Double) angleAndOtherTagsValueArr[4]);
            double zeAngle = convertYPixelToZeAngle( pixel_v, (Double) angleAndOtherTagsValueArr[1], (Double) angleAndOtherTagsValueArr[3], (Double) angleAndOtherTagsValueArr[4]);

            final int timeToRepeat = 30000;
            //Prepare force gesture command, send with -tracking_center and rely on Target for looking for SMR

            String forceGestureCmd = "force_gesture2 "
                                                + Double.toString(azAngle)
                                                + " " + Double.toString(zeAngle)
                                                + " --distance " + Double.toString(estimatedDistance)
                                                + " --use_tracking_center" + " " + "--no_spiral";

            trackerCommand(forceGestureCmd, timeToRepeat);

            if (!targetPresent()) {
                throw new TrackerException("Cameras failed to find target");
            }
        }
        else //use traditional or old force gesture command.
        {
            final int timeToRepeat = 25000;
            //Prepare force gesture command, send with -tracking_center and rely on Target for looking for SMR
            String forceGestureCmd = "force_gesture "
                    + "-1 -1 " + "--no_spiral --use_tracking_center";
            trackerCommand(forceGestureCmd, timeToRepeat);

            if (!targetPresent()) {
                throw new TrackerException("Cameras failed to find target");
            }
        }
    }

    public void searchUsingCamera_old() throws TrackerException {

        if (!videoCapable()) {
            throw new TrackerException("Video disabled. Camera search not supported");
        }

        double lastSmrPixel_u = 0.0;
        double lastSmrPixel_v = 0.0;
        final String smrPixelXTagName = "target_camera.diag.center_smr.x";
        final String smrPixelYTagName = "target_camera.diag.center_smr.y";
        final String targetCountTag = "target_camera.diag.tgt_count.registered";

        final int maxReadCount = 3;

        DataTag[] dtArr = new DataTag[3];

        dtArr[0] = new DataTagDouble(smrPixelXTagName + ".value");
        dtArr[1] = new DataTagDouble(smrPixelYTagName + ".value");
        dtArr[2] = new DataTagUnsigned32(targetCountTag);

        int i = 0;

        while (i < maxReadCount) {
            
            Object[] obj = readOneTimeData(dtArr);
            lastSmrPixel_u = (Double) (obj[0]);
            lastSmrPixel_v = (Double) (obj[1]);
            long targetCount = (Long) (obj[2]);

            if ((!Double.isNaN(lastSmrPixel_u)) && (!Double.isNaN(lastSmrPixel_v)) && (lastSmrPixel_u != 0.0) && (lastSmrPixel_v != 0.0) && (targetCount >= 1)) {
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            i++;
        }

        if (i == maxReadCount) {
            throw new TrackerException("No target in field of view");
        }

        final int timeToRepeat = 10000;
        final int maxCount = 10;

        String forceGestureCmd = null;

        log("finding targets @(" + lastSmrPixel_u + ", " + lastSmrPixel_v + ")");

        {
            forceGestureCmd = "force_gesture  "
                    + lastSmrPixel_u
                    + " " + lastSmrPixel_v;

            trackerCommand(forceGestureCmd, timeToRepeat);
            
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            for (i = 0; i < maxCount; i++) {
                if (targetPresent()) {
                    return;
                }

                try {
                    Thread.sleep(timeToRepeat / maxCount);
                } catch (InterruptedException e) {
                }
            }

            if (!targetPresent()) {
                throw new TrackerException("Cameras failed to find target");
            }
        }
    }

    private boolean customInitialized() throws TrackerException {
        DataTag[] dt = new DataTag[4];

        dt[0] = new DataTagUnsigned32("servo.motor_state.current");
        dt[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        dt[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        dt[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");

        Object[] object = readOneTimeData(dt);

        if (((Long) object[0]).longValue() != 1) {
            return false;
        }

        if ((((Integer) object[1]).intValue() & (1 << 5)) != 0) {
            return false;
        }

        if (((1 & ((Integer) object[2]).intValue()) != 0) || ((1 << 5 & ((Integer) object[2]).intValue()) != 0) || ((1 & ((Integer) object[3]).intValue()) != 0) || ((1 << 5 & ((Integer) object[3]).intValue()) != 0)) {
            return false;
        }

        return true;
    }

    //Retrieve performance parameters.
    private void readTrackerPerformanceParameters() throws TrackerException {
        if ((0.0 == admMPEOffset) && (0.0 == admMPEScale)) {
            DataTag[] dtArr = new DataTag[8];

            dtArr[0] = new DataTagDouble("system.spec.adm.offset.value");
            dtArr[1] = new DataTagUnsigned16("system.spec.adm.offset.status");
            dtArr[2] = new DataTagDouble("system.spec.adm.scale.value");
            dtArr[3] = new DataTagUnsigned16("system.spec.adm.scale.status");
            dtArr[4] = new DataTagDouble("system.spec.transverse.offset.value");
            dtArr[5] = new DataTagUnsigned16("system.spec.transverse.offset.status");
            dtArr[6] = new DataTagDouble("system.spec.transverse.scale.value");
            dtArr[7] = new DataTagUnsigned16("system.spec.transverse.scale.status");

            Object[] objArr = readOneTimeData(dtArr);

            if (null != objArr) {
                int i = 0;
                admMPEOffset = (Double) objArr[i++];
                int admOffsetStatus = (Integer) objArr[i++];
                admMPEScale = (Double) objArr[i++];
                int admScaleStatus = (Integer) objArr[i++];
                transverseMPEOffset = (Double) objArr[i++];
                int transverseOffsetStatus = (Integer) objArr[i++];
                transverseMPEScale = (Double) objArr[i++];
                int transverseScaleStatus = (Integer) objArr[i++];

                if ((0 == admOffsetStatus)
                        && (0 == admScaleStatus)
                        && (0 == transverseOffsetStatus)
                        && (0 == transverseScaleStatus)) {
                    performanceParametersSetForTracker = true;
                }
            }
        }

        if (!performanceParametersSetForTracker) {
            throw new InternalTrackerException();
        }
    }

    /*calculate the MPE - ADM for the distance specified*/
    private double calculateADMMPE(double distance) throws TrackerException {
        readTrackerPerformanceParameters();

        return admMPEOffset + distance * admMPEScale;
    }

    /*calculate the MPE - Transverse for the distance specified*/
    private double calculateTransverseMPE(double distance) throws TrackerException {
        double transverseMpe = 0.0;

        readTrackerPerformanceParameters();

        final int conversionFactor = 2;

        transverseMpe = conversionFactor * (transverseMPEOffset + distance * transverseMPEScale);

        return transverseMpe;
    }

    //load the class of the CompIT application from its jar file.
    private Class getCompITSuperClass() throws TrackerException {
        Class compITClass = null;
        String compITAppName = "CompIT";
        AppRec compITAppRec = findAppInfo(compITAppName);
        Class compITAppSuperClass = null;

        try {
            jarClassLoader.setAppName(compITAppName);//Setting the App name to be loaded
            compITClass = jarClassLoader.loadClass(compITAppRec.fullQualifiedName);//Loads the application class

            compITAppSuperClass = compITClass.getSuperclass();

        } catch (Exception e) {
            throw new InternalTrackerException();
        }

        return compITClass;
    }

    //find out if this tracker Supports "Quick Compensation With No UI mode"
    @Override
    public boolean isQuickCompensationNoUICapable() throws TrackerException {
        try {
            getCompITSuperClass().getMethod("isQuickCompNoUICapable", null);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    //find out if this tracker supports AAC with no UI
    @Override
    public boolean isAACNoUICapable() throws TrackerException {
        try {
            getCompITSuperClass().getMethod("isAACNoUICapable", null);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private long stabilityTime() throws TrackerException {
        readyForCommand();
        long thermalInitializationTime = 0;

        DataTag[] dt = new DataTag[2];

        dt[0] = new DataTagUnsigned32("system.thermal_init.time.value");
        dt[1] = new DataTagUnsigned32("system.smart_warmup.state");

        // wait while the thermal init time is not yet known and smart warmup is running
        for (int i = 0; i < 20; i++) {

            Object[] obj = readOneTimeData(dt);

            thermalInitializationTime = ((Long) obj[0]);
            long smartWarmup = (Long) obj[1];

            if ((thermalInitializationTime != 0) || (smartWarmup != 1)) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        DataTag[] dt1 = new DataTag[2];

        dt1[0] = new DataTagUnsigned32("system.thermal_init.time.value");
        dt1[1] = new DataTagUnsigned32("system.os_init.time.value");

        Object[] obj1 = readOneTimeData(dt1);

        long initTimeVal1 = (Long) obj1[0];
        long initTimeVal2 = (Long) obj1[1];

        long diff = initTimeVal1 - initTimeVal2;

        if (diff > 0) {
            diff = Math.round((diff * 1.024));
        } else {
            diff = 0;
        }

        return diff;
    }

    /**
     * Homes the tracker. This is a blocking method and returns once the tracker is homed.
     * <p/>
     * @param optimize        Optimize the homing loop
     * @param targetRequired  Require a target for homing
     * @return false if the tracker reports that no target was found
     * @throws TrackerException
     */
    @Override
    public boolean home(boolean optimize, boolean targetRequired) throws TrackerException {
        int[] trackerVersionNumber = getFirmwareVersionNumber();

        if ((trackerVersionNumber[0] > 1) || (trackerVersionNumber[1] > 1) || (trackerVersionNumber[2] >= 0x19)) {
            try {
                trackerCommand("home" + ((optimize) ? " b" : "") + ((targetRequired) ? " target_required" : ""), 120000);
            } catch (NoTargetException noTgtException) {
                return false;
            }
        } else { // older firmware without the target_required option
            home(optimize);
            if (targetRequired) {
                return targetLocationValid();
            } else {
                return true;
            }
        }

        return true;

    }
	
	
	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#smartWarmupWaitState()
	 */
	public int smartWarmupWaitState() throws TrackerException{
		if(readyToInitialize(false)) return 0;
		long pupTime = stabilityTime();
		if(pupTime > EXTENDED_THERMAL_TIME) return 1;
		else if(pupTime > LONG_THERMAL_TIME && pupTime <= EXTENDED_THERMAL_TIME)
			return 2;
		else if(pupTime > QUICK_THERMAL_TIME && pupTime <= LONG_THERMAL_TIME)
			return 3;
		else if(pupTime > DONE_THERMAL_TIME && pupTime <= QUICK_THERMAL_TIME)
			return 4;
		else
			return 0;
	}

	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#applicationPercentComplete(java.lang.String)
	 */
	public int applicationPercentComplete(String name) throws TrackerException{
		AppRec appRec = findAppInfo(name);
		if(appRec == null || appRec.app == null){
			throw new TrackerException("Application \"" + name 
					+ "\" is not running.");
		}
		if(!printed_once) {
			printed_once = true;
			for(int i = 0; i < maintainApp.size(); i++) {
				AppRec appRecTemp = (AppRec)maintainApp.get(i);
			}
		}
		return appRec.app.applicationPercentComplete();
	}

	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#resetCameras()
	 */
	public void resetCameras()
			throws TrackerException
	{
		if ( !videoCapable() )
		{
			throw new TrackerException( "Video disabled. Reset cameras is not supported" );
		}
		executeTrackerCommand("set_camera_mode reset", 18000);  //make sure this is long enough
		Object[] systemReadyResult = {null};
		for (int i = 0; i < 21; i++)
		{
			try
			{
				Thread.sleep( 1000 );
			} catch ( InterruptedException e) {}
			
			//check target_camera.diag.system_ready
			systemReadyResult = readOneTimeData(new DataTag[] {new DataTagUnsigned32("target_camera.diag.system_ready")});
			if (1 == ((Long)systemReadyResult[0]).longValue())
			{
				break;
			}
		}
	      	      
	      
		if ( 0 == ((Long)systemReadyResult[0]).longValue() )
		{		
			throw new TrackerException( "Failed to reset cameras" );
		}
	}

	private void runSpiralSearch(double rad, double adm_mil, int timeOut) throws TrackerException {
		try {
			if(adm_mil > 0){
				log("\t SPIRAL with ADM");
				this.search(rad, adm_mil, timeOut);
			}
			else {
				log("\t SPIRAL");
				this.search(rad, timeOut);
			}
		}
		catch(TrackerException e) {
		}
		
	}

	MeasureData extractFactoryBkndDataFromTracker(int numSamples){
		MeasureData[] mdArray = null;
		
		try {
			mdArray = readFactoryBkndMeasureData(numSamples);
		} catch (TrackerException e) {
			e.printStackTrace();
			return null;
		}
		
		if(mdArray == null) return null;
		return mdArray[0];
		
	}
	
	/**
	 * 
	 * @param current_coords -- current camera coords
	 * @param center_smr -- data of type center_smr (that has camera coord inside)
	 * @param timeOut
	 * @return 0 if target found (not lost), 1 if cant find it and it is lost
	 * -1 if operation did not happen
	 * @throws TrackerException
	 */
	int checkAndRunSpiralSearch(Object[] current_coords, DataTag[] center_smr, int timeOut, double adm_mil_force_spiral) throws TrackerException {
		//get current info. from camera...
		if(current_coords == null)
			current_coords = readOneTimeData(center_smr);
		logComboSearch("carss");  // check and run spiral search
		logComboSearch(current_coords);
		double psd_percent = ((Double)current_coords[5]).doubleValue() * 100.0;
		double currentX = ((Double)current_coords[0]).doubleValue(); 
		double currentY = ((Double)current_coords[1]).doubleValue(); 
		double currentX_M = ((Double)current_coords[9]).doubleValue();
		double currentY_M = ((Double)current_coords[10]).doubleValue();
		double adm_mil = ((Double)current_coords[3]).doubleValue();
		int sighted_state = ((Integer)current_coords[4]).intValue();
		boolean adm_bad = (1 == (sighted_state & 0x01)) ? false : true;
		
		if(!adm_bad && adm_mil_force_spiral > 0) { //-- force spiral search regardless of ADM quality
			adm_mil = adm_mil_force_spiral;
			adm_bad = true;
		}
		
		log("adm = (" + adm_mil + ", " + sighted_state + "), psd% = " 
				+ psd_percent + ", while camera coords are ("
				+ currentX + ", " + currentY
				+ ") - @ (" + currentX_M + ", " + currentY_M + ")");
		
		double min_signal = 0.1; //required min. psd percent
		if(!(psd_percent > min_signal) && !adm_bad) {
			return -1;
		}

		//Make Spiral based on results and record new results time after spiral
		int foundTarget = 0;
		double rad = 0.007;
		log("INITIATE SPIRAL SEARCH");
		if(adm_bad){
			runSpiralSearch(rad, adm_mil, timeOut); 
		}
		else {
			runSpiralSearch(rad, -1.0, timeOut); 
		}

		current_coords = readOneTimeData(center_smr);
		psd_percent = ((Double)current_coords[5]).doubleValue() * 100.0;
		foundTarget = ((Long)current_coords[8]).intValue();
		currentX_M = ((Double)current_coords[9]).doubleValue();
		currentY_M = ((Double)current_coords[10]).doubleValue();
		log("\t AFTER SPIRAL, psd% = " + psd_percent + ", and target state = " + foundTarget
				+ " @ (" + currentX_M + ", " + currentY_M + ")");
		
		logComboSearch("as-"); //spiral search result
		logComboSearch(current_coords);
		if(2 == foundTarget){
			log("\t\t SPIRAL Search FOUND IT!!!");
			return 0;
		}
		else return 1;
	}
	private void createComboDebugWriter() {
		String fileName = "";
		try {
			fileName = getLogFileEnvPath("ComboSearch" + "Log.txt");
			if(!showed_once) {
				JOptionPane.showMessageDialog(null, fileName, "Debug File Location", JOptionPane.ERROR_MESSAGE);
				showed_once = true;
			}
			combo_search_log_writer = new PrintWriter(new FileWriter(fileName, true), false); //append to file
			log(combo_search_log_writer, "");
			log(combo_search_log_writer, "Combo Search debug info:");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void closeComboDebugWriter() {
		if(combo_search_log_writer != null) {
			combo_search_log_writer.flush();
			combo_search_log_writer.close();
			combo_search_log_writer = null;
		}
	}
	private void logComboSearch(String log_line) {
		log(this.combo_search_log_writer, log_line);
	}
	
	private void logComboSearch(Object[] log_obj) {
		StringBuffer str_buf = new StringBuffer(256);
		
		str_buf.append(((Double)log_obj[0]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[1]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[2]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[3]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Integer)log_obj[4]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[5]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[6]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[7]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[8]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[9]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[10]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[11]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[12]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[13]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[14]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[15]).intValue());
		str_buf.append(',');

		log(combo_search_log_writer, str_buf.toString());
	}

	private int waitTillCamerasAreDoneSearching() throws TrackerException
	{
		DataTag[] SEARCH_STATE_TAGS = {new DataTagUnsigned32("target_camera.diag.camera_state"),							 
                                       new DataTagUnsigned32("target.state")};

		int target_state = (int)Long.MAX_VALUE;
		int cam_state = 0;
		boolean camSearchStarted = false;
		long min_time_out = 2000;
		long max_time_out = 10000;
		long start_time = System.currentTimeMillis();
		long total_time_cam_hunting = System.currentTimeMillis() - start_time;
		while(total_time_cam_hunting < max_time_out)
		{
			total_time_cam_hunting = System.currentTimeMillis() - start_time;
			Object[] zexams = readOneTimeData(SEARCH_STATE_TAGS);
			cam_state = ((Long)zexams[0]).intValue();
			target_state = ((Long)zexams[1]).intValue();
			
			log("CAM state: " + cam_state);
			
			if(!camSearchStarted && cam_state < 4)
			{
				try
				{
					Thread.sleep(100);
				}catch(InterruptedException e ){}
				
				if(total_time_cam_hunting < min_time_out) continue;
				else
				{
					log("Camera Search state didn't change till min time out");
					break;
				}
			}
			else
			{
				camSearchStarted = true;
				if(cam_state >= 4) continue;
			}

			break;			
		}
					
		
		
		log("\n\t\t\t\t\ttotal time waiting for camera hunt: " + total_time_cam_hunting + ", and the target state value = " + target_state);
				
		return target_state;
	}
	
	
	private double convertXPixelToAzAngle(double currX, double currAz, double currZe,
			double axisTargetX, double Scale) throws TrackerException {
		double diff = axisTargetX - currX;
		double diff_radians = diff * Scale;
		double az_adjust_rad = diff_radians / Math.sin(currZe);
		return currAz + az_adjust_rad;
	}
	
	private double convertYPixelToZeAngle(double currY, double currZe,
			double axisTargetY, double Scale) throws TrackerException {
		double diff = currY - axisTargetY;
		double diff_radians = diff * Scale;
		double ze_adjust_rad = diff_radians;
		return currZe - ze_adjust_rad;
	}
	
	private boolean checkIfCameraSearchFoundTargetCloseToNominal(
			DataTag[] SMR_DATA_TAGS, double az, double ze,
			double tolAz, double tolZe) throws TrackerException {
		log("Checking...with tols ("+tolAz+", "+tolZe+")");
		
		Object[] exams = readOneTimeData(SMR_DATA_TAGS);
		double az_after = ((Double)exams[9]).doubleValue(); //Az value
		double ze_after = ((Double)exams[10]).doubleValue(); //Ze value
		
		log("Delta from Nominal : (" 
				+ Math.abs(az_after - az) + ", "
				+ Math.abs(ze_after - ze) + ")"); 
		
		if(Math.abs(az_after - az) > tolAz || Math.abs(ze_after - ze) > tolZe)
		{
			//move back to nominal location
			log("Moving back to NOMINAL location");
			executeTrackerCommand("moveaxis " + az + " " + ze + " a", 15000);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * This function searches a target that may not be in field-of-view
	 * 
	 * 
	 */
	public void comboSearch(double az, double ze, double rad, double tolAz, double tolZe, boolean searchBackupTargetIfAny) throws TrackerException{
		
		boolean doContinuousSearch;
		
		if(this.checkFirmwareValidForAutomationModeAllTargetTypes() == true)
		{
			doContinuousSearch = false;
			DataTag[] SMR_DATA_TAGS = {new DataTagDouble("target_camera.diag.center_smr.x.value"),
					 				   new DataTagDouble("target_camera.diag.center_smr.y.value"),
					                   new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")
			};
	
			DataTag[] CMD_POS_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                  new DataTagDouble("servo.data.zenith.command_pos")};
	
			DataTag[] AZ_ZE_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                new DataTagDouble("servo.data.zenith.command_pos"),
					                new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
					                new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
					                new DataTagDouble("target_camera.compensation.scale_factor.value")};
			
			//get SMR center values...
			Object[] smr_exams = readOneTimeData(SMR_DATA_TAGS);
			
			//az, ze and rad all -1 ask for the target seen by the center camera
			if(az < -.99 && az > -1.01 && ze < -.99 && ze > -1.01 && rad < -.99 && rad > -1.01)
			{
				Object[] cmd_pos_exams = readOneTimeData(CMD_POS_TAGS);
				
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				
				rad = ((Double)smr_exams[2]).doubleValue();
				if(centerSMR_X >= 0.0 && centerSMR_Y > 0.0 && rad > 0.0 && tolAz < 0 && tolZe < 0)
				{
					//use smr target center camera pixels to figure out angles corresponding to them...
					Object[] az_ze_exams = readOneTimeData(AZ_ZE_TAGS);
					
					//use formula to derive angles 
					az = convertXPixelToAzAngle(centerSMR_X, ((Double)az_ze_exams[0]).doubleValue(),
							((Double)az_ze_exams[1]).doubleValue(), ((Double)az_ze_exams[2]).doubleValue(), 
							((Double)az_ze_exams[4]).doubleValue());
					ze = convertYPixelToZeAngle(centerSMR_Y, ((Double)az_ze_exams[1]).doubleValue(),
							((Double)az_ze_exams[3]).doubleValue(), ((Double)az_ze_exams[4]).doubleValue());
				}
				else
				{
					//otherwise stay at the current commanded angles
					az = ((Double)cmd_pos_exams[0]).doubleValue();
					ze = ((Double)cmd_pos_exams[1]).doubleValue();
				}
			}
			
			if(rad <= 0.0)
			{
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				double centerSMR_Dist = ((Double)smr_exams[2]).doubleValue(); //estimated distance
				if(centerSMR_X >= 0.0 && centerSMR_Y >= 0.0 && centerSMR_Dist > 0.0)
				{
					rad = centerSMR_Dist;
				}
				else
				{
					//default range when the center camera gives none
					rad = 15.0;
				}
			}
		}
		else
		{
			doContinuousSearch = (rad < 0) ? true : false;
		}
		
		comboSearchInternal_New(az, ze, rad, tolAz, tolZe, searchBackupTargetIfAny, doContinuousSearch);

	}
		
	/**
	 * This function searches the target if in its field-of-view
	 * 
	 * @param az -- azimuth in radians the mirror will move
	 * @param ze -- zenith in radians the mirror will move 
	 * @param rad -- expected range to target in meters
	 * 
	 */
	public void comboSearchInternal(double az, double ze, double rad) throws TrackerException{
		if(this.checkFirmwareValidForAutomationModeAllTargetTypes() == true)
		{
			DataTag[] SMR_DATA_TAGS = {new DataTagDouble("target_camera.diag.center_smr.x.value"),
					 				   new DataTagDouble("target_camera.diag.center_smr.y.value"),
					                   new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")};
	
			DataTag[] AZ_ZE_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                new DataTagDouble("servo.data.zenith.command_pos"),
					                new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
					                new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
					                new DataTagDouble("target_camera.compensation.scale_factor.value")};
			
			//get SMR center values...
			Object[] smr_exams = readOneTimeData(SMR_DATA_TAGS);
			
			//az, ze and rad all -1 ask for the target seen by the center camera
			if(az < -.99 && az > -1.01 && ze < -.99 && ze > -1.01 && rad < -.99 && rad > -1.01)
			{
				//use smr target center camera pixels to figure out angles corresponding to them...
				Object[] az_ze_exams = readOneTimeData(AZ_ZE_TAGS);
				
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				rad = ((Double)smr_exams[2]).doubleValue();
				
				//use formula to derive angles 
				az = convertXPixelToAzAngle(centerSMR_X, ((Double)az_ze_exams[0]).doubleValue(),
						((Double)az_ze_exams[1]).doubleValue(), ((Double)az_ze_exams[2]).doubleValue(), 
						((Double)az_ze_exams[4]).doubleValue());
				ze = convertYPixelToZeAngle(centerSMR_Y, ((Double)az_ze_exams[1]).doubleValue(),
						((Double)az_ze_exams[3]).doubleValue(), ((Double)az_ze_exams[4]).doubleValue());
			}
			else if(rad <= 0.0)
			{
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				double centerSMR_Dist = ((Double)smr_exams[2]).doubleValue(); //estimated distance
				if(centerSMR_X >= 0.0 && centerSMR_Y >= 0.0 && centerSMR_Dist > 0.0)
				{
					rad = centerSMR_Dist;
				}
				else
				{
					//default range when the center camera gives none
					rad = 15.0;
				}
			}
			
			if(!(rad > 0.0))
			{
				throw new TrackerException("No target in field of view");
			}
			
			comboSearchInternal_New(az, ze, rad, -1, -1, true, false);
		}
		else
		{
			comboSearchInternal_New(az, ze, rad, -1, -1, true, true);
		}
	}
	
	private Object[] getCameraSearchData(DataTag[] cameraDataTags) throws TrackerException{
		return getCameraSearchData(cameraDataTags, false);
	}
	
	private Object[] getCameraSearchData(DataTag[] cameraDataTags, boolean mustFindTarget) throws TrackerException{
      
		long start_time = System.currentTimeMillis();
		long waitTime = System.currentTimeMillis() - start_time;  //time waiting for the next update...
		long timeOut = MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE;
		
		Object[] retVal = null;
		
		double newCamX = 0.0;
		double newCamY = 0.0;
		long imageNumber = 0; //start off...
		
		double psd_percent = 0.0;
		
		try{Thread.sleep(500);}catch(InterruptedException e){}
		
		boolean foundTarget = true;
		int cameraStateValue = 0;
		int foundTar = 0;
		
		while(waitTime <= timeOut)
		{
			foundTarget = true;
			
			newCamX = 0.0;
			newCamY = 0.0;
			foundTar = 0;
			cameraStateValue = 0;
			
			//acquire camera search data...
			retVal = readOneTimeData(cameraDataTags);
					
			newCamX = ((Double)retVal[0]).doubleValue();
			newCamY = ((Double)retVal[1]).doubleValue();
			foundTar = ((Long)retVal[8]).intValue(); //found target
			imageNumber = ((Long)retVal[2]).longValue();
			psd_percent = ((Double)retVal[5]).doubleValue() * 100.0;		
			cameraStateValue = ((Integer)retVal[4]).intValue();
			
			if(!mustFindTarget && 2 == foundTar && cameraStateValue == 0) return null;
			
			if(!(!Double.isNaN(newCamX) && !Double.isNaN(newCamY)) || (newCamX == 0.0 || newCamY == 0.0) || (imageNumber < 1))
			{
				foundTarget = false;
			}
			else
			{
				
				break;
			}
			
			waitTime = System.currentTimeMillis() - start_time;			
		}
		
		double minPsdPercentForESDistance = 0.05;
		
		if(null == retVal || (!foundTarget && (psd_percent < minPsdPercentForESDistance)))
		{
			throw new TrackerException("No target in field of view");
		}
		else
		{
			log("Time to get CAM data after a move = "+(System.currentTimeMillis() - start_time)+" millis");
			return retVal;
		}
	}
	
	public boolean didAACPassSinceInitialization() throws TrackerException {

  		ApplicationResults aacr = this.applicationResults("AngularAccuracy");
		long aacTime = aacr.getTime();
  		Date d = new Date(aacTime*1000);  		
  		log("Last AAC: " + aacr.getResult() + ", ran @ : " + aacr.getTime() 
  				+ " Date: " + d.toString()
  				+ " (Details:" + aacr.getDetails() + ")");

  		//
  		// Get the time since powered on info.
  		//
  		Object[] ttpuTime = this.getTrackerPowerupTime();  		
  		
  		boolean passedSinceLastInit = false;
  		
  		if(ttpuTime != null){  			
  			if(!((Boolean)ttpuTime[0]).booleanValue()){
  	  			log("Failed to get the tracker start up time. Possible communication issue.");
  	  			throw new TrackerException("Failed to determine when tracker was turned on possibly due to " +
  				"communication/network issue.");
  			} 
  			long time_since_power_on = ((Long)ttpuTime[1]).longValue();
  			long cur_sys_time = System.currentTimeMillis();
  			long time_since_init = -1; 
  			boolean trkNotInitialized = true;
  			if(ttpuTime.length > 2){
  				time_since_init = ((Long)ttpuTime[2]).longValue();
  				trkNotInitialized = ((Integer)ttpuTime[3]).intValue() != 0 ? true : false;
  			}  			
  			log("Tracker Powered on since @ " + time_since_power_on 
  					+ " seconds, in other words @ " 
  					+ (new Date(cur_sys_time - time_since_power_on * 1000)).toString());  			
  			if(trkNotInitialized){
    			log("Tracker is not initialized yet!");  				
  			}
  			else {
  	  			log("Tracker initialized @ " + time_since_init + " seconds since powered on, in other words @ " 
  	  					+ (new Date(cur_sys_time - (time_since_power_on - time_since_init) * 1000)).toString());
  	  			if(aacTime * 1000 >= cur_sys_time - (time_since_power_on - time_since_init) * 1000){  				  				
  	  	  			if(aacr.getResult().trim().equalsIgnoreCase("pass")){
  	      				log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");      			  
  	      				passedSinceLastInit = true;
  	    			}
  	    			else {  //aac result is fail
  	    				passedSinceLastInit = false;
  	        			log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
  	    			}
  	  			}
  	  			else {  //aac did not run after tracker on since aac time is before init time
  	  				passedSinceLastInit = false;
  	      			log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");  				  				
  	  			} 				
  			}
  		}   		  	
		return passedSinceLastInit;
	}

	private Object[] getTrackerPowerupTime() throws TrackerException{
		DataTag[] TRACKER_UP_TIME_TAG = {new DataTagUnsigned32("system.os_init.time.value"),
				  new DataTagUnsigned32("system.zero_correct.time.value"),
				  new DataTagUnsigned16("system.zero_correct.time.status")
		};

		Object[] retVal = readOneTimeData(TRACKER_UP_TIME_TAG);
		
		if(retVal != null) {
			Object[] result = new Object[3 + 1];
			result[0] = new Boolean(true);
			result[1] = ((Long)retVal[0]);
			result[2] = retVal[1];
			result[3] = retVal[2];
			return result; //Long value, telling how long its been up!
		}
		return null;
	}
	
	    /**
	     * This method returns <code>true</code> if Tracker
	     * supports no-UI compensator calibration. 
	     * @throws TrackerException if Tracker cannot be identified
	     * to check the compensator calibration capability. 
	     */

		public boolean isNoUICompCalCapable() throws TrackerException
		{
			boolean retVal;
			try {
				getCompITSuperClass().getMethod("isNoUICompCalCapable", null);				  
				retVal = true;
			} catch (Exception e) {
				retVal = false;
			}		  
			return retVal;
		}
		
		private boolean batteryPresent(int number) throws TrackerException
		{
			if ((number < 1) || (number > 2))
			{
				throw new UnsupportedFeatureException("Unknown battery number");
			}
			DataTag tag = new DataTagUnsigned16("system.power.battery" + 
				number + ".percent_remaining.status");
			Object[] data = readOneTimeData(new DataTag[] {tag});
			Integer status = (Integer)data[0];
			if (status.intValue() == 0)
			{
				return true;
			}
			return false;
		}
		
		public int batteryChargeRemaining(int number) throws TrackerException
		{
			if (!batteryPresent(number))
				throw new InternalDeviceFailureException("Battery not present");
			DataTag tagValue = new DataTagUnsigned32("system.power.battery" + 
				number + ".percent_remaining.value");
			DataTag tagStatus = new DataTagUnsigned16("system.power.battery" + 
				number + ".percent_remaining.status");
			Object[] data = readOneTimeData(new DataTag[] {tagValue, tagStatus});
			Integer status = (Integer)data[1];
			if (status.intValue() != 0)
				throw new InternalDeviceFailureException("Battery error");
			return ((Long)data[0]).intValue();
		}
		public void factoryDisconnect(String factoryPassword) throws TrackerException
		{
			//check that the tracker accepts the factory login
			Ftp ftp = new Ftp();
			try 
			{
				ftp.connect(ipAddressToUse, "factory", factoryPassword);
				localFactoryAccess = true;
				ftp.disconnect();
			} 
			catch (FtpException e) 
			{
				throw new PermissionException("Will have to connect to the Tracker as factory to use this method");				
			}
			finally {
				ftp = null;
			}
			
			factoryDisconnect(); 				
		}
		
		public int batteryState(int number) throws TrackerException
		{
			if (!batteryPresent(number))
				return 4;
			DataTag tagAlarm1 = new DataTagUnsigned32("system.power.battery" + 
				number + ".alarm1.value");
			DataTag tagAlarm2 = new DataTagUnsigned32("system.power.battery" + 
				number + ".alarm2.value");
			DataTag tagStatusAlarm1 = 
				new DataTagUnsigned16("system.power.battery" + 
					number + ".alarm1.status");
			DataTag tagStatusAlarm2 = 
				new DataTagUnsigned16("system.power.battery" + 
					number + ".alarm2.status");
			Object[] data = readOneTimeData(new DataTag[] {tagAlarm1, 
				tagAlarm2, 
				tagStatusAlarm1,
				tagStatusAlarm2});
			int alarm1Status = ((Integer)data[2]).intValue();
			int alarm2Status = ((Integer)data[3]).intValue();
			if ((alarm1Status == 0) && (alarm2Status == 0))
			{
				int alarm1 = ((Long)data[0]).intValue();
				int alarm2 = ((Long)data[1]).intValue();
				int alarm = (alarm1 > alarm2) ? alarm1 : alarm2;
				if (alarm > 0x0100)
					return 3;
				if ((alarm & 0x0010) != 0)
					return 2;
				if ((alarm & 0x0080) == 0)
					return 1;
				return 0;
			}
			//if we get here there was an error
			throw new InternalDeviceFailureException("Battery error");
		}


  public void changePowerButtonState(boolean pluggedInStateButton) throws TrackerException {

    String newUPS = "system.power.button.value";
    DataTag[] dTags = new DataTag[]{new DataTagUnsigned32(newUPS)};
    long tmp = 1;
    if (pluggedInStateButton) {
      tmp = 2;
    }
    Object[] values = new Object[] {new Long(tmp)};
    writeOneTimeData(dTags, values);
    trackerCommand("savecfg power_psoc", 180000);
  }

  // false - normal state
  public boolean powerButtonState() throws TrackerException {

    String newUPS = "system.power.button.value";
    DataTag[] dTags = new DataTag[]{new DataTagUnsigned32(newUPS)};
    long value = ((Long) readOneTimeData(dTags)[0]).longValue();
    if (value == 2) {
      return true;
    }
    else {
      return false;
    }
  }

  // connect FTP
  private void connectFtp(String ipAddress, String userName, String password)
      throws ConnectFailedException
  {
    ftpClient = new Ftp();

    try {
      ftpClient.connect(ipAddress, userName, password);
      factoryConnect = true;
      factoryDisconnect = false;
      localFactoryAccess = false;
    }
    catch (FtpException e) {
      ftpClient = null;
      throw new ConnectFailedException(e.toString());
    }
  }

  // disconnect FTP
  private void disconnectFtp() throws DisconnectFailedException
  {
    try {
      ftpClient.disconnect();
      ftpClient = null;
      factoryDisconnect = true;
      factoryConnect = false;
      oldmeasureCfg = null;
      oldmeasureTags = null;
      oldbkndMeasureCfg = null;
      oldbkndMeasureTags = null;
      oldfactoryBkndMeasureCfg = null;
      oldfactoryBkndMeasureTags = null;
    }
    catch (FtpIOException e) {} // ignored
    catch (FtpNoResponseException e) {} // ignored
    catch (FtpException e) {
      throw new DisconnectFailedException();
    }
  }

  public void reboot () throws TrackerException {
    synchronized (this) {
      cmdInProgress = true;
    }
    try {
      Ftp ftp;
      String userName = "user";
      String password = "";
      if (factoryPrivilege()) {
        userName = "factory";
        password = "<factory-password>";
      }
      ftp = new Ftp();
      try {
        if (ftp != null) {
          ftp.connect(ipAddressToUse, userName, password);
        }
      }
      catch(smx.ftp.FtpException e) {
        ftp = null;
        throw new TrackerException
            ("Failed to establish communications to reboot tracker");
      }
      try {
        disconnectFtp();
      }
      catch(Exception e){}
      boolean sentReboot = true;
      try {
        //Format the request and send
        int response;
        if (ftp != null) {
          response = ftp.command("reboot", 10000);

          if (response != 200) {
            throw exceptionFromResponse(ftpClient, response);
          }
        }
      }
     catch (Exception e) {
       sentReboot = false;
       if (ftp != null) {
         try {
           ftp.disconnect();
         }
         catch (FtpException ex) {}
       }
     }
     finally {
       ftp = null;
       boolean connectedBack = false;
       String errorMessage = "Failed to reboot tracker.";
       if (!sentReboot) {
           try {
             connectFtp(ipAddressToUse,userName, password);
             connectedBack = true;
           }
         catch(Exception e) {
           errorMessage += " Communications Failed. Please try to reconnect to the tracker again";
           }
       }
       else {
         // wait for the tracker to come back up, then retry the connection
         try {
           Thread.sleep(30000L);
         }
         catch(InterruptedException ie){}
         int count = 0;
         while(!connectedBack && count < 15) {
           try {
             connectFtp(ipAddressToUse,userName, password);
             connectedBack = true;
           }
           catch(Exception e) {
             errorMessage = "Failed to connect to tracker after rebooting. Communications Failed. Please try to reconnect to the tracker again";
             try {
               Thread.sleep(10000L);
             }
             catch(InterruptedException ie){}
           }
           count++;
         }
       }
       if(!(sentReboot&&connectedBack)) {
         throw new TrackerException(errorMessage);
       }
     }
   }
   finally{
     synchronized(this) {
       cmdInProgress = false;
     }
   }
   initSixDof();
  }



private void comboSearchInternal_New(double az, double ze, double dist,
                                  double azLimit, double zeLimit,
                                  boolean spiral, boolean firstGesture)
        throws TrackerException
{
  if (!checkFirmwareValidForForceGesture())
    throw new TrackerException
        ("Please upgrade firmware to 1.1.24 or later version to use this API");

  DataTag[] ptrTags = new DataTag[]
                      {
                      new DataTagDouble("position_device.azimuth_encoder.reading.value"),
                      new DataTagDouble("position_device.zenith_encoder.reading.value")};

  Object[] positions = readOneTimeData(ptrTags);
  double[] nominalValues = new double[2];
  nominalValues[0] = ( (Double) positions[0]).doubleValue(); //azim
  nominalValues[1] = ( (Double) positions[1]).doubleValue(); //zenith

  String command;
  if (firstGesture) {
    command = new String("force_gesture ");
  }
  else {
    command = new String("force_gesture2 ");
  }
  command = command.concat("" + az + " ");
  command = command.concat("" + ze);

  // Add distance as parameter if it is greater than 0
  if (dist > 0.0) {
    command = command.concat(" --distance " + dist);
  }

  if (checkFirmwareValidForAzimuthZenithLimitInForceGesture()) {
    // Add azimuth and zenith limits as parameters
    log ("Add azimuth/zenith limits as parameters to force_gesture2 command");
    if ( ( (azLimit > 0.0) && (zeLimit > 0.0))) {
      command = command.concat(" --azimuth_limit " + azLimit);
      command = command.concat(" --zenith_limit " + zeLimit);
    }
  }
  if (!spiral) {
    command = command.concat (" --no_spiral");
  }
  command = command.concat(" --use_tracking_center");
  trackerCommand(command, 25000);

  // search for target
  if (spiral) {
    DataTag[] admTags = new DataTag[] {new DataTagUnsigned32(
                                       "position_device.adm.state")};
    long admState = ( (Long) readOneTimeData(admTags)[0]).longValue();
    if (admState != 10) {  // no search while the ADM is in state 10
      if (dist > 0.0) {
        search(0.025, dist, 5000);
      }
      else {
        search(0.025, 15.0, 5000);
      }
    }
  }
  if (!targetPresent() ) {
    throw new TrackerException("Cameras failed to find target");
  }
  double[] currentValues = new double[2];
  if ( ( (azLimit > 0.0) && (zeLimit > 0.0))) {
    if ( ( (az < 0) && (ze < 0))) {
      positions = readOneTimeData(ptrTags);
      currentValues[0] = ( (Double) positions[0]).doubleValue(); //azim
      currentValues[1] = ( (Double) positions[1]).doubleValue(); //zenith
    }
    else {
      nominalValues[0] = az; //azim
      nominalValues[1] = ze; //zenith
      ptrTags = new DataTag[] {
        new DataTagDouble("target.corrected.azimuth.value"),
        new DataTagDouble("target.corrected.zenith.value")};
      positions = readOneTimeData(ptrTags);
      currentValues[0] = ( (Double) positions[0]).doubleValue(); //azim
      currentValues[1] = ( (Double) positions[1]).doubleValue(); //zenith

    }
    currentValues[0] = Math.IEEEremainder(currentValues[0], 2 * Math.PI);
    currentValues[1] = Math.IEEEremainder(currentValues[1], 2 * Math.PI);

    nominalValues[0] = Math.IEEEremainder(nominalValues[0], 2 * Math.PI);
    nominalValues[1] = Math.IEEEremainder(nominalValues[1], 2 * Math.PI);

    double azDiff = Math.abs(currentValues[0] - nominalValues[0]);
    double zeDiff = Math.abs(currentValues[1] - nominalValues[1]);

    log("Delta from Nominal : (" + azDiff + ", " + zeDiff + ")");

    if ( (azDiff > azLimit) || (zeDiff > zeLimit)) {
      // move back to nominal location
      log("Moving back to NOMINAL location");
      if ( ( (az < 0) && (ze < 0))) {
        command = new String("moveaxis");
        command = command.concat(" " + nominalValues[0] + " " +
                                 nominalValues[1] + " a");
        trackerCommand(command, 15000);
      }
      else {
        move(nominalValues[0], nominalValues[1], dist, false);
      }
      throw new TrackerException("Cameras failed to find target within the specified tolerance");
    }
  }
}


private boolean checkFirmwareValidForForceGesture()
    throws TrackerException
{
  int[] mcuVersionNumber = getFirmwareVersionNumber();

  if (mcuVersionNumber[0] < 1) {
    return false;
  }
  else if (mcuVersionNumber[0] == 1 && mcuVersionNumber[1] < 1) {
    return false;
  }
  else if ( (mcuVersionNumber[0] == 1 && mcuVersionNumber[1] == 1) &&
            (mcuVersionNumber[2] < 24)) {
    return false;
  }

  return true;
}

private boolean checkFirmwareValidForFollowMe() throws TrackerException {
  int[] mcuVersionNumber = getFirmwareVersionNumber();

  if (mcuVersionNumber[0] < 1) {
    return false;
  }
  else if (mcuVersionNumber[0] == 1 && mcuVersionNumber[1] < 2) {
    return false;
  }

  return true;
}

private int[] getFirmwareVersionNumber() throws TrackerException {
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagUnsigned32("system.version.mcu_firmware.num.value");
  MCUVersionNumber = ( (Long) readOneTimeData(tags)[0]).longValue();
  return convertToVersionNumber(MCUVersionNumber);
}

public boolean isFollowMeCapable() throws TrackerException {
   return checkFirmwareValidForFollowMe();
}

public boolean isFollowMeOn() throws TrackerException {
  if (!checkFirmwareValidForFollowMe()) {
    return false;
  }
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagUnsigned32(
                                  "target_camera.use_smartlock_on_beam_break");
  long state = ( (Long) readOneTimeData(tags)[0]).longValue();
  if (state == 1) {
    return true;
  }
  return false;
}

public void changeFollowMeState(boolean wantFollowMeOn) throws TrackerException {
  if (!checkFirmwareValidForFollowMe()) {
    throw new TrackerException
        ("Please upgrade firmware to 1.2.0 or later version to use this API");
  }
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagUnsigned32(
                                  "target_camera.use_smartlock_on_beam_break");
  if (wantFollowMeOn) {
    writeOneTimeData(tags, new Object[] {new Long( (long) 1)});
  }
  else {
    writeOneTimeData(tags, new Object[] {new Long( (long) 0)});
  }
  trackerCommand("savecfg", 15000);
}

public double getFollowMeSearchRadius() throws TrackerException {
  if (!checkFirmwareValidForFollowMe()) {
    throw new TrackerException
        ("Please upgrade firmware to 1.2.0 or later version to use this API");
  }
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagDouble(
                              "target_camera.smartlock_search_radius_from_center_distance");
  return ( (Double) readOneTimeData(tags)[0]).doubleValue();
}

public void changeFollowMeSearchRadius(double searchRadius) throws TrackerException {
  if (!checkFirmwareValidForFollowMe()) {
    throw new TrackerException
        ("Please upgrade firmware to 1.2.0 or later version to use this API");
  }
  if (!( (searchRadius >= 0.0) && (searchRadius <= 20.0))) {
    throw new TrackerException
        ("Search radius given is out of range (must be in range from 0.0-20.0 meters)");
  }
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagDouble(
                              "target_camera.smartlock_search_radius_from_center_distance");
  writeOneTimeData(tags, new Object[] {new Double(searchRadius)});
  trackerCommand("savecfg", 15000);
}

private boolean checkFirmwareValidForAzimuthZenithLimitInForceGesture()
    throws TrackerException
{
  int[] mcuVersionNumber = getFirmwareVersionNumber();

  if (mcuVersionNumber[0] < 1) {
    return false;
  }
  else if (mcuVersionNumber[0] == 1 && mcuVersionNumber[1] < 2) {
     return false;
  }
 
  return true;
}

  private boolean checkFirmwareValidForAutomationModeAllTargetTypes()
     throws TrackerException
  {
    int[] mcuVersionNumber = getFirmwareVersionNumber();

    if (mcuVersionNumber[0] < 1) {
      return false;
    }
    else if (mcuVersionNumber[0] == 1 && mcuVersionNumber[1] < 2) {
      return false;
    }
    return true;
  }

public boolean sixDofCapable() throws TrackerException {
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagUnsigned32("system.serial_type.value");
  long serialTypes = ( (Long) readOneTimeData(tags)[0]).longValue();
  long sixdofNum = 1;
  sixdofNum = sixdofNum << 5;
  if ( (serialTypes & sixdofNum) == 0) {
    return false;
  }
  return true;
}

private void createMeasurePointTags() {
  pointMeasurementTags = new DataTag[6];
  if (sixDofCapableTrk) {
     pointMeasurementTags = new DataTag[13];
  }
  pointMeasurementTags[0] = new DataTagDouble(
      "target.corrected.azimuth.value");
  pointMeasurementTags[1] = new DataTagUnsigned16(
      "target.corrected.azimuth.status");
  pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
  pointMeasurementTags[3] = new DataTagUnsigned16(
      "target.corrected.zenith.status");
  pointMeasurementTags[4] = new DataTagDouble(
      "target.corrected.distance.value");
  pointMeasurementTags[5] = new DataTagUnsigned16(
      "target.corrected.distance.status");
  if (sixDofCapableTrk) {
  pointMeasurementTags[6] = new DataTagUnsigned32("target.type");
  pointMeasurementTags[7] = new DataTagDouble(
                             "target.sixdof.a.value");
  pointMeasurementTags[8] = new DataTagUnsigned16(
                             "target.sixdof.a.status");
  pointMeasurementTags[9] = new DataTagDouble(
                             "target.sixdof.b.value");
  pointMeasurementTags[10] = new DataTagUnsigned16(
                             "target.sixdof.b.status");
  pointMeasurementTags[11] = new DataTagDouble(
                             "target.sixdof.c.value");
  pointMeasurementTags[12] = new DataTagUnsigned16(
                             "target.sixdof.c.status");
  }
}


public Probe[] availableProbes() throws TrackerException {
  checkIfSixDofCapable();
  resetAllProbes();
  Object[][] oArray = parser.getProbes(false);
  int length = oArray.length;
  Probe[] availProbes = new Probe[length];
  for (int i = 0; i < length; i++) {
    availProbes[i] = createProbe(oArray[i]);
  }

  return availProbes;

}

public void addProbe(Probe probeToAdd) throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  resetAllProbes();
  String adapter = probeToAdd.getAdapterName();
  checkIfAdapterExists(adapter);
  parser.addProbe(probeToAdd.getName(), adapter,
                  probeToAdd.getDiameter(),
                  probeToAdd.getLength(),
                  factoryPrivilege());
}

public void removeProbe(Probe probeToRemove) throws TrackerException {
  checkIfSixDofCapable();
  resetAllProbes();
  String probeName = probeToRemove.getName();
  String probeAdapter = probeToRemove.getAdapterName();
  parser.removeProbe(probeName, probeAdapter);
}

public void modifyProbe(Probe probeToModify) throws TrackerException {
  checkIfSixDofCapable();
  resetAllProbes();
  String origProbeName = probeToModify.getOriginalName();
  String newProbeName = probeToModify.getName();
  String newProbeAdapter = probeToModify.getAdapterName();
  String origProbeAdapter = probeToModify.getOriginalAdapterName();
  double diameter = probeToModify.getDiameter();
  double length = probeToModify.getLength();
  boolean isCompensated = probeToModify.active();
  boolean isCalibrationValuesChanged =
      parser.modifyProbe(newProbeName, origProbeName, newProbeAdapter, origProbeAdapter, diameter, length);
  if (isCompensated && probeAdapterConnected()) {
    changeProbe = probeToModify;
    generateProbeChangeEvent(1);
  }
  if (isCalibrationValuesChanged) {
    if (!newProbeName.equals(origProbeName)) {
      probeToModify.setOriginalName(newProbeName);
    }
    if (!newProbeAdapter.equals(origProbeAdapter)) {
      probeToModify.setOriginalName(origProbeAdapter);
    }
  }
}

public void changeProbe(Probe probeToActivate, boolean isCompensated) throws
    TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  resetAllProbes();
  String name = probeToActivate.getName();
  String adapter = probeToActivate.getAdapterName();
  String connectedProbeADP = probeAdapter();
  if (!connectedProbeADP.equals(adapter)) {
    throw new TrackerException(
        "Cannot change probe state that does not belong to the adapter connected to the tracker");
  }
  parser.changeActiveProbe(name, adapter, isCompensated);
  probeToActivate.setActive(isCompensated);
  DataTag[] sixdofIntrinsicsTags = new DataTag[3];
  sixdofIntrinsicsTags[0] =
      new DataTagDouble("sixdof.calibration.tip_vector.x.value");
  sixdofIntrinsicsTags[1] =
      new DataTagDouble("sixdof.calibration.tip_vector.y.value");
  sixdofIntrinsicsTags[2] =
      new DataTagDouble("sixdof.calibration.tip_vector.z.value");
  double[] calibrationValues = parser.getCalibrationValues(name, adapter);
  if (isCompensated && probeToActivate.compensated()) {
    writeOneTimeData(sixdofIntrinsicsTags,
                     new Object[] {new Double(calibrationValues[0]),
                     new Double(calibrationValues[1]),
                     new Double(calibrationValues[2])});
    DataTag timeStampTag =
        new DataTagUnsigned32("sixdof.calibration.tip_vector.timestamp.value");
    Long timeStamp = new Long( (new Double(calibrationValues[3]).longValue()));
    writeOneTimeData(new DataTag[] {timeStampTag}, new Object[] {timeStamp});
  }
  else {
    writeOneTimeData(sixdofIntrinsicsTags,
                     new Object[] {new Double(calibrationValues[0]),
                     new Double(calibrationValues[1]),
                     new Double(calibrationValues[2])});
  }
  changeProbe = probeToActivate;
  generateProbeChangeEvent(1);
}

public Probe probe() throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  resetAllProbes();
  boolean probeStatus = false;
  String adapter = probeAdapter();
  Object[] activeProbe = parser.getActiveProbe(probeStatus, adapter);
  return createProbe(activeProbe);
}

private String[] availableProbeAdapters() throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  DataTag[] adptIdTags = new DataTag[1];
  adptIdTags[0] = new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value");
  long serialNum = ( (Long)readOneTimeData(adptIdTags)[0]).longValue();
  String adapterSerialNum = getProbeSerialNum(((Long)serialNum).toString());
  return new String[] {adapterSerialNum};
}

public String probeAdapter() throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  DataTag[] adptIdTags = new DataTag[1];
  adptIdTags[0] = new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value");
  long serialNum = ( (Long)readOneTimeData(adptIdTags)[0]).longValue();
  String adapterSerialNum = getProbeSerialNum(((Long)serialNum).toString());
  return adapterSerialNum;
}

public boolean probeAdapterConnected() throws TrackerException {
  boolean adapterConnected = false;

  if (sixDofCapableTrk) {
    DataTag[] adptConnTag = new DataTag[1];
    adptConnTag[0] = new DataTagUnsigned32("sixdof.probe_adapter.active");
    long adptConn = ( (Long) readOneTimeData(adptConnTag)[0]).longValue();
    if (adptConn == 1)
      adapterConnected = true;
  }

  return adapterConnected;
}

private void checkIfSixDofCapable() throws TrackerException {
  if (!sixDofCapableTrk)
    throw new TrackerException("Tracker not six dof capable");
}

private void checkIfAdapterExists(String adapterName) throws TrackerException {
  String[] adptSupported = availableProbeAdapters();
  boolean supported = false;
  for (int i = 0; i < adptSupported.length; i++) {
    if (adptSupported[i].equals(adapterName)) {
      supported = true;
      break;
    }
  }
  if (!supported) {
    throw new TrackerException("Probe Adapter not supported");
  }
}

private void checkIfProbeAdapterConnected() throws TrackerException {
  if (!probeAdapterConnected()) {
    throw new TrackerException("Probe Adapter not connected");
  }
}

private void resetAllProbes() throws TrackerException {
  if (checkIfNeedToResetProbes()) {
    parser.resetAllProbes();
  }
}
	
    private boolean checkIfNeedToResetProbes() throws TrackerException {
    	Object[] status = readOneTimeData(new DataTag[] {
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.x.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.y.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.z.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.timestamp.status")});
    	
    	int xStatus         = (Integer) status[0];
    	int yStatus         = (Integer) status[1];
    	int zStatus         = (Integer) status[2];
    	int timestampStatus = (Integer) status[3];
    	
    	// a reset is needed only when bit 0x20 is set in every status value
    	if ((xStatus & 0x20) != 0 && (yStatus & 0x20) != 0 && (zStatus & 0x20) != 0 && (timestampStatus & 0x20) != 0) {
    		return true;
    	}
    	return false;
    }
	
    private Object[] getSmartProbeInfo() throws TrackerException {
    	
    	return null;
    	
    }
    
    
    private void addSmartProbe() throws TrackerException {
       	parser.addSmartProbe("Smart Probe","F_Adapter", 2.0, 0.0, factoryPrivilege());
    }
    
    private Probe createProbe(Object[] data) {
    	
    	String name       		= (String)  data[0];
    	String adapterName  	= (String)  data[1];
    	double x		  		= (Double)  data[2];
    	double y		   		= (Double)  data[3];
    	double z		    	= (Double)  data[4];
    	double xrms       		= (Double)  data[5];
    	double yrms       		= (Double)  data[6];
    	double zrms       		= (Double)  data[7];
    	int sampleCount   		= (Integer) data[8];
    	int error       	 	= (Integer) data[9];
    	double calibrationtemp 	= (Double)   data[10];
    	int compensated			= (Integer) data[11];
    	int resetNeeded		    = (Integer) data[12];
    	
    	return new Probe(name,adapterName ,x,y,z, xrms, yrms, zrms, sampleCount, error, calibrationtemp, compensated, resetNeeded);
    }
    
    
    
    public ProbeCompensationData calcProbeCompensationParameters(double[] m11, 
			double[] m12, 
			double[] m13, 
			double[] q1, 
			double[] q2, 
			double[] q3
			) throws TrackerException {
    	
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	if (m11.length==0 || m12.length==0 || m13.length==0 || q1.length==0 || q2.length==0 || q3.length==0 ) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length ||
    		m11.length!=q1.length ||
    		m11.length!=q2.length ||
    		m11.length!=q3.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	
    	sendProbeCompensationData(m11, m12, m13, q1, q2, q3);  // input values into file
    	
    	Object[] result = readProbeCompensationResult();
    	
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double x = ((Double)result[2]).doubleValue();
    	double y = ((Double)result[3]).doubleValue();
    	double z = ((Double)result[4]).doubleValue();
    	double xRms = ((Double)result[5]).doubleValue();
    	double yRms = ((Double)result[6]).doubleValue();
    	double zRms = ((Double)result[7]).doubleValue();
    	
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
    	long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	return new ProbeCompensationData(x, y, z, xRms, yRms, zRms, temp, time, numSamples);
    }
    
    
    private void sendISOProbeCalibrationData(double[] m11, double[] m12, double[] m13) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }
    
    private void sendProbeCalibrationData(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]).append(",");
			sb.append(q1[i]).append(",");
			sb.append(q2[i]).append(",");
			sb.append(q3[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }
    
    private Object[] readISOProbeCalibrationResult() throws TrackerException {
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\iso_calibration.dat");
    	if (data==null || data.length()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
    	
    	// will be in form: #samples, error, s
    	
		try {
			if (data!=null) {
				StringTokenizer st = new StringTokenizer(data, ",");
				int num = Integer.parseInt(st.nextToken().trim());
				int error = Integer.parseInt(st.nextToken().trim());
				double s = Double.parseDouble(st.nextToken().trim());
		    
			    result = new Object[] {new Integer(num), new Integer(error), new Double(s)};
			}

		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}

		return result;
     }
    
    private Object[] readProbeCalibrationResult() throws TrackerException {
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\tip_calibration.dat");
    	if (data==null || data.length ()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
    	
    	// will be in form: #samples, error, x, y, z
    	
		try {
			if (data!=null) {
				StringTokenizer st = new StringTokenizer(data, ",");
				int num = Integer.parseInt(st.nextToken().trim());
				int error = Integer.parseInt(st.nextToken().trim());
				double x = Double.parseDouble(st.nextToken().trim());
				double y = Double.parseDouble(st.nextToken().trim());
				double z = Double.parseDouble(st.nextToken().trim());
		    
			    result = new Object[] {new Integer(num), new Integer(error), new Double(x), new Double(y), new Double(z)};
			}

		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}

		return result;
     }


	public ProbeCalibrationData calibrateProbeTip(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
        
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	if (m11.length==0 || m12.length==0 || m13.length==0 || q1.length==0 || q2.length==0 || q3.length==0) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length ||
    		m11.length!=q1.length ||
    		m11.length!=q2.length ||
    		m11.length!=q3.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	sendProbeCalibrationData(m11, m12, m13, q1, q2, q3);
    	
    	Object[] result = readProbeCalibrationResult();
    			
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double x = ((Double)result[2]).doubleValue();
    	double y = ((Double)result[3]).doubleValue();
    	double z = ((Double)result[4]).doubleValue();
    	
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	return new ProbeCalibrationData(x, y, z, temp, time, numSamples);
    	
    }

	public ProbeCalibrationData calibrateISOProbeTip(double[] m11, double[] m12, double[] m13) throws TrackerException {
        
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	if (m11.length==0 || m12.length==0 || m13.length==0) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	sendISOProbeCalibrationData(m11, m12, m13);
    	
    	Object[] result = readISOProbeCalibrationResult();
    			
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double r = ((Double)result[2]).doubleValue();
    	
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	return new ProbeCalibrationData(r, -1.0, -1.0, temp, time, numSamples);
    	
    }

    public void updateProbeCompensationParameters(Probe probe, double x, double y, double z) throws TrackerException {

    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.

		boolean compensated = true;
		
		parser.updateProbeCalibration(probe.getName(), probe.getAdapterName(), x, y, z, temp, time, compensated);

    	//update probe being edited
		probe.setX(x);
		probe.setY(y);
		probe.setZ(z);
		probe.setTemp(temp);
		probe.setDateOfCalibration(time);
		probe.setCompensated(compensated);

		return;
	    }
	    
    public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData compData) throws TrackerException {
    	
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
		parser.updateProbeCalibration(probe.getName(), probe.getAdapterName(), compData.x(), compData.y(), compData.z(), compData.temperature(), compData.time(), true);
	
		//update probe being edited
		probe.setX(compData.x());
		probe.setY(compData.y());
		probe.setZ(compData.z());
		probe.setTemp(compData.temperature());
		probe.setDateOfCalibration(compData.time());
		probe.setCompensated(true);

		return;
		
	}

    private void sendProbeCompensationData_Old(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
	TrackerException savedErr = null;
	try {
	    int code = ftpClient.sendStart("\\data\\raw_tip_samples.dat");
	    if (code != 150)
		throw exceptionFromResponse(ftpClient, code);
	} catch (FtpException e) {
	    throw convertFtpExc(e);
	}
	String lineOut = null;
	try {
	    for (int ix = 0; ix < m11.length; ix++) {
		lineOut = new StringBuilder().append(m11[ix]).append(",").
		    append(m12[ix]).append(",").
		    append(m13[ix]).append(",").
		    append(q1[ix]).append(",").
		    append(q2[ix]).append(",").
		    append(q3[ix]).toString();
		ftpClient.sendLine(lineOut);
	    }
	} catch (FtpException e) {
	    savedErr = convertFtpExc(e);
	} finally {
	    try {
		int code = ftpClient.sendEnd(10000);
		if (code != 226 && savedErr == null)
		    savedErr = exceptionFromResponse(ftpClient, code);
	    } catch (FtpException e) {
		if (savedErr == null)
							savedErr = convertFtpExc(e);
					}
		    
				}
				// If anything went wrong, throw an exception.
			if (savedErr != null)
	    			throw savedErr;
	}
	

	
	private Object[] readProbeCompensationResult_old() throws TrackerException
	{
			TrackerException savedErr = null;
			
			try {
				int code  = ftpClient.receiveStart("\\data\\tip_compensation.dat");
				if (code != 150)
					throw exceptionFromResponse(ftpClient, code);
			} catch (FtpException e) {
		    		throw convertFtpExc(e);
			}

			Object[] results = null;
		
			try {
				String data;
				while ((data = ftpClient.receiveLine()) != null )
				{
			    int num;
			    int error;
			    double x;
			    double y;
			    double z;
			    
			    try {
				if (data!=null) {
				    StringTokenizer st = new StringTokenizer(data, ",");
				    num = Integer.parseInt(st.nextToken().trim());
				    error = Integer.parseInt(st.nextToken().trim());
				    x = Double.parseDouble(st.nextToken().trim());
				    y = Double.parseDouble(st.nextToken().trim());
				    z = Double.parseDouble(st.nextToken().trim());
				    
				    results = new Object[] {new Double(x), new Double(y), new Double(z), new Integer(num), new Integer(error)};
				}
				
			    } catch (NumberFormatException e) { }
					
				} // while (...)
		    
			} catch (FtpNoResponseException e) {
		        } catch (FtpException e) {
		    		savedErr = convertFtpExc(e);
			} finally {
				try {
					int code = ftpClient.receiveEnd();
					if (226 != code)
						savedErr = exceptionFromResponse(ftpClient, code);
	
				} catch (FtpException e) {
					if (savedErr == null)
						savedErr = convertFtpExc(e);
				}
			}
			// If anything went wrong, throw an exception.
			if (savedErr != null) {
				throw savedErr;
			}

		return results;
     }

    private void sendProbeCompensationData(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]).append(",");
			sb.append(q1[i]).append(",");
			sb.append(q2[i]).append(",");
			sb.append(q3[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }

	private Object[] readProbeCompensationResult() throws TrackerException
	{
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\tip_compensation.dat");
    	if (data==null || data.length ()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
			try {
				if (data!=null) {
					// will be in form: #samples, error, x, y, z, xrms, yrms, zrms
				    
				    StringTokenizer st = new StringTokenizer(data, ",");
				    int num = Integer.parseInt(st.nextToken().trim());
				    int error = Integer.parseInt(st.nextToken().trim());
				    double x = Double.parseDouble(st.nextToken().trim());
				    double y = Double.parseDouble(st.nextToken().trim());
				    double z = Double.parseDouble(st.nextToken().trim());
				    double xr = Double.parseDouble(st.nextToken().trim());
				    double yr = Double.parseDouble(st.nextToken().trim());
				    double zr = Double.parseDouble(st.nextToken().trim());
				    
				    result = new Object[] {new Integer(num), new Integer(error), new Double(x), new Double(y), new Double(z), new Double(xr), new Double(yr), new Double(zr)};
				}
			} catch (NumberFormatException ex) {
				throw new TrackerException("Failed to obtain calibration results in the right format");
			}

		return result;
     }

    static void writeFileContents(Ftp ftpClient, String fileName, ArrayList<String> data) throws TrackerException {
    	TrackerException savedErr = null;
    	try {
    	    int code = ftpClient.sendStart(fileName);
    	    if (code != 150)
    		throw exceptionFromResponse(ftpClient, code);
    	} catch (FtpException e) {
    	    throw convertFtpExc(e);
    	}
    	String lineOut = null;
    	try {
    	    for (int ix = 0; ix < data.size(); ix++) {
    		lineOut = data.get(ix);
    		ftpClient.sendLine(lineOut);
    	    }
    	} catch (FtpException e) {
    	    savedErr = convertFtpExc(e);
    	} finally {
    	    try {
    		int code = ftpClient.sendEnd(10000);
    		if (code != 226 && savedErr == null)
    		    savedErr = exceptionFromResponse(ftpClient, code);
    	    } catch (FtpException e) {
    		if (savedErr == null)
    		    savedErr = convertFtpExc(e);
    	    }
    	}
    	// If anything went wrong, throw an exception.
    	if (savedErr != null) {
    		throw savedErr;
    	}
    }
	public static class TypeOfTarget {
		public static final int SMR_3_2 = 0;
		public static final int MIRROR  = 1;
		public static final int SMR_1_2 = 2;
		public static final int SMR_7_8 = 3;
		public static final int SMR_USER = 4;
		public static final int SMR_3_2_WINDOWED = 5;
		public static final int SMR_7_8_WINDOWED = 6;
	}

	public static class InputSelect {
		public static final int NO_SELECTION = 0;
		public static final int HARDWARE_INPUT = 1;
		public static final int MANUAL_INPUT = 2;
	}

	public static class TrackingMode {
		public static final int ON = 0;
		public static final int OFF = 1;
	}


	public static class TrackerOrientation {
		public static final int Z_UP = 0;
		public static final int Z_DOWN = 1;
		public static final int Y_UP = 2;
		public static final int Y_DOWN = 3;
		public static final int X_DOWN = 4;
		public static final int X_UP = 5;
	}

	public static class PowerButtonState {
		public static final int ON = 2;
		public static final int OFF = 1;
	}


	public static class ControlState {
		public static final int OFF = 0;
		public static final int ON_UNLOCKED = 1;
		public static final int ON_LOCKED = 2;
		public static final int MANUAL = 3;
		public static final int ERROR = 4;
	}

	public static class MotorState {
		public static final int OFF = 0;
		public static final int ON = 1;
		public static final int FULL_MANUAL_CONTROL = 2;
		public static final int TORQUE_MANUAL_CONTROL = 3;
		public static final int FAILED = 4;
		public static final int NEVER_INITIALIZED = 5;
		public static final int FULL_MANUAL_FAILED = 6;
		public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
		public static final int INITIALIZING = 8;
	}

	public static class PayloadThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class AzPostThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class ApplicationExitCode {
		public static final int CLOSED = 0;
		public static final int CANCELLED = 1;
		public static final int RUNNING = 2;
		public static final int NEVER_RUN = 3;
		public static final int UNSUPPORTED = 4;
	}

	public static class AutoGainAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE  = 1;
	}

	public static class ADMAutoAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE  = 1;
	}

	public static class ADMState {
		public static final int FINE = 0;
		public static final int COARSE = 1;
		public static final int FORCED_FINE = 2;
		public static final int FORCED_COARSE = 3;
		public static final int ERROR = 4;
	}

	public static class EncoderImproveState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class FBSightMode {
		public static final int FRONTSIGHT = 0;
		public static final int BACKSIGHT = 1;
	}

	public static class PointBeamState {
		public static final int OFF = 0;
		public static final int ON = 2;
		public static final int ERROR = 4;
	}

	public static class AlarmSelect {
		public static final int NONE = 0;
		public static final int DEVIATION = 1;
		public static final int HIGH = 2;
		public static final int LOW = 3;
	}

	public static class AlarmOutput {
		public static final int OFF = 0;
		public static final int ON  = 1;
	}

	public static class FollowMeMode {
		public static final int ON  = 1;
		public static final int OFF = 0;
	}

	public static class GestureRecognitionMode {
		public static final int ON  = 1;
		public static final int OFF = 0;
	}

	public static class ProbePairingState {
		public static final int ON = 1;
		public static final int OFF = 0;
	}

	public static class TRACKER_TYPE {
		public static final int VANTAGES = 2;
	}

	public static class TrackerCapabilities {
		public static final int WIRELESS    = 0x01;
		public static final int VIDEO       = 0x04;
		public static final int GESTURES    = 0x08;
		public static final int SIX_DOF     = 0x20;
	}

	public static class TargetState {
		public static final int NO_TARGET       = 0;
		public static final int MARGINAL_TARGET = 1;
		public static final int TARGET_PRESENT  = 2;
	}

	public static class SMART_WARMUP_STATE {
		public static final int DEFAULT     	= 0;
		public static final int IN_PROGRESS 	= 1;
		public static final int DONE        	= 2;
		public static final int TERMINATE   	= 3;
		public static final int ERROR       	= 4;
	}

	public static class InternalTemperatureStability {
		public static final int NOT_STABLE               = 0;
		public static final int STABLE                   = 1;
		public static final int CANNOT_DETERMINE_STABILITY = 2;
	}

	public static class TempSensorType {
		public static final int NONE     = 0;
		public static final int AIR      = 1;
		public static final int MATERIAL = 2;
	}

	public static class OnTrackerTargetThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class DistanceMeasureMode {
		public static final int USER_SPECIFIED = 0;
		public static final int IFM_ONLY       = 1;
		public static final int IFM_SET_BY_ADM = 2;
		public static final int ADM_ONLY       = 3;
	}

	public static class ADM_ALIGNMENT {
		public static final int PEAK           = 0;
		public static final int COLINEAR         = 1;
	}

	public static class BatteryStateInformation {
		public static final int OVER_CHARGED_ALARM        = 0x8000;
		public static final int TERMINATE_CHARGE_ALARM    = 0x4000;
		public static final int OVER_TEMP_ALARM           = 0x1000;
		public static final int TERMINATE_DISCHARGE_ALARM = 0x0800;
		public static final int REMAINING_CAPACITY_ALARM  = 0x0200;
		public static final int REMAINING_TIME_ALARM      = 0x0100;
		public static final int INITIALIZED               = 0x0080;
		public static final int DISCHARGING               = 0x0040;
		public static final int FULLY_CHARGED             = 0x0020;
		public static final int FULLY_DISCHARGED          = 0x0010;
	}

	public static class ADMVelocityCompState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class SmartWarmUpState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class SixDofProbeAdapterState {
		public static final int CONNECTED      = 1;
		public static final int NOT_CONNECTED  = 0;
	}

	public static class SmartProbeState {
		public static final int CONNECTED      = 1;
		public static final int NOT_CONNECTED  = 0;
	}

	public static class ApplicationResultCode {
		public static final int PASS               = 0;   /* Used by either application to indicate a pass */
		public static final int FAIL               = 1;   /* Used by either application to indicate a fail */
		public static final int RECOMMANDATION     = 2;   /* Used by either application to indicate recommendation */
	}

	// Status bits values returned in a data value's status
	public static class StatusBits {
		public static final int DATA_ERROR   = 0x0001; // A data item could not be calculated of fundamental error
		public static final int DATA_INACCURATE   = 0x0002; // A data item is inaccurate
		public static final int DATA_HARDWARE_ERROR   = 0x0004; // A data item's value is invalid because of hardware
		public static final int DATA_HARDWARE_INACCURATE   = 0x0008; // A data item is inaccurate because of hardware
		public static final int DATA_NOT_COMPENSATED   = 0x0010; // A data item is not compensated
		public static final int DATA_NOT_INITIALIZED   = 0x0020; // A data item is not initialized
		public static final int DATA_MANUAL   = 0x0040; // A data item is manual
		public static final int DATA_DISABLED   = 0x0080; // A data item is disabled
		public static final int DATA_DEFAULT   = 0x0100; // A data item is at its default
		public static final int DATA_SUPPORTING_DATA_INACCURATE   = 0x0200; // Supporting data item(s) which are not valid.
		public static final int DATA_SUPPORTING_DATA_ERROR   = 0x0400; // Supporting data item(s) which are in the error state.
		public static final int DATA_SIXDOF_NOT_CONNECTED   = 0x0800; // SixDOF is not connected
		public static final int DATA_SIXDOF_ERROR   = 0x8000; // SixDOF problem
	}

	private class AppRec {
		public String appName;
		public TrackerApp app;
		public String fullQualifiedName;
		public Object[] jarFileName;
		public boolean readFromLocal = false;
		public int appExitCode = ApplicationExitCode.NEVER_RUN;
		public ApplicationResults appResults;
		public int appPercentComplete = -1;

		public AppRec(String aname, String qualName, Object[] jarName, boolean localStorage) {
			appName = aname;
			fullQualifiedName = qualName;
			jarFileName = jarName;
			readFromLocal = localStorage;
			app = null;
			appResults = new ApplicationResults("Unknown result", 0L);
		}


		public void set(TrackerApp appInstance){
			app = appInstance;
			appExitCode = ApplicationExitCode.RUNNING;
			appPercentComplete = 1; // 1 will indicate that application has started running
		}
		public void clear(){
			// get results from application before clearing it
			try {
				if(app != null) {
					appExitCode = app.applicationExitCode();
					appResults = app.applicationResults();
					appPercentComplete = app.applicationPercentComplete();
				}
			} catch (TrackerException e) {
			}
			app = null;
		}
		public boolean isSet() {
			return (app != null);
		}

		void setAppName(String name) {
			appName = name;
		}
	}

	static String readFileContents(Ftp ftpClient, String fileName ) throws TrackerException {
		String received = "";
		TrackerException exc = null;

		try {
			int r = ftpClient.receiveStart(fileName);

			if( 150 != r ) {
				throw exceptionFromResponse(ftpClient, r);
			}
		} catch( FtpException e ) {
			throw convertFtpExc(e);
		}
		
		try {
			while (true) {
				try {
					String line = ftpClient.receiveLine();
					if (line == null) break;
					received += line;
				} catch (FtpNoResponseException e) {
					// no more data
					break;
				}
			}
		} catch (FtpException e) {
			exc = convertFtpExc(e);
		} finally {
			try {
				int r = ftpClient.receiveEnd();

				if( 226 != r ) {
					exc = exceptionFromResponse(ftpClient, r);
				}
			} catch( FtpException e ) {
				if( exc == null ) exc = convertFtpExc(e);
			}
		}
		
		if( exc != null ) {
			throw exc;
		}

		return received;
	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")});
		return ((Long) values[0]).intValue() == 1;
	}

	@Override
	public void changeSixDofEnableState(boolean enable) throws TrackerException {
		checkIfSixDofCapable();
		writeOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")},
				new Object[]{new Long(enable ? 1 : 0)});
		trackerCommand("savecfg", 15000);
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {
		checkIfSixDofCapable();
		checkIfProbeAdapterConnected();
		Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.battery.percent_remaining.value"),
				new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status")});
		if (((Integer) values[1]).intValue() != 0) {
			throw new InternalDeviceFailureException("Probe Battery error");
		}
		return ((Long) values[0]).intValue();
	}

	// resets the change tag to 0 first so that writing the new value is seen as a change
	private void generateProbeChangeEvent(long value) throws TrackerException {
		if (genProbeChangeTagSupported) {
			writeOneTimeData(new DataTag[]{new DataTagUnsigned32(genProbeChangeEventTagName)},
					new Object[]{new Long(0L)});
			writeOneTimeData(new DataTag[]{new DataTagUnsigned32(genProbeChangeEventTagName)},
					new Object[]{new Long(value)});
		}
	}

	// prefix plus the serial number left-padded with zeros to 7 digits
	private String getProbeSerialNum(String serial) {
		String zeros = "";
		int padCount = 7 - serial.length();
		for (int i = 0; i < padCount; i++) {
			zeros = zeros + "0";
		}
		return probeAdapterNamePrefix + zeros + serial;
	}

	@Override
	public void removeAllProbes() throws TrackerException {
		if (!factoryPrivilege()) {
			throw new PermissionException("Internal API only");
		}
		checkIfSixDofCapable();
		parser.removeAllProbes();
	}

	@Override
	public void removeAllFactoryProbes() throws TrackerException {
		if (!factoryPrivilege()) {
			throw new PermissionException("Internal API only");
		}
		checkIfSixDofCapable();
		parser.removeAllFactoryProbes();
	}

	private class JarClassLoader extends SecureClassLoader {

		private String[] jarNamesToUse = null;
		private String ipAddress = null;

		public JarClassLoader() {
		}

		// Local jars are opened from fileDirectory, others are first copied from the tracker to the temp directory
		private void downLoadJarFiles(AppRec appRecord, boolean localjars) throws ClassNotFoundException, TrackerException, FtpException {     
			String[] tmpJarNames = null;
			if(localjars){
				tmpJarNames = (String[]) appRecord.jarFileName[1];

			}
			else{
				tmpJarNames = (String[]) appRecord.jarFileName[0];
				setIpAddress();
			}

			if (tmpJarNames == null) {
				System.err.println("tmpjarnames == null");
				throw new ClassNotFoundException("Application cannot be found in either local jars or in Tracker firmware"); 
			}
			int lenFile = tmpJarNames.length;
			ArrayList tmpJarFiles = new ArrayList(10); 
			ArrayList tmpJarNamesToUse = new ArrayList(10);
			for(int jarnames_no = 0;jarnames_no<lenFile; jarnames_no++){
				if(jarCache.get(tmpJarNames[jarnames_no])!=null){
					continue;
				}

				try{
					URL jarURL;
					if (localjars) {
						jarURL = new URL("jar:" + new File(fileDirectory + tmpJarNames[jarnames_no]).toURI() + "!/");
					}
					else {
						String foutName = System.getProperty("java.io.tmpdir") + File.separator + generateJarName();
						readFile(foutName, tmpJarNames[jarnames_no]);
						jarURL = new URL("jar","",-1, new File(foutName).toURI() + "!/");
						tmpDownloadedJarsPath.add(foutName);
					}

					JarURLConnection conn = (JarURLConnection)jarURL.openConnection();
					conn.setUseCaches(false);
					conn.connect();
					JarFile jf = conn.getJarFile();

					tmpJarNamesToUse.add(tmpJarNames[jarnames_no]);
					tmpJarFiles.add(jf);

				}
				catch(Exception e){

					System.err.println("jar downloading error for jar name : "+tmpJarNames[jarnames_no]+
							" exception = "+e.toString()+" msg = "+e.getMessage());

					throw new ClassNotFoundException("Error with JAR file downloading: " + tmpJarNames[jarnames_no]); 

				}
			}
			jarNamesToUse = tmpJarNames;
			for(int jarcounter = 0;jarcounter<tmpJarNamesToUse.size();jarcounter++){
				jarCache.put(tmpJarNamesToUse.get(jarcounter),tmpJarFiles.get(jarcounter));
			}

			Iterator jarit=jarCache.values().iterator();
		}

		public void setAppName(String appName) throws ClassNotFoundException, TrackerException, FtpException{
			AppRec appRecord = findAppInfo(appName);
			if(appRecord == null) {
				throw new ClassNotFoundException(appName);
			}
			boolean localjars = appRecord.readFromLocal;
			try{
				downLoadJarFiles(appRecord,localjars);
			}
			catch(ClassNotFoundException ne){
				// try the other source
				downLoadJarFiles(appRecord,!localjars);
			}

		}

		@Override
		public URL getResource(String resourceName) {
			try {

				boolean isUtility = false;
				if (resourceName.startsWith("smx/tracker/appskeystone/utility")) isUtility = true;

				String[] tmpJarNames = jarNamesToUse;

				int array_len = tmpJarNames.length;
				// first jar that is a utility jar for utility resources, a non-utility jar otherwise
				int n;
				for (n = 0; n < array_len; n++){
					if (isUtility){
						if (tmpJarNames[n].indexOf("utility") != -1){
							break;
						}
					}
					else if (tmpJarNames[n].indexOf("utility") == -1){
						break;
					}
				}

				JarFile jFile = (JarFile) jarCache.get(tmpJarNames[n]);
				if(jFile != null) {
					return new URL("jar:file:/" + jFile.getName() + "!/" + resourceName); 
				}
				return null;

			}
			catch (Exception e){
				System.err.println("ex = " + e.getMessage() + "\ntostr = " + e.toString());
				return null;
			}
		}

		@Override
		public InputStream getResourceAsStream(String name){
			try {

				InputStream mResource=null;

				Iterator jarit=jarCache.values().iterator();

				while(jarit.hasNext())
				{
					JarFile jFileTmp=(JarFile)jarit.next();
					InputStream resourceStream = jFileTmp.getInputStream(new ZipEntry(name));

					if( resourceStream != null ) {
						mResource =resourceStream ;
						break;
					}


				}						
				if(mResource!=null)
					return mResource;

				return null;
			} catch (IOException e) {
				System.err.println("ex = " + e.getMessage() +
						"\nnew getResource failed bcoz of Exception : " + e.toString());
				return null;

			}
		}

		@Override
		public Class findClass(String classname) throws ClassNotFoundException{
			try {

				byte[] classBytes;

				String entryName = classname.replace('.','/') + ".class";
				InputStream is  = null;
				Iterator jarit=jarCache.values().iterator();

				while(jarit.hasNext())
				{
					JarFile jFileTmp=(JarFile)jarit.next();
					is = jFileTmp.getInputStream(new ZipEntry(entryName));
					if (is != null) break;
				}
				if (is == null) throw new ClassNotFoundException
				("No Class found by name : " + classname); 
				classBytes = loadClassData(is);

				Class cl = defineClass(classname,classBytes,0,classBytes.length);
				if (cl==null)
				{
					throw new ClassNotFoundException
					("Error defining class : " + classname); 

				}
				return cl;
			}
			catch (Exception e){
				throw new ClassNotFoundException
				("Error with JAR file accessing/reading: " + classname);
			}
		}

		private byte[] loadClassData(InputStream is) throws IOException {
			int size = is.available();
			byte[] buff = new byte[size];
			int i = is.read(buff, 0, size);
			while (i < size){
				i += is.read(buff, i, size - i);
			}
			is.close();
			return buff;                       
		}

		private void setIpAddress() throws FtpException{

			if (ipAddress != null) return;

			byte[] a= ftpClient.getRemoteIPAddress().getAddress();
			int[] b = new int[4];

			for (int i = 0;i<4;i++)
			{
				b[i] = a[i];
				if (b[i] < 0) b[i] += 256;
			}

			ipAddress = "" + b[0] + "." + b[1] + "." + b[2] + "." + b[3];
		}

		private String generateJarName() {
			int index;
			String randomString= "jar_cachefv";  
			for (int i = 0; i<20;i++){
				index = generator.nextInt(9)+1;
				randomString = randomString + index;
			}
			randomString = randomString + ".tmp";
			return randomString;
		}			
	}
}
