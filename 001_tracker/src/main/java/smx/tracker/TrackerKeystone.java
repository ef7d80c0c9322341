package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.JarURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

public class TrackerKeystone implements TrackerInterface {

	private Ftp ftpClient = null;	// FTP client used to connect to the Tracker

	// Class fields for storing the Apps.txt info - initialized when
	// a connection is created
	private LinkedList maintainApp = null;
	private String fileDirectory = "";	// location of local Apps directory

	// Class fields for storing operations and status - initialized when a
	// connection is created or modified in other method

	// Foreground measurement
	private int[] measureTypeList = null; // used to read data out
	private boolean generalMeasureFlag = false; // true if start a general
												// measurement.
	private boolean readInProgress	= false;
	private Filter measureFilter = null; // used to read filtered data

	// Background measurement (general process measurement)
	private int[] bkndMeasureTypeList = null; // used to read data out

	private boolean bkndReadInProgress = false;

	// true if started as a general (non-point) measurement
	private boolean bkndGeneralMeasureFlag = false;

	private Filter bkndMeasureFilter = null; // used to read filtered data

	// Background Measurement for factory variations
	private int[] factoryBkndMeasureTypeList = null; // used to read data out

	private boolean factoryBkndReadInProgress = false;

	// true if started as a general (non-point) measurement
	private boolean factoryBkndGeneralMeasureFlag = false;

	private Filter factoryBkndMeasureFilter = null; // used to read filtered
													// data

	// non-Measurement commands stuff (controls, etc....)
	private boolean cmdInProgress = false;

	// Datagram sockets and packets used to receive measurement data
	private DatagramSocket dgSocket = null;

	private DatagramSocket bkndDgSocket = null;
	// used by the async messages, kept open until stopAsync()
	private DatagramSocket asyncSocket = null;
	private DatagramSocket factoryBkndDgSocket = null;
	private DatagramPacket packet = null;
	private DatagramPacket bkndPacket = null;
	private DatagramPacket asyncPacket = null;
	private DatagramPacket factoryBkndPacket = null;

	/**
	 * Timeout in milliseconds for every datagram receive. receiveDgPacket retries after each
	 * timeout, so this value only sets how often the connection state is re-checked.
	 */
	private final int DATAGRAM_SOCKET_TIMEOUT = 5000;

	private byte buf[] = null;

	private byte bkndBuf[] = null;

	private byte asyncBuf[] = null;

	private byte factoryBkndBuf[] = null;

	// used for the async readAsyncMsg() Method.
	private BufferedReader asyncInput = null;

	private boolean asyncReadInProgress = false;

	private boolean asyncReadInterrupted = false;

	private int accessLevel = ACCESS_STANDARD;

	// Class fields for storing important capabilities data
	private boolean isADMCapable = false;

	private boolean isLevelCapable = false;

	private boolean isIFMCapable = false;

	private boolean isADMOnlyCapable = false;

	private boolean isADMScanCapable = false;

	private boolean is_1_5_WindowedSMRTargetCapable = false;

	private boolean is_7_8_WindowedSMRTargetCapable = false;

	private boolean isResultReportCapable = false;

	private boolean isAdaptiveFilterCapable = false;

	// Internal data representation
	private static final int UNSIGNED8 = 1;
	private static final int UNSIGNED16 = 2;
	private static final int UNSIGNED32 = 3;
	private static final int DOUBLE = 4;

	private static final int ACCESS_STANDARD = 0;
	private static final int ACCESS_ADMIN = 1;
	private static final int ACCESS_FACTORY = 2;

	private static final int JAR_FROM_TRACKER = 0;
	private static final int JAR_FROM_LOCAL = 1;

	// This array is used in startMeasurePoint().
	private DataTag[] pointMeasurementTags = new DataTag[6];

	private boolean measureInProgress = false; // true when measurement data
												// is being output

	private boolean bkndMeasureInProgress = false; // true when bkgnd
													// measurement data is
													// being output

	private boolean factoryBkndMeasureInProgress = false; // true when a
															// factory bkgnd
															// measurement data
															// is being output

	// These variables keep track of old start measure cfg data for performance
	// enhancements.
	// Every time a measurement is started, we check to see if the cfg info
	// has changed.
	private MeasureCfg oldmeasureCfg = null;

	private DataTag oldmeasureTags[] = null;

	private int[] oldmeasureTypeList = null;

	private MeasureCfg oldbkndMeasureCfg = null; // these variables are used
													// for the BkndMeasure()
													// Cfgs

	private DataTag oldbkndMeasureTags[] = null;

	private int[] oldbkndMeasureTypeList = null;

	private MeasureCfg oldfactoryBkndMeasureCfg = null; // these variables are
														// used for the
														// FactoryBkndMeasure()
														// methods.

	private DataTag oldfactoryBkndMeasureTags[] = null;

	private int[] oldfactoryBkndMeasureTypeList = null;

	// Keep track of current firmware version (used to determine if
	// functionality is supported by current firmware version)
	private long MCUVersionNumber = 0;

	// jar-related data members
	private JarClassLoader jarClassLoader = null;

	private Map jarCache = Collections.synchronizedMap(new HashMap(500));

	private boolean factoryConnect = false; // true if clients connects using
											// factoryConnect() method

	private boolean factoryDisconnect = false; // true if clients disconnects
												// using factoryDisconnect()
												// method

	private boolean JRE16 = false; // true if JRE being used is 1.6 or later

	// temp list to store the paths of the temporarily downloaded jars.
	ArrayList tmpDownloadedJarsPath = new ArrayList(10);

	// for generating random name for tmp jars.
	Random generator = new Random();

	// maps for mapping the Diagnostic messages and Status messages to the
	// Internal Map IDs
	// Diagnostic mapping
	private static final int diagMap[];
	static {
		// Indexed by the diagnostic code from an async line; the value is the category passed to
		// Diagnostic. Index 0 is never set, so it and any code at or past 14 yield 0.
		diagMap = new int[14];
		diagMap[1] = 8;
		diagMap[2] = 8;
		diagMap[3] = 8;
		diagMap[4] = 8;
		diagMap[5] = 8;
		diagMap[6] = 1;
		diagMap[7] = 4;
		diagMap[8] = 5;
		diagMap[9] = 8;
		diagMap[10] = 8;
		diagMap[11] = 3;
		diagMap[12] = 6;
		diagMap[13] = 8;
	}

	// Change mapping
	private static final int changeMap[];
	static {
		// Indexed by the low byte of a change channel. The value selects how convertToChange
		// decodes the changed value: 1 and 2 as Boolean, 3 as DistanceMode, 4 as TargetType.
		changeMap = new int[5];
		changeMap[1] = 2;
		changeMap[2] = 1;
		changeMap[3] = 4;
		changeMap[4] = 3;
	}

	// Status map
	private static final int statusMap[];
	static {
		// Indexed by the low byte of a status channel. Indexes 0 and 20 are never set and yield
		// category 0, as does any channel at or past 24.
		statusMap = new int[24];
		statusMap[1] = 1;
		statusMap[2] = 2;
		statusMap[3] = 21;
		statusMap[4] = 3;
		statusMap[5] = 4;
		statusMap[6] = 5;
		statusMap[7] = 6;
		statusMap[8] = 7;
		statusMap[9] = 8;
		statusMap[10] = 9;
		statusMap[11] = 10;
		statusMap[12] = 11;
		statusMap[13] = 12;
		statusMap[14] = 14;
		statusMap[15] = 18;
		statusMap[16] = 16;
		statusMap[17] = 17;
		statusMap[18] = 19;
		statusMap[19] = 20;
		statusMap[21] = 22;
		statusMap[22] = 23;
		statusMap[23] = 24;
	}

	// Limits for manually set weather values
	private static final double MAX_AIR_PRESSURE_VALUE = 900.0;
	/**
	 * Inclusive bounds for manual weather values. Humidity is given in percent and sent as a
	 * fraction, so 45 becomes 0.45.
	 */
	private static final double MIN_AIR_PRESSURE_VALUE = 225.0;
	private static final double MAX_AIR_TEMP_VALUE = 60.0;
	private static final double MIN_AIR_TEMP_VALUE = -20.0;
	private static final double MAX_HUMIDITY_VALUE = 100.0;
	private static final double MIN_HUMIDITY_VALUE = 0.0;

	private static final int SAVE_CFG_SLEEP_TIME = 10000;

	// tracks whether applications are loaded from local jars or from the
	// Tracker
	private boolean initialLocalAppValueSet = false;
	private boolean loadingLocalApp = false;

	// MPE specification values read from the Tracker
	private boolean performanceParametersSetForTracker = false;
	private double admMPEOffset = 0.0;
	private double admMPEScale = 0.0;
	private double transverseMPEOffset = 0.0;
	private double transverseMPEScale = 0.0;

	/**
	 * Constructor. Class initialization.
	 */
	public TrackerKeystone() {

		// Fixed layout of the point measurement: each value is followed by its status.
		// localReadPointData depends on this order, and localStartBkndMeasurePoint builds the same
		// six tags.
		pointMeasurementTags[0] = new DataTagDouble(
				"target.corrected.azimuth.value");
		pointMeasurementTags[1] = new DataTagUnsigned16(
				"target.corrected.azimuth.status");

		pointMeasurementTags[2] = new DataTagDouble(
				"target.corrected.zenith.value");
		pointMeasurementTags[3] = new DataTagUnsigned16(
				"target.corrected.zenith.status");

		pointMeasurementTags[4] = new DataTagDouble(
				"target.corrected.distance.value");
		pointMeasurementTags[5] = new DataTagUnsigned16(
				"target.corrected.distance.status");

	}

	// checks the major and minor numbers to see which JRE version
	// being used; returns true for JRE 1.6 or later
	private boolean isUsingJRE16() {

		boolean result = false;

		// The version string is split on non-digits. For example, "1.8.0_202" gives major 1, minor
		// 8 (true), "11.0.2" gives major 11 (true), and "1.5.0" gives false.
		String[] version = System.getProperty("java.version").split("[^0-9]+");

		int major = Integer.parseInt(version[0]);
		int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;

		// getting the first major number
		if (major > 1) {
			result = true;

		} else if (major == 1) {

			// result ==true will need minor to be at least 6
			result = minor >= 6;

		}

		return result;
	}

	/**
	 * Connect to the Tracker (provide single point of entry).
	 * 
	 * @param host
	 *            IP address of the Tracker.
	 * @param user
	 *            Privilege level ("User", "Admin" or "Factory").
	 * @param password
	 *            Password for the specified access level.
	 * @exception TrackerException
	 *                Thrown in several cases:
	 *      <ul>
	 *      <li> The Interface is already connected to a Tracker device.
	 *      <li> The specified access level is not supported by this Interface
	 *      Implementation.
	 *      <li> The connection to the Tracker could not be established
	 *      <li> The needed Tracker information could not be obtained
	 *      </ul>
	 */
	public synchronized void connect(String host, String user, String password)
			throws smx.tracker.TrackerException {

		String ipAddress;
		ConnectFailedException cfe = null;
		// Check to see if already connected
		if (ftpClient != null) {
			throw new AlreadyConnectedException();
		}

		try {

			ipAddress = smx.tracker.Tracker.checkAndGetIPAddress(host,
					"TrackerKeystone");

			// Connect device
			ftpClient = new Ftp();
			ftpClient.connect(ipAddress, user, password);

			// Let's create a jarClassLoader ONLY IF connection is successful
			jarClassLoader = new JarClassLoader();
		} catch (FtpException e) {
			ftpClient = null;
			throw new ConnectFailedException(e.toString());
		}

		JRE16 = isUsingJRE16();

		try {
			DataTag[] version = new DataTag[1];
			version[0] = new DataTagUnsigned32("system.version.mcu_firmware.num.value");
			MCUVersionNumber = ((Long) readOneTimeData(version)[0]).longValue();

			// We add this in to check for Initialize Privileges
			setAccessLevel(user);

			// setAppInfo reads the capability file that sets isADMCapable, isIFMCapable and
			// isLevelCapable. It must run before the ADM checks below, which test isADMCapable.
			setAppInfo();

			isADMOnlyCapable = false;
			if (isADMCapable) {
				DataTag[] admAlign = new DataTag[1];

				admAlign[0] = new DataTagUnsigned32("system.adm_alignment.value");
				Object[] admData = readOneTimeData(admAlign);

				if (((Long) admData[0]).longValue() == 1) {
					isADMOnlyCapable = true;
				}
			}

			// Check for the adm velocity compensation
			isADMScanCapable = false;
			DataTag[] admVelComp = new DataTag[1];

			// Firmware versions are compared as plain numbers with a strict greater-than. A
			// Tracker reporting exactly 0x03000000 does not qualify.
			if (MCUVersionNumber > 0x03000000 && isADMCapable) {
				admVelComp[0] = new DataTagUnsigned32(
						"position_device.adm.velocity_comp_flag");

				if (0x1 == ((Long) readOneTimeData(admVelComp)[0])
						.longValue()) {
					isADMScanCapable = true;
				}
			}

			// test for 1.5" smrs in windowed form
			is_1_5_WindowedSMRTargetCapable = false;
			if (MCUVersionNumber > 0x03010000) {
				is_1_5_WindowedSMRTargetCapable = true;
			}

			is_7_8_WindowedSMRTargetCapable = false;
			if (MCUVersionNumber > 0x05030000) {
				is_7_8_WindowedSMRTargetCapable = true;
			}

			// Check for result report capability
			isResultReportCapable = false;
			DataTag[] aa = new DataTag[1];
			aa[0] = new DataTagUnsigned32("system.aim_it.result.value");
			// A tag that the firmware does not know makes the read throw. Whether the read
			// succeeds is itself the capability test, and the value read is not used.
			try {
				readOneTimeData(aa);
				isResultReportCapable = true;
			} catch (TrackerException tee) {
				isResultReportCapable = false;
			}

			// must be readable for the connection to succeed
			readOneTimeData(new DataTag[] { 
					new DataTagDouble("system.spec.ifm.offset.status")
				});
			
			isAdaptiveFilterCapable = false;
			// Serial Tag check for adaptive filter
			aa[0] = new DataTagUnsigned32("system.serial_type.value");
			
			// Bit 0x40 of the serial type (TRACKER_TYPE.FORCE_V3) is enough for adaptive
			// filtering. Without it, the Tracker is probed for the encoder tag instead.
			if ( 0 != (((Long) readOneTimeData(aa)[0]).longValue() & 0x40) ) {
				isAdaptiveFilterCapable = true;
			} else {
				// Check for the adaptive filter capability
				aa[0] = new DataTagUnsigned32("position_device.zenith_encoder.head3.input.sin.value");
				try {
					readOneTimeData(aa);
					isAdaptiveFilterCapable = true;
				} catch (TrackerException tee) {
					isAdaptiveFilterCapable = false;
				}
			}

		} catch (smx.tracker.ConnectFailedException cofe) {
			cfe = cofe;
		} catch (TrackerException tex) {
			// Every other TrackerException raised while gathering the capabilities, including a
			// failed required read, is reported as a failed connect.
			cfe = new ConnectFailedException("Could not obtain needed info");
		}

		// Any failure after the FTP login closes the connection and resets all state through
		// cleanupInterface, so a later connect() starts from scratch. The exception thrown is the
		// saved one.
		if (cfe != null) {
			// got an error, disconnect and bail out
			try {
				ftpClient.disconnect();
			} catch (FtpException e) {
			}

			// This will set the values back to their defaults
			cleanupInterface();

			throw cfe; // throw the saved exception
		}

	}

