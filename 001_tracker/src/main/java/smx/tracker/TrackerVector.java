/*
 * Implements TrackerInterface for a tracker reached through one Ftp control connection held in
 * ftpClient, whose presence also serves as the connected flag. Commands go out as single FTP
 * commands and succeed only on reply 200. One-off tag reads and writes upload a tag list to
 * \data\single.arg and then move fixed 8-byte value slots through \data\singlbin.dat, while
 * streamed measurements arrive as UDP datagrams on sockets whose local address and port are
 * announced in the start command. Callers connect, then start, read and stop measurements, then
 * disconnect, which resets per-connection state in cleanupInterface; readyForCommand refuses work
 * while a foreground measurement or another command is active. The old* fields cache the last
 * configuration per stream so an unchanged one is not resent, and applications are loaded from
 * jars by the inner JarClassLoader and tracked as AppRec entries in maintainApp.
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
import java.util.Collection;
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

public class TrackerVector implements TrackerInterface {
    /**
     * Lookup used by convertToDiag: the hex code parsed from a "D" line is the index, and any code
     * outside 0..13 becomes id 0 instead of indexing past the end. For example code 7 gives
     * diagMap[7] = 4.
     */
    private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
    /**
     * Lookup used by convertToChange on the low byte of an "E" line id. The mapped value chooses
     * how the instance number is turned into a value: 1 boolean, 2 inverted boolean, 3 distance
     * mode, 4 target type. For example raw id 1 maps to 2, so instance 0 becomes Boolean true.
     */
    private static final int[] changeMap = {0, 2, 1, 4, 3};
    /**
     * Lookup used by convertToStatus on the low byte of an "S" line id; ids 24 and above map to 0.
     * For example raw id 3 maps to 21 and raw id 14 maps to 14.
     */
    private static final int[] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19,
        20, 0, 22, 23, 24};

    // FTP client used for issuing commands
    private Ftp ftpClient = null;
    /**
     * AppRec list built on connect by setAppInfo from the tracker capability file and then
     * extended or patched by loadLocalApp from the local Apps.txt. It is read by findAppInfo,
     * which returns the first record with a given name.
     */
    private LinkedList maintainApp = null;
    //TrackerVector status
    private String fileDirectory = "";    // File directory
    // General measurement info
    // defines the sequence of types, set in startMeasure, used in readData method
    private int[] measureTypeList = null;
                                // Measurement type list
    // stores if current measurement is a real measurement
    // or a "dummy" measurement for getCoordinate
    private boolean generalMeasureFlag = false;
                                // General Measure flag
                // Read in progress flag
    // flag to indicate read operation in progress
    private boolean readInProgress = false;
    // measurement filter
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
    // command in progress
    private boolean cmdInProgress = false;
            // Datagram socket for incoming data
    // UDP socket for measurement data
    private DatagramSocket dgSocket = null;
            // Datagram socket for incoming data for backend measurement
    // UDP socket for background measurement data
    // Datagram sockets
    private DatagramSocket bkndDgSocket = null;
            // Datagram socket for incoming cAsync data
    private DatagramSocket asyncSocket = null;
            // Datagram socket for incoming data for factory backend measurement
    // UDP socket for factory background measurement data
    private DatagramSocket factoryBkndDgSocket = null;
            // Buffer for incoming packets
    // datagram packet for measurement data
    private DatagramPacket packet = null;
        // Buffer for incoming packets for backend measurement
    // datagram packet for background measurement data
    // DG packets
    private DatagramPacket bkndPacket = null;
        // Buffer for incoming cAsync packets
    private DatagramPacket asyncPacket = null;
        // Buffer for incoming packets for factory backend measurement
    // datagram packet for factory background measurement data
    private DatagramPacket factoryBkndPacket = null;
    /**
     * Receive timeout in milliseconds for every UDP socket opened here. receiveDgPacket catches
     * the timeout and loops while still connected, so this works as a poll interval for noticing a
     * disconnect, not as a limit on how long a read may wait.
     */
    private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
    // buffer for measurement data
    private byte[] buf = null;        // Packet data buffer
    // buffer for background measurement data
    // Datagram buffers
    private byte[] bkndBuf = null;        // Packet data buffer for backend measurement
    // Packet data buffer for incoming cAsync packet data
    private byte[] asyncBuf = null;
    // Packet data buffer for factory backend measurement
    // buffer for factory background measurement data
    private byte[] factoryBkndBuf = null;
    // Input stream for incoming cAsync data
    private BufferedReader asyncInput = null;
    /**
     * True while readAsyncMsg is inside its receive loop; set and cleared under the object lock.
     */
    private boolean asyncReadInProgress = false;
    /**
     * When true, readAsyncMsg leaves its receive loop and then waits in its finally block until
     * the flag is cleared and the thread is notified. startAsync resets it to false.
     */
    private boolean asyncReadInterrupted = false;
    /**
     * Set by setAccessLevel from the login name. The privilege checks compare with >=, so the
     * numeric order of the ACCESS_ constants matters.
     */
    private int accessLevel = ACCESS_STANDARD;    // Standard access is default
    /**
     * Type codes produced by createTypeList and consumed by both readDataElement overloads and
     * writeDataElement. Each value of any type travels in an 8-byte slot, with smaller types
     * padded.
     */
    private static final int UNSIGNED8 = 1; // unsigned 8 bit integer tag type
    private static final int UNSIGNED16 = 2;// unsigned 16 bit integer tag type
    private static final int UNSIGNED32 = 3;// unsigned 32 bit integer tag type
    private static final int DOUBLE = 4;    // double precision floating point tag type
    // access level definitions
    private static final int ACCESS_STANDARD = 0;
    /**
     * The order standard < admin < factory lets standardPrivilege, adminPrivilege and
     * factoryPrivilege use >=: a factory login passes all three checks, an admin login two.
     */
    private static final int ACCESS_ADMIN = 1;
    private static final int ACCESS_FACTORY = 2;
    // define types retrieved from the vector when a user jar is loaded
    private static final int JAR_FROM_TRACKER = 0;
    /**
     * The two values match the indices of AppRec.jarFileName: slot 0 holds jar names from the
     * tracker capability file, slot 1 those from the local Apps.txt, as chosen in
     * downLoadJarFiles.
     */
    private static final int JAR_FROM_LOCAL = 1;
    // reading the measurement Tags is constant for point measurements
    // the data tags used for point measuring
    private DataTag[] pointMeasurementTags = new DataTag[6];
    // whether or not we are in an active measurement of data
    // indicates if a measurement is in progress
    private boolean measureInProgress = false;
    /**
     * Background streams keep their own in-progress flags, so readyForCommand, which only checks
     * the foreground flag, does not block commands while a background stream runs.
     */
    private boolean bkndMeasureInProgress = false;
    /**
     * Lets the factory background stream run independently of the ordinary background stream; each
     * has its own socket, buffer and configuration cache.
     */
    private boolean factoryBkndMeasureInProgress = false;
    // store old values of measureCfg, measureTags, and measureTypeList
    private MeasureCfg oldmeasureCfg = null;
    /**
     * Last configuration sent for the foreground stream. checkAndSendCFGData skips the upload only
     * while this is non-null and everything matches, so setting it to null forces the next start
     * to resend.
     */
    private DataTag[] oldmeasureTags = null;
    private int[] oldmeasureTypeList = null;
    /**
     * Cache for the ordinary background stream; cleared by localStartBkndMeasure when the tracker
     * rejects the start.
     */
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private int[] oldbkndMeasureTypeList = null;
    /**
     * Cache for the factory background stream; uploaded to a separate file, bkndmeas2.arg.
     */
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;
    private int[] oldfactoryBkndMeasureTypeList = null;
                // assumed zero for now
    private long MCUVersionNumber = 0;
    // factory jar class loader and cached map storage
    private JarClassLoader jarClassLoader = null;
    /**
     * Maps each jar name as listed in an AppRec to its open JarFile. Wrapped in a synchronized map
     * because class loading may occur on other threads; emptied and closed by closeCachedJars.
     */
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
    // Factory user used to communicate with tracker
    private boolean factoryConnect = false;
    /**
     * factoryConnect refuses to run unless factoryDisconnect has first set this to true, which
     * forces the sequence connect, factoryDisconnect, factoryConnect.
     */
    private boolean factoryDisconnect = false;
    //Number of external temperature sensors
    private int NUM_EXT_TEMP_SENSORS = 4;
    //paths of the jar files downloaded from the tracker into the temp directory
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    /**
     * Source of the random digits in generateJarName for temporary jar file names.
     */
    Random generator = new Random();
    /**
     * Name of the pseudo application chosen by startApplication from the specifier, or empty. It
     * selects which AppRec the sub-app helper marks as running or stopped.
     */
    private String subCompApp = "";
    /**
     * Block size in bytes used by writeFile and readFile for each FTP buffer transfer.
     */
    private static final int FILE_XFER_BUFFER_SIZE = 1200;
    /**
     * Returned by sampleRate without asking the tracker.
     */
    private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
    /**
     * The minimum time-out in milliseconds used for tracker commands.
     */
    private static final int
        TRACKER_COMMAND_MIN_TIME_OUT = 15000;
    /**
     * Bounds enforced by the manual weather setters before anything is written. Humidity is
     * checked in percent and then divided by 100 before sending, so 45.0 is sent as 0.45.
     */
    private static final double MAX_AIR_PRESSURE_VALUE = 900.0; // Maximum air pressure (mm hg)
    private static final double MIN_AIR_PRESSURE_VALUE = 225.0; // Minimum air pressure (mm hg)
    private static final double MAX_AIR_TEMP_VALUE = 60.0;// Maximum air temperature (C)
    private static final double MIN_AIR_TEMP_VALUE = -20.0;// Minimum air temperature (C)
    private static final double MAX_HUMIDITY_VALUE = 100.0;// Maximum relative humidity (%)
    private static final double MIN_HUMIDITY_VALUE = 0.0;// Minimum relative humidity (%)
    /**
     * Thresholds in seconds used by smartWarmupWaitState: 2700, 1200, 300 and 0. A remaining wait
     * of 1500 s falls between LONG and EXTENDED and gives state 2.
     */
    private static int EXTENDED_THERMAL_TIME = 45 * 60;
    private static int LONG_THERMAL_TIME = 20 * 60;
    private static int QUICK_THERMAL_TIME = 5 * 60;
    private static int DONE_THERMAL_TIME = 0;// we are done
    // Flags for loading applications from the local provider
    private boolean initialLocalAppValueSet = false;
    /**
     * startApplication records whether the first started app loads locally; when a later app comes
     * from the other source the cached jars are closed and a fresh class loader replaces the old
     * one.
     */
    private boolean loadingLocalApp = false;
    // For Video
    boolean generalVideoFlag = false;
    /**
     * readVideoData returns null while this is false, and beginVideoTransfer refuses to start
     * while it is true.
     */
    boolean videoInProgress = false;
    /**
     * Configuration last accepted by checkAndSendVideoCFG, compared against the next one to decide
     * whether to resend.
     */
    private VideoCfg oldVideoCfg = null;
    /**
     * TCP connection accepted from the tracker in beginVideoTransfer; readVideoData wraps its
     * input stream lazily.
     */
    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;
    /**
     * Set once all four spec values have been read with status 0; until then
     * readTrackerPerformanceParameters throws on every call.
     */
    private boolean performanceParametersSetForTracker = false;
    /**
     * The ADM spec pair counts as not yet read while both offset and scale are 0.0, so the tags
     * are read again on each call until one becomes non-zero.
     */
    private double admMPEOffset = 0.0;
    private double admMPEScale = 0.0;
    /**
     * Transverse spec values read together with the ADM values and used by calculateTransverseMPE.
     */
    private double transverseMPEOffset = 0.0;
    private double transverseMPEScale = 0.0;
    boolean printed_once = false;
    // Set up Lock On
    final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = .10;
    /**
     * Spiral radius passed to the search command when no distance is known, in the tracker's
     * angular units.
     */
    final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN = .007;
    /**
     * Spiral radius used when the ADM reading or a caller-supplied distance is valid.
     */
    final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE = .007;
    /**
     * Wait timeout in milliseconds handed to search during the spiral stage of
     * comboSearchInternal.
     */
    private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10 * 1000; //milliseconds
    final double TIGHT_TOLERANCE = .005;
    final double WIDE_TOLERANCE = .02;
    final int FAR_FROM_CENTER_X_PIXEL = 400;
    final int FAR_FROM_CENTER_Y_PIXEL = 250;
    final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = .003;
    /**
     * Writer for the combo search debug log; while null, logComboSearch only reaches the console,
     * and only when printOutput is set.
     */
    PrintWriter combo_search_log_writer = null;
    int combo_writer_step = 1;
    /**
     * Static, so the log location dialog appears once per JVM, not once per instance.
     */
    // shows logging location only once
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
    /**
     * Length in milliseconds of the polling window in getCameraSearchData, which starts after a
     * fixed 500 ms pause.
     */
    private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;
    /**
     * Address that passed the connect check; getTrackerPowerupTime opens a second FTP connection
     * to it.
     */
    private String ipAddressToUse = null;
    /**
     * Gates console output in log(String); the file-writer overload still writes when its writer
     * is non-null.
     */
    private boolean printOutput = false;

    /**
     * Builds the fixed tag list for point measurements. localReadPointData decodes each packet as
     * value, status pairs in exactly this order, so the order here must not change.
     */
    public TrackerVector() {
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
        // Only one FTP connection per instance; a second connect without disconnect is refused.
        if (ftpClient != null) {
            throw new AlreadyConnectedException();
        }
        // The checked address replaces the argument, so the checked form is what gets stored in
        // ipAddressToUse.
        ipAddress = Tracker.checkAndGetIPAddress(ipAddress, "TrackerVector");
        ftpClient = new Ftp();
        try {
            ftpClient.connect(ipAddress, userName, password);
            ipAddressToUse = ipAddress;
            // A new class loader per connection; cleanupInterface drops it together with the jar
            // cache.
            jarClassLoader = new JarClassLoader();
        } catch (FtpException e) {
            // Resetting ftpClient makes isConnected report false so the caller may retry connect.
            ftpClient = null;
            throw new ConnectFailedException(e.toString());
        }
        boolean exceptionThrown = false;
        TrackerException exception = null;
        try {
            // These steps need the live connection: the tag probe rejects a different tracker
            // type, the user name sets the access level, and setAppInfo reads the capability file.
            // ConnectFailedException keeps its own message; any other TrackerException is replaced
            // by a generic ConnectFailedException.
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
            // The FTP link is dropped and all state reset before the saved exception is rethrown;
            // a failure while disconnecting is ignored so the original cause is what the caller
            // sees.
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
        // Tags are compared by name only, so the same name with another DataTag subclass counts as
        // equal here; checkAndSendCFGData also compares type lists to catch that case. A null
        // array never matches.
        if (tags1 == null || tags2 == null) {
            return false;
        }
        if (tags1.length != tags2.length) {
            return false;
        }
        // Lengths are already equal, so iterating over tags2 covers both arrays.
        for (int i = 0; i < tags2.length; i++) {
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
        // A null list never matches, which forces the first configuration to be sent.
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
     * @param cfgFileName The name of the configuration file sent to the tracker.
     *
     * @return Returns the type list of the data fields returned by the configuration
     * or null if no configuration was sent to the vector.
     *
     * @throws TrackerException Thrown if an error occurs communicating with the vector.
     */
    private Object checkAndSendCFGData(MeasureCfg mCfg, DataTag[] dataTag,
        boolean backend, boolean factoryBackend, Ftp ftpCon, String cfgFileName) throws TrackerException {
        // These locals point at whichever of the three caches applies: foreground, background, or
        // factory background.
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
        // Computed before the comparison; an unknown DataTag class throws here before anything is
        // sent to the tracker.
        int[] typeList = createTypeList(dataTag);
        // The upload is skipped only when a previous configuration exists and tag names, tag
        // types, continue trigger, filter, start trigger and samples per observation all match.
        // Returning null tells the caller to keep its previously stored type list and filter.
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
        // Sent before the cache is updated, so a failed upload leaves the old cache in place.
        sendMeasureCfg(ftpCon, mCfg, dataTag, cfgFileName);
        // Save this configuration for next time
        MeasureCfg tmpMeasureCfg = new MeasureCfg(mCfg.getSamplesPerObservation(),
            mCfg.getFilter(), mCfg.getStartTrigger(), mCfg.getContinueTrigger());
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
                throw new TrackerException("Unknown DataTag type passed");
            }
        }
        // Store the rebuilt configuration in the cache that was read at the top.
        if (backend) {
            if (factoryBackend) {
                oldfactoryBkndMeasureCfg = tmpMeasureCfg;
                oldfactoryBkndMeasureTags = tmpDataTag;
                oldfactoryBkndMeasureTypeList = typeList;
            } else {
                oldbkndMeasureCfg = tmpMeasureCfg;
                oldbkndMeasureTags = tmpDataTag;
                oldbkndMeasureTypeList = typeList;
            }
        } else {
            oldmeasureCfg = tmpMeasureCfg;
            oldmeasureTags = tmpDataTag;
            oldmeasureTypeList = typeList;
        }
        // Returned so the caller can store it as the type list for decoding incoming packets.
        return typeList;
    }

    /**
     * Comparison ignores case; "factory" and "supervis" both give factory access, and any other
     * name aborts the connect with ConnectFailedException.
     */
    private void setAccessLevel(String userName) throws TrackerException {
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
            try {
                jarFile.close();
            } catch (Exception e) {
                PrintException.print(e);
            }
        }
        jarCache.clear();
        // Deletes the temporary copies of tracker jars written by downLoadJarFiles; a file that is
        // already gone is skipped.
        if (tmpDownloadedJarsPath.size() > 0) {
            for (int i = 0; i < tmpDownloadedJarsPath.size(); i++) {
              File f = new File((String) tmpDownloadedJarsPath.get(i));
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
        // Clearing ftpClient first makes isConnected false for the rest of the interface. Sockets,
        // packets and buffers are only dereferenced here.
        ftpClient = null;
        // Get rid of cached jars and the classes loaded from them
        closeCachedJars();
        // The loader is dropped with the jar cache; connect builds a new one.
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
        // Access level returns to standard until the next connect runs setAccessLevel.
        accessLevel = ACCESS_STANDARD;
        // Set point measurement info back to initial values
        measureInProgress = false;
        bkndMeasureInProgress = false;
        factoryBkndMeasureInProgress = false;
        // Nulling the cached configurations is enough to force a full resend on the next start,
        // because checkAndSendCFGData requires a non-null cached MeasureCfg to skip the upload.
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
        // Disconnecting an unconnected interface is a no-op rather than an error.
        if (!isConnected()) {
            return;
        }
        // clearAppInfo throws InterfaceBusyException while an application is still running, and it
        // runs before the FTP disconnect, so in that case the connection stays up.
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
            throw new DisconnectFailedException();
        }
    }

    /**
     * Gets whether or not this interface is connected to a tracker.
     *
     * @return Returns true if this interface is connected to a tracker; false if it is not.
     */
    private boolean isConnected() {
        // The FTP client reference is the only connection indicator; cleanupInterface and a failed
        // connect set it to null.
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
        // Reports only the foreground measurement; background streams, async messages and video
        // are tracked by other flags.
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
        // Raises short timeouts to 15000 ms. For example changeMotorState passes 6000 and the
        // command still waits up to 15000 ms, while 180000 passes through unchanged.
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
        // The busy check and setting cmdInProgress happen in one synchronized block so two threads
        // cannot both pass; the network call itself runs outside the lock so abort can still get
        // in.
        synchronized (this) {
            readyForCommand();
            cmdInProgress = true;

        }
        try {
            // Only reply 200 counts as success; any other code is mapped to a specific exception
            // by exceptionFromResponse.
            int respCode = ftpClient.command(cmd, timeOut);
            // Check for OK response (200)
            if (respCode != 200) {
                throw exceptionFromResponse(ftpClient, respCode);
            }
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            // Cleared in finally so a failed or aborted command does not leave the interface busy.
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
        // Passes true, which readyToInitialize treats as ready without querying the warm-up state.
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
        // With safetyEnsured false the warm-up state is read, and an in-progress warm-up refuses
        // initialization.
        if (!readyToInitialize(safetyEnsured)) {
            throw new TrackerException("Tracker is not ready.");
        }
        // Encoder status is sampled before "init" runs; the line-jump correction follows only if
        // both encoders had bit 0x20 set beforehand.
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
        // Correction failures are printed and otherwise ignored; the outcome is judged afterwards
        // by customInitialized, which decides whether to throw.
        try {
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
        // Returns true only when bit 0x20 is set in both the azimuth and the zenith encoder
        // status.
        DataTag[] tags = new DataTag[2];
        tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        Object[] oneTimeData = readOneTimeData(tags);
        int azStatus = ((Integer)oneTimeData[0]).intValue();
        int zeStatus = ((Integer)oneTimeData[1]).intValue();
        if (((azStatus & 0x20) != 0) &&
            ((zeStatus & 0x20) != 0)) {
            return true;
        }
        return false;
    }

	
	/**
	 * Streams raw encoder data while slowly slewing both axes across their index marks, derives a
	 * new index offset per axis from that data, and writes the offsets with a timestamp while the
	 * motors are off.
	 */
	private void runEncoderLineJumpCorrection() throws TrackerException
	{
		// Backing off 2 counts of 8192 per revolution gives 2 * 2π / 8192 ≈ 0.001534 rad behind
		// the reference position on each axis.
		int turns = 2; //Number of encoder counts to move back before slewing
		int maxSamples = 25000; //Max number of capturable samples
		int countsPerRevolution = 8192; //Counts per revolution of the encoder
		// Allowed number of consecutive empty reads before the capture loop gives up.
		int noDataCount = 25; //number of times, to allow the tracker no data response.
		boolean runLineJumpCorrection = true;
		
		//Check if we need to run line jump correction on this tracker
		try
		{
			// If this tag cannot be read the tracker lacks the compensation data, so the method
			// returns without doing anything.
			readOneTimeData(new DataTag[]{new DataTagDouble("servo.compensation.azimuth.ref.value")});
		}
		catch(TrackerException e)
		{
			runLineJumpCorrection = false;
		}

		//If we are not running line jump correction return
		if(runLineJumpCorrection == false)
		{
			return;
		}
		
		PrintWriter writer = null;
		boolean leadingEdgeFound = false;
		boolean trailingEdgeFound = false;

		boolean otherAxisLeadingEdgeFound = false;
		boolean otherAxisTrailingEdgeFound = false;

		ArrayList measureDataList = new ArrayList(maxSamples);
		ArrayList measureDataListFinal = null;

		String homeCmd = "";
		
		int noDataCounter = 0;

		try
		{
			try
			{
				String baseName = "StartupChecks";
				String csvName = baseName  + "\\" + baseName + "Log" + ".txt";

				getLogFileEnvPath(csvName);

				log(writer, "");
				log(writer, "Initialize Driver " + new Date().toString());
			}
			catch(Exception ex)
			{}

			// Splits the stored firmware number into four bytes for the log line; see
			// convertToVersionNumber.
			int[] modeVersion = convertToVersionNumber(MCUVersionNumber);
			log(writer, "MCU " +
					  + modeVersion[0]
					  + "."
					  + modeVersion[1]
					  + "."
					  + modeVersion[2]
					  + "."
					  + modeVersion[3]
					  + " Driver "
					  + "Driver_a5.1.0.latest");

			DataTag[] tags;
			Object[] data;
			MeasureCfg cfg;
			int elementNumber = 0;
			MeasureData[] mds = null;
			int index =0;

			tags = new DataTag[]
			{
				new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
				new DataTagDouble("servo.compensation.azimuth.iv.value"),
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
				new DataTagDouble("servo.compensation.zenith.iv.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value")
			};

			// The six compensation values are summed across both axes; a total of zero means
			// compensation was never run, so the method logs and returns without moving the axes.
			data = readOneTimeData(tags);
			if ((((Long)data[elementNumber]).longValue()+ ((Double)data[(elementNumber+1)]).doubleValue() + ((Double)data[(elementNumber+2)]).doubleValue())
							+ (((Long)data[(elementNumber+3)]).longValue() + ((Double)data[(elementNumber+4)]).doubleValue() + ((Double)data[(elementNumber+5)]).doubleValue())== 0)
			{
				log(writer, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
				return ;
			}


			// Enables the encoder debug data; the finally block turns it off again whichever way
			// the method ends.
			trackerCommand("debug on enc", 180000);
			tags = new DataTag[]
			{
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
			};
			data = readOneTimeData(tags);

			if (writer != null)
			{
				double azOffset = ((Double)data[elementNumber]).doubleValue();
				double zeOffset = ((Double)data[elementNumber+1]).doubleValue();
				log(writer, "Az Offset: "
					  + azOffset
					  + " Ze Offset: "
					  + zeOffset);
			}

			tags = new DataTag[]
			{
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value")
			};

			data = readOneTimeData(tags);
			double azReference = ((Double)data[elementNumber]).doubleValue();
			// Destination equals reference minus the back-off; with a reference of 1.0 rad the
			// move goes to about 0.998466 rad.
			double destinationAz = azReference - (turns * 2 * Math.PI / countsPerRevolution);
			double zeReference = ((Double)data[elementNumber+1]).doubleValue();
			double destinationZe = zeReference - (turns * 2 * Math.PI / countsPerRevolution);

			log(writer, "Az ref: "
			  + azReference
			  + " Ze ref: "
			  + zeReference);

			// The trailing "a" requests an absolute axis move, the same suffix move uses for
			// absolute moves.
			homeCmd = "moveaxis "+ destinationAz +" "+ destinationZe +" a";
			log(writer, homeCmd);
			trackerCommand(homeCmd, 180000);

			// Eighteen tags per sample: the azimuth group fills slots 0..7, the zenith group
			// 8..15, and the two command positions 16 and 17. The capture loop reads the latches
			// from slots 0 and 8, and the unpacking loop relies on this order.
			tags = new DataTag[]
			{
				new DataTagUnsigned32("servo.index_latched.azimuth.value"),
				new DataTagDouble("position_device.azimuth_encoder.reading.value"),
				new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),
				new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),
				new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),
				new DataTagUnsigned32("servo.index_latched.zenith.value"),
				new DataTagDouble("position_device.zenith_encoder.reading.value"),
				new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),
				new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),
				new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),
				new DataTagDouble("servo.data.azimuth.command_pos"),
				new DataTagDouble("servo.data.zenith.command_pos")
			};
			// One sample per observation, no filter, no start pause, and an interval trigger of
			// 0.004 s for the factory background stream.
			cfg = new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.004));
			this.startFactoryBkndMeasure(cfg, tags);

			// Starts a slow slew on both axes so both index marks pass under the heads while data
			// is captured.
			trackerCommand("slew 0.00005 0.00005 100", 180000);
			log(writer, "Executed slew");

			//Consecutive samples with both index latches cleared after all edges were found
			int trailingEdgeCount = 0;

			// The loop ends in one of three ways: more than 25 consecutive empty reads (return,
			// with cleanup in finally), all four edges seen followed by more than 1000 consecutive
			// samples with both latches clear, or more than 25000 stored samples.
			noDataCounter = 0;
			while (true)
			{
				if(noDataCounter > noDataCount)
				{
					log(writer, "Initialize failed. Could not obtain background data");
					return;
				}
				try
				{
					// Reads exactly one sample, which is why slot index 0 is used below.
					mds = readFactoryBkndMeasureData(1);
				}
				catch (NoDataAvailableException e)
				{
					// An empty read increments the failure counter; any stored sample resets it to
					// zero below.
					noDataCounter++;
					continue;
				}

				//Copy data
				noDataCounter = 0;
				measureDataList.add(mds[index]);
				MeasureData md1 = mds[index];
				long azIndexLatch = ((Long)md1.getDataElement(0)).longValue();
				long zeIndexLatch = ((Long)md1.getDataElement(8)).longValue();
				
				// A leading edge is the first sample with the latch at 1; the trailing edge is the
				// first later sample with the latch back at 0. Each is recorded once.
				if (azIndexLatch == 1 && leadingEdgeFound == false)
				{
					leadingEdgeFound = true;
					log(writer, "azLeadingEdgeFound");
				}
				if (azIndexLatch == 0 && leadingEdgeFound == true && trailingEdgeFound == false)
				{
					trailingEdgeFound = true;
					log(writer, "azTrailingEdgeFound");
				}
				if (zeIndexLatch == 1 && otherAxisLeadingEdgeFound == false)
				{
					otherAxisLeadingEdgeFound = true;
					log(writer, "zeLeadingEdgeFound");
				}
				if (zeIndexLatch == 0 && (otherAxisLeadingEdgeFound == true & otherAxisTrailingEdgeFound == false))
				{
					otherAxisTrailingEdgeFound = true;
					log(writer, "zeTrailingEdgeFound");
				}

				// Once all four edges are known, the counter grows only while both latches are
				// clear and resets on any set latch, so 1001 clear samples in a row are needed to
				// stop.
				if (leadingEdgeFound == true && trailingEdgeFound == true && otherAxisLeadingEdgeFound == true	&& otherAxisTrailingEdgeFound == true)
				{
					if (azIndexLatch == 0 && zeIndexLatch == 0)
					{
						trailingEdgeCount++;
					}
					else
					{
						trailingEdgeCount = 0;
					}

					if (trailingEdgeCount > 1000)
					{
						break;
					}
				}

				// Caps memory use at just over 25000 samples even if the edges are never
				// completed.
				if (measureDataList.size() > maxSamples)
				{
					break;
				}
			}

			// The stream is stopped before further commands; the finally block stops it again,
			// which does nothing because localStopBkndMeasure returns when no stream is running.
			this.stopFactoryBkndMeasure();
			measureDataListFinal = measureDataList;
			log(writer, "stopMeasure");

			trackerCommand("debug off enc", 180000);

			// A zero slew rate on both axes stops the motion started above.
			homeCmd = "slew 0" + " " + 0 + " " + 0; //stop the moving, by using slew 0
			trackerCommand(homeCmd, 180000);

			log(writer, "stop slew");

			try
			{
				// Two-second pause after stopping the slew before the captured data is processed.
				Thread.sleep(2000);
			}
			catch(InterruptedException e){}

			log(writer, "save data");

			// Without all four edges the offset cannot be computed, so the method fails; the
			// finally block still stops the stream and the motion.
			if (leadingEdgeFound == false
				|| trailingEdgeFound == false
				|| otherAxisLeadingEdgeFound == false
				|| otherAxisTrailingEdgeFound == false)
			{
				log(writer, "Initialize failed, Failed to find latch");
				throw new TrackerException("Initialize failed, Failed to find latch");
			}

			// One array per channel, each as long as the number of captured samples, filled in the
			// tag order of the stream.
			long[] azIndexLatchedArray = new long[measureDataListFinal.size()];
			double[] azReadingArray = new double[measureDataListFinal.size()];
			double[] azHead1SinArray = new double[measureDataListFinal.size()];
			double[] azHead1CosArray = new double[measureDataListFinal.size()];
			double[] azHead2SinArray = new double[measureDataListFinal.size()];
			double[] azHead2CosArray = new double[measureDataListFinal.size()];
			double[] azHead3SinArray = new double[measureDataListFinal.size()];
			double[] azHead3CosArray = new double[measureDataListFinal.size()];

			long[] zeIndexLatchedArray = new long[measureDataListFinal.size()];
			double[] zeReadingArray = new double[measureDataListFinal.size()];
			double[] zeHead1SinArray = new double[measureDataListFinal.size()];
			double[] zeHead1CosArray = new double[measureDataListFinal.size()];
			double[] zeHead2SinArray = new double[measureDataListFinal.size()];
			double[] zeHead2CosArray = new double[measureDataListFinal.size()];
			double[] zeHead3SinArray = new double[measureDataListFinal.size()];
			double[] zeHead3CosArray = new double[measureDataListFinal.size()];

			double[] azReadingCommand = new double[measureDataListFinal.size()];
			double[] zeReadingCommand = new double[measureDataListFinal.size()];

			for (int loop = 0; loop < measureDataListFinal.size(); loop++)
			{
				MeasureData measure = (MeasureData)measureDataListFinal.get(loop);
				// element walks slots 0..15 in tag order; the command positions are then read from
				// fixed slots 16 and 17.
				int element = 0;
				azIndexLatchedArray[loop] = ((Long)measure.getDataElement(element++)).longValue();
				azReadingArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead1SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead1CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead2SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead2CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead3SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead3CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeIndexLatchedArray[loop] = ((Long)measure.getDataElement(element++)).longValue();
				zeReadingArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead1SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead1CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead2SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead2CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead3SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead3CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azReadingCommand[loop] = ((Double)measure.getDataElement(16)).doubleValue();
				zeReadingCommand[loop] = ((Double)measure.getDataElement(17)).doubleValue();
			}

			DataTag[] dataCheckTags = {
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagDouble("servo.compensation.azimuth.iv.value"),
				new DataTagUnsigned32("servo.compensation.azimuth.ip.value")};

			// Current offset, reference, iv and ip for the axis are handed to the kernel; ip is
			// read as an unsigned 32-bit Long and narrowed to int.
			Object[] dataCheckValues = readOneTimeData(dataCheckTags);
			log(writer, "Values being sent to math Az");
			log(writer, "Index Offset " + dataCheckValues[0] + " Az ref " + dataCheckValues[1] + " Az iv " + dataCheckValues[2] + " Az ip " + dataCheckValues[3]);

			// The kernel combines the current compensation values with the captured traverse and
			// returns the new index offset for the azimuth axis.
			double newValue = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("azimuth",
				  writer,
				  (Double)dataCheckValues[0],
				  (Double)dataCheckValues[1],
				  (Double)dataCheckValues[2],
				  (int)((Long)dataCheckValues[3]).longValue(),
				  azReadingArray,
				  azIndexLatchedArray,
				  azHead1SinArray,
				  azHead1CosArray,
				  azHead2SinArray,
				  azHead2CosArray,
				  azHead3SinArray,
				  azHead3CosArray,
				  azReadingCommand);

			dataCheckTags = new DataTag[]
			{
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value"),
				new DataTagDouble("servo.compensation.zenith.iv.value"),
				new DataTagUnsigned32("servo.compensation.zenith.ip.value")
			};
			dataCheckValues = readOneTimeData(dataCheckTags);
			log(writer, "Values being sent to math Ze");
			log(writer, "Index Offset " + dataCheckValues[0] + " Ze ref " + dataCheckValues[1] + " Ze iv " + dataCheckValues[2] + " Ze ip " + dataCheckValues[3]);

			// Same calculation for the zenith axis with its own compensation values and arrays.
			double newValue2 = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("zenith",
				  writer,
				  (Double)dataCheckValues[0],
				  (Double)dataCheckValues[1],
				  (Double)dataCheckValues[2],
				  (int)((Long)dataCheckValues[3]).longValue(),
				  zeReadingArray,
				  zeIndexLatchedArray,
				  zeHead1SinArray,
				  zeHead1CosArray,
				  zeHead2SinArray,
				  zeHead2CosArray,
				  zeHead3SinArray,
				  zeHead3CosArray,
				  zeReadingCommand);

			// Both new offsets are written together with a timestamp tag per axis in one one-time
			// write.
			DataTag[] dataWriteTags = {
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
				new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
				new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value")};
			Object[] dataWriteValues = new Object[4];

			log(writer, "Turn motors off before writing values");
			// Motors are switched off before the write; on a failed write they are switched back
			// on before the exception propagates.
			changeMotorState(false);
			log(writer, "Update new Values");

			// Seconds since the epoch, written as unsigned 32-bit values to both time tags.
			long newAge = System.currentTimeMillis() / 1000L;
			dataWriteValues[elementNumber] = new Double(newValue);
			dataWriteValues[(elementNumber+1)] = new Double(newValue2);

			dataWriteValues[(elementNumber+2)] = new Long(newAge);
			dataWriteValues[(elementNumber+3)] = new Long(newAge);
			log(writer, "New Az Offset: " + newValue + " New Ze Offset: " + newValue2 + " timestamp: " + newAge);

			try
			{
				writeOneTimeData(dataWriteTags, dataWriteValues);
				log(writer, "Updated new Values");
			}
			catch (TrackerException ex)
			{
				log(writer, "Failed to update new Values");
				changeMotorState(true);
				throw new TrackerException("Failed to write new Line Jump Correction values");
			}

			log(writer, "Turning motors on");
			changeMotorState(true);
		}
		finally
		{
			// Runs on every exit path, including the early returns: stop the stream, turn encoder
			// debug off and stop any slew, then release the sample list and the writer.
			log(writer, "in finally");
			this.stopFactoryBkndMeasure();
			trackerCommand("debug off enc", 180000);

			homeCmd = "slew 0 0 0"; //stop the moving, by using slew 0
			trackerCommand(homeCmd, 180000);

			measureDataList.clear();

			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
			Object spare1 = null;
			Object spare2 = null;
			Object spare3 = null;
			Object spare4 = null;
			Object spare5 = null;
			Object spare6 = null;
			Object spare7 = null;
			Object spare8 = null;
			Object spare9 = null;
			Object spare10 = null;
			Object spare11 = null;
			Object spare18 = null;
			Object spare12 = null;
			Object spare13 = null;
			Object spare14 = null;
			Object spare15 = null;
			Object spare16 = null;
			Object spare17 = null;
		}
	}
	
	private void log(String log)
	{
		// Console output happens only when printOutput is true.
		if(printOutput == true)
		{
			System.out.println(log);
		}
	}
	
	private void log(PrintWriter writer, String log)
	{
		// Writes to the given writer when there is one, then also passes the text to the console
		// logger.
		if(writer != null)
		{
			writer.println(log);
		}
		log(log);
	}
	
	/**
	 * Writes the samples as CSV to linejump.csv in the working directory, with a header row of tag
	 * names preceded by TimeStamp.
	 */
	private void saveRawData(DataTag[] tags, ArrayList list)
	{
		String delim = ",";
		PrintWriter outFile;
		String fileName = System.getProperty("user.dir");
		String localName = "\\linejump.csv";

		try
		{
			File existingFile = new File(fileName + localName);
			// An existing file is renamed by appending the current milliseconds and ".csv", so
			// each run starts a new file.
			if(existingFile.exists())
			{
				String date = Long.toString(System.currentTimeMillis());
				String oldName = fileName + localName + date + ".csv";
				File oldFile = new File(oldName);
				if(existingFile.exists())
				{
					existingFile.renameTo(oldFile);
				}
			}
			outFile = new PrintWriter(new FileWriter(fileName + localName, true), false);

			String rowLabel = "TimeStamp" + delim;
			if (outFile != null) {
				for(int index = 0; index < tags.length; index++)
				{
					rowLabel = rowLabel + tags[index].getName() + delim;
				}
				outFile.println(rowLabel);
				for(int readIndex = 0; readIndex < list.size(); readIndex++)
				{
					MeasureData measure = (MeasureData)list.get(readIndex);
					String measureString = measure.time() + delim;
					// Double, Integer and Long elements are written with a trailing comma;
					// elements of any other type are left out of the row.
					for(int stringIndex = 0; stringIndex < measure.getNumDataElements(); stringIndex++)
					{
						if(measure.getDataElement(stringIndex) instanceof Double)
						{
							double temp = ((Double)measure.getDataElement(stringIndex)).doubleValue();
							measureString = measureString + temp + delim;
						}
						else if (measure.getDataElement(stringIndex) instanceof Integer)
						{
							int temp = ((Integer)measure.getDataElement(stringIndex)).intValue();
							measureString = measureString + temp + delim;
						}
						else if (measure.getDataElement(stringIndex) instanceof Long)
						{
							long temp = ((Long)measure.getDataElement(stringIndex)).longValue();
							measureString = measureString + temp + delim;
						}
					}
					outFile.println(measureString);
				}
				outFile.println();
				outFile.flush();
				outFile.close();
			}
		}
		catch (IOException e) {}
	}
	
	/**
	 * Splits a packed 32-bit version into four bytes, most significant first. For example
	 * 0x01010600 (16844288) gives {1, 1, 6, 0}.
	 */
	protected int[] convertToVersionNumber(long Number)
	{
		long mask = 255;
		int[] VersionParts = new int[4];
		
		VersionParts[0] = Integer.parseInt(Long.toString((Number & (mask << 24)) >> 24));
		VersionParts[1] = Integer.parseInt(Long.toString((Number & (mask << 16)) >> 16));
		VersionParts[2] = Integer.parseInt(Long.toString((Number & (mask << 8)) >> 8));
		VersionParts[3] = Integer.parseInt(Long.toString((Number & mask)));
		
		return VersionParts;
	}
	
	/**
	 * Builds a log path under the all-users profile directory from the environment. On an os.name
	 * of exactly "Windows XP" the last segment of APPDATA, including its leading backslash, is
	 * appended first; a fixed subfolder and filePath follow.
	 */
	private static String getLogFileEnvPath(String filePath)
	  {
	    String commonPath = "";
	    String userLogPath = "";

	    userLogPath = System.getenv("APPDATA");
	    commonPath = System.getenv("ALLUSERSPROFILE");

	    String osName = System.getProperty("os.name");
	    String newPath;
	    if (osName.equals("Windows XP"))
	    {
	      newPath = userLogPath.substring(userLogPath.lastIndexOf("\\"), userLogPath.length());
	      commonPath = commonPath + newPath;
	    }

	    return commonPath + "\\FARO Laser\\" + filePath;
	  }
	
	@Override
	public void initializeSmart() throws TrackerException
	{
		// Passes true, so the warm-up state is not queried before initializing.
		this.initializeSmart(true);
	}
	
	@Override
	public void initializeSmart(boolean sixDOF) throws TrackerException
	{
		boolean mustInitializeLineJumpCorrection = false;
		
		// Same sequence as initialize(boolean) but sends "init smart".
		if(readyToInitialize(sixDOF) == false)
		{
			throw new TrackerException("Tracker is not ready.");
		}

		mustInitializeLineJumpCorrection = shouldRunLineJumpCorrection();
		this.trackerCommand("init smart", 180000);
		
		if(mustInitializeLineJumpCorrection == true)
		{
			customInitialize();
		}
	}
	
	@Override
	public void move(double azimuth, double zenith, double distance, boolean relative) throws TrackerException
	{
		// Sends "move az ze dist" with "r" for relative or "a" for absolute. A NoTargetException
		// is swallowed, so the call returns normally when no target is present.
		String cmd = "move "+ azimuth +" "+ zenith +" "+ distance + (relative == true ? " r" : " a");
		
		try{this.trackerCommand(cmd, 15000);}catch(NoTargetException e){}
	}
	
	@Override
	public void move(double azimuth, double zenith, double distance, boolean backlash, boolean relative) throws TrackerException
	{
		// Adds a fourth field: "b" when backlash is requested, otherwise "f".
		String cmd = "move "+ azimuth +" "+ zenith +" "+ distance + (relative == true ? " r" : " a") + (backlash == true ? " b" : " f");
		
		try{this.trackerCommand(cmd, 15000);}catch(NoTargetException e){}
	}
	
	@Override
	public void home(boolean findIndex) throws TrackerException
	{
		// "home b" when the index should be found, plain "home" otherwise; allows up to 120 s.
		this.trackerCommand("home" + (findIndex == true ? " b" : ""), 120000);
	}
	
	@Override
	public void toggleSightOrientation() throws TrackerException
	{
		// Allows up to 600 s for the sight change.
		this.trackerCommand("backsight", 600000);
	}	
	
	@Override
	public void search(double distance, int waitTimeout) throws TrackerException
	{
		// Timeouts below one second are rejected; the command goes directly to
		// executeTrackerCommand, so the 15000 ms minimum of trackerCommand does not apply here.
		if(waitTimeout < 1000)
			throw new TrackerException("Timeout value is out of bounds");
		String cmd = "fr "+ distance;
		executeTrackerCommand(cmd, waitTimeout);		
	}	
	
	@Override
	public void search(double startDistance, double endDistance, int waitTimeout) throws TrackerException
	{
		if(waitTimeout < 1000)
			throw new TrackerException("Timeout value is out of bounds");
		String cmd = "fr "+ startDistance +" "+ endDistance;
		executeTrackerCommand(cmd, waitTimeout);		
	}
	
	@Override
	public void search(double startDistance, double endDistance) throws TrackerException
	{
		// Without a caller timeout these searches wait up to 600 s.
		String cmd = "fr "+ startDistance +" "+ endDistance;
		this.trackerCommand(cmd, 600000);
	}	
	
	@Override
	public void search(double distance) throws TrackerException
	{
		String cmd = "fr "+ distance;
		this.trackerCommand(cmd, 600000);
	}
	
	@Override
	public void changeMotorState(boolean state) throws TrackerException
	{
		// "motors on auto_adjust" or "motors off"; the 6000 ms timeout is raised to 15000 ms by
		// trackerCommand.
		String cmd = "motors "+ (state == true ? "on auto_adjust" : "off");		
		
		this.trackerCommand(cmd, 6000);
	}
	
	@Override
	public void changeTrackingState(boolean state) throws TrackerException
	{
		// "tracking on" or "tracking off"; the timeout is likewise raised to 15000 ms.
		String cmd = "tracking "+ (state == true ? "on" : "off");			
		
		this.trackerCommand(cmd, 6000);
	}

	@Override
	public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException
	{
		String cmd = "";

		// Only ADM-only and user-specified modes can be selected; any other DistanceMode,
		// including the interferometer modes, raises UnsupportedFeatureException.
		if(mode instanceof ADMOnly)
		{
			cmd = "dist_mode adm auto_adjust";
			this.trackerCommand(cmd, 6000);
		}

		else if(mode instanceof UserSpecifiedDistance)
		{
			cmd = "dist_mode user";
			this.trackerCommand(cmd, 6000);
		}
		
		else
		{
			throw new UnsupportedFeatureException("Mode not supported");
		}
	}
	
	@Override
	public void changeTargetType(TargetType type) throws TrackerException
	{
		String cmd = "";
		String targetType = "";

		if(type instanceof SMRTargetType)
		{
			double diameter = ((SMRTargetType)type).getDiameter();
			
			// Diameters in metres are matched by windows: 0.0381 falls in [0.038, 0.0382] and
			// gives "smr_1_1/2"; 0.0127 and 0.022225 pick the other two sizes; any other plain SMR
			// diameter becomes "smr_user".
			if(diameter >= 0.038 && diameter <= 0.0382)
			{
				targetType = "smr_1_1/2";
			}
			else if(diameter >= 0.0126 && diameter <= 0.0128)
			{
				targetType = "smr_1/2";
			}
			else if(diameter >= 0.0221 && diameter <= 0.0223)
			{
				targetType = "smr_7/8";
			}
			else
			{
				targetType = "smr_user";
			}

			cmd = "target "+ targetType;
		}

		else if(type instanceof WindowedSMRTargetType)
		{
			// Windowed targets accept only two sizes, the smaller with a window of about ±1 µm
			// around 0.022225 m; any other diameter is rejected instead of falling back to a user
			// type.
			double diameter = ((WindowedSMRTargetType)type).getDiameter();
			
			if(diameter >= 0.038 && diameter <= 0.0382)
			{
				targetType = "smr_1_1/2_windowed";
			}
			else if(diameter >= 0.022224 && diameter <= 0.022226)
			{
				targetType = "smr_7/8_windowed";
			}
			else
			{
				throw new UnsupportedFeatureException("Target type not supported.");
			}

			cmd = "target "+ targetType;
		}
		
		else if(type instanceof MirrorTargetType)
		{
			cmd = "target mirror";
		}
		
		else
		{
			throw new UnsupportedFeatureException("Target type not supported.");
		}

		// The 1000 ms timeout is raised to 15000 ms by trackerCommand.
		this.trackerCommand(cmd, 1000);
	}	
	

	
	@Override
	public synchronized void abort()
	{
		try
		{
			// An FTP abort is sent only while a command is in flight; failures are ignored. This
			// works because executeTrackerCommand releases the object lock during the network
			// call.
			if(cmdInProgress == true)
			{
				ftpClient.abort();
			}
		}		
		catch(FtpException e)
		{
		}
	}		

    /**
     * General measurements pass true so later reads through readMeasureData are accepted and point
     * reads are refused.
     */
    public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
	localStartMeasure(cfg,tags,true);
    }

    /**
     * The flag records which kind of start was made; testAndSetReadData and localStopMeasure only
     * act when their own flag matches it.
     */
    private synchronized void localStartMeasure(MeasureCfg cfg, DataTag[] tags, boolean generalMeasureFlag) throws TrackerException {
	final int[] types;
		
	readyForCommand();
	// The foreground configuration always goes to \data\measure.arg; it is uploaded only when it
	// differs from the cached one.
	Object obj = checkAndSendCFGData(cfg,tags,false,false,ftpClient,"\\data\\measure.arg");
		
	// Opens the UDP socket and asks the tracker to stream to it; 200 means streaming started.
	int resp = receiveMeasurementData(ftpClient);
	if (resp != 200) {
	    // Clearing the cached configuration forces a full upload on the next start, because the
	    // tracker's copy cannot be trusted after a refused start.
	    oldmeasureCfg = null;
	    throw exceptionFromResponse(ftpClient,resp);
	}
		
	// A null result means the configuration was unchanged, so the previously stored type list and
	// filter still describe the packets.
	if (obj != null) {
	    types = (int[]) obj;
	    measureTypeList = types;
	    measureFilter = cfg.getFilter();
	}
		
	// "this." is needed because the parameter has the same name as the field.
	this.generalMeasureFlag = generalMeasureFlag;
	// Set last, so any failure above leaves the interface idle.
	measureInProgress = true;
    }

    /**
     * Precondition for most operations: connected, no foreground measurement, no command in
     * flight. Background streams, async messages and video are not checked here.
     */
    private void readyForCommand() throws InterfaceBusyException, NotConnectedException {
	// check to see if client is connected
	// and throw exception if not
	if(!isConnected())
	    throw new NotConnectedException();
	
	// assure no measurements are in progress
	// check to see if command is in progress
	if(isMeasuring() || cmdInProgress)
	    throw new InterfaceBusyException("Measure or cmd in progress");  
    }
	
    private void sendMeasureCfg(Ftp ftp, MeasureCfg cfg, DataTag[] tags, String fileName) throws TrackerException {
	TrackerException trackExc = null;
	int resp;
	try {
	    // 150 means the tracker is ready to receive the argument file.
	    resp = ftp.sendStart(fileName);
	    if (resp != 150)
		throw exceptionFromResponse(ftp,resp);
	} catch (FtpException fex) {
	    throw convertFtpExc(fex);
	}
		
	// If resp is "150 File ok" then we need to send the arguments
	// followed by an empty line terminator in order to get
	// a final response.
	// We have to send a final response whether an error has occurred
	// or not. The response will be 226 if everything is okay.
	try {
	    // Argument lines in order: maxobs=0, nsamps, start trigger, continue trigger, filter, then
	    // one tag= line per tag.
	    ftp.sendLine("maxobs="+0);
	    ftp.sendLine("nsamps="+cfg.getSamplesPerObservation());
	    sendStartTrigger(ftp,cfg);
	    sendContinueTrigger(ftp,cfg);
	    sendFilter(ftp,cfg);
				
	    for (int i=0; i<tags.length; i++)
		ftp.sendLine("tag="+tags[i].getName());
	} catch (FtpException fex) {
	    trackExc = convertFtpExc(fex);
	} catch (TrackerException texc) {
	    trackExc = texc;
	} finally {
	    // The transfer is always closed with sendEnd, even after an error, so the FTP session
	    // stays usable; 226 is expected, and the first error found is the one thrown.
	    try {
		resp = ftp.sendEnd(10000);
		if (resp != 226) {
		    if (trackExc == null)
			trackExc = exceptionFromResponse(ftp,resp);
		}
	    } catch (FtpException fex) {
		if (trackExc == null)
		    trackExc = convertFtpExc(fex);
	    }
	}
		
	if (trackExc != null)
	    throw trackExc;
    }

    // Returns the response code received from tracker.
    private int receiveMeasurementData(Ftp ftp) throws TrackerException {
	try {
			
	    // Binds an ephemeral local port; the socket is stored in dgSocket for readData and
	    // localStopMeasure.
	    dgSocket = new DatagramSocket();
	    dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);
	    byte[] b = ftp.getIPAddress().getAddress();
	    int port = dgSocket.getLocalPort();
	    int nums[] = new int[4];
			
	    for (int i=0; i<4; i++) {
		// Java bytes are signed, so adding 256 turns, for example, -64 back into 192.
		nums[i] = b[i];
		if (nums[i] < 0)
		    nums[i] += 256;
	    }
			
	    // address bytes followed by the two port bytes
	    String cmd = "measure "+nums[0]+","+nums[1]+","+nums[2]+","+nums[3]+","+port/256+","+port%256;

	    return ftp.command(cmd,10000);					
								
	}catch(SocketException se) {
	    if (dgSocket != null) {
		dgSocket.close();
	    }
	    throw new CommunicationException("measurement data exception");
	} catch (FtpException fe) {
	    throw convertFtpExc(fe);
	}
    }	

    private void sendStartTrigger(Ftp ftp, MeasureCfg cfg) throws FtpException, TrackerException {
	StartTrigger trigger = cfg.getStartTrigger();
		
	// ExternalStartTrigger maps to "digio" and NullStartTrigger to "nopause"; any other class is
	// rejected.
	if (trigger instanceof ExternalStartTrigger) {
	    ftp.sendLine("start_type=digio");
	} else if (trigger instanceof NullStartTrigger) {
	    ftp.sendLine("start_type=nopause");
	} else
	    throw new UnsupportedFeatureException("Unknown start trigger");
    }
	
    private void sendContinueTrigger(Ftp ftp, MeasureCfg cfg) throws FtpException, TrackerException {
		
	ContinueTrigger trigger = cfg.getContinueTrigger();
		
	// Continue triggers: none, digital input, time (with obsrate) or distance (with distance); any
	// other class is rejected before the closing sendEnd.
	if (trigger instanceof NullContinueTrigger) {
	    ftp.sendLine("nth_type=noseq");
	} else if (trigger instanceof ExternalContinueTrigger) {
	    ftp.sendLine("nth_type=digio");
	} else if (trigger instanceof IntervalTrigger) {
	    ftp.sendLine("nth_type=time");
	    ftp.sendLine("obsrate="+((IntervalTrigger)trigger).getObservationRate());
				
	} else if (trigger instanceof DistanceTrigger) {
	    ftp.sendLine("nth_type=distance");
	    ftp.sendLine("distance="+ ((DistanceTrigger)trigger).getDistance());
	} else
	    throw new UnsupportedFeatureException("Unknown continue trigger");		
    }

    private void sendFilter(Ftp ftp, MeasureCfg cfg) throws FtpException, TrackerException {
	Filter filter = cfg.getFilter();
	// Each filter class selects one filter= value; the adaptive filter also sends sdm and a status
	// mask.
	if (filter instanceof NullFilter) 
	    ftp.sendLine("filter=none");
	else if (filter instanceof AverageFilter) 
	    ftp.sendLine("filter=firstorder");
	else if (filter instanceof StdDevFilter) 
	    ftp.sendLine("filter=stddev");
	else if (filter instanceof AdaptiveFilter) {
	    // The mask defaults to 0xFFFF and only AdaptiveFilterInternal supplies its own.
	    int mask = 0xFFFF;
	    ftp.sendLine("filter=adaptive");
	    ftp.sendLine("sdm="+((AdaptiveFilter)filter).getSdm());

	    if (filter instanceof AdaptiveFilterInternal)
		mask = ((AdaptiveFilterInternal)filter).getStatusMask();

	    ftp.sendLine("statusmask="+mask);
			
	} else
	    throw new UnsupportedFeatureException("Unknown filter");
    }	


    /**
     * Maps an FTP reply code to a TrackerException subclass carrying the tracker's last reply
     * text. Codes 556 and 558 carry a detailed reason that exceptionFromReason decodes; unlisted
     * codes become a plain TrackerException.
     */
    private static TrackerException exceptionFromResponse(Ftp ftp, int resp) {
	String resString = null;
	TrackerException trackExc;
		
	try {
	    // If even the reply text cannot be fetched, a CommunicationException is returned whatever
	    // the code was.
	    resString = ftp.getLastResponse();
	} catch (FtpException fe) {
	    return new CommunicationException("Unexpected FTP exception while getting last response");
	}
		
	switch (resp) {
	case 421:
	case 425:
	case 428:
	case 429:
	case 520:
	case 530:
	    trackExc = new CommunicationException(resString);
	    break;

	case 500:
	case 501:
	case 503:
	    trackExc = new BadCommandException(resString);
	    break;

	case 552:
	case 557:
	    trackExc = new FileAccessException(resString);
	    break;

	case 450:
	case 452:
	case 454:
	case 455:
	case 456:
	case 555:
	    trackExc = new InternalTrackerException(resString);
	    break;

	case 556:
	case 558:
	    trackExc = exceptionFromReason(resString);
	    break;

	case 550:
	    trackExc = new PermissionException(resString);
	    break;

	case 453:
	    trackExc = new InternalDeviceFailureException(resString);
	    break;

	case 340:
	    trackExc = new RequestException(resString);
	    break;

	default:
	    trackExc = new TrackerException(resString);
	}

	return trackExc;
    }
	
	
    /**
     * Rethrowing inside try lets catch clauses dispatch on the runtime subclass; the specific FTP
     * exceptions must stay ahead of the final FtpException catch.
     */
    private static TrackerException convertFtpExc(FtpException fex) {
	TrackerException trackExc;
		
	try {
	    throw fex;
	} catch (FtpAbortedException faex) {
	    trackExc = new AbortedException();
	} catch (FtpAlreadyConnectedException fcex) {
	    trackExc = new AlreadyConnectedException();
	} catch (FtpBusyException fbex) {
	    trackExc = new InterfaceBusyException("FTP is busy");
	} catch (FtpNoResponseException fnrex) {
	    trackExc = new NoResponseException();
	} catch (FtpNotConnectedException fcex) {
	    trackExc = new NotConnectedException();
	} catch (FtpException fe) {
	    trackExc = new CommunicationException("Unexpected FTP exception");
	}
	return trackExc;
    }
	
	
    /**
     * The reply text is "<code> <hex reason> ...": the first token is skipped and the second
     * parsed as hex. For example "556 1E" gives 30, a TrackingStateException with message "Code:
     * 30".
     */
    private static TrackerException exceptionFromReason(String resString) {
		
	StringTokenizer st = new StringTokenizer(resString);
	st.nextToken();
	String numString = st.nextToken();
	final int code;
	try {
	    code = Integer.parseInt(numString,16);
	} catch (NumberFormatException n) {
	    return new CommunicationException("FTP response string not in expected format");
	}
	// The original text is replaced by the decimal reason, so the message shows "Code: 30" rather
	// than the hex "1E".
	resString = "Code: "+code;
		
		
	switch (code) {
	case 1:
	    // device locked
	    return new DeviceLockedException(resString);
		
	case 2:
	case 3:
	case 8:
	case 16:
	case 17:
	    // command error
	    return new InternalTrackerException(resString);

	case 30:
	    // not tracking
	    return new TrackingStateException(resString);

	case 5:
	case 15:
	case 23:
	case 68:
	    // motor errors
	    return new MotorStateException(resString);

	case 4:
	case 9:
	    // corrupt memory error
	    return new InternalTrackerException(resString);

	case 13:
	    // not target
	    return new NoTargetException(resString);

	case 27:
	case 49:
	    // distance error
	    return new DistanceSetException(resString);

	case 6:
	case 19:
	    // laser error
	    return new LaserStateException(resString);

	case 10:
	case 11:
	case 48:
	    // tech rep error
	    return new InternalTrackerException(resString);

	case 69:
	    // sensor error
	    return new InternalDeviceFailureException(resString);

	case 70:
	    // invalid gimbal
	    return new HardwareNotInstalledException(resString);

	case 18:
	    // double fault
	    return new DoubleFaultException(resString);

	case 25:
	    // initialization error
	    return new InternalTrackerException(resString);

	case 12:
	case 14:
	    // compensation error or compensation table error
	    return new InternalTrackerException(resString);

	default:
	    return new TrackerException(resString);
	}
    }

    /**
     * Maps each tag's class to a wire type code in the same order as the tags. For example
     * {DataTagDouble, DataTagUnsigned16} gives {4, 2}.
     */
    private static int[] createTypeList(DataTag[] tags) throws TrackerException {
	int len = tags.length;
	int[] result = new int[len];
		
	for (int i=0; i<len; i++) {
	    if (tags[i] instanceof DataTagUnsigned8)
		result[i] = UNSIGNED8;
	    else if (tags[i] instanceof DataTagUnsigned16)
		result[i] = UNSIGNED16;
	    else if (tags[i] instanceof DataTagUnsigned32)
		result[i] = UNSIGNED32;
	    else if (tags[i] instanceof DataTagDouble)
		result[i] = DOUBLE;
	    else
		throw new UnsupportedFeatureException("Unknown data tag");
	}
	return result;
    }
	
    /**
     * Uses the type list and filter stored by the last start, so packets are decoded according to
     * the configuration that is actually active.
     */
    public MeasureData[] readMeasureData(int n) throws TrackerException {
	MeasureData[] result = null;
		
	// Throws unless a general measurement is running and no other read is active; releaseReadData
	// runs in finally either way.
	testAndSetReadData(true);
		
	try {
	    result = readData(ftpClient,n,measureTypeList,measureFilter);			
	} catch (IOException ioe) {
	    throw new CommunicationException("measurement data exception");
	} catch (FtpException fe) {
	    throw convertFtpExc(fe);
	} finally {
	    releaseReadData();
	}
		
	return result;
    }
	
    /**
     * The flag must match the kind of start, so point data cannot be read from a general
     * measurement or the reverse; only one reader may be active at a time.
     */
    private void testAndSetReadData(boolean mFlag) throws TrackerException {
	synchronized (this) {		
	    if(!isConnected()) 
		throw new NotConnectedException();
			
	    if (!isMeasuring() || mFlag != generalMeasureFlag) 
		throw new NoDataAvailableException();
			
	    if (readInProgress)
		throw new InterfaceBusyException("Read in progress");
			
	    readInProgress = true;
	}
    }
	
    /**
     * Receives n datagrams, one sample each: a time stamp made of two 32-bit words, then one
     * 8-byte slot per type, and with a standard-deviation filter a second block of slots. For
     * three tags the buffer is 8 + 24 = 32 bytes, or 16 + 48 = 64 with the filter.
     */
    private MeasureData[] readData(Ftp ftp,  int n, int[] types, Filter filter) throws IOException, FtpException {
	MeasureData[] data = new MeasureData[n];
	for (int i=0; i<n; i++) {
			
	    if (filter instanceof StdDevFilter) {
		// time stamp and n 8-byte values, followed by the same again for the std deviation
		buf = new byte[2*8 + types.length*8*2];
	    } else {
		buf = new byte[8 + types.length*8];
	    }
			
	    packet = new DatagramPacket(buf, buf.length);
	    // Blocks until a packet arrives; it only gives up with an IOException after a socket
	    // timeout finds the interface disconnected.
	    receiveDgPacket(dgSocket,packet);
	    ByteArrayInputStream ba = new ByteArrayInputStream(packet.getData());
	    DataInputStream da = new DataInputStream(ba);
	    Object[] elements = new Object[types.length];

	    // read time stamp
	    int secs = da.readInt();
	    int micros = da.readInt();
	    // The second word is divided by 1,000,000, so secs=10 and micros=250000 give a time stamp
	    // of 10.25.
	    double ts = (long)secs + (double)(long)micros/1000000;
			
	    // read values
	    for (int a=0; a<types.length; a++) 
		elements[a] = readDataElement(da,types[a]);
			
	    MeasureStdDev mstddev = null;
	    if (filter instanceof StdDevFilter) {
		// read std deviation
		Object[] ele = new Object[types.length];
		// Deviations are decoded with the same type list as the values, in the same order.
		for (int a=0; a<types.length; a++) 
		    ele[a] = readDataElement(da,types[a]);
							
		mstddev = new MeasureStdDev(ele);
	    }

	    data[i] = new MeasureData(ts,elements,mstddev);
	}	
			
	return data;		
    }
	
    private void releaseReadData() {
	readInProgress = false;
    }
	
    /**
     * Every value sits in an 8-byte slot: the meaningful bytes come first and the rest is skipped.
     * UNSIGNED8 is returned as Short, UNSIGNED16 as Integer, UNSIGNED32 as Long and DOUBLE as
     * Double; an unknown code returns null.
     */
    private Object readDataElement(DataInputStream da, int type) throws FtpException, IOException {		
	switch (type) {
	case UNSIGNED8:	// 1 byte uinsigned
	    short s = (short)da.readByte();
	    s = (short) (s & 0x00FF);
	    da.skip(7); // skip over unused 7 bytes		
	    return new Short(s);
	case UNSIGNED16: // 2 byte unsigned
	    int i = da.readUnsignedShort();
	    da.skip(6); // skip over unused 6 bytes
	    return new Integer(i);
	case UNSIGNED32: // 4 byte unsigned
	    // Masking with 0xFFFFFFFFL yields the unsigned value, so a raw int of -1 becomes
	    // 4294967295.
	    long temp = da.readInt() & 0xFFFFFFFFL; 
	    da.skip(4); // skip over unused bytes
	    return new Long(temp);
	case DOUBLE: // 8 byte double
	    double d = da.readDouble();
	    return new Double(d);
	}
	return null;		
		
    }

    /**
     * Stops only a general measurement; a running point measurement is left untouched.
     */
    public synchronized void stopMeasure() throws TrackerException {
	localStopMeasure(true);
    }

    /**
     * Returns quietly when nothing matching is running. The "measure" command without arguments
     * stops the stream.
     */
    private synchronized void localStopMeasure(boolean mFlag) throws TrackerException {
		
	if(!isConnected()) 
	    throw new NotConnectedException();
			
	if (!isMeasuring() || mFlag != generalMeasureFlag) 
	    return;
			
	try {			
	    ftpClient.command("measure", 10000);				
	    dgSocket.close();
	    packet = null;
	    measureInProgress = false;
			
	} catch (FtpIOException fie) {
	    dgSocket.close();
	    packet = null;
	    measureInProgress = false;
	} catch (FtpNoResponseException fnre) {
	    dgSocket.close();
	    packet = null;
	    measureInProgress = false;
	} catch (FtpException fex) {
	    throw convertFtpExc(fex);
	}		
    }

    /**
     * Point measurements reuse the foreground machinery with the fixed six-tag list and flag
     * false, so only readMeasurePointData can read them.
     */
    public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {
	localStartMeasure(cfg,pointMeasurementTags,false);
    }
	
    public MeasurePointData[] readMeasurePointData(int n) throws TrackerException {
		
	MeasurePointData[] result = null;

	// Requires a point measurement, not a general one, and no concurrent read.
	testAndSetReadData(false);
		
	try {
	    result = readPointData(ftpClient,n,measureFilter);			
	} catch (IOException ioe) {
	    throw new CommunicationException("measurement data exception");
	} catch (FtpException fe) {
	    throw convertFtpExc(fe);
	} finally {
	    releaseReadData();
	}
		
	return result;
    }	
	
    /**
     * Shared decoder for foreground, background and factory background point streams; the two
     * flags choose the socket and buffer. Each packet is read into a fresh 256-byte buffer and
     * decoded as the six fixed slots.
     */
    private MeasurePointData[] localReadPointData(Ftp ftp, int n, Filter filter, boolean bkndMeasure, boolean factoryBkndMeasure) throws IOException, FtpException {		
	MeasurePointData[] data = new MeasurePointData[n];
	for (int i=0; i<n; i++) {
	    ByteArrayInputStream ba;
	    if (!bkndMeasure) 
	    {
		buf = new byte[256];
		packet = new DatagramPacket(buf, buf.length);
		receiveDgPacket(dgSocket,packet);
		if(packet==null)
		    throw new IOException();
		ba = new ByteArrayInputStream(packet.getData());
	    } else if (factoryBkndMeasure){
		factoryBkndBuf = new byte[256];
		factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
		receiveDgPacket(factoryBkndDgSocket,factoryBkndPacket);
		if(factoryBkndPacket==null)
		    throw new IOException();
		ba = new ByteArrayInputStream(factoryBkndPacket.getData());
	    } else {
		bkndBuf = new byte[256];
		bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
		receiveDgPacket(bkndDgSocket,bkndPacket);
		if(bkndPacket==null)
		    throw new IOException();
		ba = new ByteArrayInputStream(bkndPacket.getData());
	    }
	    DataInputStream da = new DataInputStream(ba);
			
	    // read time stamp
	    int secs = da.readInt();
	    int micros = da.readInt();
	    // Same time stamp rule as readData: secs=3, micros=500000 gives 3.5.
	    double ts = (long)secs + (double)(long)micros/1000000;
			
	    // read values and result type in appropriate order
	    double aP=Math.IEEEremainder((Double)readDataElement(da,DOUBLE), 2*Math.PI);
	    int aR = ((Integer)readDataElement(da,UNSIGNED16)).intValue();
	    double bP=Math.IEEEremainder((Double)readDataElement(da,DOUBLE), 2*Math.PI);
	    int bR = ((Integer)readDataElement(da,UNSIGNED16)).intValue();
	    double cP=((Double)readDataElement(da,DOUBLE)).doubleValue();
	    int cR = ((Integer)readDataElement(da,UNSIGNED16)).intValue();
	    // The three statuses are combined with OR; bit 0x0001 in any gives result 2, else bit
	    // 0x0002 gives 1, else 0. For example statuses 0, 2, 0 give 1.
	    int res = aR | bR | cR;
			
	    // check for STATUS_FINE status
	    if ((res & 0x0001) != 0) {
		res = 2;
	    } else if ((res & 0x0002) != 0) {
		res = 1;
	    } else {
		res = 0;
	    }
			
	    MeasurePointStdDev stddev = null;
	    if (filter instanceof StdDevFilter) {
		// read std deviation
		double sa=Math.IEEEremainder((Double)readDataElement(da,DOUBLE), Math.PI);
		da.skip(8); // skip over the double reading
		double sb=Math.IEEEremainder((Double)readDataElement(da,DOUBLE), Math.PI);
		da.skip(8); // skip over the double reading
		double sc=((Double)readDataElement(da,DOUBLE)).doubleValue();
				
		stddev = new MeasurePointStdDev(sa,sb,sc);			
	    }
			
	    // Skip readings with near-zero or out-of-range values
	    double eps = 0.0000000000000000000000001;
	    double maxVal = 1E10;
			
	    	boolean shouldKeepPara = false;
	    	if (((Math.abs(aP) < eps) && aR == 0) ||
	    			((Math.abs(bP) < eps) && bR == 0) ||
	    			((cP < eps) && cR == 0) ||
	    			((Math.abs(aP) > maxVal) && aR == 0) ||
	    			((Math.abs(bP) > maxVal) && bR == 0) ||
	    			((cP > maxVal) && cR == 0)
	    	)
	    		
	    {
				// This is a bad measurment
	    	shouldKeepPara = true;
	    }
			
					
			
	    // Decrementing i makes the loop read another packet into the same slot, so every returned
	    // entry is a kept sample; rejected samples never reach the caller.
	    if (shouldKeepPara) {
	    	i--;
	    } else {
	    	data[i] = new MeasurePointData(ts,
					aP,
					bP,
					cP,
					res,
					stddev);
	    }
	}
		
	return data;		
    }
	
    private MeasurePointData[] readPointData(Ftp ftp, int n, Filter filter) throws IOException, FtpException {
	return localReadPointData(ftp, n, filter, false, false);
    }
	
    public synchronized void stopMeasurePoint() throws TrackerException {
	localStopMeasure(false);
    }

    /**
     * General background measurement on stream 1.
     */
    public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
		
	localStartBkndMeasure(cfg,tags,true,false);

    }
    
    /**
     * General background measurement on stream 2, the factory stream.
     */
    public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
        	
        localStartBkndMeasure(cfg,tags,true,true);

    }
	
	/**
	 * Requires an idle foreground and a free stream of the requested kind; stream 1 uses
	 * bkndmeas1.arg and stream 2 bkndmeas2.arg, each with its own configuration cache.
	 */
	private synchronized void localStartBkndMeasure(MeasureCfg aConfig, DataTag[] tag, boolean generalMeasure, boolean factory) throws TrackerException {
		readyForCommand();
		String cfgFile = "\\data\\bkndmeas1.arg";

		if (factory) {
			if (isFactoryBkndMeasuring()) throw new InterfaceBusyException("Factory background measurements in progress");
			cfgFile = "\\data\\bkndmeas2.arg";
		} else {
			if (isBkndMeasuring()) throw new InterfaceBusyException("Background measurements in progress");
		}

		Object measurementTypeList = checkAndSendCFGData(aConfig, tag, true, factory, ftpClient, cfgFile);
		int returnMessage = receiveBkndMeasurementData(ftpClient, factory);
		if (returnMessage != 200) {
			// A refused start clears only that stream's cached configuration, forcing a resend
			// next time.
			if (factory) oldfactoryBkndMeasureCfg = null; else oldbkndMeasureCfg = null;
			throw exceptionFromResponse(ftpClient, returnMessage);
		}
		if (factory) {

			// As with foreground starts, a null result means the stored type list and filter are
			// still valid.
			if (measurementTypeList != null) {
				factoryBkndMeasureTypeList = (int[]) measurementTypeList;
				factoryBkndMeasureFilter = aConfig.getFilter();
			}
			factoryBkndGeneralMeasureFlag = generalMeasure;
			factoryBkndMeasureInProgress = true;

		} else {
			if (measurementTypeList != null) {
				bkndMeasureTypeList = (int[]) measurementTypeList;
				bkndMeasureFilter = aConfig.getFilter();
			}
			bkndGeneralMeasureFlag = generalMeasure;
			bkndMeasureInProgress = true;
		}
	}

	private boolean isBkndMeasuring() {
		return bkndMeasureInProgress;
	}

	private boolean isFactoryBkndMeasuring() {
		return factoryBkndMeasureInProgress;
	}

	/**
	 * Same address announcement as receiveMeasurementData, prefixed with the stream number, for
	 * example "bkndmeasure 2 192,168,0,5,195,80". The socket is stored in the field for its stream
	 * only after the command returns.
	 */
	private int receiveBkndMeasurementData(Ftp ftp, boolean isFactory) throws TrackerException {
		DatagramSocket dgSocket = null;

		try {
			dgSocket = new DatagramSocket();
			dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

			byte[] addr = ftp.getIPAddress().getAddress();
			int port = dgSocket.getLocalPort();
			int[] x = new int[4];

			for (int i = 0; i < 4; ++i) {
				x[i] = (int) addr[i];
				if (x[i] < 0) {
					x[i] += 256;
				}
			}
			int rc = ftp.command("bkndmeasure " + (isFactory ? "2 " : "1 ") + x[0] + "," + x[1] + "," + x[2] + "," + x[3] + "," + (port / 256) + "," + (port % 256), 10000);
			if (isFactory) {
				factoryBkndDgSocket = dgSocket;
			} else {
				bkndDgSocket = dgSocket;
			}
			return rc;
		} catch (SocketException e) {
			if (dgSocket != null)
				dgSocket.close();
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	}

	@Override
	public MeasureData[] readBkndMeasureData(int number) throws TrackerException {
		return localReadBkndMeasureData(number, false);
	}

	@Override
	public MeasureData[] readFactoryBkndMeasureData(int number) throws TrackerException {
		return localReadBkndMeasureData(number, true);
	}

	/**
	 * On an FtpException the whole read, including the state check, is retried until it succeeds;
	 * an IOException becomes a CommunicationException.
	 */
	private MeasureData[] localReadBkndMeasureData(int number, boolean factory) throws TrackerException {
		MeasureData[] dataList = null;
		boolean recall = true;
		do {
			recall = false;
			testAndSetBkndReadData(true, factory);

			try {
				if (factory) {
					dataList = readBkndData(true, number, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
				} else {
					dataList = readBkndData(false, number, bkndMeasureTypeList, bkndMeasureFilter);
				}
			} catch (IOException e) {
				throw new CommunicationException("measurement data exception");
			} catch (FtpException e) {
				recall = true;
			} finally {
				releaseBkndReadData(factory);
			}
		} while (recall);
		return dataList;
	}

	/**
	 * Background version of testAndSetReadData, with separate flags per stream so the two
	 * background streams can be read in parallel.
	 */
	private void testAndSetBkndReadData(boolean isGeneralMeas, boolean factory) throws TrackerException {
		synchronized (this) {
			if (isConnected() == false) {
				throw new NotConnectedException();
			} else if (factory) {
				if (isFactoryBkndMeasuring() == false || isGeneralMeas != factoryBkndGeneralMeasureFlag) {
					throw new NoDataAvailableException();
				} else {
					if (factoryBkndReadInProgress) {
						throw new InterfaceBusyException("Background read in progress");
					}
					factoryBkndReadInProgress = true;
				}
			} else if (isBkndMeasuring() == false || isGeneralMeas != bkndGeneralMeasureFlag) {
				throw new NoDataAvailableException();
			} else {
				if (bkndReadInProgress) {
					throw new InterfaceBusyException("Background read in progress");
				}
				bkndReadInProgress = true;
			}
		}
	}

	/**
	 * A socket timeout surfaces as InterruptedIOException and is retried while connected, so this
	 * waits indefinitely on a live connection and fails with IOException once ftpClient has been
	 * cleared.
	 */
	private void receiveDgPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
		boolean packetReceived = false;
		do {
			packetReceived = false;
			try {
				socket.receive(packet);
				packetReceived = true;
			} catch (InterruptedIOException e) {
				if (!isConnected()) {
					throw new IOException();
				}
			}
		} while (!packetReceived);
	}

	/**
	 * Same packet layout as readData; with the standard-deviation filter the buffer is doubled,
	 * (n*8 + 8) * 2 bytes.
	 */
	private MeasureData[] readBkndData(boolean factory, int number, int[] measureTypeList, Filter filter) throws IOException, FtpException {
		MeasureData[] dataList = new MeasureData[number];
		MeasureData data = null;
		Object[] value = null;
		Object[] deviation = null;

		for (int j = 0; j < number; ++j) {
			long seconds;
			int micros;
			DataInputStream in;
			if (factory) {
				if (filter instanceof StdDevFilter) {
					// measurement data + std deviation data
					factoryBkndBuf = new byte[(measureTypeList.length * 8 + 8) * 2];
				} else {
					factoryBkndBuf = new byte[measureTypeList.length * 8 + 8];
				}
				factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
				receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
				if (factoryBkndPacket == null) {
					throw new IOException();
				} else {
					ByteArrayInputStream stream = new ByteArrayInputStream(factoryBkndPacket.getData());
					in = new DataInputStream(stream);
				}

			} else {
				if (filter instanceof StdDevFilter) {
					// measurement data + std deviation data
					bkndBuf = new byte[(measureTypeList.length * 8 + 8) * 2];
				} else {
					bkndBuf = new byte[measureTypeList.length * 8 + 8];
				}
				bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
				receiveDgPacket(bkndDgSocket, bkndPacket);
				if (bkndPacket == null) {
					throw new IOException();
				} else {
					ByteArrayInputStream stream = new ByteArrayInputStream(bkndPacket.getData());
					in = new DataInputStream(stream);
				}
			}
			value = new Object[measureTypeList.length];

			seconds = (long) in.readInt();
			micros = in.readInt();
			// Seconds plus microseconds; for example 12 and 500000 give 12.5.
			double timestamp = seconds + ((long) micros) / 1000000.0;

			for (int i = 0; i < measureTypeList.length; ++i) {
				value[i] = readDataElement(in, measureTypeList[i]);
			}
			if (filter instanceof StdDevFilter) {
				deviation = new Object[measureTypeList.length];
				for (int i = 0; i < measureTypeList.length; ++i) {
					deviation[i] = readDataElement(in, measureTypeList[i]);
				}
				data = new MeasureData(timestamp, value, new MeasureStdDev(deviation));
			} else {
				data = new MeasureData(timestamp, value, null);
			}
			dataList[j] = data;
		}
		return dataList;
	}

	private void releaseBkndReadData(boolean factory) {
		synchronized (this) {
			if (factory) {
				factoryBkndReadInProgress = false;
			} else {
				bkndReadInProgress = false;
			}
		}
	}

	@Override
	public void stopBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, false);
	}

	@Override
	public void stopFactoryBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, true);
	}

	/**
	 * Returns quietly when the stream is not running or was started with the other flag.
	 * "bkndmeasure 1" or "bkndmeasure 2" without an address stops that stream; IO and no-response
	 * failures still mark it stopped.
	 */
	private synchronized void localStopBkndMeasure(boolean generalMeas, boolean factory) throws TrackerException {
		if (isConnected() == false)
			throw new NotConnectedException();
		if (factory) {
			if (isFactoryBkndMeasuring() == false || generalMeas != factoryBkndGeneralMeasureFlag) {
				// ok
			} else {
				try {
					ftpClient.command("bkndmeasure 2", 10000);
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpIOException e) {
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpNoResponseException e) {
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpException e) {
					throw convertFtpExc(e);
				}
			}
		} else {
			if (isBkndMeasuring() == false || generalMeas != bkndGeneralMeasureFlag) {
				// ok
			} else {
				try {
					ftpClient.command("bkndmeasure 1", 10000);
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpIOException e) {
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpNoResponseException e) {
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpException e) {
					throw convertFtpExc(e);
				}
			}
		}
	}

	@Override
	public synchronized void startBkndMeasurePoint(MeasureCfg aConfig) throws TrackerException {
		localStartBkndMeasurePoint(aConfig, false);
	}

	@Override
	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg aConfig) throws TrackerException {
		localStartBkndMeasurePoint(aConfig, true);
	}

	/**
	 * Builds the same six value and status tags as pointMeasurementTags and starts with flag
	 * false, so only the point readers accept the stream.
	 */
	private synchronized void localStartBkndMeasurePoint(MeasureCfg aConfig, boolean factory) throws TrackerException {
		DataTag[] measurePointTag = new DataTag[6];;
		measurePointTag[0] = new DataTagDouble("target.corrected.azimuth.value");
		measurePointTag[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
		measurePointTag[2] = new DataTagDouble("target.corrected.zenith.value");
		measurePointTag[3] = new DataTagUnsigned16("target.corrected.zenith.status");
		measurePointTag[4] = new DataTagDouble("target.corrected.distance.value");
		measurePointTag[5] = new DataTagUnsigned16("target.corrected.distance.status");
		localStartBkndMeasure(aConfig, measurePointTag, false, factory);
	}

	/**
	 * Unlike the general background read, an FtpException here is converted and thrown instead of
	 * retried.
	 */
	@Override
	public MeasurePointData[] readBkndMeasurePointData(int number) throws TrackerException {
		MeasurePointData[] dataList = null;
		testAndSetBkndReadData(false, false);
		try {
			dataList = readBkndPointData(ftpClient, false, number, bkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		} finally {
			releaseBkndReadData(false);
		}
		return dataList;
	}

	@Override
	public MeasurePointData[] readFactoryBkndMeasurePointData(int number) throws TrackerException {
		MeasurePointData[] dataList = null;
		testAndSetBkndReadData(false, true);
		try {
			dataList = readBkndPointData(ftpClient, true, number, factoryBkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		} finally {
			releaseBkndReadData(true);
		}
		return dataList;
	}

	@Override
	public void stopBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, false);
	}

	@Override
	public void stopFactoryBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, true);
	}

	private MeasurePointData[] readBkndPointData(Ftp ftp, boolean factory, int number, Filter filter) throws IOException, FtpException {
		return localReadPointData(ftp, number, filter, true, factory);
	}

	@Override
	public synchronized void startAsync() throws TrackerException {
		// Needs an idle foreground and no async socket yet; the socket stays open until stopAsync
		// and its presence is what asyncRunning reports.
		readyForCommand();
		if (asyncRunning()) {
			throw new InterfaceBusyException("Async already running");
		}
		try {
			asyncSocket = new DatagramSocket();
			asyncSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

			int port = asyncSocket.getLocalPort();
			byte[] addr = ftpClient.getIPAddress().getAddress();
			int[] x = new int[4];

			for (int i = 0; i < 4; ++i) {
				x[i] = (int) addr[i];
				if (x[i] < 0) {
					x[i] += 256;
				}
			}
			// Announces the listening address in the same six-number form. Reply 228 means started
			// and 556 is mapped to an exception; no other code is checked.
			int command = ftpClient.command("asyncmsg " + x[0] + "," + x[1] + "," + x[2] + "," + x[3] + "," + (port / 256) + "," + (port % 256), 10000);

			asyncReadInterrupted = false;
			asyncReadInProgress = false;

			if (command == 228) {
				// ok
			} else if (command == 556) {
				// error
				throw exceptionFromResponse(ftpClient, command);
			}
		} catch (FtpException e) {
			// On failure the socket is closed and nulled so a later startAsync is not refused as
			// already running.
			if (asyncSocket != null) {
				asyncSocket.close();
				asyncSocket = null;
			}
			throw convertFtpExc(e);
		} catch (IOException e) {
			if (asyncSocket != null) {
				asyncSocket.close();
				asyncSocket = null;
			}
			throw new CommunicationException("IO Exception");
		}
	}

	/**
	 * The async socket reference is the running flag.
	 */
	private boolean asyncRunning() {
		if (asyncSocket != null) {
			return true;
		}
		return false;
	}

	@Override
	public Status[] statusHistory() throws TrackerException {
		// Downloads the status history file and keeps only entries parsed as Status.
		String path = "\\message\\stathst.dat";
		Object[] list = getHistory(path, Status.class);
		int size = list.length;
		Status[] statList = new Status[size];
		for (int i = 0; i < size; ++i) {
			statList[i] = (Status) list[i];
		}
		return statList;
	}

	private Change[] changeHistory() throws TrackerException {
		String path = "\\message\\eventhst.dat";
		Object[] list = getHistory(path, Change.class);
		int size = list.length;
		Change[] chnList = new Change[size];
		for (int i = 0; i < size; ++i) {
			chnList[i] = (Change) list[i];
		}
		return chnList;
	}

	@Override
	public synchronized void stopAsync() throws TrackerException {
		// Goes through readyForCommand, so stopping fails while a foreground measurement runs.
		// "asyncmsg" without arguments stops delivery; IO and no-response failures still release
		// the socket.
		readyForCommand();
		if (asyncRunning()) {
			try {
				ftpClient.command("asyncmsg", 1000);
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpIOException e) {
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpNoResponseException e) {
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpException e) {
				throw convertFtpExc(e);
			}
		}
	}

	@Override
	public AsyncMsg readAsyncMsg() throws TrackerException {
		String line = null;
		AsyncMsg msg = null;

		// Marks the read as in progress under the lock so the interrupt handshake in finally can
		// observe it.
		synchronized (this) {
			if (!asyncRunning()) {
				throw new NoDataAvailableException();
			}
			asyncReadInProgress = true;
		}
		try
		{
			// Reads 256-byte datagrams until one holds a line that converts to a message, or until
			// the interrupt flag is raised; in the latter case the result may be null.
			while ((line == null || msg == null) && !asyncReadInterrupted)
			{
				try {
					asyncBuf = new byte[256];
					asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
					receiveDgPacket(asyncSocket, asyncPacket);
					ByteArrayInputStream stream = new ByteArrayInputStream(asyncPacket.getData());
					asyncInput = new BufferedReader(new InputStreamReader(stream));
					line = asyncInput.readLine();
					msg = convertLineToAsync(line);
				} catch (InterruptedIOException e) {
				} catch (IOException e) {
					throw new NoDataAvailableException();
				}
			}
		}
		finally {
			synchronized (this) {
				asyncReadInProgress = false;
				// While the interrupt flag stays set the reader waits on the object monitor, so
				// whoever set it must clear it and call notify for the reader to return.
				while (asyncReadInterrupted)
				{
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		return msg;
	}

	@Override
	public Diagnostic[] diagnosticHistory() throws TrackerException {
		String path = "\\message\\diaghst.dat";
		Object[] list = getHistory(path, Diagnostic.class);
		int size = list.length;
		Diagnostic[] diagList = new Diagnostic[size];
		for (int i=0; i < size; ++i)
		{
			diagList[i] = (Diagnostic)list[i];
		}
		return diagList;
	}

	/**
	 * Downloads a history file line by line and keeps messages of exactly the given class. Lines
	 * that fail to parse are skipped; a no-response during reading ends the loop quietly; an empty
	 * result raises NoDataAvailableException.
	 */
	private Object[] getHistory(String path, Class type) throws TrackerException {
		int receiveStart;
		int receiveEnd;
		TrackerException exception = null;
		ArrayList list = null;

		readyForCommand();
		try {
			list = new ArrayList();
			receiveStart = ftpClient.receiveStart(path);
			if (150 == receiveStart) {
				try {
					String line = null;
					AsyncMsg msg = null;
					while ((line = ftpClient.receiveLine()) != null) {
						try {
							msg = convertLineToAsync(line);
							// Exact class comparison, so subclasses of the requested type are not
							// included.
							if (type == msg.getClass()) {
								list.add(msg);
							}
						} catch (DataFormatException e) {
							continue;
						}
					}
				} catch (FtpNoResponseException e) {
				}
			} else {
				throw exceptionFromResponse(ftpClient, receiveStart);
			}
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		}
		finally
		{
			// The transfer is always closed; unlike sendMeasureCfg, a non-226 end reply replaces
			// any earlier exception.
			try {
				receiveEnd = ftpClient.receiveEnd();
				if (226 != receiveEnd) {
					exception = exceptionFromResponse(ftpClient, receiveEnd);
				}
			} catch (FtpException e) {
				if (exception == null)
					exception = convertFtpExc(e);
			}

		}
		if (exception != null)
			throw exception;
		if (list == null  || list.size() == 0) {
			throw new NoDataAvailableException();
		}
		return list.toArray();
	}

	/**
	 * The first character of the first token picks the message kind: A alarm, D diagnostic, E
	 * change, S status; anything else becomes DataFormatException.
	 */
	private AsyncMsg convertLineToAsync(String line) throws TrackerException {
		AsyncMsg msg = null;
		StringTokenizer tokenizer = new StringTokenizer(line);
		try {
			switch (tokenizer.nextToken().charAt(0)) {
				case 'A':
					msg = convertToAlarm(line, tokenizer);
					break;
				case 'D':
					msg = convertToDiag(line, tokenizer);
					break;
				case 'E':
					msg = convertToChange(line, tokenizer);
					break;
				case 'S':
					msg = convertToStatus(line, tokenizer);
					break;
				default:
					throw new NoSuchElementException();
			}
		} catch (NoSuchElementException e) {
			throw new DataFormatException();
		}
		return msg;
	}

	/**
	 * Fields after "D": hex code, two parameters, a task, a time and a hex value. For "D 7 a b t
	 * 3.25 1F" the id is diagMap[7] = 4, the time 3.25 and the last field 31.
	 */
	private Diagnostic convertToDiag(String line, StringTokenizer tokenizer) {
		int code = Integer.parseInt(tokenizer.nextToken(), 16);

		int id = 0;

		if (code < 0 || code >= diagMap.length) {
			id = 0;
		} else {
			id = diagMap[code];
		}
		String description = "Code=" + code + " ";
		description += "Param1=" + tokenizer.nextToken() + " ";
		description += "Param2=" + tokenizer.nextToken() + " ";
		description += "Task=" + tokenizer.nextToken();
		return new Diagnostic(id, Double.parseDouble(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken(), 16), description);
	}


  //
  // Copy status or change messages into proper object types.
  //

  private Change convertToChange(String source,
                                 StringTokenizer st) {

    // Only the low byte of the hex id is used. For "E 03 2 12.5 1A" the id maps to 4, so instance
    // 2 becomes SMRTargetType(.0127), with time 12.5 and address 26.
    int id = Integer.parseInt(st.nextToken(), 16) & 0xFF;
    id = (id < 0 || id >= changeMap.length) ? 0 : changeMap[id];

    int instance = Integer.parseInt(st.nextToken());

    Object value = null;
    switch (id) {
    case 1: // boolean
      value = new Boolean(1 == instance);

      break;
    case 2: // inverted value
      value = new Boolean(instance == 0);

      break;
    case 3: // distance_mode
      value = constructDistanceMode(instance);

      break;
    case 4: // target_type
      try {
        // An unsupported target instance gives a null value instead of failing the whole history.
        value = constructTargetType(instance);
      } catch(TrackerException ex) {
        // -- Unsupported target type
        value = null;
      }

      break;
    default: // unsigned instance or unknown id
      break;
    }

    double time = Double.parseDouble(st.nextToken());

    int address = Integer.parseInt(st.nextToken(), 16);

    return new Change(id, time, address, source, value);
  }

  private Status convertToStatus(String source,
                                 StringTokenizer st) {

    // Fields after "S": hex id, on or off, time, hex address. For "S 03 on 5.0 10" the id maps to
    // 21, severe is true and the address is 16.
    int id = Integer.parseInt(st.nextToken(), 16) & 0xFF;
    String type = st.nextToken();
    double time = Double.parseDouble(st.nextToken());
    int address = Integer.parseInt(st.nextToken(), 16);

    boolean severe = (type.compareToIgnoreCase("on") == 0);

    id = (id < 0 || id >= statusMap.length) ? 0 : statusMap[id];

    return new Status(id, severe, time, address, source);
  }

  private Alarm convertToAlarm(String source,
                               StringTokenizer st) {

    // Unlike the other kinds, the alarm id is parsed as decimal, not hex.
    int id = Integer.parseInt(st.nextToken());

    String type = st.nextToken();
    double time = Double.parseDouble(st.nextToken());
    int address = Integer.parseInt(st.nextToken(), 16);

    boolean active = (type.compareToIgnoreCase("on") == 0);

    return new Alarm(id, active, time, address, source);
  }

  public Alarm[] alarmHistory() throws TrackerException {

    // Same pattern as the other history readers, for alarm entries.
    Object[] returnVal =
        getHistory("\\message\\alarmhst.dat", Alarm.class);

    Alarm[] returnArr = new Alarm[returnVal.length];

    for (int i = 0, len = returnArr.length; i < len; ++i)
      returnArr[i] = (Alarm)returnVal[i];

    return returnArr;
  }

  //
  // public TrackerInterface interface
  //

  private void storeOneTimeData(Ftp ftp,
                               DataTag[] points,
                               Object[] data) throws TrackerException {

    // Two uploads: the tag names to single.arg, then the binary values to singlbin.dat. data must
    // match points in length and order, with Short, Integer, Long or Double matching each tag's
    // type.
    TrackerException exc = null;

    writeOneTimePoints(ftp, points);

    // -------- Send the data:
    try {
      int ftpStatus = ftp.sendStart("\\data\\singlbin.dat");

      if (150 != ftpStatus)
        throw exceptionFromResponse(ftp, ftpStatus);
    } catch(FtpException ex) {
      throw convertFtpExc(ex);
    }

    int[] data_types = createTypeList(points);

    try {
      // --- Write one point at a time, so we don't have to create a big buffer
      for (int i = 0; i < points.length; i++)
        writeDataElement(ftp, data[i], data_types[i]);
    } catch(FtpException ex) {
      exc = convertFtpExc(ex);
    } finally {
      // The value transfer is always closed; a non-226 end reply replaces any earlier error.
      try {
        int ftpStatus = ftp.sendEnd(10000);

        if (226 != ftpStatus)
          exc = exceptionFromResponse(ftp, ftpStatus);
      } catch(FtpException ex) {
        if (null == exc)
          exc = convertFtpExc(ex);
      }
    }

    if (null != exc)
      throw exc;
  }

  public synchronized void writeOneTimeData(DataTag[] points,
                                            Object[] data) throws TrackerException {

    // Writes require an idle foreground and no command in flight.
    readyForCommand();

    storeOneTimeData(ftpClient, points, data);
  }

  /**
   * Pads every value to 8 bytes to match readDataElement: 1+1+2+4 bytes for UNSIGNED8, 2+2+4 for
   * UNSIGNED16, 4+4 for UNSIGNED32, 8 for DOUBLE.
   */
  private static void writeDataElement(Ftp ftpClient,
                                       Object obj,
                                       int dataType) throws FtpException {

    switch (dataType) {
    case UNSIGNED8:
      byte b = (byte)(((Short)obj).shortValue() & 0xFF);

      ftpClient.sendByte(b);
      ftpClient.sendByte((byte)0);

      ftpClient.sendUnsignedShort(0);
      ftpClient.sendUnsignedInt(0);

      break;
    case UNSIGNED16:
      int ushort = ((Integer)obj).intValue();

      ftpClient.sendUnsignedShort(ushort);
      ftpClient.sendUnsignedShort(0);

      ftpClient.sendUnsignedInt(0);

      break;
    case UNSIGNED32:
      long uint = ((Long)obj).longValue();

      ftpClient.sendUnsignedInt(uint);
      ftpClient.sendUnsignedInt(0);

      break;
    case DOUBLE:
      double d = ((Double)obj).doubleValue();

      ftpClient.sendDouble(d);

      break;
    }
  }

  /**
   * Static so it can run on a connection other than ftpClient, as getTrackerPowerupTime does. The
   * tag list is sent once and the read attempted up to three times; if all three fail the last
   * exception is thrown.
   */
  static Object[] getTagData(Ftp ftpClient,
                             DataTag[] points)
      throws TrackerException {

    TrackerException exc = null;
    Object[] values = null;

    writeOneTimePoints(ftpClient, points);

    for (int i = 0; i < 3; i++) {
      exc = null;
      try {
        values = readOneTimePoints(ftpClient, points);
      } catch(TrackerException ex) {
        exc = ex;
      }

      if (exc == null)
        break;
    }
    if (exc != null)
      throw exc;

    return values;
  }

  public synchronized Object[] readOneTimeData(DataTag[] points)
      throws TrackerException {

    // Background streams do not block one-time reads; only a foreground measurement or a command
    // in flight does.
    readyForCommand();

    return getTagData(ftpClient, points);
  }

  /**
   * Values come back in tag order, each decoded from its 8-byte slot.
   */
  private static Object[] readOneTimePoints(Ftp ftp,
                                            DataTag[] points)
      throws TrackerException {

    TrackerException exc = null;
    Object[] data = new Object[points.length];

    int[] data_types = createTypeList(points);

    // -------- Get the data:
    try {
      int ftpStatus = ftp.receiveStart("\\data\\singlbin.dat");

      if (150 != ftpStatus)
        throw exceptionFromResponse(ftp, ftpStatus);
    } catch(FtpException ex) {
      throw convertFtpExc(ex);
    }

    try {
      // --- Get one point at a time, so we don't have to create a big buffer
      for (int i = 0; i < points.length; i++)
        data[i] = readDataElement(ftp, data_types[i]);
    } catch(FtpException ex) {
      exc = convertFtpExc(ex);
    } finally {
      try {
        // As in the other transfers, a non-226 end reply replaces any earlier error.
        int ftpStatus = ftp.receiveEnd();

        if (226 != ftpStatus)
          exc = exceptionFromResponse(ftp, ftpStatus);
      } catch(FtpException ex) {
        if (null == exc)
          exc = convertFtpExc(ex);
      }
    }

    if (null != exc)
      throw exc;

    return data;
  }

  /**
   * One tag name per line in single.arg; the tracker then serves those tags in that order through
   * singlbin.dat.
   */
  private static void writeOneTimePoints(Ftp ftpClient,
                                         DataTag[] points)
      throws TrackerException {

    TrackerException exc = null;

    // -------- Send the datapoint list:
    try {
      int ftpStatus = ftpClient.sendStart("\\data\\single.arg");
      if (ftpStatus != 150) {
        throw exceptionFromResponse(ftpClient, ftpStatus);
      }
    } catch(FtpException ex) {
      throw convertFtpExc(ex);
    }
    // --- Write one point at a time, so we don't have to create a big buffer
    try {
      for (int i = 0; i < points.length; i++)
        ftpClient.sendLine(points[i].getName());
    } catch(FtpException ex) {
      exc = convertFtpExc(ex);
    } finally {
      try {
        int ftpStatus = ftpClient.sendEnd(10000);
        if (ftpStatus != 226) {
          if (exc == null) {
            exc = exceptionFromResponse(ftpClient, ftpStatus);
          }
        }
      } catch(FtpException ex) {
        if (exc == null) {
          exc = convertFtpExc(ex);
        }
      }
    }

    if (exc != null)
      throw exc;
  }

  /**
   * FTP-stream counterpart of the datagram decoder, with the same slot sizes and returned wrapper
   * types.
   */
  private static Object readDataElement(Ftp ftpClient,
                                        int dataType) throws FtpException {

    Object obj = null;

    switch (dataType) {
    case UNSIGNED8:
      short sb = (short)ftpClient.receiveByte();
      sb = (short)(sb & 0xFF);
      obj = new Short(sb);

      // --- These are unsigned so the sign bits are garbage.

      ftpClient.receiveSkip(7);

      break;
    case UNSIGNED16:
      int i = ftpClient.receiveUnsignedShort();
      obj = new Integer(i);

      // --- 6 bytes of garbage
      ftpClient.receiveSkip(6);

      break;
    case UNSIGNED32:
      long l = ftpClient.receiveUnsignedInt();
      obj = new Long(l);

      // --- 4 bytes of garbage
      ftpClient.receiveSkip(4);

      break;
    case DOUBLE:
      double d = ftpClient.receiveDouble();
      obj = new Double(d);

      break;
    }

    return obj;
  }

  public boolean connected() throws TrackerException {

    return isConnected();
  }

  public boolean targetPresent() throws TrackerException {

    // target.state 2 means a target is present, matching TargetState.TARGET_PRESENT.
    DataTag[] get_points = { new DataTagUnsigned32("target.state") };
    Object[] data = readOneTimeData(get_points);
    int state = ((Long)data[0]).intValue();

    if (state == 2) {
      return true;
    } else {
      return false;
    }
  }

  public boolean targetLocationValid() throws TrackerException {

    // Valid only when all three corrected statuses are exactly 0; any set bit counts as invalid.
    DataTag[] get_points = {
        new DataTagUnsigned16("target.corrected.azimuth.status"),
        new DataTagUnsigned16("target.corrected.zenith.status"),
        new DataTagUnsigned16("target.corrected.distance.status") };

    Object[] values = readOneTimeData(get_points);
    int azimuth_status = ((Integer)values[0]).intValue();
    int zenith_status = ((Integer)values[1]).intValue();
    int distance_status = ((Integer)values[2]).intValue();

    if (azimuth_status == 0 &&
        zenith_status == 0 &&
        distance_status == 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean motorsOn() throws TrackerException {

    // Motor state 1 means on, matching MotorState.ON.
    DataTag[] get_points = { new DataTagUnsigned32("servo.motor_state.current") };
    Object[] data = readOneTimeData(get_points);
    int state = ((Long)data[0]).intValue();

    if (state == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean initialized() throws TrackerException {

    return initialized(true);
  }

  /**
   * Motor state must be 0 or 1, the PSD status must not have bit 0x20, and neither encoder may
   * have bit 0x01 or 0x20. With the policy false the zero-correct time status must also be 0.
   */
  public boolean initialized(boolean intializationPolicy) throws TrackerException {

    DataTag[] get_points = { new DataTagUnsigned32("servo.motor_state.current"),
                            new DataTagUnsigned16(
                                                  "position_device.psd.raw.a.status"),
                            new DataTagUnsigned16(
                                                  "position_device.azimuth_encoder.reading.status"),
                            new DataTagUnsigned16(
                                                  "position_device.zenith_encoder.reading.status") };

    Object[] data = readOneTimeData(get_points);
    long motor_state = ((Long)data[0]).longValue();
    int position_device_status = ((Integer)data[1]).intValue();
    int enc_azimuth_status = ((Integer)data[2]).intValue();
    int enc_zenith_status = ((Integer)data[3]).intValue();

    // Both off and on pass here; customInitialized is stricter and needs state 1.
    if (motor_state == 0 || motor_state == 1) {
    } else {
      return false;
    }

    if ((position_device_status & 0x20) != 0) {
      return false;
    }

    // Both encoders must report neither flag 0x01 nor flag 0x20
    if ((enc_azimuth_status & 0x01) != 0 ||
        (enc_azimuth_status & 0x20) != 0 ||
        (enc_zenith_status & 0x01) != 0 ||
        (enc_zenith_status & 0x20) != 0) {
      return false;
    }

    if (intializationPolicy) {
      return true;
    } else {
      DataTag[] getPoints = { new DataTagUnsigned16(
          "system.zero_correct.time.status") };
      Object[] test = readOneTimeData(getPoints);
      int zc_status = ((Integer)test[0]).intValue();
      if (zc_status == 0)
        return true;
      else
        return false;
    }
  }

  public boolean trackingOn() throws TrackerException {

    // Mode 0 means tracking, matching TrackingMode.ON = 0.
    DataTag[] get_points = { new DataTagUnsigned32("servo.tracking_mode") };
    Object[] data = readOneTimeData(get_points);
    int mode = ((Long)data[0]).intValue();

    if (mode == 0) { // Servo Tracking mode
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reported without asking the tracker.
   */
  public boolean admCapable() throws TrackerException {

    // always reported as capable, without asking the tracker
    return true;
  }

  public boolean admOnlyCapable() {

    // always reported as capable, without asking the tracker
    return true;
  }

  public boolean interferometerCapable() throws TrackerException {

    // never reported as capable, without asking the tracker
    return false;
  }

  public boolean levelCapable() throws TrackerException {

    // always reported as capable, without asking the tracker
    return true;
  }

  public DistanceMode distanceMeasureMode() throws TrackerException {

    // The numeric mode maps through constructDistanceMode.
    DataTag[] get_points = { new DataTagUnsigned32("system.distance_mode") };
    Object[] data = readOneTimeData(get_points);
    int distance_mode = (int)((Long)data[0]).longValue();
    return constructDistanceMode(distance_mode);
  }

  /**
   * Codes follow DistanceMeasureMode: 0 user, 1 interferometer, 2 interferometer set by ADM, 3 ADM
   * only; any other value falls back to interferometer only.
   */
  private DistanceMode constructDistanceMode(int distanceMode) {

    switch (distanceMode) {
    case 0:
      return new UserSpecifiedDistance();
    case 1:
      return new InterferometerOnly();
    case 2:
      return new InterferometerSetByADM();
    case 3:
      return new ADMOnly();
    }

    return new InterferometerOnly();
  }

  public TargetType targetType() throws TrackerException {

    DataTag[] get_points = { new DataTagUnsigned32("target.type") };
    Object[] data = readOneTimeData(get_points);
    int target_type = (int)((Long)data[0]).longValue();
    return constructTargetType(target_type);
  }

  /**
   * Codes follow TypeOfTarget and give diameters in metres; code 4 yields a zero-diameter user
   * SMR. Other codes are unsupported.
   */
  private TargetType constructTargetType(int targetType) throws
      TrackerException {

    switch (targetType) {
    case 0:
      return new SMRTargetType(.0381);
    case 1:
      return new MirrorTargetType();
    case 2:
      return new SMRTargetType(.01270);
    case 3:
      return new SMRTargetType(.022225);
    case 4:
      return new SMRTargetType(0.0);
    case 5:
      return new WindowedSMRTargetType(.0381);
    case 6:
      return new WindowedSMRTargetType(.022225);
    default:
      throw new UnsupportedFeatureException("Target type not supported.");
    }
  }


  public boolean backsightOrientation() throws TrackerException {

    // Orientation 1 means backsight, matching FBSightMode.BACKSIGHT.
    DataTag[] points = { new DataTagUnsigned32("system.orientation") };

    Object[] data = readOneTimeData(points);
    int orientation = ((Long)data[0]).intValue();

    if (orientation == 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Runs "level run" with up to 180 s, then reads the three tilt values and statuses. Bit 1 on any
   * axis fails as an error before bit 2 is checked for inaccuracy, so an axis with both bits
   * reports an error.
   */
  public LevelData measureLevel() throws TrackerException {

    Object error = null;
    double dataRetX = 0;
    double dataRetY = 0;
    double dataRetZ = 0;
    int statusRetX = 0;
    int statusRetY = 0;
    int statusRetZ = 0;

    // -- Perform measurement:

    trackerCommand("level run", 3 * 60000);

    // -- Retrieve data and/or status results:

    DataTag[] point = new DataTag[] {
        new DataTagDouble("fine_level.tilt.rx.value"),
        new DataTagUnsigned16("fine_level.tilt.rx.status"),
        new DataTagDouble("fine_level.tilt.ry.value"),
        new DataTagUnsigned16("fine_level.tilt.ry.status"),
        new DataTagDouble("fine_level.tilt.rz.value"),
        new DataTagUnsigned16("fine_level.tilt.rz.status"),
    };

    Object[] getData = readOneTimeData(point);

    int xStatus = ((Integer)getData[1]).intValue();
    int yStatus = ((Integer)getData[3]).intValue();
    int zStatus = ((Integer)getData[5]).intValue();

    if (((xStatus & 1) != 0) ||
        ((yStatus & 1) != 0) ||
        ((zStatus & 1) != 0)) {
      throw new InternalDeviceFailureException("Level error");
    }
    if (((xStatus & 2) != 0) ||
        ((yStatus & 2) != 0) ||
        ((zStatus & 2) != 0)) {
      throw new InternalDeviceFailureException("Level inaccurate");
    }

    double lx = ((Double)getData[0]).doubleValue();
    double ly = ((Double)getData[2]).doubleValue();
    double lz = ((Double)getData[4]).doubleValue();

    return new LevelData(lx, ly, lz);
  }

  /**
   * Reads value, status and sensor count; a count of 0 means no sensor. The status checks run in
   * order 0x80, 2, 1, so a disabled sensor reports disabled even if other bits are set.
   */
  public MaterialTemperatureData measureMaterialTemperature() throws
      TrackerException {

    double dataRet = 0;
    int statusRet = 0;
    int physicalSensorRet = 0;
    Object error = null;

    DataTag[] point = new DataTag[] {
        new DataTagDouble("weather.current.ext_material.value"),
        new DataTagUnsigned16("weather.current.ext_material.status"),
        new DataTagUnsigned32("weather.current.ext_material.count")
    };

    Object[] getData = readOneTimeData(point);

    double data = ((Double)getData[0]).doubleValue();
    int status = ((Integer)getData[1]).intValue();
    int physicalSensor = (int)((Long)getData[2]).longValue();

    if (0 == physicalSensor) {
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

    return new MaterialTemperatureData(data, physicalSensor);
  }

  /**
   * Starts a named application: its jars are opened through the class loader, its class is
   * instantiated through a (String, Tracker, JFrame) constructor, and the instance is stored in
   * the matching AppRec. Reflection failures become ApplicationFailedException.
   */
  public TrackerApp startApplication(String appName,
                                     String specifier,
                                     Tracker tracker, JFrame sharedFrame) throws
      TrackerException {

    TrackerApp     app   = null;
    Class[]        param = new Class[3];
    Object[]       args = new Object[3];

    readyForCommand();
    // Get the record of the requested application.
    AppRec requestedApp = findAppInfo(appName);

    //If application is about to load local classes the last one must be unloaded from RAM
    if ( ! initialLocalAppValueSet)
    {
      // The first start fixes which source the loader serves.
      loadingLocalApp = requestedApp.readFromLocal;
      initialLocalAppValueSet = true;
    }

    // Switching source closes the cached jars and replaces the loader, so classes from the other
    // source are not reused.
    if (loadingLocalApp != requestedApp.readFromLocal)
    {
      closeCachedJars();
      jarClassLoader = null;
      jarClassLoader = new JarClassLoader();
      loadingLocalApp = requestedApp.readFromLocal;
    }

    // A second start of an app that is still running is refused.
    if(requestedApp.isSet()) {
      throw new ApplicationFailedException("Application already running");
    }

    try {
      // dynamic loading of application
      jarClassLoader.setAppName(appName);
      // fullQualifiedName holds the second comma-separated field of the app's line in the
      // capability file or Apps.txt.
      Class appClass = jarClassLoader.loadClass(requestedApp.fullQualifiedName);

      param[0] = String.class;
      param[1] = Tracker.class;
      param[2] = JFrame.class;

      Constructor appConstructor = appClass.getConstructor(param);

      args[0] = specifier;
      args[1] = tracker;
      args[2] = sharedFrame;

      app = (TrackerApp)appConstructor.newInstance(args);

      // CompIT may run a sub application selected by the specifier
      if ("CompIT".equalsIgnoreCase(appName)) {
        subCompApp = "";
        int type = 0;
        if (specifier != null) {
          if (-1 != specifier.toUpperCase(Locale.ENGLISH).indexOf("QUICK_COMP")) {
            subCompApp = "QuickComp";
          } else if ((-1 != specifier.toUpperCase(Locale.ENGLISH).indexOf("AAC")) ||
                     (-1 != specifier.toUpperCase(Locale.ENGLISH).indexOf("QBC"))) {
            subCompApp = "AngularAccuracy";
          }
        }
      }

      // now that the application is running it must be placed in the maintain list
      for (int i = 0; i < maintainApp.size(); i++) {
        AppRec rec = (AppRec)maintainApp.get(i);
        if (rec.appName.equals(appName)) {
          rec.set(app);
          maintainApp.set(i, rec);

          if ("CompIT".equalsIgnoreCase(appName) && subCompApp.length() > 0) {
            setSubAppStateForCompIT(app);
          }

          return app;
        }
      }

      return app;

    } catch(FtpException ftpEx) {
      PrintException.print(ftpEx);
      throw new ApplicationFailedException(
          "Could not invoke application");
    } catch(ClassNotFoundException clsNotFoundEx) {
      PrintException.print(clsNotFoundEx);
      throw new ApplicationFailedException(clsNotFoundEx.getMessage());
    } catch(IllegalAccessException illegalAccessEx) {
      PrintException.print(illegalAccessEx);
      throw new ApplicationFailedException(
          "Illegal access");
    } catch(InstantiationException instantiationEx) {
      PrintException.print(instantiationEx);
      throw new ApplicationFailedException(
          "Instantiation failed");
    } catch(NoSuchMethodException noSuchMethEx) {
      PrintException.print(noSuchMethEx);
      throw new ApplicationFailedException(
          "Could not get constructor");
    } catch(InvocationTargetException invocationTargetEx) {
      PrintException.print(invocationTargetEx);
      throw new ApplicationFailedException(
          "Could not invoke application");
    }
  }

  /**
   * Updates only the first record whose name equals subCompApp; a null app clears that record and
   * captures its exit data.
   */
  private void setSubAppStateForCompIT(TrackerApp app) {

    AppRec actRec = null;

    // find record
    for (int i = 0; i < maintainApp.size(); i++) {
      AppRec rec = (AppRec)maintainApp.get(i);
      if (!rec.appName.equals(subCompApp)) {
        continue;
      }
      if (app != null) {
        // application started, set app
        rec.set(app);
        maintainApp.set(i, rec);
      } else {
        // application stopped, delete app
        rec.clear();
      }
      break;
    }
  }
	
	// get application information: name, version and jars file name
	private void setAppInfo() throws TrackerException{
		// Parses capability.dat into AppRecs. Bracketed lines name sections. In the APPS section
		// each line is "name, class, "jar1" "jar2"" and the quotes are stripped, so `A, p.Main,
		// "x.jar" "y.jar"` gives jars {x.jar, y.jar} in slot 0.
		int i = 0;
		maintainApp = new LinkedList();
		AppRec appRec = null;
		
		String line = "";
		String s    = "";
		try {
			// 150 means the capability file is about to be sent.
			int response = ftpClient.receiveStart("\\signatur\\capability.dat");
			if( 150 != response) { // error
				throw exceptionFromResponse(ftpClient, response);
			}
		} catch (FtpException e) { 
			throw convertFtpExc(e);
		}
		try {
			while (line != null) {
				line = ftpClient.receiveLine();
				if(line != null && line.indexOf('[') != -1){
					s = line.substring(1, line.indexOf(']'));
					if(s.toUpperCase(Locale.ENGLISH).equals("APPS")){
						String appName = "";
						String version = "";
						String appJar  = "";
						String record  = ",";
						Object[] dataRec = null;
						int numJar = 0;
						String[] jarName = null;
						line = ftpClient.receiveLine();
						while(line != null
								&& !line.equals("")
								&& line.indexOf('[') == -1){
							StringTokenizer parseApp = 
								new StringTokenizer(line, record);
							appName = parseApp.nextToken();
							appName = appName.trim();
							version = parseApp.nextToken();
							version = version.trim();
							appJar = parseApp.nextToken();
							appJar = appJar.trim();
							// process with each app
							// create a object reference contains info for each app
							StringTokenizer parseJar   = 
								new StringTokenizer(appJar, " "); 
							numJar = parseJar.countTokens();
							dataRec = new Object[2];
							jarName = new String[numJar];
							for( i = 0; i < numJar; i++){
								s = parseJar.nextToken();
								s = s.trim();
								s = s.substring(1, s.indexOf('\"', 1));
								jarName[i] = s;
							}
							dataRec[0] = jarName;
							appRec = new AppRec(appName, version, dataRec, false);
							maintainApp.add(appRec);
// CompIT adds 4 pseudo apps to handle some special cases
							if("CompIT".equalsIgnoreCase(appName)) {
								appRec = new AppRec("Pointing", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("AngularAccuracy", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("QuickComp", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("ADM", version, dataRec, false);
								maintainApp.add(appRec);
							}
							line = ftpClient.receiveLine();
						}
					}else if(s.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE")){
						String optionalHardware = "";
						String available        = " ";
						line = ftpClient.receiveLine();
						while(line != null
								&& !line.equals("")
								&& line.indexOf('[') == -1){
							// process with each hardware
							StringTokenizer parseHardware = 
								new StringTokenizer(line, " "); 
							optionalHardware = parseHardware.nextToken();
							optionalHardware = optionalHardware.trim().toUpperCase(Locale.ENGLISH);
							available = parseHardware.nextToken(); // ignore word [is]
							available = parseHardware.nextToken();
							available = available.trim();
							if(available.equals("0") == true
									|| available.equals("1") == true){
									// choose optional hardware 
							}
							line = ftpClient.receiveLine();
						}
					} 
				}
				// skip the remaining lines of the section
				while(line != null
						&& !line.equals("")
						&& line.indexOf('[') == -1){
					line = ftpClient.receiveLine();
				}
			}
		}catch(FtpException e){
			// An FTP error while parsing is only printed, so apps parsed so far remain; the
			// transfer is always closed and the local list is still merged.
			PrintException.print(e);
		} finally {
			try{
				ftpClient.receiveEnd();
			}catch(FtpException e){}
		}
		loadLocalApp();
	}
	
	// get application information from local
	private void loadLocalApp(){
		String fileName	= "";
		String appName = "";
		String version = "";
		String appJar  = "";
		String state   = "";
		String record  = ",";
		Object[] dataRec = null;
		boolean loadFirst = false;
		AppRec appRec = null;
		int numJar = 0;
		int i = 0;
		String[] jarName = null;
		String directory = "/apps/Vantage/";
		BufferedReader in = null;
		fileDirectory = findClassPath();
		try{
			fileName = fileDirectory + directory	+ "Apps.txt";
			in = new BufferedReader(new FileReader(fileName));
				// Apps.txt lies in apps/Vantage below the directory of Tracker.jar
			while((fileName = in.readLine()) != null){
				StringTokenizer parseApp = new StringTokenizer(fileName, record);
				appName = parseApp.nextToken();
				appName = appName.trim();
				version = parseApp.nextToken();
				version = version.trim();
				appJar = parseApp.nextToken();
				appJar = appJar.trim();
				state  = parseApp.nextToken();
				state  = state.trim();
						// process with each app
						// create a object reference contains info for each app
				StringTokenizer parseJar   = 
					new StringTokenizer(appJar, " "); 
				numJar = parseJar.countTokens();
				dataRec = new Object[2];
				jarName = new String[numJar];
				for( i = 0; i < numJar; i++){
					fileName = parseJar.nextToken();
					fileName = fileName.trim();
					fileName = fileName.substring(1, fileName.indexOf('\"', 1));
					fileName = directory + fileName;
					jarName[i] = fileName;
				}
						// process with state
				StringTokenizer parseState = new StringTokenizer(state, "=");
				state = parseState.nextToken();
				state = state.trim().toUpperCase(Locale.ENGLISH);
				if(state.equals("LOADFIRST")){
					state = parseState.nextToken();
					state = state.trim().toUpperCase(Locale.ENGLISH);
					if(state.equals("TRUE"))
						loadFirst = true;
					else
						loadFirst = false;
				}else{
					loadFirst = false;
				}
				// A known app gets its local jars in slot 1 and its load-first flag; an unknown
				// one gets a new record holding only local jars.
				for( i = 0; i < maintainApp.size(); i++){
					appRec = (AppRec) maintainApp.get(i);
					if(appName.equals(appRec.appName)){
						appRec.readFromLocal = loadFirst;
						appRec.jarFileName[1] = jarName;
						break;
					}else
						continue;
				}
				// i reaches the list size only when the loop ran to the end without a break,
				// meaning no record had this name.
				if(i == maintainApp.size()){ // not found
					dataRec = new Object[2];
					dataRec[1] = jarName;
					appRec = new AppRec(appName, version, dataRec, loadFirst);
					maintainApp.add(appRec);
				}
			}
			in.close();
		}catch(FileNotFoundException e2){
		}catch(IOException e){}
	}
	// find the directory of Tracker.jar
	private String findClassPath(){
		StringTokenizer parsePath = null;
		StringTokenizer dirTokens = null;
		String path = "";
		String dir = "";
		String directory = "";
		String classPath = System.getProperty("java.class.path");
		parsePath = new StringTokenizer(classPath, ";");
		int numPath = parsePath.countTokens();
		for(int i = 0; i < numPath; i++){
			path = parsePath.nextToken();
			path = path.trim();
			dirTokens = new StringTokenizer(path, "\\");
			int numDirs = dirTokens.countTokens();
			for( int j = 0; j < numDirs; j++){
				dir = dirTokens.nextToken();
				dir = dir.trim();
				if(dir.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")){
						if (directory.length() == 0) return ".";
						return directory.substring(0, directory.length()-1);
				}
				directory += dir + "/";
			}
			directory = "";
		}
		return null;
	}
	//// clears record of all loadable apps
	private void clearAppInfo() throws TrackerException {
		if ( 0 == maintainApp.size()) return;
		
		// Check each application whether it is set
		for ( int i = 0; i < maintainApp.size(); i++) {
			if ( ((AppRec) maintainApp.get(i)).isSet())
				throw new InterfaceBusyException("Application running");
		}
		
		// No record holds a running application, so clearing the list
		// is enough.
		maintainApp.clear();
	}
	
	//// look for application name
	private AppRec findAppInfo(String name) throws TrackerException {
		AppRec appRec = null;
		AppRec locRec = null;
	
		for (int i = 0; i < maintainApp.size(); i++) {
			appRec = (AppRec) maintainApp.get(i);
			if (name.equals(appRec.appName)) {
				/* A later record with the same name may ask to load from local */
				for (int j = i + 1; j < maintainApp.size(); j++) {
					locRec = (AppRec) maintainApp.get(j);
					if (name.equals(locRec.appName)) {
						if (locRec.readFromLocal)
							appRec.readFromLocal = locRec.readFromLocal;
						break;
					}
				}
				return appRec; // return the first record with this name
			}
		}
		throw new ApplicationFailedException("Unknown application name");
	}

	//// Changes the parameters of application
	public void modifyApplication(String appName, String params)
			throws TrackerException {
		// Parameters are forwarded only to a running app; otherwise nothing happens.
		synchronized (this) {
			AppRec rec = findAppInfo(appName);
			if (rec.isSet())
				rec.app.modifyParameters(params);
		}
	}

	//// request the Tracker to stop the application and gets its exit
	//// parameters
	public TrackerApp stopApplication(String appName) throws TrackerException {
		return stopApplication(appName, true);
	}
	
	//// Special function to allow us to stop without exit parameters
	private void localStopApplication(AppRec appRec) {
		appRec.app.stop();
		appRec.clear();
		setSubAppStateForCompIT(null);
		return;
	}

	//// returns list of application names that are currently running
	public String[] startedApplications() throws TrackerException {
		// Returns null rather than an empty array when no apps are known or none is running.
		if (0 == maintainApp.size())
			return null;
		int appCount = 0;
		int i;
		
		for (i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				appCount++;
		}
		if (0 == appCount)
			return null;
		String[] appList = new String[appCount];
		int j = 0;
		
		for( i = 0; i < maintainApp.size(); i++){
			AppRec appRec = (AppRec)maintainApp.get(i);
			if(appRec.isSet()){
				appList[j] = appRec.appName;
				j++;
			}
		}

		return appList;
	}

	//// returns list of applications that may be restarted
	public synchronized String[] availableApplications() throws TrackerException {
		// Lists every known app except the four pseudo names, including apps that are currently
		// running.
		AppRec appRec;
		ArrayList ar = new ArrayList();

		for (int i = 0; i < maintainApp.size(); i++) {
			appRec = (AppRec) maintainApp.get(i);
// CompIT has some special names for the apps
			if (appRec.appName.equals("QuickComp")
					|| appRec.appName.equals("AngularAccuracy")
					|| appRec.appName.equals("Pointing")
					|| appRec.appName.equals("ADM"))
				continue;
			ar.add(appRec.appName);
		}
		String[] list = new String[ar.size()];
		for (int i = 0; i < ar.size(); i++) {
			list[i] = (String) ar.get(i);
		}
		return list;
	}
	
	/**
	 * Uploads a local file in 1200-byte blocks, taking its size from available(). A 3000-byte file
	 * goes out as two full blocks and then a 600-byte remainder.
	 */
	public void writeFile(String lfname, String rfname) throws TrackerException {
		byte[] buf = new byte[FILE_XFER_BUFFER_SIZE];
	
		readyForCommand();
		
		// Find the input and open it
		FileInputStream input;
		try {
			input = new FileInputStream(lfname);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e1) {
			throw new FileAccessException(e1.toString());
		}
		
		// Try to start the transfer process
		try {
			// Perform the transfer
			// Do send start
			int response = ftpClient.sendStart(rfname);
			if (150 != response)
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
		
		// Read input and transfer it
		try {
			// Read 1200 blocks
			int len = input.available();
			int cyc = len/FILE_XFER_BUFFER_SIZE;
			int i;
			if (cyc > 0) {
				for (i = 0; i < cyc; i++) {
					input.read(buf);
					ftpClient.sendBuffer(buf);
				}
			}
			len = len%FILE_XFER_BUFFER_SIZE;
			if (len > 0){
				buf = new byte[len];
				input.read(buf);
				ftpClient.sendBuffer(buf);
			}
		} catch (FtpException e1) {
			// transfer error - send abort
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {}
			throw convertFtpExc(e1);
		} catch (IOException e3) {
			// Read error - abort
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {}
			throw new FileAccessException(e3.toString());
		} finally {
			try {
				input.close();
			} catch (IOException e) { /* do nothing */ }
		}
		// close the transfer process - do send end
		try {
			int response = ftpClient.sendEnd();
			if (226 != response)
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) { 
			throw convertFtpExc(e);
		}
	}

	/**
	 * Downloads until receiveBuffer returns 0 or less, overwriting the local file. The file is
	 * closed and the transfer ended in finally, and a non-226 end reply replaces any earlier
	 * error.
	 */
	public void readFile(String lfname, String rfname) throws TrackerException {
		TrackerException toThrow = null;
		int bytesRead = 0;
		byte[] buf = new byte[FILE_XFER_BUFFER_SIZE];
		
		readyForCommand();
		// Open output
		FileOutputStream output;
		try {
			output = new FileOutputStream(lfname, false /* no append */);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e) {
			throw new FileAccessException(e.toString());
		}
		
		// Try to start the transfer process
		try {
			// Do receive start
			int response = ftpClient.receiveStart(rfname);
			if (150 != response) {
				throw exceptionFromResponse(ftpClient, response);
			}
			// Do receive
			for (;;) {
				bytesRead = ftpClient.receiveBuffer(buf);
				if (bytesRead > 0)
					output.write(buf, 0, bytesRead);
				if (bytesRead <= 0) break;
			}
		} catch (FtpException e) {
			toThrow = convertFtpExc(e);
		} catch (IOException e) {
			toThrow = new FileAccessException(e.toString());
		} finally { // Close the output
			try {
				output.close();
			} catch (IOException e) { /* do nothing */ }
			try {
				// do receive end
				int response = ftpClient.receiveEnd();
				if (226 != response) {
					toThrow = exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException e) {
				if (toThrow == null) toThrow = convertFtpExc(e);
			}
		}
		if(toThrow != null) throw toThrow;
	}

	/**
	 * Channels 1..4 map to the tags alarm.N.type, alarm.N.setpoint and alarm.N.deviation, written
	 * in one transfer.
	 */
	public void changeAlarmCfg(int channel, AlarmType al) throws TrackerException {
		DataTag[] tg = new DataTag[3];
		Object[] content = new Object[3];
		if (channel < 1 || channel > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown alarm number");
		String tmp = "alarm." + channel;
		tg[0] = new DataTagUnsigned32(tmp + ".type");
		tg[1] = new DataTagDouble(tmp + ".setpoint");
		tg[2] = new DataTagDouble(tmp + ".deviation");
		fillAlarmData(al, content);
		writeOneTimeData(tg, content);
	}

	/**
	 * Type codes follow AlarmSelect: 0 none, 1 deviation, 2 high, 3 low. Fields the alarm does not
	 * carry are written as 20.0 and 5.0.
	 */
	private void fillAlarmData(AlarmType al, Object[] ob) throws TrackerException {
		if (al instanceof DeviationAlarm) {
			ob[0] = new Long(1);
			ob[1] = new Double(((DeviationAlarm) al).getSetPoint());
			ob[2] = new Double(((DeviationAlarm) al).getDeviation());
		} else if (al instanceof NullAlarm) {
			ob[0] = new Long(0);
			ob[1] = new Double(20.0);
			ob[2] = new Double(5.0);
		} else if (al instanceof HighAlarm) {
			ob[0] = new Long(2);
			ob[1] = new Double(((HighAlarm) al).getSetPoint());
			ob[2] = new Double(5.0);
		} else if (al instanceof LowAlarm) {
			ob[0] = new Long(3);
			ob[1] = new Double(((LowAlarm) al).getSetPoint());
			ob[2] = new Double(5.0);
		} else {
			throw new UnsupportedFeatureException("Unknown alarm type");
		}
	}

	public AlarmType alarmCfg(int channel) throws TrackerException {
		DataTag[] tg = new DataTag[3];
		Object[] res = null;
		String tmp = "";

		if (channel < 1 || channel > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown alarm number");
		tmp = "alarm." + channel;
		tg[0] = new DataTagUnsigned32(tmp + ".type");
		tg[1] = new DataTagDouble(tmp + ".setpoint");
		tg[2] = new DataTagDouble(tmp + ".deviation");
		res = readOneTimeData(tg);
		return getAlarmType(channel, res);
	}

	/**
	 * Inverse of fillAlarmData; an unknown type code reads as NullAlarm.
	 */
	private AlarmType getAlarmType(int channel, Object[] res)
			throws TrackerException {
		long type = ((Long) res[0]).longValue();

		if (type == 0)
			return new NullAlarm();
		if (type == 2)
			return new HighAlarm(((Double) res[1]).doubleValue());
		if (type == 3)
			return new LowAlarm(((Double) res[1]).doubleValue());
		if (type == 1)
			return new DeviationAlarm(((Double) res[1]).doubleValue(),
					((Double) res[2]).doubleValue());
		return new NullAlarm();
	}

	public ExtTempType externalTempType(int sensNum) throws TrackerException {
		DataTag[] tg = new DataTag[1];
		Object[] ob = null;
		ExtTempType type;

		if (sensNum < 1 || sensNum > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown sensor number");
		String tmp = "weather.device.temperature.ext" + sensNum + ".type";
		tg[0] = new DataTagUnsigned32(tmp);
		ob = readOneTimeData(tg);
		// Sensor type 1 is air and 2 is material, matching TempSensorType; anything else is
		// treated as no sensor.
		if (((Long) ob[0]).longValue() == 1)
			type = new AirExtTemp();
		else if (((Long) ob[0]).longValue() == 2)
			type = new MaterialExtTemp();
		else
			type = new NullExtTemp();
		return type;
	}

	public void changeExternalTempType(int sensNum, ExtTempType type)
			throws TrackerException {
		throw new UnsupportedFeatureException("Can't change external temp type.");
	}

	public boolean externalTempTypeChangeable() throws TrackerException {
		return false;
	}

	public int numExternalTempSensors() throws TrackerException {
		return NUM_EXT_TEMP_SENSORS;
	}

	public double measureExternalTempSensor(int channel)
			throws TrackerException {
		DataTag[] tag = new DataTag[2];
		Object[] obj = null;
		String tmp = "";
		double retVal;
		int status;
		if ((channel < 1) || (channel > NUM_EXT_TEMP_SENSORS)) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		tmp = "weather.device.temperature.ext" + channel;
		tag[0] = new DataTagDouble(tmp + ".reading.value");
		tag[1] = new DataTagUnsigned16(tmp + ".reading.status");
		obj = readOneTimeData(tag);
		status = ((Integer) obj[1]).intValue();
		// The error bit is checked before the inaccuracy bit, so a reading with both reports an
		// error.
		if ((status & 1) != 0) {
			throw new InternalDeviceFailureException("Sensor error");
		} else if ((status & 2) != 0) {
			throw new InternalDeviceFailureException("Sensor inaccurate");
		} else {
			retVal = ((Double) obj[0]).doubleValue();
		}
		return retVal;
	}

	public boolean standardPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		// Every connected access level passes this check, since standard is the lowest.
		if (accessLevel >= ACCESS_STANDARD) {
			return true;
		}
		return false;
	}

	public boolean adminPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= ACCESS_ADMIN) {
			return true;
		}
		return false;
	}

	public boolean factoryPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= ACCESS_FACTORY) {
			return true;
		}
		return false;
	}

	public void readFileAbort() {
		try {
			// Both abort helpers send the same FTP abort and ignore failures.
			ftpClient.sendAbort();
		} catch (FtpException e) {
		}
	}
	public void writeFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
		}
	}

	public boolean admScanCapable() throws TrackerException {
		// Every Vector is assumed to have ADM
		return true;
	}

	/**
	 * Same types in the same order as constructTargetType codes 0..6.
	 */
	public TargetType[] availableTargetType() throws TrackerException {
		TargetType[] types = null;

		types = new TargetType[7];
		types[0] = new SMRTargetType(0.0381);
		types[1] = new MirrorTargetType();
		types[2] = new SMRTargetType(0.0127);
		types[3] = new SMRTargetType(0.022225);
		types[4] = new SMRTargetType(0.0);
		types[5] = new WindowedSMRTargetType(0.0381);
		types[6] = new WindowedSMRTargetType(0.022225);
		return types;
	}
	
	
	/** @return Weather information
	 *
	 */

	public WeatherInformation getWeatherInfo()
		throws TrackerException {

		// Nine tags: value and status for temperature, pressure and humidity, then the three
		// source settings.
		int nRecords = 3;
		DataTag [] dtr = new DataTag [nRecords * 3];

		double airTemp = 0.0;
		double airPresure = 0.0;
		double humidity = 0.0;
		long airTempSrc = 0;
		long airPresSrc = 0;
		long humidSrc = 0;

		dtr[0] = new DataTagDouble("weather.current.air_temperature.value");
		dtr[1] = new DataTagUnsigned16("weather.current.air_temperature.status");
		dtr[2] = new DataTagDouble("weather.current.air_pressure.value");
		dtr[3] = new DataTagUnsigned16("weather.current.air_pressure.status");
		dtr[4] = new DataTagDouble("weather.current.humidity.value");
		dtr[5] = new DataTagUnsigned16("weather.current.humidity.status");
		dtr[6] = new DataTagUnsigned32("weather.config.air_temperature.source");
		dtr[7] = new DataTagUnsigned32("weather.config.air_pressure.source");
		dtr[8] = new DataTagUnsigned32("weather.config.humidity.source");

		Object [] dtResults = readOneTimeData(dtr);

		airTemp = ((Double)dtResults[0]).doubleValue();
	    airPresure = ((Double)dtResults[2]).doubleValue();
	    humidity = ((Double)dtResults[4]).doubleValue();
	    airTempSrc = ((Long)dtResults[6]).longValue();
	    airPresSrc = ((Long)dtResults[7]).longValue();
	    humidSrc = ((Long)dtResults[8]).longValue();

		int stat1 = ((Integer)dtResults[1]).intValue();
		int stat2 = ((Integer)dtResults[3]).intValue();
		int stat3 = ((Integer)dtResults[5]).intValue();

		// The three statuses are combined with OR and bit 0x40 alone is tolerated
		// (StatusBits.DATA_MANUAL). Otherwise 0x01 reports an error, then 0x80 disabled, then 0x02
		// inaccurate; for example 0x42 reports inaccurate.
		int statOr = stat1 | stat2 | stat3;
		
		if (0 != (statOr & ~(0x40))) {
			// something wrong with the weather reading

			if (0 != (statOr & 0x01)) {
				throw new InternalDeviceFailureException("Sensor error");
			}
			else if (0 != (statOr & 0x80)) {
				throw new InternalDeviceFailureException("Sensor disabled");
			}
			else if (0 != (statOr & 0x02)) {
				throw new InternalDeviceFailureException("Sensor inaccurate");
			}
			else {
				throw new InternalDeviceFailureException("Sensor unknown error");
			}
		}
		
		return new WeatherInformation(airTemp, airPresure, humidity, airTempSrc, airPresSrc, humidSrc);
	}

	/** @return tracker serial number
	 *
	 */

	public String getSerialNumber()
		throws TrackerException {

		// A formatted number is built only when both statuses are 0 and serial type bit 0x02 is
		// set; otherwise a fixed model string is returned.
		DataTag[] dtr = new DataTag[4];

		long serialNumVal, serialTypeVal;
		int serialNumStatus, serialTypeStatus;
		String curnum = "";

		dtr[0] = new DataTagUnsigned32("system.serial_num.value");
		dtr[1] = new DataTagUnsigned32("system.serial_type.value");

		dtr[2] = new DataTagUnsigned16("system.serial_num.status");
		dtr[3] = new DataTagUnsigned16("system.serial_type.status");

		Object [] dtResults = readOneTimeData(dtr);

		serialNumVal    = ((Long)dtResults[0]).longValue();
		serialTypeVal   = ((Long)dtResults[1]).longValue();
		serialNumStatus = ((Integer)dtResults[2]).intValue();
		serialTypeStatus = ((Integer)dtResults[3]).intValue();

		if ((0 == serialNumStatus) && (0 == serialTypeStatus) && (0 != (serialTypeVal & 0x02))) {

			curnum = "V01";
		}

		if (curnum == "") {
			return new String("Vantage");
		}
		else {
			// The prefix gets "00" and the number is padded to seven digits, so serial 1234 gives
			// "V01000001234".
			curnum = curnum + "00";

			int nSerialDigits = ("" + serialNumVal).length();
			int nDigitsToAdd = 7 - nSerialDigits;
			for (int i = 0; i < nDigitsToAdd; i++) {
				curnum = curnum + "0";
			}
			curnum = curnum + serialNumVal;

			return curnum;
		}
	}

	/** @return ready to initialize
	 *
	 */

	public boolean readyToInitialize(boolean tryConnect) throws TrackerException {
		// true returns ready without asking. Otherwise the tracker is not ready while the smart
		// warm-up state is 1 (SMART_WARMUP_STATE.IN_PROGRESS); a failed read counts as ready.
		long warmusState = 0;
 		DataTag[] data = new DataTag[1];
		if (tryConnect == true) {
			return true;
		}
		else data[0] =  new DataTagUnsigned32("system.smart_warmup.state");
			try {
				Object[] results = readOneTimeData(data);
				warmusState = ((Long)results[0]).longValue();
				if (warmusState != 1) {
					return true;
				}
				else {
					return false;
				}
			}
				catch(TrackerException pse) {
					return true;
			}
	}

	/**
	 * Establish communication with Tracker as factory
	 *
	 * @param connU The URL for the tracker
	 * @param factoryU  factory username
	 * @param factoryP  factory password
	 *
	 * @throws TrackerException Abnormal interface layer error
	 */
	synchronized public  void  factoryConnect(String connU, String factoryU, String factoryP) throws TrackerException {
		// Allowed only after a factory-level connect followed by factoryDisconnect; unlike connect
		// it does not reread the access level or the app list.
		if (!(accessLevel >= ACCESS_FACTORY)) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}
		if(isConnected()) {
			throw new TrackerException("Will have to disconnect to the Tracker using the factoryDisconnect() method to use this method");
		}
		if (!factoryDisconnect) {
			throw new TrackerException("Will have to connect and disconnect to the Tracker using connect() and factoryDisconnect() methods to use this method");
		} 
		else {
			ftpClient = new Ftp();
			try {
			ftpClient.connect(connU, factoryU, factoryP);
			factoryConnect = true;
			factoryDisconnect = false;
			}
			catch(FtpException ftpse) {
				ftpClient = null;
				throw new ConnectFailedException(ftpse.toString());
			}
		}
	}
	
	/**
	 * Disconnect from the Tracker
	 *
	 * @throws TrackerException Abnormal interface layer error
	 */
	public void factoryDisconnect()
		throws TrackerException {

		// Drops the FTP link without cleanupInterface, so accessLevel and the app list survive;
		// that is what lets factoryConnect pass its checks afterwards.
		if(!(accessLevel >= ACCESS_FACTORY)) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}
		if (!isConnected()) {
			throw new TrackerException("Will have to connect to the Tracker using connect() or factoryConnect() method to call this method");
		}
		else {
			try {
				ftpClient.disconnect();
				ftpClient = null;
				factoryDisconnect = true;
				factoryConnect = false;
				// Clearing the cached configurations forces full uploads on the new connection.
				oldmeasureCfg = null;
                oldmeasureTags = null;
			    oldbkndMeasureCfg = null;
                oldbkndMeasureTags = null;
                oldfactoryBkndMeasureCfg = null;
                oldfactoryBkndMeasureTags = null;
			}	
			catch (FtpIOException fie) {
			} catch (FtpNoResponseException fnre) {
			} catch (FtpException fe) {
				throw new DisconnectFailedException();
			}
		}			
	}
		
	/** Called when application has stopped, releases resources held
	 *  by the application such as locks
	 * 
	 *  @param name       Name of the application to stop
	 *  @param streamend  true if stream end command is to be generated
	 */

	public TrackerApp stopApplication(String name, boolean streamend)
		throws TrackerException {

		// streamend only decides whether a live connection is required; the app is stopped the
		// same way in both cases.
		if (streamend && (! isConnected())) {
			throw new NotConnectedException();
		}

		AppRec recData = findAppInfo(name);

		if (! recData.isSet()) {
			return null;
		}
		else {
			TrackerApp resultApp = recData.app;
			localStopApplication(recData);
			return resultApp;
		}
	}

	/** @return exit code of last run of named application
	 *
	 *  @param appName  Name of the application
	 */

	public int applicationExitCode(String appName)
		throws TrackerException {
		// A running app is asked directly; otherwise the code captured when it was last stopped is
		// returned, or NEVER_RUN if it never ran.
		AppRec rec = findAppInfo(appName);
		if (rec.app != null) {
			return rec.app.applicationExitCode();
		}
		else {
			return rec.appExitCode;
		}
	}

	/** Releases control of the lock
	 */

	public void releaseLock() throws TrackerException {
		trackerCommand("release_lock", 10000);
	}

	/** Starts slewing the tracker
	 */

	public void startSlew(double azimuth, double elevation, double time)
		throws TrackerException {
		final int SLEW_COMMAND_TIMEOUT = 10000;
		final double MAX_SLEW_VELOCITY = 2.0;

		// Velocities are limited to ±2.0 and time to 0 or more; a time of 0 omits the time
		// argument from the slew command.
		if ((Math.abs(azimuth) > MAX_SLEW_VELOCITY) || (Math.abs(elevation) > MAX_SLEW_VELOCITY)) {
			throw new TrackerException("Velocity value exceeds maximum permissible value");
		}

		if (time < 0.0) {
			throw new TrackerException("Minimum value for time is 1 second");
		}
		else if (time > 0.0) {
			trackerCommand("slew " + azimuth + " " + elevation + " " + time, SLEW_COMMAND_TIMEOUT);
		}
		else {
			trackerCommand("slew " + azimuth + " " + elevation, SLEW_COMMAND_TIMEOUT);
		}
	}
	public void startSlew(double azimuth, double elevation)
		throws TrackerException {
		startSlew(azimuth, elevation, 0.0);
	}
	public void stopSlew()
		throws TrackerException {
		// A zero velocity slew stops the motion.
		startSlew(0.0, 0.0);
	}

	public boolean isResultReportingCapable()
		throws TrackerException {
		return true;
	}

	public boolean isAdaptiveFilterCapable()
		throws TrackerException {
		return true;
	}

	/** @return last report of named application
	 *
	 *  @param appName  Name of the application
	 */

	public ApplicationResults applicationResults(String appName)
		throws TrackerException {
		// The four pseudo apps report through result and time tags on the tracker; the two check
		// apps report through their AppRec; any other name is unsupported.
		long resultVal;
		long timeVal;

		DataTag[] dtr = new DataTag[2];

		AppRec recData = findAppInfo(appName);
		if (appName.equalsIgnoreCase("Pointing")) {
			dtr[0] = new DataTagUnsigned32("system.aim_it.result.value");
			dtr[1] = new DataTagUnsigned32("system.aim_it.time.value");
		}
		else if (appName.equalsIgnoreCase("AngularAccuracy")) {
			dtr[0] = new DataTagUnsigned32("system.aa_check.result.value");
			dtr[1] = new DataTagUnsigned32("system.aa_check.time.value");
		}
		else if (appName.equalsIgnoreCase("ADM")) {
			dtr[0] = new DataTagUnsigned32("system.adm_check.result.value");
			dtr[1] = new DataTagUnsigned32("system.adm_check.time.value");
		}
		else if (appName.equalsIgnoreCase("QuickComp")) {
			dtr[0] = new DataTagUnsigned32("system.quick_comp.result.value");
			dtr[1] = new DataTagUnsigned32("system.quick_comp.time.value");
		}
		else if (appName.equalsIgnoreCase("HealthChecks") || appName.equalsIgnoreCase("StartupChecks")) {
			int exitCode;
			exitCode = recData.appExitCode;
			if (recData.app != null) {
				exitCode = recData.app.applicationExitCode();
			}
			// Exit codes 0 and 1 (CLOSED, CANCELLED) give the app's results, live or saved; any
			// other code gives an unknown result.
			if ((0 == exitCode) || (1 == exitCode)) {
				if (recData.app != null) {
					return recData.app.applicationResults();
				}
				else {
					return recData.appResults;
				}
			}
			else {
				return new ApplicationResults("Unknown result", 0);
			}
		}
		else {
			throw (new UnsupportedFeatureException("Feature not supported"));
		}

		Object [] dtResults = readOneTimeData(dtr);

		resultVal = ((Long)dtResults[0]).longValue();
		timeVal = ((Long)dtResults[1]).longValue();

		String measurementData = "";
		String rawData = null;

		if (null != recData && null != recData.appResults) {
			measurementData = recData.appResults.getResult();
		}

		// The saved text is split at "<appName>-" and then at "@". When the part before "@" is
		// "ver:raw" with a numeric ver, the details become "ver:" plus the part after "@" and raw
		// keeps "ver:raw". For "AngularAccuracy- 3:abc @ ok" the details are "3:ok" and raw is
		// "3:abc".
		String[] cutOffOne = measurementData.split(appName + "-");

		if (cutOffOne.length == 2) {
			measurementData = cutOffOne[1].trim();
			if (-1 != measurementData.indexOf('@')) {
				String[] cutOffTwo = measurementData.split("@");
				if (cutOffTwo.length == 2) {
					measurementData = cutOffTwo[1].trim();

					try {
						String [] versionNumAndRaw = cutOffTwo[0].trim().split(":");
						if (2 == versionNumAndRaw.length) {
							measurementData = versionNumAndRaw[0] + ":" + measurementData;
							// raw data is kept only when the version number is numeric
							Integer.parseInt(versionNumAndRaw[0].trim());
							rawData = cutOffTwo[0].trim();
						}
					}
					catch (NumberFormatException nfe) {
					}
				}
		  	}
		}
		else {
			measurementData = "";
		}

		ApplicationResults result;
		// Result codes follow ApplicationResultCode: 0 Pass, 1 Fail, 2 Recommendation; anything
		// else is Unknown without details.
		switch ((int)resultVal) {
			case 0: {
				result = new ApplicationResults("Pass", measurementData, timeVal);
				break;
			}
			case 1: {
				result = new ApplicationResults("Fail", measurementData, timeVal);
				break;
			}
			case 2: {
				result = new ApplicationResults("Recommendation", measurementData, timeVal);
				break;
			}
			default: {
				result = new ApplicationResults("Unknown", timeVal);
				break;
			}
		}
		result.setRawMeasurements(rawData);
		return result;
	}

	/** @return true if tracker is 1.5 windowed SMR target capable
	 *
	 */

	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	/** @return true if tracker is 7/8 windowed SMR target capable
	 *
	 */

	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	/**
	 * The error is |Base - IFM| and the allowed error comes from calculateADMMPE at Base. With an
	 * MPE of 0.015 and an error of 0.005 the ratio is 1/3 and the check passes.
	 */
	private MPEResultsData getADMError(double Base, double IFM) throws TrackerException {
		double measuredError = 0.0;

		measuredError = Math.abs(Base - IFM);

		double admMPE = calculateADMMPE(Base);

		return new MPEResultsData(measuredError, admMPE, (measuredError / admMPE),
				(measuredError <= admMPE));
	}

	/**
	 * The error is the length of the Cartesian difference vector; the allowance is the transverse
	 * MPE at the distance of Base from the origin.
	 */
	private MPEResultsData getAACError(double[] Base, double[] IFM) throws TrackerException {
		double[] distToPoint = new double[3];
		for (int i = 0; i < 3; i++) {
			distToPoint[i] = Base[i] - IFM[i];
		}
		double measuredError = distanceInSpace(distToPoint);
		double aacMPE = calculateTransverseMPE(distanceInSpace(Base));
		
		return new MPEResultsData(measuredError, aacMPE, (measuredError / aacMPE),
									(measuredError <= aacMPE));
	}

	public MPEResultsData checkADMAgainstIFM (SimplePointPairData meas) throws TrackerException {
		double[] BasePosition = meas.getSecondPoint();
		double[] IFMPosition = meas.getFirstPoint();
		
		// Only the third component, the distance, is compared; the first point's distance is also
		// the one used to evaluate the MPE.
		return getADMError(IFMPosition[2], BasePosition[2]);
	}

	/**
	 * Converts (azimuth, zenith, radius) to x, y, z in place. Azimuth 0, zenith π/2 and radius 2
	 * give about (2, 0, 0).
	 */
	private void pointSphereToCart(double[] a) {
        double polar1 = a[0];
        double polar2 = a[1];
        double r = a[2];
        double c = Math.sin(polar2);
        a[0] = r * Math.cos(polar1) * c;
        a[1] = r * Math.sin(polar1) * c;
        a[2] = r * Math.cos(polar2);
	}

	private double distanceInSpace(double [] a) {
	    double d = a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
		return Math.sqrt(d);
	}

	public MPEResultsData checkAngularAccuracyError (SimplePointPairData meas) throws TrackerException {
		double[] BasePosition = meas.getSecondPoint();
		double[] IFMPosition = meas.getFirstPoint();
		
		// Both arrays returned by the measurement object are overwritten with Cartesian
		// coordinates before comparison.
		pointSphereToCart(BasePosition);
		pointSphereToCart(IFMPosition);
		
		return getAACError(IFMPosition, BasePosition);
	}


    /**
     * Loads the app's main class and probes its superclass for a public no-argument method; any
     * failure gives false.
     */
    public boolean isSelfCompensationNoUICapable() throws TrackerException {
		String appName = "CompIT";	
		boolean capability = false;
		AppRec recData = findAppInfo(appName);
		try {
			jarClassLoader.setAppName(appName);
			Class tstClass = jarClassLoader.loadClass(recData.fullQualifiedName);			
			capability = isSelfCompNoUISupported(tstClass);
		} catch (FtpException fe) {
                        // eat this
        } catch (TrackerException le) {
                        // eat this
        } catch (ClassNotFoundException cnfe) {
                        // eat this
        }
        return capability;
    }

    private boolean isSelfCompNoUISupported(Class curApp) {
		boolean retVal = false;
		try {
			Class parent = curApp.getSuperclass();	
			// getMethod finds public methods declared or inherited by the superclass; a null
			// parameter list means no arguments.
			parent.getMethod("isSelfCompNoUICapable",null);
			retVal = true;
		}
		catch (Exception e) {
			PrintException.print(e);
		}
		catch (Error er) {
			PrintException.print(er);
		}
		return retVal;
    }
   
    public void changeAirTemperatureToHardware() throws TrackerException {
		DataTag[] sets = new DataTag[1];
        sets[0] =  new DataTagUnsigned32("weather.config.air_temperature.source");
		// Source 1 selects the hardware sensor; the manual setters write source 2 plus a value.
		writeOneTimeData(sets, new Object[]{new Long(1)});
    }

    public void changeAirPressureToHardware() throws TrackerException {
		DataTag[] sets = new DataTag[1];
        sets[0] =  new DataTagUnsigned32("weather.config.air_pressure.source");
		writeOneTimeData(sets, new Object[]{new Long(1)});
    }

    public void changeHumidityToHardware() throws TrackerException {
		DataTag[] sets = new DataTag[1];
		sets[0] = new DataTagUnsigned32("weather.config.humidity.source");
		writeOneTimeData(sets, new Object[]{new Long(1)});
    }

    
    public void changeAirTemperatureToManual(double temperature) throws TrackerException {
		DataTag[] sets = new DataTag[2];
		if ((temperature > MAX_AIR_TEMP_VALUE) || (temperature < MIN_AIR_TEMP_VALUE)) {
			throw new TrackerException("Air Temperature value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		sets[1] = new DataTagDouble("weather.config.air_temperature.manual");
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(temperature)});
    }

	public void changeAirPressureToManual(double pressure) throws TrackerException {
		DataTag[] sets = new DataTag[2];
		if ((pressure > MAX_AIR_PRESSURE_VALUE) || (pressure < MIN_AIR_PRESSURE_VALUE)) {
			throw new TrackerException("Air Pressure value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		sets[1] = new DataTagDouble("weather.config.air_pressure.manual");
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(pressure)});
	}
    
	public void changeHumidityToManual(double humidity) throws TrackerException {
		DataTag[] sets = new DataTag[2];
		if ((humidity > MAX_HUMIDITY_VALUE) || (humidity < MIN_HUMIDITY_VALUE)) {
			throw new TrackerException("Humidity value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.humidity.source");
		sets[1] = new DataTagDouble("weather.config.humidity.manual");
		// Humidity is stored as a fraction, so 45.0 percent is written as 0.45.
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(humidity / 100.0)});
    }
  	
	/**
	 * Position 0 is yellow, 1 blue, 2 both; time codes 0..4 become durations 0, 1, 2, 5 and 15.
	 * Other codes leave that part of the command empty.
	 */
	public void changeLedState(int position, int time) throws TrackerException {
		String led = "triad";
		String colors = "";

		switch (position) {
			case (0):
				colors = "yellow";
				break;

			case (1):
				colors = "blue";
				break;

			case (2):
				colors = "blue yellow";
				break;
		}

		String duration = "";

		switch (time) {
			case (0):
				duration = "0";
				break;

			case (1):
				duration = "1";
				break;

			case (2):
				duration = "2";
				break;

			case (3):
				duration = "5";
				break;

			case (4):
				duration = "15";
				break;
		}
		
		final int LED_TIMEOUT = 180000;
		trackerCommand("led " + led + " " + colors + " " + duration, LED_TIMEOUT);
	}

	private void checkIfConnectingToTrackerTypeSpecified() throws TrackerException {
	  	// The probe tag must exist on a tracker of the expected type; a failed read aborts connect
	  	// with ConnectFailedException.
	  	DataTag[] tester = {new DataTagDouble("case_temperature.16.reading.value")};
		try {
			Object[] retVal = readOneTimeData(tester);
		}
		catch (TrackerException te) {
			throw new ConnectFailedException("Tracker type specified and tracker being connected to are not same");
		}
	}

	public void startVideo(VideoCfg vC) throws TrackerException {
		final boolean generalVideoFlag = true;
		localStartVideo(vC, generalVideoFlag);
	}

	/**
	 * Reply 222 means video transfer started; anything else is mapped to an exception before the
	 * flags are set.
	 */
	private synchronized void localStartVideo(VideoCfg vC, boolean generalVideoFlag) throws TrackerException {
		readyForCommand();

		int reply = beginVideoTransfer(ftpClient);
		if (reply != 222){
			throw exceptionFromResponse(ftpClient, reply);
		}	

		this.generalVideoFlag = generalVideoFlag;
		videoInProgress = true;	
	}

	/**
	 * Video variant of readyForCommand that also refuses while video is running.
	 */
	private void readyForVideoCommand() throws InterfaceBusyException, NotConnectedException {
		if (! isConnected()) {
			throw new NotConnectedException();
		}
		else if (cmdInProgress) {
			throw new InterfaceBusyException("Command in progress");
		}
		else if (videoInProgress) {
			throw new InterfaceBusyException("Videoin progress");
		}
	}

	/**
	 * Sends frame rate, image width, image height and camera number, and always ends the transfer
	 * so the session stays usable.
	 */
	private void sendVideoCfg(Ftp ftpClient, VideoCfg vC, String app) throws TrackerException {
		TrackerException tle = null;

		try {
			int reply = ftpClient.sendStart(app);
			if (reply != 150){
				throw exceptionFromResponse(ftpClient, reply);
			}
		}
		catch (FtpException fe) {
			throw convertFtpExc(fe);
		}

		try {
			try {
				ftpClient.sendLine("frmrate=" + vC.getFrameRate());
				ftpClient.sendLine("imgwdth=" + vC.getImageWidth());
				ftpClient.sendLine("imght=" + vC.getImageHeight());
				ftpClient.sendLine("camera=" + vC.getCameraInUse());
			}
			catch (FtpException fe) {
				tle = convertFtpExc(fe);
			}
		}
		finally {
			try {
				int reply = ftpClient.sendEnd(10000);
				if (reply != 226 && tle == null) {
					tle = exceptionFromResponse(ftpClient, reply);
				}
			}
			catch (FtpException fe) {
				if (tle == null) tle = convertFtpExc(fe);
			}
		}
		if (tle != null) throw tle;
	}

	/**
	 * UDP variant of the address announcement for video, using the same six-number form as the
	 * measurement start.
	 */
	private int receiveVideoData2(Ftp ftpClient) throws TrackerException {
		try {
			dgSocket = new DatagramSocket();
			dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);
			byte[] localHost = ftpClient.getIPAddress().getAddress();
			int sourcePort = dgSocket.getLocalPort(); 			
			int trackerIP[] = new int[4];
			for (int i = 0; i < 4; i++) {                  
				trackerIP[i] = localHost[i];
				if (trackerIP[i] < 0)
					trackerIP[i] = trackerIP[i] + 256;
			}
			return ftpClient.command("video " + trackerIP[0] + "," + trackerIP[1] + "," +
				trackerIP[2] + "," + trackerIP[3] + "," + sourcePort / 256 + "," + sourcePort % 256, 10000);
		}
		catch (SocketException se) {
			if (dgSocket != null)
				dgSocket.close();
			throw new CommunicationException("video data exception");
		}
		catch (FtpException fe) {
			throw convertFtpExc(fe);
		}
	}


	/**
	 * Uploads only when the configuration differs from the last one, but always refreshes the
	 * cached copy.
	 */
	private void checkAndSendVideoCFG(VideoCfg newVCfg, Ftp ftpClient, String app) throws TrackerException
	{
		if (!oldVideoCfg.equals(newVCfg)) {
			sendVideoCfg(ftpClient, newVCfg, app);
		}
		oldVideoCfg = new VideoCfg(newVCfg.getFrameRate(), newVCfg.getImageWidth(), newVCfg.getImageHeight(), newVCfg.getCameraInUse());

	}

	public synchronized void stopVideo() throws TrackerException {
		final boolean generalVideoFlag = true;
		localStopVideo(generalVideoFlag);
	}

    /**
     * Closes the video sockets and streams and nulls them so beginVideoTransfer can start again.
     */
    private void cleanupVideoSockets() throws TrackerException {
        try {
            videoSocket.close();
            videoServerSocket.close();
            if (videoRawInput != null) videoRawInput.close();
            if (videoInputStream != null) videoInputStream.close();
            videoSocket = null;
            videoServerSocket = null;
            videoRawInput = null;
            videoInputStream = null;
        } catch (IOException e) {
            throw new TrackerException("Failed to close Video Sockets");
        }
    }

    /**
     * "video" without arguments stops the transfer; the flags are cleared before the sockets are
     * closed.
     */
    private synchronized void localStopVideo(boolean fSetVideoInProgress)
            throws TrackerException {
        if (!isConnected())
            throw new NotConnectedException();
        if (videoInProgress) {
            try {
                ftpClient.command("video", 10000);

                videoInProgress = false;

                generalVideoFlag = false;

                cleanupVideoSockets();
            } catch (FtpException e) {
                throw convertFtpExc(e);
            }
        }
    }

    /**
     * beginVideoTransfer does all of the setup up work that's required
     * at the ftp layer to get the video data transfer started and returns
     * the response line.
     *
     * @return ftpClient response Code - but interpreted here as an int
     */
    private int beginVideoTransfer(Ftp ftpClient) throws TrackerException {
        // Video arrives over TCP: the tracker connects back to a one-connection server socket on
        // an ephemeral port announced in the "video" command, and the accept waits up to 10 s.
        if (videoSocket != null || videoInProgress) {
            throw new InterfaceBusyException(
                    "Video data transmission in progress");
        }

        try {
            videoServerSocket = new ServerSocket(0, 1);
            byte[] myIPAddrBytes = ftpClient.getIPAddress().getAddress();
            int myIPAddr[] = new int[4];
            for (int index = 0; index < 4; ++index) {
                myIPAddr[index] = (int) myIPAddrBytes[index];
                if (myIPAddr[index] < 0) {
                    myIPAddr[index] += 256;
                }
            }
            int port = videoServerSocket.getLocalPort();
            int responseCode = ftpClient.command("video " + myIPAddr[0] + ","
                    + myIPAddr[1] + "," + myIPAddr[2] + "," + myIPAddr[3] + ","
                    + port / 256 + "," + port % 256, 10000);
            try {
                videoServerSocket.setSoTimeout(10000);
                videoSocket = videoServerSocket.accept();
                // A 64 KiB receive buffer absorbs bursts between readVideoData calls.
                videoSocket.setReceiveBufferSize(65536);
            } catch (IOException e) {
                throw new TrackerException("video problem");
            }
            return (responseCode);
        } catch (Exception e) {
            PrintException.print(e);
            throw new TrackerException(e.getMessage());
        }
    }

    /**
     * Returns one chunk: waits up to about 10 s for data, scans 32-bit words for a marker, then
     * reads a size word, a second word and that many bytes.
     */
    public VideoData[] readVideoData() throws TrackerException {
        VideoData videoData = null;
        if (!videoInProgress)
            return null;
        try {
            int available = 0;
            int bytesRead = 0;
            int dataType = -1;
            // The socket stream is wrapped once and reused on later calls.
            if (videoRawInput == null && videoInputStream == null) {
                videoRawInput = videoSocket.getInputStream();
                videoInputStream = new DataInputStream(videoRawInput);
            }
            int maxlen = 1200;
            {
                Runtime rs = Runtime.getRuntime();
                long maxmemory = rs.maxMemory();
                long totalmemory = rs.totalMemory();
                long freememory = rs.freeMemory();
            }
            int NoDataAvailCount = 0;
            // Polls available() every 100 ms and gives up after 100 empty polls, about 10 s, with
            // NoDataAvailableException.
            for (; ; ) {
                available = videoInputStream.available();
                if (available <= 0) {
                    NoDataAvailCount++;
                    try {
                        Thread.currentThread().sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (NoDataAvailCount >= 100) {
                        break;
                    }
                } else
                    break;

            }

            if (available <= 0) {
                throw new NoDataAvailableException();
            }

            for (; ; ) {
                String magicData = null;
                // toHexString gives lowercase digits without leading zeros, so equalsIgnoreCase is
                // needed for the marker ending in A. The first marker means video, the other two
                // target data; other words are skipped.
                magicData = Long.toHexString(new Long(videoInputStream.readInt() & 0xFFFFFFFFL)); /* '1234 5679' for target data */
                if (magicData.equalsIgnoreCase("12345678")) {
                    dataType = VideoData.VIDEO_TYPE;
                    break;
                } else if (magicData.equalsIgnoreCase("12345679") ||
                           magicData.equalsIgnoreCase("1234567A")) {
                    dataType = VideoData.TARGET_TYPE;
                    break;
                }
            }
            Long lng_chunk_size = new Long(videoInputStream.readInt() & 0xFFFFFFFFL);
            Long lng_unusedData = new Long(videoInputStream.readInt() & 0xFFFFFFFFL);
            {
                Runtime rt = Runtime.getRuntime();
                long availableMemory = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                long chunkSize = lng_chunk_size.longValue();
                // A chunk larger than an int or than the free heap is refused before allocating.
                if (chunkSize > Integer.MAX_VALUE || chunkSize > availableMemory) {
                    throw new TrackerException("Invalid video chunk size");
                }
            }
            String str_buffer = "";
            ByteBuffer bb = ByteBuffer.allocate((int) lng_chunk_size.longValue());
            int maxBytesToRead = ((int) lng_chunk_size.longValue()) - bytesRead;
            byte[] read_buffer = bb.array();
            // Reads in pieces of at most 1200 bytes until the chunk is complete; a 3000-byte chunk
            // takes 1200, 1200 and 600. End of stream raises EOFException.
            while (bytesRead < lng_chunk_size) {
                int count;
                if (maxBytesToRead > maxlen) {
                    count = videoInputStream.read(read_buffer, bytesRead, maxlen);
                } else {
                    count = videoInputStream.read(read_buffer, bytesRead, maxBytesToRead);
                }
                if (count < 0) {
                    throw new java.io.EOFException();
                }
                bytesRead += count;
                maxBytesToRead = ((int) lng_chunk_size.longValue()) - bytesRead;
            }
            // ISO-8859-1 maps each byte to one char, so the char array has the same length as the
            // chunk.
            Charset charset = Charset.forName("ISO-8859-1");
            CharBuffer cb = charset.decode(bb);

            // Get the string from the char buffer
            if (VideoData.TARGET_TYPE == dataType) {
                str_buffer = new String(cb.array());
            }

            videoData = new VideoData(0.0, read_buffer, cb.array(), dataType, lng_chunk_size, lng_unusedData);

            // Clear the byte buffer
            bb.clear();


            if (bytesRead - (int) lng_chunk_size.longValue() != 0)
                ;


        } catch (java.io.IOException e) {
            throw new TrackerException("Video IO Exception");
        } catch (java.lang.NullPointerException e) {
            if (videoInProgress) {
                throw new TrackerException("Video Socket Null Exception");
            } else {
                PrintException.print(e);
                throw new TrackerException("Video already stopped. No Video to show.");
            }
        }

        VideoData[] videoDataArray = new VideoData[1];
        videoDataArray[0] = videoData;
        return videoDataArray;
    }

    /**
     * This method  retrieves jar files from the jarcache map
     *
     * @param name name of the jar file being retrieved
     * @return get the jar file found by 'name'
     */

    JarFile getJarFile(String name) {
        // Matches by case-insensitive suffix of the cache key and returns the first match in
        // key-set order, or null.
        if (jarCache == null || jarCache.isEmpty())
            return null;

        Object[] jarCacheArray = jarCache.keySet().toArray();
        for (int index = 0; index < jarCacheArray.length; index++) {
            if (((String) jarCacheArray[index]).toLowerCase(Locale.ENGLISH).endsWith(
                    name.toLowerCase(Locale.ENGLISH))) {
                return (JarFile) jarCache.get(jarCacheArray[index]);
            }
        }
        return null;
    }

    /**
     * command to turn on/off gesture UI
     *
     * @param turnGestureRecognitionOn boolean to turn recognition on or off
     */
    public void changeGestureState(boolean turnGestureRecognitionOn) throws
            TrackerException {
        // The 6000 ms timeout is raised to 15000 ms by trackerCommand.
        trackerCommand("gesture_ctrl " + (turnGestureRecognitionOn ? "on" : "off"),
                       3000 * 2);
    }

    /**
     * command to tell whether gesture recognition is on or not.
     *
     * @return gesture recognition mode.
     * @throws TrackerException TrackerException
     */
    public boolean gestureRecognitionOn() throws TrackerException {
        DataTag[] dataItems = {
                new DataTagUnsigned32(
                        "target_camera.gesture_mode")
        };
        Object[] results = readOneTimeData(dataItems);
        // Gesture mode 1 means on, matching GestureRecognitionMode.ON.
        int gestureModeOn = 1;
        if (((Long) results[0]).intValue() == gestureModeOn)
            return true;
        else
            return false;
    }

    /**
     * Does the tracker support Wireless Communication?
     *
     * @throws TrackerException   TrackerException
     * @return boolean
     */

    public boolean wirelessCapable() throws TrackerException {
        DataTag[] dataItems = {new DataTagUnsigned32( "system.serial_type.value")};
        Object[] results = readOneTimeData(dataItems);
        int serialTypeValue = ((Long) results[0]).intValue();
        // Capabilities are bits of the serial type: 0x01 wireless, 0x04 video, 0x08 gestures, as
        // in TrackerCapabilities.
        if ((serialTypeValue & 1) == 0)
            return false;
        return true;
    }

    /**
     * Does the tracker support Video?
     *
     * @throws TrackerException   TrackerException
     * @return boolean
     */

    public boolean videoCapable() throws TrackerException {
        DataTag[] dataItems = {new DataTagUnsigned32( "system.serial_type.value")};
        Object[] results = readOneTimeData(dataItems);
        int serialTypeValue = ((Long) results[0]).intValue();
        if ((serialTypeValue & 4) == 0)
            return false;
        return true;
    }

    /**
     * Does the tracker support gestures?
     *
     * @throws TrackerException   TrackerException
     * @return boolean
     */

    public boolean gesturesCapable() throws TrackerException {
        DataTag[] dataItems = {new DataTagUnsigned32( "system.serial_type.value")};
        Object[] results = readOneTimeData(dataItems);
        int serialTypeValue = ((Long) results[0]).intValue();
        if ((serialTypeValue & 8) == 0)
            return false;
        return true;
    }

    /**
     * For an smx tracker supporting Gestures, searches for SMR using Camera
     * data.
     *
     * @throws TrackerException   TrackerException
     */
    public void searchUsingCamera() throws TrackerException {
        // Waits up to three reads, one second apart, for the camera to report a registered target
        // with non-zero, non-NaN pixel coordinates. It then asks the tracker to go to those pixels
        // and checks for a target for about ten more seconds.
        if (videoCapable() == false) {
            throw new TrackerException(
                    "Video disabled. Camera search not supported");
        }
        DataTag[] dataItems = {
                new DataTagDouble("target_camera.diag.center_smr.x.value"),
                new DataTagDouble("target_camera.diag.center_smr.y.value"),
                new DataTagUnsigned32("target_camera.diag.tgt_count.registered")
        };

        Object[] results;
        double cameraX = 0, cameraY = 0;
        int count = 0;
        for (count = 0; count < 3; ++count) {
            results = readOneTimeData(dataItems);
            cameraX = ((Double) results[0]).doubleValue();
            cameraY = ((Double) results[1]).doubleValue();
            long numOfTargetsRegistered = ((Long) results[2]).longValue();
            if (Double.isNaN(cameraX) || Double.isNaN(cameraY) ||
                cameraX == 0 || cameraY == 0 || numOfTargetsRegistered < 1) {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }
        if (count == 3) {
            throw new TrackerException("No target in field of view");
        }
        int maxTime = 10 * 1000;
        log("finding targets @(" + cameraX + ", " + cameraY + ")");
        trackerCommand("force_gesture  " + cameraX + " " + cameraY, maxTime);
        int workTime = 2 * 1000;
        try {
            Thread.sleep(workTime);
        } catch (InterruptedException e) {
        }
        // Ten checks spaced a tenth of the 10 s budget apart, followed by one final check.
        final int NUM_RETRY = 10;
        for (int j = 0; j < NUM_RETRY; ++j) {
            if (targetPresent() == true)
                return;
            try {
                Thread.sleep(maxTime / NUM_RETRY);
            } catch (InterruptedException e) {
            }
        }
        if (targetPresent() == false) {
            throw new TrackerException("Cameras failed to find target");
        }
    }



    /*
     * Has a tracker been initialized (i.e. had separation flick) in an appropriate manner
     * where all the spheres have been compensated.  If no motor current (general initialization has not occured)
     * then this has not occured.
     */

    private boolean customInitialized() throws TrackerException {
        // Stricter than initialized(): the motors must be exactly on (1), and the PSD and encoder
        // status bits must be clear.
        DataTag[] dataItems = new DataTag[4];
        dataItems[0] = new DataTagUnsigned32("servo.motor_state.current");
        dataItems[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        dataItems[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        dataItems[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        Object[] results = readOneTimeData(dataItems);

        // -- Check the motors to see if they are active (general initialization has occured)

        int MOT_ON = 1;
        int iMcurrent = (int) ((Long) results[0]).longValue();
        if (iMcurrent != MOT_ON) {
            return false;
        }

        int PSD_ERROR = 0x20;

        if ((PSD_ERROR & ((Integer) results[1]).intValue()) != 0)
            return false;

        int ENC_ERROR = 1;
        int ENC_ON = 0x20;

        if (((ENC_ERROR & ((Integer) results[2]).intValue()) != 0) ||
            ((ENC_ERROR & ((Integer) results[3]).intValue()) != 0) ||
            ((ENC_ON & ((Integer) results[2]).intValue()) != 0) ||
            ((ENC_ON & ((Integer) results[3]).intValue()) != 0)) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Reads the four spec values once; every status must be 0 before they count as set, otherwise
     * each call reads again and throws.
     */
    private void readTrackerPerformanceParameters() throws TrackerException {
        if (0.0 == admMPEOffset && 0.0 == admMPEScale) {
            Object[] results = readOneTimeData(new DataTag[]{
                    new DataTagDouble("system.spec.adm.offset.value"),
                    new DataTagUnsigned16("system.spec.adm.offset.status"),
                    new DataTagDouble("system.spec.adm.scale.value"),
                    new DataTagUnsigned16("system.spec.adm.scale.status"),
                    new DataTagDouble("system.spec.transverse.offset.value"),
                    new DataTagUnsigned16("system.spec.transverse.offset.status"),
                    new DataTagDouble("system.spec.transverse.scale.value"),
                    new DataTagUnsigned16("system.spec.transverse.scale.status")});
            if(null != results) {
                int index = 0;
                admMPEOffset = ((Double)results[index++]).doubleValue();
                int admMPEOffset_status = ((Integer)results[index++]).intValue();
                admMPEScale = ((Double)results[index++]).doubleValue();
                int admMPEScale_status = ((Integer)results[index++]).intValue();
                transverseMPEOffset = ((Double)results[index++]).doubleValue();
                int transverseMPEOffset_status = ((Integer)results[index++]).intValue();
                transverseMPEScale = ((Double)results[index++]).doubleValue();
                int transverseMPEScale_status = ((Integer)results[index++]).intValue();

                int OKStatus = 0;  // data is OK to use.
                if(OKStatus == admMPEOffset_status && OKStatus == admMPEScale_status &&
                   OKStatus == transverseMPEOffset_status &&
                   OKStatus == transverseMPEScale_status) {
                    performanceParametersSetForTracker = true;
                }
            }
        }
        if(false == performanceParametersSetForTracker) {
            throw new InternalTrackerException();
        }
    }

    /**
     * Linear model: offset 0.01, scale 0.001 and distance 5 give 0.015.
     */
    private double calculateADMMPE(double adm) throws TrackerException {
        readTrackerPerformanceParameters();
        return(admMPEOffset + adm * admMPEScale);
    }

    private double calculateTransverseMPE(double distance) throws TrackerException {
        readTrackerPerformanceParameters();
        // Doubled linear model: offset 0.005, scale 0.0005 and distance 10 give 2*(0.005+0.005) = 0.02.
        return(2.0 * (transverseMPEOffset + distance * transverseMPEScale));
    }

    /**
     * Loads the main class of the app record and returns it; any loading failure becomes
     * InternalTrackerException.
     */
    private Class getCompITSuperClass() throws TrackerException {
String appName = "CompIT";
        AppRec app = findAppInfo(appName);
        try {
      jarClassLoader.setAppName(appName);
        Class c = jarClassLoader.loadClass(app.fullQualifiedName);
        Class superClass = c.getSuperclass();
        return c;
      } catch (Exception ex) { throw new InternalTrackerException(); }
    }

    /**
     * getMethod also finds inherited public methods; any failure, including loading, gives false.
     */
    public boolean isQuickCompensationNoUICapable() throws TrackerException {
        try {
            Class CompITSuperClass = getCompITSuperClass();
            CompITSuperClass.getMethod("isQuickCompNoUICapable",null);
            return true;
        }
        catch( Exception e ) {
            return false;
        }
    }

    public boolean isAACNoUICapable() throws TrackerException {
        try {
            Class CompITSuperClass = getCompITSuperClass();
            CompITSuperClass.getMethod("isAACNoUICapable",null);
            return true;
        }
        catch( Exception e ) {
            return false;
        }
    }

  /**
   * Waits up to about 20 s while the thermal time is still 0 and warm-up is in state 1, then reads
   * the compensation time from time.dat and returns the time elapsed since then.
   */
  private long stabilityTime() throws TrackerException {
    readyForCommand();

    // Wait while no thermal time has elapsed yet and smart warmup is still in state 1.
    DataTag[] systemDND = new DataTag[]{
        new DataTagUnsigned32("system.thermal_init.time.value"),
        new DataTagUnsigned32("system.smart_warmup.state")};
    int TIMEOUT = 20;
    int count = 0;
    for(; count < TIMEOUT; ++count)  {
      Object[] sdndDataResults = readOneTimeData(systemDND);
      long thermalTimeLapseRemaining = ((Long)sdndDataResults[0]).longValue();
      long smartWarmupState = ((Long)sdndDataResults[1]).longValue();
      if(thermalTimeLapseRemaining != 0 ||  smartWarmupState != 1) {
        break;
      }
      try {
        Thread.currentThread().sleep( 1000 );
      } catch( java.lang.InterruptedException ie ) {}
    }
    long timeAtCompensation = -1L;
    TrackerException savedException = null;
        String fileName = "\\diagnose\\time.dat";
        try {
            int responseClass = ftpClient.receiveStart(fileName);
            if (150 != responseClass) {
                throw exceptionFromResponse(ftpClient, responseClass);
            } else {
                for (;;) {
                    try {
                        String lineFromTracker = ftpClient.receiveLine();
                        if (null == lineFromTracker) {
                            break;
                        } else {
                            // read value of time deferenced from rbtimer
                            try {
                                if (null != lineFromTracker) {
                                    StringTokenizer lineParser =
                                            new StringTokenizer(lineFromTracker, "=");
                                    String parameterName = lineParser.nextToken();
                                    String dataValue = lineParser.nextToken().trim();

                                    timeAtCompensation = Long.parseLong(dataValue);
                                }
                            }
                            // The file should never have bad data, but we can be paranoid.
                            catch (NumberFormatException e) {
                            }
                        }
                    } catch (FtpNoResponseException e) {
                        break;
                    }
                }
            }
        } catch (FtpException e) {
            savedException = convertFtpExc(e);
        } finally {
            try {
                int responseClass = ftpClient.receiveEnd();
                if (226 != responseClass) {
                    savedException = exceptionFromResponse(ftpClient,
                                                     responseClass);
                }
            } catch (FtpException e) {
                if (null == savedException) {
                    savedException = convertFtpExc(e);
                }
            }
        }
    if (null != savedException) {
        throw savedException;
    }

        DataTag[] dataItemsObject = {new DataTagUnsigned32(
        "system.thermal_init.time.value")};
        Object[] resultsObject = readOneTimeData(dataItemsObject);
        long thermalTimeLapse = ((Long) resultsObject[0]).longValue();

    // The difference is scaled by 1.024 and rounded, so 1000 becomes 1024; a zero or negative
    // difference becomes 0.
    long trackerStaleness = thermalTimeLapse - timeAtCompensation;

        if(trackerStaleness > 0) {
            trackerStaleness = (long)Math.round(trackerStaleness * 1.024);
        } else {
            trackerStaleness = 0;
        }
        return trackerStaleness;
    }

    /**
     * Chooses the home command from the firmware version: 1.0.x.x and 1.1.0 to 1.1.6 use the plain
     * command plus an optional location check, while later versions use "home [b]
     * [target_required]", where a missing target returns false.
     */
    public boolean home(boolean regardless, boolean doTargetCheck) throws
            TrackerException {
        DataTag[] dataItemsObject = new DataTag[1];
        dataItemsObject[0] = new DataTagUnsigned32(
                "system.version.mcu_firmware.num.value");
        Object[] resultsObject = readOneTimeData(dataItemsObject);
        MCUVersionNumber = ((Long) resultsObject[0]).longValue();
        // For example version 0x01010600 splits into {1, 1, 6, 0}, which selects the older path.
        int[] MCUversions = convertToVersionNumber(MCUVersionNumber);
        int tmpMCUVerString = 0;
        if (MCUversions[0] == 1) {
            if (MCUversions[1] < 1)
                tmpMCUVerString += 1;
            else if (MCUversions[1] == 1 && MCUversions[2] <= 6)
                tmpMCUVerString += 1;
        }
        if (tmpMCUVerString != 0) {
            home(regardless);
            if (doTargetCheck) {
                return targetLocationValid();
            }
            return true;
        } else {

            try {
                String cmdString = "home" + (regardless ? " b" : "") +
                        (doTargetCheck ? " target_required" : "");
                trackerCommand(cmdString, 30000 * 4);
                return true;
            } catch (NoTargetException e) {
                return false;
            }
        }
    }

    /**
     * Returns 0 when ready; otherwise buckets the remaining time: over 2700 s gives 1, 1201..2700
     * gives 2, 301..1200 gives 3, 1..300 gives 4, and 0 gives 0.
     */
    public int smartWarmupWaitState() throws TrackerException {
        if (!readyToInitialize(false)) {
            long scheduledwaittime = stabilityTime();
            if ((scheduledwaittime > EXTENDED_THERMAL_TIME))
                return 1;
            else if ((scheduledwaittime > LONG_THERMAL_TIME) &&
                     (scheduledwaittime <= EXTENDED_THERMAL_TIME))
                return 2;
            else if ((scheduledwaittime > QUICK_THERMAL_TIME) &&
                     (scheduledwaittime <= LONG_THERMAL_TIME))
                return 3;
            else if ((scheduledwaittime > DONE_THERMAL_TIME) &&
                     (scheduledwaittime <= QUICK_THERMAL_TIME))
                return 4;
        }
        return 0;
    }

    public int applicationPercentComplete(String appName) throws
            TrackerException {
        AppRec app = findAppInfo(appName);

        // Only running apps report progress; a stopped app throws instead of returning its saved
        // value.
        if (app == null || app.app == null) {
            throw new TrackerException("Application \"" + appName +
                                       "\" is not running.");
        }

        if (printed_once == false) {
            printed_once = true;
            for (int i = 0; i < maintainApp.size(); i++) {
                AppRec m = (AppRec) maintainApp.get(i);
            }
        }

        return app.app.applicationPercentComplete();
    }

    /**
     * After the reset command, readiness is polled once per second up to 21 times; if the last
     * read is still 0 the reset counts as failed.
     */
    public void resetCameras() throws TrackerException {
        if (videoCapable() == false) {
            throw new TrackerException(
                    "Video disabled. Reset cameras is not supported");
        }

        executeTrackerCommand("set_camera_mode reset", 1000 * 6 * 3);
        /* Must wait for ready */
        int max = 21;
        Object[] systemReadyObj = new Object[1];
        for (int dd = 0; dd < max; dd++) {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            }
            DataTag[] dataItems = {new DataTagUnsigned32( "target_camera.diag.system_ready")};
            systemReadyObj = readOneTimeData(dataItems);
            if (((Long) systemReadyObj[0]).longValue() == 1) {
                // done
                break;
            }
        }
        if (((Long) systemReadyObj[0]).longValue() == 0) {
            throw new TrackerException("Failed to reset cameras");
        }
    }

    /**
     * With a known distance the start and end form is used, sending "fr radius adm". Search
     * failures are swallowed so the caller decides by reading the target state afterwards.
     */
    private void runSpiralSearch(double radius, double adm, int timeout) throws TrackerException {
        try {
            if (adm > 0.0) {
                log("\t SPIRAL with ADM");
                search(radius, adm, timeout);
            } else {
                log("\t SPIRAL");
                search(radius, timeout);
            }
        } catch (TrackerException e) {}
    }

    /**
     * Returns the first sample of one read, or null when the read fails.
     */
    MeasureData extractFactoryBkndDataFromTracker(int numSamples) {
        MeasureData[] measureData = null;
        try {
            measureData = readFactoryBkndMeasureData(numSamples);
        } catch (TrackerException ex) {
            ex.printStackTrace();
            return null;
        }
        if (measureData == null) {
            return null;
        }
        return measureData[0];
    }

    /**
     * Uses the tag layout of comboSearchInternal. Returns -1 when PSD intensity is at most 0.1 %
     * and no distance is known, 0 when the spiral ends with target state 2, and 1 otherwise. For
     * example intensity 0.0005 is 0.05 %, so with an ADM status that has bit 1 set and no caller
     * distance it returns -1.
     */
    int checkAndRunSpiralSearch(Object[] stat_read, DataTag[] theDatas, int searchType, double adm) throws TrackerException {
        if (stat_read == null) {
            stat_read = readOneTimeData(theDatas);
        }
        logComboSearch("carss");
        logComboSearch(stat_read);
        double psd = ((Double) stat_read[5]).doubleValue() * 100;
        double camx = ((Double) stat_read[0]).doubleValue();
        double camy = ((Double) stat_read[1]).doubleValue();
        double tgtx = ((Double) stat_read[9]).doubleValue();
        double tgty = ((Double) stat_read[10]).doubleValue();
        double orig_adm = ((Double) stat_read[3]).doubleValue();
        int orig_adm_state = ((Integer) stat_read[4]).intValue();
        // ADM data is valid when status bit 1 is clear; a caller-supplied positive distance stands
        // in for an invalid reading.
        boolean valid_adm = ((orig_adm_state & 1) != 1);
        if (!valid_adm && adm > 0.0) {
            orig_adm = adm;
            valid_adm = true;
        }
        log("adm = (" + orig_adm + ", " + orig_adm_state + "), psd% = " + psd + ", while camera coords are (" + camx + ", " + camy + ") - @ (" + tgtx + ", " + tgty + ")");
        if (!(psd > 0.1) && !valid_adm) {
            return -1;
        }
        log("INITIATE SPIRAL SEARCH");
        if (valid_adm) {
            runSpiralSearch(COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE, orig_adm, searchType);
        } else {
            runSpiralSearch(COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN, -1.0, searchType);
        }
        stat_read = readOneTimeData(theDatas);
        psd = ((Double) stat_read[5]).doubleValue() * 100;
        int target_state = ((Long) stat_read[8]).intValue();
        tgtx = ((Double) stat_read[9]).doubleValue();
        tgty = ((Double) stat_read[10]).doubleValue();
        log("\t AFTER SPIRAL, psd% = " + psd + ", and target state = " + target_state + " @ (" + tgtx + ", " + tgty + ")");
        logComboSearch("as-");
        logComboSearch(stat_read);
        if (2 == target_state) {
            log("\t\t SPIRAL Search FOUND IT!!!");
            return 0;
        }
        return 1;
    }

    /**
     * Appends to the log file and shows its path in a dialog once per JVM; failures are shown in a
     * dialog instead of thrown.
     */
    private void createComboDebugWriter()
    {
        try
        {
            String file = ("ComboSearch" +"Log.txt");
            file = getLogFileEnvPath(file);
            if (!showed_once)
            {
                JOptionPane.showMessageDialog(null, file, "Debug File Location",JOptionPane.ERROR_MESSAGE);
                showed_once = true;
            }
            combo_search_log_writer = new PrintWriter(new FileWriter(file, true), false);
            log(combo_search_log_writer, "");
            log(combo_search_log_writer, "Combo Search debug info:");
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, e, "Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    private void closeComboDebugWriter()
    {
        if (combo_search_log_writer != null)
        {
            combo_search_log_writer.flush();
            combo_search_log_writer.close();
            combo_search_log_writer = null;
        }
    }

    private void logComboSearch(String msg)
    {
        log(combo_search_log_writer, msg);
    }
    /**
     * Expects the 17-slot layout of comboSearchInternal and logs slots 0..15 as one
     * comma-separated line with a trailing comma.
     */
    private void logComboSearch(Object[] data)
    {
        StringBuffer strBuf = new StringBuffer(256);
        strBuf.append((((Double)data[0]).doubleValue())); // Double SMR center x
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[1]).doubleValue())); // Double SMR center y
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[2]).intValue())); // Long # reg. targets seen by camera
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[3]).doubleValue())); // Double ADM reading
        strBuf.append((',')); // comma
        strBuf.append((((Integer)data[4]).intValue())); // Integer ADM status
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[5]).doubleValue())); // Double PSD intensity
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[6]).doubleValue())); // Double tracking center x, y in pixels
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[7]).doubleValue()));
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[8]).intValue())); // targetState 
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[9]).doubleValue())); // az
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[10]).doubleValue())); // ze
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[11]).intValue())); // cameraState
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[12]).intValue())); // left pixel_avg 
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[13]).intValue())); // right pixel_avg 
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[14]).intValue())); // left target count
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[15]).intValue())); // right target count
        strBuf.append((',')); // comma
        log(combo_search_log_writer, strBuf.toString());
    }

    /**
     * Waits up to 10 s for the camera hunt. Once camera state 4 or higher is seen, it waits for
     * the state to drop below 4; if that state never appears within 2 s it gives up. Returns the
     * last target state read.
     */
    private int waitTillCamerasAreDoneSearching() throws TrackerException
    {
        DataTag dataTags[] = new DataTag[]{new DataTagUnsigned32("target_camera.diag.camera_state"),
                                           new DataTagUnsigned32("target.state")};
        boolean started = false;
        long start = System.currentTimeMillis();
        long t = System.currentTimeMillis() - start;
        int target_state = -1;
        while (t < 10000)
        {
            t = System.currentTimeMillis() - start;
            Object[] data = readOneTimeData(dataTags);
            target_state = ((Long) data[1]).intValue();
            int camera_state = ((Long) data[0]).intValue();
            log("CAM state: " + camera_state);
            if (started || camera_state >= 4)
            {
                started = true;
                if (camera_state < 4) break;
            }
            else
            {                
                try { Thread.sleep(100); } catch (InterruptedException ie) { }
                if (t < 2000) continue; // at least 2 secs
                log("Camera Search state didn't change till min time out");
                break;
            }
        }
        log("\n\t\t\t\t\ttotal time waiting for camera hunt: " +
            t + ", and the target state value = " + target_state);
        return target_state;
    }

    /**
     * Drives the tracker to the given camera pixel and returns the target state after the hunt.
     */
    private int searchUsingCamera2(double x, double y) throws TrackerException
    {
        log("\n\n\t\tForce Gesture to (" + x + ", " + y + ")\n\n");
        int target_state = -1;
        trackerCommand("force_gesture  " +  x + " " + y, 10000);
        target_state = waitTillCamerasAreDoneSearching();
        return target_state;
    }

    /**
     * Pixel offset from the camera centre times the scale, divided by sin(ze) to widen azimuth
     * steps away from ze = π/2. An offset of 100 px at scale 0.0001 adds 0.01 at ze = π/2 and 0.02
     * at ze = π/6.
     */
    private double convertXPixelToAzAngle(double x, double az, double ze,
        double cx, double scale_factor) throws TrackerException
    {
        double az_angle = 0.0;
        az_angle = az + ((cx - x) * scale_factor) / (Math.sin(ze));
        return az_angle;
    }
    private double convertYPixelToZeAngle(double y, double ze,
        double cy, double scale_factor) throws TrackerException
    {
        double ze_angle = 0.0;
        // Zenith grows as the pixel moves past the centre: y 50 px beyond cy at scale 0.0001 adds
        // 0.005.
        ze_angle = ze + ((cy - y) * -scale_factor);
        return ze_angle;
    }
    /**
     * Reads the encoder angles from slots 9 and 10; when either differs from the nominal by more
     * than its tolerance, the tracker is moved back to the nominal and false is returned.
     */
    private boolean checkIfCameraSearchFoundTargetCloseToNominal(DataTag[] tags,
        double salted_az, double salted_ze, double tolAz, double tolZe) throws TrackerException
    {
        boolean ok_status = true;
        log("Checking...with tols (" + tolAz + ", " + tolZe + ")");
        Object data[] = readOneTimeData(tags);
        double az2 = ((Double)data[9]).doubleValue(),
               ze2 = ((Double)data[10]).doubleValue();
        log("Delta from Nominal : (" + Math.abs(az2 - salted_az) + ", " +
            Math.abs(ze2 - salted_ze) + ")");
        if (Math.abs(az2 - salted_az) > tolAz ||
            Math.abs(ze2 - salted_ze) > tolZe)
        {
            log("Moving back to NOMINAL location");
            executeTrackerCommand("moveaxis " + salted_az + " " + salted_ze + " a", 15000);
            ok_status = false;
        }
        return ok_status;
    }

    public void comboSearch(double cx, double cy, boolean hunt) throws TrackerException
    {
        // Uses the given view centre with no nominal move, no caller tolerances and no spiral
        // radius.
        comboSearchInternal(cx, cy, -1.0, -1.0, -1.0, hunt);
    }

    public void comboSearch(double salted_az, double salted_ze, double salted_rad, boolean hunt) throws TrackerException
    {
        // Tolerances of -1 let the internal search compute its own.
        comboSearch(salted_az, salted_ze, salted_rad, -1, -1, hunt);
    }

    @Override
    public void comboSearch(double salted_az, double salted_ze, double salted_rad,
        double tolAz, double tolZe, boolean hunt) throws TrackerException
    {
        // The absolute move to the given position happens only when at least one coordinate is
        // positive.
        if (salted_az > 0 || salted_ze > 0 || salted_rad > 0)
        {
            move(salted_az, salted_ze, salted_rad, false);
        }
        comboSearchInternal(-1.0, -1.0, salted_rad, tolAz, tolZe, hunt);
    }

    @Override
    public void comboSearchInternal(double cx, double cy,
        double salted_spiral_rad) throws TrackerException
    {
        // Always allows the spiral stage.
        comboSearchInternal(cx, cy, salted_spiral_rad, -1.0, -1.0, true);
    }

    // this is the actual method that does a pixel-based combo search
    private void comboSearchInternal(final double cx0, final double cy0, final double salted_spiral_rad,
        final double tolAzUser, final double tolZeUser, final boolean hunt) throws TrackerException
    {
         // Encoder debug output is turned on for the search and off again in finally; failures of
         // either command are ignored.
         try { trackerCommand("debug on", 5000); } catch (TrackerException te) { }
         try
        {
            DataTag[] ta = {
                new DataTagDouble("target_camera.diag.center_smr.x.value"), // 0
                new DataTagDouble("target_camera.diag.center_smr.y.value"), // 1
                new DataTagUnsigned32("target_camera.diag.tgt_count.registered"), // 2
                new DataTagDouble("position_device.adm.reading.value"), // 3
                new DataTagUnsigned16("position_device.adm.reading.status"), // 4
                new DataTagDouble("position_device.psd.reading.intensity.value"), // 5
                new DataTagDouble("target_camera.compensation.tracking_center_x.value"), // 6            
                new DataTagDouble("target_camera.compensation.tracking_center_y.value"), // 7
                new DataTagUnsigned32("target.state"), // 8
                new DataTagDouble("position_device.azimuth_encoder.reading.value"), // 9
                new DataTagDouble("position_device.zenith_encoder.reading.value"), // 10
                new DataTagUnsigned32("target_camera.diag.camera_state"), // 11
                new DataTagUnsigned32("target_camera.diag.pixel_avg.left"), // 12
                new DataTagUnsigned32("target_camera.diag.pixel_avg.right"), // 13
                new DataTagUnsigned32("target_camera.diag.tgt_count.left"), // 14
                new DataTagUnsigned32("target_camera.diag.tgt_count.right"), // 15
                new DataTagDouble("target_camera.compensation.scale_factor.value") // 16
            };
            // 0. target_camera.diag.center_smr.x.value is SMR center x position in pixels.
            // 1. target_camera.diag.center_smr.y.value is SMR center y position.
            // 2. target_camera.diag.tgt_count.registered is the # of targets seen by camera. 
            // 3. position_device.adm.reading.value is ADM reading
            // 4. position_device.adm.reading.status is ADM status
            // 5. position_device.psd.reading.intensity.value
            // 6. target_camera.compensation.tracking_center_x.value
            // 7. target_camera.compensation.tracking_center_y.value
            // 8. target.state
            // 9. position_device.azimuth_encoder.reading.value
            // 10. position_device.zenith_encoder.reading.value
            // 11. target_camera.diag.camera_state 
            // 12. target_camera.diag.pixel_avg.left
            // 13. target_camera.diag.pixel_avg.right
            // 14. target_camera.diag.tgt_count.left
            // 15. target_camera.diag.tgt_count.right
            // 16. target_camera.compensation.scale_factor.value
            Object[] data = null;
            try
            {
                // First tries the waiting read that needs a camera target; if that throws, a
                // single plain read is used.
                data = getCameraSearchData(ta, true);
            }
            catch (TrackerException te)
            {
                data = readOneTimeData(ta);
            }

            // These two locals first hold the SMR centre in camera pixels, not angles.
            double salted_az = ((Double)data[0]).doubleValue(),
                   salted_ze = ((Double)data[1]).doubleValue();

            boolean cxy_dumped = false;
            double cx = cx0, cy = cy0;
            // Without a view centre the camera's tracking centre is used and the nominal becomes
            // the current encoder angles.
            if (cx < 0 && cy < 0) // no view center given, use the camera's tracking center
            {
                cx = ((Double)data[6]).doubleValue();
                cy = ((Double)data[7]).doubleValue();
                cxy_dumped = true;
            }
            log("View Center coords (" + cx + ", " + cy + "), " +
                "while closest target coords are (" + salted_az +
                ", " + salted_ze + ")\n");

            // convert pixel coords to az/ze coords for comparison
            double cen_az = convertXPixelToAzAngle(cx, ((Double)data[9]).doubleValue(),
                                            ((Double)data[10]).doubleValue(),
                                            ((Double)data[6]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            double cen_ze = convertYPixelToZeAngle(cy, ((Double)data[10]).doubleValue(),
                                            ((Double)data[7]).doubleValue(),
                                            ((Double)data[16]).doubleValue());

            double targ_az = convertXPixelToAzAngle(salted_az, ((Double)data[9]).doubleValue(),
                                            ((Double)data[10]).doubleValue(),
                                            ((Double)data[6]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            double targ_ze = convertYPixelToZeAngle(salted_ze, ((Double)data[10]).doubleValue(),
                                            ((Double)data[7]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            if (cxy_dumped) // there was no view center sent, so use the current encoder angles
            {
                cen_az = ((Double)data[9]).doubleValue();
                cen_ze = ((Double)data[10]).doubleValue();
            }
            double deltaAz = Math.abs(cen_az - targ_az);
            double deltaZe = Math.abs(cen_ze - targ_ze);
            // When the camera target is within 0.006 / 0.0035 rad of where the tracker points, the
            // target's own angles become the nominal.
            if (cxy_dumped &&
                deltaAz < 0.006 && deltaZe < 0.0035)
            {
                cx = salted_az;
                cy = salted_ze;
                cen_az = targ_az;
                cen_ze = targ_ze;
                log("\t Using Target Center coords instead of View center coords " +
                    "because deltas are (" + deltaAz + ", " + deltaZe + ")");
            }
            log("NOMINALS : " + cen_az + " " + cen_ze + "\t(" + targ_az + ", " +
                    targ_ze + ")\t Delta : (" + (cen_az - targ_az) + ", " +
                    (cen_ze - targ_ze) + ")");
            double delta_x = Math.abs(cx - ((Double)data[6]).doubleValue());
            double delta_y = Math.abs(cy - ((Double)data[7]).doubleValue());

            double tolAz = 0.006, tolZe = 0.0035;
            
            log("\t\t AZ DELTA Pixels = " + delta_x);
            log("\t\t ZE DELTA Pixels = " + delta_y);

            // Pixel offsets over 300 in x or 100 in y widen the tolerance by 1.2, giving 0.012 rad
            // in azimuth and 0.0084 rad in zenith.
            double wideFactor = 1.20;
            if (delta_x > 300)
            {
                tolAz = 0.01 * wideFactor; // roughly doubled
                log("\t\t Using WIDE Tolerance for AZ: 0.01");
            }
            else
            {
                log("\t\t Using TIGHT Tolerance for AZ: 0.006");
            }
            if (delta_y > 100)
            {
                tolZe = 0.007 * wideFactor;
                log("\t\t Using WIDE Tolerance for ZE: 0.007");
            }
            else
            {
                log("\t\t Using TIGHT Tolerance for ZE: 0.0035");
            }
            // Caller tolerances apply only when both are positive.
            if (tolAzUser > 0.0 && tolZeUser > 0.0) // tolerances given by the caller override the computed ones
            {
                tolAz = tolAzUser;
                tolZe = tolZeUser;
            }
            
            int target_state = 0;
            // First camera search; target state 2 means a target was found.
            target_state = searchUsingCamera2(cx, cy);
            boolean cam_targetFound = false;
            if (target_state == 2)
            {
                cam_targetFound = true;                
            }

            // ADM status is sampled once after the first search and used to decide whether a found
            // target still needs the spiral.
            int admStatus = ((Integer)readOneTimeData(ta)[4]).intValue();
            boolean nearNominal = false;
            // When a target was found, the position check can still reject it; when none was
            // found, the check records whether the tracker is still near the nominal and moves it
            // back if not.
            if (cam_targetFound)
                cam_targetFound = checkIfCameraSearchFoundTargetCloseToNominal(
                                      ta, cen_az, cen_ze, tolAz, tolZe);
            else
                nearNominal = checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze,
                    tolAz, tolZe);
            // Found and near the nominal: done, unless hunting while ADM status bit 1 is set.
            if (cam_targetFound)
            {
                log("\n\t\t FIRST New CAM Search found it");
                if (hunt && (admStatus & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                {
                    log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                }
                else
                {
                    return;
                }
            }

            boolean firstSearchWouldHaveFoundWhatnot = false;
            // Near the nominal with a marginal target (state 1), the second camera search is
            // skipped and the spiral follows.
            if (nearNominal && target_state == 1)
            {
                firstSearchWouldHaveFoundWhatnot = true;
                log("\n\t\t SKIPPING 2nd CAM search\n");
            }
            boolean reassignedNominal = false, failSafe = true;
            Object another[] = null;
            try
            {
                if (!firstSearchWouldHaveFoundWhatnot)
                {
                    try
                    {
                        log("\n\t\tZZZZZZZZZZZZZZZZZZZ....\n");
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException ie) { }
                    // A null result means the tracker is already on a target with ADM status 0.
                    another = getCameraSearchData(ta);
                    if (another == null)
                    {
                        int admStatus2 = ((Integer)readOneTimeData(ta)[4]).intValue();
                        if (hunt && (admStatus2 & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                        {
                            log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                        }
                        else
                        {
                            return;
                        }
                    }
                    salted_az = ((Double)another[0]).doubleValue();
                    salted_ze = ((Double)another[1]).doubleValue();
                    salted_az = convertXPixelToAzAngle(salted_az, ((Double)another[9]).doubleValue(),
                                            ((Double)another[10]).doubleValue(),
                                            ((Double)another[6]).doubleValue(),
                                            ((Double)another[16]).doubleValue());
                                    
                    salted_ze = convertYPixelToZeAngle(salted_ze, ((Double)another[10]).doubleValue(),
                                            ((Double)another[7]).doubleValue(),
                                            ((Double)another[16]).doubleValue());
                
                    log("NOMINALS for 2nd Search: " + salted_az + " " + salted_ze +
                        "(Diff from previous nominals : (" +(cen_az - salted_az) +
                        " , " + (cen_ze - salted_ze) + "), pixels for center coords are (" +
                        ((Double)another[0]).doubleValue() + ", " +
                        ((Double)another[1]).doubleValue() + ")");
                    // The second camera target replaces the nominal only when it lies within
                    // tolerance of the first.
                    if (Math.abs(cen_az - salted_az) <= tolAz &&
                        Math.abs(cen_ze - salted_ze) <= tolZe) // if ok to reset
                    {
                        // second target lies within tolerance of the first nominal, so use it
                        cen_az = salted_az;
                        cen_ze = salted_ze;
                        reassignedNominal = true;
                        log("\t\t RE-ASSIGNED the NOMINALS\n");
                    }

                    // Repeats the camera search on the new target pixels with tight tolerances
                    // unless the caller supplied both.
                    if (reassignedNominal)
                    {
                        // repeat the camera search on the new nominal
                        cam_targetFound = false;
                        int target_stateNew = 0;
                        target_stateNew = searchUsingCamera2(((Double)another[0]).doubleValue(), ((Double)another[1]).doubleValue());
                        if (target_stateNew == 2)
                        {
                            cam_targetFound = true;                
                        }
                        if (reassignedNominal) // make tols narrow
                        {
                            tolAz = 0.006;
                            tolZe = 0.0035;
                        }
                        if (tolAzUser > 0.0 && tolZeUser > 0.0) // tolerances given by the caller override the computed ones
                        {
                            tolAz = tolAzUser;
                            tolZe = tolZeUser;
                        }
            
                        if (cam_targetFound)
                        {
                            cam_targetFound = checkIfCameraSearchFoundTargetCloseToNominal(
                                      ta, cen_az, cen_ze, tolAz, tolZe);
                        }
                        else
                        {
                            checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze,
                                tolAz, tolZe);
                        }
                        if (cam_targetFound)
                        {
                            int admStatus2 = ((Integer)readOneTimeData(ta)[4]).intValue();
                            if (hunt && (admStatus2 & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                            {
                                log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                            }
                            else
                            {
                                return;
                            }
                        }
                    }
                }
            }
            catch (TrackerException te)
            {
                // A tracker error in the second stage disables the spiral unless the caller gave a
                // positive spiral value.
                failSafe = false;
            }
            if (hunt && (failSafe || salted_spiral_rad > 0)) // run the spiral search
            {
                // The caller's salted spiral value is passed as the known distance for the spiral.
                if (checkAndRunSpiralSearch(null, ta, COMBO_SPIRAL_SEARCH_TIME_OUT, salted_spiral_rad) == 0)
                {
                    log("\n\t\t SPIRAL Search found it");
                    // A spiral hit counts only when it lands within 0.005 rad of the nominal on
                    // both axes.
                    if (checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze, 0.005, 0.005))
                    {
                        return;
                    }
                }
            }
            // Every path that does not return above ends here.
            throw new TrackerException("Camera search failed to find target.");
        }
        finally
        {
            try { trackerCommand("debug of", 5000); } catch (TrackerException te) { }
        }
    }

    private Object[] getCameraSearchData(DataTag[] dataTags) throws TrackerException
    {
        return getCameraSearchData(dataTags, false);
    }
    /**
     * Waits 500 ms, then polls for up to 3.5 s. Outside the quick path it returns null when the
     * tracker is already on a target with ADM status 0. It returns the last read when the camera
     * registered a target or PSD intensity is at least 0.05 %, and throws otherwise.
     */
    private Object[] getCameraSearchData(DataTag[] dataTags, boolean fromQuick) throws TrackerException
    {
        long start = System.currentTimeMillis();
        
        Object[] data2 = null;
        double intensity = 0;
        boolean foundGood = false;
        try { Thread.sleep(500); } catch (InterruptedException ie) { }
        while (System.currentTimeMillis() - start <= MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE)
        {
            foundGood = false;
            data2 = readOneTimeData(dataTags);
            double x = ((Double)data2[0]).doubleValue();
            double y = ((Double)data2[1]).doubleValue();
            long registered = ((Long)data2[2]).longValue();
            intensity = ((Double)data2[5]).doubleValue() * 100.0;
            int target_state = ((Long)data2[8]).intValue();
            int msg_status = ((Integer)data2[4]).intValue();
            if (!fromQuick && target_state == 2 && msg_status == 0)
            {
                // tracker is already on a target
                return null;
            }
            if (!Double.isNaN(x) && !Double.isNaN(y) && x != 0 && y != 0 &&
                registered >= 1)
            {
                // target is seen by camera
                foundGood = true;
                break;
            }
        }                    

        if (data2 != null && (foundGood || !(intensity < 0.05)))
        {
            log("Time to get CAM data after a move = " + (System.currentTimeMillis() - start) + " millis");
            return data2;
        }
        throw new TrackerException ("No target in field of view");
    }
    
    public void comboSearch() throws TrackerException
    {
        comboSearchInternal(-1.0, -1.0, -1.0, -1.0, -1.0, true);
    }

    // looks at last AAC, to see if it passed, it gives a true AAC pass condition
    // only if it passed after the tracker was initialized
    @Override
    public boolean didAACPassSinceInitialization() throws TrackerException {
        // Compares the time of the last AngularAccuracy result with the moment of initialization
        // derived from uptime. Any missing piece gives false, and a failed uptime read throws.
        boolean accuracyPassed=false;
        ApplicationResults apr = applicationResults("AngularAccuracy");
        long aacSeconds= apr.getTime();
        Date aacDate=new Date(aacSeconds*1000);
        log("Last AAC: "+apr.getResult()+", ran @ : "+apr.getTime()+ " Date: "+aacDate.toString()+" (Details:"+apr.getDetails()+")");
        
        // now check tracker start up time and initialization time
        Object[] startUpTimeArray = getTrackerPowerupTime();
        if(startUpTimeArray!=null){
            // make sure the command returned ok
            if(!(Boolean)startUpTimeArray[0]){
                log ("Failed to get the tracker start up time. Possible communication issue.");
                throw new TrackerException("Failed to determine when tracker was turned on possibly due to communication/network issue.");
            }
            // Uptime and initialization time are seconds since power-on. With uptime 3600 and
            // initialization at 600 the tracker was initialized 3000 s ago, so an AAC run 1000 s
            // ago counts if it passed.
            long startUpTime = (Long) startUpTimeArray[1];
            long currentTime= System.currentTimeMillis();
            
            long initializeTime = -1;
            int notInitialized = 1;
            if (startUpTimeArray.length > 2) {
                initializeTime = (Long) startUpTimeArray[2];
                notInitialized = (Integer) startUpTimeArray[3];
            }
            log("Tracker Powered on since @ "+(startUpTime)+" seconds, in other words @ "
                    +new Date(currentTime-startUpTime*1000).toString());
            // A non-zero zero-correct status means not initialized, which leaves the result false.
            if(notInitialized!=0){
                log("Tracker is not initialized yet!");
            }else{
                log ("Tracker initialized @ "+initializeTime+" seconds since powered on, in other words @ "+new Date(currentTime-(startUpTime-initializeTime)*1000).toString());
                // check if aac was run since initialization
                if (aacSeconds*1000 >= currentTime - (startUpTime - initializeTime) * 1000) {
                    if (apr.getResult().trim().equalsIgnoreCase("pass")) {
                        log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
                        accuracyPassed = true;
                    }else {
                        accuracyPassed = false;
                        log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
                    }
                }else{
                    accuracyPassed = false;
                    log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
                }
            }
        }
        
        return accuracyPassed;    
    }

    /**
     * reads the tracker power up time and the zero correct time tags over a separate factory connection
     *
     * @return  {read ok, power up time, zero correct time value, zero correct time status}
     *          or null if the tags could not be read
     */
	private Object[] getTrackerPowerupTime() throws TrackerException {
		// Opens a separate FTP connection as the factory user to read the zero-correct tags and
		// the first name=value line of time.dat. Errors are only logged; the boolean in the result
		// is true only if the line was read, the transfer ended and the link was closed.
		long powerupTime = -1L;
		boolean timeRead = false;
		boolean receiveEnded = false;
		boolean disconnected = false;
		Object[] tagData = null;
		Ftp ftp = new Ftp();
		try {
			if (ftp != null) {
				ftp.connect(ipAddressToUse, "factory", "<FACTORY_PASSWORD>");
				DataTag[] tags = new DataTag[2];
				tags[0] = new DataTagUnsigned32("system.zero_correct.time.value");
				tags[1] = new DataTagUnsigned16("system.zero_correct.time.status");
				// Requires the main connection to be idle even though the reads use the second
				// connection.
				readyForCommand();
				tagData = getTagData(ftp, tags);
				try {
					int reply = ftp.receiveStart("\\diagnose\\time.dat");
					try {
						//150: the file transfer is starting
						if (reply == 150) {
							String line = ftp.receiveLine();
							if (line != null) {
								//line has the form name=value
								StringTokenizer tokenizer = new StringTokenizer(line, "=");
								tokenizer.nextToken();
								powerupTime = Long.parseLong(tokenizer.nextToken().trim());
								timeRead = true;
							}
						}
					}
					finally {
						ftp.receiveEnd();
						receiveEnded = true;
					}
				}
				finally {
					ftp.disconnect();
					disconnected = true;
				}
			}
		}
		catch (NumberFormatException ex) {
			log(ex.toString());
		}
		catch (FtpException ex) {
			log(ex.toString());
		}
		catch (TrackerException ex) {
			log(ex.toString());
		}
		catch (Exception ex) {
			log(ex.toString());
		}
		boolean valid = timeRead && receiveEnded && disconnected;
		// Returns null when the tags could not be read, so the caller cannot tell a failed read
		// from a never-initialized tracker.
		if (tagData != null) {
			return new Object[] {Boolean.valueOf(valid), Long.valueOf(powerupTime), tagData[0], tagData[1]};
		}
		return null;
	}
    
    /*------------------------------------------------------------------------------------------------------------------
	 *  ALL NONSUPPORTED METHODS OF TRACKER INTERFACE
	 * ----------------------------------------------------------------------------------------------------------------- 
	 */
    
	public boolean isNoUICompCalCapable() throws TrackerException {
		// Probes the loaded app class for the named public no-argument method; any failure gives
		// false.
		try {
		    Class cls = this.getCompITSuperClass();
		    cls.getMethod("isNoUICompCalCapable", null);
		    return true;
		}
		catch (Exception ex) {
		    return false;
		}
	}
    
	/**
	 * The battery, power, reboot, follow-me and probe members below throw
	 * UnsupportedFeatureException or report false without contacting the tracker.
	 */
	public int batteryChargeRemaining(int battery) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void factoryDisconnect(String message) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public int batteryState(int battery) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void changePowerButtonState(boolean state) throws TrackerException {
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
	public void changeFollowMeState(boolean state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}
	public double getFollowMeSearchRadius() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void changeFollowMeSearchRadius(double searchRadius) throws TrackerException {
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
	public void changeProbe(Probe probe, boolean activeState) throws TrackerException {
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
	public ProbeCompensationData calcProbeCompensationParameters(double[] xPosition, 
		double[] yPosition, double[] zPosition, double[] zAngle, double[] yAngle, 
		double[] xAngle) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public ProbeCalibrationData calibrateProbeTip(double[] xPosition, double[] yPosition, 
		double[] zPosition, double[] zAngle, double[] yAngle, double[] xAngle) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public ProbeCalibrationData calibrateISOProbeTip(double[] xPosition, double[] yPosition, 
		double[] zPosition) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData probeCompData) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void updateProbeCompensationParameters(Probe probe, double incline, double yawTilt, double rollTilt) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}
	public void changeSixDofEnableState(boolean state) throws TrackerException {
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
    
    
	/****************************************************************
	 *JarClassLoader Inner Class
	****************************************************************/

    private class JarClassLoader extends SecureClassLoader {

        /**
         * Jar names of the app passed to the last setAppName; getResource only looks in these.
         */
        private String[] jarNamesToUse =  null;
        /**
         * Dotted address of the tracker, computed once by setIpAddress and then reused.
         */
        private String ipAddress = null;


	/*
	 * Constructor
	 */


        public JarClassLoader ()
        {

        }

        /**
         * sets application to download its jar files and its resources.
         *
         * @param  appName   Name of the application to run
         */
        public void setAppName(String appName) throws ClassNotFoundException, TrackerException, FtpException
        {
			// Tries the record's configured source first and, if its jars cannot be opened, the
			// other source; the record's readFromLocal flag is not changed.
			AppRec appRec = findAppInfo(appName);
			if (appRec == null) {
			    throw new ClassNotFoundException(appName);
		    }

		    boolean found = true;
			boolean originalReadFromLocal = appRec.readFromLocal;
			try {
				downLoadJarFiles(appRec, appRec.readFromLocal);
			}
			catch (ClassNotFoundException exc1) {
				found = false;
			}

			//retry from the other location
			if (!found) {
				downLoadJarFiles(appRec, !originalReadFromLocal);
		   }//if not found
        }

        /**
         * gets URL of resource
         *
         * @param  resource  Name of the resource
         */
        public URL getResource(String resource)
        {
		    // Paths under the utility package are served only from jars whose names contain
		    // "utility", and all other paths only from jars without it; the first qualifying name
		    // is used. The URL has the form "jar:file:/<jar path>!/<resource>"; any failure
		    // returns null.
		    try {
				//if resource is a utility data file
				boolean relatedToUtility = false;

				if(resource.startsWith("smx/tracker/appskeystone/utility")) {
					relatedToUtility = true;
				}
				JarFile jar = null;

				String[] tmpjarnames = jarNamesToUse;
				int len = tmpjarnames.length;
				jar = null;

				int i=0;
				for(; i<len; i++) {

				//if the application is utility
					if(relatedToUtility) {
						if(tmpjarnames[i].indexOf("utility")  == -1) {
							continue;
						}
					}
				//otherwise dont use it for application
				//as jar name with utility
				else{
						if(tmpjarnames[i].indexOf("utility")  != -1) {
							continue;
						}
					}
					break;
				}


				jar = (JarFile)jarCache.get(tmpjarnames[i]);

			    if(jar !=  null) {
					return new URL("jar:file:/"+  jar.getName() +"!/" + resource);
			    }
			}catch(Exception excp) {
				System.err.println("ex = " + excp.getMessage() + "\ntostr = " + excp.toString());
		    }
		    return null;
        }

        /**
         * gets resource as a stream from the first cached jar that contains it
         *
         * @param  resource  Name of the resource
         */
        public java.io.InputStream getResourceAsStream(String resource)
        {
	    	// Searches every cached jar, not only the current app's, and returns the first stream
	    	// found in map order.
	    	try{
		    	java.io.InputStream ins = null;
		    	for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
					InputStream input =  ((JarFile)it.next()).getInputStream(new ZipEntry(resource));
					if( input != null){
				    	ins = input;
				    	break;
						}
				    }
				return ins;
	    	}
			catch(IOException exc){
		    	System.err.println("ex = " + exc.getMessage() + "\nnew getResource failed bcoz of Exception : " + exc.toString());
	    	}
			return null;
        }

        /**
         * finds a class
         *
         * @param  className  name of the desired class
         */
        public Class findClass(String className) throws ClassNotFoundException
        {
		    // Turns "a.b.C" into "a/b/C.class" and defines the class from the first cached jar
		    // that has it; any failure becomes ClassNotFoundException.
		    try {
				byte[] classData= null;
				//Read the edited classname
				String tmpClassName =  className.replace('.','/')+".class";
				InputStream cis = null;
				for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
					cis =  ((JarFile)it.next()).getInputStream(new ZipEntry(tmpClassName));
					if( cis != null){
				    	break;
					}
			    }
			    if(cis ==  null){
				 	throw  new ClassNotFoundException("No Class found by name : " +className);
			    }

			    //Load the class data
				classData = loadClassData(cis);

				//Defines a class from the loaded bytearray
				Class cls = defineClass(className, classData, 0, classData.length);
				if (cls ==  null){
		    		throw  new ClassNotFoundException("Error defining class : " +className);
				}
				return cls;
		    }
		    catch (Exception e) {
		    	throw  new ClassNotFoundException("Error with JAR file accessing/reading: " +className);
		    }
        }

        /**
         * loads class data
         *
         * @param  cis  InputStream pointed at the desired class
         */
       private byte[] loadClassData(InputStream cis) throws IOException
       {
           //Loads the file in the internal buffer
		   int len = cis.available();
		   // Buffer size comes from available(); the loop keeps reading until that many bytes are
		   // in.
		   byte[] tmpBuffer = new byte[len];
		   int bytesRead = 0;
		   bytesRead = cis.read(tmpBuffer,bytesRead,len);
		   while (bytesRead < len) {
			    bytesRead = bytesRead + cis.read(tmpBuffer,bytesRead,len-bytesRead);
		   }
		   cis.close();

           return tmpBuffer;
       }



        /**
         * gets ip address of tracker
         */
		private void setIpAddress() throws FtpException
		{
		   if(ipAddress != null) return;
		   byte[] address = ftpClient.getRemoteIPAddress().getAddress();	//new IP address
		   int[] ip = new int[4];
		   for (int i=0; i < 4; i++) {
				ip[i] = address[i];
				if(ip[i] < 0) {
				    ip[i] += 256;
				}
		   }
		   ipAddress = ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3];
		}

       /**
         * downloads jar files needed for application execution
         * @param  appRec  record of the application to run
         * @param  readFromLocal  true to load the jars from the local file directory, false to read them from the tracker
         */
        private void downLoadJarFiles(AppRec appRec, boolean readFromLocal) throws ClassNotFoundException,TrackerException, FtpException
        {
			// Slot 1 holds local jar names and slot 0 tracker jar names. A slot that was never
			// filled aborts with ClassNotFoundException, which lets setAppName try the other
			// source.
			String[] tmpjarnames = null;

			if(readFromLocal) {
		   		tmpjarnames = (String[])appRec.jarFileName[1];
			}
			else {
			    tmpjarnames = (String [])appRec.jarFileName[0];
			    setIpAddress();
			}

		    // If it has no entry, throw the exception.
		    if (tmpjarnames == null) {
			System.err.println("tmpjarnames == null");
				throw new ClassNotFoundException("Application cannot be found in either local jars or in Tracker firmware");
			}

			//Download new jar
			int len = tmpjarnames.length;
			JarFile jar[] = new JarFile[len];

			ArrayList trackerSideJarsHadLoaded = new ArrayList(10); //contains jar names which have been loaded now
			ArrayList trackerSideJars = new ArrayList(10); //contains jarfiles corresponding to the above jar names
			for (int i=0; i<len; i++) {
				jar[i] = (JarFile)jarCache.get(tmpjarnames[i]);
				//load only those jars into cache which are not loaded yet
				if(jar[i] == null) {
				    java.net.URL url = null;
				    try{
						if(readFromLocal) {
						    // Local names already start with the apps folder path, so they are
						    // resolved relative to the Tracker.jar directory.
						    url = new URL("jar:" + new File(fileDirectory + tmpjarnames[i]).toURI() +"!/");
						}
						else{

							String path = System.getProperty("java.io.tmpdir");

							// Tracker jars are copied to a randomly named file in the temp
							// directory and remembered so closeCachedJars can delete them.
							String tmpJarPath = path+File.separator + generateJarName();
							//copy the jar from the tracker and remember the temp file
							readFile(tmpJarPath,tmpjarnames[i]);
							url = new URL("jar", "" , -1, new File(tmpJarPath).toURI()+"!/");
							tmpDownloadedJarsPath.add(tmpJarPath);
						}
						JarURLConnection connection = null;
						connection = (JarURLConnection)url.openConnection();
						// Caching is disabled so each connection opens its own JarFile, which
						// closeCachedJars can then close.
						connection.setUseCaches(false);
						connection.connect();
						jar[i] = connection.getJarFile();
						trackerSideJarsHadLoaded.add(tmpjarnames[i]);
						trackerSideJars.add(jar[i]);
				    }
				    catch (Exception exc) {
						System.err.println("jar downloading error for jar name : " + tmpjarnames[i]
				  	+ " exception = " + exc.toString() + " msg = " + exc.getMessage());

					throw new ClassNotFoundException("Error with JAR file downloading: " + tmpjarnames[i]);
				    }
				}

			}
			// New jars enter the cache only after all of them opened, so a failure part way leaves
			// none of this batch cached.
			this.jarNamesToUse = tmpjarnames;
			for(int i =0; i < trackerSideJarsHadLoaded.size(); i++){
					String tmpName = (String)trackerSideJarsHadLoaded.get(i);
			 	 	jarCache.put(tmpName, trackerSideJars.get(i));
				}
			for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
				JarFile cached = (JarFile)it.next();
			}
        }


	/**
	 * Twenty digits each drawn from 1..9, so no digit is 0, for example "jar_cachefv" followed by
	 * 20 digits and ".tmp".
	 */
	private String generateJarName()
	{
		String jarname = "jar_cachefv";
		//create 20 digits random name
		for(int i = 0; i <20; i++) {
			jarname = jarname + (generator.nextInt(9) +1) ;
		}

		return (jarname+".tmp");
	}
    } //End of Class JarClassLoader




/**
 * Result codes matching the switch in applicationResults.
 */
public static class ApplicationResultCode {
	public static final int PASS = 0;
	public static final int FAIL = 1;
	public static final int RECOMMANDATION = 2;
}
/**
 * Exit codes; AppRec starts at NEVER_RUN and set() switches to RUNNING, and applicationResults
 * treats 0 and 1 as finished runs.
 */
public static class ApplicationExitCode {
	public static final int      CLOSED = 0;
	public static final int           CANCELLED = 1;
	public static final int           RUNNING=2;
	public static final int           NEVER_RUN = 3;
	public static final int           UNSUPPORTED = 4;
}

public static class ControlState {
	public static final int        OFF = 0;
	public static final int        ON_UNLOCKED = 1;
	public static final int        ON_LOCKED = 2;
	public static final int        MANUAL = 3;
	public static final int        ERROR = 4;
}


    /**
     * Codes read from and matched by constructTargetType and availableTargetType.
     */
    public static class TypeOfTarget {
	public static final int SMR_3_2 =  0;
	public static final int MIRROR =  1;
	public static final int SMR_1_2 =  2;
	public static final int SMR_7_8 =  3;
	public static final int SMR_USER =  4;
	public static final int SMR_3_2_WINDOWED =  5;
	public static final int SMR_7_8_WINDOWED =  6;
    }

    public static class GestureRecognitionMode {
	public static final int ON = 1;
	public static final int OFF = 0;
    }

    public static class AutoGainAdjustState {
	public static final int DISABLE = 0;
	public static final int ENABLE  = 1;
    }

    public static class EncoderImproveState {
	public static final int DISABLE = 0;
	public static final int ENABLE  = 1;
    }

    public static class FBSightMode {
	public static final int FRONTSIGHT = 0;
	public static final int BACKSIGHT = 1;
    }

    public static class ADM_ALIGNMENT {
	public static final int PEAK = 0;
	public static final int COLINEAR = 1;
    }

    public static class InputSelect {
	public static final int NO_SELECTION = 0;
	public static final int HARDWARE_INPUT = 1;
	public static final int MANUAL_INPUT = 2;
    }

    public static class AlarmOutput {
	public static final int OFF = 0;
	public static final int ON = 1;
    }

    /**
     * IN_PROGRESS (1) is the state readyToInitialize and stabilityTime wait on.
     */
    public static class SMART_WARMUP_STATE {
	public static final int DEFAULT = 0;
	public static final int IN_PROGRESS = 1;
	public static final int DONE = 2;
	public static final int TERMINATE = 3;
	public static final int ERROR = 4;
    }

    public static class ADMState {
	public static final int FINE = 0;
	public static final int COARSE = 1;
	public static final int FORCED_FINE = 2;
	public static final int FORCED_COARSE = 3;
	public static final int ERROR = 4;
    }

    public static class ADMAutoAdjustState {
	public static final int DISABLE = 0;
	public static final int ENABLE = 1;
    }
    public static class ADMVelocityCompState {
	public static final int DISABLE = 0;
	public static final int ENABLE = 1;
    }

    public static class OnTrackerTargetThermalCompState {
	public static final int OFF = 0;
	public static final int ON = 1;
    }
    public static class PayloadThermalCompState {
	public static final int OFF = 0;
	public static final int ON = 1;
    }

    /**
     * Bit values seen in the status checks: 0x01 and 0x02 in the sensor and level readers, 0x20 in
     * the initialization checks, and 0x40 tolerated in getWeatherInfo.
     */
    public static class StatusBits {
	public static final int DATA_ERROR = 0x0001;
	public static final int DATA_INACCURATE = 0x002;
	public static final int DATA_HARDWARE_ERROR = 0x004;
	public static final int DATA_HARDWARE_INACCURATE = 0x08;
	public static final int DATA_NOT_COMPENSATED = 0x0010;
	public static final int DATA_NOT_INITIALIZED = 0x0020;
	public static final int DATA_MANUAL = 0x0040;
	public static final int DATA_DISABLED = 0x0080;
	public static final int DATA_DEFAULT  = 0x0100;

	public static final int DATA_SUPPORTING_DATA_INACCURATE = 0x0200;
	public static final int DATA_SUPPORTING_DATA_ERROR = 0x0400;

    }

    public static class SmartWarmUpState {
	public static final int OFF = 0;
	public static final int ON =  1;
    }

    public static class PointBeamState {
	public static final int OFF = 0;
	public static final int ON = 2;
	public static final int ERROR = 4;
    }

    public static class AzPostThermalCompState {
    public static final int OFF = 0;
    public static final int ON =  1;
	}

	/**
	 * Tracking is on when the mode is 0, the reverse of most on/off pairs here.
	 */
	public static class TrackingMode {
			public static final int ON = 0;
			public static final int OFF = 1;
	}

	public static class TargetState {
	    public static final int NO_TARGET = 0;
	    public static final int MARGINAL_TARGET = 1;
	    public static final int TARGET_PRESENT = 2;
	}

	/**
	 * Bits of the serial type used by wirelessCapable, videoCapable and gesturesCapable.
	 */
	public static class TrackerCapabilities {
	    public static final int WIRELESS = 0x01;
	    public static final int VIDEO = 0x04;
	    public static final int GESTURES = 0x08;
	}

	public static class DistanceMeasureMode {
    public static final int USER_SPECIFIED  = 0;
    public static final int IFM_ONLY        = 1;
    public static final int IFM_SET_BY_ADM  = 2;
    public static final int ADM_ONLY        = 3;
	}

	public static class TRACKER_TYPE {
	public static final int VANTAGE = 2;
	}

	public static class MotorState {
	    public static final int OFF = 0;
	    public static final int ON = 1;
	    public static final int FULL_MANUAL_CONTROL = 2;
	    public static final int TORQUE_MANUAL_CONTROL = 3;
	    public static final int FAILED = 4;
	    public static final int NEVER_INITIALIZED = 5;	// Motors Not Initialized
        public static final int FULL_MANUAL_FAILED = 6; //Motors Failed after Manual Control
	    public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
		public static final int INITIALIZING = 8; // motor initialization state

	}

	public static class TrackerOrientation {
	    public static final int Z_UP = 0;
	    public static final int Z_DOWN = 1;
	    public static final int Y_UP = 2;
	    public static final int Y_DOWN = 3;
	    public static final int X_DOWN = 4;
	    public static final int X_UP = 5;
	}

	public static class InternalTemperatureStability {
	    public static final int NOT_STABLE = 0;
	    public static final int STABLE = 1;
	    public static final int CANNOT_DETERMINE_STABILITY = 2;
	}

	public static class TempSensorType {
	    public static final int NONE = 0;
	    public static final int AIR = 1;
	    public static final int MATERIAL = 2;
	}

	/**
	 * Codes written by fillAlarmData and decoded by getAlarmType.
	 */
	public static class AlarmSelect
	{
	    public static final int NONE = 0;
	    public static final int DEVIATION = 1;
	    public static final int HIGH = 2;
	    public static final int LOW = 3;
	}


	/**
	 * One application record: jarFileName has slot 0 for tracker jars and slot 1 for local jars;
	 * app is non-null only while running; the exit data keeps the outcome of the last run.
	 */
	private class AppRec {
	    public String appName;
	    public Object[] jarFileName;
	    public TrackerApp app;
	    public boolean readFromLocal = false;
		public int appExitCode = ApplicationExitCode.NEVER_RUN;
	    public ApplicationResults appResults;
	    public int appPercentComplete = 0;
	    public String fullQualifiedName;

	    /**
	     * @param appName
	     * @param fullQualifiedName
	     * @param jarFileName
	     * @param locally
	     */
	    public AppRec(String appName, String fullQualifiedName, Object[] jarFileName, boolean locally) {
		this.appName = appName;
		this.fullQualifiedName = fullQualifiedName;
		this.jarFileName = jarFileName;
		readFromLocal = locally;
		app = null;
		appExitCode = ApplicationExitCode.NEVER_RUN;
		appPercentComplete = -1;
		// Default results text before any run; applicationResults parses this text for the details
		// field.
		appResults = new ApplicationResults("Unknown result", ApplicationResultCode.PASS);
	    }

	    /**
	     * Marks the record as running with progress 1 until the app itself is asked.
	     */
	    public void set(TrackerApp appInstance) {
		app = appInstance;
		appExitCode = ApplicationExitCode.RUNNING;
		appPercentComplete = 1;
	    }

	    /**
	     * Captures the app's final exit code, results and progress before dropping it; a
	     * TrackerException while asking leaves the previous values.
	     */
	    public void clear() {
            try {
            if (app != null) {
                appExitCode = app.applicationExitCode();
                appResults = app.applicationResults();
                appPercentComplete = app.applicationPercentComplete();
            }
            }
            catch (TrackerException e) {
            }
	    	  app = null;		// clear app ref so that it can be gc'd.
	    }

	    public boolean isSet() {
				// A record counts as running exactly while it holds an app instance.
				if (app != null) return true;
		return false;
	    }

	    /**
	     * sets the application name
	     */
	    void setAppName(String inAppName ) {
	    	this.appName = inAppName;
	    }

	}
}
