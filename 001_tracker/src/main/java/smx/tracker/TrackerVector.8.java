package smx.tracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

public class TrackerVector implements TrackerInterface {

    private Ftp ftpClient = null;

    private LinkedList maintainApp = null;

    private long MCUVersionNumber = 0;

    private JarClassLoader jarClassLoader = null;

    private Map jarCache = Collections.synchronizedMap(new HashMap(500));

    private static int EXTENDED_THERMAL_TIME, LONG_THERMAL_TIME,
            QUICK_THERMAL_TIME, DONE_THERMAL_TIME;

    // For Video
    boolean generalVideoFlag = false;
    boolean videoInProgress = false;
    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

    boolean printed_once = false;

    /**
     * The fields are nulled only after every close succeeds; readVideoData relies on both stream
     * fields being null to reopen them.
     */
    private void cleanupVideoSockets() throws TrackerException {
        try {
            videoSocket.close();
            videoServerSocket.close();
            videoRawInput.close();
            videoInputStream.close();
            videoSocket = null;
            videoServerSocket = null;
            videoRawInput = null;
            videoInputStream = null;
        } catch (IOException e) {
            throw new TrackerException("Failed to close Video Sockets");
        }
    }

    /**
     * Sends the bare "video" command to stop. This does nothing when no transfer is running, and
     * it clears both flags before the sockets are closed.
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
        // Only one video transfer may be active; a leftover socket also blocks a new start.
        if (videoSocket != null || videoInProgress) {
            throw new InterfaceBusyException(
                    "Video data transmission in progress");
        }

        try {
            // Port 0 picks any free local port, and the backlog of 1 admits only the tracker's
            // single connection.
            videoServerSocket = new ServerSocket(0, 1);
            byte[] myIPAddrBytes = ftpClient.getIPAddress().getAddress();
            int myIPAddr[] = new int[4];
            for (int index = 0; index < 4; ++index) {
                // Java bytes are signed, so an octet such as 192 reads as -64 and gets 256 added
                // back before it goes into the command text.
                myIPAddr[index] = (int) myIPAddrBytes[index];
                if (myIPAddr[index] < 0) {
                    myIPAddr[index] += 256;
                }
            }
            int port = videoServerSocket.getLocalPort();
            // The port is sent as two base-256 digits after the four address octets; port 50000
            // goes out as 195,80 because 195*256 + 80 = 50000.
            int responseCode = ftpClient.command("video " + myIPAddr[0] + ","
                    + myIPAddr[1] + "," + myIPAddr[2] + "," + myIPAddr[3] + ","
                    + port / 256 + "," + port % 256, 10000);
            try {
                // accept waits at most 10 s. A timeout is an IOException and becomes "video
                // problem", which the outer catch wraps again.
                videoServerSocket.setSoTimeout(10000);
                videoSocket = videoServerSocket.accept();
                videoSocket.setReceiveBufferSize(65536);
            } catch (IOException e) {
                throw new TrackerException("video problem");
            }
            return (responseCode);
        } catch (Exception e) {
            PrintException.print(e);
            TrackerException muBadExc = new TrackerException(e.getMessage());
            throw muBadExc;
        }
    }

    /**
     * Returns null when no transfer is running; otherwise returns a one-element array holding a
     * single chunk.
     */
    public VideoData[] readVideoData() throws TrackerException {
        VideoData videoData = null;
        if (!videoInProgress)
            return null;
        try {
            int available = 0;
            int bytesRead = 0;
            int dataType = -1;
            // The streams are created on the first read after a transfer starts and are reused by
            // later calls. cleanupVideoSockets nulls them, so the next transfer opens fresh ones.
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
            // Polls up to 100 times, 100 ms apart (about 10 s), before deciding no data is coming.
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

            // Whole 4-byte words are skipped until one matches a known marker. The scan keeps
            // 4-byte alignment and blocks until a marker arrives; if the stream ends first,
            // readInt's EOFException surfaces as "Video IO Exception".
            for (; ; ) {
                String magicData = null;
                // The mask keeps the word unsigned. toHexString gives lowercase digits with no
                // leading zeros, which is why the comparisons ignore case.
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
            // After the marker, the header holds the chunk size and then one more word; that word
            // is passed into VideoData without being read.
            Long lng_chunk_size = new Long(videoInputStream.readInt() & 0xFFFFFFFFL);
            Long lng_unusedData = new Long(videoInputStream.readInt() & 0xFFFFFFFFL);
            {
                Runtime rt = Runtime.getRuntime();
                long availableMemory = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                long chunkSize = lng_chunk_size.longValue();
                // Oversized chunks are rejected before allocation, so a bad header cannot ask for
                // more than an int array index or the remaining heap.
                if (chunkSize > Integer.MAX_VALUE || chunkSize > availableMemory) {
                    throw new TrackerException("Invalid video chunk size");
                }
            }
            String str_buffer = "";
            ByteBuffer bb = ByteBuffer.allocate((int) lng_chunk_size.longValue());
            int maxBytesToRead = ((int) lng_chunk_size.longValue()) - bytesRead;
            byte[] read_buffer = bb.array();
            // A read may return fewer bytes than asked for, so this loops until the whole chunk is
            // in, taking at most maxlen (1200) bytes per call.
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
            // ISO-8859-1 maps each byte to exactly one char, so the decoded text has one char per
            // received byte.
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
        // Matches by case-insensitive suffix, so "foo.jar" finds a key "lib/Foo.JAR". When several
        // keys match, the one returned depends on HashMap order.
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
        int gestureModeOn = 1;
        // Only the value 1 counts as on; any other mode reads as off.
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
        // Bit 0 of the serial type marks wireless; videoCapable and gesturesCapable test bits 2
        // (4) and 3 (8). A value of 13 sets all three.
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
        // Up to three reads, 1 s apart. NaN or zero coordinates, or no registered target, count as
        // nothing in view.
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
        // count reaches 3 only when no read found a target.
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
        final int NUM_RETRY = 10;
        // After a 2 s settle, checks ten times at 1 s intervals, then once more before failing.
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
        // True only when motor state is 1, PSD status bit 0x20 is clear, and both encoder statuses
        // have bits 0x01 and 0x20 clear.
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

    private boolean performanceParametersSetForTracker = false;
    private double admMPEOffset = 0.0, admMPEScale = 0.0;
    private double transverseMPEOffset = 0.0, transverseMPEScale = 0.0;


    private void readTrackerPerformanceParameters() throws TrackerException {
        // Parameters are fetched only while both ADM offset and scale are 0.0. Once non-zero
        // values are stored, later calls rely only on the flag, so bad statuses keep throwing
        // without a refetch.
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
                    // All four status words must be 0 for the values to be used.
                    performanceParametersSetForTracker = true;
                }
            }
        }
        if(false == performanceParametersSetForTracker) {
            throw new InternalTrackerException();
        }
    }

