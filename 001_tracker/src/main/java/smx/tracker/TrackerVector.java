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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerVector implements TrackerInterface {
    /**
     * Lookup table indexed by a code. Indices outside 0..13 throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
    /**
     * Valid indices are 0..4.
     */
    private static final int[] changeMap = {0, 2, 1, 4, 3};
    /**
     * Valid indices are 0..23.
     */
    private static final int[] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19,
        20, 0, 22, 23, 24};

    private Ftp ftpClient = null;
    private LinkedList maintainApp = null;
    private String fileDirectory = "";    // File directory
    // General measurement info
    private int[] measureTypeList = null;
                                // Measurement type list
    private boolean generalMeasureFlag = false;
                                // General Measure flag
                // Read in progress flag
    private boolean readInProgress = false;
    private Filter measureFilter = null;
                                // Measurement filter
    // General measurement backend info
    private int[] bkndMeasureTypeList = null;
                        // Measurement backend type list
    private boolean bkndReadInProgress = false;
        // Read in progress flag for backend
    private boolean bkndGeneralMeasureFlag = false;
                                // General Measure flag for backend
    private Filter bkndMeasureFilter = null;
                                // Measurement backend filter
    // General measurement factory backend info
    private int[] factoryBkndMeasureTypeList = null;
                        // Measurement factory backend type list
    private boolean factoryBkndReadInProgress = false;
        // Read in progress flag for factory backend
    private boolean factoryBkndGeneralMeasureFlag = false;
                                // General Measure flag for factory backend
    private Filter factoryBkndMeasureFilter = null;
                                // Measurement factory backend filter
    // Misc fields
    // Command in progress flag
    private boolean cmdInProgress = false;
            // Datagram socket for incoming data
    private DatagramSocket dgSocket = null;
            // Datagram socket for incoming data for backend measurement
    private DatagramSocket bkndDgSocket = null;
            // Datagram socket for incoming cAsync data
    private DatagramSocket asyncSocket = null;
            // Datagram socket for incoming data for factory backend measurement
    private DatagramSocket factoryBkndDgSocket = null;
            // Buffer for incoming packets
    private DatagramPacket packet = null;
        // Buffer for incoming packets for backend measurement
    private DatagramPacket bkndPacket = null;
        // Buffer for incoming cAsync packets
    private DatagramPacket asyncPacket = null;
        // Buffer for incoming packets for factory backend measurement
    private DatagramPacket factoryBkndPacket = null;
    private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
    private byte[] buf = null;        // Packet data buffer
    private byte[] bkndBuf = null;        // Packet data buffer for backend measurement
    // Packet data buffer for incoming cAsync packet data
    private byte[] asyncBuf = null;
    // Packet data buffer for factory backend measurement
    private byte[] factoryBkndBuf = null;
    // Input stream for incoming cAsync data
    private BufferedReader asyncInput = null;
    private boolean asyncReadInProgress = false;
    private boolean asyncReadInterrupted = false;
    private int accessLevel = ACCESS_STANDARD;    // Standard access is default
    private static final int UNSIGNED8 = 1; // unsigned 8 bit integer tag type
    private static final int UNSIGNED16 = 2;// unsigned 16 bit integer tag type
    private static final int UNSIGNED32 = 3;// unsigned 32 bit integer tag type
    private static final int DOUBLE = 4;    // double precision floating point tag type
    // access level definitions
    private static final int ACCESS_STANDARD = 0;
    private static final int ACCESS_ADMIN = 1;
    private static final int ACCESS_FACTORY = 2;
    // define types retrieved from the vector when a user jar is loaded
    private static final int JAR_FROM_TRACKER = 0;
    private static final int JAR_FROM_LOCAL = 1;
    // reading the measurement Tags is constant for point measurements
    private DataTag[] pointMeasurementTags = new DataTag[6];
    // whether or not we are in an active measurement of data
    private boolean measureInProgress = false;
    private boolean bkndMeasureInProgress = false;
    private boolean factoryBkndMeasureInProgress = false;
    // store old values of measureCfg, measureTags, and measureTypeList
    private MeasureCfg oldmeasureCfg = null;
    private DataTag[] oldmeasureTags = null;
    private int[] oldmeasureTypeList = null;
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private int[] oldbkndMeasureTypeList = null;
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;
    private int[] oldfactoryBkndMeasureTypeList = null;
                // assumed zero for now
    private long MCUVersionNumber = 0;
    // factory jar class loader and cached map storage
    private JarClassLoader jarClassLoader = null;
    /**
     * Wrapped with synchronizedMap so single operations are thread-safe. Iterating over values
     * still needs care if other threads change the map.
     */
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
    // Factory user used to communicate with tracker
    private boolean factoryConnect = false;
    private boolean factoryDisconnect = false;
    //Number of external temperature sensors
    private int NUM_EXT_TEMP_SENSORS = 4;
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    Random generator = new Random();
    private String subCompApp = "";
    private static final int FILE_XFER_BUFFER_SIZE = 1200;
    private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
    /**
     * The minimum time-out in milliseconds used for tracker commands.
     */
    private static final int
        TRACKER_COMMAND_MIN_TIME_OUT = 15000;
    private static final double MAX_AIR_PRESSURE_VALUE = 900.0; // Maximum air pressure (mm hg)
    private static final double MIN_AIR_PRESSURE_VALUE = 225.0; // Minimum air pressure (mm hg)
    private static final double MAX_AIR_TEMP_VALUE = 60.0;// Maximum air temperature (C)
    private static final double MIN_AIR_TEMP_VALUE = -20.0;// Minimum air temperature (C)
    private static final double MAX_HUMIDITY_VALUE = 100.0;// Maximum relative humidity (%)
    private static final double MIN_HUMIDITY_VALUE = 0.0;// Minimum relative humidity (%)
    /**
     * 45 * 60 = 2700.
     */
    private static int EXTENDED_THERMAL_TIME = 45 * 60;
    private static int LONG_THERMAL_TIME = 20 * 60;
    private static int QUICK_THERMAL_TIME = 5 * 60;
    private static int DONE_THERMAL_TIME = 0;// we are done
    private boolean initialLocalAppValueSet = false;
    private boolean loadingLocalApp = false;
    boolean generalVideoFlag = false;
    boolean videoInProgress = false;
    private VideoCfg oldVideoCfg = null;
    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;
    private boolean performanceParametersSetForTracker = false;
    private double admMPEOffset = 0.0;
    private double admMPEScale = 0.0;
    private double transverseMPEOffset = 0.0;
    private double transverseMPEScale = 0.0;
    boolean printed_once = false;
    // Set up Lock On
    final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = .10;
    final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN = .007;
    final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE = .007;
    /**
     * 10 * 1000 = 10000 milliseconds.
     */
    private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10 * 1000; //milliseconds
    final double TIGHT_TOLERANCE = .005;
    final double WIDE_TOLERANCE = .02;
    final int FAR_FROM_CENTER_X_PIXEL = 400;
    final int FAR_FROM_CENTER_Y_PIXEL = 250;
    final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = .003;
    PrintWriter combo_search_log_writer = null;
    int combo_writer_step = 1;
    static boolean showed_once = false;
    private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;
    final double azFactor = .0003665;
    final double zeFactor = -.0003665;
    final double TIGHT_TOLERANCE_2_AZ = .006;
    final double WIDE_TOLERANCE_2_AZ = .01;
    final double TIGHT_TOLERANCE_2 = .0035;
    final double WIDE_TOLERANCE_2 = .007;
    final int FAR_FROM_CENTER_X_PIXEL_2 = 300;
    final int FAR_FROM_CENTER_Y_PIXEL_2 = 100;
    private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;
    private String ipAddressToUse = null;
    private boolean printOutput = false;

    public TrackerVector() {
        // Entries are value/status pairs in the order azimuth, zenith, distance. Even indices hold
        // doubles and odd indices hold 16-bit statuses.
        pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
        pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
        pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
        pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
        pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
        pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
    }

    /**
     * Connect the interface to a Tracker.  After the FTP connection is
     * established the access level and the application info are set.
     *
     * @param ipAddress The IP address of the tracker to which the interface is to be made.
     * @param userName The user name used for the FTP connection.
     * @param password The password used for the FTP connection.
     *
     * @throws AlreadyConnectedException If this interface already has a
     * connection.
     * @throws ConnectFailedException If the connection failed.
     */
    public synchronized void connect(String ipAddress, String userName,
        String password) throws TrackerException {
        if (ftpClient != null) {
            throw new AlreadyConnectedException();
        }
        ipAddress = Tracker.checkAndGetIPAddress(ipAddress, "TrackerVector");
        ftpClient = new Ftp();
        try {
            ftpClient.connect(ipAddress, userName, password);
            ipAddressToUse = ipAddress;
            jarClassLoader = new JarClassLoader();
        } catch (FtpException e) {
            // Resetting ftpClient here lets a later connect attempt proceed instead of failing
            // with AlreadyConnectedException.
            ftpClient = null;
            throw new ConnectFailedException(e.toString());
        }
        // The second stage runs after the FTP login has already succeeded. A
        // ConnectFailedException, such as an unknown user name, is passed on unchanged. Any other
        // TrackerException is replaced by a generic ConnectFailedException, so the caller never
        // sees the underlying cause.
        boolean exceptionThrown = false;
        TrackerException exception = null;
        try {
            checkIfConnectingToTrackerTypeSpecified();
            setAccessLevel(userName);
            setAppInfo();
        } catch (ConnectFailedException cfe) {
            exception = cfe;
            exceptionThrown = true;
        } catch (TrackerException te) {
            exception = new ConnectFailedException("Could not obtain needed info");
            exceptionThrown = true;
        }
        // Need to cleanup the FTP connection if we throw an exception
        if (exceptionThrown) {
            // The FTP session must be closed here, before cleanupInterface runs, because
            // cleanupInterface sets ftpClient to null and the connection could no longer be
            // reached.
            try {
                ftpClient.disconnect();
            } catch (FtpException ex) {
                // Ignore; the connection is being dropped anyway
            }
            cleanupInterface();
            throw exception;
        }
    }

    /**
     * Checks a two arrays of DataTags for equality.  Two arrays are considered
     * equal if they have the same length and the same elements in the same
     * order.  Elements are considered equal if the have the same name.
     *
     * @param tags1 The first array to be compared.
     * @param tags2 The second array to be compared.
     *
     * @return Returns true if the arrays are equal; false if they are not.
     */
    private boolean checkTags(DataTag[] tags1, DataTag[] tags2) {
        // If either array is null the result is false, so the first configuration is always sent.
        // Two empty arrays compare equal.
        if (tags1 == null || tags2 == null) {
            return false;
        }
        if (tags1.length != tags2.length) {
            return false;
        }
        for (int i = 0; i < tags2.length; i++) {
            // Only names are compared. Types are checked separately through the type list.
            if (!tags1[i].getName().equals(tags2[i].getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a two arrays of integers which represent TrackerVector data type codes for equality. Two
     * arrays are considered equal if they have the same length and the same elements in the same
     * order.
     *
     * @param typeList1 The first array to be compared.
     * @param typeList2 The second array to be compared.
     *
     * @return Returns true if the arrays are equal; false if they are not.
     */
    private boolean checkTypeList(int[] typeList1, int[] typeList2) {
        if (typeList1 == null || typeList2 == null) {
            return false;
        }
        if (typeList1.length != typeList2.length) {
            return false;
        }
        for (int i = 0; i < typeList2.length; i++) {
            if (typeList1[i] != typeList2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the given measurment configuration to the tracker if it differs from
     * the last one sent.  Otherwise, nothing is sent.
     *
     * @param mCfg The configuration to send to the vector if it differs from
     * the previous one sent.
     * @param dataTag The DataTags that identify the data values to measure.
     * @param backend Whether a backend measurement is being configured.
     * @param factoryBackend Whether the factory backend is being configured (only used for backend).
     * @param ftpCon The FTP connection to use.
     * @param description The description of the FTP connection.
     *
     * @return Returns the type list of the data fields returned by the configuration
     * or null if no configuration was sent to the vector.
     *
     * @throws TrackerException Thrown if an error occurs communicating with the vector.
     */
    private Object checkAndSendCFGData(MeasureCfg mCfg, DataTag[] dataTag,
        boolean backend, boolean factoryBackend, Ftp ftpCon, String description) throws TrackerException {
        // These locals are only read. The new state has to be written back through the branches
        // below that assign the fields.
        MeasureCfg ptr_oldMeasureCfg;
        DataTag[] ptr_oldMeasureTags;
        int[] ptr_oldMeasureTypeList;
        if (backend) {
            if (factoryBackend) {
                ptr_oldMeasureCfg = oldfactoryBkndMeasureCfg;
                ptr_oldMeasureTags = oldfactoryBkndMeasureTags;
                ptr_oldMeasureTypeList = oldfactoryBkndMeasureTypeList;
            } else {
                ptr_oldMeasureCfg = oldbkndMeasureCfg;
                ptr_oldMeasureTags = oldbkndMeasureTags;
                ptr_oldMeasureTypeList = oldbkndMeasureTypeList;
            }
        } else {
            ptr_oldMeasureCfg = oldmeasureCfg;
            ptr_oldMeasureTags = oldmeasureTags;
            ptr_oldMeasureTypeList = oldmeasureTypeList;
        }
        // The type list is built before the comparison. Tags are compared by name only, so a tag
        // that keeps its name but changes its data type is detected through this list.
        int[] typeList = createTypeList(dataTag);
        // The skip requires a saved config. After cleanupInterface clears it, the next call always
        // sends, even if a type list from earlier is still stored.
        if (ptr_oldMeasureCfg != null &&
            checkTags(ptr_oldMeasureTags, dataTag) &&
            checkTypeList(ptr_oldMeasureTypeList, typeList) &&
            ptr_oldMeasureCfg.getContinueTrigger().equals(mCfg.getContinueTrigger()) &&
            mCfg.getFilter().equals(ptr_oldMeasureCfg.getFilter()) &&
            (ptr_oldMeasureCfg.getStartTrigger().equals(mCfg.getStartTrigger()))  &&
            (ptr_oldMeasureCfg.getSamplesPerObservation() == mCfg.getSamplesPerObservation())){
            // Nothing about the configuration has changed since the last time it
            // was sent, so the download to the tracker is skipped.
            return null;
        }
        // The cache below is updated only after the send returns. If sending throws, the previous
        // cache stays in place and the next call sends again.
        sendMeasureCfg(ftpCon, mCfg, dataTag, description);
        // Save this configuration for next time
        MeasureCfg tmpMeasureCfg = new MeasureCfg(mCfg.getSamplesPerObservation(),
            mCfg.getFilter(), mCfg.getStartTrigger(), mCfg.getContinueTrigger());
        // The cache keeps new tag objects that carry only the name and type. Later changes to the
        // caller's DataTag objects therefore cannot make the cached copy match by accident.
        DataTag[] tmpDataTag = new DataTag[dataTag.length];
        for (int i = 0; i < dataTag.length; i++) {
            if (dataTag[i] instanceof DataTagDouble) {
                tmpDataTag[i] = new DataTagDouble(dataTag[i].getName());
            } else if (dataTag[i] instanceof DataTagUnsigned16) {
                tmpDataTag[i] = new DataTagUnsigned16(dataTag[i].getName());
            } else if (dataTag[i] instanceof DataTagUnsigned32) {
                tmpDataTag[i] = new DataTagUnsigned32(dataTag[i].getName());
            } else if (dataTag[i] instanceof DataTagUnsigned8) {
                tmpDataTag[i] = new DataTagUnsigned8(dataTag[i].getName());
            } else {
                // This is reached after the configuration has already been sent. The cache is left
                // as it was, so the next call sends again.
                throw new TrackerException("Unknown DataTag type passed");
            }
        }
        int[] tmpTypeList = (int[]) typeList;
        if (backend) {
            if (factoryBackend) {
                oldfactoryBkndMeasureCfg = tmpMeasureCfg;
                oldfactoryBkndMeasureTags = tmpDataTag;
                oldfactoryBkndMeasureTypeList = tmpTypeList;
            } else {
                oldbkndMeasureCfg = tmpMeasureCfg;
                oldbkndMeasureTags = tmpDataTag;
                oldbkndMeasureTypeList = tmpTypeList;
            }
        } else {
            oldmeasureCfg = tmpMeasureCfg;
            oldmeasureTags = tmpDataTag;
            oldmeasureTypeList = tmpTypeList;
        }
        // A non-null result means a new configuration went out. Null means the tracker already has
        // this one.
        return typeList;
    }

    private void setAccessLevel(String userName) throws TrackerException {
        // Names are matched case-insensitively. "factory" and "supervis" both give factory access.
        // Any other name is rejected with ConnectFailedException, even though the FTP login has
        // already accepted it.
        if (userName.equalsIgnoreCase("user")) {
            accessLevel = ACCESS_STANDARD;
        } else if (userName.equalsIgnoreCase("admin")) {
            accessLevel = ACCESS_ADMIN;
        } else if (userName.equalsIgnoreCase("factory") || userName.equalsIgnoreCase("supervis")) {
            accessLevel = ACCESS_FACTORY;
        } else {
            throw new ConnectFailedException("Invalid user name");
        }
    }

    /**
     * Get the sample rate of the tracker.  The sampling rate is the number of samples
     * the tracker produces per second.
     *
     * @return The sample rate of the tracker.
     *
     * @throws TrackerException Thrown if an exception occurs reading the sampling rate
     * from the tracker.
     */
    public int sampleRate() throws TrackerException {
        // Simply return the constant.
        return TRACKER_SAMPLES_PER_SECOND;
    }

    /**
     * Closes all cached jar files and deletes the temporarily downloaded jars.
     */
    private void closeCachedJars() {
        // Simply close all the cached Jar files
        for (JarFile jarFile : (Collection<JarFile>) jarCache.values()) {
            // A jar that fails to close is reported and skipped, so the remaining jars still get
            // closed and the cache is still cleared.
            try {
                jarFile.close();
            } catch (Exception e) {
                PrintException.print(e);
            }
        }
        jarCache.clear();
        if (tmpDownloadedJarsPath.size() > 0) {
            for (int i = 0; i < tmpDownloadedJarsPath.size(); i++) {
              File f = new File((String) tmpDownloadedJarsPath.get(i));
              // The result of delete is not checked, and the list is cleared anyway. A file that
              // cannot be deleted is not tried again.
              if (f.exists()) {
                f.delete();
              }
            }
            tmpDownloadedJarsPath.clear();
        }
    }

    /**
     * Cleans up after a tracker disconnection.
     *
     * @throws TrackerException Thrown if an exception occurs during cleanup.
     */
    private void cleanupInterface() throws TrackerException {
        // Connection state depends only on ftpClient, so from this line on isConnected reports
        // false. The sockets and streams below are only dereferenced here, not closed.
        ftpClient = null;
        // Get rid of cached jars and the classes loaded from them
        closeCachedJars();
        jarClassLoader = null;
        // Set measurement info back to initial values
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
        // Set point measurement info back to initial values
        measureInProgress = false;
        bkndMeasureInProgress = false;
        factoryBkndMeasureInProgress = false;
        // Clearing the cached configs is enough to force a resend after reconnecting, because
        // checkAndSendCFGData never skips when the saved config is null.
        oldmeasureCfg = null;
        oldmeasureTags = null;
        oldbkndMeasureCfg = null;
        oldbkndMeasureTags = null;
        oldfactoryBkndMeasureCfg = null;
        oldfactoryBkndMeasureTags = null;
    }

    /**
     * Disconnects the interface from the tracker.  Does nothing if the interface
     * is not connected.
     *
     * @throws DisconnectFailedException If the disconnect failed.
     */
    public void disconnect() throws TrackerException {
        if (!isConnected()) {
            return;
        }
        // clearAppInfo runs while ftpClient is still set, before the FTP session is closed.
        try {
            // Clear active app since we are disconnecting
            clearAppInfo();
            // Disconnect from server
            ftpClient.disconnect();
            // Assure everything is initialized
            cleanupInterface();
        } catch (FtpIOException ie) {
            // Assure everything is initialized
            cleanupInterface();
        } catch (FtpNoResponseException fnr) {
            // Assure everything is initialized
            cleanupInterface();
        } catch (FtpException fe) {
            // For any other FTP failure no cleanup is done, so the interface still counts as
            // connected.
            throw new DisconnectFailedException();
        }
    }

    /**
     * Gets whether or not this interface is connected to a tracker.
     *
     * @return Returns true if this interface is connected to a tracker; false if it is not.
     */
    private boolean isConnected() {
        if (ftpClient != null) {
            return true;
        }
        return false;
   }

    /**
     * Gets whether or not this interface is performing point measurement.
     *
     * @return Returns true if this interface is performing point measurement; false if it is not.
     */
    private boolean isMeasuring() {
        return measureInProgress;
    }

    /**
     * Executes a tracker command given by name.  This command will not return until
     * the tracker command completes or until the time-out period is reached.
     *
     * @param cmd The command to be executed.
     * @param timeOut The number of milliseconds to wait for the command to complete. Values
     * smaller than TRACKER_COMMAND_MIN_TIME_OUT are replaced by TRACKER_COMMAND_MIN_TIME_OUT.
     *
     * @throws NotConnectedException If the interface is not connected.
     * @throws InterfaceBusyException If the interface is busy with another operation in progress.
     * @throws TrackerException If any other error occurs in executing the command.
     */
    public void trackerCommand(String cmd, int timeOut) throws TrackerException {
        // Short time-outs are raised to the minimum; for example, 5000 becomes 15000.
        if (timeOut < TRACKER_COMMAND_MIN_TIME_OUT) {
            timeOut = TRACKER_COMMAND_MIN_TIME_OUT;
        }
        executeTrackerCommand(cmd, timeOut);
    }

    /**
     * Sends a tracker command over the FTP connection and waits for its response.
     *
     * @param cmd The command to be executed.
     * @param timeOut The number of milliseconds to wait for a response from the server.
     *
     * @throws NotConnectedException If the interface is not connected.
     * @throws InterfaceBusyException If the interface is busy with another operation in progress.
     * @throws TrackerException If any other error occurs in executing the command.
     */
    private void executeTrackerCommand(String cmd, int timeOut) throws TrackerException {
        try {
            // The readiness check and setting the busy flag share one lock, so two threads cannot
            // both pass readyForCommand. The FTP command itself runs outside the lock, so other
            // synchronized methods are not blocked while it waits up to timeOut milliseconds.
            synchronized (this) {
                readyForCommand();
                cmdInProgress = true;

            }
            int respCode = ftpClient.command(cmd, timeOut);
            // Check for OK response (200)
            if (respCode != 200) {
                throw exceptionFromResponse(ftpClient, respCode);
            }
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            // This runs on every path, including failures, so the interface does not stay marked
            // busy after an error or a time-out.
            synchronized (this) {
                cmdInProgress = false;
            }
        }

    }

    /**
     * Initializes the tracker, assuming safety has been ensured.
     *
     * @throws TrackerException Thrown if an error occurs interfacing with the tracker.
     */
    public void initialize() throws TrackerException {
        // Assumes the caller has already ensured it is safe to initialize.
        initialize(true);
    }

    /**
     * Initializes the tracker and, if the encoders need it, runs the encoder line
     * jump correction afterwards.
     *
     * @param safetyEnsured Whether the caller has ensured that it is safe to initialize.
     *
     * @throws TrackerException Thrown if the tracker is not ready or an error occurs
     * interfacing with the tracker.
     */
    public void initialize(boolean safetyEnsured) throws TrackerException {
        if (!readyToInitialize(safetyEnsured)) {
            throw new TrackerException("Tracker is not ready.");
        }
        // The encoder status is read before the init command is sent, so the decision reflects the
        // state from before init.
        boolean setDelays = shouldRunLineJumpCorrection();
        String cmd = "init";
        // Talk to tracker
        trackerCommand(cmd, 180 * 1000);

        // Run the line jump correction if the encoders needed it
        if (setDelays) {
            customInitialize();
        }

    }

    /**
     * Runs the encoder line jump correction and then checks that the tracker
     * is initialized.
     *
     * @throws TrackerException Thrown if the tracker is not initialized afterwards.
     */
    private void customInitialize() throws TrackerException {
        try {
            // A failure in the correction is only printed. Success is decided solely by
            // customInitialized below.
            runEncoderLineJumpCorrection();
        } catch (Exception e) {
            PrintException.print(e);
        }
        if (!customInitialized()) {
            throw new TrackerException("Failed to initialize tracker");
        }
    }

    // True when status bit 0x20 is set for both the azimuth and the zenith encoder
    private boolean shouldRunLineJumpCorrection()
    throws TrackerException {
        DataTag[] tags = new DataTag[2];
        tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        Object[] oneTimeData = readOneTimeData(tags);
        int azStatus = ((Integer)oneTimeData[0]).intValue();
        int zeStatus = ((Integer)oneTimeData[1]).intValue();
        // Both encoders need bit 0x20. For example, az 0x21 with ze 0x20 gives true, while az 0x20
        // with ze 0x01 gives false. Both readings are expected to come back as Integer.
        if (((azStatus & 0x20) != 0) &&
            ((zeStatus & 0x20) != 0)) {
            return true;
        }
        return false;
    }
}
