package smx.tracker;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

/**
 *  A tracker as defined in the tracker module for the Cypher series of products
 */
public class TrackerCypher implements TrackerInterface
{
   private Ftp ftpClient = null;
   private int[] measureTypeList = null;
   private boolean generalMeasureFlag = false;
   private boolean readInProgress = false;
   private Filter measureFilter = null;
   private boolean cmdInProgress = false;
   private DatagramSocket dgSocket = null;
   private DatagramSocket bkndDgSocket = null;
   private DatagramSocket factoryBkndDgSocket = null;
   private DatagramPacket packet = null;
   private DatagramPacket bkndPacket = null;
   private DatagramPacket factoryBkndPacket = null;
   private byte[] buf = null;
   private byte[] bkndBuf = null;
   private byte[] factoryBkndBuf = null;

   private DataTag pointMeasurementTags[] = new DataTag[6];
   
   private boolean measureInProgress = false;

   /**
    * This selects the point packet layout: 256-byte or 512-byte buffers, and whether the six-DOF
    * fields are present.
    */
   boolean sixDofCapableTrk = false;


   /**
    * measureInProgress is set last, only after the measure command returns 200. A failure before
    * then leaves the earlier state in place.
    */
   private synchronized void localStartMeasure(MeasureCfg measCfg,
                                               DataTag tags[],
                                               boolean generalMeasureFlag)
            throws TrackerException {
      readyForCommand();
 
      Object typeList = checkAndSendCFGData(measCfg, tags, false,  false, ftpClient,
                                            "\\data\\measure.arg");

      int response = receiveMeasurementData(ftpClient);

      if (response != 200)
         throw exceptionFromResponse(ftpClient, response);

      // The type list and filter are replaced only when the config step returned a type list.
      // Otherwise the previous ones stay in use.
      if (typeList != null) {
         measureTypeList = (int[])typeList;
         measureFilter = measCfg.getFilter();
      }

      this.generalMeasureFlag = generalMeasureFlag;
      measureInProgress = true; 
   }

   /**
    * A new command is refused while any measurement or command is in progress.
    */
   private void readyForCommand() throws InterfaceBusyException,NotConnectedException
   {
      if (!isConnected()) throw new NotConnectedException();
      if (isMeasuring() || cmdInProgress) throw new InterfaceBusyException("Measure or cmd in progress");
   }

   private void sendMeasureCfg(Ftp ftpClient, MeasureCfg measCfg,
                                    DataTag tags[], String fileName)
   throws TrackerException
   {
      TrackerException trkExc = null;

      try {
         int ftpResp = ftpClient.sendStart(fileName);
         if (ftpResp != 150)
            throw exceptionFromResponse(ftpClient, ftpResp);
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }

      try {
         ftpClient.sendLine("maxobs=" + "0");
         ftpClient.sendLine("nsamps=" + measCfg.getSamplesPerObservation());

         sendStartTrigger(ftpClient, measCfg);

         // Continuation trigger
         sendContinueTrigger(ftpClient, measCfg);

         sendFilter(ftpClient, measCfg);

         // Tags are sent one line each, in array order.
         for (int i = 0 ; i < tags.length ; i++) {
            ftpClient.sendLine("tag="+tags[i].getName());
         }
      }
      catch (FtpException ftpExc) {
         trkExc = convertFtpExc(ftpExc);
      }
      catch (TrackerException tExc) {
         trkExc = tExc;
      }
      finally {
         // sendEnd always runs so the transfer is closed even when a line failed. The first error
         // recorded wins, and later ones are dropped.
         try {
            int ftpResp = ftpClient.sendEnd(10000);
            if (ftpResp != 226 && trkExc == null)
               trkExc = exceptionFromResponse(ftpClient, ftpResp);
         }
         catch (FtpException ftpExc) {
            if (trkExc == null) trkExc = convertFtpExc(ftpExc);
         }
      }

      if (trkExc != null) throw trkExc;

   }