	// Check tags (used for deciding of parameters optimizing)
	private boolean checkTags(DataTag[] oldTags, DataTag[] newTags) {
		// Tags are compared by name and position only. A change of type under the same name is
		// caught separately by checkTypeList.
		if (oldTags == null || newTags == null) {
			return false;
		}

		if (oldTags.length == newTags.length) {
			for (int i = 0; i < newTags.length; i++) {
				if (!(oldTags[i].getName().equals(newTags[i].getName()))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	// Check type list of the data points
	private boolean checkTypeList(int[] oldList, int[] newList) {
		if (oldList == null || newList == null) {
			return false;
		}

		if (oldList.length == newList.length) {
			for (int i = 0; i < newList.length; i++) {
				if (oldList[i] != newList[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	// check and Send CFG data; returns the new type list, or null if the
	// configuration did not change
	private Object checkAndSendCFGData(MeasureCfg cfg, DataTag[] dataTags,
			boolean iSBkndMeasure, boolean isFactory, Ftp currentFtpClient,
			String sTempPath) throws TrackerException {
		Object result = null;
		Object oldCfg = null;
		Object oldTags = null;
		Object oldTypeList = null;
		int[] tmpTypeList = null;

		if (iSBkndMeasure) { // background measurement
			if (isFactory) {
				oldCfg = oldfactoryBkndMeasureCfg;
				oldTags = oldfactoryBkndMeasureTags;
				oldTypeList = oldfactoryBkndMeasureTypeList;
			} else {

				oldCfg = oldbkndMeasureCfg;
				oldTags = oldbkndMeasureTags;
				oldTypeList = oldbkndMeasureTypeList;

			}

		} else { // foreground measurment
			oldCfg = oldmeasureCfg;
			oldTags = oldmeasureTags;
			oldTypeList = oldmeasureTypeList;
		}

		tmpTypeList = createTypeList(dataTags);

		// The configuration file is resent only when something differs from the last one sent on
		// this channel: tags, types, triggers, filter or samples per observation. A null oldCfg
		// always forces a resend, so clearing it is enough to invalidate the cache.
		if ((oldCfg == null) || (!(checkTags((DataTag[]) oldTags, dataTags)))
				|| (!(checkTypeList((int[])(oldTypeList), tmpTypeList)))
				|| (!(((MeasureCfg) oldCfg).getContinueTrigger()).equals(cfg
						.getContinueTrigger()))
				|| (!((cfg.getFilter()).equals(((MeasureCfg) oldCfg).getFilter())))
				|| (!((MeasureCfg) oldCfg).getStartTrigger().equals(
						cfg.getStartTrigger()))
				|| (((MeasureCfg) oldCfg).getSamplesPerObservation() != cfg
						.getSamplesPerObservation())) {
			// send the configuration information
			sendMeasureCfg(currentFtpClient, cfg, dataTags, sTempPath);

			result = tmpTypeList;

			// update cfg information
			oldCfg = new MeasureCfg(cfg.getSamplesPerObservation(), cfg
					.getFilter(), cfg.getStartTrigger(), cfg
					.getContinueTrigger());

			// create data tag information again
			oldTags = new DataTag[dataTags.length];
			// The cache keeps its own DataTag objects rebuilt from the names. Changing the
			// caller's array after the start cannot make the cache claim a configuration that was
			// never sent.
			for (int i = 0; i < dataTags.length; i++) {
				if (dataTags[i] instanceof DataTagDouble) {
					((DataTag[]) oldTags)[i] = new DataTagDouble(dataTags[i]
							.getName());
				} else if (dataTags[i] instanceof DataTagUnsigned16) {
					((DataTag[]) oldTags)[i] = new DataTagUnsigned16(dataTags[i]
							.getName());
				} else if (dataTags[i] instanceof DataTagUnsigned32) {
					((DataTag[]) oldTags)[i] = new DataTagUnsigned32(dataTags[i]
							.getName());
				} else if (dataTags[i] instanceof DataTagUnsigned8) {
					((DataTag[]) oldTags)[i] = new DataTagUnsigned8(dataTags[i]
							.getName());
				} else {
					// Only the four DataTag subclasses handled above can be cached. createTypeList
					// has already rejected any other kind, so reaching this line needs a subclass
					// that createTypeList accepts but this copy does not.
					throw new TrackerException("Unknown DataTag type passed");
				}
			}

			// update type information
			oldTypeList = tmpTypeList;

			// update the old Tracker configuration data.. so next time we
			// don't need to re-send it again

			if (iSBkndMeasure) {
				if (isFactory) { // factory background measurement
					this.oldfactoryBkndMeasureCfg = (MeasureCfg) oldCfg;
					this.oldfactoryBkndMeasureTags = (DataTag[]) oldTags;
					this.oldfactoryBkndMeasureTypeList = (int[]) oldTypeList;

				} else { // general background measurement
					this.oldbkndMeasureCfg = (MeasureCfg) oldCfg;
					this.oldbkndMeasureTags = (DataTag[]) oldTags;
					this.oldbkndMeasureTypeList = (int[]) oldTypeList;

				}

			} else { // foreground measurement
				this.oldmeasureCfg = (MeasureCfg) oldCfg;
				this.oldmeasureTags = (DataTag[]) oldTags;
				this.oldmeasureTypeList = (int[])oldTypeList;
			}
		}

		return result;
	}

	// Set access level
	private void setAccessLevel(String user) throws TrackerException {
		// Names are matched case-insensitively. "supervis" grants the same factory level as
		// "factory", and any other name fails the connect.
		if (user.equalsIgnoreCase("user")) {
			this.accessLevel = ACCESS_STANDARD;
		} else if (user.equalsIgnoreCase("admin")) {
			this.accessLevel = ACCESS_ADMIN;
		} else if (user.equalsIgnoreCase("factory")
				|| user.equalsIgnoreCase("supervis")) {
			this.accessLevel = ACCESS_FACTORY;
		} else {
			throw new ConnectFailedException("Invalid user name");
		}
	}

	/** tracker sample rate */
	private static final int TRACKER_SAMPLES_PER_SECOND = 1024;

	/**
	 * Fixed value. The Tracker is not asked.
	 */
	public int sampleRate() throws TrackerException {
		return TRACKER_SAMPLES_PER_SECOND;
	}

	/**
	 * Jars are closed before their temporary download files are deleted below, since an open file
	 * cannot be deleted on some platforms, Windows among them.
	 */
	private void closeCachedJars() {
		// close all cached JAR files
		Collection mapValues = jarCache.values();
		Iterator mapValuesIterator = mapValues.iterator();
		while (mapValuesIterator.hasNext()) {
			JarFile jarFile = (JarFile) mapValuesIterator.next();
			try {
				jarFile.close();
			} catch (Exception e) {
				PrintException.print(e);
			}
		}
		jarCache.clear(); // clean up the jar cache.

		// Only jars downloaded from the Tracker are listed here. Local jars from the apps
		// directory are closed above but never deleted.
		if (tmpDownloadedJarsPath.size() > 0) {
			// if any jars donloaded into tmp location, lets delete them
			for (int x = 0; x < tmpDownloadedJarsPath.size(); x++) {
				File tmpFile = new File((String) tmpDownloadedJarsPath.get(x));

				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			}

			tmpDownloadedJarsPath.clear();
		}
	}

	// cleanup interface, all members get initialized to what they need to be.
	// objects set to null and anything else intialized...
	private void cleanupInterface() throws TrackerException {
		// Clear values
		ftpClient = null;

		// close all cached JAR files
		closeCachedJars();

		jarClassLoader = null;

		measureTypeList = null; // used to read data out
		generalMeasureFlag = false; // true if start a general measurement.
		readInProgress = false;
		measureFilter = null; // used to read filtered data
		bkndMeasureTypeList = null; // used to read data out
		bkndReadInProgress = false;
		bkndGeneralMeasureFlag = false;
		bkndMeasureFilter = null; // used to read filtered data
		factoryBkndMeasureTypeList = null; // used to read data out
		factoryBkndReadInProgress = false;
		factoryBkndGeneralMeasureFlag = false;
		factoryBkndMeasureFilter = null; // used to read filtered data
		cmdInProgress = false;
		dgSocket = null;

		bkndDgSocket = null; // used in receieve Bknd message datagram
		asyncSocket = null; // used to receive the async messages
		factoryBkndDgSocket = null; // used to accept datagram.
		packet = null;
		bkndPacket = null; // used in datagram packet, for the background
							// measurements.
		asyncPacket = null; // used hold the async messages UDP data.
		factoryBkndPacket = null; // used to accept UDP packets for factory
									// background measurements.
		buf = null;
		bkndBuf = null; // used in other background measurements
		asyncBuf = null; // used in async data read (readAsyncMsg)
		factoryBkndBuf = null; // used in factory-only background measurement
								// data
		asyncInput = null; // used for the async readAsyncMsg() Method.
		asyncReadInProgress = false;
		asyncReadInterrupted = false;
		accessLevel = ACCESS_STANDARD;
		isADMCapable = false; // Class fields for storing important capabilities
								// data
		isLevelCapable = false;
		isIFMCapable = false;
		isADMOnlyCapable = false;

		measureInProgress = false; // true when measurement data is being output
		bkndMeasureInProgress = false; // true when bkgnd measurement data is
										// being output
		factoryBkndMeasureInProgress = false; // true when a factory bkgnd
												// measurement data is being
												// output

		// used for performance enhancement... keeps track of last sent
		// configurations.
		oldmeasureCfg = null;
		// Clearing the old*Cfg fields forces the next start on each channel to resend its
		// configuration, because checkAndSendCFGData resends whenever oldCfg is null.
		oldmeasureTags = null;

		oldbkndMeasureCfg = null; // these variables are used for the
									// BkndMeasure() Cfgs
		oldbkndMeasureTags = null;

		oldfactoryBkndMeasureCfg = null; // these variables are used for the
											// FactoryBkndMeasure() methods.
		oldfactoryBkndMeasureTags = null;
	}

	/**
	 * Disconnect from the Tracker.
	 * 
	 * @exception TrackerException
	 *                Thrown if the connection to the Tracker could not be
	 *                terminated.
	 */
	public void disconnect() throws TrackerException {
		if (!isConnected())
			return;
		try {
			// clearAppInfo throws while any application is still running. That happens before the
			// FTP disconnect, so the connection stays up and the state is untouched.
			clearAppInfo();
			ftpClient.disconnect();
			cleanupInterface();
		} catch (FtpIOException e) { // ignore other side disconnecting
			cleanupInterface();
		} catch (FtpNoResponseException e) { // ignore problems if already
												// disconnected
			cleanupInterface();
		} catch (FtpException fe) {
			throw new DisconnectFailedException();
		}
	}

	// Test for connection
	private boolean isConnected() {
		if (ftpClient != null)
			return true;
		else
			return false;
	}

	/**
	 * Test query for active measurement
	 * 
	 * @returns true if a foreground measurement is in progress
	 */
	private boolean isMeasuring() {
		return measureInProgress;
	}

	/** minimum timeout used for any Tracker command. */
	private static final int TRACKER_COMMAND_MIN_TIME_OUT = 15000;

	/**
	 * Send a control command to the Tracker (used primarily for testing.) No
	 * attempt is made to determine if a command is appropriate. The FTP driver
	 * will handle errors.
	 * 
	 * @param ftpCommand
	 *            Command to send to the Tracker.
	 * @param timeout
	 *            Maximum time (milliseconds) to wait for the Tracker to
	 *            acknowledge the command.
	 * @exception BadCommandException
	 *                Thrown if command is not properly formatted.
	 * @exception NoResponseException
	 *                Thrown if Tracker does not acknowledge the command within
	 *                the specified timeout.
	 */
	public void trackerCommand(String ftpCommand, int timeout)
			throws TrackerException {
		// Every command gets at least 15 s, whatever the caller passes. For example, a request of
		// 1000 ms still waits up to 15000 ms.
		if (timeout < TRACKER_COMMAND_MIN_TIME_OUT) {
			timeout = TRACKER_COMMAND_MIN_TIME_OUT;
		}

		// wait 10 seconds before a save configuration command
		if (ftpCommand.equalsIgnoreCase("savecfg")) {
			// An interrupt during the pause is only printed. The savecfg command is still sent,
			// just earlier.
			try {
				Thread.sleep(SAVE_CFG_SLEEP_TIME);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		executeTrackerCommand(ftpCommand, timeout);

	}

	// executing the command with the ftpClient
	private void executeTrackerCommand(String ftpCommand, int timeout)
			throws TrackerException {

		// The busy check and the cmdInProgress flag are set under the lock, but the command itself
		// runs outside it. The synchronized abort() can therefore take the lock and see
		// cmdInProgress while this thread is still waiting for the reply.
		synchronized (this) {
			readyForCommand();
			cmdInProgress = true;
		}
		try {
			int resp = ftpClient.command(ftpCommand, timeout);

			if (resp != 200) {
				throw exceptionFromResponse(ftpClient, resp);
			} else {
				return;
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		} finally {
			synchronized (this) {
				// Cleared in finally so that a failed, aborted or timed-out command does not leave
				// the interface marked busy for every later command.
				cmdInProgress = false;
			}
		}
	}

	/**
	 * Initialize the Tracker.
	 * 
	 * @exception TrackerException
	 *                Thrown if the Tracker is not ready or the command could
	 *                not be executed on the Tracker.
	 */
	public void initialize() throws TrackerException {
		initialize(true);
	}

	/**
	 * Initialize the Tracker.
	 * 
	 * @param bSkipWarmUpCheck
	 *            flag to skip the smart warm up check before initializing.
	 * @exception TrackerException
	 */
	public void initialize(boolean bSkipWarmUpCheck) throws TrackerException {
		if (!readyToInitialize(bSkipWarmUpCheck)) {
			throw new TrackerException("Tracker is not ready.");
		} else {
			trackerCommand("init", 180000); // 3 min
		}
	}

	/**
	 * Initialize the Tracker as a smart warm up.
	 * 
	 * @exception TrackerException
	 *                Thrown if the Tracker is not ready or the command fails
	 */
	public void initializeSmart() throws TrackerException {
		initializeSmart(true);
	}

	/**
	 * Initialize the Tracker as a smart warm up.
	 * 
	 * @param bSkipWarmUpCheck
	 *            flag to skip the smart warm up check before initializing.
	 * @exception TrackerException
	 *                Thrown if the Tracker is not ready or the command fails
	 */
	public void initializeSmart(boolean bSkipWarmUpCheck)
			throws TrackerException {
		if (!readyToInitialize(bSkipWarmUpCheck)) {
			throw new TrackerException("Tracker is not ready.");
		} else {
			// Older firmware gets a plain init even when a smart init was requested.
			if (MCUVersionNumber > (0x02060000)) {
				trackerCommand("init smart", 180000); // 3 minute
			} else { // firmware does not suppor the smart method
				trackerCommand("init", 180000);
			}
		}
	}

	/**
	 * Move the Tracker to the specified position.
	 * 
	 * @param azimuth
	 *            Azimuth angle of new Tracker position.
	 * @param zenith
	 *            Zenith angle of new Tracker position.
	 * @param distance
	 *            Radial distance of new Tracker position.
	 * @param relative
	 *            True to send relative positioning, false to send absolute
	 *            positioning.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists, or if an error
	 *                occurs in the Tracker control system.
	 */
	public void move(double azimuth, double zenith, double distance,
			boolean relative) throws TrackerException {
		String ftpCommand = "move ";
		ftpCommand += azimuth + " ";
		ftpCommand += zenith + " ";
		ftpCommand += distance;
		if (relative)
			ftpCommand += " r";
		else
			ftpCommand += " a";

		// A move that ends without a target is not reported as an error. Every other Tracker error
		// still propagates.
		try {
			trackerCommand(ftpCommand, 15000);
		} catch (NoTargetException nte) {

		}

	}

	/**
	 * Move the Tracker to the specified position.
	 * 
	 * @param azimuth
	 *            Azimuth angle of new Tracker position.
	 * @param zenith
	 *            Zenith angle of new Tracker position.
	 * @param distance
	 *            Radial distance of new Tracker position.
	 * @param backsight
	 *            if true, use BackSight sighting else, use FrontSight sighting
	 * @param relative
	 *            True to send relative positioning, false to send absolute
	 *            positioning.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists, or if an error
	 *                occurs in the Tracker control system.
	 */
	public void move(double azimuth, double zenith, double distance,
			boolean backsight, boolean relative) throws TrackerException {
		String ftpCommand = "move ";
		ftpCommand += azimuth + " ";
		ftpCommand += zenith + " ";
		ftpCommand += distance;
		if (relative)
			ftpCommand += " r";
		else
			ftpCommand += " a";

		if (backsight)
			ftpCommand += " b";
		else
			ftpCommand += " f";

		try {
			trackerCommand(ftpCommand, 15000);
		} catch (NoTargetException nte) {
			// a missing target is not an error for a move
		}

	}

	/**
	 * Rotate the Tracker to home azimuth and zenith axis positions.
	 * 
	 * @param backSight
	 *            if true, use BackSight sighting else, use FrontSight sighting
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists, or if an error
	 *                occurs in the Tracker control system.
	 */
	public void home(boolean backSight) throws TrackerException {

		String command = "home";

		if (backSight) {
			command += " b";
		}

		trackerCommand(command, 120000); // 2 minute timeout

	}

	/**
	 * Toggle the sight (FS/BS) orientation.
	 * 
	 * @exception TrackerException
	 *                Thrown if an error occurs in the Tracker control system.
	 */
	public void toggleSightOrientation() throws TrackerException {
		trackerCommand("backsight", 600000); // 10 minute timeout
	}

	/**
	 * Search for a target.
	 * 
	 * @param azimuth
	 *            Horizontal angle at which search is to start.
	 * @param zenith
	 *            Spherical angle at which search is to start.
	 * @exception TrackerException
	 *                Thrown if the command fails.
	 */
	public void search(double azimuth, double zenith) throws TrackerException {
		trackerCommand("fr " + azimuth + " " + zenith, 600000); // 10 minute
																// timeout

	}

	/**
	 * Search for a target.
	 * 
	 * @param azimuth
	 *            Horizontal angle at which search is to start.
	 * @param zenith
	 *            Spherical angle at which search is to start.
	 * @param Timeout
	 *            timeout value (at least 1000 milliseconds)
	 * @exception TrackerException
	 *                Thrown if the command fails.
	 */
	public void search(double azimuth, double zenith, int Timeout)
			throws TrackerException {
		if (Timeout < 1000) {
			throw new TrackerException("Timeout value is out of bounds");
		}
		// This call goes straight to executeTrackerCommand, so the 15 s floor of trackerCommand
		// does not apply. The caller's timeout of at least 1000 ms is used as given.
		executeTrackerCommand("fr " + azimuth + " " + zenith, Timeout);

	}

	/**
	 * Search for a target.
	 * 
	 * @param radius
	 *            radius of search centered at current position
	 * @param Timeout
	 *            timeout value (at least 1000 milliseconds)
	 * @exception TrackerException
	 *                Thrown if the command fails.
	 */
	public void search(double radius, int Timeout) throws TrackerException {
		if (Timeout < 1000) {
			throw new TrackerException("Timeout value is out of bounds");
		}

		executeTrackerCommand("fr " + radius, Timeout);

	}

	/**
	 * Search for a target.
	 * 
	 * @param radius
	 *            radius of search centered at current position
	 * @exception TrackerException
	 *                Thrown if the command fails.
	 */
	public void search(double radius) throws TrackerException {
		trackerCommand("fr " + radius, 600000);

	}

	/**
	 * Change the state of the Tracker motors.
	 * 
	 * @param motorFlag
	 *            true to turn on the motors, false to turn the motors off.
	 * @exception TrackerException
	 *                Thrown if the command fails.
	 */
	public void changeMotorState(boolean motorFlag) throws TrackerException {
		// Turning the motors on always adds auto_adjust. Turning them off sends a bare "off".
		trackerCommand("motors " + (motorFlag ? "on auto_adjust" : "off"), 6000);
	}

	/**
	 * Change the state of the Tracker auto tracking system.
	 * 
	 * @param trackFlag
	 *            true to engage auto tracking, false to disengage.
	 * @exception TrackerException
	 */
	public void changeTrackingState(boolean trackFlag) throws TrackerException {
		trackerCommand("tracking " + (trackFlag ? "on" : "off"), 6000);
	}

	/**
	 * Change the distance measurement mode.
	 * 
	 * @param distMode
	 *            the new distance mode
	 */
	public void changeDistanceMeasureMode(DistanceMode distMode)
			throws TrackerException {
		if (distMode instanceof InterferometerOnly) {
			if (!isIFMCapable)
				throw new UnsupportedFeatureException("IFM not installed");
			trackerCommand("dist_mode ifm", 6000);
		} else if (distMode instanceof ADMOnly) {
			// isADMOnlyCapable is true only when the ADM is installed and the ADM alignment tag
			// read at connect time was 1.
			if (!isADMOnlyCapable)
				throw new UnsupportedFeatureException("ADM not installed");
			trackerCommand("dist_mode adm auto_adjust", 6000);

		} else if (distMode instanceof InterferometerSetByADM) {
			if (!isIFMCapable || !isADMCapable)
				throw new UnsupportedFeatureException("IFM/ADM not installed");
			trackerCommand("dist_mode ifm/adm auto_adjust", 6000);
		} else if (distMode instanceof UserSpecifiedDistance) {
			trackerCommand("dist_mode user", 6000);
		} else {
			throw new UnsupportedFeatureException("Mode not supported");
		}
	}

	/**
	 * Change the target type for the Tracker..
	 * 
	 * @param targetType
	 *            the new target type.
	 * @throws TrackerException
	 *             Thrown if NotConnected condition exists.
	 */
	public void changeTargetType(TargetType targetType)
			throws TrackerException {

		String targetName = "";
		if (targetType instanceof SMRTargetType) {
		// 0.0381=1.5 , 0.0127=0.5, 0.022225=7/8
			double dTarget = ((SMRTargetType) targetType).getDiameter();
		
			// Diameters are in metres with a tolerance of about 0.1 mm. For example, 0.0381 (1.5
			// in) maps to smr_1_1/2, 0.0127 to smr_1/2 and 0.022225 to smr_7/8.
			if (dTarget >= 0.038 && dTarget <= 0.0382) {
				targetName = "smr_1_1/2";
			} else if (dTarget >= 0.0126 && dTarget <= 0.0128) {
				targetName = "smr_1/2";
			} else if (dTarget >= 0.0221 && dTarget <= 0.0223) {
				targetName = "smr_7/8";
			} else {
				// An SMR of any other diameter is not rejected. It is sent as the user-defined
				// SMR.
				targetName = "smr_user";
			}
		
		} else if (targetType instanceof WindowedSMRTargetType) {
			double dTarget = ((WindowedSMRTargetType) targetType).getDiameter();
			// Windowed SMRs are accepted only if the firmware capability flag set at connect time
			// allows them. The 7/8 windowed band is much narrower, 0.022225 plus or minus 0.000001
			// m.
			if (is_1_5_WindowedSMRTargetCapable && dTarget >= 0.038
					&& dTarget <= 0.0382) {
				targetName = "smr_1_1/2_windowed";
			} else if (is_7_8_WindowedSMRTargetCapable && dTarget >= .022224
					&& dTarget <= 0.022226) {

				targetName = "smr_7/8_windowed";
			} else {
				throw new UnsupportedFeatureException(
						"Target type not supported.");
			}
		
		} else if (targetType instanceof MirrorTargetType) { // test for the mirror
		
			targetName = "mirror";
		
		} else {
			throw new UnsupportedFeatureException("Target type not supported.");
		}

		// The 1000 ms asked for here is raised to 15000 ms by trackerCommand.
		trackerCommand("target " + targetName, 1000);
	}

	/**
	 * Asynchronously terminate a Tracker command.
	 */
	public synchronized void abort() {

		try {
			// cmdInProgress is true only between the two synchronized blocks in
			// executeTrackerCommand. This method is synchronized too, so it reads a consistent
			// flag, and an abort is sent only while a command is actually outstanding.
			if (cmdInProgress)
				ftpClient.abort();
		} catch (FtpException fe) {
		}
	}

	/**
	 * Start continuous sampling of the Tracker measurement system.
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @param points
	 *            Array of requested measurement points.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists, or if an unknown
	 *                data tag type is requested.
	 */
	public void startMeasure(MeasureCfg cfg, DataTag[] points)
			throws TrackerException {
		localStartMeasure(cfg, points, true);
	}

	// this local method is used when starting the foreground measurement.
	// the flag is used to distinguish between startMeasurePoint and
	// startMeasure
	private synchronized void localStartMeasure(MeasureCfg cfg,
			DataTag[] points, boolean generalMeasureFlag)
			throws TrackerException {
		readyForCommand();

		Object newTypeList = null;

		// sends the configuration file if it changed
		newTypeList = checkAndSendCFGData(cfg, points, false, false, ftpClient,
				"\\data\\measure.arg");

		// ask the Tracker to send the data to our datagram socket
		int resp = receiveMeasurementData(ftpClient);

		if (resp == 200) {

			// newTypeList is null when the configuration was unchanged. The type list and filter
			// kept from the previous start still describe the data, so they are left as they are.
			if (newTypeList != null) {
				measureTypeList = (int[]) newTypeList;
				measureFilter = cfg.getFilter();
			}

			this.generalMeasureFlag = generalMeasureFlag;
			measureInProgress = true;
		} else {
			// The Tracker refused to start, so the cached configuration is dropped. The next start
			// then resends the file rather than trusting it.
			oldmeasureCfg = null;
			throw exceptionFromResponse(ftpClient, resp);
		}

	}

	// Check ready for command
	private void readyForCommand() throws InterfaceBusyException,
			NotConnectedException {
		// A running foreground measurement blocks every command that goes through here, including
		// readOneTimeData and the history and file transfers. Background measurements do not block
		// commands.
		if (!isConnected())
			throw new NotConnectedException();
		else if (isMeasuring() || cmdInProgress)
			throw new InterfaceBusyException("Measure or cmd in progress");
		else
			return;
	}

	// send measure config file...
	private void sendMeasureCfg(Ftp ftpClient, MeasureCfg cfg,
			DataTag[] points, String sTempPath) throws TrackerException {
		int resp;
		TrackerException te = null;

		try {
			resp = ftpClient.sendStart(sTempPath);

			// 150 is the reply that opens the data transfer. Any other reply is turned into an
			// exception before any line is sent.
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			// Lines are written in this fixed order: observation limit, samples, start trigger,
			// continue trigger, filter, then one tag= line per point in the order the data will
			// arrive.
			ftpClient.sendLine("maxobs=0");
			ftpClient.sendLine("nsamps=" + cfg.getSamplesPerObservation());
			sendStartTrigger(ftpClient, cfg);
			sendContinueTrigger(ftpClient, cfg);
			sendFilter(ftpClient, cfg);
			for (int i = 0; i < points.length; i++) {
				ftpClient.sendLine("tag=" + points[i].getName());
			}
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} catch (TrackerException e) {
			te = e;
		} finally {
			try {
				// The transfer is always closed, even after a failure while writing. The first
				// error is kept: a bad end reply is reported only if nothing failed before.
				resp = ftpClient.sendEnd(10000);
				if (226 != resp
						&& (te == null)) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}

	}

	// ask the Tracker to send measurement data to a new datagram socket
	private int receiveMeasurementData(Ftp ftpClient) throws TrackerException {
		int resp;

		try {
			dgSocket = new DatagramSocket();
			dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

			byte[] ipbytes = ftpClient.getIPAddress().getAddress();
			int port = dgSocket.getLocalPort();

			int[] ipints = new int[4];

			// Java bytes are signed. Adding 256 to a negative value gives the unsigned octet, for
			// example -64 becomes 192, which is what the command text must carry.
			for (int i = 0; i < 4; i++) {
				ipints[i] = ipbytes[i];
				if (ipints[i] < 0)
					ipints[i] += 256;
			}

			// The Tracker is told where to send data as four address bytes plus the port split
			// into high and low byte. For example, port 50000 goes out as 195,80 because 195 * 256
			// + 80 = 50000.
			resp = ftpClient.command("measure " + ipints[0] + "," + ipints[1]
					+ "," + ipints[2] + "," + ipints[3] + "," + (port / 256)
					+ "," + (port % 256), 10000);
		} catch (SocketException e) {
			if (dgSocket != null) {
				dgSocket.close();
			}
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		return resp;
	}

	// This method does not perform a check for Measuring condition
	private void sendStartTrigger(Ftp ftpclient, MeasureCfg cfg)
			throws FtpException, TrackerException {
		StartTrigger startType = cfg.getStartTrigger();

		if (startType instanceof ExternalStartTrigger) {
			ftpclient.sendLine("start_type=digio");
		} else if (startType instanceof NullStartTrigger) {
			ftpclient.sendLine("start_type=nopause");
		} else {
			throw new UnsupportedFeatureException("Unknown start trigger");
		}
	}

	// This method does not perform a check for Measuring condition
	private void sendContinueTrigger(Ftp ftpclient, MeasureCfg cfg)
			throws FtpException, TrackerException {

		ContinueTrigger continueType = cfg.getContinueTrigger();

		if (continueType instanceof NullContinueTrigger) {
			ftpclient.sendLine("nth_type=noseq");
		} else if (continueType instanceof ExternalContinueTrigger) {
			ftpclient.sendLine("nth_type=digio");
		} else if (continueType instanceof IntervalTrigger) {
			ftpclient.sendLine("nth_type=time");
			ftpclient.sendLine("obsrate="
					+ ((IntervalTrigger) continueType).getObservationRate());
		} else if (continueType instanceof DistanceTrigger) {
			ftpclient.sendLine("nth_type=distance");
			ftpclient.sendLine("distance="
					+ ((DistanceTrigger) continueType).getDistance());
		} else {
			throw new UnsupportedFeatureException("Unknown continue trigger");
		}

	}

	// This method does not perform a check for Measuring condition
	private void sendFilter(Ftp ftpclient, MeasureCfg cfg) throws FtpException,
			TrackerException {

		Filter f = cfg.getFilter();
		if (f instanceof NullFilter) {
			ftpclient.sendLine("filter=none");

		} else if (f instanceof AverageFilter) {
			ftpclient.sendLine("filter=firstorder");

		} else if (f instanceof StdDevFilter) {
			ftpclient.sendLine("filter=stddev");

		} else if (f instanceof AdaptiveFilter) {
			if (!isAdaptiveFilterCapable)
				throw new UnsupportedFeatureException(
						"Adaptive filter not supported");

			ftpclient.sendLine("filter=adaptive");
			ftpclient.sendLine("sdm=" + ((AdaptiveFilter) f).getSdm());

			// Check for the status mask
			int statusMask = 0xffff;
			// The status mask defaults to all 16 bits. Only AdaptiveFilterInternal supplies its
			// own mask.
			if (f instanceof AdaptiveFilterInternal) {
				statusMask = ((AdaptiveFilterInternal) f).getStatusMask();
			}
			ftpclient.sendLine("statusmask=" + statusMask);

		} else {
			throw new UnsupportedFeatureException("Unknown filter");
		}

	}

	// Convert FTP response code to exception class
	private TrackerException exceptionFromResponse(Ftp ftpclient, int resp) {
		String reason;

		try {
			// The reply text is fetched first because every exception built below carries it. If
			// it cannot be fetched, the reply code is not examined at all.
			reason = ftpclient.getLastResponse();
		} catch (FtpException fe) {
			return new CommunicationException(
					"Unexpected FTP exception while getting last response");
		}

		// FTP reply codes are mapped to exception classes. 556 and 558 carry a Tracker error code
		// in their text, which exceptionFromReason decodes.
		switch (resp) {
		case 340:
			return new RequestException(reason);
		case 421:
		case 425:
		case 428:
		case 429:
		case 520:
		case 530:
			return new CommunicationException(reason);
		case 450:
		case 452:
		case 454:
		case 455:
		case 456:
		case 555:
			return new InternalTrackerException(reason);
		case 453:
			return new InternalDeviceFailureException(reason);
		case 500:
		case 501:
		case 503:
			return new BadCommandException(reason);
		case 550:
			return new PermissionException(reason);
		case 552:
		case 557:
			return new FileAccessException(reason);
		case 556:
		case 558:
			return exceptionFromReason(reason);
		default:
			return new TrackerException(reason); // generic TrackerException
		}
	}

	// Convert FTP exception to Tracker exception
	private TrackerException convertFtpExc(FtpException fe) {
		try {
			// Rethrowing dispatches on the runtime subclass. FtpException must stay the last catch
			// so that the specific subclasses are matched first.
			throw fe;
		} catch (FtpAbortedException fae) {
			return new AbortedException();
		} catch (FtpAlreadyConnectedException face) {
			return new AlreadyConnectedException();
		} catch (FtpBusyException fbe) {
			return new InterfaceBusyException("FTP is busy");
		} catch (FtpNoResponseException fnre) {
			return new NoResponseException();
		} catch (FtpNotConnectedException fnce) {
			return new NotConnectedException();
		} catch (FtpException fe2) {
			return new CommunicationException("Unexpected FTP exception");
		}
	}

	// This only handles errors with the code numbers given in the Reason
	// string.
	private TrackerException exceptionFromReason(String reason) {

		TrackerException returnexc;
		int error_code;
		StringTokenizer st = new StringTokenizer(reason);
		String result = st.nextToken();
		String message;

		try {
			result = st.nextToken();
			// The second token of the reply is a hexadecimal error code. For example, "556 1B"
			// gives 27 and a DistanceSetException with the message "Code: 27", in decimal. Case
			// labels mix decimal and hex literals but all compare with the parsed value.
			error_code = Integer.parseInt(result, 16); // Convert from hex
			message = "Code: " + error_code;

			switch (error_code) {
			case 1:
				returnexc = new DeviceLockedException(message);
				break;
			case 2:
			case 3:
			case 4:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 16:
			case 17:
			case 25:
			case 48:
				returnexc = new InternalTrackerException(message);
				break;
			case 5:
			case 0x0f:
			case 0x17:
			case 0x44:
				returnexc = new MotorStateException(message);
				break;
			case 6:
			case 0x13:
				returnexc = new LaserStateException(message);
				break;
			case 0x0D:
				returnexc = new NoTargetException(message);
				break;
			case 18:
				returnexc = new DoubleFaultException(message);
				break;
			case 0x1b:
			case 0x31:
				returnexc = new DistanceSetException(message);
				break;
			case 30:
				returnexc = new TrackingStateException(message);
				break;
			case 0x45:
				returnexc = new InternalDeviceFailureException(message);
				break;
			case 0x46:
				returnexc = new HardwareNotInstalledException(message);
				break;
			default:
				returnexc = new TrackerException(message);
				break;
			}
		} catch (NumberFormatException nfe) {
			returnexc = new CommunicationException(
					"FTP response string not in expected format");
		}
		return returnexc;
	}

	// extracting the data types from the dataTag array...
	private int[] createTypeList(DataTag data[]) throws TrackerException {
		// One type code per tag, in tag order. The list drives how many bytes each value takes
		// when reading and writing, so it must match the order of the tags sent to the Tracker.
		int typeList[] = new int[data.length];

		for (int i = 0; i < data.length; i++) {
			if (data[i] instanceof DataTagUnsigned8) {
				typeList[i] = UNSIGNED8;
			} else if (data[i] instanceof DataTagUnsigned16) {
				typeList[i] = UNSIGNED16;
			} else if (data[i] instanceof DataTagUnsigned32) {
				typeList[i] = UNSIGNED32;
			} else if (data[i] instanceof DataTagDouble) {
				typeList[i] = DOUBLE;
			} else {
				throw new UnsupportedFeatureException("Unknown data tag");
			}
		}
		return typeList;
	}

	/**
	 * Read a specified number of samples that were previously requested by a
	 * call to startMeasure. This method may block until data becomes
	 * available.
	 * 
	 * @param numSamples
	 *            Number of samples to read.
	 * @returns Array of MeasureData which includes the data, sample (or
	 *          observation) time, and filtering information.
	 * @exception NoDataAvailableException
	 *                Thrown if no matching measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasureData[] readMeasureData(int numSamples) throws TrackerException {
		MeasureData[] itemp = null;

		testAndSetReadData(true);

		try {
			itemp = readData(ftpClient, numSamples, measureTypeList,
					measureFilter);

		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		} finally {
			releaseReadData();
		}
		return itemp;

	}

	// Test and set the readInProgress kept in class
	// When readMeasureData() and readMeasurePointData() are performed, always
	// use the same function for locking and unlocking.
	private void testAndSetReadData(boolean flag) throws TrackerException {
		// flag separates general reads (startMeasure) from point reads (startMeasurePoint).
		// Reading with the wrong kind throws NoDataAvailableException, and only one reader may
		// hold the foreground socket at a time.
		synchronized (this) {
			if (!isConnected())
				throw new NotConnectedException();
			else if (!isMeasuring() || (flag != generalMeasureFlag))
				throw new NoDataAvailableException();
			else if (readInProgress) {
				throw new InterfaceBusyException("Read in progress");
			} else {
				readInProgress = true;
			}
		}
	}

	// Read the data out from the datagram socket and return result
	private MeasureData[] readData(Ftp ftpClient, int numSamples,
			int[] typeList, Filter filter) throws IOException, FtpException {
		MeasureData[] itemp;
		MeasureStdDev msdtemp;
		double time;
		ByteArrayInputStream bis;
		DataInputStream dis;
		Object[] data;
		Object val;
		Object[] stddev;

		itemp = new MeasureData[numSamples];

		for (int i = 0; i < numSamples; i++) {

			// the standard deviation filter doubles the packet size
			if (filter instanceof StdDevFilter) {
				// One datagram holds an 8-byte time header plus one 8-byte slot per tag. With the
				// standard deviation filter a second set of slots follows. For example, 3 tags
				// take 32 bytes, or 64 with StdDevFilter.
				buf = new byte[((8 * typeList.length) + 8) * 2];
			} else {

				buf = new byte[(8 * typeList.length) + 8];
			}

			packet = new DatagramPacket(buf, buf.length);
			receiveDgPacket(dgSocket, packet);

			if (packet == null) {
				throw new IOException();
			} else {
				bis = new ByteArrayInputStream(packet.getData());
				dis = new DataInputStream(bis);

				// initialize temporary variables
				data = new Object[typeList.length];
				// Sample time is whole seconds followed by microseconds. For example, the ints 12
				// and 500000 give 12.5.
				time = (double) dis.readInt() + (double) dis.readInt() / 1e6;

				for (int j = 0; j < typeList.length; j++) {
					val = readDataElement(dis, typeList[j]);
					data[j] = val;
				}

				if (filter instanceof StdDevFilter) {
					stddev = new Object[typeList.length];

					for (int j = 0; j < typeList.length; j++) {
						val = readDataElement(dis, typeList[j]);
						stddev[j] = val;
					}

					msdtemp = new MeasureStdDev(stddev);

				} else {
					msdtemp = null;
				}

				itemp[i] = new MeasureData(time, // sample time
						data, // data array
						msdtemp); // standard deviation (null if no stddev
				// filter is in force)
			}
		}

		return itemp;
	}

	// Change the readInProgress flag in class
	private void releaseReadData() {
		readInProgress = false;
	}

	/**
	 * Read a data point into an Object based on its type.
	 * 
	 * @param dis
	 *            stream used for reading data point
	 * @param type
	 * @returns Number object associated with requested type
	 */
	private Object readDataElement(DataInputStream dis, int type)
			throws FtpException, IOException {
		Object retValue = null;

		// Every value occupies an 8-byte slot whatever its type. Each branch reads its bytes and
		// skips the rest of the slot so that the next value starts at a slot boundary: 1+7, 2+6,
		// 4+4 or 8.
		switch (type) {
		case UNSIGNED8: {
			short b = (short) (dis.readByte());
			b = (short) (b & 0x0ff);
			retValue = new Short(b);
			dis.skip(7);
		}
			break;

		case UNSIGNED16: {
			int s = dis.readUnsignedShort();
			retValue = new Integer(s);
			dis.skip(6);
		}
			break;

		case UNSIGNED32: {
			// Masking keeps the value unsigned. For example, an int of -1 becomes 4294967295
			// instead of staying negative.
			long l = (long) dis.readInt() & 0xffffffffL;
			retValue = new Long(l);
			dis.skip(4);
		}
			break;

		case DOUBLE:
			retValue = new Double(dis.readDouble());
			break;

		default:
			break;
		}
		return retValue;
	}

	/**
	 * Stop sampling of the Tracker measurement system.
	 */
	public synchronized void stopMeasure() throws TrackerException {
		localStopMeasure(true);
	}

	// Stops the foreground measurement if it was started with the given
	// flag
	private synchronized void localStopMeasure(boolean flag)
			throws TrackerException {

		// Throw exception if no connection established
		if (!isConnected())
			throw new NotConnectedException();
		else if (!isMeasuring() || flag != generalMeasureFlag) {

		} else {

			// Stopping is silent when nothing of this kind is running. An I/O error or missing
			// reply still closes the socket and clears the state; other FTP errors leave the
			// measurement marked as running.
			try {
				ftpClient.command("measure", 10000); // stop measurement
				dgSocket.close();
				packet = null;
				measureInProgress = false;
			} catch (FtpIOException fioe) { // to accept TCP disconnect
				dgSocket.close();
				packet = null;
				measureInProgress = false;
			} catch (FtpNoResponseException fnre) {
				dgSocket.close();
				packet = null;
				measureInProgress = false;
			} catch (FtpException fe) {
				throw convertFtpExc(fe);
			}
		}

	}

	/**
	 * Start continuous sampling of the Tracker point measurement.
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {

		// The shared pointMeasurementTags must keep the order azimuth, zenith, distance, each
		// value before its status, because localReadPointData parses the datagram in exactly that
		// order.
		localStartMeasure(cfg, pointMeasurementTags, false);
	}

	/**
	 * Read points that were previously requested by a call to
	 * startMeasurePoint. This method blocks until data becomes available.
	 * 
	 * @returns Array of point data.
	 * @exception NoDataAvailableException
	 *                Thrown if no point measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasurePointData[] readMeasurePointData(int count)
			throws TrackerException {
		MeasurePointData[] itemp = null;
		testAndSetReadData(false);

		try {
			itemp = readPointData(ftpClient, count, measureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		} finally {
			releaseReadData();
		}

		return itemp;
	}

	// Reads point data from the foreground, background or factory
	// background datagram socket
	private MeasurePointData[] localReadPointData(Ftp ftpClient, int count,
			Filter filter, boolean bkgndMeasure, boolean isFactory)
			throws IOException, FtpException {
		MeasurePointData[] itemp;
		ByteArrayInputStream bis;
		DataInputStream dis;
		MeasurePointStdDev mpsdtemp;

		itemp = new MeasurePointData[count];

		for (int i = 0; i < count; i++) {

			if (!bkgndMeasure) // foreground measurement
			{
				buf = new byte[256];
				packet = new DatagramPacket(buf, buf.length);
				receiveDgPacket(dgSocket, packet);

				if (packet == null) {
					throw new IOException();
				} else {
					bis = new ByteArrayInputStream(packet.getData());
				}
			} else { // background measurement
				if (isFactory) {
					factoryBkndBuf = new byte[256];
					factoryBkndPacket = new DatagramPacket(factoryBkndBuf,
							factoryBkndBuf.length);
					receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
					if (factoryBkndPacket == null) {
						throw new IOException();
					} else {
						bis = new ByteArrayInputStream(factoryBkndPacket
								.getData());
					}
				} else {
					bkndBuf = new byte[256];
					bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
					receiveDgPacket(bkndDgSocket, bkndPacket);
					if (bkndPacket == null) {
						throw new IOException();
					} else {
						bis = new ByteArrayInputStream(bkndPacket.getData());
					}
				}
			}
			dis = new DataInputStream(bis);

			double pointTime = (double) dis.readInt() + (double) dis.readInt()
					/ 1e6;
			// Angles are wrapped into [-pi, pi] with IEEEremainder. For example, 3*pi/2 comes back
			// as -pi/2.
			double azimuth = Math.IEEEremainder((((Double) readDataElement(dis,
					DOUBLE))).doubleValue(), Math.PI * 2.0);
			int azStatus = ((Integer) readDataElement(dis, UNSIGNED16))
					.intValue();
			double zenith = Math.IEEEremainder((((Double) readDataElement(dis,
					DOUBLE))).doubleValue(), Math.PI * 2.0);
			int zeStatus = ((Integer) readDataElement(dis, UNSIGNED16))
					.intValue();
			double distance = ((Double) readDataElement(dis, DOUBLE))
					.doubleValue();
			int disStatus = ((Integer) readDataElement(dis, UNSIGNED16))
					.intValue();

			// The three status words are ORed together, so a flag on any one axis marks the whole
			// point. Error (bit 0x0001) wins over inaccurate (bit 0x0002), and the
			// adaptive-sampling bit 0x1000 counts only when an AdaptiveFilter is in force.
			int combinedStatus = azStatus | zeStatus | disStatus;
			int status = 0;
			if ((combinedStatus & 0x0001) != 0)
				status = 2; // error
			else if ((combinedStatus & 0x0002) != 0)
				status = 1; // inaccurate
			else if (filter instanceof AdaptiveFilter
					&& (combinedStatus & 0x1000) != 0)
				// adaptive sampling invalid
				status = 1;

			if (filter instanceof StdDevFilter) {
				// The standard deviation block repeats the point layout. Each 8-byte status slot
				// after the azimuth and zenith deviations is skipped with skip(8). Deviations are
				// wrapped with pi, so they fall in [-pi/2, pi/2].
				double azStdDev = Math.IEEEremainder((((Double) readDataElement(
						dis, DOUBLE))).doubleValue(), Math.PI);
				dis.skip(8);
				double zeStdDev = Math.IEEEremainder((((Double) readDataElement(
						dis, DOUBLE))).doubleValue(), Math.PI);
				dis.skip(8);
				double disStdDev = ((Double) readDataElement(dis, DOUBLE))
						.doubleValue();

				mpsdtemp = new MeasurePointStdDev(azStdDev, zeStdDev,
						disStdDev);

			} else {
				mpsdtemp = null;
			}
			double epsilon = 1e-25; // a value lower than this is invalid
			double largeVal = 1e10;
			// A zero-ish or huge value paired with a good status is treated as spurious.
			// Decrementing i reads another datagram into the same index. The call therefore
			// returns only after count samples have passed this test.
			if (((Math.abs(azimuth) < epsilon) && azStatus == 0)
					|| ((Math.abs(zenith) < epsilon) && zeStatus == 0)
					|| ((distance < epsilon) && disStatus == 0)
					|| ((Math.abs(azimuth) > largeVal) && azStatus == 0)
					|| ((Math.abs(zenith) > largeVal) && zeStatus == 0)
					|| ((distance > largeVal) && disStatus == 0)) {
				// spurious data with a good status, read this sample again
				i--;
			} else {
				itemp[i] = new MeasurePointData(pointTime, azimuth, zenith,
						distance, status, mpsdtemp);
			}
		}

		return itemp;
	}

	private MeasurePointData[] readPointData(Ftp ftpClient, int count,
			Filter filter) throws IOException, FtpException {
		return localReadPointData(ftpClient, count, filter, false, false);
	}

	/**
	 * Stop sampling of the Tracker point measurement.
	 */
	public synchronized void stopMeasurePoint() throws TrackerException {
		localStopMeasure(false);
	}

	/**
	 * Start background continuous sampling of the Tracker measurement system.
	 * 
	 * For foreground continuous sampling, see startMeasure()
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @param points
	 *            Array of requested measurement points.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] points)
			throws TrackerException {
		localStartBkndMeasure(cfg, points, true, false);

	}

	/**
	 * Start factory background continuous sampling of the Tracker measurement
	 * system.
	 * 
	 * For foreground continuous sampling, see startMeasure()
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @param points
	 *            Array of requested measurement points.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public synchronized void startFactoryBkndMeasure(MeasureCfg cfg,
			DataTag[] points) throws TrackerException {
		localStartBkndMeasure(cfg, points, true, true);

	}

	// Starts either the factory or the general background measurement
	private synchronized void localStartBkndMeasure(MeasureCfg cfg,
			DataTag[] points, boolean generalBkndMeasureFlag,
			boolean isFactory) throws TrackerException {

		readyForCommand();
		// Each background channel has its own configuration file and its own config cache:
		// bkndmeas1.arg for general, bkndmeas2.arg for factory. The matching "bkndmeasure 1" or
		// "bkndmeasure 2" command selects the stream.
		String cfgFileName = "\\data\\bkndmeas1.arg";

		if (isFactory) {
			if (isFactoryBkndMeasuring()) {
				throw new InterfaceBusyException(
						"Factory background measurements in progress");

			} else {
				cfgFileName = "\\data\\bkndmeas2.arg";

			}

		} else { // general purpose background measure check
			if (isBkndMeasuring()) {
				throw new InterfaceBusyException(
						"Background measurements in progress");
			}
		}

		Object newTypeList = null;

		// sends the configuration file if it changed
		newTypeList = checkAndSendCFGData(cfg, points, true, isFactory,
				ftpClient, cfgFileName);

		// ask the Tracker to send the data to our datagram socket
		int resp = receiveBkndMeasurementData(ftpClient, isFactory);

		if (resp == 200) {

			if (isFactory) {
				if (newTypeList != null) {
					factoryBkndMeasureTypeList = (int[])newTypeList;
					factoryBkndMeasureFilter = cfg.getFilter();
				}

				this.factoryBkndGeneralMeasureFlag = generalBkndMeasureFlag;
				factoryBkndMeasureInProgress = true;
			} else {
				if (newTypeList != null) {
					bkndMeasureTypeList = (int[])newTypeList;
					bkndMeasureFilter = cfg.getFilter();
				}

				this.bkndGeneralMeasureFlag = generalBkndMeasureFlag;
				bkndMeasureInProgress = true;

			}

		} else {
			// Same as the foreground path: a refused start drops only the cache of the channel
			// that was being started.
			if (isFactory)
				oldfactoryBkndMeasureCfg = null;
			else
				oldbkndMeasureCfg = null;
			throw exceptionFromResponse(ftpClient, resp);
		}

	}

	// Check whether there is a background measurement
	private boolean isBkndMeasuring() {
		return bkndMeasureInProgress;
	}

	private boolean isFactoryBkndMeasuring() {
		return factoryBkndMeasureInProgress;
	}

	// ask the Tracker to send background measurement data to a new datagram
	// socket
	private int receiveBkndMeasurementData(Ftp ftpClient, boolean isFactory)
			throws TrackerException {
		int resp;
		DatagramSocket tempDgSocket = null;

		try {
			tempDgSocket = new DatagramSocket();
			tempDgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

			byte[] ipbytes = ftpClient.getIPAddress().getAddress();
			int port = tempDgSocket.getLocalPort();

			int[] ipints = new int[4];

			for (int i = 0; i < 4; i++) {
				ipints[i] = ipbytes[i];
				if (ipints[i] < 0)
					ipints[i] += 256;
			}

			// Send command with either "Bknd 1 " or "Bknd 2 " string value
			resp = ftpClient.command("bkndmeasure " + (isFactory ? "2 " : "1 ")
					+ ipints[0] + "," + ipints[1] + "," + ipints[2] + ","
					+ ipints[3] + "," + (port / 256) + "," + (port % 256),
					10000);
			// The socket is stored in the field of its channel so that the stop methods can close
			// it and readers can receive from it.
			if (isFactory) {
				factoryBkndDgSocket = tempDgSocket;
			} else {
				bkndDgSocket = tempDgSocket;
			}

		} catch (SocketException e) {
			if (tempDgSocket != null) {
				tempDgSocket.close();
			}
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		return resp;
	}

	/**
	 * Read a specified number of samples that were previously requested by a
	 * call to startBkndMeasure. This method may block until data becomes
	 * available.
	 * 
	 * @param numSamples
	 *            Number of samples to read.
	 * @returns Array of MeasureData which includes the data, sample (or
	 *          observation) time, and filtering information.
	 * @exception NoDataAvailableException
	 *                Thrown if no matching measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasureData[] readBkndMeasureData(int numSamples)
			throws TrackerException {

		return localReadBkndMeasureData(numSamples, false);

	}

	/**
	 * Read a specified number of samples that were previously requested by a
	 * call to startFactoryBkndMeasure. This method may block until data becomes
	 * available.
	 * 
	 * @param numSamples
	 *            Number of samples to read.
	 * @returns Array of MeasureData which includes the data, sample (or
	 *          observation) time, and filtering information.
	 * @exception NoDataAvailableException
	 *                Thrown if no matching measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasureData[] readFactoryBkndMeasureData(int numSamples)
			throws TrackerException {

		return localReadBkndMeasureData(numSamples, true);

	}

	// Will read data of either factory Bknd or regular Bknd
	private MeasureData[] localReadBkndMeasureData(int numSamples,
			boolean isFactory) throws TrackerException {

		boolean retry = true;

		MeasureData[] itemp = null;
		// The whole read is repeated after an FtpException. The read flag is released in finally
		// and taken again on each pass. An IOException ends the call instead.
		while (retry) {
			// retried only after an FtpException
			retry = false;

			testAndSetBkndReadData(true, isFactory);

			try {
				if (isFactory) {
					itemp = readBkndData(true, numSamples,
							factoryBkndMeasureTypeList,
							factoryBkndMeasureFilter);
				} else {
					itemp = readBkndData(false, numSamples, bkndMeasureTypeList,
							bkndMeasureFilter);
				}

			} catch (IOException e) {
				throw new CommunicationException("measurement data exception");
			} catch (FtpException fe) {
				retry = true;

			} finally {
				releaseBkndReadData(isFactory);
			}

		} // end while

		return itemp;
	}

	// Test and set the bkndReadInProgress kept in class
	private void testAndSetBkndReadData(boolean flag, boolean isFactory)
			throws TrackerException {
		synchronized (this) {
			if (!isConnected())
				throw new NotConnectedException();
			else if (isFactory) {
				// As for foreground reads, the general or point kind must match the one started,
				// and only one reader per background channel is allowed.
				if (!isFactoryBkndMeasuring() || (flag != factoryBkndGeneralMeasureFlag))
					throw new NoDataAvailableException();
				else if (factoryBkndReadInProgress) {
					throw new InterfaceBusyException(
							"Background read in progress");

				} else {
					factoryBkndReadInProgress = true;
				}

			} else { // non factory version
				if (!isBkndMeasuring() || (flag != bkndGeneralMeasureFlag))
					throw new NoDataAvailableException();
				else if (bkndReadInProgress) {
					throw new InterfaceBusyException(
							"Background read in progress");

				} else {

					bkndReadInProgress = true;
				}

			}

		}
	}

	// receive a packet, retrying on timeout while still connected
	private void receiveDgPacket(DatagramSocket dgSocket, DatagramPacket packet)
			throws IOException {
		// A receive timeout, every DATAGRAM_SOCKET_TIMEOUT ms, only leads to a retry while the
		// interface is connected. A read therefore blocks until data arrives, and a disconnect
		// turns the next timeout into an IOException.
		while (true) {
			try {
				dgSocket.receive(packet);
				return;
			} catch (InterruptedIOException e) {
				if (!(this.isConnected())) {
					throw new IOException();
				}
			}
		}

	}

	// Read the background data out from the datagram socket and return result
	private MeasureData[] readBkndData(boolean isFactory, int numSamples,
			int[] typeList, Filter filter) throws IOException, FtpException {
		MeasureData[] itemp;
		MeasureStdDev msdtemp;
		double time;
		ByteArrayInputStream bis;
		DataInputStream dis;
		Object[] data;
		Object val;
		Object[] stddev;

		itemp = new MeasureData[numSamples];

		for (int i = 0; i < numSamples; i++) {
			if (isFactory) {
				if (filter instanceof StdDevFilter) {
					factoryBkndBuf = new byte[((8 * typeList.length) + 8) * 2];
				} else {
					factoryBkndBuf = new byte[(8 * typeList.length) + 8];
				}
				factoryBkndPacket = new DatagramPacket(factoryBkndBuf,
						factoryBkndBuf.length);
				receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);

				if (factoryBkndPacket == null) {
					throw new IOException();
				} else {
					bis = new ByteArrayInputStream(factoryBkndPacket.getData());
					dis = new DataInputStream(bis);
				}

			} else {
				if (filter instanceof StdDevFilter) {
					bkndBuf = new byte[((8 * typeList.length) + 8) * 2];
				} else {
					bkndBuf = new byte[(8 * typeList.length) + 8];
				}
				bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
				receiveDgPacket(bkndDgSocket, bkndPacket);

				if (bkndPacket == null) {
					throw new IOException();
				} else {
					bis = new ByteArrayInputStream(bkndPacket.getData());
					dis = new DataInputStream(bis);
				}
			}

			// initialize temporary variables
			data = new Object[typeList.length];
			time = (double) dis.readInt() + (double) dis.readInt() / 1e6;

			for (int j = 0; j < typeList.length; j++) {
				val = readDataElement(dis, typeList[j]);
				data[j] = val;
			}

			if (filter instanceof StdDevFilter) {
				stddev = new Object[typeList.length];

				for (int j = 0; j < typeList.length; j++) {
					val = readDataElement(dis, typeList[j]);
					stddev[j] = val;
				}

				msdtemp = new MeasureStdDev(stddev);

			} else {
				msdtemp = null;
			}

			itemp[i] = new MeasureData(time, // sample time
					data, // data array
					msdtemp); // standard deviation (null if no stddev filter
			// is in force)
		}

		return itemp;
	}

	// Change the readInProgress flag in class
	private void releaseBkndReadData(boolean isFactory) {
		synchronized (this) {
			if (isFactory) {
				factoryBkndReadInProgress = false;
			} else {
				bkndReadInProgress = false;
			}

		}
	}

	/**
	 * Stop background sampling of the Tracker measurement system.
	 */
	public void stopBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, false);
	}

	/**
	 * Stop factory background sampling of the Tracker measurement system.
	 */
	public void stopFactoryBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, true);
	}

	// the last parameter determines if we work with the factory
	// instance of fetching data or the non-factory version
	private synchronized void localStopBkndMeasure(boolean flag,
			boolean isFactory) throws TrackerException {

		if (!isConnected()) {
			throw new NotConnectedException();
		}
		if (isFactory) {
			if (isFactoryBkndMeasuring()
					&& (flag == factoryBkndGeneralMeasureFlag)) {
				try {
					// Stopping the factory stream sends "bkndmeasure 2" with no address. As in
					// localStopMeasure, an I/O error or missing reply is treated as stopped.
					ftpClient.command("bkndmeasure 2", 10000); // stop
					// measurement
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpIOException fioe) { // to accept TCP disconnect
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpNoResponseException fnre) {
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpException fe) {
					throw convertFtpExc(fe);
				}
			}

		} else { // the non-factory bknd version
			if (isBkndMeasuring() && (flag == bkndGeneralMeasureFlag)) {

				try {
					ftpClient.command("bkndmeasure 1", 10000); // stop
					// measurement
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpIOException fioe) { // to accept TCP disconnect
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpNoResponseException fnre) {
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpException fe) {
					throw convertFtpExc(fe);
				}

			}
		}

	}

	/**
	 * Start background point sampling of the Tracker measurement system.
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public synchronized void startBkndMeasurePoint(MeasureCfg cfg)
			throws TrackerException {
		localStartBkndMeasurePoint(cfg, false);
	}

	/**
	 * Start factory background point sampling of the Tracker measurement
	 * system.
	 * 
	 * @param cfg
	 *            Measurement configuration object.
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg cfg)
			throws TrackerException {
		localStartBkndMeasurePoint(cfg, true);
	}

	private synchronized void localStartBkndMeasurePoint(MeasureCfg cfg,
			boolean isFactory) throws TrackerException {

		// The tags are rebuilt on every call. The config cache compares names only, so repeated
		// starts with the same configuration do not resend the file.
		DataTag[] points = new DataTag[6];

		points[0] = new DataTagDouble("target.corrected.azimuth.value");
		points[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
		points[2] = new DataTagDouble("target.corrected.zenith.value");
		points[3] = new DataTagUnsigned16("target.corrected.zenith.status");
		points[4] = new DataTagDouble("target.corrected.distance.value");
		points[5] = new DataTagUnsigned16("target.corrected.distance.status");

		localStartBkndMeasure(cfg, points, false, isFactory);

	}

	/**
	 * Read points that were previously requested by a call to
	 * startBkndMeasurePoint. This method blocks until data becomes available.
	 * 
	 * @returns Array of point data.
	 * @exception NoDataAvailableException
	 *                Thrown if no matching measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasurePointData[] readBkndMeasurePointData(int count)
			throws TrackerException {
		MeasurePointData[] itemp = null;

		testAndSetBkndReadData(false, false);

		try {
			itemp = readBkndPointData(ftpClient, false, count,
					bkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		} finally {
			releaseBkndReadData(false);
		}

		return itemp;

	}

	/**
	 * Read points that were previously requested by a call to
	 * startFactoryBkndMeasurePoint. This method blocks until data becomes
	 * available.
	 * 
	 * @returns Array of point data.
	 * @exception NoDataAvailableException
	 *                Thrown if no matching measurement is in progress
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public MeasurePointData[] readFactoryBkndMeasurePointData(int count)
			throws TrackerException {
		MeasurePointData[] itemp = null;

		testAndSetBkndReadData(false, true);

		try {
			itemp = readBkndPointData(ftpClient, true, count,
					factoryBkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		} finally {
			releaseBkndReadData(true);
		}

		return itemp;
	}

	/**
	 * Stop background point sampling of the Tracker measurement system.
	 */
	public void stopBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, false);
	}

	/**
	 * Stop factory background point sampling of the Tracker measurement
	 * system.
	 */
	public void stopFactoryBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, true);
	}

	// This reads background points. Added flag for factory data retrieval
	private MeasurePointData[] readBkndPointData(Ftp ftpClient,
			boolean isFactory, int count, Filter filter) throws IOException,
			FtpException {
		return localReadPointData(ftpClient, count, filter, true, isFactory);
	}

	/**
	 * Start asynchronous event and diagnostic messages.
	 * 
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists or async messages
	 *                are already running.
	 */
	public synchronized void startAsync() throws TrackerException {

		int[] ipints = new int[4];
		int resp;

		// Async messages cannot be started while a foreground measurement or command is running.
		readyForCommand();

		if (asyncRunning()) {
			throw new InterfaceBusyException("Async already running");
		}
		// if any exception occurs we close the socket again
		try {
			asyncSocket = new DatagramSocket();
			asyncSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

			int port = asyncSocket.getLocalPort();

			byte[] ipbytes = ftpClient.getIPAddress().getAddress();

			for (int i = 0; i < 4; i++) {
				ipints[i] = ipbytes[i];
				if (ipints[i] < 0)
					ipints[i] += 256;
			}

			resp = ftpClient.command("asyncmsg " + ipints[0] + "," + ipints[1]
					+ "," + ipints[2] + "," + ipints[3] + "," + (port / 256)
					+ "," + (port % 256), 10000);

			asyncReadInterrupted = false;
			asyncReadInProgress = false;

			if (resp == 556) {
				throw exceptionFromResponse(ftpClient, resp);
			}

		} catch (FtpException fe) {
			if (asyncSocket != null)
				asyncSocket.close();
			asyncSocket = null;
			throw convertFtpExc(fe);
		} catch (IOException ioe) {
			if (asyncSocket != null)
				asyncSocket.close();
			asyncSocket = null;
			throw new CommunicationException("IO Exception");
		}
	}

	// check for the async status ("true" if the async socket is open)
	private boolean asyncRunning() {
		if (asyncSocket != null) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Receive a sequence of Status objects from the Tracker.
	 * 
	 * @returns Array of status events.
	 */
	public Status[] statusHistory() throws TrackerException {

		Object[] objs = getHistory("\\message\\stathst.dat", Status.class);

		int num = objs.length;
		Status[] result = new Status[num];

		for (int i = 0; i < num; i++) {
			result[i] = (Status) objs[i];
		}
		return result;
	}

	// Receive a sequence of Change objects from the Tracker.
	private Change[] changeHistory() throws TrackerException {
		Object[] objs = getHistory("\\message\\eventhst.dat", Change.class);

		int num = objs.length;
		Change[] result = new Change[num];

		for (int i = 0; i < num; i++) {
			result[i] = (Change) objs[i];
		}
		return result;
	}

	/**
	 * Stop asynchronous event and diagnostic messages.
	 * 
	 * @exception TrackerException
	 *                Thrown if NotConnected condition exists.
	 */
	public synchronized void stopAsync() throws TrackerException {

		// The readiness check comes first, so async messages cannot be stopped while a foreground
		// measurement runs. Once it passes, stopping when nothing is running is a silent no-op.
		readyForCommand();

		if (!asyncRunning()) { // if nothing to do, return
			return;
		}

		try {
			// ask for no async messages
			ftpClient.command("asyncmsg", 1000);
			asyncSocket.close();
			asyncSocket = null;
			asyncPacket = null;
		} catch (FtpIOException fioe) { // to accept TCP disconnect
			asyncSocket.close();
			asyncSocket = null;
			asyncPacket = null;
		} catch (FtpNoResponseException fnre) {
			asyncSocket.close();
			asyncSocket = null;
			asyncPacket = null;
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

	}

	/**
	 * Read the next asynchronous message. This method may block until data
	 * becomes available.
	 * 
	 * @returns Alarm, Status, Change, or Diagnostic object.
	 * @exception NoDataAvailableException
	 *                Thrown if async messages are not running or no data
	 *                could be read.
	 */
	public AsyncMsg readAsyncMsg() throws TrackerException {

		String line = null;
		AsyncMsg msg = null;

		// Only the running check and the flag update need the lock. The blocking receive below
		// runs without it so that other calls can proceed.
		synchronized (this) { // Check flag and maintain integrity

			if (!asyncRunning()) {

				throw new NoDataAvailableException();
			}

			asyncReadInProgress = true;

		}

		try {

			// The loop keeps receiving until a line has been parsed into a message. A parse
			// failure in convertLineToAsync ends the call with its exception.
			while ((line == null || msg == null) && asyncReadInterrupted == false) {
				try {

					asyncBuf = new byte[256];
					asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);

					receiveDgPacket(asyncSocket, asyncPacket);

					ByteArrayInputStream bis = new ByteArrayInputStream(
							asyncPacket.getData());
					asyncInput = new BufferedReader(new InputStreamReader(bis));

					line = asyncInput.readLine(); // read string

					msg = convertLineToAsync(line); // analyze the async string
				} catch (InterruptedIOException ete) { // timeout,loop around
					// and try again

				} catch (IOException fnre) { // no data in the socket

					throw new NoDataAvailableException();
				}
			}

		} // final operation..
		finally {

			synchronized (this) { // release flag and maintain integrity
				asyncReadInProgress = false;
				// The caller is held here, waiting on this object, while asyncReadInterrupted is
				// set.
				while (asyncReadInterrupted) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}

			}

		}
		return msg;

	}

	/**
	 * Receive a sequence of Diagnostic objects from the Tracker.
	 * 
	 * @returns Array of diagnostic events.
	 */
	public Diagnostic[] diagnosticHistory() throws TrackerException {

		Object[] objs = getHistory("\\message\\diaghst.dat", Diagnostic.class);

		int num = objs.length;
		Diagnostic[] result = new Diagnostic[num];

		for (int i = 0; i < num; i++) {
			result[i] = (Diagnostic) objs[i];
		}
		return result;
	}

	// used for diagnostic, Status, change and alarm history methods
	// the type parameter selects the type of message to keep
	// returns an array of objects....which then can be casted by the method..
	private Object[] getHistory(String fileName, Class type)
			throws TrackerException {
		TrackerException te = null;
		int resp;
		ArrayList histList = null;

		readyForCommand();

		try {
			histList = new ArrayList();

			// Each history file is read line by line. Lines that do not parse are skipped, and
			// only messages whose class is exactly the requested one are kept.
			resp = ftpClient.receiveStart(fileName);
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}
			try {
				do {
					String line = ftpClient.receiveLine();
					// The end of the history is signalled by a null line or by
					// FtpNoResponseException. Both end the loop normally.
					if (line == null) {
						break;
					} else {
						try {

							AsyncMsg as = convertLineToAsync(line);
							if (type == as.getClass()) {
								histList.add(as);
							}

						} catch (DataFormatException e) {
							// do nothing; will read the next status if there is
							// one
						}
					}
				} while (true);
			} catch (FtpNoResponseException fnre) {
			} // ignore because we know the server won't
				// send
				// the "no more data" response
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} finally {
			try {
				// A non-226 end reply replaces any earlier error. If the transfer succeeded but
				// nothing matched, the result is NoDataAvailableException rather than an empty
				// array.
				resp = ftpClient.receiveEnd();
				if (226 != resp) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}

		if ((histList == null) || (histList.size() == 0)) {
			throw new NoDataAvailableException();
		}

		return histList.toArray();

	}

	// Interpret buffer line from asyncronous data as AsyncMsg type and return
	// corresponding object.
	private AsyncMsg convertLineToAsync(String line) throws TrackerException {
		AsyncMsg msg = null;

		StringTokenizer st = new StringTokenizer(line);
		try {
			String result = st.nextToken();

			// The first character of the first token selects the message kind: D diagnostic, E
			// change, S status, A alarm. Anything else is reported as a DataFormatException.
			switch (result.charAt(0)) {
			case 'D':
				msg = convertToDiag(line, st);
				break;
			case 'E':
				msg = convertToChange(line, st);
				break;
			case 'S':
				msg = convertToStatus(line, st);
				break;
			case 'A':
				msg = convertToAlarm(line, st);
				break;
			default:
				throw new NoSuchElementException();
			} // end switch
		} catch (NoSuchElementException e) {
			throw new DataFormatException();
		}

		return msg;

	}

	// Converts String Line to Diagnostic Class Object
	private Diagnostic convertToDiag(String line, StringTokenizer st) {

		int ichannel;
		int param;
		int info;
		double time;
		String tok;

		// Obtain the code that the async message concerns
		tok = st.nextToken();
		// A diagnostic line reads "D code param1 param2 task time param", with code and param in
		// hex. Codes outside diagMap, and index 0, map to category 0.
		ichannel = Integer.parseInt(tok, 16);

		if (ichannel >= 0 && ichannel < diagMap.length) {
			// Assigned to the corresponding code in the int array
			info = diagMap[ichannel];
		} else {
			info = 0;
		}

		// Send out the message
		String msg = "Code=" + ichannel + " ";
		msg += "Param1=" + st.nextToken() + " ";
		msg += "Param2=" + st.nextToken() + " ";
		msg += "Task=" + st.nextToken();

		time = Double.parseDouble(st.nextToken());
		param = Integer.parseInt(st.nextToken(), 16);

		// Generate a Diagnostic object that will be returned
		Diagnostic diag = new Diagnostic(info, // category information
				time, // time
				param, // param bitmask
				msg); // properly formatted for class constructor

		return diag;

	} // end of convert diag

	// Converts String Line to Change Class Object
	private Change convertToChange(String line, StringTokenizer st) {

		int ichannel, info, ivalue, param;
		Object value = null;
		double time;
		String tok;

		// Get the channel
		tok = st.nextToken();
		// Only the low byte of the hex channel is used. For example, "1203" gives channel 3.
		ichannel = Integer.parseInt(tok, 16) & 0x00FF;

		if (ichannel >= 0 && ichannel < changeMap.length) {
			// Assign it to the corresponding value in the int array
			info = changeMap[ichannel];
		} else {
			info = 0;
		}

		// Get the value of the changed data
		tok = st.nextToken();
		ivalue = Integer.parseInt(tok);

		switch (info) {
		case 1:
			value = new Boolean(ivalue == 1);
			break;

		// Category 2 is reported inverted relative to category 1: a raw 0 means true.
		case 2:
			value = new Boolean(ivalue == 0);
			break;

		case 3:
			value = constructDistanceMode(ivalue);
			break;

		case 4:
			try {
				// A target type code that constructTargetType rejects leaves value null instead of
				// failing the whole message.
				value = constructTargetType(ivalue);
			} catch (TrackerException te) {
			}

			break;
		}

		tok = st.nextToken();
		time = Double.parseDouble(tok);
		param = Integer.parseInt(st.nextToken(), 16);

		// Generate a Change object that will be returned
		Change change = new Change(info, // category information
				time, // time
				param, // param bitmask
				line, // properly formatted for class constructor
				value);

		return change;

	} // end of convert Change

	// Converts String Line to Status Class Object
	private Status convertToStatus(String line, StringTokenizer st) {

		int info;
		boolean onOff;
		int ichannel, param;
		double time;
		String tok;

		// Get the channel
		tok = st.nextToken();
		ichannel = Integer.parseInt(tok, 16) & 0x00FF;

		// Get the status type
		tok = st.nextToken();
		// Any token other than "on", in any case, counts as off.
		onOff = tok.compareToIgnoreCase("on") == 0;

		tok = st.nextToken();
		time = Double.parseDouble(tok);
		param = Integer.parseInt(st.nextToken(), 16);

		if (ichannel >= 0 && ichannel < statusMap.length) {
			// Assign it to the corresponding value in the int array
			info = statusMap[ichannel];
		} else {
			info = 0;
		}

		// Create the status object
		Status stat = new Status(info, // category information
				onOff, // true if the status is active
				time, // time
				param, // param bitmask
				line); // properly formatted for class constructor

		return stat;

	} // end of convert Status method

	// Converts String Line to Alarm Class Object
	private Alarm convertToAlarm(String line, StringTokenizer st) {

		boolean onOff;
		int ichannel, param;
		double time;
		String tok;

		// Get the channel
		tok = st.nextToken();
		// Alarm channels are decimal, not hex, and are passed through unmapped.
		ichannel = Integer.parseInt(tok);

		// Get the status type
		tok = st.nextToken();
		onOff = tok.compareToIgnoreCase("on") == 0;

		tok = st.nextToken();
		time = Double.parseDouble(tok);
		param = Integer.parseInt(st.nextToken(), 16);

		// Create the Alarm Object
		Alarm alarm = new Alarm(ichannel, // channel
				onOff, // true if the status is active
				time, // time
				param, // param bitmask
				line); // properly formatted for class constructor

		return alarm;

	} // end of convert Alarm method

	/**
	 * Receive a sequence of Alarm objects from the Tracker.
	 * 
	 * @returns Array of alarm events.
	 */
	public Alarm[] alarmHistory() throws TrackerException {

		Object[] objs = getHistory("\\message\\alarmhst.dat", Alarm.class);

		int num = objs.length;
		Alarm[] result = new Alarm[num];

		for (int i = 0; i < num; i++) {
			result[i] = (Alarm) objs[i];
		}
		return result;
	}

	/**
	 * Write the given values to the given data tags.
	 * 
	 * @param points
	 *            data tags to write
	 * @param values
	 *            values to write, one per data tag
	 * @exception TrackerException
	 *                Thrown if writing to the Tracker failed.
	 */
	public synchronized void writeOneTimeData(DataTag[] points, Object[] values)
			throws TrackerException {
		TrackerException te = null;
		int resp;

		readyForCommand();
		// A one-time write is two transfers: the tag names go to single.arg first, then the binary
		// values go to singlbin.dat in the same order.
		writeOneTimePoints(points);

		try {
			resp = ftpClient.sendStart("\\data\\singlbin.dat");
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		int[] typeList = createTypeList(points);

		try {
			for (int i = 0; i < points.length; i++) {
				// values must hold at least points.length entries, of type Short, Integer, Long or
				// Double to match each tag's type. Any other type makes the cast fail.
				writeDataElement(values[i], typeList[i]);
			}
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} finally {
			try {
				resp = ftpClient.sendEnd(10000);
				// Unlike sendMeasureCfg, a non-226 end reply here replaces an earlier write error.
				if (226 != resp) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}
	}

	// Write a data point padded to 8 bytes based on its type.
	private void writeDataElement(Object value, int type) throws FtpException {
		switch (type) {
		case UNSIGNED8: {
			// Each value is padded with zeros to 8 bytes, mirroring the slot layout used when
			// reading.
			byte b = (byte) (((Short) value).shortValue() & 0xff);
			ftpClient.sendByte(b);
			ftpClient.sendByte((byte) 0);
			ftpClient.sendUnsignedShort(0);
			ftpClient.sendUnsignedInt(0L);
		}
			break;

		case UNSIGNED16:
			ftpClient.sendUnsignedShort(((Integer) value).intValue());
			ftpClient.sendUnsignedShort(0);
			ftpClient.sendUnsignedInt(0L);
			break;

		case UNSIGNED32:
			ftpClient.sendUnsignedInt(((Long) value).longValue());
			ftpClient.sendUnsignedInt(0L);
			break;

		case DOUBLE:
			ftpClient.sendDouble(((Double) value).doubleValue());
			break;

		default:
			break;
		}
	}

	/**
	 * Read the current values of the given data tags.
	 * 
	 * @param points
	 *            data tags to read
	 * @returns the values, one per data tag
	 * @exception TrackerException
	 *                Thrown if reading from the Tracker failed.
	 */
	public synchronized Object[] readOneTimeData(DataTag[] points)
			throws TrackerException {
		TrackerException te = null;
		int resp;

		readyForCommand();
		writeOneTimePoints(points);

		Object[] values = new Object[points.length];
		int[] typeList = createTypeList(points);

		try {
			resp = ftpClient.receiveStart("\\data\\singlbin.dat");
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			for (int i = 0; i < points.length; i++) {
				// Values come back in tag order, as Short, Integer, Long or Double depending on
				// the tag type.
				values[i] = readDataElement(ftpClient, typeList[i]);
			}
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} finally {
			try {
				resp = ftpClient.receiveEnd();
				if (226 != resp) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}

		return values;
	}

	// send the names of the data tags for a one time read or write
	private void writeOneTimePoints(DataTag[] points) throws TrackerException {
		TrackerException te = null;
		int resp;

		try {
			resp = ftpClient.sendStart("\\data\\single.arg");
			if (resp != 150) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			for (int i = 0; i < points.length; i++) {
				ftpClient.sendLine(points[i].getName());
			}
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} finally {
			try {
				resp = ftpClient.sendEnd(10000);
				if (resp != 226 && te == null) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}
	}

	// Read a data point padded to 8 bytes from the FTP data channel based
	// on its type.
	private Object readDataElement(Ftp ftpClient, int type) throws FtpException {
		Object retValue = null;

		switch (type) {
		case UNSIGNED8: {
			short b = (short) (ftpClient.receiveByte());
			b = (short) (b & 0x0ff);
			retValue = new Short(b);
			ftpClient.receiveSkip(7);
		}
			break;

		case UNSIGNED16:
			retValue = new Integer(ftpClient.receiveUnsignedShort());
			ftpClient.receiveSkip(6);
			break;

		case UNSIGNED32:
			retValue = new Long(ftpClient.receiveUnsignedInt());
			ftpClient.receiveSkip(4);
			break;

		case DOUBLE:
			retValue = new Double(ftpClient.receiveDouble());
			break;

		default:
			break;
		}
		return retValue;
	}

	public boolean connected() throws TrackerException {
		return isConnected();
	}

	public boolean targetPresent() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("target.state");
		// target.state 2 is TargetState.TARGET_PRESENT. A marginal target (1) counts as absent.
		if (((Long) readOneTimeData(requests)[0]).intValue() == 2) {
			return true;
		}
		return false;
	}

	public boolean targetLocationValid() throws TrackerException {
		DataTag[] requests = new DataTag[3];
		requests[0] = new DataTagUnsigned16("target.corrected.azimuth.status");
		requests[1] = new DataTagUnsigned16("target.corrected.zenith.status");
		requests[2] = new DataTagUnsigned16("target.corrected.distance.status");
		Object[] info = readOneTimeData(requests);
		if (((Integer) info[0]).intValue() == 0
				&& ((Integer) info[1]).intValue() == 0
				&& ((Integer) info[2]).intValue() == 0) {
			return true;
		}
		return false;
	}

	public boolean motorsOn() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("servo.motor_state.current");
		// servo.motor_state.current 1 is MotorState.ON. The manual and failed states all count as
		// off.
		if (((Long) readOneTimeData(requests)[0]).intValue() == 1) {
			return true;
		}
		return false;
	}

	public boolean initialized() throws TrackerException {
		return initialized(true);
	}

	public boolean initialized(boolean bSkipWarmUpCheck)
			throws TrackerException {
		DataTag[] requests = new DataTag[4];
		DataTag[] zeroCorrect = new DataTag[1];

		requests[0] = new DataTagUnsigned32("servo.motor_state.current");
		requests[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
		requests[2] = new DataTagUnsigned16(
				"position_device.azimuth_encoder.reading.status");
		requests[3] = new DataTagUnsigned16(
				"position_device.zenith_encoder.reading.status");

		Object[] info = readOneTimeData(requests);

		// motors must be off or on
		if (((Long) info[0]).longValue() != 0
				&& ((Long) info[0]).longValue() != 1) {
			return false;
		}

		// not initialized bit
		if ((((Integer) info[1]).intValue() & 0x20) != 0) {
			return false;
		}

		// Both encoder statuses must be clear of bit 1 (data error) and bit 0x20 (not
		// initialized).
		if ((1 & ((Integer) info[2]).intValue()) == 0
				&& (0x20 & ((Integer) info[2]).intValue()) == 0
				&& (1 & ((Integer) info[3]).intValue()) == 0
				&& (0x20 & ((Integer) info[3]).intValue()) == 0) {
			if (!bSkipWarmUpCheck) {
				zeroCorrect[0] = new DataTagUnsigned16(
						"system.zero_correct.time.status");
				// Only when the warm-up check is not skipped: a non-zero zero-correction status
				// also means not initialized.
				if (((Integer) readOneTimeData(zeroCorrect)[0]).intValue() != 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean trackingOn() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("servo.tracking_mode");
		// The value is inverted: TrackingMode.ON is 0.
		if (((Long) readOneTimeData(requests)[0]).intValue() == 0) {
			return true;
		}
		return false;
	}

	public boolean admCapable() throws TrackerException {
		return isADMCapable;
	}

	public boolean admOnlyCapable() {
		return isADMOnlyCapable;
	}

	public boolean interferometerCapable() throws TrackerException {
		return isIFMCapable;
	}

	public boolean levelCapable() throws TrackerException {
		return isLevelCapable;
	}

	public DistanceMode distanceMeasureMode() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("system.distance_mode");
		return constructDistanceMode((int) ((Long) readOneTimeData(requests)[0])
				.longValue());
	}

	private DistanceMode constructDistanceMode(int mode) {
		switch (mode) {
		case 0:
			return new UserSpecifiedDistance();
		case 1:
			return new InterferometerOnly();
		case 2:
			return new InterferometerSetByADM();
		case 3:
			return new ADMOnly();
		default:
			// Any unknown mode code is reported as interferometer only rather than failing.
			return new InterferometerOnly();
		}
	}

	public TargetType targetType() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("target.type");
		return constructTargetType((int) ((Long) readOneTimeData(requests)[0])
				.longValue());
	}

	private TargetType constructTargetType(int type) throws TrackerException {
		switch (type) {
		case 0:
			// Codes follow TypeOfTarget. Code 4 is the user SMR, reported with diameter 0.0, and
			// an unknown code throws.
			return new SMRTargetType(0.0381);
		case 1:
			return new MirrorTargetType();
		case 2:
			return new SMRTargetType(0.0127);
		case 3:
			return new SMRTargetType(0.022225);
		case 4:
			return new SMRTargetType(0.0);
		case 5:
			return new WindowedSMRTargetType(0.0381);
		case 6:
			return new WindowedSMRTargetType(0.022225);
		default:
			throw new UnsupportedFeatureException("Target type not supported.");
		}
	}

	public boolean backsightOrientation() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("system.orientation");
		if (((Long) readOneTimeData(requests)[0]).intValue() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Run the level and return its reading.
	 * 
	 * @exception TrackerException
	 *                Thrown if the level is not installed or returns an error.
	 */
	public LevelData measureLevel() throws TrackerException {
		DataTag[] requests = new DataTag[6];

		// Checked before the level runs, so a Tracker without a level never receives the 2-minute
		// "level run" command.
		if (!isLevelCapable) {
			throw new UnsupportedFeatureException("Level not installed");
		}

		trackerCommand("level run", 120000);

		requests[0] = new DataTagDouble("fine_level.tilt.rx.value");
		requests[1] = new DataTagUnsigned16("fine_level.tilt.rx.status");
		requests[2] = new DataTagDouble("fine_level.tilt.ry.value");
		requests[3] = new DataTagUnsigned16("fine_level.tilt.ry.status");
		requests[4] = new DataTagDouble("fine_level.tilt.rz.value");
		requests[5] = new DataTagUnsigned16("fine_level.tilt.rz.status");

		Object[] info = readOneTimeData(requests);

		int rxStatus = ((Integer) info[1]).intValue();
		int ryStatus = ((Integer) info[3]).intValue();
		int rzStatus = ((Integer) info[5]).intValue();

		// Error bits are tested before inaccurate bits, so an axis with both is reported as "Level
		// error".
		if ((rxStatus & 1) != 0 || (ryStatus & 1) != 0 || (rzStatus & 1) != 0) {
			throw new InternalDeviceFailureException("Level error");
		}
		if ((rxStatus & 2) != 0 || (ryStatus & 2) != 0 || (rzStatus & 2) != 0) {
			throw new InternalDeviceFailureException("Level inaccurate");
		}

		return new LevelData(((Double) info[0]).doubleValue(),
				((Double) info[2]).doubleValue(), ((Double) info[4])
						.doubleValue());
	}

	/**
	 * Read the external material temperature.
	 * 
	 * @exception TrackerException
	 *                Thrown if the sensor is missing, disabled or returns an
	 *                error.
	 */
	public MaterialTemperatureData measureMaterialTemperature()
			throws TrackerException {
		DataTag[] requests = new DataTag[3];

		requests[0] = new DataTagDouble("weather.current.ext_material.value");
		requests[1] = new DataTagUnsigned16(
				"weather.current.ext_material.status");
		requests[2] = new DataTagUnsigned32(
				"weather.current.ext_material.count");

		Object[] info = readOneTimeData(requests);

		double temperature = ((Double) info[0]).doubleValue();
		int status = ((Integer) info[1]).intValue();
		int count = (int) ((Long) info[2]).longValue();

		// A count of 0 means no sensor answered. The status bits are tested afterwards in the
		// order disabled, inaccurate, error.
		if (count == 0) {
			throw new InternalDeviceFailureException("Sensor not found");
		}
		if ((status & 0x80) != 0) {
			throw new InternalDeviceFailureException("Sensor disabled");
		}
		if ((status & 2) != 0) {
			throw new InternalDeviceFailureException("Sensor inaccurate");
		}
		if ((status & 1) != 0) {
			throw new InternalDeviceFailureException("Sensor error");
		}

		return new MaterialTemperatureData(temperature, count);
	}

	/**
	 * Load and start an application from its jar files.
	 * 
	 * @param appName
	 *            name of the application
	 * @param parameters
	 *            parameters passed to the application
	 * @param tracker
	 *            the Tracker passed to the application
	 * @param frame
	 *            the parent frame passed to the application
	 * @exception TrackerException
	 *                Thrown if the application is unknown, already running or
	 *                could not be started.
	 */
	public TrackerApp startApplication(String appName, String parameters,
			Tracker tracker, JFrame frame) throws TrackerException {
		Class[] argTypes = new Class[3];
		Object[] args = new Object[3];

		readyForCommand();

		AppRec ar = findAppInfo(appName);

		// The first application started fixes the initial source of the class loader. Later starts
		// compare against it.
		if (!initialLocalAppValueSet) {
			loadingLocalApp = ar.readFromLocal;
			initialLocalAppValueSet = true;
		}

		// switching between local and Tracker jars needs a fresh class loader
		if (loadingLocalApp != ar.readFromLocal) {
			// Switching between Tracker and local jars drops every cached jar along with the
			// loader. Classes from one source are never resolved against jars of the other.
			closeCachedJars();
			jarClassLoader = null;
			jarClassLoader = new JarClassLoader();
			loadingLocalApp = ar.readFromLocal;
		}

		if (ar.isSet()) {
			throw new ApplicationFailedException("Application already running");
		}

		try {
			jarClassLoader.setAppName(appName);
			Class appClass = jarClassLoader.loadClass(ar.fullQualifiedName);

			argTypes[0] = String.class;
			argTypes[1] = Tracker.class;
			argTypes[2] = JFrame.class;
			Constructor constructor = appClass.getConstructor(argTypes);

			args[0] = parameters;
			args[1] = tracker;
			args[2] = frame;
			TrackerApp app = (TrackerApp) constructor.newInstance(args);

			// Marks the first record with this name as running. findAppInfo returns that same
			// first record, so isSet() later sees it.
			for (int i = 0; i < maintainApp.size(); i++) {
				AppRec rec = (AppRec) maintainApp.get(i);
				if (rec.appName.equals(appName)) {
					rec.set(app);
					maintainApp.set(i, rec);
					return app;
				}
			}
			return app;

		} catch (FtpException fe) {
			PrintException.print(fe);
			throw new ApplicationFailedException("Could not invoke application");
		} catch (ClassNotFoundException cnfe) {
			PrintException.print(cnfe);
			throw new ApplicationFailedException(cnfe.getMessage());
		} catch (IllegalAccessException iae) {
			PrintException.print(iae);
			throw new ApplicationFailedException("Illegal access");
		} catch (InstantiationException ie) {
			PrintException.print(ie);
			throw new ApplicationFailedException("Instantiation failed");
		} catch (NoSuchMethodException nsme) {
			PrintException.print(nsme);
			throw new ApplicationFailedException("Could not get constructor");
		} catch (InvocationTargetException ite) {
			PrintException.print(ite);
			throw new ApplicationFailedException("Could not invoke application");
		}
	}

	// read the application list and the optional hardware from the Tracker's
	// capability file, then add the local applications
	private void setAppInfo() throws TrackerException {
		maintainApp = new LinkedList();
		String line = "";

		try {
			int resp = ftpClient.receiveStart("\\signatur\\capability.dat");
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			// capability.dat is read as bracketed sections. Only APPS and OPTIONAL HARDWARE are
			// interpreted, and every other section is skipped up to a blank line or the next
			// bracket.
			while (line != null) {
				line = ftpClient.receiveLine();
				if (line == null || line.indexOf('[') == -1) {
					continue;
				}

				String section = line.substring(1, line.indexOf(']'));

				// Each APPS line is "name, class, jars". The jars are quoted names separated by
				// spaces, so a jar name cannot contain a space.
				if (section.toUpperCase(Locale.ENGLISH).equals("APPS")) {
					line = ftpClient.receiveLine();
					while (line != null && !line.equals("")
							&& line.indexOf('[') == -1) {
						StringTokenizer st = new StringTokenizer(line, ",");
						String appName = st.nextToken().trim();
						String className = st.nextToken().trim();
						String jarList = st.nextToken().trim();

						// jar names are given in quotes, separated by spaces
						StringTokenizer jarTokens = new StringTokenizer(jarList,
								" ");
						int numJars = jarTokens.countTokens();
						Object[] jarFileName = new Object[2];
						String[] jarNames = new String[numJars];
						for (int i = 0; i < numJars; i++) {
							String jar = jarTokens.nextToken().trim();
							// The quotes are stripped. For example, the token "\"core.jar\""
							// becomes core.jar.
							jarNames[i] = jar.substring(1, jar.indexOf('"', 1));
						}

						jarFileName[JAR_FROM_TRACKER] = jarNames;
						maintainApp.add(new AppRec(appName, className,
								jarFileName, false));
						line = ftpClient.receiveLine();
					}
					// The outer loop reads a fresh line before testing for a header. A header that
					// directly follows the last entry of a section, with no blank line between, is
					// consumed as the terminator and its section is lost.
					continue;
				}

				if (section.toUpperCase(Locale.ENGLISH).equals(
						"OPTIONAL HARDWARE")) {
					boolean installed = false;
					for (line = ftpClient.receiveLine(); line != null
							&& !line.equals("") && line.indexOf('[') == -1; line = ftpClient
							.receiveLine()) {
						StringTokenizer st = new StringTokenizer(line, " ");
						String hardware = st.nextToken().trim().toUpperCase(
								Locale.ENGLISH);
						// Hardware lines have three tokens, for example "ADM = 1". The middle
						// token is ignored.
						st.nextToken();
						String value = st.nextToken().trim();

						// A value other than 0 or 1 keeps the installed state of the previous
						// line.
						if (value.equals("0")) {
							installed = false;
						} else if (value.equals("1")) {
							installed = true;
						}

						if (hardware.equals("IFM")) {
							isIFMCapable = installed;
						} else if (hardware.equals("ADM")) {
							isADMCapable = installed;
						} else if (hardware.equals("LEVEL")) {
							isLevelCapable = installed;
						}
					}
					// As for APPS, the header line that ended this section has already been
					// consumed.
					continue;
				}

				// skip other sections
				for (line = ftpClient.receiveLine(); line != null
						&& !line.equals("") && line.indexOf('[') == -1; line = ftpClient
						.receiveLine()) {
				}
			}
		} catch (FtpException fe) {
			// A transfer error ends the parsing with whatever was read so far. It does not fail
			// the connect, and the local applications are still added.
			PrintException.print(fe);
		} finally {
			try {
				ftpClient.receiveEnd();
			} catch (FtpException fe) {
			}
		}

		loadLocalApp();
	}

	// add the applications listed in the local apps/Apps.txt file
	private void loadLocalApp() {
		// Apps.txt is looked up next to Tracker.jar. A missing or unreadable file is ignored,
		// leaving only the Tracker's list.
		fileDirectory = findClassPath();

		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					fileDirectory + "/apps/Apps.txt"));
			String line;

			while ((line = reader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, ",");
				String appName = st.nextToken().trim();
				String className = st.nextToken().trim();
				String jarList = st.nextToken().trim();
				String options = st.nextToken().trim();

				StringTokenizer jarTokens = new StringTokenizer(jarList, " ");
				int numJars = jarTokens.countTokens();
				String[] jarNames = new String[numJars];
				for (int i = 0; i < numJars; i++) {
					String jar = jarTokens.nextToken().trim();
					// Local jar names carry an /apps/ prefix and are resolved against
					// fileDirectory. They never share a jarCache key with a jar of the same name
					// on the Tracker.
					jarNames[i] = "/apps/" + jar.substring(1, jar.indexOf('"', 1));
				}

				StringTokenizer optionTokens = new StringTokenizer(options, "=");
				boolean loadFirst;
				// The fourth field must read LOADFIRST=TRUE, in any case, for the local jars to be
				// preferred. Any other option means Tracker jars first.
				if (optionTokens.nextToken().trim().toUpperCase(Locale.ENGLISH)
						.equals("LOADFIRST")) {
					if (optionTokens.nextToken().trim().toUpperCase(
							Locale.ENGLISH).equals("TRUE")) {
						loadFirst = true;
					} else {
						loadFirst = false;
					}
				} else {
					loadFirst = false;
				}

				// update an application already known from the Tracker
				int i;
				// An application also listed by the Tracker gets the local jar list and preference
				// added to its record. Otherwise a new local-only record is appended.
				for (i = 0; i < maintainApp.size(); i++) {
					AppRec ar = (AppRec) maintainApp.get(i);
					if (appName.equals(ar.appName)) {
						ar.readFromLocal = loadFirst;
						ar.jarFileName[JAR_FROM_LOCAL] = jarNames;
						break;
					}
				}

				if (i == maintainApp.size()) {
					Object[] jarFileName = new Object[2];
					jarFileName[JAR_FROM_LOCAL] = jarNames;
					maintainApp.add(new AppRec(appName, className, jarFileName,
							true));
				}
			}

			reader.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	// find the directory that contains Tracker.jar in the class path
	private String findClassPath() {
		// The class path is split on ';' and each entry on '\\', so only Windows-style paths are
		// recognised. For example, "C:\\tools\\lib\\Tracker.jar" gives "C:/tools/lib", a bare
		// "Tracker.jar" gives ".", and no match gives null.
		StringTokenizer st = new StringTokenizer(System
				.getProperty("java.class.path"), ";");
		int numPaths = st.countTokens();

		for (int i = 0; i < numPaths; i++) {
			String path = st.nextToken().trim();
			StringTokenizer dirTokens = new StringTokenizer(path, "\\");
			int numDirs = dirTokens.countTokens();
			String directory = "";

			for (int j = 0; j < numDirs; j++) {
				String dir = dirTokens.nextToken().trim();
				if (dir.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")) {
					return directory.length() > 0 ? directory.substring(0,
							directory.length() - 1) : ".";
				}
				directory += dir + "/";
			}
		}
		return null;
	}

	// clear the application list, unless an application is still running
	private void clearAppInfo() throws TrackerException {
		if (maintainApp.size() == 0) {
			return;
		}

		// The list is kept unchanged while any application is running, and the caller gets
		// InterfaceBusyException.
		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet()) {
				throw new InterfaceBusyException("Application running");
			}
		}

		maintainApp.clear();
	}

	// find the first record of the application; a later record that loads
	// from local jars makes it load from local jars
	private AppRec findAppInfo(String appName) throws TrackerException {
		for (int i = 0; i < maintainApp.size(); i++) {
			AppRec ar = (AppRec) maintainApp.get(i);
			if (appName.equals(ar.appName)) {
				// Only the first later record with the same name is consulted. If it prefers local
				// jars, the first record is switched to local and is the one returned.
				for (int j = i + 1; j < maintainApp.size(); j++) {
					AppRec other = (AppRec) maintainApp.get(j);
					if (appName.equals(other.appName)) {
						if (other.readFromLocal) {
							ar.readFromLocal = other.readFromLocal;
						}
						return ar;
					}
				}
				return ar;
			}
		}

		throw new ApplicationFailedException("Unknown application name");
	}

	public void modifyApplication(String appName, String parameters)
			throws TrackerException {
		synchronized (this) {
			AppRec ar = findAppInfo(appName);
			if (ar.isSet()) {
				ar.app.modifyParameters(parameters);
			}
		}
	}

	public TrackerApp stopApplication(String appName) throws TrackerException {
		return stopApplication(appName, true);
	}

	private void localStopApplication(AppRec ar) {
		ar.app.stop();
		ar.clear();
	}

	public String[] startedApplications() throws TrackerException {
		int numStarted = 0;

		// Returns null rather than an empty array when nothing is running.
		if (maintainApp.size() == 0) {
			return null;
		}

		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet()) {
				numStarted++;
			}
		}

		if (numStarted == 0) {
			return null;
		}

		String[] result = new String[numStarted];
		int pos = 0;
		for (int i = 0; i < maintainApp.size(); i++) {
			AppRec ar = (AppRec) maintainApp.get(i);
			if (ar.isSet()) {
				result[pos] = ar.appName;
				pos++;
			}
		}
		return result;
	}

	public synchronized String[] availableApplications()
			throws TrackerException {
		String[] result = new String[maintainApp.size()];
		for (int i = 0; i < maintainApp.size(); i++) {
			result[i] = ((AppRec) maintainApp.get(i)).appName;
		}
		return result;
	}

	/**
	 * Copy a local file to the Tracker.
	 * 
	 * @param localFile
	 *            path of the local file
	 * @param remoteFile
	 *            path of the file on the Tracker
	 * @exception TrackerException
	 *                Thrown if the transfer failed.
	 */
	public void writeFile(String localFile, String remoteFile)
			throws TrackerException {
		readyForCommand();

		FileInputStream fis;
		try {
			fis = new FileInputStream(localFile);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e) {
			throw new FileAccessException(e.toString());
		}

		try {
			int resp = ftpClient.sendStart(remoteFile);
			if (resp != 150) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			int available = fis.available();
			// The file is sent in blocks of FILE_XFER_BUFFER_SIZE bytes based on available(). For
			// example, 3000 bytes go as two blocks of 1200 and one of 600.
			int numBlocks = available / FILE_XFER_BUFFER_SIZE;
			if (numBlocks > 0) {
				byte[] block = new byte[FILE_XFER_BUFFER_SIZE];
				for (int i = 0; i < numBlocks; i++) {
					fis.read(block);
					ftpClient.sendBuffer(block);
				}
			}
			int remainder = available % FILE_XFER_BUFFER_SIZE;
			if (remainder > 0) {
				byte[] block = new byte[remainder];
				fis.read(block);
				ftpClient.sendBuffer(block);
			}
		} catch (FtpException fe) {
			try {
				ftpClient.sendAbort();
			} catch (FtpException e) {
			}
			throw convertFtpExc(fe);
		} catch (IOException ioe) {
			try {
				ftpClient.sendAbort();
			} catch (FtpException e) {
			}
			throw new FileAccessException(ioe.toString());
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}

		try {
			int resp = ftpClient.sendEnd();
			if (resp != 226) {
				throw exceptionFromResponse(ftpClient, resp);
			}
		} catch (FtpException fe) {
			throw convertFtpExc(fe);
		}
	}

	/**
	 * Copy a file from the Tracker to a local file.
	 * 
	 * @param localFile
	 *            path of the local file
	 * @param remoteFile
	 *            path of the file on the Tracker
	 * @exception TrackerException
	 *                Thrown if the transfer failed.
	 */
	public void readFile(String localFile, String remoteFile)
			throws TrackerException {
		TrackerException te = null;

		readyForCommand();

		byte[] block = new byte[FILE_XFER_BUFFER_SIZE];
		FileOutputStream fos;
		try {
			// An existing local file is truncated, not appended to.
			fos = new FileOutputStream(localFile, false);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e) {
			throw new FileAccessException(e.toString());
		}

		try {
			int resp = ftpClient.receiveStart(remoteFile);
			if (150 != resp) {
				throw exceptionFromResponse(ftpClient, resp);
			}

			int numRead;
			do {
				// Blocks are copied until receiveBuffer returns 0 or less.
				numRead = ftpClient.receiveBuffer(block);
				if (numRead > 0) {
					fos.write(block, 0, numRead);
				}
			} while (numRead > 0);
		} catch (FtpException fe) {
			te = convertFtpExc(fe);
		} catch (IOException ioe) {
			te = new FileAccessException(ioe.toString());
		} finally {
			try {
				// The local file is closed before the transfer is ended, so it is complete even
				// when the end reply reports an error.
				fos.close();
			} catch (IOException e) {
			}
			try {
				int resp = ftpClient.receiveEnd();
				if (226 != resp) {
					te = exceptionFromResponse(ftpClient, resp);
				}
			} catch (FtpException fe) {
				if (te == null) {
					te = convertFtpExc(fe);
				}
			}
		}

		if (te != null) {
			throw te;
		}
	}

	/**
	 * Change the configuration of an alarm on the connected Tracker
	 * 
	 * @param alarmNumber
	 *            Index of the alarm (1 to 8).
	 * @param cfg
	 *            Alarm configuration
	 * @exception TrackerException
	 *                Thrown if writing to the Tracker failed.
	 */
	public void changeAlarmCfg(int alarmNumber, AlarmType cfg)
			throws TrackerException {

		DataTag[] requests = new DataTag[3];
		Object[] values = new Object[3];
		String addVal = "";

		// Alarms are numbered 1 to 8. The three tags are always written together, as type,
		// setpoint and deviation.
		if (alarmNumber < 1 || alarmNumber > 8) {
			throw new UnsupportedFeatureException("Unknown alarm number");
		}

		addVal = "alarm." + alarmNumber;

		requests[0] = new DataTagUnsigned32(addVal + ".type");
		requests[1] = new DataTagDouble(addVal + ".setpoint");
		requests[2] = new DataTagDouble(addVal + ".deviation");

		fillAlarmData(cfg, values);

		writeOneTimeData(requests, values);
	}

	// fill type, setpoint and deviation of an alarm
	private void fillAlarmData(AlarmType cfg, Object[] values)
			throws TrackerException {
		if (cfg instanceof DeviationAlarm) {
			// Type codes follow AlarmSelect: 0 none, 1 deviation, 2 high, 3 low.
			values[0] = new Long(1L);
			values[1] = new Double(((DeviationAlarm) cfg).getSetPoint());
			values[2] = new Double(((DeviationAlarm) cfg).getDeviation());
		} else if (cfg instanceof NullAlarm) {
			values[0] = new Long(0L);
			// All three tags are written on every change, so alarm types without a setpoint or
			// deviation write the fixed values shown.
			values[1] = new Double(20.0);
			values[2] = new Double(5.0);
		} else if (cfg instanceof HighAlarm) {
			values[0] = new Long(2L);
			values[1] = new Double(((HighAlarm) cfg).getSetPoint());
			values[2] = new Double(5.0);
		} else if (cfg instanceof LowAlarm) {
			values[0] = new Long(3L);
			values[1] = new Double(((LowAlarm) cfg).getSetPoint());
			values[2] = new Double(5.0);
		} else {
			throw new UnsupportedFeatureException("Unknown alarm type");
		}
	}

	/**
	 * Read the configuration of an alarm on the connected Tracker
	 * 
	 * @param alarmNumber
	 *            Index of the alarm (1 to 8).
	 * @exception TrackerException
	 *                Thrown if reading from the Tracker failed.
	 */
	public AlarmType alarmCfg(int alarmNumber) throws TrackerException {

		DataTag[] requests = new DataTag[3];
		String addVal = "";

		if (alarmNumber < 1 || alarmNumber > 8) {
			throw new UnsupportedFeatureException("Unknown alarm number");
		}

		addVal = "alarm." + alarmNumber;

		requests[0] = new DataTagUnsigned32(addVal + ".type");
		requests[1] = new DataTagDouble(addVal + ".setpoint");
		requests[2] = new DataTagDouble(addVal + ".deviation");

		Object[] info = readOneTimeData(requests);

		return getAlarmType(alarmNumber, info);
	}

	// build the alarm type from type, setpoint and deviation
	private AlarmType getAlarmType(int alarmNumber, Object[] info)
			throws TrackerException {
		long type = ((Long) info[0]).longValue();

		if (type == 0) {
			return new NullAlarm();
		} else if (type == 2) {
			return new HighAlarm(((Double) info[1]).doubleValue());
		} else if (type == 3) {
			return new LowAlarm(((Double) info[1]).doubleValue());
		} else if (type == 1) {
			return new DeviationAlarm(((Double) info[1]).doubleValue(),
					((Double) info[2]).doubleValue());
		}
		// Any unknown type code is reported as NullAlarm.
		return new NullAlarm();
	}

	/**
	 * Query the type of an external temperature sensor.
	 * 
	 * @param sensorNumber
	 *            External sensor port number (1 to 8).
	 * @exception TrackerException
	 *                Thrown if NotConnected or not supported.
	 */
	public ExtTempType externalTempType(int sensorNumber)
			throws TrackerException {

		DataTag[] requests = new DataTag[1];
		ExtTempType result;

		if (sensorNumber < 1 || sensorNumber > 8) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}

		String val = "weather.device.temperature." + "ext" + sensorNumber
				+ ".type";

		requests[0] = new DataTagUnsigned32(val);

		Object[] info = readOneTimeData(requests);

		// Codes follow TempSensorType. Anything other than 1 (air) or 2 (material) is reported as
		// no sensor.
		if (((Long) info[0]).longValue() == 1) {
			result = new AirExtTemp();
		} else if (((Long) info[0]).longValue() == 2) {
			result = new MaterialExtTemp();
		} else {
			result = new NullExtTemp();
		}

		return result;
	}

	/**
	 * Set the type of an external temperature sensor. Not supported.
	 * 
	 * @param sensorNumber
	 *            External sensor port number
	 * @param temptype
	 *            Type of external temperature sensor.
	 * @exception TrackerException
	 *                Always thrown.
	 */
	public void changeExternalTempType(int sensorNumber, ExtTempType temptype)
			throws TrackerException {
		throw new UnsupportedFeatureException(
				"Can't change external temp type.");

	}

	/**
	 * Returns whether or not the type of a connected external temp sensor can
	 * be changed
	 * 
	 * @exception TrackerException
	 */
	public boolean externalTempTypeChangeable() throws TrackerException {
		return false;

	}

	/**
	 * Returns the number of external temperature sensors on the device.
	 * 
	 * @returns Number of external temperature sensors supported by the device.
	 * @exception TrackerException
	 */
	public int numExternalTempSensors() throws TrackerException {
		return 8;

	}

	/**
	 * This function queries the device for a temperature reading from an
	 * external sensor.
	 * 
	 * @param sensorNumber
	 *            Number of external temperature sensor (1 to 8).
	 * @exception TrackerException
	 *                Thrown if command cannot be completed.
	 */
	public double measureExternalTempSensor(int sensorNumber)
			throws TrackerException {

		DataTag[] requests = new DataTag[2];
		String valVal = "";
		String statVal = "";

		if (sensorNumber < 1 || sensorNumber > 8) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}

		int status;

		valVal = "weather.device.temperature." + "ext" + sensorNumber
				+ ".reading.value";
		statVal = "weather.device.temperature." + "ext" + sensorNumber
				+ ".reading.status";

		requests[0] = new DataTagDouble(valVal);
		requests[1] = new DataTagUnsigned16(statVal);

		Object[] info = this.readOneTimeData(requests);

		status = ((Integer) info[1]).intValue();

		// The error bit is tested before the inaccurate bit.
		if ((status & 0x0001) != 0) {
			throw new InternalDeviceFailureException("Sensor error");
		} else if ((status & 0x0002) != 0) {
			throw new InternalDeviceFailureException("Sensor inaccurate");
		} else {
			return ((Double) info[0]).doubleValue();
		}
	}

	/**
	 * Query the users access rights.
	 * 
	 * @returns True if the current user has standard privileges.
	 * @exception NotConnectedException
	 */
	public boolean standardPrivilege() throws TrackerException {

		if (!isConnected())
			throw new NotConnectedException();
		else if (this.accessLevel >= ACCESS_STANDARD) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Query the users access rights.
	 * 
	 * @returns True if the current user has administrator privileges.
	 * @exception NotConnectedException
	 *                .
	 */
	public boolean adminPrivilege() throws TrackerException {

		if (!isConnected())
			throw new NotConnectedException();
		else if (this.accessLevel >= ACCESS_ADMIN) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Query the users access rights.
	 * 
	 * @returns True if the current user has Factory privileges.
	 * @exception NotConnectedException
	 */
	public boolean factoryPrivilege() throws TrackerException {

		if (!isConnected())
			throw new NotConnectedException();
		else if (this.accessLevel >= ACCESS_FACTORY) {
			return true;
		} else
			return false;

	}

	/**
	 * This method should be called if the caller needs to abort the
	 * readFile() operation.
	 */
	public void readFileAbort() {

		// Not synchronized, so it can be called from another thread while readFile or writeFile is
		// blocked in a transfer.
		try {
			ftpClient.sendAbort();

		} catch (FtpException fe) {
		}

	}

	/**
	 * This method should be called if the caller needs to abort the
	 * writeFile() operation.
	 */
	public void writeFileAbort() {

		try {
			ftpClient.sendAbort();

		} catch (FtpException fe) {
		}

	}

	/**
	 * Return whether or not the Tracker has ADM scanning capabilities.
	 * 
	 * @returns <code>true</code> if full ADM scanning capabilies are available
	 *          on the Tracker <code>false</code> if ADM scanning capabilities
	 *          are NOT available on the Tracker
	 * @throws TrackerException
	 */
	public boolean admScanCapable() throws TrackerException {
		return isADMScanCapable;
	}

	/**
	 * Return the list of target types supported by the Tracker.
	 * 
	 * @returns an array of TargetType
	 * @exception TrackerException
	 *                .
	 */
	public TargetType[] availableTargetType() throws TrackerException {
		TargetType[] result = null;
		int numTargetTypes = 5; // 1.5 , mirror, .5, 7/8
		// , and user defined
		if (is_1_5_WindowedSMRTargetCapable) {
			numTargetTypes++;
		}
		if (is_7_8_WindowedSMRTargetCapable) {
			numTargetTypes++;
		}
		result = new TargetType[numTargetTypes];

		int currentPosition = 0;
		// Entries follow the TypeOfTarget order, so the index equals the type code only when both
		// windowed types are available. With only the 7/8 windowed type it sits at index 5.
		result[currentPosition++] = new SMRTargetType(0.0381); // 1.5" smr
		result[currentPosition++] = new MirrorTargetType(); // mirror target
		result[currentPosition++] = new SMRTargetType(0.0127); // .5" smr
		result[currentPosition++] = new SMRTargetType(0.022225); // 7/8" SMR
		result[currentPosition++] = new SMRTargetType(0.0); // user defined
		// target

		if (is_1_5_WindowedSMRTargetCapable) {

			result[currentPosition++] = new WindowedSMRTargetType(0.0381); // 1.5
																		// windowed

		}
		if (is_7_8_WindowedSMRTargetCapable) {

			result[currentPosition++] = new WindowedSMRTargetType(0.022225); // 7/8
																			// windowed

		}

		return result;
	}

	/**
	 * Get the current weather information from the Tracker
	 * 
	 * @returns Weather information object
	 * @exception TrackerException
	 *                Thrown if the command fails or a sensor reports an error
	 */
	public WeatherInformation getWeatherInfo() throws TrackerException {
		int status = 0;
		double air_temp;
		double air_pres;
		double hum;
		long air_source;
		long pres_source;
		long hum_source;

		DataTag[] reads = new DataTag[9];
		int pos = 0;

		reads[pos++] = new DataTagDouble("weather.current.air_temperature.value");
		reads[pos++] = new DataTagUnsigned16(
				"weather.current.air_temperature.status");
		reads[pos++] = new DataTagDouble("weather.current.air_pressure.value");
		reads[pos++] = new DataTagUnsigned16(
				"weather.current.air_pressure.status");
		reads[pos++] = new DataTagDouble("weather.current.humidity.value");
		reads[pos++] = new DataTagUnsigned16("weather.current.humidity.status");
		reads[pos++] = new DataTagUnsigned32(
				"weather.config.air_temperature.source");
		reads[pos++] = new DataTagUnsigned32("weather.config.air_pressure.source");
		reads[pos++] = new DataTagUnsigned32("weather.config.humidity.source");

		Object[] results = readOneTimeData(reads);

		int temp=0;
		int pressure=1;
		int humidity=2;
		// Values sit at even indexes and their statuses at the next odd index. The three source
		// settings follow at indexes 6 to 8.
		air_temp = ((Double) results[temp*2]).doubleValue();
		air_pres = ((Double) results[pressure*2]).doubleValue();
		hum = ((Double) results[humidity*2]).doubleValue();
		air_source = ((Long) results[6]).longValue();
		pres_source = ((Long) results[7]).longValue();
		hum_source = ((Long) results[8]).longValue();
		// The three statuses are ORed, so a flag on any one sensor fails the whole reading. Only
		// the manual bit 0x40 is tolerated.
		status = (((Integer) results[temp*2 + 1]).intValue()
				| ((Integer) results[pressure*2 + 1]).intValue() | ((Integer) results[humidity*2 + 1]).intValue());

		// only the manual bit may be set
		if ((status & ~0x40) == 0) {

			return new WeatherInformation(air_temp, air_pres, hum, air_source,
					pres_source, hum_source);
		} else { // otherwise report the error type
			// When several bits are set, the order decides the message: error, then disabled, then
			// inaccurate.
			if ((status & 0x01) != 0) {
				throw new InternalDeviceFailureException("Sensor error");
			} else if ((status & 0x80) != 0) {
				throw new InternalDeviceFailureException("Sensor disabled");
			} else if ((status & 0x02) != 0) {
				throw new InternalDeviceFailureException("Sensor inaccurate");
			} else {

				throw new InternalDeviceFailureException(
						"Sensor unknown error");
			}
		}
	}

	/**
	 * Returns the serial number of the Tracker, built from the serial type
	 * prefix and the serial number.
	 * 
	 * @throws TrackerException
	 */
	public String getSerialNumber() throws TrackerException {

		DataTag di[] = new DataTag[4];
		String sSerialPrefix = "";

		di[0] = new DataTagUnsigned32("system.serial_num.value");
		di[1] = new DataTagUnsigned32("system.serial_type.value");
		di[2] = new DataTagUnsigned16("system.serial_num.status");
		di[3] = new DataTagUnsigned16("system.serial_type.status");

		Object[] data = readOneTimeData(di);
		long serialNumber = ((Long) data[0]).longValue();
		long serialType = ((Long) data[1]).longValue();
		int serialStatus = ((Integer) data[2]).intValue();
		int serialTypeStatus = ((Integer) data[3]).intValue();

		if ((serialStatus == 0) && (serialTypeStatus == 0)) {

			// Serial type bits are 1 IFM, 2 ADM and 8 TRACKER_TYPE.ADVANTAGE. With bit 8 set, only
			// IFM without ADM gets a prefix; otherwise the capability flags from connect decide
			// the series.
			if (0 != (serialType & 8)) {
				if ((0 != (serialType & 1) && (0 == (serialType & 2)))) {
					sSerialPrefix = "L04"; // IFM only
				}
			} else if (isAdaptiveFilterCapable) {
				if (0 != (serialType & 2)) {
					sSerialPrefix = "Y01";
					if (0 != (serialType & 1)) {

						sSerialPrefix = "Y02";
					}
				}
			} else if (isADMScanCapable) {
				if (0 != (serialType & 2)) {
					sSerialPrefix = "X01";
					if (0 != (serialType & 1)) {
						sSerialPrefix = "X02";
					}

				}
			} else if ((0 != (serialType & 1))) {

				sSerialPrefix = "L01";
				if (0 != (serialType & 2)) {

					sSerialPrefix = "L03";
				}

			}
		}

		// No prefix, or a non-zero status, yields the fixed default text instead of a serial
		// number.
		if (sSerialPrefix == "") {
			return new String("Example Tracker"); // Default Value
		} else {
			sSerialPrefix += "00"; // add an additional set of zero's to the
			// string...
		}

		// pad the serial number with leading zeros to seven digits
		int padding = 7 - String.valueOf(serialNumber).length();

		// The number is zero-padded to seven digits after the prefix and "00". For example, L01
		// and 1234 give L01000001234. Numbers longer than seven digits are not padded.
		for (int x = 0; x < padding; x++) {
			sSerialPrefix += "0";
		}
		sSerialPrefix += serialNumber;
		return sSerialPrefix;

	}

	/**
	 * Checks whether the Tracker is ready to be initialized.
	 * 
	 * @param bSkipInitCheck
	 *            flag to skip the smart warm up check
	 * @throws TrackerException
	 */
	public boolean readyToInitialize(boolean bSkipInitCheck)
			throws TrackerException {

		DataTag[] requests = new DataTag[1];

		Object[] info = null;
		long smartWarmUpState = 0;
		long serialType = 0;
		long laserState = 0;

		// Ask The Tracker for the smart warm up state
		if (bSkipInitCheck == false) {
			requests[0] = new DataTagUnsigned32("system.smart_warmup.state");
			try {

				info = readOneTimeData(requests);
				smartWarmUpState = ((Long) info[0]).longValue();

				// A smart warm-up state of 1 (SMART_WARMUP_STATE.IN_PROGRESS) means not ready. A
				// Tracker that cannot report the state is treated as ready.
				if (smartWarmUpState == 1) { // warm up in progress

					return false; // Not ready to Initialize
				}

			} catch (TrackerException ste) {

				// swallow this, could be the Tracker doesn't support this
				// feature
			}
		}

		requests[0] = new DataTagUnsigned32("system.serial_type.value");
		serialType = ((Long) readOneTimeData(requests)[0]).longValue();

		// Check to see if there is an IFM
		if (0 != (serialType & 1)) {

			// With an IFM the laser control state must be 2, or the Tracker is not ready.
			requests[0] = new DataTagUnsigned32(
					"position_device.interferometer.laser_control.state");
			laserState = ((Long) readOneTimeData(requests)[0]).longValue();

			if (laserState != 2) {
				return false;
			}

		}
		// otherwise an ADM must be present
		else if (0 != (serialType & 2)) {

		} else {
			// A Tracker reporting neither an IFM nor an ADM in its serial type is never ready.
			return false;
		}

		return true;

	}

	/**
	 * Reconnect to the Tracker after factoryDisconnect(). Requires factory
	 * access.
	 * 
	 * @param host
	 *            IP address of the Tracker
	 * @param user
	 *            Privilege level
	 * @param password
	 *            Password for the specified access level.
	 * @exception TrackerException
	 *                Thrown if not allowed or the connection could not be
	 *                established
	 */
	public synchronized void factoryConnect(String host, String user,
			String password) throws TrackerException {
		// The access level survives factoryDisconnect, which does not reset it. This checks the
		// level from the earlier connect().
		boolean factoryFlag = (this.accessLevel >= ACCESS_FACTORY);

		if (!factoryFlag) {
			throw new PermissionException(
					"Will have to connect to the Tracker as factory to use this method");
		} else {

			if (isConnected()) {
				throw new TrackerException(
						"Will have to disconnect to the Tracker using the factoryDisconnect() method to use this method");

			} else if (!factoryDisconnect) {
				throw new TrackerException(
						"Will have to connect and disconnect to the Tracker using connect() and factoryDisconnect() methods to use this method");

			} else {
				ftpClient = new Ftp();

				try {
					// The host is passed as given, without checkAndGetIPAddress. Capabilities,
					// firmware version and the application list from the earlier connect are
					// reused without being read again.
					ftpClient.connect(host, user, password);
					factoryConnect = true;
					factoryDisconnect = false;

				} catch (FtpException fe) {
					ftpClient = null;
					throw new ConnectFailedException(fe.toString());
				}

			}
		}

	}

	/**
	 * Disconnect from the Tracker while keeping the interface state, so that
	 * factoryConnect() can reconnect. Requires factory access.
	 * 
	 * @exception TrackerException
	 *                Thrown if not allowed, not connected or the connection
	 *                could not be terminated
	 */
	public void factoryDisconnect() throws TrackerException {
		boolean factoryFlag = (this.accessLevel >= ACCESS_FACTORY);

		if (!factoryFlag) {
			throw new PermissionException(
					"Will have to connect to the Tracker as factory to use this method");
		} else {

			if (!isConnected()) {
				throw new TrackerException(
						"Will have to connect to the Tracker using connect() or factoryConnect() method to call this method");
			} else {
				try {
					// Unlike disconnect(), this keeps the capabilities, access level and
					// application list so that factoryConnect can continue with them.
					ftpClient.disconnect();
					ftpClient = null;
					factoryDisconnect = true;
					factoryConnect = false;

					// The cached measurement configurations are dropped, so the first start after
					// reconnecting resends its file.
					oldmeasureCfg = null;
					oldmeasureTags = null;

					oldbkndMeasureCfg = null; // these variables are used for the
					// BkndMeasure() Cfgs
					oldbkndMeasureTags = null;

					oldfactoryBkndMeasureCfg = null; // these variables are used
					// for the
					// FactoryBkndMeasure()
					// methods.
					oldfactoryBkndMeasureTags = null;

				} catch (FtpIOException fioe) {
				} catch (FtpNoResponseException fnre) {
				} catch (FtpException fe) {
					throw new DisconnectFailedException();
				}
			}
		}

	}

	public TrackerApp stopApplication(String appName, boolean checkConnection)
			throws TrackerException {
		// With checkConnection false an application can be stopped after the connection is gone. A
		// name that is not running returns null.
		if (checkConnection && !isConnected()) {
			throw new NotConnectedException();
		}

		AppRec ar = findAppInfo(appName);
		if (!ar.isSet()) {
			return null;
		}

		TrackerApp app = ar.app;
		localStopApplication(ar);
		return app;
	}

	public int applicationExitCode(String appName) throws TrackerException {

		AppRec ar = findAppInfo(appName);

		// A running application is asked directly. Otherwise the code saved when it stopped is
		// returned, which starts at 3, ApplicationExitCode.NEVER_RUN.
		if (ar.app != null) {
			return ar.app.applicationExitCode();
		}

		// Application exit code is kept in AppRec after the application stops.
		return ar.appExitCode;

	}

	/**
	 * Release the Tracker lock.
	 * 
	 * @throws TrackerException
	 *             if the command fails.
	 */
	public void releaseLock() throws TrackerException {
		trackerCommand("release_lock", 10000);
	}

	/**
	 * Accepts the wanted azimuth and zenith velocities, and the time in
	 * seconds that a slew will occur with those wanted values.
	 * 
	 * @param azimuthVel
	 *            The velocity to be commanded to the azimuth axis
	 * @param zenithVel
	 *            The velocity to be commanded to the zenith axis
	 * @param timeInSec
	 *            The time in seconds for a the slew to occur with the wanted
	 *            velocities (0 for no time limit)
	 * @exception TrackerException
	 *                if slew command fails
	 */
	public void startSlew(double azimuthVel, double zenithVel, double timeInSec)
			throws TrackerException {
		// Either velocity above 2.0 in magnitude is rejected before anything is sent.
		double MAX_SLEW_SPEED = 2.0;
		int TRACKER_TIMEOUT_TIME_FOR_COMMANDS = 10000;

		// Test for maximum value
		if (Math.abs(azimuthVel) > MAX_SLEW_SPEED
				|| Math.abs(zenithVel) > MAX_SLEW_SPEED) {
			throw new TrackerException(
					"Velocity value exceeds maximum permissible value");
		}

		// A time of 0 means no time limit and omits the time argument. Negative times are
		// rejected.
		if (timeInSec < 0.0) {
			throw new TrackerException("Minimum value for time is 1 second");
		} else if (timeInSec > 0) {
			trackerCommand("slew " + azimuthVel + " " + zenithVel + " "
					+ timeInSec, TRACKER_TIMEOUT_TIME_FOR_COMMANDS);
		} else {
			trackerCommand("slew " + azimuthVel + " " + zenithVel,
					TRACKER_TIMEOUT_TIME_FOR_COMMANDS);
		}
	}

	/**
	 * Accepts the wanted azimuth and zenith velocities .
	 * 
	 * @param azimuthVel
	 *            The velocity to be commanded to the azimuth axis
	 * @param zenithVel
	 *            The velocity to be commanded to the zenith axis
	 * @exception TrackerException
	 *                if slew command fails
	 */
	public void startSlew(double azimuthVel, double zenithVel)
			throws TrackerException {
		startSlew(azimuthVel, zenithVel, 0.0);
	}

	/**
	 * Stops the slew by commanding zero velocities.
	 * 
	 * @exception TrackerException
	 *                if stop command fails
	 */
	public void stopSlew() throws TrackerException {
		startSlew(0.0, 0.0);
	}

	/**
	 * Checks to see if the Tracker is capable of performing a results report on
	 * a application.
	 */
	public boolean isResultReportingCapable() throws TrackerException {
		return isResultReportCapable;
	}

	/**
	 * Checks to see if the Tracker is capable of supporting adaptive filtering
	 */
	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return isAdaptiveFilterCapable;
	}

	/**
	 * This method is used to get the results object for a given application.
	 * The appName is case insensitive and one of "Pointing",
	 * "AngularAccuracy", "ADM", "HealthChecks", "StartupChecks" or
	 * "SelfCompensation".
	 * 
	 * @param appName
	 *            The name of the application to get the results for.
	 * @return The ApplicationResults object for the requested application
	 * @throws TrackerException
	 *             thrown if there is a communication error with the Tracker.
	 * @throws UnsupportedFeatureException
	 *             is thrown if the Tracker doesn't support results reporting or
	 *             the name is unknown.
	 */
	public ApplicationResults applicationResults(String appName)
			throws TrackerException {

		if (isResultReportingCapable() == false) {
			throw new UnsupportedFeatureException("Feature not supported");
		}

		DataTag[] reads = new DataTag[2];
		ApplicationResults result = null;
		if (appName.equalsIgnoreCase("Pointing")) {
			reads[0] = new DataTagUnsigned32("system.aim_it.result.value");
			reads[1] = new DataTagUnsigned32("system.aim_it.time.value");
		} else if (appName.equalsIgnoreCase("AngularAccuracy")) {
			reads[0] = new DataTagUnsigned32("system.aa_check.result.value");
			reads[1] = new DataTagUnsigned32("system.aa_check.time.value");
		} else if (appName.equalsIgnoreCase("ADM")) {
			reads[0] = new DataTagUnsigned32("system.adm_check.result.value");
			reads[1] = new DataTagUnsigned32("system.adm_check.time.value");
		} else if (appName.equalsIgnoreCase("HealthChecks")
				|| appName.equalsIgnoreCase("StartupChecks")
				|| appName.equalsIgnoreCase("SelfCompensation")) {

			return getAppResults(appName);
		} else {

			throw new UnsupportedFeatureException("Feature not supported");
		}
		Object[] res = readOneTimeData(reads);
		long result_code = ((Long) res[0]).longValue();
		long result_time = ((Long) res[1]).longValue();
		// Result 0 is Pass and 1 is Fail. 2 and every other code are reported as Recommendation.
		switch ((int) result_code) {
		case 0:
			result = new ApplicationResults("Pass", result_time);
			break;
		case 1:
			result = new ApplicationResults("Fail", result_time);
			break;
		case 2:
			result = new ApplicationResults("Recommendation", result_time);
			break;
		default:
			result = new ApplicationResults("Recommendation", result_time);
			break;
		}

		return result;
	}

	// The universal method to check for the App results
	private ApplicationResults getAppResults(String appName)
			throws TrackerException {

		if (appName.equalsIgnoreCase("HealthChecks")
				|| appName.equalsIgnoreCase("StartupChecks")
				|| appName.equalsIgnoreCase("SelfCompensation")) {

			ApplicationResults result = null;
			AppRec ar = null;

			// Self compensation results come from the application record named CompIT.
			if (appName.equalsIgnoreCase("SelfCompensation")) {
				appName = "CompIT";
			}
			ar = findAppInfo(appName);

			// Saved results are returned only for exit codes 0 (closed) and 1 (cancelled). Any
			// other code gives "Unknown result".
			int resCode = ar.appExitCode;

			// a running application reports its own results
			if (ar.app != null) {
				return ar.app.applicationResults();
			} else {

				// closed or cancelled
				if (resCode == 0 || 1 == resCode) {

					if (ar.app != null) {
						result = ar.app.applicationResults();
					} else {

						// results saved when the application stopped
						result = ar.appResults;
					}

				} else {
					result = new ApplicationResults("Unknown result", 0L);
				}
			} // end else

			return result;
		}

		return new ApplicationResults("Unknown result", 0L);
	}

	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return is_1_5_WindowedSMRTargetCapable;
	}

	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return is_7_8_WindowedSMRTargetCapable;
	}

	private MPEResultsData getADMError(double ifm, double adm)
			throws TrackerException {
		// The ratio is the error over the allowed MPE, and it passes at 1 or below. For example,
		// an error of 0.02 against an MPE of 0.04 gives 0.5, a pass.
		double errorValue = Math.abs(ifm - adm);
		double mpeValue = calculateADMMPE(ifm); // MPE requirement...
		return new MPEResultsData(errorValue, // raw MPE error
				mpeValue, // raw allowed MPE distance
				errorValue / mpeValue, // the ratio of actual to allowed
				(errorValue <= mpeValue)); // true all things checked out
	}

	// gets the AAC Value.. and returns the Error Object
	private MPEResultsData getAACError(double[] first, double[] second)
			throws TrackerException {
		// base test is the distance between the two cartesian points
		double errorValue = distanceInSpace(new double[] { first[0] - second[0],
				first[1] - second[1], first[2] - second[2] });
		// The allowed error is the transverse MPE at the range of the first point, compared with
		// the straight-line distance between the two points.
		double mpeValue = calculateTransverseMPE(distanceInSpace(first));

		return new MPEResultsData(errorValue, // raw MPE error
				mpeValue, // raw allowed MPE distance
				errorValue / mpeValue, // the ratio of actual to allowed
				(errorValue <= mpeValue)); // true all things checked out
	}

	// performs the check for the ADM against the IFM data -- returns the
	// MPEResultsData for the error.
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData smxPointPair)
			throws TrackerException {

		double[] second = smxPointPair.getSecondPoint();
		return getADMError(smxPointPair.getFirstPoint()[2], second[2]);
	}

	// converts a spherical point to cartesian in place
	private void pointSphereToCart(double[] sphere) {

		double x, y, z;

		// angles will always be in Radians
		double azimuth = sphere[0];
		double zenith = sphere[1];
		double a = Math.sin(sphere[1]);
		double distance = sphere[2];

		// Azimuth is measured from the x axis and zenith from the z axis. For example, azimuth 0,
		// zenith pi/2 and distance 2 give (2, 0, 0).
		x = distance * Math.cos(azimuth) * a;
		y = distance * Math.sin(azimuth) * a;
		z = distance * Math.cos(zenith);

		sphere[0] = x;
		sphere[1] = y;
		sphere[2] = z;
	}

	// length of a cartesian vector
	private double distanceInSpace(double[] cart) {
		return Math.sqrt((cart[0] * cart[0]) + (cart[1] * cart[1])
				+ (cart[2] * cart[2]));
	}

	// checks to see if the Angular Accuracy was a Pass...
	public MPEResultsData checkAngularAccuracyError(
			SimplePointPairData smxPointPair) throws TrackerException {

		double[] second = smxPointPair.getSecondPoint();
		double[] first = smxPointPair.getFirstPoint();
		MPEResultsData result = null;

		// transform Spherical to Cart
		pointSphereToCart(second);
		// The arrays obtained from smxPointPair are overwritten in place with cartesian values.
		pointSphereToCart(first);

		result = getAACError(first, second);

		return result;
	}

	/**
	 * Check whether the currently connected Tracker supports Self Compensation
	 * without a UI..
	 * 
	 * @throws TrackerException
	 */
	public boolean isSelfCompensationNoUICapable() throws TrackerException {

		String appName = "CompIT";

		AppRec ar = findAppInfo(appName);

		try {
			// This loads the CompIT jars through the shared class loader as a side effect. Any
			// failure reports false.
			jarClassLoader.setAppName(appName);

			return isSelfCompNoUISupported(jarClassLoader
					.loadClass(ar.fullQualifiedName));

		} catch (FtpException fe) {
		} catch (TrackerException te) {
		} catch (ClassNotFoundException cnfe) {
		}
		return false;
	}

	// checks whether the superclass of the application class has the
	// isSelfCompNoUICapable method
	private boolean isSelfCompNoUISupported(Class twclass) {
		try {
			// Only the direct superclass of the application class is checked for the method.
			twclass.getSuperclass().getMethod("isSelfCompNoUICapable",
					(Class[]) null);

			return true;

		} catch (Exception ex) {

			PrintException.print(ex);
		} catch (Error ec) {

			PrintException.print(ec);
		}

		return false;
	}

	public void changeAirTemperatureToHardware() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32(
				"weather.config.air_temperature.source");
		// Source 1 is InputSelect.HARDWARE_INPUT.
		writeOneTimeData(requests, new Object[] { new Long(1L) });
	}

	public void changeAirPressureToHardware() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		writeOneTimeData(requests, new Object[] { new Long(1L) });
	}

