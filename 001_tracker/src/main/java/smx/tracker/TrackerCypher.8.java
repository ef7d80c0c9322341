package smx.tracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface {
    private void checkIfConnectingToTrackerTypeSpecified()
            throws TrackerException {

        // The type check rests on reading one tag. A tracker that cannot answer it is reported as
        // a different type than the one asked for.
        DataTag[] dt = new DataTag[1];

        dt[0] = new DataTagDouble("case_temperature.16.reading.value");

        try {
            readOneTimeData(dt);
        } catch (TrackerException exc) {
            throw new ConnectFailedException(
                    "Tracker type specified and tracker being connected to are not same");
        }
    }

    private Ftp ftpClient = null;
    private boolean cmdInProgress = false;
    private DatagramSocket dgSocket = null;
    private JarClassLoader jarClassLoader = null;

    private Map jarCache = Collections.synchronizedMap(new HashMap(500));

    boolean generalVideoFlag = false;
    boolean videoInProgress = false;
    private VideoCfg oldVideoCfg = null;

    @Override
    public void startVideo(VideoCfg videoCfg) throws TrackerException {
        localStartVideo(videoCfg, true);
    }

    private synchronized void localStartVideo(VideoCfg videoCfg,
            boolean generalFlag) throws TrackerException {

        readyForCommand();

        int r = beginVideoTransfer(ftpClient);

        // Only reply 222 starts video. The video flags are set only after it arrives, so a failed
        // start leaves them unchanged.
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
            // 150 is the reply that opens the data transfer; any other code ends the call before
            // config lines are sent.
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
            // sendEnd always runs, so the data transfer is closed even when sending a line failed.
            // Only the first error found is thrown.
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
            // The socket takes any free local port and times out a receive after 5 s. It is closed
            // if setting it up fails.
            dgSocket = new DatagramSocket();
            dgSocket.setSoTimeout(5000);

            byte ip[] = ftpClient.getIPAddress().getAddress();

            int ipInt[] = new int[4];

            int localPort = dgSocket.getLocalPort();

            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so octets above 127 come out negative. Adding 256
                // restores the unsigned value, for example -64 becomes 192.
                ipInt[i] = ip[i];
                if (ipInt[i] < 0) {
                    ipInt[i] += 256;
                }
            }

            // The port goes out as a high byte and a low byte, for example 50000 becomes 195,80
            // (195 * 256 + 80).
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

        // oldVideoCfg must already be set before this is called. An equal config is not sent
        // again.
        if (!oldVideoCfg.equals(videoCfg)) {
            sendVideoCfg(ftpClient, videoCfg, target_data_command);
        }
        // A new object is stored, so later changes to the caller's VideoCfg do not change what the
        // next compare sees.
        oldVideoCfg = new VideoCfg(videoCfg.getFrameRate(), videoCfg.getImageWidth(), videoCfg.getImageHeight(), videoCfg.getCameraInUse());
    }

    //local socket variables for the video data
    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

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

                // The flags are cleared only after the stop command succeeds. If the command
                // throws, video is still shown as running.
                videoInProgress = false;
                generalVideoFlag = false;
                cleanupVideoSockets();

            } catch (FtpException exc) {
                throw convertFtpExc(exc);
            }
        }
    }

    private int beginVideoTransfer(Ftp ftpClient) throws TrackerException {
        // Only one video connection at a time; a second start while a socket exists or video runs
        // gets InterfaceBusyException.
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

                // Same address and port form as the click_to_drive command; the tracker connects
                // back to this listening socket.
                String command = "target_data " + ipInt[0] + "," + ipInt[1] + "," + ipInt[2] + "," + ipInt[3] + "," + localPort / 256 + "," + localPort % 256;

                int msToWait = 10000;

                // The command is sent before accept because the tracker only connects after it
                // gets the address. accept then waits up to 10 s.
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

        // With no video running this returns null instead of throwing.
        if (!videoInProgress) {
            return null;
        }

        try {
            // The streams are made once for each video connection and set back to null by
            // cleanupVideoSockets.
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

                // Stops waiting as soon as any bytes are available; otherwise it sleeps 100 ms at
                // a time, up to 100 times (about 10 s). Interrupts are ignored.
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
                // readInt returns a signed int, so the mask turns it into its unsigned value
                // before the hex text is made. Long.toHexString drops leading zeros and prints
                // lowercase, so equalsIgnoreCase is what lets the "1234567A" marker match. Any
                // word that matches no marker is discarded and the next one is read, so the loop
                // ends only on a marker or when the stream fails.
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
            // intValue gives back the same 32 bits, so any length of 0x80000000 or more is
            // negative again here and is rejected by the next check.
            videoLength = vLength.intValue();

            // The length must fit in the heap still free, which is maxMemory minus (totalMemory
            // minus freeMemory). This runs before allocate, so a bad length throws IOException
            // instead of an OutOfMemoryError.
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

            // read may return fewer bytes than asked for, so the loop goes on until offset reaches
            // the stated length. With a length of 0 the body runs once, reads 0 bytes and stops.
            do {
                if (len > 1200) {
                    nReadSize = 1200;
                } else {
                    nReadSize = len;
                }
                //read at most 1200 bytes at a time from the input stream.
                nRead = videoInputStream.read(videoData, offset, nReadSize);
                // A negative count means the stream ended before the stated length arrived.
                if (nRead < 0) {
                    throw new IOException("Video stream ended");
                }
                offset += nRead;

                len = heapSize - offset;
            } while (offset < vLength);

            // ISO-8859-1 maps each byte to exactly one char, so the chars line up with the bytes.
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
            // Which message is used depends on whether video is still marked as running when the
            // null is hit.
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

        // Keys are copied to an array first, so the loop does not iterate the synchronized map
        // directly. The match ignores case and checks the name's end. With several matches, the
        // first one in the map's unordered iteration wins.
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

        // The command runs first and then the mode tag is written. savecfg then makes the setting
        // persist, with a longer 15 s timeout.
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

        // Only a mode of exactly 1 counts as on; any other value counts as off.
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

        // Bit 0 of the serial type. A value of 13 (binary 1101) has bits 0, 2 and 3 set, so it is
        // wireless, video and gesture capable.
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

            // Written as !(x >= 0) so that a NaN pixel or distance also fails the check, which a
            // plain x < 0 test would let through.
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
            // Zenith uses only the zenith position, while azimuth also needs the zenith position.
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

        // Up to 3 reads, 1 s apart. A NaN or zero pixel, or no registered target, makes it try
        // again.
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

        // i equals maxReadCount only when no read passed the check above.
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

            // After a 2 s settle, polls every 1000 ms (10000 / 10) up to 10 times, then makes one
            // last check.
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

        // The motor state must be exactly 1.
        if (((Long) object[0]).longValue() != 1) {
            return false;
        }

        // Bit 5 (value 32) set in the position sensor status means not ready.
        if ((((Integer) object[1]).intValue() & (1 << 5)) != 0) {
            return false;
        }

        // Bits 0 and 5 must be clear in both encoder statuses. For example, a status of 33 fails
        // on both bits.
        if (((1 & ((Integer) object[2]).intValue()) != 0) || ((1 << 5 & ((Integer) object[2]).intValue()) != 0) || ((1 & ((Integer) object[3]).intValue()) != 0) || ((1 << 5 & ((Integer) object[3]).intValue()) != 0)) {
            return false;
        }

        return true;
    }

    //Retrieve performance parameters.
    private void readTrackerPerformanceParameters() throws TrackerException {
        // Both values at zero means nothing has been read yet; after a read the values stay
        // cached. They are stored even when a status is nonzero. In that case the flag stays false
        // and later calls throw without reading again.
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
    private boolean performanceParametersSetForTracker = false;
    private double admMPEOffset = 0.0;
    private double admMPEScale = 0.0;
    private double transverseMPEOffset = 0.0;
    private double transverseMPEScale = 0.0;

    /*calculate the MPE - ADM for the distance specified*/
    private double calculateADMMPE(double distance) throws TrackerException {
        readTrackerPerformanceParameters();

        // For example, offset 10, scale 0.5 and distance 4 give 10 + 4 * 0.5 = 12.
        return admMPEOffset + distance * admMPEScale;
    }

    /*calculate the MPE - Transverse for the distance specified*/
    private double calculateTransverseMPE(double distance) throws TrackerException {
        double transverseMpe = 0.0;

        readTrackerPerformanceParameters();

        final int conversionFactor = 2;

        // The sum is doubled. For example, offset 3, scale 0.5 and distance 4 give 2 * (3 + 2) =
        // 10.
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
            // A null app record fails here inside the try and is reported as
            // InternalTrackerException.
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
            // A null parameter list looks up a public no-argument method. Any failure, including a
            // failure to load the class, gives false.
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
            // A positive difference is scaled by 1.024 and rounded, for example 1000 becomes 1024.
            // Zero or negative gives 0.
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

        // Any major above 1, any minor above 1, or a third part of at least 0x19 (25) allows the
        // newer command. So 1.0.25 qualifies and 1.1.24 does not.
        if ((trackerVersionNumber[0] > 1) || (trackerVersionNumber[1] > 1) || (trackerVersionNumber[2] >= 0x19)) {
            try {
                // For example, optimize and targetRequired give "home b target_required", with a
                // 120 s timeout. A NoTargetException here is returned as false.
                trackerCommand("home" + ((optimize) ? " b" : "") + ((targetRequired) ? " target_required" : ""), 120000);
            } catch (NoTargetException noTgtException) {
                return false;
            }
        } else { // older firmware without the target_required option
            home(optimize);
            if (targetRequired) {
                // Older firmware cannot be told a target is required, so the result comes from
                // checking the target location after homing.
                return targetLocationValid();
            } else {
                return true;
            }
        }

        return true;

    }
}