   private int receiveMeasurementData(Ftp ftpClient) throws TrackerException {

      try {
         dgSocket = new DatagramSocket();
         // Socket receive calls now throw SocketTimeoutException after 5000 ms without a datagram,
         // instead of blocking forever.
         dgSocket.setSoTimeout( 5000 );

         byte hostIP[] = ftpClient.getIPAddress().getAddress();
         int dataPort = dgSocket.getLocalPort();
         int dataIP[] = new int[4];

         for (int i = 0; i < 4; i++) {
            // Java bytes are signed, so octets at or above 128 come back negative. Adding 256
            // restores them, so -64 becomes 192.
            dataIP[i] = hostIP[i];

            if (dataIP[i] < 0) {
               dataIP[i] += 256;
            }
         }

         // The port is split into high and low bytes in the PORT style. For example, port 50000 is
         // sent as 195,80, because 195*256 + 80 = 50000.
         return ftpClient.command("measure" + " " + dataIP[0] + "," + dataIP[1] + "," +
                           dataIP[2] + "," +
                           dataIP[3] + "," + dataPort / 256 + "," + dataPort % 256,
                           10000);
      }
      catch (SocketException sockExc)
      {
         // This closes the socket so its local port is not left bound after the measure command
         // fails to go out.
         if (dgSocket != null)
            dgSocket.close();

         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc)
      {
         throw convertFtpExc(ftpExc);
      }

   }

   private void sendStartTrigger(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      StartTrigger sTrig = measCfg.getStartTrigger();

      if (sTrig instanceof ExternalStartTrigger) {
         ftpClient.sendLine("start_type="+"digio");
      }
      else if (sTrig instanceof NullStartTrigger) {
         ftpClient.sendLine("start_type="+"nopause");
      }
      else {
         throw new UnsupportedFeatureException("Unknown start trigger");
      }
   }

   private void sendContinueTrigger(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      ContinueTrigger cTrig = measCfg.getContinueTrigger();

      if (cTrig instanceof NullContinueTrigger) {
         ftpClient.sendLine("nth_type="+"noseq");
      }
      else if (cTrig instanceof ExternalContinueTrigger) {
         ftpClient.sendLine("nth_type="+"digio");
      }
      else if (cTrig instanceof IntervalTrigger) {
         ftpClient.sendLine("nth_type="+"time");
         ftpClient.sendLine("obsrate="+((IntervalTrigger)cTrig).getObservationRate());
      }
      else if (cTrig instanceof DistanceTrigger) {
         ftpClient.sendLine("nth_type="+"distance");
         ftpClient.sendLine("distance="+((DistanceTrigger)cTrig).getDistance());
      }
      else {
         throw new UnsupportedFeatureException("Unknown continue trigger");
      }
   }

   private void sendFilter(Ftp ftpClient, MeasureCfg measCfg)
   throws FtpException,TrackerException
   {
      Filter filter = measCfg.getFilter();
      if (filter instanceof NullFilter) {
         ftpClient.sendLine("filter="+"none");
      }
      else if (filter instanceof AverageFilter) {
         ftpClient.sendLine("filter="+"firstorder");
      }
      else if (filter instanceof StdDevFilter) {
         ftpClient.sendLine("filter="+"stddev");
      }
      else if (filter instanceof AdaptiveFilter) {
         ftpClient.sendLine("filter="+"adaptive");
         ftpClient.sendLine("sdm="+((AdaptiveFilter)filter).getSdm());
         // Without an AdaptiveFilterInternal, the mask is 0xFFFF (65535), which masks every status
         // bit.
         int statusMask = 0xFFFF;
         //Note that by default all status bits are masked
         if (filter instanceof AdaptiveFilterInternal) {
            statusMask = ((AdaptiveFilterInternal)filter).getStatusMask();
         }
         ftpClient.sendLine("statusmask="+statusMask);
      }
      else if (filter instanceof InterpolationFilter) {
         ftpClient.sendLine("filter="+"linearinterpolation");
      }
      else {
         throw new UnsupportedFeatureException("Unknown filter");
      }
   }