	public void changeHumidityToHardware() throws TrackerException {
		DataTag[] requests = new DataTag[1];
		requests[0] = new DataTagUnsigned32("weather.config.humidity.source");
		writeOneTimeData(requests, new Object[] { new Long(1L) });
	}

	public void changeAirTemperatureToManual(double temperature)
			throws TrackerException {
		DataTag[] requests = new DataTag[2];

		// Bounds are inclusive: -20.0 and 60.0 themselves are accepted.
		if (temperature > MAX_AIR_TEMP_VALUE
				|| temperature < MIN_AIR_TEMP_VALUE) {
			throw new TrackerException("Air Temperature value is out of bounds");
		}

		requests[0] = new DataTagUnsigned32(
				"weather.config.air_temperature.source");
		requests[1] = new DataTagDouble("weather.config.air_temperature.manual");
		// Source 2 is InputSelect.MANUAL_INPUT. Source and value are written in one transfer.
		writeOneTimeData(requests, new Object[] { new Long(2L),
				new Double(temperature) });
	}

	public void changeAirPressureToManual(double pressure)
			throws TrackerException {
		DataTag[] requests = new DataTag[2];

		if (pressure > MAX_AIR_PRESSURE_VALUE
				|| pressure < MIN_AIR_PRESSURE_VALUE) {
			throw new TrackerException("Air Pressure value is out of bounds");
		}

		requests[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		requests[1] = new DataTagDouble("weather.config.air_pressure.manual");
		writeOneTimeData(requests, new Object[] { new Long(2L),
				new Double(pressure) });
	}

	public void changeHumidityToManual(double humidity) throws TrackerException {
		DataTag[] requests = new DataTag[2];

		if (humidity > MAX_HUMIDITY_VALUE || humidity < MIN_HUMIDITY_VALUE) {
			throw new TrackerException("Humidity value is out of bounds");
		}

		requests[0] = new DataTagUnsigned32("weather.config.humidity.source");
		requests[1] = new DataTagDouble("weather.config.humidity.manual");
		// the Tracker expects a fraction, not a percentage
		writeOneTimeData(requests, new Object[] { new Long(2L),
				new Double(humidity / 100.0) });
	}

	public void changeLedState(int led, int state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public VideoData[] readVideoData() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void startVideo(VideoCfg cfg) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void stopVideo() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void changeGestureState(boolean enable) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean gestureRecognitionOn() throws TrackerException {
		return false;
	}

	public boolean wirelessCapable() throws TrackerException {
		return false;
	}

	public boolean videoCapable() throws TrackerException {
		return false;
	}

	public boolean gesturesCapable() throws TrackerException {
		return false;
	}

	public void searchUsingCamera() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	// ADM MPE for the given distance, from the specification values read
	// once from the Tracker
	private double calculateADMMPE(double distance) throws TrackerException {
		// Both values at 0.0 mark the specification as not yet read. A Tracker that really reports
		// 0 and 0 is therefore queried again on each call.
		if (0.0 == admMPEOffset && 0.0 == admMPEScale) {
			Object[] info = readOneTimeData(new DataTag[] {
					new DataTagDouble("system.spec.adm.offset.value"),
					new DataTagUnsigned16("system.spec.adm.offset.status"),
					new DataTagDouble("system.spec.adm.scale.value"),
					new DataTagUnsigned16("system.spec.adm.scale.status") });
			if (info != null) {
				int pos = 0;
				admMPEOffset = ((Double) info[pos++]).doubleValue();
				int offsetStatus = ((Integer) info[pos++]).intValue();
				admMPEScale = ((Double) info[pos++]).doubleValue();
				int scaleStatus = ((Integer) info[pos++]).intValue();
				if (offsetStatus == 0 && scaleStatus == 0) {
					// performanceParametersSetForTracker is shared with calculateTransverseMPE.
					// Good statuses from either pair of tags set it for both.
					performanceParametersSetForTracker = true;
				}
			}
		}

		if (!performanceParametersSetForTracker) {
			throw new InternalTrackerException();
		}

		// A linear specification. For example, offset 0.01, scale 0.001 and distance 5 give 0.015.
		return admMPEOffset + distance * admMPEScale;
	}

	// transverse MPE for the given distance, from the specification values
	// read once from the Tracker
	private double calculateTransverseMPE(double distance)
			throws TrackerException {
		if (0.0 == transverseMPEOffset && 0.0 == transverseMPEScale) {
			Object[] info = readOneTimeData(new DataTag[] {
					new DataTagDouble("system.spec.transverse.offset.value"),
					new DataTagUnsigned16("system.spec.transverse.offset.status"),
					new DataTagDouble("system.spec.transverse.scale.value"),
					new DataTagUnsigned16("system.spec.transverse.scale.status") });
			if (info != null) {
				int pos = 0;
				transverseMPEOffset = ((Double) info[pos++]).doubleValue();
				int offsetStatus = ((Integer) info[pos++]).intValue();
				transverseMPEScale = ((Double) info[pos++]).doubleValue();
				int scaleStatus = ((Integer) info[pos++]).intValue();
				if (offsetStatus == 0 && scaleStatus == 0) {
					performanceParametersSetForTracker = true;
				}
			}
		}

		if (!performanceParametersSetForTracker) {
			throw new InternalTrackerException();
		}

		// Twice the linear value. For example, offset 0.01, scale 0.001 and distance 5 give 2 *
		// 0.015 = 0.03.
		return 2.0 * (transverseMPEOffset + distance * transverseMPEScale);
	}

	public boolean isQuickCompensationNoUICapable() throws TrackerException {
		return false;
	}

	public boolean isAACNoUICapable() throws TrackerException {
		return false;
	}

	/**
	 * Not supported.
	 */
	public int smartWarmupWaitState() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Not supported.
	 * 
	 * @throws TrackerException
	 *             always
	 */
	public boolean home(boolean bFinishInteraction, boolean bInitializeSmart)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Not supported.
	 * 
	 * @throws TrackerException
	 *             always
	 */
	public int applicationPercentComplete(String appName)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Not supported.
	 * 
	 * @throws TrackerException
	 *             always
	 */
	public void resetCameras() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Not supported.
	 * 
	 * @exception TrackerException
	 *                always
	 */
	public void comboSearch(double azimuthPosition, double zenithPosition,
			double radius, double minEleCut, double azHorizon,
			boolean progressive) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Not supported.
	 * 
	 * @exception TrackerException
	 *                always
	 */
	public void comboSearchInternal(double azimuthPosition,
			double zenithPosition, double radius) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean didAACPassSinceInitialization() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean isNoUICompCalCapable() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public int batteryChargeRemaining(int batteryNr) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void factoryDisconnect(String host) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public int batteryState(int batteryNr) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void changePowerButtonState(boolean isBlock) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean powerButtonState() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void reboot() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean isFollowMeCapable() throws TrackerException {
		return false;
	}

	public void changeFollowMeState(boolean enable) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}

	public double getFollowMeSearchRadius() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void changeFollowMeSearchRadius(double radius)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean sixDofCapable() throws TrackerException {
		return false;
	}

	public Probe[] availableProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void addProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void removeProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void modifyProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void changeProbe(Probe probe, boolean flag) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public Probe probe() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public String probeAdapter() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean probeAdapterConnected() throws TrackerException {
		return false;
	}

	public ProbeCompensationData calcProbeCompensationParameters(
			double[] point1, double[] point2, double[] point3,
			double[] point4, double[] point5, double[] point6)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public ProbeCalibrationData calibrateProbeTip(double[] point1,
			double[] point2, double[] point3, double[] point4,
			double[] point5, double[] point6) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public ProbeCalibrationData calibrateISOProbeTip(double[] point1,
			double[] point2, double[] point3) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void updateProbeCompensationParameters(Probe probe,
			ProbeCompensationData data) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void updateProbeCompensationParameters(Probe probe, double value1,
			double value2, double value3) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}

