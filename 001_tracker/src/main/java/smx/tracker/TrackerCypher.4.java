package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerCypher implements TrackerInterface {

  ///////////////  Class variables and constants ///////////////////

  private static final int TYPICAL_MSG_SIZE = 256;

  ////////////////  Instance variables ////////////////////////////////////

  private Ftp ftpClient = null;

  private int[] bkndMeasureTypeList = null;
  private boolean bkndReadInProgress = false;
  private boolean bkndGeneralMeasureFlag = false;
  private Filter bkndMeasureFilter = null;

  private int[] factoryBkndMeasureTypeList = null;
  private boolean factoryBkndReadInProgress = false;
  private boolean factoryBkndGeneralMeasureFlag = false;
  private Filter factoryBkndMeasureFilter = null;

  private DatagramSocket bkndDgSocket = null;
  private DatagramSocket asyncSocket = null;
  private DatagramSocket factoryBkndDgSocket = null;

  private DatagramPacket bkndPacket = null;
  private DatagramPacket asyncPacket = null;
  private DatagramPacket factoryBkndPacket = null;

  private byte[] bkndBuf = null;
  private byte[] asyncBuf = null;
  private byte[] factoryBkndBuf = null;

  private BufferedReader asyncInput = null;

  private boolean asyncReadInProgress = false;
  private boolean asyncReadInterrupted = false;

  private DataTag[] pointMeasurementTags = new DataTag[6];
  private boolean bkndMeasureInProgress = false;
  private boolean factoryBkndMeasureInProgress = false;

  Probe changeProbe = null;

  // Starts a regular or factory background measurement and records its
  // type list, filter and measurement flags.
  private synchronized void localStartBkndMeasure(MeasureCfg config,
                                                  DataTag[] dataTagList,
                                                  boolean flag,
                                                  boolean factoryFlag)
                                                  throws TrackerException
    {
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

    // The UDP socket is opened only after the configuration has been sent.
    int rc = receiveBkndMeasurementData(ftpClient, factoryFlag);
    if (rc != 200)
      throw exceptionFromResponse(ftpClient, rc);

    // Update measurement data members depending on measurement type.
    if (factoryFlag) {
      // A null type list keeps the previous type list and filter in use for later reads.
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
    DatagramSocket tempDgSocket = null;

    try {
      tempDgSocket = new DatagramSocket();
      // The 5 s timeout lets blocked receives on this socket recheck the connection.
      tempDgSocket.setSoTimeout(5000);

    byte[] octets = ftpClient.getIPAddress().getAddress();
    int port = tempDgSocket.getLocalPort();

    // Convert the signed IP address bytes into unsigned integers.
    int[] ip = new int[4];
    for (int i = 0; i < 4; i++) {
      // Java bytes are signed, so an octet such as 192 arrives as -64, and adding 256 restores
      // 192.
      ip[i] = octets[i];
      if (ip[i] < 0) ip[i] += 256;
      }

    // the command to the CYPHER indicating were to start sending
    // the measurement UDP datagrams should be issued, and these data packets
    // expected to show up.
    String command = "bkndmeasure ";
    if (factoryFlag) command += "2 ";
    else command += "1 ";
    // The address and port go out as six decimal fields, with the port split into high and low
    // bytes; for example, port 50000 becomes "195,80" because 195*256+80 = 50000.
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
    MeasureData[] dataBlock = null;

    boolean replyTimeout;
    // An FtpException retries the whole read. Each pass releases the read flag in finally and
    // takes it again, so a stop or disconnect between passes ends the loop with an exception.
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
    // The socket timeout set when the socket is opened only wakes this loop so the connection can
    // be checked. While connected, it waits indefinitely for a datagram.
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

    // Zero entries returns an empty array without receiving anything.
    MeasureData[] dataBlock = new MeasureData[numEntries];
    MeasureData entry = null;

    ByteArrayInputStream bais;
    DataInputStream dataIn;

    // Each datagram holds a timestamp followed by the data elements, and with
    // a standard deviation filter also the standard deviation elements.
    for (int j = 0; j < numEntries; j++) {
      if (factoryFlag) {
        // Each datagram is an 8-byte timestamp plus 8 bytes per type. With three types that is 32
        // bytes, and a standard deviation filter doubles it to 64.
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
      // The timestamp is whole seconds followed by microseconds; for example, 12 and 500000 give
      // 12.5.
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
    if (!isConnected()) throw new NotConnectedException();

    if (factoryFlag) {
      // Nothing happens unless the running measurement is of the requested kind. So
      // stopBkndMeasure leaves a point measurement running, and stopBkndMeasurePoint leaves a
      // general one.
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
    // Passing false marks this as a point measurement. Only point reads and point stops then apply
    // to it.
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

    // The first argument false requires a point measurement to be running on the regular channel.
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

    // Point reads use the factory channel's filter and flags.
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
    readyForCommand();
    if (asyncRunning()) throw new
      InterfaceBusyException("Async already running");

    try {
      asyncSocket = new DatagramSocket();
      // As with measurement data, the 5 s timeout only lets the receive loop recheck the
      // connection.
      asyncSocket.setSoTimeout(5000);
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
      int rc = ftpClient.command(command, 10000);

      // Flags are reset on every start, so a reader left interrupted by an earlier session does
      // not block this one.
      asyncReadInterrupted = false;
      asyncReadInProgress = false;

      if (rc != 228 && rc == 556) throw exceptionFromResponse(ftpClient, rc);
    }
    catch (FtpException e) {
      // On failure the socket is closed and nulled, because asyncRunning treats any non-null
      // socket as running.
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
    readyForCommand();
    // Stopping when not running is a no-op rather than an error.
    if (!asyncRunning()) return;
    try {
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
    AsyncMsg msg = null;

    ByteArrayInputStream bais;
    DataInputStream dataIn;

    synchronized(this) {
      // Reading before startAsync gives NoDataAvailableException instead of blocking.
      if (!asyncRunning()) throw new NoDataAvailableException();
      asyncReadInProgress = true;
      }

    try {
      // Datagrams that build no message are dropped, and the next one is read. This covers an
      // absent battery, a nonzero external temperature status, a probe-change value other than 1,
      // and unknown selectors.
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

          // The header is an unsigned 16-bit selector, a status byte and a flag byte. Eight
          // payload bytes follow: an int plus 4 skipped bytes when the status is 1, otherwise a
          // double.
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
          // Integer division drops the milliseconds before the conversion, so the time is in whole
          // seconds.
          double atTime = System.currentTimeMillis() / 1000;

          switch (selector) {
            // Battery alarms
            case 1:
            case 2:
              int battery = 1;
              if (selector == 2) battery = 2;
              if (batteryPresent(battery))
                msg = new Alarm(battery, on, atTime, -1, Double.toString(asyncValue));
              break;

            case 3:
              DataTag extTempStatus = new DataTagUnsigned16("weather.device.temperature.ext1.reading.status");
              DataTag[] dtList = new DataTag[1];
              dtList[0] = extTempStatus;
              Object[] resultList = null;
              // This queries the tracker in the middle of the read. The alarm is passed on only
              // when the external temperature status reads 0.
              resultList = readOneTimeData(dtList);
              int extTempStatusInt = ((Integer)resultList[0]).intValue();
              if (extTempStatusInt == 0)
                msg = new Alarm(selector, on, atTime, -1, Double.toString(asyncValue));
              break;
            case 21:
            case 22:
            case 23:
            case 24:
              // The integer value stays 0 unless the status byte was 1, so a button reported as a
              // double always reads as released.
              boolean newState = (integerValue != 0);
              msg = new ProbeButtonChange(selector, newState, atTime, -1, Double.toString(asyncValue));
              break;
            case 4:
                msg = new Alarm(selector, on, atTime, -1, Double.toString(asyncValue));
              break;

            // targetType
            case 11:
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
            throw new NoDataAvailableException();
        }
      }
    }
    finally {
      synchronized(this) {
        asyncReadInProgress = false;
        // The reader does not return while asyncReadInterrupted is set. It leaves only after the
        // flag is cleared and this object is notified.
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
              // Only exact class matches are kept, so a subclass of the requested history type is
              // left out. Lines that fail to parse are skipped.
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
      // receiveEnd always runs to close the transfer. A response other than 226 replaces an
      // earlier error, while an FtpException from it is kept only when no earlier error was
      // recorded.
      try {
        int rc = ftpClient.receiveEnd();
        if (226 != rc) te = exceptionFromResponse(ftpClient, rc);
      }
      catch (FtpException e) {
        if (te == null) te = convertFtpExc(e);
      }
    }
    if (te != null) throw te;
    // An empty history is reported as NoDataAvailableException, so callers never get an empty
    // array.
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
        // The first character of the first token selects the record kind. An empty line or an
        // unknown letter becomes DataFormatException.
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

}
