package smx.tracker;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerCypher implements TrackerInterface
{
  private Ftp ftpClient = null;
  private boolean cmdInProgress = false;
  private MeasureCfg oldmeasureCfg = null;
  private DataTag[] oldmeasureTags = null;
  private MeasureCfg oldbkndMeasureCfg = null;
  private DataTag[] oldbkndMeasureTags = null;
  private MeasureCfg oldfactoryBkndMeasureCfg = null;
  private DataTag[] oldfactoryBkndMeasureTags = null;
  private long MCUVersionNumber = 0L;
  private boolean factoryConnect = false;
  private boolean factoryDisconnect = false;
  private String ipAddressToUse = null;
  private boolean localFactoryAccess = false;


  /**
   * A plugged-in button state writes 2, and normal writes 1. "savecfg power_psoc" then persists
   * it, with a 180 s timeout.
   */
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
    // Only 2 reads as plugged-in. Any other value, including 1, is the normal state.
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
    // On a failed connect, ftpClient goes back to null, so no half-open client is left behind.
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
      // The cached measurement configs belong to the closed session and are cleared with it.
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
    // The flag is set under the lock and cleared in the outer finally, so it drops even when the
    // reboot fails.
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
      // The reboot goes over its own connection, so the main session can be closed before the
      // tracker goes down.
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
        // Any failure closing the main session is swallowed, so the reboot still goes ahead.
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
       // If the command never went out, the tracker did not restart, so a single immediate
       // reconnect is tried.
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
           // After a sent reboot, this waits 30 s, then makes up to 15 attempts spaced 10 s apart.
           // That is about 180 s of sleeping before giving up.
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
       // Succeeds only when the reboot was sent and the reconnect worked. errorMessage holds the
       // most recent cause.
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
   // Runs only when no exception was thrown, and after cmdInProgress has been cleared.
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

  // Encoder angles from before the gesture. They are kept as the nominal position in case the
  // tolerance check needs them.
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
  // The command is built as "<cmd> az ze [--distance d] [--azimuth_limit a --zenith_limit z]
  // [--no_spiral] --use_tracking_center". For example, az=0.5, ze=1.2, dist=0, no limits and
  // spiral gives "force_gesture2 0.5 1.2 --use_tracking_center".
  command = command.concat("" + az + " ");
  command = command.concat("" + ze);

  // Add distance as parameter if it is greater than 0
  if (dist > 0.0) {
    command = command.concat(" --distance " + dist);
  }

  if (checkFirmwareValidForAzimuthZenithLimitInForceGesture()) {
    // Add azimuth and zenith limits as parameters
    log ("Add azimuth/zenith limits as parameters to force_gesture2 command");
    // Limits are sent only when the firmware accepts them and both are positive.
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
    // The distance used by the search is dist when positive, otherwise 15.0.
    if (admState != 10) {  // no search while the ADM is in state 10
      if (dist > 0.0) {
        search(0.025, dist, 5000);
      }
      else {
        search(0.025, 15.0, 5000);
      }
    }
  }
  // The target must be present after the gesture and any search, or the call fails before the
  // tolerance check.
  if (!targetPresent() ) {
    throw new TrackerException("Cameras failed to find target");
  }
  double[] currentValues = new double[2];
  // The tolerance check runs only when both limits are positive. A zero or negative value in
  // either one disables it.
  if ( ( (azLimit > 0.0) && (zeLimit > 0.0))) {
    // When az and ze are both negative, no direction was requested. The encoder angles read before
    // the gesture serve as nominal, and the encoder angles now serve as current. Otherwise the
    // requested az/ze are nominal and the corrected target angles are current.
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
    // IEEEremainder wraps each angle into [-π, π] so readings that differ by whole turns compare
    // as equal. For example, 7.0 rad becomes 7.0 − 2π ≈ 0.717.
    currentValues[0] = Math.IEEEremainder(currentValues[0], 2 * Math.PI);
    currentValues[1] = Math.IEEEremainder(currentValues[1], 2 * Math.PI);

    nominalValues[0] = Math.IEEEremainder(nominalValues[0], 2 * Math.PI);
    nominalValues[1] = Math.IEEEremainder(nominalValues[1], 2 * Math.PI);

    double azDiff = Math.abs(currentValues[0] - nominalValues[0]);
    double zeDiff = Math.abs(currentValues[1] - nominalValues[1]);

    log("Delta from Nominal : (" + azDiff + ", " + zeDiff + ")");

    // Exceeding either limit sends the tracker back to the nominal direction and still fails the
    // call.
    if ( (azDiff > azLimit) || (zeDiff > zeLimit)) {
      // move back to nominal location
      log("Moving back to NOMINAL location");
      // With no requested direction, it returns with moveaxis to the wrapped encoder angles.
      // Otherwise move() goes to the requested angles at dist.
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

  // Passes for 1.1.24 and later. For example, 1.1.23 and 0.9.99 fail, while 1.1.24, 1.2.0 and
  // 2.0.0 pass.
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

  // Passes for 1.2.x and later. The build number is not checked.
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
  // The firmware number is read from the tracker on every call, and the last raw value is kept in
  // MCUVersionNumber.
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
  // Only 1 reports follow-me as on. Firmware older than 1.2 always reports off without reading the
  // tag.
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
  // Persists the new setting on the tracker.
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
  // The range is 0.0 to 20.0 inclusive. NaN fails both comparisons and is rejected.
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

//6 DOF specific code
Probe changeProbe = null;
boolean sixDofCapableTrk = false;
private DataTag pointMeasurementTags[] = new DataTag[6];
ProbeInfoParser parser = null;

public boolean sixDofCapable() throws TrackerException {
  DataTag[] tags = new DataTag[1];
  tags[0] = new DataTagUnsigned32("system.serial_type.value");
  long serialTypes = ( (Long) readOneTimeData(tags)[0]).longValue();
  long sixdofNum = 1;
  // Mask of bit 5 (value 32). A serial type of 0x21 has it set, and 0x01 does not.
  sixdofNum = sixdofNum << 5;
  if ( (serialTypes & sixdofNum) == 0) {
    return false;
  }
  return true;
}

private void createMeasurePointTags() {
  // Holds 6 tags for a plain tracker and 13 when six-dof capable. Indexes 0–5 are value/status
  // pairs for azimuth, zenith and distance. Indexes 6–12 are the target type followed by
  // value/status pairs for a, b and c.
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
  // Each probe call first requires a six-dof tracker, then refreshes probes if needed.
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
  // The adapter must be connected and must match the serial number the tracker reports.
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
  // Only a probe that is compensated and on a connected adapter raises a probe change event.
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
  // Only a probe on the adapter currently connected can be activated.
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
  // The tip vector is always written. The timestamp is written only when compensation is requested
  // and the probe is compensated, and calibrationValues[3] is truncated to a long.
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
  // probeStatus is always false here.
  Object[] activeProbe = parser.getActiveProbe(probeStatus, adapter);
  Probe rProbeObj = createProbe(activeProbe);
  return rProbeObj;
}

private String[] availableProbeAdapters() throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  DataTag[] adptIdTags = new DataTag[1];
  adptIdTags[0] = new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value");
  long serialNum = ( (Long)readOneTimeData(adptIdTags)[0]).longValue();
  // Only adapter serial number 1 is read, so the list always has exactly one entry.
  String moefid = getProbeSerialNum(((Long)serialNum).toString());
  String[] availAdapters = new String[] {moefid};
  return availAdapters;
}

public String probeAdapter() throws TrackerException {
  checkIfSixDofCapable();
  checkIfProbeAdapterConnected();
  DataTag[] adptIdTags = new DataTag[1];
  adptIdTags[0] = new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value");
  long serialNum = ( (Long)readOneTimeData(adptIdTags)[0]).longValue();
  String moefid = getProbeSerialNum(((Long)serialNum).toString());
  return moefid;
}

public boolean probeAdapterConnected() throws TrackerException {
  boolean adapterConnected = false;

  // A tracker that is not six-dof always reports no adapter, without reading any tag.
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
    // Probes are reset only when checkIfNeedToResetProbes reports it is needed.
    parser.resetAllProbes();
  }
}
}