	public void changeSixDofEnableState(boolean enable) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public int probeBatteryChargeRemaining() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void removeAllProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void removeAllFactoryProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	/**
	 * Used to load application classes from the jar files
	 */
	private class JarClassLoader extends SecureClassLoader {

		/**
		 * Jar list of the application loaded last. getResource picks from it, while findClass and
		 * getResourceAsStream search every cached jar.
		 */
		private String[] jarNamesToUse = null;

		private String ipAddress = null;

		public JarClassLoader() {
			super();
		}

		/**
		 * Method to download or open the jars of an application into the
		 * jarCache map, either through the Tracker FTP connection or locally.
		 * 
		 * @param ar
		 *            the Application whose associated Jars are to be
		 *            downloaded
		 * @param fromLocal
		 *            if false download from the Tracker, else use the local
		 *            file system.
		 * @throws TrackerException
		 * @throws ClassNotFoundException
		 * @throws FtpException
		 */
		private void downLoadJarFiles(AppRec ar, boolean fromLocal)
				throws ClassNotFoundException, TrackerException, FtpException {

			URL url = null;

			String[] tmpJarNames = null;

			// get the jar names depending upon the flag first.
			if (fromLocal) {
				// Index JAR_FROM_LOCAL or JAR_FROM_TRACKER. Either entry may be null when the
				// application is known from only one source.
				tmpJarNames = (String[]) ar.jarFileName[JAR_FROM_LOCAL];
			} else {
				tmpJarNames = (String[]) ar.jarFileName[JAR_FROM_TRACKER];

				setIpAddress();
			}

			if (tmpJarNames == null) {
				System.err.println("tmpjarnames == null");
				throw new ClassNotFoundException(
						"Application cannot be found in either local jars or in Tracker firmware");
			}

			// number of jars needed
			int numJars = tmpJarNames.length;

			ArrayList jarObjArr = new ArrayList(10);
			ArrayList jarNamesArr = new ArrayList(10);

			// get the jars that are not in the cache yet

			for (int i = 0; i < numJars; i++) {

				// Jars already in jarCache are reused, keyed by the jar name as listed. Only
				// missing ones are opened or downloaded.
				if ((JarFile) jarCache.get(tmpJarNames[i]) == null) {

					JarURLConnection jc = null;
					JarFile rdr = null;

					try {
						if (fromLocal) // from local location
						{
							url = new URL("jar:" + new File(fileDirectory
									+ tmpJarNames[i]).toURI() + "!/");
						} // end if else
						else { // need to read the Jar file from the Tracker

							// download to a randomly named temporary file
							String tepath = System.getProperty("java.io.tmpdir");
							// A jar from the Tracker is first copied to a randomly named temporary
							// file through readFile. A running measurement therefore makes the
							// download fail.
							String path = tepath + File.separator + generateJarName();
							readFile(path, tmpJarNames[i]);

							URL jarURL = new URL("jar", "", -1, new File(path).toURI()
									+ "!/");

							url = jarURL;
							tmpDownloadedJarsPath.add(path);

						}

						// first get the connection to the url
						jc = (JarURLConnection) url.openConnection();
						// Turning off caching keeps the JarFile out of the shared URL cache.
						// closeCachedJars closes each one itself.
						jc.setUseCaches(false); // do not need caching in the
						// connection

						// now connect and get the jar file
						jc.connect();
						rdr = jc.getJarFile();

					}
					catch (Exception ie) {

						System.err
								.println("jar downloading error for jar name : "
										+ tmpJarNames[i] + " exception = "
										+ ie.toString() + " msg = "
										+ ie.getMessage());
						throw new ClassNotFoundException(
								"Error with JAR file downloading: "
										+ tmpJarNames[i]);

					}

					jarNamesArr.add(tmpJarNames[i]); // this jarname added to
					// list
					jarObjArr.add(rdr); // this jarfile added to list

				} // end if for jar check

			}// end for to check each / all jars

			// once all downloading successful, lets add those jars to jarCache

			jarNamesToUse = tmpJarNames;

			// New jars enter jarCache only after every jar of the list opened, so a failure part
			// way leaves the cache as it was.
			int x = 0;
			for (x = 0; x < jarNamesArr.size(); x++) {
				jarCache.put(jarNamesArr.get(x), jarObjArr.get(x));
			}

			Collection mapValues = jarCache.values();
			Iterator mapValuesIterator = mapValues.iterator();
			while (mapValuesIterator.hasNext()) {
				JarFile jarFile = (JarFile) mapValuesIterator.next();
			}

		}

