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
 * tracker command implementations for the Vector command set
 */ 

public class TrackerVector implements TrackerInterface
{		
    // FTP client used for issuing commands
    private Ftp ftpClient = null;
	
    // defines the sequence of types, set in startMeasure, used in readData method
    private int measureTypeList[] = null;
	
    // stores if current measurement is a real measurement
    // or a "dummy" measurement for getCoordinate
    private boolean generalMeasureFlag = false;
	
    // flag to indicate read operation in progress
    private boolean readInProgress = false;

    // measurement filter
    private Filter measureFilter= null;	

    // command in progress
    private boolean cmdInProgress = false;

    // UDP socket for measurement data
    private DatagramSocket dgSocket = null;

    // UDP socket for background measurement data
    private DatagramSocket bkndDgSocket = null;
    
    // UDP socket for factory background measurement data
    private DatagramSocket factoryBkndDgSocket = null;

    // datagram packet for measurement data
    private DatagramPacket packet = null;
	
    // datagram packet for background measurement data
    private DatagramPacket bkndPacket = null;
    
    // datagram packet for factory background measurement data
    private DatagramPacket factoryBkndPacket = null;		

    // buffer for measurement data
    private byte[] buf = null;	

    // buffer for background measurement data
    private byte[] bkndBuf = null;
    
    // buffer for factory background measurement data
    private byte[] factoryBkndBuf = null;

    // the data tags used for point measuring
    private DataTag[] pointMeasurementTags = new DataTag[6];

    // indicates if a measurement is in progress
    private boolean measureInProgress = false;		

