package smx.tracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface {

  private static final int[] changeMap;
  private static final int[] statusMap;

  private Ftp                                  ftpClient      = null;
  private LinkedList                           maintainApp    = null;
  private JarClassLoader                       jarClassLoader = null;
  private String                               subCompApp     = "";

  // Flags for loading applications from the local provider
  private boolean                              initialLocalAppValueSet = false;
  private boolean                              loadingLocalApp = false;


  //
  // Copy status or change messages into proper object types.
  //

  private Change convertToChange(String source,
                                 StringTokenizer st) {

    // The id arrives as hex and is masked to its low byte before lookup, so "1FF" becomes 255; an
    // index outside changeMap maps to id 0.
    int id = Integer.parseInt(st.nextToken(), 16) & 0xFF;
    id = (id < 0 || id >= changeMap.length) ? 0 : changeMap[id];

    // Change tokens come in a fixed order: hex id, decimal instance, decimal time, hex address.
    // Reading them out of order shifts every field.
    int instance = Integer.parseInt(st.nextToken());

    Object value = null;
    // This switch works on the mapped id, not the raw one. For ids with no case, value stays null.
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

    // Status tokens are hex id, an on/off word, time and hex address. Only "on", in any case,
    // counts as severe.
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

    // Unlike changes and statuses, the alarm id is decimal and is not remapped.
    int id = Integer.parseInt(st.nextToken());

    String type = st.nextToken();
    double time = Double.parseDouble(st.nextToken());
    int address = Integer.parseInt(st.nextToken(), 16);

    boolean active = (type.compareToIgnoreCase("on") == 0);

    return new Alarm(id, active, time, address, source);
  }

  public Alarm[] alarmHistory() throws TrackerException {

    // getHistory returns Object[], so each element is cast into a typed Alarm array.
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

    // The point names go to single.arg first. The values are then sent to singlbin.dat in the same
    // order, one value per named point.
    TrackerException exc = null;

    writeOneTimePoints(ftp, points);

    // -------- Send the data:
    try {
      int ftpStatus = ftp.sendStart("\\data\\singlbin.dat");

      // 150 means the transfer was accepted. Any other reply aborts before any value is written.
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

  /**
   * Synchronized because the point list and the values are two separate transfers on one
   * connection. An interleaved call could replace single.arg between them.
   */
  public synchronized void writeOneTimeData(DataTag[] points,
                                            Object[] data) throws TrackerException {

    readyForCommand();

    storeOneTimeData(ftpClient, points, data);
  }

  private static void writeDataElement(Ftp ftpClient,
                                       Object obj,
                                       int dataType) throws FtpException {

    // Every value takes exactly 8 bytes on the wire, padded with zeros. An unknown type writes
    // nothing and would misalign every later value.
    switch (dataType) {
    case 1:
      // Only the low byte of the Short is sent, so 300 goes out as 44.
      byte b = (byte)(((Short)obj).shortValue() & 0xFF);

      ftpClient.sendByte(b);
      ftpClient.sendByte((byte)0);

      ftpClient.sendUnsignedShort(0);
      ftpClient.sendUnsignedInt(0);

      break;
    case 2:
      int ushort = (int)((Integer)obj).intValue();

      ftpClient.sendUnsignedShort(ushort);
      ftpClient.sendUnsignedShort(0);

      ftpClient.sendUnsignedInt(0);

      break;
    case 3:
      long uint = (long)((Long)obj).longValue();

      ftpClient.sendUnsignedInt(uint);
      ftpClient.sendUnsignedInt(0);

      break;
    case 4:
      double d = ((Double)obj).doubleValue();

      ftpClient.sendDouble(d);

      break;
    }
  }

  static Object[] getTagData(Ftp ftpClient,
                             DataTag[] points)
      throws TrackerException {

    TrackerException exc = null;
    Object[] values = null;

    writeOneTimePoints(ftpClient, points);

    // The point list is written once, but reading the values is tried up to three times. Only the
    // last failure is thrown, and values come from the first successful read.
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

    readyForCommand();

    return getTagData(ftpClient, points);
  }

  private static Object[] readOneTimePoints(Ftp ftp,
                                            DataTag[] points)
      throws TrackerException {

    TrackerException exc = null;
    Object[] data = new Object[points.length];

    int[] data_types = createTypeList(points);

    // -------- Get the data:
    try {
      // Reads mirror storeOneTimeData: 150 to start, then a fixed 8 bytes per value, then 226 to
      // finish.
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
      // The transfer is closed in finally so a failed read does not leave it open for the next
      // command.
      exc = convertFtpExc(ex);
    } finally {
      try {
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
        // Unlike the data upload, here the first error is kept and a bad closing reply is only
        // reported if nothing failed earlier.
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

  private static Object readDataElement(Ftp ftpClient,
                                        int dataType) throws FtpException {

    Object obj = null;

    // Each case consumes 8 bytes in total (1+7, 2+6, 4+4, 8). An unknown type returns null without
    // consuming anything.
    switch (dataType) {
    case 1:
      short sb = (short)ftpClient.receiveByte();
      // receiveByte can come back sign-extended, so the mask keeps it in 0..255.
      sb = (short)(sb & 0xFF);
      obj = new Short(sb);

      // --- These are unsigned so the sign bits are garbage.

      ftpClient.receiveSkip(7);

      break;
    case 2:
      int i = ftpClient.receiveUnsignedShort();
      obj = new Integer(i);

      // --- 6 bytes of garbage
      ftpClient.receiveSkip(6);

      break;
    case 3:
      long l = ftpClient.receiveUnsignedInt();
      obj = new Long(l);

      // --- 4 bytes of garbage
      ftpClient.receiveSkip(4);

      break;
    case 4:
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

    DataTag[] get_points = { new DataTagUnsigned32("target.state") };
    Object[] data = readOneTimeData(get_points);
    // Unsigned32 tags come back as Long, Unsigned16 as Integer and Double tags as Double. Every
    // cast in the callers below depends on that pairing.
    int state = ((Long)data[0]).intValue();

    if (state == 2) {
      return true;
    } else {
      return false;
    }
  }

  public boolean targetLocationValid() throws TrackerException {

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

    // Only motor states 0 and 1 count as initialized. Any other state returns false before the
    // status bits are checked.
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

    // With the policy set, the zero-correct status is never read. Without it, a second round trip
    // is made and its status must be 0.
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

    DataTag[] get_points = { new DataTagUnsigned32("servo.tracking_mode") };
    Object[] data = readOneTimeData(get_points);
    int mode = ((Long)data[0]).intValue();

    if (mode == 0) { // Servo Tracking mode
      return true;
    } else {
      return false;
    }
  }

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

    DataTag[] get_points = { new DataTagUnsigned32("system.distance_mode") };
    Object[] data = readOneTimeData(get_points);
    // An unknown mode never fails; constructDistanceMode falls back to InterferometerOnly.
    int distance_mode = (int)((Long)data[0]).longValue();
    return constructDistanceMode(distance_mode);
  }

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

  private TargetType constructTargetType(int targetType) throws
      TrackerException {

    // Unlike distance modes, an unknown target type throws UnsupportedFeatureException instead of
    // using a default.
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

    DataTag[] points = { new DataTagUnsigned32("system.orientation") };

    Object[] data = readOneTimeData(points);
    int orientation = ((Long)data[0]).intValue();

    if (orientation == 1) {
      return true;
    } else {
      return false;
    }
  }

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

    // Values sit at even indices and their statuses at the following odd index.
    Object[] getData = readOneTimeData(point);

    int xStatus = ((Integer)getData[1]).intValue();
    int yStatus = ((Integer)getData[3]).intValue();
    int zStatus = ((Integer)getData[5]).intValue();

    // The error bit (1) is checked before the inaccurate bit (2), so a status with both set
    // reports "Level error".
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

    // A count of 0 fails before any status bit is looked at. After that the order is disabled
    // (0x80), inaccurate (2), then error (1).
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
      loadingLocalApp = requestedApp.readFromLocal;
      initialLocalAppValueSet = true;
    }

    // On a switch between local and other sources, cached jars are closed and a fresh loader is
    // made, so classes from the previous source are not reused. This happens before the
    // already-running check, so even a refused start can replace the loader.
    if (loadingLocalApp != requestedApp.readFromLocal)
    {
      closeCachedJars();
      jarClassLoader = null;
      jarClassLoader = new JarClassLoader();
      loadingLocalApp = requestedApp.readFromLocal;
    }

    if(requestedApp.isSet()) {
      throw new ApplicationFailedException("Application already running");
    }

    try {
      // dynamic loading of application
      jarClassLoader.setAppName(appName);
      Class appClass = jarClassLoader.loadClass(requestedApp.fullQualifiedName);

      param[0] = String.class;
      param[1] = Tracker.class;
      param[2] = JFrame.class;

      // getConstructor finds only a public constructor taking exactly (String, Tracker, JFrame).
      // Without one, the app fails with "Could not get constructor".
      Constructor appConstructor = appClass.getConstructor(param);

      args[0] = specifier;
      args[1] = tracker;
      args[2] = sharedFrame;

      app = (TrackerApp)appConstructor.newInstance(args);

      // CompIT may run a sub application selected by the specifier
      if ("CompIT".equalsIgnoreCase(appName)) {
        int type = 0;
        if (specifier != null) {
          // Matching is case-insensitive, using the English locale so letters upper-case the same
          // everywhere. QUICK_COMP is tested first and wins when the specifier also contains AAC
          // or QBC.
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

          if (subCompApp.length() > 0) {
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
   * A non-null app marks the sub application record as running, and null clears it. Only the first
   * record named subCompApp is touched.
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

} // end class TrackerVector