		/**
		 * Loads the jars of an application, first from the location the
		 * application prefers, then from the other one.
		 * 
		 * @throws ClassNotFoundException
		 * @throws FtpException
		 * @param appName
		 *            the name of the application
		 */
		public void setAppName(String appName) throws ClassNotFoundException,
				TrackerException, FtpException {

			AppRec app2 = findAppInfo(appName); // App stored in maintain var
			if (app2 == null) {
				throw new ClassNotFoundException(appName);
			}

			boolean flag = app2.readFromLocal;

			try {

				downLoadJarFiles(app2, flag);

			} catch (ClassNotFoundException ce) {

				// If the preferred source fails, the other source is tried. A failure there
				// propagates as the ClassNotFoundException of the second attempt.
				downLoadJarFiles(app2, !flag); // first try did not work, so try
				// the other one also
			}

		} // end setAppName

		/**
		 * Overriding the getResource() method of ClassLoader to support
		 * retrieving resources from the jar files
		 */
		public URL getResource(String name) {
			URL r = null;

			try {

				int isUtilityClass = 0;

				if (name.startsWith("smx/tracker/appskeystone/utility")) {
					isUtilityClass = 1;
				}

				String[] tmpJarNames = null;
				tmpJarNames = jarNamesToUse;
				int numJars = tmpJarNames.length;

				int x = 0;
				// Names under the utility package are served from the first jar whose name
				// contains "utility", and all other names from the first jar without it.
				for (x = 0; x < numJars; x++) {

					if (isUtilityClass == 1) // we are trying to get a utility
					// jar
					{ // for such classes

						if (tmpJarNames[x].indexOf("utility") != -1) {
							break;
						} else {
							continue;
						}

					} else {

						if (tmpJarNames[x].indexOf("utility") != -1) {
							continue;
						} else {
							break;
						}

					}

				} // end for loop

				// If no jar qualifies, x equals numJars and the lookup throws. The exception is
				// caught below and null is returned.
				JarFile file = (JarFile) jarCache.get(tmpJarNames[x]);
				if (file != null) {
					// The URL is built from the JarFile path. For example, "C:/t/x.jar" and
					// "a/b.txt" give "jar:file:/C:/t/x.jar!/a/b.txt".
					r = new URL("jar:file:/" + file.getName() + "!/" + name);
				}

			} catch (Exception ie) {
				System.err.println("ex = " + ie.getMessage()
						+ "\ntostr = " + ie.toString());
			}
			return r;
		}

