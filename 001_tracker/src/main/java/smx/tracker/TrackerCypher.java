package smx.tracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerCypher implements TrackerInterface
{
//ftpClient is the object we'll use to send ftp commands to the tracker
	private Ftp ftpClient = null;

	private LinkedList maintainApp = null;
	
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
	private boolean cmdInProgress = false;

	//Datagram-related variables
	private DatagramSocket dgSocket = null;
	private DatagramSocket bkndDgSocket = null;
	private DatagramSocket asyncSocket = null;
	private DatagramSocket factoryBkndDgSocket = null;

	//DatagramPackets used with the datagram sockets
	private DatagramPacket packet = null;
	private DatagramPacket bkndPacket = null;
	private DatagramPacket asyncPacket = null;
	private DatagramPacket factoryBkndPacket = null;
	
	//Value used in DatagramSocket.setSoTimeout() method to indicate how long
	//to block waiting for a datagram to arrive
	private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
	//Define buf to store received datagrams 
	private byte[] buf = null;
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
	private static final int UNSIGNED16 = 0x0002;
	private static final int UNSIGNED32 = 0x0003;
	private static final int DOUBLE = 0x0004;
	
	//Magic values for accessLevel
	private static final int ACCESS_STANDARD = 0;
	private static final int ACCESS_ADMIN = 1;
	private static final int ACCESS_FACTORY = 2;
	
	//Various magic values for JAR downloading
	private static final int JAR_FROM_TRACKER = 0;
	private static final int JAR_FROM_LOCAL = 1;

	//Define the tags used to retrieve the point measurements values
	private DataTag[] pointMeasurementTags = new DataTag[6];
	

	//Flags set while the corresponding measurements are in progress
	private boolean measureInProgress = false;
	private boolean bkndMeasureInProgress = false;
	private boolean factoryBkndMeasureInProgress = false;
	
	//Store previous filter/measure values
	private MeasureCfg oldmeasureCfg = null;
	private DataTag[] oldmeasureTags = null;
	private int[] oldmeasureTypeList=null;

	private MeasureCfg oldbkndMeasureCfg = null;
	private DataTag[] oldbkndMeasureTags = null;
	private int[] oldbkndMeasureTypeList=null;

	private MeasureCfg oldfactoryBkndMeasureCfg = null;
	private DataTag[] oldfactoryBkndMeasureTags = null;
	private int[] oldfactoryBkndMeasureTypeList=null;
 
	
	//Keep track of the MCU version once it is read from the tracker
	private long MCUVersionNumber = 0;

	private JarClassLoader jarClassLoader = null;
	/**
	 * Values must be JarFile, since closeCachedJars casts each one when closing.
	 */
	private Map jarCache = Collections.
		synchronizedMap(new HashMap(500));

	private boolean factoryConnect = false;
	
	private boolean factoryDisconnect = false;
	
	private int NUM_EXT_TEMP_SENSORS = 4;
	
	/**
	 * Holds path strings of downloaded jar files, deleted and cleared by closeCachedJars.
	 */
	ArrayList tmpDownloadedJarsPath = new ArrayList( 10);
	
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
	private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
	private static final int TRACKER_COMMAND_MIN_TIME_OUT = 15000;  // 15 seconds 
	
	//Keep track of minimum and maximum values for external temp, press, and hum
	private static final double MAX_AIR_PRESSURE_VALUE = 900.0;
	private static final double MIN_AIR_PRESSURE_VALUE = 225.0;
	
	private static final double MAX_AIR_TEMP_VALUE = 60.0;
	private static final double MIN_AIR_TEMP_VALUE = -20.0;
	
	private static final double MAX_HUMIDITY_VALUE = 100.0;
	private static final double MIN_HUMIDITY_VALUE = 0.0;

	
	
	/**
	 * e.g. 45*60 = 2700 seconds.
	 */
	private static int EXTENDED_THERMAL_TIME = 45*60; //seconds
	private static int LONG_THERMAL_TIME = 20*60; //seconds
	private static int QUICK_THERMAL_TIME = 5*60; //seconds
	private static int DONE_THERMAL_TIME = 0; //seconds
	
	//Cached result of sixDofCapable()
	boolean sixDofCapableTrk = false;
	
	private boolean initialLocalAppValueSet = false;
	
	private boolean loadingLocalApp = false;

	
	/***************************************************************
	 * CAMERA VARIABLES
	 */
	boolean generalVideoFlag = false;
	boolean videoInProgress = false;
	//recording video command parameters
	private VideoCfg oldVideoCfg = null;

	//variables for socket used to receive image data
	private Socket videoSocket;
	private ServerSocket videoServerSocket;
	
	private InputStream videoRawInput;
	//use the below DataInputStream to easily read incoming file bytes
	private DataInputStream videoInputStream;


	/*************************************************************************************
	 * Used to determine when the tracker performance parameters have been set
	 */
	private boolean performanceParametersSetForTracker=false;
		       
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

	
	PrintWriter combo_search_log_writer = null;
	int combo_writer_step =1;

	static boolean showed_once = false;
	
	private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;
	   
	final double TIGHT_TOLERANCE_2_AZ = 0.006;
	final double WIDE_TOLERANCE_2_AZ = 0.01;

    
	final double TIGHT_TOLERANCE_2 = 0.0035;
    final double WIDE_TOLERANCE_2 = 0.007;
    final int FAR_FROM_CENTER_X_PIXEL_2 = 300;
    final int FAR_FROM_CENTER_Y_PIXEL_2 = 100;
    
	
	private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;
	
// IP address of the connected tracker
private String ipAddressToUse = null;
	
	// used to enable/disable all possible printouts easily
	private boolean printOutput = false;
	
	private boolean localFactoryAccess = false;
	
	
	ProbeInfoParser parser = null;
	String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
	Probe changeProbe = null;
	boolean genProbeChangeTagSupported = false;
	
	String probeAdapterNamePrefix = "6PRB";
	

	public TrackerCypher ()
	{
		//Create and initialize the tags we'll use to
		//retrieve the point measurement values
		pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
		// Entries come in value/status pairs: azimuth at 0 and 1, zenith at 2 and 3, distance at 4
		// and 5.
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
		TrackerException currentException=null;
		// A non-null ftpClient is what marks the interface as connected (see isConnected), so it
		// must be null before a new connect.
		if (ftpClient != null) 
			throw new AlreadyConnectedException();
		
		String ip = Tracker.checkAndGetIPAddress(trackerAddress, "TrackerCypher");

		// Assigned before the connect attempt and set back to null on an FtpException, so a failed
		// connect can be retried.
		ftpClient = new Ftp();		
			try 
			{
				//blocks for connection
				ftpClient.connect(ip, trackerUserName, trackerPassword);
				ipAddressToUse = ip;		
				
				//Initialize the jar class loader
				jarClassLoader = new JarClassLoader();	
			}
			catch (FtpException fe) {
				//In the case of an FTP exception, simply reset ftpClient
				//object and rethrow
				ftpClient = null;
				throw new ConnectFailedException(fe.toString());
			}
			
			// ConnectFailedException from these steps, such as an invalid user name, is kept as
			// is; any other TrackerException is replaced by a generic ConnectFailedException.
			try
			{	
				//guard against connecting to a wrong type of tracker
				checkIfConnectingToTrackerTypeSpecified();
				
				//Get and store the accessLevel based on user name
				setAccessLevel(trackerUserName);
				setAppInfo();				
					
				// Cached before initSixDof, which reads sixDofCapableTrk to decide whether to
				// register probe events.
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
				currentException =  new ConnectFailedException("Could not obtain needed info");
			}

			
		if ( currentException != null )
		{
			// The disconnect error is swallowed so the original connect failure is what the caller
			// sees.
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

	private void initSixDof() throws TrackerException {
		if ( sixDofCapableTrk ){
			registerEvents();
			parser = new ProbeInfoParser(ftpClient);
			resetAllProbes();
		}
	}

	private void registerEvents() throws TrackerException {
		
		registerEvents( 11, "target.type");
		registerEvents( 12, "sixdof.probe_adapter.active");
		
		// A one-time read of the tag checks whether the tracker has it; only if that read succeeds
		// is the flag set and alarm 13 registered, and any failure here leaves connect unaffected.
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
		// Builds e.g. "configure_alarm 11 enable target.type change"; the 10000 ms timeout goes
		// straight to executeTrackerCommand and so is not raised to the 15 s minimum.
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
			boolean measable, 
			boolean factoryAccess, 
			Ftp ftpClient, 
			String dataRequester) throws TrackerException
	{
		int[] newList = null;
		MeasureCfg cfg=null;
		DataTag[] EPtags = null;
		int[] EPlist=null;
	
		MeasureCfg oldmeasurerer = null;
	
		DataTag[] old_measureB_tages = null;
		int[] old_MeasureList=null;
	
		if(measable)	
		{			
			if(factoryAccess)
			{	
				//factory measure cmd
				oldmeasurerer = oldfactoryBkndMeasureCfg;
				old_measureB_tages = oldfactoryBkndMeasureTags;
				old_MeasureList = oldfactoryBkndMeasureTypeList;
			}
			else
			{
				//background measure cmd
				oldmeasurerer = oldbkndMeasureCfg;
				old_measureB_tages = oldbkndMeasureTags;
				old_MeasureList = oldbkndMeasureTypeList;  
			}
		}
		else
		{
			//regular measure cmd
			oldmeasurerer = oldmeasureCfg;
			old_measureB_tages = oldmeasureTags;
			old_MeasureList = oldmeasureTypeList;		 
		}
	
		//Convert tags array to a measure list.  The measure
		//list is stored and later compared with the previous one
		newList = createTypeList(selections); 
	
		// Returns null and sends nothing only when a cached configuration exists for this slot and
		// tags, types, both triggers, filter and samples per observation all match; a slot whose
		// cached cfg is null always resends.
		if(oldmeasurerer!=null
				&& checkTags(old_measureB_tages, selections)
				&& checkTypeList(old_MeasureList, newList)
				&& oldmeasurerer.getContinueTrigger().equals(
						newMeasCfg.getContinueTrigger())
						&& newMeasCfg.getFilter().equals(oldmeasurerer.getFilter())		
						&& oldmeasurerer.getStartTrigger().equals(
								newMeasCfg.getStartTrigger())
								&& (oldmeasurerer.getSamplesPerObservation() ==
									newMeasCfg.getSamplesPerObservation()))
		{
			return null;
		}
		else
		{
			//The configuration changed, so send it to the tracker
			sendMeasureCfg(ftpClient, newMeasCfg, selections, dataRequester);
		
			EPlist = newList;
		
			cfg = new MeasureCfg(newMeasCfg.getSamplesPerObservation(),
					newMeasCfg.getFilter(), 
					newMeasCfg.getStartTrigger(),
					newMeasCfg.getContinueTrigger());
		
			// Fresh tags are built from the names, so the cache holds its own tag objects rather
			// than the caller's; an unknown tag type throws after the send but before the cache
			// update.
			EPtags = new DataTag[selections.length];
			for(int i=0; i<selections.length ; i++) 
			{
				if(selections[i] instanceof DataTagDouble)
				{
					EPtags[i] =  
						new DataTagDouble(selections[i].getName());
				}
				else if (selections[i] instanceof DataTagUnsigned16)
				{
					EPtags[i] =  
						new DataTagUnsigned16(selections[i].getName());
				}
				else if(selections[i] instanceof DataTagUnsigned32) 
				{
					EPtags[i] =  
						new DataTagUnsigned32(selections[i].getName());
				}
				else if(selections[i] instanceof DataTagUnsigned8) 
				{
					EPtags[i] =  
						new DataTagUnsigned8(selections[i].getName());	
				}
				else
				{
					throw new TrackerException("Unknown DataTag type passed");
				}
			}
		
			if(measable)	
			{			
				if(factoryAccess)
				{	
					//factory measure cmd
				oldfactoryBkndMeasureCfg = cfg; 
				oldfactoryBkndMeasureTags = EPtags;
				oldfactoryBkndMeasureTypeList = EPlist;			
				}
				else
				{
					//background measure cmd
				oldbkndMeasureCfg = cfg; 
				oldbkndMeasureTags = EPtags;
				oldbkndMeasureTypeList = EPlist;  
				}
			}
			else
			{
				//regular measure cmd
			oldmeasureCfg = cfg; 
			oldmeasureTags = EPtags;
			oldmeasureTypeList = EPlist;		 
			
			}
			
			//Changes made to configuration; return new Measure List
			return newList;
		}	
	}


	private void setAccessLevel(String name) throws TrackerException
	{
		// Names match ignoring case; both "factory" and "supervis" give factory access, and any
		// other name throws ConnectFailedException, which connect passes on unchanged.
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


	public int sampleRate() throws TrackerException {
		// A fixed constant; the tracker is not queried.
		return TRACKER_SAMPLES_PER_SECOND;
	}
		
	private void closeCachedJars() {
		Iterator iterator = jarCache.values().iterator();
		while (iterator.hasNext()) {
			JarFile jarFile = (JarFile) iterator.next();
			// A jar that fails to close is printed and skipped so the rest still close; delete
			// results are ignored.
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
			// Cleared first so isConnected reports false from here on.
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
			// The cached type lists are not cleared, but with the cached cfgs null the next
			// measure configuration is resent anyway.
			oldbkndMeasureCfg = null;
			oldbkndMeasureTags = null;
			oldfactoryBkndMeasureCfg = null;
			oldfactoryBkndMeasureTags = null;
			parser = null;
			
			// Jars are closed and their temporary files deleted before the loader reference is
			// dropped.
			closeCachedJars();
	 		jarClassLoader = null;
	}

	/**
	 * Disconnects from the tracker and resets the interface state.
	 *
	 * @throws TrackerException
	**/
	
	public void disconnect() throws TrackerException {


		// Disconnecting when not connected does nothing.
		if (!isConnected()) {
			return;
		}
		
	
		// clearAppInfo runs while the FTP connection is still open.
		try {
			clearAppInfo();
			ftpClient.disconnect();
			cleanupInterface();			
		} 
		
		catch (FtpIOException fi)
		{
			cleanupInterface();
		}
		catch (FtpNoResponseException fnre)
		{
			cleanupInterface();		
		}
		
		catch (FtpException ex) {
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
		
		return measureInProgress;
	}

	//executes the string command via the FTP interface
	public void trackerCommand(String cmd, int timeout)
			throws TrackerException
	{
	// Short timeouts are raised to the minimum, e.g. 5000 becomes 15000 ms; longer ones pass
	// unchanged.
	if( timeout < TRACKER_COMMAND_MIN_TIME_OUT)
		timeout = TRACKER_COMMAND_MIN_TIME_OUT;
	executeTrackerCommand(cmd, timeout);
	}


	/**
	 * The ready check and setting cmdInProgress share one synchronized block so no second command
	 * can pass the check in between; the FTP command itself runs outside the lock, so other
	 * synchronized methods are not held up for the whole timeout, e.g. the three minutes of
	 * "init".
	 */
	private void executeTrackerCommand( String cmd, int timeout)
			throws TrackerException
	{
		int code = 0;
		try
		{
			synchronized(this)
			{
				readyForCommand();
				cmdInProgress = true;
			}
			code = ftpClient.command(cmd, timeout);
			// Only reply code 200 counts as success; any other code becomes an exception built
			// from the FTP response.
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
			// Runs on every exit, including a failed command or a failed ready check, so
			// cmdInProgress never stays true after this method returns.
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
		initialize(true);
	}

	/**
	 * Sends a command to the tracker to initialize.
	 */
	public void initialize(boolean usesZenith) throws TrackerException {
		if (!readyToInitialize(usesZenith)) {
			throw new TrackerException("Tracker is not ready.");
		}
		//Check whether the encoders have a Line Jump
		boolean lineJumpFlag = shouldRunLineJumpCorrection();
		
		String cmd = "init";
		// 180000 ms is above the 15 s minimum, so it is used as given.
		trackerCommand(cmd, 180000);   //3 minutes
		if(lineJumpFlag)
			customInitialize();
	}
	
	private void customInitialize() throws TrackerException
	{
		try
		{
			// Errors from the correction are printed and swallowed; success is judged only by
			// customInitialized().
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
		DataTag[] tags = new DataTag[2];
		tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
		tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
		Object[] renderedValues = readOneTimeData(tags);

		// The casts require readOneTimeData to return Integer for Unsigned16 tags; anything else
		// throws ClassCastException.
		int status_azimuth = ((Integer)renderedValues[0]).intValue();
		int status_zenith = ((Integer)renderedValues[1]).intValue();
		
		// Both encoders must have bit 0x20 set, e.g. azimuth 0x0021 and zenith 0x0020 give true;
		// if only one has it, false.
		if ((status_azimuth & 0x20) != 0 && (status_zenith & 0x20) != 0)
		{						
			return true;
		}
		return false;
	}

}
