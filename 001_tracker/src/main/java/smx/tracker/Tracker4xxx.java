/*
 * Drives a tracker over an Ftp control connection behind TrackerInterface. Device commands go
 * through trackerCommand and succeed only on reply 200. Database values are reached by uploading
 * tag names to single.arg and then moving fixed 8-byte binary fields through singlbin.dat.
 * Continuous measures upload a configuration and hold a download open until stopped, on the main
 * connection or, for background measures, on a second one. Async messages arrive on a socket the
 * tracker opens back to this host and are filtered against histories taken at start. connect must
 * succeed first, and readyForCommand keeps foreground exchanges from overlapping.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;
import smx.utility.ThreadComm;

public class Tracker4xxx implements TrackerInterface {
 
  /**
   * Codes stored in target.int_output. changeTargetType writes them and targetType maps them back
   * to a diameter. SMR_USER is written for any SMR diameter outside the three recognised windows.
   */
  public static class TypeOfTarget {
    public final static int SMR_3_2 = 0;
    public final static int MIRROR  = 1;
    public final static int SMR_1_2 = 2;
    public final static int SMR_7_8 = 3;
    public final static int SMR_USER = 4;
  }

  public static class TMRType {
    public final static int TMR_3_2        = 0;
    public final static int TMR_3_2_And_1_2 = 1;
  }

  /**
   * Values of laser.int_output; readyToInitialize accepts only LOCKED.
   */
  public static class LaserState {
    public final static int OFF      = 0;
    public final static int UNLOCKED = 1;
    public final static int LOCKED   = 2;
    public final static int FAILURE  = 3;
  }


  /**
   * Values of control_mode.int_output; trackingOn reports true only for TRACKING_MODE.
   */
  public static class ControlState {
    public final static int TRACKING_MODE = 0;
    public final static int MANUAL_MODE   = 1;
  }

  /**
   * Values of fb_sight_mode.int_output, compared by backsightOrientation.
   */
  public static class FBSightMode {
    public final static int FRONTSIGHT = 0;
    public final static int BACKSIGHT  = 1;
  }

  /**
   * Values of motor_state.int_output. motorsOn tests for ON, while initialized only tests that the
   * state is not FAILED, so OFF still counts as initialized.
   */
  public static class MotorState {
    public final static int OFF =     0;
    public final static int ON =      1;
    public final static int FAILED =  2;
  }

  /**
   * Values of shutter_state.int_output; readyToInitialize needs OPEN.
   */
  public static class ShutterState {
    public final static int CLOSED = 0;
    public final static int OPEN =   1;
  }

  /**
   * Bit masks for the 16-bit status word that accompanies each database output. Several bits can
   * be set together, so callers test them with & in their own order of priority, and callers
   * accept a status of 0 as a clean value.
   */
  public static class StatusBits {
    public final static int DATA_ERROR =      2;
    public final static int DATA_INACCURATE = 4;
    public final static int DATA_MANUAL =     8;
    public final static int DATA_DISABLED =   16;
    public final static int DATA_DEFAULT =    32;
  }

  /**
   * Values of the 8-bit input_selector tags. They are short because readDataElement returns
   * unsigned 8-bit fields as Short, so reads compare against, and writes build, values of the same
   * type.
   */
  public static class InputSelect {
    public final static short NO_SELECTION =       0;
    public final static short HARDWARE_INPUT =     1;
    public final static short MANUAL_INPUT =       2;
    public final static short DATABASE_POINT =     3;
  }

  /**
   * Values of temp_alarm_N.alarm_type, written by fillAlarmData and decoded by getAlarmType.
   */
  public static class AlarmSelect {
    public final static short NONE =     0;
    public final static short DEVIATION =1;
    public final static short HIGH =     2;
    public final static short LOW =      3;
  }

  /**
   * Database point indices. External sensor N owns point EXT_TEMP_1 + N - 1, so sensor 1 owns 28
   * and sensor 8 owns 35. The cleanup, alarm and external temperature methods compare point tags
   * against that value, and NULL is written to clear a selection.
   */
  public static class DatabaseIndex {
    public final static int NULL = 0;
    public final static int EXT_TEMP_1 = 28;
    public final static int AIR_TEMP_1 = 36;
    public final static int MATERIAL_TEMP_1 = 44;
  }

  /**
   * Main connection for commands, one-time data, the foreground measure stream, histories and file
   * transfers. It is non-null exactly while connected, which is all isConnected tests; only
   * connect and disconnect assign it.
   */
  private Ftp ftpClient = null;

  //                               Measure State
  private int[]                    measureTypeList = null;
  /**
   * True when the running foreground stream came from startMeasure (caller's tags, read with
   * readMeasureData) and false when it came from startMeasurePoint. Reads of the other kind get
   * NoDataAvailableException, and stops of the other kind do nothing.
   */
  private boolean                  generalMeasureFlag;
  /**
   * Lets only one thread read the open stream at a time. testAndSetReadData sets it under the
   * lock, and releaseReadData clears it after each read, failed ones included.
   */
  private boolean                  readInProgress = false;
  /**
   * Filter of the running foreground measure. When it is a StdDevFilter, each record carries a
   * second block of standard deviations that the readers must consume.
   */
  private Filter                   measureFilter = null;

  //                               Background Measure State
  private int[]                    bkndMeasureTypeList = null;
  /**
   * Background measures run on their own connection, bkndFtpClient, so their stream does not hold
   * the main connection. localStartBkndMeasure opens that connection and localStopBkndMeasure
   * closes it. These fields mirror the foreground ones.
   */
  private boolean                  bkndReadInProgress = false;
  private boolean                  bkndGeneralMeasureFlag = false;
  private Ftp                      bkndFtpClient = null;
  private Filter                   bkndMeasureFilter = null;

  //                               Factory Background Measure State
  private int[]                    factoryBkndMeasureTypeList = null;
  /**
   * A second, independent background slot for the factory variants; the shared local* methods pick
   * between this set and the one above with factoryFlag.
   */
  private boolean                  factoryBkndReadInProgress = false;
  private boolean                  factoryBkndGeneralMeasureFlag = false;
  private Ftp                      factoryBkndFtpClient = null;
  private Filter                   factoryBkndMeasureFilter = null;

  //                               Async State
  private BufferedReader           asyncInput = null;
  /**
   * Handshake between readAsyncMsg and stopAsync. The reader marks itself in progress; stopAsync
   * raises the interrupt flag and waits until the reader has left before closing asyncInput.
   */
  private boolean                  asyncReadInProgress = false;
  private boolean                  asyncReadInterrupted = false;
  /**
   * Queue of Change messages produced locally by changeDistanceMeasureMode and changeTargetType;
   * readAsyncMsg hands these out before reading the socket.
   */
  private ThreadComm               asyncComm = null;

  //                               Command Status
  private boolean                  cmdInProgress = false;

  //                               ADM State
  private boolean                  isADMEnabled = false;
  /**
   * Read from the device during connect. isADMEnabled is also updated by changeDistanceMeasureMode
   * and makes move and search append a question mark to their commands.
   */
  private boolean                  isADMCapable = false;

  /**
   * Set during connect when lev_pos_cal.status reads 0; measureLevel refuses to run without it.
   */
  private boolean                  isLevelCapable = false;

  //                               Need Info For Filtering Async Messages...
  private Status[]                 statusHistoryFilter = null;
  /**
   * Histories captured by startAsync. The filter methods drop incoming async messages that these
   * snapshots already show, and set a snapshot to null once a message no longer matches it, so
   * later messages of that kind pass straight through.
   */
  private Alarm[]                  alarmHistoryFilter = null;
  private Change[]                 changeHistoryFilter = null;

  //                               Access Level Info: Standard: 0, Admin: 1, Factory: 2
  private int                      accessLevel;

  //                               Application Info
  private AppRec[]                 appInfo;

  //			                           Data Tag Types
  private static final int         UNSIGNED8       = 1;
  /**
   * Type codes produced by createTypeList and switched on by readDataElement and writeDataElement;
   * every code occupies one 8-byte field on the wire.
   */
  private static final int         UNSIGNED16      = 2;
  private static final int         UNSIGNED32      = 3;
  private static final int         DOUBLE          = 4;

  /**
   * Tags of a point measurement, in the order sendMeasureCfg lists them. readPointData decodes
   * each record assuming exactly this sequence of output and status pairs, so the two must change
   * together.
   */
  private DataTag[] pointMeasurementTags = new DataTag[6];

  /**
   * measureInProgress is the flag readyForCommand checks, so every call that goes through
   * readyForCommand is refused while the foreground stream is open. The two background flags are
   * checked only by the background start, read and stop methods.
   */
  private boolean                  measureInProgress = false;
  private boolean                  bkndMeasureInProgress = false;
  private boolean                  factoryBkndMeasureInProgress = false;

  /**
   * Ordered levels, so the privilege queries can compare with >=: factory implies admin, and admin
   * implies standard.
   */
  private static final int         ACCESS_STANDARD = 0;
  private static final int         ACCESS_ADMIN    = 1;
  private static final int         ACCESS_FACTORY  = 2;

  /**
   * Indexed by the hex code of a diagnostic line in convertToDiag; codes outside 0 to 17 give type
   * 0.
   */
  private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 0, 3, 6, 7, 2, 3, 8};

  /**
   * Indexed by the low byte of a change code in convertToChange. The result picks how the line's
   * value becomes a Boolean, and codes above 2 give 0.
   */
  private static final int[] changeMap = {0, 2, 1};

  /**
   * Indexed by the low byte of a status code in convertToStatus. The table has 24 entries, and
   * codes 18 to 23, like codes past the end, give type 0.
   */
  private static final int[] statusMap = {0, 1, 2, 1, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17,
                                          0, 0, 0, 0, 0, 0};
  /**
   * Block size for file transfers: writeFile sends a 3000-byte file as two 1200-byte blocks and
   * one of 600.
   */
  private final static int FILE_XFER_BUFFER_SIZE = 1200;

  /**
   * Returned unchanged by sampleRate; nothing asks the device for it.
   */
  private static final int         TRACKER_SAMPLES_PER_SECOND = 1000;

  /**
   * Builds the point tag list once; every point measure, foreground or background, sends these
   * same objects.
   */
  public Tracker4xxx() {
    pointMeasurementTags[0] = new DataTagDouble("az_corrected.output");
    pointMeasurementTags[1] = new DataTagUnsigned16("az_corrected.status");
    pointMeasurementTags[2] = new DataTagDouble("el_corrected.output");
    pointMeasurementTags[3] = new DataTagUnsigned16("el_corrected.status");
    pointMeasurementTags[4] = new DataTagDouble("dist_corrected.output");
    pointMeasurementTags[5] = new DataTagUnsigned16("dist_corrected.status");
  }

  private boolean isConnected() {
    if (ftpClient != null) return true;
    return false;
  }

  private boolean isMeasuring() {
    return measureInProgress;
  }

  private boolean isBkndMeasuring() {
    return bkndMeasureInProgress;
  }

  private boolean isFactoryBkndMeasuring() {
    return factoryBkndMeasureInProgress;
  }

  /**
   * Gate for every foreground exchange: a missing connection is reported before a busy one. It
   * only checks. trackerCommand and the synchronized methods call it under the object lock, so the
   * check and what follows do not interleave with other synchronized calls.
   */
  private void readyForCommand() throws InterfaceBusyException,
                                        NotConnectedException {
    if (!isConnected()) throw new NotConnectedException();   
    if (isMeasuring() || cmdInProgress) {
      throw new InterfaceBusyException("Measure or cmd in progress");
    }
  }

  /**
   * Maps an FtpException to the matching TrackerException by rethrowing it inside try, so the
   * catch clauses do the type dispatch. The specific subclasses must stay ahead of the final
   * FtpException clause. It returns the result so callers write throw convertFtpExc(e).
   */
  private TrackerException convertFtpExc(FtpException exc) {
    try {
      throw exc; 
    }
    catch (FtpAbortedException e) {
      return new AbortedException();
    }
    catch (FtpAlreadyConnectedException e) {
      return new AlreadyConnectedException();
    }
    catch (FtpBusyException e) {
      return new InterfaceBusyException("FTP is busy");
    }
    catch (FtpNoResponseException e) {
      return new NoResponseException();
    }
    catch (FtpNotConnectedException e) {
      return new NotConnectedException();
    }
    catch (FtpException e) {
      return new CommunicationException("Unexpected FTP exception");
    }
  }

  /**
   * Turns a response whose second token is a hexadecimal reason code into a typed exception. A
   * second token of 1D gives code 29 and an InternalTrackerException with message "Code: 29",
   * shown in decimal. A token that is not hex gives a CommunicationException, and codes not listed
   * fall to a plain TrackerException.
   */
  private TrackerException exceptionFromReason(String strng) {
    //                             The second token holds the hex reason code
    StringTokenizer st = new StringTokenizer(strng);
    st.nextToken();
    String codeStr = st.nextToken();
    int code;
    try {
      code = Integer.parseInt(codeStr, 16);
    }
    catch (NumberFormatException e) {
      return new CommunicationException("FTP response string not in expected format");
    }

    String rtnStr = "Code: " + code;

    switch (code) {
    case 1 :
      return new DeviceLockedException(rtnStr);
    case 2 :
    case 3 :
    case 4 :
    case 8 :
    case 9 :
    case 10 :
    case 11 :
    case 12 :
    case 14 :
    case 16 :
    case 17 :
    case 20 :
    case 22 :
    case 25 :
    case 29 :
    case 31 :
    case 33 :
    case 34 :
    case 35 :
    case 43 :
    case 45 :
    case 48 :
    case 50 :
      return new InternalTrackerException(rtnStr);
    case 5 :
    case 15 :
    case 23 :
      return new MotorStateException(rtnStr);
    case 6 :
    case 19 :
      return new LaserStateException(rtnStr);
    case 7 :
      return new ShutterStateException(rtnStr);
    case 13 :
      return new NoTargetException(rtnStr);
    case 18 :
      return new DoubleFaultException(rtnStr);
    case 21 :
    case 24 :
    case 26 :
    case 28 :
    case 36 :
    case 38 :
    case 51 :
      return new InternalDeviceFailureException(rtnStr);
    case 27 :
    case 49 :
      return new DistanceSetException(rtnStr);
    case 30 :
      return new TrackingStateException(rtnStr);
    case 32 :
    case 37 :
    case 39 :
    case 40 :
    case 44 :
    case 46 :
    case 47 :
    case 52 :
    case 54 :
    case 55 :
    case 56 :
    case 57 :
    case 58 :
    case 59 :
    case 60 :
      return new UserPromptException(rtnStr);
    case 41 :
    case 42 :
    case 61 :
      return new UserEntryException(rtnStr);
    default :
      return new TrackerException(rtnStr);
    }
  }

  /**
   * Builds the exception for a reply code that was not the expected one, carrying the last
   * response text. Replies 556 and 558 hold a reason code and are handed to exceptionFromReason.
   * If even the last response cannot be fetched, the result is a CommunicationException.
   */
  private TrackerException exceptionFromResponse(Ftp ftpClient, int response) {
    //                              Assumes response did not match expected response
    String rspnsStr;
    try {
      rspnsStr = ftpClient.getLastResponse();
    }
    catch (FtpException e) {
      return new CommunicationException("Unexpected FTP exception while getting last response");
    }
    switch (response) {
    case 421 :
    case 425 :
    case 428 :
    case 429 :
    case 520 :
    case 530 :
      return new CommunicationException(rspnsStr);
    case 450 :
    case 452 :
    case 454 :
    case 455 :
    case 456 :
    case 555 :
      return new InternalTrackerException(rspnsStr);
    case 453 :
      return new InternalDeviceFailureException(rspnsStr);
    case 500 :
    case 501 :
    case 503 :
      return new BadCommandException(rspnsStr);
    case 340 :
      return new RequestException(rspnsStr);
    case 550 :
      return new PermissionException(rspnsStr);
    case 552 :
    case 557 :
      return new FileAccessException(rspnsStr);
    case 556 :
    case 558 :
      return exceptionFromReason(rspnsStr);
    default :
      return new TrackerException(rspnsStr);
    }
  }

  /**
   * Sends one device command and waits up to timeoutMs for its reply. Only 200 counts as success,
   * and any other code becomes the exception exceptionFromResponse picks. The motion, servo,
   * calibration and level methods below are built on it.
   */
  public void trackerCommand(String cmd, int timeoutMs) throws TrackerException {
    // The lock covers only the check and the claim, so abort, which is synchronized, can still run
    // while the command waits for its reply.
    synchronized (this) {
      readyForCommand();
      cmdInProgress = true;
    }
    try {
      int rspns = ftpClient.command(cmd, timeoutMs);
      if (200 != rspns) throw exceptionFromResponse(ftpClient, rspns);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
    finally {
      // Cleared in finally so a failed or timed-out command does not leave the interface busy.
      synchronized (this) {
        cmdInProgress = false;
      }    	
    }
  }

  /**
   * Reads firmware_rev.int_output and accepts it when the low byte is above 2, or is 2 with the
   * next byte at least 7. For example, 0x0702 gives 2 and 7 and passes, 0x0602 gives 2 and 6 and
   * fails, and 0x0003 passes on its low byte alone.
   */
  private boolean validRev() throws TrackerException {
    DataTag[] tags = new DataTag[1];

    tags[0] = new DataTagUnsigned32("firmware_rev.int_output");
    Object[] values = readOneTimeData(tags);
    long ltemp = ((Long)values[0]).longValue();
    int major = (int)(ltemp & 0xFF);
    if (major > 2) return true;
    if ( (2 == major) && ((int)((ltemp & 0xFF00) >> 8) >= 7) ) return true;
    return false;
  }

  /**
   * Caches ADM support: capable when adm_state reads 1 or 2, and enabled only when also capable
   * and adm_auto_adjust reads 1. So adm_auto_adjust 1 with adm_state 0 still leaves it disabled.
   */
  private void setADMInfo() throws TrackerException {
    DataTag[] tags = new DataTag[2];

    tags[0] = new DataTagUnsigned32("adm_state.int_output");
    tags[1] = new DataTagUnsigned32("adm_auto_adjust.int_output");
    Object[] values = readOneTimeData(tags);

    isADMCapable = ( (1L == ((Long)values[0]).longValue()) || (2L == ((Long)values[0]).longValue()) );
    isADMEnabled = isADMCapable && (1L == ((Long)values[1]).longValue());
  }

  /**
   * The 16-bit status arrives boxed as Integer; any set bit leaves leveling unavailable.
   */
  private void setLevelInfo() throws TrackerException {
    DataTag[] tags = new DataTag[1];

    tags[0] = new DataTagUnsigned16("lev_pos_cal.status");	
    Object[] values = readOneTimeData(tags);

    isLevelCapable = ((Integer)values[0]).intValue() == 0;
  }

  /**
   * Run at connect. It reads every air and material temperature selector with its point, and
   * resets a pair to 0 and 0 when it selects manual input or a database point other than the
   * sensor's own. For sensor 3 (i = 2) the own point is 30, so selector 3 with point 36 is
   * cleared, while selector 3 with point 30 is kept.
   */
  private void cleanupTempTypes() throws TrackerException {
    //                             Clear database point selections that don't reference the sensor's own point,
    //                             and any manual input selections
    int sub_index;
    int index = -1;
    boolean changed = false;

    // Four tags per sensor, in the order air selector, air point, material selector, material
    // point; the loop below steps through values by four and relies on that layout.
    DataTag[] tags = new DataTag[32];
    Object[] values;

    tags[++index] = new DataTagUnsigned8("air_temp_1.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_1.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_1.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_1.point");
    tags[++index] = new DataTagUnsigned8("air_temp_2.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_2.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_2.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_2.point");
    tags[++index] = new DataTagUnsigned8("air_temp_3.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_3.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_3.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_3.point");
    tags[++index] = new DataTagUnsigned8("air_temp_4.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_4.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_4.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_4.point");
    tags[++index] = new DataTagUnsigned8("air_temp_5.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_5.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_5.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_5.point");
    tags[++index] = new DataTagUnsigned8("air_temp_6.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_6.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_6.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_6.point");
    tags[++index] = new DataTagUnsigned8("air_temp_7.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_7.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_7.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_7.point");
    tags[++index] = new DataTagUnsigned8("air_temp_8.input_selector");
    tags[++index] = new DataTagUnsigned16("air_temp_8.point");
    tags[++index] = new DataTagUnsigned8("mat_temp_8.input_selector");
    tags[++index] = new DataTagUnsigned16("mat_temp_8.point");

    values = readOneTimeData(tags);

    index = 0;
    for (int i = 0; 8 > i; i++) {
      // The sensor's own point, DatabaseIndex.EXT_TEMP_1 + i.
      sub_index = i + 28;
      if (	(InputSelect.DATABASE_POINT == ((Short)values[index]).intValue()
					&& ((Integer)values[index+1]).intValue() != sub_index)
		    || (InputSelect.MANUAL_INPUT == ((Short)values[index]).intValue()) ) {
        // Replacements keep the Short and Integer types that readDataElement produced, because
        // writeDataElement casts by the tag's type.
        values[index] = new Short((short)0);
        values[index+1] = new Integer(0);
        changed = true;
      }
      if (	(InputSelect.DATABASE_POINT == ((Short)values[index+2]).intValue()
					&& ((Integer)values[index+3]).intValue() != sub_index)
		    || (InputSelect.MANUAL_INPUT == ((Short)values[index+2]).intValue()) ) {
        values[index+2] = new Short((short)0);
        values[index+3] = new Integer(0);
        changed  = true;
      }
      index += 4;
    }

    // One write covers all sensors, and none is made when nothing needed clearing.
    if (changed) 	writeOneTimeData (tags, values);
  }

  /**
   * Same pass for the eight temperature alarms, two tags each, but only database selections of a
   * foreign point are reset; a manual selection on an alarm is left as it is.
   */
  private void cleanupAlarms() throws TrackerException {
    //                             Clear alarm selections that don't reference the sensor's own database point
    int sub_index;
    int index = -1;
    boolean changed = false;

    DataTag[] tags = new DataTag[16];
    Object[] values;

    tags[++index] = new DataTagUnsigned8("temp_alarm_1.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_1.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_2.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_2.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_3.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_3.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_4.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_4.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_5.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_5.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_6.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_6.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_7.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_7.point");
    tags[++index] = new DataTagUnsigned8("temp_alarm_8.input_selector");
    tags[++index] = new DataTagUnsigned16("temp_alarm_8.point");

    values = readOneTimeData(tags);

    index = 0;
    for (int i = 0; 8 > i; i++) {
      sub_index = i + 28;
      if (	(InputSelect.DATABASE_POINT == ((Short)values[index]).intValue()
					&& ((Integer)values[index+1]).intValue() != sub_index) ) {
        values[index] = new Short((short)0);
        values[index+1] = new Integer(0);
        changed = true;
      }
      index += 2;
    }

    if (changed) writeOneTimeData (tags, values);
  }

  /**
   * True only when both arrays are non-null, equal in length and equal name for name in order; two
   * empty arrays count as matching.
   */
  private boolean checkTags(DataTag[] filterTags, DataTag[] dataTags) {
    if ( (null == filterTags) || (null == dataTags) ) return false;
    if (filterTags.length != dataTags.length) return false;

    for (int i = 0; i < dataTags.length; i++) {
      if (! (filterTags[i].getName().equals(dataTags[i].getName()))) return false;
    }
    return true;
  }

  /**
   * Uploads cfg and returns the type list of tags as an Object, which callers cast to int[]. The
   * two background flags do not change what is sent.
   */
  private Object checkAndSendCFGData(MeasureCfg cfg, DataTag[] tags,
                                     boolean bkgndMsrmnt, boolean factoryBkgndMsrmnt,
                                     Ftp client, String cfgPath)
      throws TrackerException {

    //                                Send new configuration to device, return the tags' type list

    sendMeasureCfg(client, cfg, tags, cfgPath);
    return createTypeList(tags);
  }

  /**
   * Maps the login name, ignoring case, to an access level: user is standard, admin is admin, and
   * factory and supervis are factory. Any other name fails the connect.
   */
  private void setAccessLevel(String username) throws TrackerException {
    if (username.equalsIgnoreCase("user")) {
      accessLevel = ACCESS_STANDARD;
    }
    else if (username.equalsIgnoreCase("admin")) {
      accessLevel = ACCESS_ADMIN;
    }
    else if (username.equalsIgnoreCase("factory") || username.equalsIgnoreCase("supervis")) {
      accessLevel = ACCESS_FACTORY;
    }
    else {
      throw new ConnectFailedException("Invalid user name");
    }
  }

  /**
   * Logs in, then checks firmware and reads device capabilities before the connection counts as
   * usable. Any failure after login disconnects and resets ftpClient, so the object is left
   * disconnected rather than half set up.
   */
  public void connect(String hostname, String username, String password)
    throws TrackerException {
    TrackerException exc = null;

    // The whole sequence runs under the object lock, so other synchronized calls wait until the
    // caches below are filled.
    synchronized (this) {
      if (ftpClient != null) throw new AlreadyConnectedException();
      String str = Tracker.checkAndGetIPAddress(hostname, "Tracker4xxx");
      ftpClient = new Ftp();
      ftpClient.setDataOrientation(true);

      try {
        ftpClient.connect(str, username, password);
      }
      catch (FtpException e) {
        // Cleared so isConnected stays false after a failed login.
        ftpClient = null;
        throw new ConnectFailedException(e.toString());
      }

      //                               Run checks for revision and gather tracker info
      try {
        // validRev comes first, so the setup reads run only against an accepted firmware.
        // setAccessLevel runs last, so an unknown user name is caught only after the cleanups may
        // have written to the device.
        if (validRev()) {
          setADMInfo();
          setLevelInfo();
          setAppInfo();
          cleanupTempTypes();
          cleanupAlarms();
          setAccessLevel(username);
        }
        else {
          exc = new ConnectFailedException("Invalid firmware revision");
        }
      }
      catch (ConnectFailedException e) {
        exc = e;
      }
      catch (TrackerException e) {
        exc = new ConnectFailedException("Could not obtain needed info");
      }

      //                               If initialization check failed, disconnect and pass along exception
      if (exc != null) {
        try {
          ftpClient.disconnect();
        }
        catch (FtpException e) {}
        ftpClient = null;
        throw exc;
      }
    }
  }

  public void initialize() throws TrackerException {
    initialize(true);
  }

  /**
   * Refuses unless readyToInitialize sees the shutter open and the laser locked, then runs
   * calibrate startup through trackerCommand.
   */
  public void initialize(boolean verifyWarmup) throws TrackerException {
    if (!readyToInitialize(verifyWarmup)) {
      throw new TrackerException("Tracker is not ready.");
    }
    else {
      int TIMEOUT = 180000;	//3 minutes
      trackerCommand("calibrate startup", TIMEOUT);
    }
  }

  public void initializeSmart() throws TrackerException {
    initializeSmart(true);
  }

  /**
   * Issues the same command and checks as initialize; nothing distinguishes the smart variant on
   * this device.
   */
  public void initializeSmart(boolean verifyWarmup) throws TrackerException {
    if (!readyToInitialize(verifyWarmup)) {
      throw new TrackerException("Tracker is not ready.");
    }
    else {
      //Same as a regular calibrate startup
      int TIMEOUT = 180000;	//3 minutes
      trackerCommand("calibrate startup", TIMEOUT);
    }
  }

  /**
   * Builds a moveto command: az 10.0, el 20.0, dist 3.0, absolute, with ADM enabled gives "moveto
   * 10.0 20.0 3.0? a c3". A NoTargetException from the device is swallowed, so the call returns
   * normally when no target is found at the end.
   */
  public void move(double az, double el, double dist, boolean rel) throws TrackerException {
    String cmd = "moveto " + az + " " + el + " " + dist + (isADMEnabled ? "? " : " ") + (rel ? "r": "a") + " c3";
    int RESP_TIMEOUT = 15000;	//up to 15 seconds

    try {
      trackerCommand(cmd, RESP_TIMEOUT);
    }
    catch (NoTargetException e) {
      //          Missing target is ignored
    }
  }

  /**
   * Same as above with a sight selector: the command ends in " c4 b" for backsight or " c4 f" for
   * frontsight, and a missing target is again not reported.
   */
  public void move(double az, double el, double dist, boolean backsight, boolean rel) throws TrackerException {
    String cmd = "moveto " + az + " " + el + " " + dist + (isADMEnabled ? "? " : " ") + (rel ? "r": "a") + " c4 " + (backsight ? "b" : "f");
    int RESP_TIMEOUT = 15000;	//up to 15 seconds

    try {
      trackerCommand(cmd, RESP_TIMEOUT);
    }
    catch (NoTargetException e) {
      //          Missing target is ignored
    }
  }

  /**
   * Appends " b" to request backsight.
   */
  public void home(boolean backsight) throws TrackerException {
    String cmd = "home" + (backsight ? " b" : "");
    int RESP_TIMEOUT = 120000; 	//2 minutes

    trackerCommand(cmd, RESP_TIMEOUT);
  }

  /**
   * Switches sight orientation. When ADM is enabled it then sends "sd ?" as a second command, so a
   * failure in either reaches the caller, and the first may already have taken effect.
   */
  public void toggleSightOrientation() throws TrackerException {
    int RESP_TIMEOUT = 300000;

    trackerCommand("backsight", RESP_TIMEOUT);
    if (isADMEnabled) trackerCommand("sd ?", 15000);
  }

  /**
   * Search patterns are not supported; only the two simpler search overloads below reach the
   * device.
   */
  public void search(double theta, double phi, int search_pattern) throws TrackerException {
    throw new UnsupportedFeatureException("Feature not supported");
  }

  public void search(double dist, int search_pattern) throws TrackerException {
    throw new UnsupportedFeatureException("Feature not supported");
  }

  /**
   * Searches only when targetLocationValid reports a status problem; if all three corrected
   * statuses are 0, nothing is sent. With ADM enabled the command is, for example, "fr 45.0 10.0?"
   * with no space before the question mark.
   */
  public void search(double theta, double phi) throws TrackerException {
    int RESP_TIMEOUT = 300000;	//5 minute timeout for search

    if (!targetLocationValid()) {
      String cmd = "fr " + theta + " " + phi + (isADMEnabled ? "?" : "");
      trackerCommand(cmd, RESP_TIMEOUT);
    }
  }

  /**
   * Distance-only search; here the ADM marker is preceded by a space, as in "fr 2.5 ?".
   */
  public void search(double dist) throws TrackerException {
    int RESP_TIMEOUT = 300000;	//5 minute timeout for search

    if (!targetLocationValid()) {
      String cmd = "fr " + dist + (isADMEnabled ? " ?" : "");
      trackerCommand(cmd, RESP_TIMEOUT);
    }
  }

  /**
   * Sends "servo on" or "servo off".
   */
  public void changeMotorState(boolean state) throws TrackerException {
    int RESP_TIMEOUT = 6000;		//up to 6 seconds to turn on/off

    trackerCommand("servo " + (state ? "on" : "off"), RESP_TIMEOUT);
  }

  /**
   * Sends "servo track" or "servo notrack".
   */
  public void changeTrackingState(boolean state) throws TrackerException {
    int RESP_TIMEOUT = 6000;		//up to 6 seconds to switch tracking modes

    trackerCommand("servo " + (state ? "track" : "notrack"), RESP_TIMEOUT);
  }

  /**
   * Only InterferometerOnly and InterferometerSetByADM are accepted, and the ADM mode needs
   * isADMCapable from connect.
   */
  public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException {
    boolean adm = false;

    if (mode instanceof InterferometerOnly) {
      adm = false;
    }
    else if (mode instanceof InterferometerSetByADM) {
      if (!isADMCapable) {
        throw new UnsupportedFeatureException("ADM not installed");
      }
      else {
        adm = true;
      }
    }
    else {
      throw new UnsupportedFeatureException("Mode not supported");
    }

    // Writes adm_auto_adjust only when the mode actually changes, then tells any running async
    // reader with a locally built Change of type 3.
    if (adm != isADMEnabled) {
      DataTag[] tags =  {new DataTagUnsigned32("adm_auto_adjust.int_output")};
      Object[] values = {new Long(adm ? 1 : 0)};
      writeOneTimeData(tags, values);
      if (asyncRunning()) {
        Object [] msg = new Object[1];
        msg[0] = new Change(3, 0, 0,
                            adm ? "Interferometer Set By ADM" : "Interferometer Only", mode);
        try {
          // A failed queue send is ignored; the device write has already succeeded.
          asyncComm.send(msg);
        }
        catch (IOException d) {
        }
      }
      // The cache is updated last, so a failed write leaves isADMEnabled matching the device.
      isADMEnabled = adm;
    }
  }

  /**
   * Maps an SMR diameter into one of three narrow windows: 0.0381 falls in 0.038 to 0.0382 and is
   * stored as SMR_3_2, and a diameter outside all three is stored as SMR_USER. targetType returns
   * 0.0381, 0.022225 and 0.0127 for the known codes, each inside its window, so a round trip keeps
   * the type.
   */
  public void changeTargetType(TargetType targetType) throws TrackerException {
    long value;
    if (targetType instanceof SMRTargetType) {
      double diameter = ((SMRTargetType)targetType).getDiameter();
      if ((diameter >= 0.038) && (diameter <= 0.0382))
        value = TypeOfTarget.SMR_3_2;
      else if ((diameter >= 0.0221) && (diameter <= 0.0223))
        value = TypeOfTarget.SMR_7_8;
      else if ((diameter >= 0.0126) && (diameter <= 0.0128))
        value = TypeOfTarget.SMR_1_2;
      else //  Unknown TargetType, use default
        value = TypeOfTarget.SMR_USER;
    }
    else if (targetType instanceof MirrorTargetType) {
      value = TypeOfTarget.MIRROR;
    }
    else {
      throw new UnsupportedFeatureException("Mode not supported");
    }

    // target.int_output is an unsigned 32-bit tag, so the code is wrapped in a Long.
    DataTag[] tags =  {new DataTagUnsigned32("target.int_output")};
    Object[] values = {new Long(value)};
    writeOneTimeData(tags, values);
    // Announced to a running async reader as a Change of type 4; a failed send is ignored.
    if (asyncRunning()) {
      Object [] msg = new Object[1];
      msg[0] = new Change(4, 0, 0, "Target Type", targetType);
      try {
        asyncComm.send(msg);
      }
      catch (IOException d) {
      }
    }
  }

  /**
   * Acts only on a command started by trackerCommand, the one place that sets cmdInProgress;
   * measures, one-time data and file transfers are not touched. FTP errors during the abort are
   * swallowed.
   */
  public synchronized void abort() {
    try {
      if (cmdInProgress) ftpClient.abort();
    }
    catch (FtpException e) {}
  }

  /**
   * While any application is running, clearAppInfo throws InterfaceBusyException and the
   * connection stays open. Only an FTP failure on the disconnect itself becomes
   * DisconnectFailedException.
   */
  public void disconnect() throws TrackerException {
    if (!isConnected()) return;

    try {
      clearAppInfo();

      ftpClient.disconnect();
      ftpClient = null;
    }
    catch (FtpException e) {
      throw new DisconnectFailedException();
    }
  }

  public int sampleRate() throws TrackerException {
    return TRACKER_SAMPLES_PER_SECOND;
  }


  /**
   * Writes the start_type line: an ExternalStartTrigger gives digio and a NullStartTrigger gives
   * nopause. Any other trigger stops the upload with UnsupportedFeatureException.
   */
  private void sendStartTrigger(Ftp client, MeasureCfg cfg) throws FtpException, TrackerException {
    StartTrigger trigger = cfg.getStartTrigger();
    if (trigger instanceof ExternalStartTrigger) {
      client.sendLine("start_type=digio");
      return;
    }
    if (trigger instanceof NullStartTrigger) {
      client.sendLine("start_type=nopause");
      return;
    }
    else {
      throw new UnsupportedFeatureException("Unknown start trigger");
    }
  }

  /**
   * Writes nth_type and, for IntervalTrigger and DistanceTrigger, a second line with the
   * observation rate or the distance. An IntervalTrigger, for instance, sends "nth_type=time"
   * followed by "obsrate=" and its rate.
   */
  private void sendContinueTrigger(Ftp client, MeasureCfg cfg)
      throws FtpException, TrackerException {
    ContinueTrigger trigger = cfg.getContinueTrigger();
    if (trigger instanceof NullContinueTrigger) {
      client.sendLine("nth_type=noseq");
      return;
    }
    if (trigger instanceof ExternalContinueTrigger) {
      client.sendLine("nth_type=digio");
      return;
    }
    if (trigger instanceof IntervalTrigger) {
      client.sendLine("nth_type=time");
      client.sendLine("obsrate=" + ((IntervalTrigger)trigger).getObservationRate());
      return;
    }
    if (trigger instanceof DistanceTrigger) {
      client.sendLine("nth_type=distance");
      client.sendLine("distance=" + ((DistanceTrigger)trigger).getDistance());
      return;
    }
    else {
      throw new UnsupportedFeatureException("Unknown continue trigger");
    }

  }

  /**
   * Writes the filter line. Only NullFilter, AverageFilter and StdDevFilter are accepted, and
   * StdDevFilter is the one that makes each record carry standard deviations.
   */
  private void sendFilter(Ftp client, MeasureCfg cfg) throws FtpException, TrackerException {
    Filter filter = cfg.getFilter();
    if (filter instanceof NullFilter) {
      client.sendLine("filter=none");
      return;
    }
    if (filter instanceof AverageFilter) {
      client.sendLine("filter=firstorder");
      return;
    }
    if (filter instanceof StdDevFilter) {
      client.sendLine("filter=stddev");
      return;
    }
    else {
      throw new UnsupportedFeatureException("Unknown filter");
    }
  }

  /**
   * Turns the tag classes into the type codes the binary readers and writers switch on, one per
   * tag in the same order; an unrecognised tag class rejects the whole list.
   */
  private int[] createTypeList(DataTag[] tags) throws TrackerException {
    int length = tags.length;
    int rtnTypes[] = new int[length];

    for (int i = 0; i < length; i++) {
      if (tags[i] instanceof DataTagUnsigned8) {
        rtnTypes[i] = UNSIGNED8;
      }
      else if (tags[i] instanceof DataTagUnsigned16) {
        rtnTypes[i] = UNSIGNED16;
      }
      else if (tags[i] instanceof DataTagUnsigned32) {
        rtnTypes[i] = UNSIGNED32;
      }
      else if (tags[i] instanceof DataTagDouble) {
        rtnTypes[i] = DOUBLE;
      }
      else {
        throw new UnsupportedFeatureException("Unknown data tag");
      }
    }
    return rtnTypes;
  }

  /**
   * Reads one 8-byte database field and boxes it by type: Short for 8-bit, Integer for 16-bit,
   * Long for 32-bit and Double for a double. The 8-bit byte is widened and masked, so a raw 0xFF
   * arrives as 255, not -1. The remaining bytes of each field are skipped so the next field starts
   * aligned.
   */
  private Object readDataElement(Ftp client, int type) throws FtpException {
    Object rtn = null;
    short s;

    switch (type) {
    case UNSIGNED8:
      s = (short)(client.receiveByte());
      s &= 0xFF;
      rtn = new Short(s);
      // unused bytes in database
      client.receiveSkip(7);
      break;
    case UNSIGNED16:
      rtn = new Integer(client.receiveUnsignedShort());
      // unused bytes in database
      client.receiveSkip(6);
      break;
    case UNSIGNED32:
      rtn = new Long(client.receiveUnsignedInt());
      // unused bytes in database
      client.receiveSkip(4);
      break;
    case DOUBLE:
      rtn = new Double(client.receiveDouble());
      break;
    }
    return rtn;
  }

  /**
   * Writes one value as an 8-byte field, padding the narrower types with zeros. The value's boxed
   * class must match the type (Short, Integer, Long, Double) or the cast throws. Writes always go
   * to the main connection.
   */
  private void writeDataElement(Object value, int type) throws FtpException {
    byte b;
    switch (type) {

    case UNSIGNED8:
      b = (byte)(((Short)value).shortValue());
      b &= 0xFF;
      ftpClient.sendByte(b);
      // unused bytes in database
      ftpClient.sendByte((byte)0);
      ftpClient.sendUnsignedShort(0);
      ftpClient.sendUnsignedInt(0);
      break;
    case UNSIGNED16:
      ftpClient.sendUnsignedShort(((Integer)value).intValue());
      // unused bytes in database
      ftpClient.sendUnsignedShort(0);
      ftpClient.sendUnsignedInt(0);
      break;
    case UNSIGNED32:
      ftpClient.sendUnsignedInt(((Long)value).longValue());
      // unused bytes in database
      ftpClient.sendUnsignedInt(0);
      break;
    case DOUBLE:
      ftpClient.sendDouble(((Double)value).doubleValue());
    }
  }

  /**
   * Uploads a measure configuration as text lines to cfgPath: the fixed maxobs=0, the samples per
   * observation, the trigger and filter lines, and one point= line per tag in order.
   */
  private void sendMeasureCfg(Ftp client, MeasureCfg cfg, DataTag[] tags, String cfgPath)
      throws TrackerException {
    TrackerException trackerExc = null;

    try {
      int response = client.sendStart(cfgPath);
      // 150 is the FTP reply that the transfer may begin; anything else ends here before a
      // transfer is open.
      if (150 != response) throw exceptionFromResponse(client, response);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }

    try {
      client.sendLine("maxobs=0");
      client.sendLine("nsamps=" + cfg.getSamplesPerObservation());
      sendStartTrigger(client, cfg);				// sends "start_type=..."
      sendContinueTrigger(client, cfg);			// sends "nth_type=..." and possibly "obsrate=..."
      sendFilter(client, cfg);						// sends "filter=..."
      for (int i = 0; i < tags.length; i++) {
        client.sendLine("point=" + tags[i].getName());
      }
    }
    catch (FtpException e) {
      trackerExc = convertFtpExc(e);
    }
    catch (TrackerException e) {
      trackerExc = e;
    }
    finally {
      // The upload is closed in finally even after a failure, and an error recorded earlier wins
      // over a bad closing reply, so the caller sees the first problem.
      try {
        int response = client.sendEnd(10000);
        if (226 != response && trackerExc == null) trackerExc = exceptionFromResponse(client, response);
      }
      catch (FtpException e) {
        if (trackerExc == null) trackerExc = convertFtpExc(e);
      }
    }

    if (trackerExc != null) {
      throw trackerExc;
    }
  }

  /**
   * Blocks until numRead records have arrived. Each record is an 8-byte timestamp and one field
   * per entry of types; under a StdDevFilter, a second block of the same fields holds standard
   * deviations. A missing or extra field would shift every later record.
   */
  private MeasureData[] readData(Ftp client, int numRead, int[] types, Filter filter)
      throws FtpException {
    Object[] values;
    double timestamp;
    MeasureData[] rtnArray = new MeasureData[numRead];
    int i, j, length;

    for (i = 0; i < numRead; i++) {
      values = new Object[types.length];
      // Two unsigned ints: the first is the whole part and the second is in millionths. Java
      // evaluates them left to right, so 100 and 250000 give 100.25.
      timestamp = client.receiveUnsignedInt() + client.receiveUnsignedInt() / 1E06;

      for (j = 0, length = types.length; j < length; j++) {
        values[j] = readDataElement(client, types[j]);
      }

      MeasureStdDev stddev = null;
      // if requested, read std deviations
      if (filter instanceof StdDevFilter) {
        Object[] stdDevValues = new Object[length];
        for (j = 0; j < length; j++) {
          stdDevValues[j] = readDataElement(client, types[j]);
        }
        stddev = new MeasureStdDev(stdDevValues);
      }

      MeasureData msrmnt = new MeasureData(timestamp, values, stddev);
      rtnArray[i] = msrmnt;
    }
    return rtnArray;
  }

  /**
   * Decodes records of the fixed point tag layout into angles in radians, a scaled distance and
   * one summary status. With a StdDevFilter, three deviations follow, with the status slots
   * between them skipped.
   */
  private MeasurePointData[] readPointData(Ftp client, int numRead, Filter filter)
      throws FtpException {
    double theta, phi, distance, timeStamp;
    int thetaStatus, phiStatus, distStatus;
    int totalStatus, totalPointStatus;
    MeasurePointData[] rtnArray = new MeasurePointData[numRead];
    int i;

    for (i = 0; i < numRead; i++) {
      timeStamp = client.receiveUnsignedInt() + client.receiveUnsignedInt() / 1E06;
      // 1296000 is 360 times 3600, so the raw angle is folded into ±648000 before dividing by 3600
      // gives degrees. For example, 1299600 becomes 3600, which is 1 degree or about 0.01745 rad,
      // and 972000 becomes -324000, which is -90 degrees.
      theta = Math.toRadians(Math.IEEEremainder(((Double)readDataElement(client, DOUBLE)).doubleValue(), 1296000) / 3600);
      thetaStatus = ((Integer)readDataElement(client, UNSIGNED16)).intValue();
      phi = Math.toRadians(Math.IEEEremainder(((Double)readDataElement(client, DOUBLE)).doubleValue(), 1296000) / 3600);
      phiStatus = ((Integer)readDataElement(client, UNSIGNED16)).intValue();
      // The raw distance is divided by a million, so 2500000 becomes 2.5.
      distance = ((Double)readDataElement(client, DOUBLE)).doubleValue() / 1E06;
      distStatus = ((Integer)readDataElement(client, UNSIGNED16)).intValue();

      // The statuses of all three axes are ORed, and DATA_ERROR outranks DATA_INACCURATE: 0, 4 and
      // 0 give 1, while 2, 4 and 0 give 2. Other bits, such as DATA_MANUAL, leave the point at 0.
      totalStatus = thetaStatus | phiStatus;
      totalStatus |= distStatus;
      if ((totalStatus & StatusBits.DATA_ERROR) != 0) {
        totalPointStatus = 2;
      }
      else if ((totalStatus & StatusBits.DATA_INACCURATE) != 0) {
        totalPointStatus = 1;
      }
      else {
        totalPointStatus = 0;
      }

      MeasurePointStdDev stddev = null;
      // if requested, read std deviations
      if (filter instanceof StdDevFilter) {
        double thetaStdDev, phiStdDev, distStdDev;
        thetaStdDev = Math.toRadians(
            Math.IEEEremainder(((Double)readDataElement(client, DOUBLE)).doubleValue(), 1296000)
            / 3600);
        // skip unused corrected status element
        client.receiveSkip(8);
        phiStdDev = Math.toRadians(
            Math.IEEEremainder(((Double)readDataElement(client, DOUBLE)).doubleValue(), 1296000)
            / 3600);
        // skip unused corrected status element
        client.receiveSkip(8);
        distStdDev = ((Double)readDataElement(client, DOUBLE)).doubleValue() / 1E06;

        stddev = new MeasurePointStdDev(thetaStdDev, phiStdDev, distStdDev);
      }

      MeasurePointData msrmntPoint = new MeasurePointData(timeStamp, theta, phi,
          distance, totalPointStatus,stddev);
      rtnArray[i] = msrmntPoint;
    }
    return rtnArray;
  }

  /**
   * Starts the foreground stream on the main connection. It uploads the configuration to
   * measure.arg, then opens the download of measure.dat and leaves it open for the read calls. The
   * type list and filter are saved only once the download has opened, and measureInProgress then
   * blocks every readyForCommand caller until the matching stop.
   */
  private synchronized void localStartMeasure(MeasureCfg cfg, DataTag[] tags, boolean genrlFlag)
      throws TrackerException {
    readyForCommand();

    try {
      Object obj =
          checkAndSendCFGData(cfg, tags, false, false, ftpClient, "\\data\\measure.arg");
      int response = ftpClient.receiveStart("\\data\\measure.dat");
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
      if (null != obj) {
        measureTypeList = (int[])obj;
        measureFilter = cfg.getFilter();
      }
      generalMeasureFlag = genrlFlag;
      measureInProgress = true;
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
  }

  /**
   * Admits one reader, and only for a stream started by the matching kind of start; a point read
   * against a tag measure gets NoDataAvailableException.
   */
  private void testAndSetReadData(boolean genrlFlag) throws TrackerException {
    synchronized (this) {
      if (!isConnected()) throw new NotConnectedException();
      if (!isMeasuring() || (genrlFlag != generalMeasureFlag)) {
        throw new NoDataAvailableException();
      }
      if (readInProgress) throw new InterfaceBusyException("Read in progress");
      readInProgress = true;
    }
  }

  /**
   * Runs from the readers' finally blocks, so a failed read does not lock out later reads.
   */
  private void releaseReadData() {
    readInProgress = false;
  }

  /**
   * Ends the stream with receiveAbort only when a measure of the same kind is running; otherwise
   * it returns quietly. If the abort fails, the flag stays set and the interface remains busy.
   */
  private synchronized void localStopMeasure(boolean genrlFlag) throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    if (isMeasuring() && (generalMeasureFlag == genrlFlag)) {
      try {
        ftpClient.receiveAbort();
        measureInProgress = false;
      }
      catch (FtpException e) {
        throw convertFtpExc(e);
      }
    }
  }

  /**
   * Tag measure: records are read with readMeasureData and stopped with stopMeasure.
   */
  public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
    localStartMeasure(cfg, tags, true);
  }

  /**
   * Decodes numRead records with the type list and filter saved by the start.
   */
  public MeasureData[] readMeasureData(int numRead) throws TrackerException {
    MeasureData[] rtnArray = null;
    testAndSetReadData(true);
    try {
		  rtnArray =readData(ftpClient, numRead, measureTypeList, measureFilter);
    }
    catch (FtpException e) {
		  throw convertFtpExc(e);
    }
    finally {
		  releaseReadData();
    }
    return rtnArray;
  }

  public synchronized void stopMeasure() throws TrackerException {
    localStopMeasure(true);
  }

  /**
   * Point measure on the fixed tags; pair it with readMeasurePointData and stopMeasurePoint.
   */
  public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {
    localStartMeasure(cfg, pointMeasurementTags, false);
  }

  public MeasurePointData[] readMeasurePointData(int numRead) throws TrackerException {
    MeasurePointData[] rtnArray = null;
    testAndSetReadData(false);
    try {
      rtnArray = readPointData(ftpClient, numRead, measureFilter);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
    finally {
      releaseReadData();
    }
    return rtnArray;
  }

  public synchronized void stopMeasurePoint() throws TrackerException {
    localStopMeasure(false);
  }

  /**
   * Starts a background stream on a new connection to the same device, logged in as user with an
   * empty password, so the main connection stays free. readyForCommand still requires the main
   * connection to be idle at start, and each slot can hold one stream at a time.
   */
  private synchronized void localStartBkndMeasure(MeasureCfg cfg, DataTag[] tags,
      boolean genrlFlag, boolean factoryFlag) throws TrackerException {
    readyForCommand();

    if (factoryFlag) {
      if (isFactoryBkndMeasuring()) {
        throw new InterfaceBusyException("Factory background measure in progress");
      }
    }
    else {
      if (isBkndMeasuring()) {
        throw new InterfaceBusyException("Background measure in progress");
      }
    }

    try {
      Ftp client = new Ftp();
      client.setDataOrientation(true);
      client.connect(ftpClient.getRemoteIPAddress().getHostAddress(), "user", "");
      Object obj =
          checkAndSendCFGData(cfg, tags, true, factoryFlag, client, "\\data\\bkndmeas.arg");
      int response = client.receiveStart("\\data\\bkndmeas.dat");
      if (150 != response) throw exceptionFromResponse(client, response);

      // Only after the download has opened is the new client stored in the chosen slot; an earlier
      // failure leaves the slot empty.
      if (factoryFlag) {
        factoryBkndFtpClient = client;
        if (null != obj) {
          factoryBkndMeasureTypeList = (int[])obj;
          factoryBkndMeasureFilter = cfg.getFilter();
        }
        factoryBkndGeneralMeasureFlag = genrlFlag;
        factoryBkndMeasureInProgress = true;
      }
      else {
        bkndFtpClient = client;
        if (null != obj) {
          bkndMeasureTypeList = (int[])obj;
          bkndMeasureFilter = cfg.getFilter();
        }
        bkndGeneralMeasureFlag = genrlFlag;
        bkndMeasureInProgress = true;
      }
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
  }


  /**
   * Point variant of the background start, on either slot.
   */
  public synchronized void localStartBkndMeasurePoint(MeasureCfg cfg, boolean factoryFlag)
      throws TrackerException {
    localStartBkndMeasure(cfg, pointMeasurementTags, false, factoryFlag);
  }

  /**
   * Same admission rule as testAndSetReadData, applied to the slot chosen by factoryFlag.
   */
  private void testAndSetBkndReadData(boolean genrlFlag, boolean factoryFlag)
      throws TrackerException {
    synchronized (this) {
      if (!isConnected()) throw new NotConnectedException();
      if (factoryFlag) {
        if (!isFactoryBkndMeasuring() || (genrlFlag != factoryBkndGeneralMeasureFlag)) {
          throw new NoDataAvailableException();
        }
        if (factoryBkndReadInProgress) {
          throw new InterfaceBusyException("Factory background read in progress");
        }
        factoryBkndReadInProgress = true;
      }
      else {
        if (!isBkndMeasuring() || (genrlFlag != bkndGeneralMeasureFlag)) {
          throw new NoDataAvailableException();
        }
        if (bkndReadInProgress) {
          throw new InterfaceBusyException("Background read in progress");
        }
        bkndReadInProgress = true;
      }
    }
  }

  /**
   * Reads tag records from the chosen background slot. An FtpException during the read is not
   * passed on: the guard is released and taken again, and the whole read of numRead records starts
   * over. The call returns only after a read completes or the admission check throws.
   */
  public MeasureData[] localReadBkndMeasureData(int numRead, boolean factoryFlag)
      throws TrackerException {
    MeasureData[] rtnArray = null;
    boolean       retry;
    do {
    	retry = false;
    	testAndSetBkndReadData(true, factoryFlag);
	    try {
	      if (factoryFlag) {
	        rtnArray = readData(factoryBkndFtpClient,
	            numRead, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
	      }
	      else {
	        rtnArray = readData(bkndFtpClient, numRead, bkndMeasureTypeList,
	            bkndMeasureFilter);
	      }
	    }
	    catch (FtpException e) {
	    	retry = true;
	    }
	    finally {
	      releaseBkndReadData(factoryFlag);
	    }
    } while (retry);
    return rtnArray;
  }

  /**
   * Clears the read guard of the chosen slot under the lock.
   */
  private void releaseBkndReadData(boolean factoryFlag) {
    synchronized (this) {
      if (factoryFlag) {
        factoryBkndReadInProgress = false;
      }
      else {
        bkndReadInProgress = false;
      }
    }
  }

  /**
   * Aborts the slot's stream and closes its connection when a measure of the same kind is running.
   * On an FTP failure the slot keeps its client and its flag.
   */
  private synchronized void localStopBkndMeasure(boolean genrlFlag, boolean factoryFlag)
      throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    if (factoryFlag) {
      if (isFactoryBkndMeasuring() && (genrlFlag == factoryBkndGeneralMeasureFlag)) {
        try {
          factoryBkndFtpClient.receiveAbort();
          factoryBkndFtpClient.disconnect();
          factoryBkndFtpClient = null;
          factoryBkndMeasureInProgress = false;
        }
        catch (FtpException e) {
          throw convertFtpExc(e);
        }
      }
    }
    else {
      if (isBkndMeasuring() && (genrlFlag == bkndGeneralMeasureFlag)) {
        try {
          bkndFtpClient.receiveAbort();
          bkndFtpClient.disconnect();
          bkndFtpClient = null;
          bkndMeasureInProgress = false;
        }
        catch (FtpException e) {
          throw convertFtpExc(e);
        }
      }
    }
  }

  /**
   * Public entry points for the regular background slot; the factory ones further down use the
   * second slot the same way.
   */
  public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
    localStartBkndMeasure(cfg, tags, true, false);
  }

  public MeasureData[] readBkndMeasureData(int numRead)
      throws TrackerException {
    return localReadBkndMeasureData(numRead, false);
  }

  public void stopBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, false);
  }

  public synchronized void startBkndMeasurePoint(MeasureCfg cfg)
      throws TrackerException {
    localStartBkndMeasurePoint(cfg, false);
  }

  /**
   * Point records from the regular slot; unlike localReadBkndMeasureData, an FTP failure here is
   * reported to the caller.
   */
  public MeasurePointData[] readBkndMeasurePointData(int numRead)
      throws TrackerException {
    MeasurePointData[] rtnArray = null;
    testAndSetBkndReadData(false, false);
    try {
      rtnArray = readPointData(bkndFtpClient, numRead,
          bkndMeasureFilter);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
    finally {
      releaseBkndReadData(false);
    }
    return rtnArray;
  }

  public void stopBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, false);
  }

  public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] tags)
      throws TrackerException {
    localStartBkndMeasure(cfg, tags, true, true);
  }

  public MeasureData[] readFactoryBkndMeasureData(int numRead) throws TrackerException {
    return localReadBkndMeasureData(numRead, true);
  }

  public void stopFactoryBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, true);
  }

  public synchronized void startFactoryBkndMeasurePoint(MeasureCfg cfg)
      throws TrackerException {
    localStartBkndMeasurePoint(cfg, true);
  }

  public MeasurePointData[] readFactoryBkndMeasurePointData(int numRead)
      throws TrackerException {
    MeasurePointData[] rtnArray = null;
    testAndSetBkndReadData(false, true);
    try {
      rtnArray = readPointData(factoryBkndFtpClient, numRead,
          factoryBkndMeasureFilter);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }
    finally {
      releaseBkndReadData(true);
    }
    return rtnArray;
  }

  public void stopFactoryBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, true);
  }

  /**
   * First half of every one-time access: uploads the tag names, one per line, to single.arg, so
   * the following singlbin.dat transfer moves those points in that order.
   */
  private void writeOneTimePoints(DataTag[] tags) throws TrackerException {
    TrackerException exc = null;
    FtpException ftpExc = null;

    try {
      int response = ftpClient.sendStart("\\data\\single.arg");
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }

    try {
      for (int i = 0; i < tags.length; i++) {
        ftpClient.sendLine(tags[i].getName());
      }
    }
    catch (FtpException e) {
      ftpExc = e;
    }
    finally {
      try {
        int response = ftpClient.sendEnd(10000);
        if (226 != response && exc == null) exc = exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException e) {
        if (exc == null) exc = convertFtpExc(e);
      }
    }

    // An error while sending the names is reported ahead of a bad closing reply.
    if (ftpExc != null) throw convertFtpExc(ftpExc);
    if (exc != null) throw exc;
  }

  /**
   * Writes one value per tag; values must line up with tags and use the boxed class of each tag's
   * type. The names go first through writeOneTimePoints, then the binary fields are uploaded to
   * singlbin.dat.
   */
  public synchronized void writeOneTimeData(DataTag[] tags, Object[] values)
      throws TrackerException {
    int response;
    TrackerException exc = null;

    readyForCommand();

    writeOneTimePoints(tags);
    try {
      response = ftpClient.sendStart("\\data\\singlbin.dat");
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }

    int[] typeList = createTypeList(tags);

    try {
      for (int i = 0; i < tags.length; i++) {
        writeDataElement(values[i], typeList[i]);
      }
    }
    catch (FtpException e) {
      exc = convertFtpExc(e);
    }
    finally {
      try {
        // The upload is closed in every case, and a closing reply other than 226 replaces an error
        // from writing the fields.
        response = ftpClient.sendEnd(10000);
        if (226 != response) exc = exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException e) {
        if (exc == null) exc = convertFtpExc(e);
      }
    }

    if (exc != null) throw exc;
  }

  /**
   * Reads one value per tag in the same two steps: the names are uploaded to single.arg, then
   * singlbin.dat is downloaded and decoded field by field. The boxed classes follow
   * readDataElement, so callers cast 8-bit tags to Short, 16-bit to Integer, 32-bit to Long and
   * doubles to Double.
   */
  public synchronized Object[] readOneTimeData(DataTag[] tags) throws TrackerException {
    Object[] values;
    int[] typeList;
    int response;
    TrackerException exc = null;

    readyForCommand();

    writeOneTimePoints(tags);
    values = new Object[tags.length];
    typeList = createTypeList(tags);

    try {
      response = ftpClient.receiveStart("\\data\\singlbin.dat");
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
    }
    catch (FtpException e) {
      throw convertFtpExc(e);
    }

    try {
      for (int i = 0; i < tags.length; i++) {
        values[i] = readDataElement(ftpClient, typeList[i]);
      }
    }
    catch (FtpException e) {
      exc = convertFtpExc(e);
    }
    finally {
      try {
        response = ftpClient.receiveEnd();
        if (226 != response) exc = exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException e) {
        if (exc == null) exc = convertFtpExc(e);
      }
    }

    if (exc != null) throw exc;

    return values;
  }

  /**
   * Present only when target_state reads 2.
   */
  public boolean targetPresent() throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("target_state.int_output");
    values = readOneTimeData(tags);

    if (2L == ((Long)values[0]).longValue()) return true;
    return false;
  }

  /**
   * Valid only when all three corrected statuses read 0. Any set bit, even DATA_MANUAL, makes it
   * false, which is what lets search run.
   */
  public boolean targetLocationValid() throws TrackerException {
    DataTag[] tags = new DataTag[3];
    Object[] values;

    tags[0] = new DataTagUnsigned16("az_corrected.status");
    tags[1] = new DataTagUnsigned16("el_corrected.status");
    tags[2] = new DataTagUnsigned16("dist_corrected.status");
    values = readOneTimeData(tags);

    if (((Integer)values[0]).intValue() != 0 ||
        ((Integer)values[1]).intValue() != 0 ||
        ((Integer)values[2]).intValue() != 0) {
      return false;
    }
    else {
      return true;
    }
  }

  public boolean connected() throws TrackerException {
    return isConnected();
  }

  /**
   * motor_state is a 32-bit tag boxed as Long; the value is narrowed to int before the comparison.
   */
  public boolean motorsOn() throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("motor_state.int_output");
    values = readOneTimeData(tags);

    if (MotorState.ON == ((Long)values[0]).intValue()) return true;
    return false;
  }

  public boolean initialized() throws TrackerException {
    return initialized(true);
  }

  public boolean initialized(boolean preWarmupValidate) throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("motor_state.int_output");
    values = readOneTimeData(tags);

    if (MotorState.FAILED != ((Long)values[0]).intValue()) return true;
    return false;
  }

  public boolean trackingOn() throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("control_mode.int_output");
    values = readOneTimeData(tags);

    if (((Long)values[0]).intValue() == ControlState.TRACKING_MODE) return true;
    return false;
  }

  /**
   * These capability queries only require a live connection and answer from values cached at
   * connect, without asking the device.
   */
  public boolean admCapable() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    return isADMCapable;
  }

  public boolean admOnlyCapable() {
    return false;
  }

  public boolean interferometerCapable() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    return true;
  }

  public boolean levelCapable() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    return isLevelCapable;
  }

  /**
   * Derived from the cached isADMEnabled, not read from the device.
   */
  public DistanceMode distanceMeasureMode() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();

    if (isADMEnabled) {
      return new InterferometerSetByADM();
    }
    else {
      return new InterferometerOnly();
    }
  }

  /**
   * Maps the stored code back to a target type; any code without a case, SMR_USER included, gives
   * an SMR of diameter 0.0.
   */
  public TargetType targetType() throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("target.int_output");
    values = readOneTimeData(tags);
    switch ((int)((Long)values[0]).longValue()) {
    case TypeOfTarget.SMR_3_2:
      return new SMRTargetType(0.0381);
    case TypeOfTarget.SMR_7_8:
      return new SMRTargetType(0.022225);
    case TypeOfTarget.SMR_1_2:
      return new SMRTargetType(0.0127);
    case TypeOfTarget.MIRROR:
      return new MirrorTargetType();
    default:
      // user defined
      return new SMRTargetType(0.0);    //undefined
    }

  }

  public boolean backsightOrientation() throws TrackerException {
    DataTag[] tags = new DataTag[1];
    Object[] values;

    tags[0] = new DataTagUnsigned32("fb_sight_mode.int_output");
    values = readOneTimeData(tags);

    if (FBSightMode.BACKSIGHT == ((Long)values[0]).intValue()) return true;
    return false;
  }

  /**
   * Async counts as running exactly while asyncInput is open.
   */
  private boolean asyncRunning() {
	  if (asyncInput != null) return true;
	  return false;
  }
  
  /**
   * Starts the async channel. It snapshots the three histories for filtering, listens on a free
   * local port, asks the tracker with statconn to connect to it, and keeps the accepted socket as
   * a line reader.
   */
  public synchronized void startAsync() throws TrackerException {
    int response;

    readyForCommand();

    if (asyncRunning()) {
      throw new InterfaceBusyException("Async already running");
    }
    else {
      try {
        try {
          // An empty history is not an error here; its filter stays null, and no messages of that
          // kind are dropped.
          statusHistoryFilter = statusHistory();
        }
        catch (NoDataAvailableException e) {
          statusHistoryFilter = null;
        }
        try {
          alarmHistoryFilter = alarmHistory();
        }
        catch (NoDataAvailableException e) {
          alarmHistoryFilter = null;
        }
        try {
          changeHistoryFilter = changeHistory();
        }
        catch (NoDataAvailableException e) {
          changeHistoryFilter = null;
        }
        // The four address bytes from getIPAddress are sent with the listening port. Java bytes
        // are signed, so a byte of -1 is corrected to 255 before formatting.
        byte[] addr = ftpClient.getIPAddress().getAddress();
        int b;
        int[] intAddr = new int[4];
        for (b = 0; b < 4; b++) {
          intAddr[b] = addr[b];
          if (intAddr[b] < 0) {
            intAddr[b] += 256;
          }
        }
        // Port 0 lets the system choose a free port; the backlog of 1 covers the single connection
        // the tracker makes.
        ServerSocket serverSocket = new ServerSocket(0,1);
        int serverPort = serverSocket.getLocalPort();

        // Address and port go as six comma-separated numbers, with the port split into high and
        // low bytes: port 5000 becomes "19,136".
        String command = "statconn " +
            intAddr[0] + "," +
            intAddr[1] + "," +
            intAddr[2] + "," +
            intAddr[3] + "," +
            serverPort/256 + "," +
            serverPort % 256;
        // commandOnly does not wait for a reply, so the tracker can connect back before the reply
        // is read below.
        ftpClient.commandOnly(command);

        // If the tracker does not connect within 2 seconds, accept throws an IOException and the
        // call fails with CommunicationException.
        final int SOCKET_TIMEOUT = 2000;
        serverSocket.setSoTimeout(SOCKET_TIMEOUT);
        Socket clientSocket = serverSocket.accept();
        // Reads time out after 250 ms, so readAsyncMsg wakes regularly to check
        // asyncReadInterrupted.
        final int RCV_TIMEOUT = 250;
        clientSocket.setSoTimeout(RCV_TIMEOUT);
        clientSocket.setReceiveBufferSize(500);

        asyncInput = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        asyncReadInterrupted = false;
        asyncReadInProgress = false;

        response = ftpClient.responseOnly(SOCKET_TIMEOUT);
        if (response != 228 && response == 556) throw exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException e) {
        throw convertFtpExc(e);
      }
      catch (IOException e) {
        throw new CommunicationException("IO Exception");
      }
      // The queue for locally generated messages is created only once the socket is open.
      asyncComm = new ThreadComm(3);
    }
  }

  /**
   * Stops the async channel without pulling the stream from under a reader. It raises
   * asyncReadInterrupted and waits until readAsyncMsg has left, then closes the stream, clears the
   * flag and wakes the reader, which waits for that before returning. wait releases the lock,
   * which is what lets the reader's finally block run.
   */
  public synchronized void stopAsync() throws TrackerException {
  	readyForCommand();
  	
    if (!asyncRunning()) return;

    asyncReadInterrupted = true;
    while (asyncReadInProgress)
      try {
        wait();
      }
      catch (InterruptedException e) {
      }
    try {
      asyncInput.close();
      asyncInput = null;
    }
    catch (IOException e) {
      //            Ok
    }
    asyncReadInterrupted = false;
    notifyAll();
  }

  /**
   * Parses a diagnostic line of tag, hex code, two parameters, task, timestamp and hex ID; the
   * three middle fields are kept only as text in the description.
   */
  private Diagnostic convertToDiag(String msg, StringTokenizer st) {
    int code;
    String diagString;
    int diagType;

    st.nextToken();
    code = Integer.parseInt(st.nextToken(), 16);
    if (code >= 0 && code < diagMap.length) {
      diagType = diagMap[code];
    }
    else {
      diagType = 0;
    }

    diagString = "Code=" + code + " ";
    diagString += "Param1=" + st.nextToken() + " ";
    diagString += "Param2=" + st.nextToken() + " ";
    diagString += "Task=" + st.nextToken();

    double timeStamp = Double.parseDouble(st.nextToken());
    int ID = Integer.parseInt(st.nextToken(), 16);

    return new Diagnostic(diagType, timeStamp, ID, diagString);
  }

  /**
   * Parses tag, hex code, decimal value, timestamp and hex ID. The mapped type decides the
   * Boolean: under type 1, value 1 is true; under type 2, value 0 is true; other types carry null.
   * Code 2 maps to type 1, so value 1 gives TRUE.
   */
  private Change convertToChange(String msg, StringTokenizer st) {
    int msgPrType;
    int msgCode;
    int value;
    double timeStamp;
    Boolean newValue;
    int ID;

    st.nextToken();
    msgCode = Integer.parseInt(st.nextToken(), 16) & 0xFF;

    if (msgCode >= 0 && msgCode < changeMap.length) {
      msgPrType = changeMap[msgCode];
    }
    else {
      msgPrType = 0;
    }
    value = Integer.parseInt(st.nextToken());
    switch (msgPrType) {
    case 1:
      newValue = new Boolean(1 == value);
      break;
    case 2:
      newValue = new Boolean(0 == value);
      break;
    default:
      newValue = null;
      break;
    }

    timeStamp = Double.parseDouble(st.nextToken());
    ID = Integer.parseInt(st.nextToken(), 16);

    return new Change(msgPrType, timeStamp, ID, msg, newValue);
  }

  /**
   * Parses tag, hex code, an on/off word, timestamp and hex ID; only "on", in any case, gives
   * true.
   */
  private Status convertToStatus(String msg, StringTokenizer st) {
    int msgCode;
    int statType;
    String statString;
    double timeStamp;
    int StatID;
    boolean newState;

    st.nextToken();
    msgCode = Integer.parseInt(st.nextToken(), 16) & 0xFF;
    statString = st.nextToken();
    timeStamp = Double.parseDouble(st.nextToken());
    StatID = Integer.parseInt(st.nextToken(), 16);

    if (0 == statString.compareToIgnoreCase("on")) {
      newState = true;
    }
    else {
      newState = false;
    }

    statType = 0;
    if (msgCode >= 0 && msgCode < statusMap.length) statType = statusMap[msgCode];

    return new Status(statType, newState, timeStamp, StatID, msg);
  }

  /**
   * Parses tag, decimal alarm number, on/off word, timestamp and hex ID.
   */
  private Alarm convertToAlarm(String msg, StringTokenizer st) {
    int alarmNum;
    String alarmString;
    boolean alarmState;
    double timeStamp;
    int alarmID;

    st.nextToken();
    alarmNum = Integer.parseInt(st.nextToken());
    alarmString = st.nextToken();
    timeStamp = Double.parseDouble(st.nextToken());
    alarmID = Integer.parseInt(st.nextToken(), 16);

    if (0 == alarmString.compareToIgnoreCase("on")) {
      alarmState = true;
    }
    else {
      alarmState = false;
    }
    return new Alarm(alarmNum, alarmState, timeStamp, alarmID, msg);
  }

  /**
   * Dispatches on the first character of the first token: S for status, A for alarm, E for change,
   * D for diagnostic. An unknown letter or a line with too few tokens becomes DataFormatException,
   * which getHistory uses to skip a line.
   */
  private AsyncMsg convertLineToAsync(String line) throws TrackerException {
    AsyncMsg msg = null;
    StringTokenizer st = new StringTokenizer(line);

    try {
      switch (st.nextToken().charAt(0)) {
      case 'S':
        msg = convertToStatus(line, st);
        break;
      case 'A':
        msg = convertToAlarm(line, st);
        break;
      case 'E':
        msg = convertToChange(line, st);
        break;
      case 'D':
        msg = convertToDiag(line, st);
        break;
      default:
        throw new NoSuchElementException();
      }
      return msg;
    }
    catch (NoSuchElementException e) {
      throw new DataFormatException();
    }
  }

  /**
   * Drops a status already reflected in the startup history. It finds the latest history entry
   * with the same code and suppresses the message when that entry is off or has a different ID.
   * The filter is discarded when no entry has the code, or when the newest entry matches both code
   * and ID; after that, statuses pass unfiltered.
   */
  private Status filterStatus(Status st) {
    boolean found;
    boolean sameID;
    int i;

    if (statusHistoryFilter != null) {
      i = statusHistoryFilter.length-1;
      while (i >= 0 && !(st.getCode() == statusHistoryFilter[i].getCode())) i--;
      sameID = i >= 0 && statusHistoryFilter[i].getID() == st.getID();
      if (i >= 0 && (statusHistoryFilter[i].getState() == false || !sameID)) {
        found = true;
      }
      else {
        found = false;
      }
      if (i < 0 || (statusHistoryFilter.length-1 == i && sameID)) {
        statusHistoryFilter = null;
      }
    }
    else {
      found = false;
    }
    if (found) {
      return null;
    }
    else {
      return st;
    }
  }

  /**
   * Same rule as filterStatus, keyed by alarm number instead of status code.
   */
  private Alarm filterAlarm(Alarm alrm) {
    boolean found;
    boolean sameID;
    int i;

    if (alarmHistoryFilter != null) {
      i = alarmHistoryFilter.length-1;
      while (i >= 0 && !(alrm.getAlarmNumber() == alarmHistoryFilter[i].getAlarmNumber())) i--;
      sameID = i >= 0 && alarmHistoryFilter[i].getID() == alrm.getID();
      if (i >= 0 && (alarmHistoryFilter[i].getState() == false || !sameID)) {
        found = true;
      }
      else {
        found = false;
      }
      if (i < 0 || (alarmHistoryFilter.length-1 == i && sameID)) {
        alarmHistoryFilter = null;
      }
    }
    else {
      found = false;
    }
    if (found) {
      return null;
    }
    else {
      return alrm;
    }

  }

  /**
   * Drops a change whose ID and code both appear together anywhere in the startup history; the
   * first change with no match discards the filter for good.
   */
  private Change filterChange(Change chng) {
    boolean found;
    int i;

    if (changeHistoryFilter != null) {
      found = false;
      i = changeHistoryFilter.length-1;
      while (i >= 0 && !((chng.getID() == changeHistoryFilter[i].getID()) &&
                        (chng.getCode() == changeHistoryFilter[i].getCode()))) i--;
      if (i >= 0) {
        found = true;
      }
      if (i < 0) {
        changeHistoryFilter = null;
      }
    }
    else {
      found = false;
    }
    if (found) {
      return null;
    }
    else {
      return chng;
    }

  }

  /**
   * Returns the next async message, blocking until one passes the filters or stopAsync interrupts.
   * Queued local messages come first. Socket lines are parsed and filtered, and a message that is
   * filtered out makes the loop read again.
   */
  public AsyncMsg readAsyncMsg() throws TrackerException {
    String asyncLine = null;
    AsyncMsg asyncMsg = null;

    synchronized (this) {
      if (!asyncRunning()) throw new NoDataAvailableException();
      asyncReadInProgress = true;
    }

    try {
      // The loop also ends when asyncReadInterrupted is set, and in that case the result can be
      // null.
      while ((asyncLine == null || asyncMsg == null) && !asyncReadInterrupted) {
        try {
          if (asyncComm.isEmpty()) {
            // A read timeout raises InterruptedIOException, caught below, so the loop rechecks the
            // interrupt flag about every 250 ms.
            asyncLine = asyncInput.readLine();
            asyncMsg = convertLineToAsync(asyncLine);
            if (asyncMsg instanceof Status) {
              asyncMsg = filterStatus((Status)asyncMsg);
            }
            else if (asyncMsg instanceof Alarm) {
              asyncMsg = filterAlarm((Alarm)asyncMsg);
            }
            else if (asyncMsg instanceof Change) {
              asyncMsg = filterChange((Change)asyncMsg);
            }
          }
          else {
            Object[] msg = asyncComm.receive();
            asyncMsg = (AsyncMsg)msg[0];
            // A non-null line marks a queued message as complete, so the loop ends.
            asyncLine = "";
          }
        }
        catch (InterruptedIOException e) {}
        catch (IOException e) {
          // Other I/O errors, such as reading after the stream was closed, end the read with
          // NoDataAvailableException.
          throw new NoDataAvailableException();
        }
      }
    }
    finally {
      // Wakes a waiting stopAsync, then holds the reader here until stopAsync has finished closing
      // the stream.
      synchronized (this) {
        asyncReadInProgress = false;
        notifyAll();
        while (asyncReadInterrupted)
          try {
            wait();
          }
          catch (InterruptedException e) {
          }
      }
    }
    return asyncMsg;
  }

  /**
   * Downloads a history file and returns only the messages whose class is exactly tmClass, in file
   * order. Unparseable lines are skipped, and an FtpNoResponseException while reading is treated
   * as the end of the file. An empty result is reported as NoDataAvailableException.
   */
  private Object[] getHistory(String path, Class tmClass) throws TrackerException {
    ArrayList tmArrayList = null;
    AsyncMsg tempmessage;
    String line;
    TrackerException trackerExc = null;
    int response;

    readyForCommand();

    try {
      tmArrayList = new ArrayList();
      int rspns = ftpClient.receiveStart(path);
      if (150 != rspns) throw exceptionFromResponse(ftpClient, rspns);
      try {
        while ((line = ftpClient.receiveLine()) != null) {
          try {
            tempmessage = convertLineToAsync(line);
          }
          catch (DataFormatException e) {
            tempmessage = null;
          }
          if (tempmessage != null && tmClass == tempmessage.getClass())
            tmArrayList.add(tempmessage);
        }
      }
      catch (FtpNoResponseException e) {}
    }
    catch (FtpException e) {
      trackerExc = convertFtpExc(e);
    }
    finally {
      try {
        response = ftpClient.receiveEnd();
        if (226 != response) trackerExc = exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException e) {
        if (trackerExc == null) trackerExc = convertFtpExc(e);
      }
    }

    if (trackerExc != null) throw trackerExc;
    if (tmArrayList == null || tmArrayList.size() == 0) throw new NoDataAvailableException();
    return tmArrayList.toArray();
  }

  /**
   * Each history method reads its own file and copies the Object[] from getHistory into a typed
   * array.
   */
  public Diagnostic[] diagnosticHistory() throws TrackerException {
    Object[] tempArray = getHistory("\\message\\diaghst.dat", Diagnostic.class);
    int length = tempArray.length;

    Diagnostic[] arrayOfDiags = new Diagnostic[length];
    for (int i = 0; i < length; i++) {
      arrayOfDiags[i] = (Diagnostic)tempArray[i];
    }
    return arrayOfDiags;
  }

  public Status[] statusHistory() throws TrackerException {
    Object[] tempArray = getHistory("\\message\\stathst.dat", Status.class);
    int length = tempArray.length;

    Status[] arrayOfStatus = new Status[length];
    for (int i = 0; i < length; i++) {
      arrayOfStatus[i] = (Status)tempArray[i];
    }
    return arrayOfStatus;
  }

  public Alarm[] alarmHistory() throws TrackerException {
    Object[] tempArray = getHistory("\\message\\alarmhst.dat", Alarm.class);
    int length = tempArray.length;

    Alarm[] arrayOfAlarms = new Alarm[length];
    for (int i = 0; i < length; i++) {
      arrayOfAlarms[i] = (Alarm)tempArray[i];
    }
    return arrayOfAlarms;
  }

  /**
   * Called only by startAsync, to build the change filter.
   */
  private Change[] changeHistory() throws TrackerException {
    Object[] tempArray = getHistory("\\message\\eventhst.dat", Change.class);
    int length = tempArray.length;

    Change[] arrayOfChanges = new Change[length];
    for (int i = 0; i < length; i++) {
      arrayOfChanges[i] = (Change)tempArray[i];
    }
    return arrayOfChanges;
  }

  /**
   * Runs the level measurement, then reads the two tilt results. Each is divided by 3600 and
   * converted to radians, so 36 becomes 0.01 degree, about 0.000175 rad.
   */
  public LevelData measureLevel() throws TrackerException {
    if (!isLevelCapable) throw new UnsupportedFeatureException("Level not installed");
    else {
      int RESP_TIMEOUT = 120000;	//2 minutes timeout for levelling...
      trackerCommand("level run", RESP_TIMEOUT);
      DataTag[] tags = new DataTag[2];
      tags[0] = new DataTagDouble("last_meas_level_rx.output");
      tags[1] = new DataTagDouble("last_meas_level_ry.output");
      Object[] values = readOneTimeData(tags);
      double rx = Math.toRadians(((Double)values[0]).doubleValue() / 3600);
      double ry = Math.toRadians(((Double)values[1]).doubleValue() / 3600);
      // z tilt currently not reported...
      return new LevelData(rx, ry, 0);
    }
  }

  /**
   * Averages every enabled material temperature sensor; an enabled sensor with an error or
   * inaccurate bit fails the whole call instead of being skipped. With sensors 1 and 3 enabled at
   * 20.0 and 21.0 and the rest disabled, the result is 20.5 from 2 sensors.
   */
  public MaterialTemperatureData measureMaterialTemperature() throws TrackerException {
    DataTag[] tags = new DataTag[16];
    Object[] values;
    double rtnTemp = 0;
    int numSensorsRead = 0;
    int status;

    //  Scan all mat_temp_* inputs! At least one must be valid
    tags[0] = new DataTagDouble("mat_temp_1.output");
    tags[1] = new DataTagUnsigned16("mat_temp_1.status");
    tags[2] = new DataTagDouble("mat_temp_2.output");
    tags[3] = new DataTagUnsigned16("mat_temp_2.status");
    tags[4] = new DataTagDouble("mat_temp_3.output");
    tags[5] = new DataTagUnsigned16("mat_temp_3.status");
    tags[6] = new DataTagDouble("mat_temp_4.output");
    tags[7] = new DataTagUnsigned16("mat_temp_4.status");
    tags[8] = new DataTagDouble("mat_temp_5.output");
    tags[9] = new DataTagUnsigned16("mat_temp_5.status");
    tags[10] = new DataTagDouble("mat_temp_6.output");
    tags[11] = new DataTagUnsigned16("mat_temp_6.status");
    tags[12] = new DataTagDouble("mat_temp_7.output");
    tags[13] = new DataTagUnsigned16("mat_temp_7.status");
    tags[14] = new DataTagDouble("mat_temp_8.output");
    tags[15] = new DataTagUnsigned16("mat_temp_8.status");

    values = readOneTimeData(tags);

    // i steps over the output indices 0 to 14, each paired with its status at i+1.
    for (int i = 0; i < 15; i += 2) {
      status = ((Integer)values[i+1]).intValue();
      if ((status & StatusBits.DATA_DISABLED) == 0) {
        if ((status & StatusBits.DATA_ERROR) != 0) {
          throw new InternalDeviceFailureException("Sensor error");
        }
        else if ((status & StatusBits.DATA_INACCURATE) != 0) {
          throw new InternalDeviceFailureException("Sensor inaccurate");
        }
        else {
          rtnTemp += ((Double)values[i]).doubleValue();
          numSensorsRead++;
        }
      }
    }

    if (numSensorsRead == 0) {
      throw new InternalDeviceFailureException("No sensors found");
    }
    else {
      return new MaterialTemperatureData(rtnTemp/numSensorsRead, numSensorsRead);
    }
  }

  /**
   * One entry of the application table: display name, class to load, and the running instance,
   * which is null when the application is not running.
   */
  private class AppRec {
    String    appName;
    String    fullyQualifiedName;
    TrackerApp app;

    AppRec(String appName, String fullyQualifiedName)	{
      this.appName = appName;
      this.fullyQualifiedName = fullyQualifiedName;
      this.app = null;
    }

    void set(TrackerApp app) {
      this.app = app;
    }

    void clear() {
      this.app = null;
    }

    boolean isSet() {
      if (app != null) return true;
      return false;
    }
  }

  /**
   * Stops a running application and clears its record; it must only be given a record whose app is
   * set.
   */
  private void localStopApplication(AppRec rec)	{
    rec.app.stop();
    rec.clear();
  }

  /**
   * Builds the table of ten launchable applications at connect. CompIT and ADMComp load the same
   * class and differ only in the name passed to it.
   */
  private void setAppInfo() throws TrackerException {
    appInfo = new AppRec[10];

    appInfo[0] = new AppRec("TrackerPad", "smx.tracker.apps4xxx.trackerpad.TrackerPad");
    appInfo[1] = new AppRec("AsyncMsgDisplay", "smx.tracker.apps4xxx.asyncmsgdisplay.AsyncMsgDisplay");
    appInfo[2] = new AppRec("HealthChecks", "smx.tracker.apps4xxx.healthchecks.HealthChecks");
    appInfo[3] = new AppRec("MeasurePad", "smx.tracker.apps4xxx.measurepad.MeasurePad");
    appInfo[4] = new AppRec("Diagnostics", "smx.tracker.apps4xxx.diagnostics.Diagnostics");
    appInfo[5] = new AppRec("Closure", "smx.tracker.apps4xxx.closure.Closure");
    appInfo[6] = new AppRec("CompIT", "smx.tracker.apps4xxx.execompit.ExeCompIT");
    appInfo[7] = new AppRec("ADMComp", "smx.tracker.apps4xxx.execompit.ExeCompIT");
    appInfo[8] = new AppRec("StartupChecks", "smx.tracker.apps4xxx.startupchecks.StartupChecks");
    appInfo[9] = new AppRec("OperationalChecks", "smx.tracker.apps4xxx.operationalchecks.OperationalChecks");
  }

  /**
   * Refuses while any application is running; otherwise drops the table, and the next connect
   * builds it again.
   */
  private void clearAppInfo() throws TrackerException {
    if (appInfo == null) return;
    for (int i = 0; i < appInfo.length; i++) {
      if (appInfo[i].isSet()) throw new InterfaceBusyException("App. running");
    }
    appInfo = null;
  }

  /**
   * Lists the names in table order, leaving out ADMComp when ADM is not installed. The shorter
   * array assumes exactly one ADMComp entry.
   */
  public synchronized String[] availableApplications() throws TrackerException {
    String[] rtnStr;
    int      idx;

    if (isADMCapable)	{
      rtnStr = new String[appInfo.length];
    }
    else {
      rtnStr = new String[appInfo.length-1];
    }

    idx = 0;
    for (int i = 0; i < appInfo.length; i++) {
      if (!appInfo[i].appName.equals("ADMComp") || isADMCapable) rtnStr[idx++] = appInfo[i].appName;
    }

    return rtnStr;
  }

  /**
   * Finds a record by exact, case-sensitive name.
   */
  private AppRec findAppInfo(String name) throws TrackerException  {
    int i = 0;

    while (i < appInfo.length && !name.equals(appInfo[i].appName)) i++;
    if (appInfo.length == i) {
      throw new ApplicationFailedException("Unknown application name");
    }
    return appInfo[i];
  }

  /**
   * Loads and constructs an application by reflection and records the instance, so a second start
   * is refused. CompIT and ADMComp take a five-argument constructor that adds the application name
   * and the tracker's address in dotted form; the others take user name, tracker and frame.
   */
  public TrackerApp startApplication(String appName, String username,
      Tracker tracker, JFrame parentFrame)
      throws TrackerException {
    TrackerApp	rtnApp;

    readyForCommand();

    AppRec rec = findAppInfo(appName);
    if (rec.isSet()) {
      throw new ApplicationFailedException("Application already running");
    }
    else {
      try {
        Constructor   appConstructor;
        if (rec.appName.equals("CompIT") || rec.appName.equals("ADMComp"))	{
          Class[] argsClassArray = {String.class, Tracker.class, JFrame.class, String.class, String.class};
          appConstructor =
              Class.forName(rec.fullyQualifiedName).getConstructor(argsClassArray);
          Object[] argsObjectArray = new Object[5];
          argsObjectArray[0] = username;
          argsObjectArray[1] = tracker;
          argsObjectArray[2] = parentFrame;
          argsObjectArray[3] = appName;
          // The remote address bytes are made unsigned before joining, so a byte of -1 prints as
          // 255.
          byte[] addr = ftpClient.getRemoteIPAddress().getAddress();
          int i;
          int[] intAddr = new int[4];
          for (i = 0; i < 4; i++) {
            intAddr[i] = addr[i];
            if (intAddr[i] < 0) {
              intAddr[i] += 256;
            }
          }
          argsObjectArray[4] = new String(intAddr[0] + "." +
                                          intAddr[1] + "." +
                                          intAddr[2] + "." +
                                          intAddr[3]);
          rtnApp = (TrackerApp)appConstructor.newInstance(argsObjectArray);
        }
        else {
          Class[] argsClassArray = {String.class, Tracker.class, JFrame.class};
          appConstructor =
              Class.forName(rec.fullyQualifiedName).getConstructor(argsClassArray);
          Object[] argsObjectArray = new Object[3];
          argsObjectArray[0] = username;
          argsObjectArray[1] = tracker;
          argsObjectArray[2] = parentFrame;
          rtnApp = (TrackerApp)(appConstructor.newInstance(argsObjectArray));
        }
        // Recorded only after construction succeeded; a failure leaves the application not
        // running.
        rec.set(rtnApp);
      }
      catch (ClassNotFoundException d) {
        throw new ApplicationFailedException("Class not found");
      }
      catch (IllegalAccessException d) {
        throw new ApplicationFailedException("Illegal access");
      }
      catch (InstantiationException d) {
        throw new ApplicationFailedException("Instantiation failed");
      }
      catch (NoSuchMethodException d) {
        throw new ApplicationFailedException("Could not get constructor");
      }
      catch (InvocationTargetException d) {
        throw new ApplicationFailedException("Could not inovoke application");
      }
      catch (FtpException d) {
        throw new ApplicationFailedException("Failed to construct");
      }
    }
    return rtnApp;
  }

  /**
   * Passes extraInfo to a running application. A known name that is not running is ignored, and an
   * unknown name throws.
   */
  public void modifyApplication(String appName, String extraInfo) throws TrackerException {
    synchronized (this)	{
      AppRec rec = findAppInfo(appName);
      if (rec.isSet())	{
        rec.app.modifyParameters(extraInfo);
      }
    }
  }

  /**
   * Checks the connection before stopping.
   */
  public TrackerApp stopApplication(String appName) throws TrackerException {
    return stopApplication(appName, true);
  }

  /**
   * Returns null, not an empty array, when there is no application table or nothing is running.
   */
  public synchronized String[] startedApplications() throws TrackerException {
    int     count;
    String[] rtnNames;

    if (appInfo == null) {
      return null;
    }
    else {
      count = 0;
      for (int i = 0; i < appInfo.length; i++)	{
        if (appInfo[i].isSet()) count++;
      }
      if (count == 0) return null;
      rtnNames = new String[count];
      count = 0;
      for (int i = 0; i < appInfo.length; i++) {
        if (appInfo[i].isSet()) {
          rtnNames[count] = appInfo[i].appName;
          count++;
        }
      }
      return rtnNames;
    }
  }

  /**
   * Uploads a local file to remotePath in blocks of FILE_XFER_BUFFER_SIZE, sized from available()
   * at the start. On a read or FTP failure the upload is aborted, the local stream closed and the
   * error reported. The closing sendEnd runs only after a complete upload.
   */
  public void writeFile(String localPath, String remotePath) throws TrackerException {
    int response = 0, fileAmount, blockNum, lastBlockSize;
    TrackerException trackerExc = null;
    FtpException ftpExc = null;
    FileInputStream iStream;

    readyForCommand();
    try	{
      iStream = new FileInputStream(localPath);
    }
    catch (FileNotFoundException d) {
      throw new FileAccessException(d.toString());
    }
    catch (SecurityException d) {
      throw new FileAccessException(d.toString());
    }

    try	{
      response = ftpClient.sendStart(remotePath);
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
    }
    catch (FtpException d) {
      throw convertFtpExc(d);
    }

    try	{
      fileAmount = iStream.available();
      blockNum = fileAmount/FILE_XFER_BUFFER_SIZE;

      if (blockNum > 0) {
        byte[] buffer = new byte[FILE_XFER_BUFFER_SIZE];
        for (int i = 0; i < blockNum; i++) {
          iStream.read(buffer);
          ftpClient.sendBuffer(buffer);
        }
      }

      if ((lastBlockSize = fileAmount % FILE_XFER_BUFFER_SIZE) > 0) {
        byte[] buffer = new byte[lastBlockSize];
        iStream.read(buffer);
        ftpClient.sendBuffer(buffer);
      }

    }
    catch (FtpException d) {
      ftpExc = d;
      try {
        ftpClient.sendAbort();
      }
      catch (FtpException e) {}
    }
    catch (IOException d) {
      trackerExc = new FileAccessException(d.toString());
      try {
        ftpClient.sendAbort();
      }
      catch (FtpException e) {}
    }
    finally	{
      try {
        iStream.close();
      }
      catch (IOException e) {
        //            Ok
      }
    }

    if (ftpExc != null) throw convertFtpExc(ftpExc);
    if (trackerExc != null)	throw trackerExc;

    try	{
      response = ftpClient.sendEnd();
      if (226 != response) throw exceptionFromResponse(ftpClient, response);
    }
    catch (FtpException d) {
      throw convertFtpExc(d);
    }
  }

  /**
   * Downloads remotePath into localPath, replacing any existing contents, until receiveBuffer
   * returns no more bytes. The local file is closed and the transfer ended in every case, and a
   * closing reply other than 226 takes precedence over an earlier error.
   */
  public void readFile(String localPath, String remotePath) throws TrackerException {
    int response = 0, fileAmount;
    TrackerException trackerExc = null;
    FileOutputStream oStream;
    byte[] readBuffer = new byte[FILE_XFER_BUFFER_SIZE];

    readyForCommand();
    try {
      oStream = new FileOutputStream(localPath, false);
    }
    catch (FileNotFoundException d) {
      throw new FileAccessException(d.toString());
    }
    catch (SecurityException d) {
      throw new FileAccessException(d.toString());
    }
    try {
      response = ftpClient.receiveStart(remotePath);
      if (150 != response) throw exceptionFromResponse(ftpClient, response);
      while ((fileAmount = ftpClient.receiveBuffer(readBuffer)) > 0) {
        oStream.write(readBuffer, 0, fileAmount);
      }
    }
    catch (FtpException d) {
      trackerExc = convertFtpExc(d);
    }
    catch (IOException d) {
      trackerExc = new FileAccessException(d.toString());
    }
    finally {
      try {
        oStream.close();
      }
      catch (IOException e) {
        //            Ok
      }
      try {
        response = ftpClient.receiveEnd();
        if (226 != response) trackerExc = exceptionFromResponse(ftpClient, response);
      }
      catch (FtpException d) {
        if (trackerExc == null) {
          trackerExc = convertFtpExc(d);
        }
      }
    }

    if (trackerExc != null)	throw trackerExc;
  }

  /**
   * Fills the five alarm values in tag order: selector, alarm type, point, setpoint and tolerance.
   * Active alarms point at the alarm's own database index, so alarm 3 uses 30. High and low alarms
   * write a tolerance of 5, and NullAlarm clears the selection and writes 20 and 5.
   */
  private void fillAlarmData(int alarmNum, AlarmType alarmType, Object[] values) throws TrackerException {
    if (alarmType instanceof DeviationAlarm) {
      values[0] = new Short(InputSelect.DATABASE_POINT);
      values[1] = new Short(AlarmSelect.DEVIATION);
      values[2] = new Integer(DatabaseIndex.EXT_TEMP_1 + alarmNum - 1);
      values[3] = new Double(((DeviationAlarm)alarmType).getSetPoint());
      values[4] = new Double(((DeviationAlarm)alarmType).getDeviation());
    }
    else if (alarmType instanceof NullAlarm) {
      values[0] = new Short(InputSelect.NO_SELECTION);
      values[1] = new Short(AlarmSelect.NONE);
      values[2] = new Integer(DatabaseIndex.NULL);
      values[3] = new Double(20);
      values[4] = new Double(5);
    }
    else if (alarmType instanceof HighAlarm) {
      values[0] = new Short(InputSelect.DATABASE_POINT);
      values[1] = new Short(AlarmSelect.HIGH);
      values[2] = new Integer(DatabaseIndex.EXT_TEMP_1 + alarmNum - 1);
      values[3] = new Double(((HighAlarm)alarmType).getSetPoint());
      values[4] = new Double(5);
    }
    else if (alarmType instanceof LowAlarm) {
      values[0] = new Short(InputSelect.DATABASE_POINT);
      values[1] = new Short(AlarmSelect.LOW);
      values[2] = new Integer(DatabaseIndex.EXT_TEMP_1 + alarmNum - 1);
      values[3] = new Double(((LowAlarm)alarmType).getSetPoint());
      values[4] = new Double(5);
    }
    else {
      throw new UnsupportedFeatureException("Unknown alarm type");
    }
  }

  /**
   * Alarm numbers 1 to 8 only; all five alarm tags are written in one transfer.
   */
  public void changeAlarmCfg(int alarmNum, AlarmType alarmType) throws TrackerException {
    if (alarmNum < 1 || alarmNum > 8) throw new UnsupportedFeatureException("Unknown alarm number");

    String			prefix = "temp_alarm_" + alarmNum;
    DataTag[]		tags = new DataTag[5];
    Object[]		values = new Object[5];

    tags[0] = new DataTagUnsigned8(prefix + ".input_selector");
    tags[1] = new DataTagUnsigned8(prefix + ".alarm_type");
    tags[2] = new DataTagUnsigned16(prefix + ".point");
    tags[3] = new DataTagDouble(prefix + ".setpoint");
    tags[4] = new DataTagDouble(prefix + ".tolerance");

    fillAlarmData(alarmNum, alarmType, values);

    writeOneTimeData(tags, values);
  }

  /**
   * Reports NullAlarm unless the alarm type is set, the selector is a database point and the point
   * is the alarm's own index. Alarm 2 with point 29 and type HIGH gives a HighAlarm with the
   * stored setpoint.
   */
  private AlarmType getAlarmType(int alarmNum, Object[] values) throws TrackerException {
    AlarmType		rtnType;

    if (((Short)values[1]).shortValue() == AlarmSelect.NONE ||
        InputSelect.DATABASE_POINT != ((Short)values[0]).shortValue() ||
        (DatabaseIndex.EXT_TEMP_1 + alarmNum - 1) != ((Integer)values[2]).intValue()) {
      rtnType = new NullAlarm();
    }
    else {
      switch(((Short)values[1]).shortValue()) {
      case AlarmSelect.DEVIATION :
        rtnType = new DeviationAlarm(((Double)values[3]).doubleValue(), ((Double)values[4]).doubleValue());
        break;
      case AlarmSelect.HIGH :
        rtnType = new HighAlarm(((Double)values[3]).doubleValue());
        break;
      case AlarmSelect.LOW :
        rtnType = new LowAlarm(((Double)values[3]).doubleValue());
        break;
      default :
        rtnType = new NullAlarm();
        break;
      }
    }
    return rtnType;
  }

  /**
   * Reads the same five tags that changeAlarmCfg writes.
   */
  public AlarmType alarmCfg(int alarmNum) throws TrackerException {
    if (alarmNum < 1 || alarmNum > 8) throw new UnsupportedFeatureException("Unknown alarm number");

    String			prefix = "temp_alarm_" + alarmNum;
    DataTag[]		tags = new DataTag[5];
    Object[]		values;

    tags[0] = new DataTagUnsigned8(prefix + ".input_selector");
    tags[1] = new DataTagUnsigned8(prefix + ".alarm_type");
    tags[2] = new DataTagUnsigned16(prefix + ".point");
    tags[3] = new DataTagDouble(prefix + ".setpoint");
    tags[4] = new DataTagDouble(prefix + ".tolerance");

    values = readOneTimeData(tags);

    return getAlarmType(alarmNum, values);
  }

  /**
   * Fixed at eight, matching the range checks on sensor numbers.
   */
  public int numExternalTempSensors() throws TrackerException {
    return 8;
  }

  /**
   * Classifies a sensor by which selector points a database input at the sensor's own index; when
   * both do, air is reported.
   */
  public ExtTempType externalTempType(int sensorNum) throws TrackerException {
    if (sensorNum < 1 || sensorNum > 8) throw new UnsupportedFeatureException("Unknown sensor number");

    String			prefix = "temp_" + sensorNum;
    DataTag[]		tags = new DataTag[4];
    Object[]		values;
    ExtTempType		rtnType;

    tags[0] = new DataTagUnsigned8("air_" + prefix + ".input_selector");
    tags[1] = new DataTagUnsigned16("air_" + prefix + ".point");
    tags[2] = new DataTagUnsigned8("mat_" + prefix + ".input_selector");
    tags[3] = new DataTagUnsigned16("mat_" + prefix + ".point");
    values = readOneTimeData(tags);

    if (InputSelect.DATABASE_POINT == ((Short)values[0]).shortValue() &&
        ((DatabaseIndex.EXT_TEMP_1 + sensorNum - 1) == ((Integer)values[1]).intValue())) {
      rtnType = new AirExtTemp();
    }
    else if (InputSelect.DATABASE_POINT == ((Short)values[2]).shortValue() &&
             ((DatabaseIndex.EXT_TEMP_1 + sensorNum - 1) == ((Integer)values[3]).intValue())) {
      rtnType = new MaterialExtTemp();
    }
    else {
      rtnType = new NullExtTemp();
    }
    return rtnType;
  }

  /**
   * AirExtTemp sets only the air pair, MaterialExtTemp only the material pair, and any other type
   * clears both. The pair not chosen is always cleared, so one sensor never feeds both.
   */
  public void changeExternalTempType(int sensorNum, ExtTempType type) throws TrackerException {
    if (sensorNum < 1 || sensorNum > 8) throw new UnsupportedFeatureException("Unknown sensor number");

    String			prefix = "temp_" + sensorNum;
    DataTag[]		tags = new DataTag[4];
    Object[]		values = new Object[4];

    tags[0] = new DataTagUnsigned8("air_" + prefix + ".input_selector");
    tags[1] = new DataTagUnsigned16("air_" + prefix + ".point");
    tags[2] = new DataTagUnsigned8("mat_" + prefix + ".input_selector");
    tags[3] = new DataTagUnsigned16("mat_" + prefix + ".point");
    if (type instanceof AirExtTemp) {
      values[0] = new Short(InputSelect.DATABASE_POINT);
      values[1] = new Integer(DatabaseIndex.EXT_TEMP_1 + sensorNum - 1);
    }
    else {
      values[0] = new Short(InputSelect.NO_SELECTION);
      values[1] = new Integer(DatabaseIndex.NULL);
    }
    if (type instanceof MaterialExtTemp) {
      values[2] = new Short(InputSelect.DATABASE_POINT);
      values[3] = new Integer(DatabaseIndex.EXT_TEMP_1 + sensorNum - 1);
    }
    else {
      values[2] = new Short(InputSelect.NO_SELECTION);
      values[3] = new Integer(DatabaseIndex.NULL);
    }
    writeOneTimeData(tags, values);
  }

  public boolean externalTempTypeChangeable() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    return true;
  }


  /**
   * Returns the reading only when at least one of the two selectors uses a database point and the
   * status has no error or inaccurate bit.
   */
  public double measureExternalTempSensor(int sensorNum) throws TrackerException {
    if (sensorNum < 1 || sensorNum > 8) throw new UnsupportedFeatureException("Unknown sensor number");

    DataTag[]		tags = new DataTag[4];
    Object[]		values;
    double			rtnTemp;
    int					status;

    tags[0] = new DataTagDouble("temp_input_" + sensorNum + ".output");
    tags[1] = new DataTagUnsigned16("temp_input_" + sensorNum + ".status");
    tags[2] = new DataTagUnsigned8("air_temp_" + sensorNum + ".input_selector");
    tags[3] = new DataTagUnsigned8("mat_temp_" + sensorNum + ".input_selector");
    values = readOneTimeData(tags);

    if (InputSelect.DATABASE_POINT != ((Short)values[2]).shortValue() &&
        InputSelect.DATABASE_POINT != ((Short)values[3]).shortValue()) {
      throw new InternalDeviceFailureException("Sensor not configured");
    }
    else {
      status = ((Integer)values[1]).intValue();
      if ((status & StatusBits.DATA_ERROR) != 0) {
        throw new InternalDeviceFailureException("Sensor error");
      }
      else if ((status & StatusBits.DATA_INACCURATE) != 0) {
        throw new InternalDeviceFailureException("Sensor inaccurate");
      }
      else {
        return ((Double)values[0]).doubleValue();
      }
    }
  }

  /**
   * The level comes from the login name in connect; standard privilege holds for any connected
   * session.
   */
  public boolean standardPrivilege() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    if (accessLevel >= ACCESS_STANDARD) return true;
    return false;
  }

  public boolean adminPrivilege() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    if (accessLevel >= ACCESS_ADMIN) return true;
    return false;
  }

  public boolean factoryPrivilege() throws TrackerException {
    if (!isConnected()) throw new NotConnectedException();
    if (accessLevel >= ACCESS_FACTORY) return true;
    return false;
  }

  /**
   * Both abort variants call sendAbort on the main connection and ignore FTP errors.
   */
  public void readFileAbort () {
    try {
      ftpClient.sendAbort();
    }
    catch (FtpException e) {
      //    Ignored
    }
  }

  public void writeFileAbort() {
    try {
      ftpClient.sendAbort();
    }
    catch (FtpException e) {
      //  Ignored
    }
  }

  public boolean admScanCapable() throws TrackerException {
    return false;
  }

  /**
   * The diameters match those targetType returns, and the 0.0 entry corresponds to the
   * user-defined SMR.
   */
  public TargetType[] availableTargetType() throws TrackerException {
    TargetType[] rtnTypes = new TargetType[5];
    rtnTypes[0] = new SMRTargetType(0.0381);
    rtnTypes[1] = new MirrorTargetType();
    rtnTypes[2] = new SMRTargetType(0.0127);
    rtnTypes[3] = new SMRTargetType(0.022225);
    rtnTypes[4] = new SMRTargetType(0.0);
    return rtnTypes;
  }

  /**
   * Returns the weather values when the ORed status has no bit other than DATA_MANUAL, so manual
   * values are accepted. Otherwise the first of error, disabled and inaccurate that is found is
   * reported. A status of 8 passes, while 40 (8 plus 32) ends as an unknown sensor error.
   */
  public WeatherInformation getWeatherInfo() throws TrackerException {
    DataTag[] tags = new DataTag[6];
    tags[0] = new DataTagDouble("ambient_temp.output");
    tags[1] = new DataTagUnsigned16("ambient_temp.status");
    tags[2] = new DataTagDouble("air_pressure.output");
    tags[3] = new DataTagUnsigned16("air_pressure.status");
    tags[4] = new DataTagDouble("humidity.output");
    tags[5] = new DataTagUnsigned16("humidity.status");

    Object[] values = readOneTimeData(tags);

    double temp = ((Double)values[0]).doubleValue();
    double pres = ((Double)values[2]).doubleValue();
    double humd = ((Double)values[4]).doubleValue();
    int status = ((Integer)values[1]).intValue() |
                 ((Integer)values[3]).intValue() |
                 ((Integer)values[5]).intValue();

    //  If in manual mode... ignored
    if ((status & ~StatusBits.DATA_MANUAL) == 0) {
      return new WeatherInformation(temp, pres, humd);
    }
    else { //  Selected mode is in error, disabled, inaccurate, or unknown
      if ((status & StatusBits.DATA_ERROR) != 0) {
        throw new InternalDeviceFailureException("Sensor error");
      }
      else if ((status & StatusBits.DATA_DISABLED) != 0) {
        throw new InternalDeviceFailureException("Sensor disabled");
      }
      else if ((status & StatusBits.DATA_INACCURATE) != 0) {
        throw new InternalDeviceFailureException("Sensor inaccurate");
      }
      else {
        throw new InternalDeviceFailureException("Sensor unknown error");
      }
    }
  }

  /**
   * Fixed text, not read from the device.
   */
  public String getSerialNumber() throws TrackerException {
    return new String("4xxx");
  }

  /**
   * Reads shutter and laser state in one transfer and requires shutter OPEN and laser LOCKED.
   */
  public boolean readyToInitialize(boolean preWarmupValidate) throws TrackerException {
    DataTag[] tags = new DataTag[2];

    tags[0] = new DataTagUnsigned32("shutter_state.int_output");
    tags[1] = new DataTagUnsigned32("laser.int_output");

    Object[] values = readOneTimeData(tags);
    long shutter = ((Long)values[0]).longValue();
    long laser = ((Long)values[1]).longValue();

    if (shutter == ShutterState.OPEN && laser == LaserState.LOCKED) return true;
    return false;
  }

  /**
   * Accepted and ignored; no connection is opened, so later calls still need connect.
   */
  public synchronized void factoryConnect(String ipAddr, String password, String buttonName) throws TrackerException {
  	//  Not Supported
  }

  /**
   * Returns without doing anything.
   */
  public void factoryDisconnect() throws TrackerException {
  	//  Not Supported
  }


	/**
	 * Passing false for indicateExitStatus skips the connection check. The record is cleared under
	 * the lock and the stopped instance returned; null means the application was not running.
	 */
	public TrackerApp stopApplication(String appName, boolean indicateExitStatus) throws TrackerException {
	  TrackerApp rtn;

	 	if (indicateExitStatus && !isConnected()) throw new NotConnectedException();
		synchronized (this) {
			AppRec rec = findAppInfo(appName);
			if (!rec.isSet()) return null;
			rtn = rec.app;
			rec.clear();
		}
		rtn.stop(); //                     Can block, so called outside the lock
		return rtn;
  }

	/**
	 * Returns 4 for every name without consulting the application table.
	 */
	public int applicationExitCode(String appName) throws TrackerException {
		return 4;
	}

	/**
	 * Always refused on this class.
	 */
	public void releaseLock() throws TrackerException {
		throw new UnsupportedFeatureException("method not supported for 4xxx trackers");
	}
	
	/**
	 * Every method from here to the end either throws UnsupportedFeatureException or returns
	 * false, without using the connection.
	 */
	public void startSlew(double aRate, double eRate, double dRate) throws TrackerException {
		throw new UnsupportedFeatureException("Method is not supported");
	}
	public void startSlew(double aRate, double eRate) throws TrackerException {
		throw new UnsupportedFeatureException("Method is not supported");
	}
	public void stopSlew() throws TrackerException {
		throw new UnsupportedFeatureException("Method is not supported");
	}
	public boolean isResultReportingCapable() throws TrackerException {
		return false;
	}
	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return false;
	}
	public ApplicationResults applicationResults(String appName) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
	}
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return false;
	}
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return false;
	}

	public MPEResultsData checkADMAgainstIFM(SimplePointPairData data) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
	}

	public MPEResultsData checkAngularAccuracyError(SimplePointPairData data) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
	}

	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		return false;
	}

	public void changeAirTemperatureToHardware() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeAirPressureToHardware() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeHumidityToHardware() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeAirTemperatureToManual(double value) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeAirPressureToManual(double value) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeHumidityToManual(double value) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void changeLedState(int led, int state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public VideoData[] readVideoData() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
	}

	public void startVideo(VideoCfg cfg) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}

	public void stopVideo() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported for 4xxx trackers");
		
	}
 
	public void changeGestureState(boolean setGestureOn) throws TrackerException {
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
	
	public boolean isQuickCompensationNoUICapable() throws TrackerException {
		return false;
	}

 	public boolean isAACNoUICapable() throws TrackerException {
		return false;
	}
 	
  public int smartWarmupWaitState() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
  
  /**
   * Only the one-argument home reaches the device.
   */
  public boolean home(boolean backsight, boolean altOrientation) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
 
  public int applicationPercentComplete(String appName) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
  
	public void resetCameras() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	
  public void comboSearch(double az, double el, double tlRadius, double dist, double tlDist, boolean shouldAltOrient) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
	
  public void comboSearchInternal(double az, double el, double dist) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
  
  public boolean didAACPassSinceInitialization() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
  }
  
	public boolean isNoUICompCalCapable() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	  
	public int batteryChargeRemaining(int batteryNumber) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	  
	/**
	 * This overload throws, whereas factoryDisconnect() with no arguments returns quietly.
	 */
	public void factoryDisconnect(String name) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	  
  public int batteryState(int batteryNumber) throws TrackerException {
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

	public void changeFollowMeState(boolean setOn) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
		
	}

	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}

	public double getFollowMeSearchRadius() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void changeFollowMeSearchRadius(double degrees) throws TrackerException {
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

	public void changeProbe(Probe probe, boolean force) throws TrackerException {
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
			double[] x, double[] y, double[] off, double[] matx, double[] maty, double[] z)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public ProbeCalibrationData calibrateProbeTip(
			double[] alt, double[] azi, double[] dist, double[] alpha, double[] beta, double[] delta)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public ProbeCalibrationData calibrateISOProbeTip(double[] alt, double[] azi, double[] dist)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData data)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");		
	}

	public void updateProbeCompensationParameters(Probe probe, double x, double y, double off)
			throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}

	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}

	public void changeSixDofEnableState(boolean setOn) throws TrackerException {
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
	
}