		public InputStream getResourceAsStream(String name) {
			InputStream r = null;
			try {

				Collection mapValues = jarCache.values();
				Iterator mapValuesIterator = mapValues.iterator();

				while (mapValuesIterator.hasNext()) {

					JarFile jarFile = (JarFile) mapValuesIterator.next();
					ZipEntry zipEnt = new ZipEntry(name);

					r = jarFile.getInputStream(zipEnt);
					if (r != null) {
						break;
					}
				}
			}

			catch (IOException ie) {
				System.err.println("ex = " + ie.getMessage()
						+ "\nnew getResource failed bcoz of Exception : "
						+ ie.toString());
			}

			return r;
		}

		/**
		 * Overriding the findClass() method of ClassLoader to support finding
		 * classes from within the jar files
		 */
		public Class findClass(String name) throws ClassNotFoundException {

			byte[] b = null;
			Class c = null;
			try {
				// converts the dotted class name into a path in the jar
				String clssName = name.replace('.', '/') + ".class";

				InputStream fis = null;

				// Every cached jar of every loaded application is searched, in map order. A class
				// present in several jars may come from any of them.
				Collection mapValues = jarCache.values();
				Iterator mapValuesIterator = mapValues.iterator();

				while (mapValuesIterator.hasNext()) {

					JarFile jarFile = (JarFile) mapValuesIterator.next();
					ZipEntry zipEnt = new ZipEntry(clssName);

					fis = jarFile.getInputStream(zipEnt);
					if (fis != null) {
						break;
					}
				}

				if (fis == null) {
					throw new ClassNotFoundException(
							"No Class found by name : " + name);
				}

				b = loadClassData(fis);

				c = defineClass(name, b, 0, b.length);
				if (c == null) {
					throw new ClassNotFoundException("Error defining class : "
							+ name);
				}

			} catch (Exception e) {
				// Every failure, including I/O and defineClass errors, is reported as
				// ClassNotFoundException.
				throw new ClassNotFoundException(
						"Error with JAR file accessing/reading: " + name);
			}

			return c;
		}