   private static TrackerException exceptionFromResponse(Ftp ftpClient,
                                                         int response)
   {
      String serverText;

      // If the response text itself cannot be fetched, the code is ignored and a
      // CommunicationException is returned.
      try { serverText = ftpClient.getLastResponse(); }
      catch (FtpException ftpExc) {
         return new CommunicationException("Unexpected FTP exception " +
                                           "while getting last response");
      }

      switch (response) {

      case 340:
         return new RequestException(serverText);

      case 421:
      case 425:
      case 428:
      case 429:
      case 520:
      case 530:
         return new CommunicationException(serverText);

      case 450:
      case 452:
      case 454:
      case 455:
      case 456:
      case 555:
         return new InternalTrackerException(serverText);

      case 453:
         return new InternalDeviceFailureException(serverText);

      case 500:
      case 501:
      case 503:
         return new BadCommandException(serverText);

      case 550:
         return new PermissionException(serverText);

      case 552:
      case 557:
         return new FileAccessException(serverText);

      case 556:
      case 558:
         // These codes carry a hexadecimal reason as their second token, and that reason is
         // decoded further.
         return exceptionFromReason(serverText);

      default:
         return new TrackerException(serverText);
      }

   }

   private static TrackerException convertFtpExc(FtpException ftpExc)
   {
      // Rethrowing lets catch clauses dispatch on the subtype. FtpException must stay last as the
      // fallback, or it would hide the specific cases.
      try { throw ftpExc; }
      catch (FtpAbortedException trappedExc) {
         return new AbortedException();
      }
      catch (FtpAlreadyConnectedException trappedExc) {
         return new AlreadyConnectedException();
      }
      catch (FtpBusyException trappedExc) {
         return new InterfaceBusyException("FTP is busy");
      }
      catch (FtpNoResponseException trappedExc) {
         return new NoResponseException();
      }
      catch (FtpNotConnectedException trappedExc) {
         return new NotConnectedException();
      }
      catch (FtpException trappedExc) {
         return new CommunicationException("Unexpected FTP exception");
      }
   }

   private static TrackerException exceptionFromReason(String serverText)
   {
      StringTokenizer st = new StringTokenizer(serverText);
      // the first token is the response code
      st.nextToken();
      // The reason is parsed as hex. For example, "556 001B" gives 0x1B, and the exception text is
      // "Code: 27" because it is printed in decimal.
      String reasonToken = st.nextToken();
      int reason;

      try {
         reason = Integer.parseInt(reasonToken, 16);
      }
      catch (NumberFormatException nfExc) {
         return new CommunicationException("FTP response string not in " +
                                           "expected format");
      }

      String excTxt = "Code: " + reason;

      switch (reason) {
      case 0x0001:
         return new DeviceLockedException(excTxt);

      case 0x0002:
      case 0x0003:
      case 0x0004:
      case 0x0008:
      case 0x0009:
      case 0x000A:
      case 0x000B:
      case 0x000C:
      case 0x000E:
      case 0x0010:
      case 0x0011:
      case 0x0019:
      case 0x0030:
         return new InternalTrackerException(excTxt);

      case 0x0005:
      case 0x000F:
      case 0x0017:
      case 0x0044:
         return new MotorStateException(excTxt);

      case 0x0006:
      case 0x0013:
         return new LaserStateException(excTxt);

      case 0x000D:
         return new NoTargetException(excTxt);

      case 0x0012:
         return new DoubleFaultException(excTxt);

      case 0x001B:
      case 0x0031:
         return new DistanceSetException(excTxt);

      case 0x001E:
         return new TrackingStateException(excTxt);

      case 0x0045:
         return new InternalDeviceFailureException(excTxt);

      case 0x0046:
         return new HardwareNotInstalledException(excTxt);

      default:
         return new TrackerException(excTxt);
      }

   }

   /**
    * Codes 1 to 4 are unsigned 8, 16 and 32 bit values and double, matching the cases in
    * readDataElement. Any other tag type is rejected before anything is read.
    */
   private static int[] createTypeList(DataTag tags[])
   throws TrackerException
   {
      int nValues = tags.length;
      int typeList[] = new int[nValues];
      for (int i=0; i < nValues; i++) {
         if (tags[i] instanceof DataTagUnsigned8) {
            typeList[i] = 1;
         }
         else if (tags[i] instanceof DataTagUnsigned16) {
            typeList[i] = 2;
         }
         else if (tags[i] instanceof DataTagUnsigned32) {
            typeList[i] = 3;
         }
         else if (tags[i] instanceof DataTagDouble) {
            typeList[i] = 4;
         }
         else {
            throw new UnsupportedFeatureException("Unknown data tag");
         }
      }

      return typeList;
   }

   // Implementation of TrackerInterface --------------------------------------