    private double calculateADMMPE(double adm) throws TrackerException {
        readTrackerPerformanceParameters();
        // Linear model: offset 0.01, scale 0.001 and adm 10 give 0.02.
        return(admMPEOffset + adm * admMPEScale);
    }

    private double calculateTransverseMPE(double adm) throws TrackerException {
        double TwoSigma = 0.0;
        readTrackerPerformanceParameters();
        // Doubled linear model: offset 0.005, scale 0.0005 and adm 10 give 2*(0.005+0.005) = 0.02.
        TwoSigma = 2.0 * (transverseMPEOffset + adm * transverseMPEScale);
        return(TwoSigma);
    }

    /**
     * Returns the loaded class itself. Any failure, including a missing app record, becomes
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
     * Capability means the class has a public no-arg method of this name; any exception, including
     * a failed load, reports false.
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

  private long stabilityTime() throws TrackerException {
    readyForCommand();

    // Wait while no thermal time has elapsed yet and smart warmup is still in state 1.
    DataTag[] systemDND = new DataTag[]{
        new DataTagUnsigned32("system.thermal_init.time.value"),
        new DataTagUnsigned32("system.smart_warmup.state")};
    int TIMEOUT = 20;
    int count = 0;
    // Waits up to 20 s, once per second, while the thermal time still reads 0 and smart warmup is
    // in state 1.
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
    TrackerException muBadExc = null;
        // Each line is split at '='; the second token is trimmed and parsed, and the last line
        // that parses wins. If nothing parses, timeAtCompensation stays -1.
        String fileName = "\\diagnose\\time.dat";
        try {
            int responseClass = ftpClient.receiveStart(fileName);
            // 150 and 226 are the FTP replies for a transfer starting and completing.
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
                    } catch (FtpNoResponseException muEnd) {
                        break;
                    }
                }
            }
        } catch (FtpException e) {
            muBadExc = convertFtpExc(e);
        } finally {
            try {
                int responseClass = ftpClient.receiveEnd();
                if (226 != responseClass) {
                    muBadExc = exceptionFromResponse(ftpClient,
                                                     responseClass);
                }
            } catch (FtpException e) {
                if (null == muBadExc) {
                    muBadExc = convertFtpExc(e);
                }
            }
        }
    if (null != muBadExc) {
        throw muBadExc;
    }

        DataTag[] dataItemsObject = {new DataTagUnsigned32(
        "system.thermal_init.time.value")};
        Object[] resultsObject = readOneTimeData(dataItemsObject);
        long thermalTimeLapse = ((Long) resultsObject[0]).longValue();

    // A positive difference is scaled by 1.024 and rounded, so 1000 becomes 1024; zero or negative
    // gives 0. With no parsed value, the difference is the thermal time plus 1.
    long trackerStaleness = thermalTimeLapse - timeAtCompensation;

        if(trackerStaleness > 0) {
            trackerStaleness = (long)Math.round(trackerStaleness * 1.024);
        } else {
            trackerStaleness = 0;
        }
        return trackerStaleness;
    }

    public boolean home(boolean regardless, boolean doTargetCheck) throws
            TrackerException {
        DataTag[] dataItemsObject = new DataTag[1];
        dataItemsObject[0] = new DataTagUnsigned32(
                "system.version.mcu_firmware.num.value");
        Object[] resultsObject = readOneTimeData(dataItemsObject);
        MCUVersionNumber = ((Long) resultsObject[0]).longValue();
        int[] MCUversions = convertToVersionNumber(MCUVersionNumber);
        int tmpMCUVerString = 0;
        // Firmware whose elements 0,1,2 are 1.0.x or 1.1.0 through 1.1.6 takes the home(boolean)
        // path with a separate target check; 1.1.7 and every other version use the single command
        // below.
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
                // With both flags set this sends "home b target_required" with a 120000 ms
                // timeout; NoTargetException is reported as false.
                String cmdString = "home" + (regardless ? " b" : "") +
                        (doTargetCheck ? " target_required" : "");
                trackerCommand(cmdString, 30000 * 4);
                return true;
            } catch (NoTargetException e) {
                return false;
            }
        }
    }

    public int smartWarmupWaitState() throws TrackerException {
        if (!readyToInitialize(false)) {
            long scheduledwaittime = stabilityTime();
            // Buckets are half-open, (lower, upper], and assume EXTENDED > LONG > QUICK > DONE. A
            // value at or below DONE_THERMAL_TIME returns 0, as does a tracker already ready to
            // initialize.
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

        // Throws when the app is unknown or has no running instance.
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

    public void resetCameras() throws TrackerException {
        if (videoCapable() == false) {
            throw new TrackerException(
                    "Video disabled. Reset cameras is not supported");
        }

        // Reset has an 18000 ms timeout, then readiness is polled up to 21 times, 1 s apart.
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
        // Only a final reading of 0 fails; a value other than 0 or 1 passes.
        if (((Long) systemReadyObj[0]).longValue() == 0) {
            throw new TrackerException("Failed to reset cameras");
        }
    }

    private void runSpiralSearch(double timeout, double adm, int searchType) throws TrackerException {
        try {
            if (adm > 0.0) {
                log("\t SPIRAL with ADM");
                search(timeout, adm, searchType);
            } else {
                log("\t SPIRAL");
                search(timeout, searchType);
            }
        } catch (TrackerException e) {}
    }

    /**
     * Returns the first record, or null when the read fails or returns nothing.
     */
    MeasureData extractFactoryBkndDataFromTracker(int factoryType) {
        MeasureData[] measureData = null;
        try {
            measureData = readFactoryBkndMeasureData(factoryType);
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
     * Uses stat_read indices 0,1 (camera x,y), 3,4 (ADM value, status), 5 (PSD fraction), 8
     * (target state) and 9,10 (target x,y). Returns -1 when there is neither PSD signal nor a
     * valid ADM, 0 when target state is 2 after the search, and 1 otherwise.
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
        // Bit 0 of the ADM status marks the reading invalid; a positive caller-supplied adm then
        // stands in for it.
        boolean valid_adm = ((orig_adm_state & 1) != 1);
        if (!valid_adm && adm > 0.0) {
            orig_adm = adm;
            valid_adm = true;
        }
        log("adm = (" + orig_adm + ", " + orig_adm_state + "), psd% = " + psd + ", while camera coords are (" + camx + ", " + camy + ") - @ (" + tgtx + ", " + tgty + ")");
        // psd is a percentage here, so a fraction of 0.0005 (0.05%) with no valid ADM skips the
        // search.
        if (!(psd > 0.1) && !valid_adm) {
            return -1;
        }
        log("INITIATE SPIRAL SEARCH");
        if (valid_adm) {
            runSpiralSearch(.007, orig_adm, searchType);
        } else {
            runSpiralSearch(.007, -1.0, searchType);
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

}