		/**
		 * private method for reading all data from the given stream
		 * 
		 * @param is
		 *            stream of the jar entry
		 * @return byte array containing the resource
		 * @throws IOException
		 */
		private byte[] loadClassData(InputStream is) throws IOException {

			int iSize = 0;
			int iRead = 0;

			iSize = is.available();
			// The entry is sized from available(), and the loop reads until that many bytes have
			// arrived.
			byte b[] = new byte[iSize];

			iRead = is.read(b, 0, iSize);

			while (iRead < iSize) {
				iRead += is.read(b, iRead, (iSize - iRead));
			}
			is.close();

			return b;
		}

		/**
		 * private method for storing the IP address of the Tracker
		 */
		private void setIpAddress() throws FtpException {
			if (ipAddress != null) {
				return;
			}

			byte[] ipbytes = ftpClient.getRemoteIPAddress().getAddress();

			int[] ipints = new int[4];
			for (int i = 0; i < 4; i++) {
				ipints[i] = ipbytes[i];
				if (ipints[i] < 0) {
					ipints[i] += 256;
				}
			}
			ipAddress = ipints[0] + "." + ipints[1] + "." + ipints[2] + "."
					+ ipints[3];
		}

		// just a name generator to generate a jarname for the jar being
		// temporarily downloaded
		private String generateJarName() {
			String name = "jar_cachefi";
			int number = 0;
			for (int x = 0; x < 20; x++) {
				// Each digit is 1 to 9, never 0. The name is "jar_cachefi", 20 digits, then
				// ".tmp".
				number = generator.nextInt(9) + 1;
				name += number;
			}

			name += ".tmp";
			return name;
		}

	} // end class jarClassLoader