   @Override
   public MeasureData[] readMeasureData(int nObs) throws TrackerException
   {
      testAndSetReadData(true);

      try {
         return readData(ftpClient, nObs, measureTypeList, measureFilter);
      }
      catch (IOException exc) {
         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }
      finally {
         releaseReadData();
      }

   }
   

   private void testAndSetReadData(boolean generalMeasureFlag)
   throws TrackerException
   {
      // The check and the flag are set under the lock, but the read itself runs without holding
      // it. readInProgress is what keeps out a second reader until releaseReadData clears it.
      synchronized (this) {
         if (!isConnected()) throw new NotConnectedException();
         // The flag separates general reads from point reads. Reading one kind while the other
         // kind is running reports no data.
         if (!isMeasuring() || generalMeasureFlag != this.generalMeasureFlag)
            throw new NoDataAvailableException();
         if (readInProgress) throw new InterfaceBusyException("Read in progress");
         readInProgress = true;
      }
   }

   private MeasureData[] readData(Ftp fc, int nObs,
                                  int typeList[],
                                  Filter filter)
   throws IOException,FtpException
   {
      MeasureData mdata[] = new MeasureData[nObs];

      for (int i = 0; i < nObs; i++) {
         if (filter instanceof StdDevFilter)
            //if this filter is defined, the amount of data coming back will double
            buf = new byte[((typeList.length*8)+8)*2];
         else
            buf = new byte[(typeList.length*8)+8];
         packet = new DatagramPacket(buf, buf.length);
         receiveDgPacket(dgSocket, packet);
         ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData());
         DataInputStream dis = new DataInputStream(bais);
         Object measValues[] = new Object[typeList.length];

         // The first int is whole seconds and the second is microseconds. For example, 12 and
         // 500000 give 12.5.
         double seconds = (long)dis.readInt();
         seconds += (long)dis.readInt()/1000000.0;

         // Values are decoded in type list order, which follows the order of the tags handed to
         // createTypeList.
         for (int j=0; j < typeList.length; j++) {
            measValues[j] = readDataElement(dis,typeList[j]);
         }

         MeasureStdDev stddev;
         if (filter instanceof StdDevFilter) {
            //standard deviation values come back as the second part
            //of the packet, and the amount of data coming back will
            //double.
            Object measStdDevs[] = new Object[typeList.length];
            for (int j=0; j < typeList.length; j++) {
               //read in the rest of the packet
               measStdDevs[j] = readDataElement(dis, typeList[j]);
            }
            stddev = new MeasureStdDev(measStdDevs);
         }
         else {
            stddev = null;
         }
         mdata[i] = new MeasureData(seconds, measValues, stddev);
      }