    public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
	localStartMeasure(cfg,tags,true);
    }

    private synchronized void localStartMeasure(MeasureCfg cfg, DataTag[] tags, boolean generalMeasureFlag) throws TrackerException {
	final int[] types;
		
	// Fails if a measurement or command is already running, so a second start must follow a stop.
	readyForCommand();
	Object obj = checkAndSendCFGData(cfg,tags,false,false,ftpClient,"\\data\\measure.arg");
		
	int resp = receiveMeasurementData(ftpClient);
	if (resp != 200)
	    throw exceptionFromResponse(ftpClient,resp);
		
	// A null result keeps the type list and filter of the previous measurement.
	if (obj != null) {
	    types = (int[]) obj;
	    measureTypeList = types;
	    measureFilter = cfg.getFilter();
	}
		
	// The flag records which start was used. Reads and stops with the other flag are refused or
	// ignored.
	this.generalMeasureFlag = generalMeasureFlag;
	// Set only after the tracker answered 200. Any earlier failure leaves no measurement flagged.
	measureInProgress = true;
    }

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
	    try {
		// sendEnd always runs, so the transfer is closed even when sending a line failed.
		resp = ftp.sendEnd(10000);
		if (resp != 226) {
		    // The first error is kept, and a later end-of-transfer failure does not replace it.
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
			
	    // A new socket on a free local port is opened for every start. Its 5000 ms timeout limits
	    // each packet wait.
	    dgSocket = new DatagramSocket();
	    dgSocket.setSoTimeout(5000);
	    byte[] b = ftp.getIPAddress().getAddress();
	    int port = dgSocket.getLocalPort();
	    int nums[] = new int[4];
			
	    for (int i=0; i<4; i++) {
		// Java bytes are signed, so 192 arrives as -64 and is lifted back to 0..255.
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
		
	if (trigger instanceof ExternalStartTrigger) {
	    ftp.sendLine("start_type=digio");
	} else if (trigger instanceof NullStartTrigger) {
	    ftp.sendLine("start_type=nopause");
	} else
	    throw new UnsupportedFeatureException("Unknown start trigger");
    }
	
    private void sendContinueTrigger(Ftp ftp, MeasureCfg cfg) throws FtpException, TrackerException {
		
	ContinueTrigger trigger = cfg.getContinueTrigger();
		
	if (trigger instanceof NullContinueTrigger) {
	    ftp.sendLine("nth_type=noseq");
	} else if (trigger instanceof ExternalContinueTrigger) {
	    ftp.sendLine("nth_type=digio");
	} else if (trigger instanceof IntervalTrigger) {
	    // Interval and distance triggers each need one extra parameter line after the type.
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
	if (filter instanceof NullFilter) 
	    ftp.sendLine("filter=none");
	else if (filter instanceof AverageFilter) 
	    ftp.sendLine("filter=firstorder");
	else if (filter instanceof StdDevFilter) 
	    ftp.sendLine("filter=stddev");
	else if (filter instanceof AdaptiveFilter) {
	    // 0xFFFF is sent as 65535 unless an AdaptiveFilterInternal supplies its own mask.
	    int mask = 0xFFFF;
	    ftp.sendLine("filter=adaptive");
	    ftp.sendLine("sdm="+((AdaptiveFilter)filter).getSdm());

	    // Only reached when the filter is also an AdaptiveFilter.
	    if (filter instanceof AdaptiveFilterInternal)
		mask = ((AdaptiveFilterInternal)filter).getStatusMask();

	    ftp.sendLine("statusmask="+mask);
			
	} else
	    throw new UnsupportedFeatureException("Unknown filter");
    }	


    private static TrackerException exceptionFromResponse(Ftp ftp, int resp) {
	String resString = null;
	TrackerException trackExc;
		
	try {
	    resString = ftp.getLastResponse();
	} catch (FtpException fe) {
	    // If the last response cannot be read, no code mapping is done.
	    return new CommunicationException("Unexpected FTP exception while getting last response");
	}
		
	// Reply codes 556 and 558 carry a reason code that is mapped further by exceptionFromReason.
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
	
	
    private static TrackerException convertFtpExc(FtpException fex) {
	TrackerException trackExc;
		
	try {
	    // Rethrowing lets the catch clauses pick the subtype. The base FtpException must stay
	    // last, or it would catch every case.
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
	
	
    private static TrackerException exceptionFromReason(String resString) {
		
	StringTokenizer st = new StringTokenizer(resString);
	st.nextToken();
	String numString = st.nextToken();
	final int code;
	try {
	    // The second whitespace token is read as hex, so "556 1E ..." gives 30, a
	    // TrackingStateException. The case labels below are these decimal values.
	    code = Integer.parseInt(numString,16);
	} catch (NumberFormatException n) {
	    return new CommunicationException("FTP response string not in expected format");
	}
	// The returned message carries only the decimal code, not the tracker text.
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

    private static int[] createTypeList(DataTag[] tags) throws TrackerException {
	int len = tags.length;
	int[] result = new int[len];
		
	// Codes 1 to 4 are the type values decoded by readDataElement.
	for (int i=0; i<len; i++) {
	    if (tags[i] instanceof DataTagUnsigned8)
		result[i] = 1;
	    else if (tags[i] instanceof DataTagUnsigned16)
		result[i] = 2;
	    else if (tags[i] instanceof DataTagUnsigned32)
		result[i] = 3;
	    else if (tags[i] instanceof DataTagDouble)
		result[i] = 4;
	    else
		throw new UnsupportedFeatureException("Unknown data tag");
	}
	return result;
    }
	
    public MeasureData[] readMeasureData(int n) throws TrackerException {
	MeasureData[] result = null;
		
	testAndSetReadData(true);
		
	try {
	    result = readData(ftpClient,n,measureTypeList,measureFilter);			
	} catch (IOException ioe) {
	    throw new CommunicationException("measurement data exception");
	} catch (FtpException fe) {
	    throw convertFtpExc(fe);
	} finally {
	    // Released even on failure, or every later read would report busy.
	    releaseReadData();
	}
		
	return result;
    }
	
    private void testAndSetReadData(boolean mFlag) throws TrackerException {
	// Check and set happen under the lock so two readers cannot both pass. The read itself then
	// runs outside the lock.
	synchronized (this) {		
	    if(!isConnected()) 
		throw new NotConnectedException();
			
	    // readMeasureData needs startMeasure (true), and readMeasurePointData needs
	    // startMeasurePoint (false).
	    if (!isMeasuring() || mFlag != generalMeasureFlag) 
		throw new NoDataAvailableException();
			
	    if (readInProgress)
		throw new InterfaceBusyException("Read in progress");
			
	    readInProgress = true;
	}
    }
	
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
	    receiveDgPacket(dgSocket,packet);
	    ByteArrayInputStream ba = new ByteArrayInputStream(packet.getData());
	    DataInputStream da = new DataInputStream(ba);
	    Object[] elements = new Object[types.length];

	    // read time stamp
	    int secs = da.readInt();
	    int msecs = da.readInt();
	    // The second word is divided by 1,000,000, so secs=10 and msecs=250000 give a time stamp
	    // of 10.25.
	    double ts = (long)secs + (double)(long)msecs/1000000;
			
	    // read values
	    for (int a=0; a<types.length; a++) 
		elements[a] = readDataElement(da,types[a]);
			
	    MeasureStdDev mstddev = null;
	    if (filter instanceof StdDevFilter) {
		// read std deviation
		Object[] ele = new Object[types.length];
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
     * Every type consumes exactly 8 bytes, so the next element always starts on an 8-byte
     * boundary. Any type other than 1 to 4 returns null and reads nothing.
     */
    private Object readDataElement(DataInputStream da, int type) throws FtpException, IOException {		
	switch (type) {
	case 1:	// 1 byte uinsigned
	    short s = (short)da.readByte();
	    // Masking turns a signed byte such as -1 into 255.
	    s = (short) (s & 0x00FF);
	    da.skip(7); // skip over unused 7 bytes		
	    return new Short(s);
	case 2: // 2 byte unsigned
	    int i = da.readUnsignedShort();
	    da.skip(6); // skip over unused 6 bytes
	    return new Integer(i);
	case 3: // 4 byte unsigned
	    // The long mask keeps the value in 0..4294967295 instead of going negative.
	    long temp = da.readInt() & 0xFFFFFFFFL; 
	    da.skip(4); // skip over unused bytes
	    return new Long(temp);
	case 4: // 8 byte double
	    double d = da.readDouble();
	    return new Double(d);
	}
	return null;		
		
    }

    public synchronized void stopMeasure() throws TrackerException {
	localStopMeasure(true);
    }

    private synchronized void localStopMeasure(boolean mFlag) throws TrackerException {
		
	if(!isConnected()) 
	    throw new NotConnectedException();
			
	// A stop for the other measurement mode returns silently and leaves the measurement running.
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

    public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {
	// Point reads decode a fixed layout in localReadPointData, not a per-tag type list.
	localStartMeasure(cfg,pointMeasurementTags,false);
    }
	
    public MeasurePointData[] readMeasurePointData(int n) throws TrackerException {
		
	MeasurePointData[] result = null;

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
	
    private MeasurePointData[] localReadPointData(Ftp ftp, int n, Filter filter, boolean bkndMeasure, boolean factoryBkndMeasure) throws IOException, FtpException {		
	MeasurePointData[] data = new MeasurePointData[n];
	for (int i=0; i<n; i++) {
	    ByteArrayInputStream ba;
	    // bkndMeasure false always reads the main socket whatever factoryBkndMeasure is. Both true
	    // selects the factory background socket.
	    if (!bkndMeasure) 
	    {
		// getData returns the whole 256-byte buffer. Bytes past a shorter datagram stay zero.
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
	    int msecs = da.readInt();
	    // Same time stamp rule as readData: secs=3, msecs=500000 gives 3.5.
	    double ts = (long)secs + (double)(long)msecs/1000000;
			
	    // read values and result type in appropriate order
	    double aP=Math.IEEEremainder((Double)readDataElement(da,4), 2*Math.PI);
	    int aR = ((Integer)readDataElement(da,2)).intValue();
	    double bP=Math.IEEEremainder((Double)readDataElement(da,4), 2*Math.PI);
	    int bR = ((Integer)readDataElement(da,2)).intValue();
	    double cP=((Double)readDataElement(da,4)).doubleValue();
	    int cR = ((Integer)readDataElement(da,2)).intValue();
	    // The three status words are OR-ed, so a bit set in any of them counts. Bit 0 wins over
	    // bit 1, giving 2, then 1, then 0.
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
		double sa=Math.IEEEremainder((Double)readDataElement(da,4), Math.PI);
		// Steps over the 8-byte slot after each angle deviation, keeping the same value/status
		// pairing as the readings above; no skip follows sc.
		da.skip(8); // skip over the double reading
		double sb=Math.IEEEremainder((Double)readDataElement(da,4), Math.PI);
		da.skip(8); // skip over the double reading
		double sc=((Double)readDataElement(da,4)).doubleValue();
				
		stddev = new MeasurePointStdDev(sa,sb,sc);			
	    }
			
	    // Skip readings with near-zero or out-of-range values
	    double eps = 0.0000000000000000000000001;
	    double maxVal = 1E10;
			
	    	boolean shouldKeepPara = false;
	    	// A reading is rejected only when its status word is zero and its value is near zero
	    	// or above 1E10. cP is compared without abs, so a negative cP with cR==0 is also
	    	// rejected. Here true means "discard".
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
			
					
			
	    if (shouldKeepPara) {
	    	// Decrementing i refills the same slot from the next packet. The loop ends only after
	    	// n readings pass, however many packets are rejected.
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

    public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
		
	localStartBkndMeasure(cfg,tags,true,false);

    }
    
    public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException {
        	
        localStartBkndMeasure(cfg,tags,true,true);

    }
}