	private static final int FILE_XFER_BUFFER_SIZE = 1200;

	// Local class object for holding the app information
	// This should include app name, the corresponding Jar files
	private class AppRec {
		public String appName;

		public String fullQualifiedName;

		/**
		 * Index 0 (JAR_FROM_TRACKER) holds the jar names from capability.dat and index 1
		 * (JAR_FROM_LOCAL) those from Apps.txt. Either may be null.
		 */
		public Object jarFileName[]; // jar names from the Tracker and from
		// the local apps directory
		public TrackerApp app;

		public boolean readFromLocal = false; // true to load the local jars
		// first

		public int appExitCode = 3; // never run

		/**
		 * Starts as "Unknown result" and is replaced by the application's own results when clear()
		 * runs.
		 */
		public ApplicationResults appResults;

		public AppRec(String appName, String fullQualifiedName,
				Object jarFileName[], boolean localFlag) {
			this.appName = appName;
			this.fullQualifiedName = fullQualifiedName;
			this.jarFileName = jarFileName;
			this.readFromLocal = localFlag;
			app = null;

			appResults = new ApplicationResults("Unknown result", 0L);
		}

		// Set the class as running
		public void set(TrackerApp a) {
			// Exit code 2 is ApplicationExitCode.RUNNING.
			app = a;

			appExitCode = 2; // running
		}

		// Clear the running field
		public void clear() {
			try {
				if (app != null) {
					// The final exit code and results are copied from the application before it is
					// dropped, so applicationExitCode and getAppResults can still answer after it
					// stops.
					appExitCode = app.applicationExitCode();
					appResults = app.applicationResults();
				}
			} catch (TrackerException te) {
			} // if the latest exit code is unavailable, we continue to return
			// the cached code.

			app = null;
		}

		// Return the fact of whether it is running
		public boolean isSet() {
			if (app != null) {
				return true;
			} else {
				return false;
			}
		}

	}

	public static class ADMAutoAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class ADMState {
		public static final int FINE = 0;
		public static final int COARSE = 1;
		public static final int FORCED_FINE = 2;
		public static final int FORCED_COARSE = 3;
		public static final int ERROR = 4;
	}

	public static class ADMVelocityCompState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class ADM_ALIGNMENT {
		public static final int PEAK = 0;
		public static final int COLINEAR = 1;
	}

	public static class AlarmOutput {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	/**
	 * Same codes that fillAlarmData writes and getAlarmType reads.
	 */
	public static class AlarmSelect {
		public static final int NONE = 0;
		public static final int DEVIATION = 1;
		public static final int HIGH = 2;
		public static final int LOW = 3;
	}

	public static class ApplicationExitCode {
		/**
		 * getAppResults returns saved results only for CLOSED and CANCELLED. AppRec starts at
		 * NEVER_RUN and set() makes it RUNNING.
		 */
		public static final int CLOSED = 0;
		public static final int CANCELLED = 1;
		public static final int RUNNING = 2;
		public static final int NEVER_RUN = 3;
		public static final int UNSUPPORTED = 4;
	}

	public static class ApplicationResultCode {
		public static final int PASS = 0;
		public static final int FAIL = 1;
		public static final int RECOMMANDATION = 2;
	}

	public static class AutoGainAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class AzPostThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class ControlState {
		public static final int OFF = 0;
		public static final int ON_UNLOCKED = 1;
		public static final int ON_LOCKED = 2;
		public static final int MANUAL = 3;
		public static final int ERROR = 4;
	}

	public static class DistanceMeasureMode {
		public static final int USER_SPECIFIED = 0;
		public static final int IFM_ONLY = 1;
		public static final int IFM_SET_BY_ADM = 2;
		public static final int ADM_ONLY = 3;
	}

	public static class EncoderImproveState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class FBSightMode {
		public static final int FRONTSIGHT = 0;
		public static final int BACKSIGHT = 1;
	}

	public static class InputSelect {
		/**
		 * Source codes written by the change*ToHardware (1) and change*ToManual (2) methods.
		 */
		public static final int NO_SELECTION = 0;
		public static final int HARDWARE_INPUT = 1;
		public static final int MANUAL_INPUT = 2;
	}

	public static class InternalTemperatureStability {
		public static final int NOT_STABLE = 0;
		public static final int STABLE = 1;
		public static final int CANNOT_DETERMINE_STABILITY = 2;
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

	public static class OnTrackerTargetThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class PayloadThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class PointBeamState {
		public static final int OFF = 0;
		public static final int ON = 2;
		public static final int ERROR = 4;
	}

	public static class SMART_WARMUP_STATE {
		public static final int DEFAULT = 0;
		public static final int IN_PROGRESS = 1;
		public static final int DONE = 2;
		public static final int TERMINATE = 3;
		public static final int ERROR = 4;
	}

	public static class SmartWarmUpState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class StatusBits {
		/**
		 * Status bit values tested in this class: 1 error, 2 inaccurate, 0x20 not initialized,
		 * 0x40 manual, 0x80 disabled, 0x1000 adaptive sampling invalid.
		 */
		public static final int DATA_ERROR = 1;
		public static final int DATA_INACCURATE = 2;
		public static final int DATA_HARDWARE_ERROR = 4;
		public static final int DATA_HARDWARE_INACCURATE = 8;
		public static final int DATA_NOT_COMPENSATED = 16;
		public static final int DATA_NOT_INITIALIZED = 32;
		public static final int DATA_MANUAL = 64;
		public static final int DATA_DISABLED = 128;
		public static final int DATA_DEFAULT = 256;
		public static final int DATA_SUPPORTING_DATA_INACCURATE = 512;
		public static final int DATA_SUPPORTING_DATA_ERROR = 1024;
		public static final int DATA_ADAPTIVE_SAMPLING_INVALID = 4096;
	}

	public static class TRACKER_TYPE {
		/**
		 * Bits of system.serial_type.value as tested by getSerialNumber, readyToInitialize and
		 * connect.
		 */
		public static final int IFM = 1;
		public static final int ADM = 2;
		public static final int NO_FINE_LEVEL = 4;
		public static final int ADVANTAGE = 8;
		public static final int X = 16;
		public static final int CAMERA = 32;
		public static final int FORCE_V3 = 64;
	}

	public static class TargetState {
		public static final int NO_TARGET = 0;
		public static final int MARGINAL_TARGET = 1;
		public static final int TARGET_PRESENT = 2;
	}

	public static class TempSensorType {
		public static final int NONE = 0;
		public static final int AIR = 1;
		public static final int MATERIAL = 2;
	}

	public static class TrackerOrientation {
		public static final int Z_UP = 0;
		public static final int Z_DOWN = 1;
		public static final int Y_UP = 2;
		public static final int Y_DOWN = 3;
		public static final int X_DOWN = 4;
		public static final int X_UP = 5;
	}

	public static class TrackingMode {
		/**
		 * ON is 0, so trackingOn compares with 0.
		 */
		public static final int ON = 0;
		public static final int OFF = 1;
	}

	public static class TypeOfTarget {
		/**
		 * Same codes as constructTargetType and the order of availableTargetType.
		 */
		public static final int SMR_3_2 = 0;
		public static final int MIRROR = 1;
		public static final int SMR_1_2 = 2;
		public static final int SMR_7_8 = 3;
		public static final int SMR_USER = 4;
		public static final int SMR_3_2_WINDOWED = 5;
		public static final int SMR_7_8_WINDOWED = 6;
	}

}