      return mdata;
   }
   
   private void releaseReadData() {
      readInProgress = false;
   }
   
   // Every element takes 8 bytes in the packet
   private Object readDataElement(DataInputStream dis, int type)
   throws FtpException,IOException
   {
      Object value = null;

      switch (type) {
      case 1: // unsigned 8 bit
         short b = (short)dis.readByte();
         // Masking undoes sign extension, so byte -1 becomes 255.
         b &= 0x00FF;
         value = new Short(b);
         dis.skip(7);
         break;
      case 2: // unsigned 16 bit
         value = new Integer(dis.readUnsignedShort());
         dis.skip(6);
         break;
      case 3: // unsigned 32 bit
         // Masking keeps the low 32 bits as an unsigned value, so -1 becomes 4294967295.
         value = new Long((long)dis.readInt()&0x00000000FFFFFFFFL);
         dis.skip(4);
         break;
      case 4: // double
         value = new Double(dis.readDouble());
         break;
      }

      return value;

   }

   @Override
   public synchronized void stopMeasure() throws TrackerException {
      localStopMeasure(true);
   }
   
   private synchronized void localStopMeasure(boolean generalMeasureFlag)
            throws TrackerException {
      if (!isConnected()) throw new NotConnectedException();

      if (isMeasuring() && this.generalMeasureFlag == generalMeasureFlag) {
         try {
            ftpClient.command("measure", 10000);
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpIOException ioExc) {
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpNoResponseException noRExc) {
            dgSocket.close();
            packet = null;
            measureInProgress = false;
         }
         catch (FtpException ftpExc) {
            throw convertFtpExc(ftpExc);
         }
      }
   }

   @Override
   public void startMeasurePoint(MeasureCfg measCfg)
   throws TrackerException
   {
      localStartMeasure(measCfg, pointMeasurementTags, false);
   }

   @Override
   public MeasurePointData[] readMeasurePointData(int nObs)
   throws TrackerException
   {
      testAndSetReadData(false);

      try {
         return readPointData(ftpClient, nObs, measureFilter);
      }
      catch (IOException exc) {
         throw new CommunicationException("measurement data exception");
      }
      catch (FtpException ftpExc) {
         throw convertFtpExc(ftpExc);
      }
      finally {
         releaseReadData();
      }

   }
   
   private MeasurePointData[] localReadPointData(Ftp fc, int nObs, 
                                                    Filter filter, 
                                                    boolean backgnd,
                                                    boolean factory)
   throws IOException,FtpException
   {
      final double timeRes = 1000000.0;
      double zBoards = 0.0, tBoards = 0.0, bBoards = 0.0;
      int zStatus = -1, tStatus = -1, bStatus = -1;
      boolean fullDof = false;

      MeasurePointData mpdata[] = new MeasurePointData[nObs];

      // Six DOF capable tracker returns more bytes
      int bufferSz = (sixDofCapableTrk)? 256*2 : 256; 

      for (int i = 0; i < nObs; i++) {
         ByteArrayInputStream bais;
         
         if(!backgnd) {
            buf = new byte[bufferSz];
            packet = new DatagramPacket(buf, buf.length);
            receiveDgPacket(dgSocket, packet);

            if (packet == null)
               throw new IOException();

            bais = new ByteArrayInputStream(packet.getData());
         } else if (factory)  {
            factoryBkndBuf = new byte[bufferSz];
            factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
            receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);

            if (factoryBkndPacket == null)
               throw new IOException();

            bais = new ByteArrayInputStream(factoryBkndPacket.getData());
         } else {
            bkndBuf = new byte[bufferSz];
            bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
            receiveDgPacket(bkndDgSocket, bkndPacket);

            if (bkndPacket == null)
               throw new IOException();

            bais = new ByteArrayInputStream(bkndPacket.getData());
         }     
         
         DataInputStream dis = new DataInputStream(bais);

         double seconds = (long)dis.readInt();
         seconds += (long)dis.readInt() / timeRes;

         double azimuth = ((Double)readDataElement(dis, 4))
               .doubleValue();  /* In Radians */
         /* remainder to keep range -pi <= azimuth <= pi */
         azimuth = Math.IEEEremainder(azimuth, 2.0 * Math.PI); 
         int aziStatus = ((Integer)readDataElement(dis, 2))
               .intValue();

         double elevation = 
                  ((Double)readDataElement(dis, 4)).doubleValue(); /* In Radians */
         // remainder to keep range -pi <= elevation <= pi
         elevation = Math.IEEEremainder(elevation, 2.0 * Math.PI);
         int elevStatus = 
                  ((Integer)readDataElement(dis, 2)).intValue();

         double distance = 
                  ((Double)readDataElement(dis, 4)).doubleValue();
         int distStatus = 
                  ((Integer)readDataElement(dis, 2)).intValue();
         // OR-ing the three status words gives one word that is zero only when all of them are
         // zero. The z, t and b statuses are added only for type 8 packets.
         int rawStatus = aziStatus | elevStatus | distStatus; //raw status is the
         //integer bitwise OR of these raw values--only error if nonzero

         if (sixDofCapableTrk) {
            long type = ((Long)readDataElement(dis, 3)).longValue();
            zBoards = ((Double)readDataElement(dis, 4)).doubleValue(); 
            zStatus = ((Integer)readDataElement(dis, 2)).intValue();  
            tBoards = ((Double)readDataElement(dis, 4)).doubleValue(); 
            tStatus = ((Integer)readDataElement(dis, 2)).intValue(); 
            bBoards = ((Double)readDataElement(dis, 4)).doubleValue(); 
            bStatus = ((Integer)readDataElement(dis, 2)).intValue(); 

            if (type == 8L) {  // type 8L it is six DOF
               rawStatus |= zStatus;
               rawStatus |= tStatus;
               rawStatus |= bStatus;
               fullDof = true;
            }
         } 

         /* error bits of measured values */        
         int status = 0;

         // Status 0 means no error bits are set. Status 2 means bit 0 is set, and status 1 means
         // some other bit is set. For example, rawStatus 0x4 gives 1, and 0x5 gives 2.
         if(rawStatus == 0) 
            status = 0;
         else if((rawStatus & 1) != 0)
            status = 2;
         else
            status = 1;

         MeasurePointStdDev pointStdDev = null;

         if ((filter instanceof StdDevFilter)) {
            double sixDofAzimuth = -1.0,
                   sixDofElevation = -1.0,
                   sixDofDistance = -1.0;

            double azimuthStdDev = ((Double)readDataElement(dis, 4)).doubleValue();
            // The standard deviation is reduced with a period of pi rather than 2*pi.
            azimuthStdDev = Math.IEEEremainder(azimuthStdDev, Math.PI);
            // Each 8-byte skip passes over the slot that holds a status word in the value section,
            // so each standard deviation lines up with its value.
            dis.skip(8);
            double elevationStdDev = ((Double)readDataElement(dis, 4)).doubleValue();
            elevationStdDev = Math.IEEEremainder(elevationStdDev, Math.PI);
            dis.skip(8);
            double distanceStdDev = ((Double)readDataElement(dis, 4)).doubleValue();

            if (sixDofCapableTrk) {
               // The first skip passes the distance status slot and the second passes the type
               // slot. This matches the value-section layout ahead of the z, t and b entries.
               dis.skip(8);
               dis.skip(8);
               sixDofAzimuth = ((Double)readDataElement(dis, 4)).doubleValue();
               dis.skip(8);
               sixDofElevation = ((Double)readDataElement(dis, 4)).doubleValue();
               dis.skip(8);
               sixDofDistance = ((Double)readDataElement(dis, 4)).doubleValue();
            }

            pointStdDev = new MeasurePointStdDev(
                  azimuthStdDev, elevationStdDev, distanceStdDev, 
                  sixDofAzimuth, sixDofElevation, sixDofDistance,
                  sixDofCapableTrk);
         }

         // values out of range with an ok status are dropped and read again
         double tinyValue = 1e-25;
         double bigValue = 1.0e10;
         boolean skipFl = false;
         if( (( Math.abs(azimuth) < tinyValue) && aziStatus == 0) ||
              ((Math.abs(elevation) < tinyValue) && elevStatus == 0) || 
              (( distance < tinyValue) && distStatus == 0) ||      
              ((Math.abs(azimuth) > bigValue) && aziStatus == 0) ||
              ((Math.abs(elevation) > bigValue) && elevStatus == 0) || 
              ((distance > bigValue) && distStatus == 0)||
              (sixDofCapableTrk && (Math.abs(zBoards) < tinyValue) && zStatus == 0)  ||
              (sixDofCapableTrk && (Math.abs(tBoards) < tinyValue) && tStatus == 0)  ||
              (sixDofCapableTrk && (Math.abs(bBoards) < tinyValue) && bStatus == 0)
            ) {
            skipFl = true;
            i--;
         }
        
         //only add to output array if not skipping
         if (!skipFl) {
            mpdata[i] = new MeasurePointData(seconds, azimuth, elevation, distance, 
                  status, pointStdDev, zBoards, tBoards, bBoards, sixDofCapableTrk, fullDof);
         }
      }

      return mpdata;
   }
   
   private MeasurePointData[] readPointData(Ftp fc, int nObs, Filter filter)
   throws IOException,FtpException
   {
      return localReadPointData(fc, nObs, filter, false, false);
   }

   @Override
   public synchronized void stopMeasurePoint()
   throws TrackerException
   {
      localStopMeasure(false);
   }

   @Override
   public synchronized void startBkndMeasure(MeasureCfg measCfg,
                                             DataTag tags[])
   throws TrackerException
   {
      localStartBkndMeasure(measCfg, tags, true, false);
   }

   @Override
   public synchronized void startFactoryBkndMeasure(MeasureCfg measCfg,
                                             DataTag tags[])
   throws TrackerException
   {
      localStartBkndMeasure(measCfg, tags, true, true);
      
   }   
}
