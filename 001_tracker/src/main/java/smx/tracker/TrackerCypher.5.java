package smx.tracker;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

/**
 * Tracker interface that talks to the tracker over FTP file transfers. Tag names go to
 * \data\single.arg, and their values are then read from or written to \data\singlbin.dat in the
 * same order.
 */
public class TrackerCypher implements TrackerInterface {
	
	/**
	 * Client for FTP connection.
	 */
	private Ftp ftpClient = null;

	/**
	 * Indexed by the code read from a history entry. A code past the end of the map becomes type
	 * 0.
	 */
	private static final int[] diagMap;
	private static final int[] changeMap;
	private static final int[] statusMap;
	
	/**
	 * Tokens are Code (hex), Param1, Param2, Task, TimeLocal and Count (hex). The code is not
	 * masked here, and any value outside diagMap gives errorType 0.
	 */
	private Diagnostic convertToDiag( String str, StringTokenizer tokenizer)
	{
		int errorType;
		int code = Integer.parseInt(tokenizer.nextToken(), 16);
		if ((code >= 0) && (code < diagMap.length)) {
			errorType = diagMap[code];
		} else {
			errorType = 0;
		}

		// The code is rendered in decimal, so hex "1A" becomes "Code=26".
		String textStr = "Code=" + code + " ";

		String param;
		param = tokenizer.nextToken();
		
		textStr += "Param1=" + param + " ";

		param = tokenizer.nextToken();
		
		textStr += "Param2=" + param + " ";

		param = tokenizer.nextToken();
		
		textStr += "Task=" + param;

		double timeLocal = Double.parseDouble(tokenizer.nextToken());
		param = tokenizer.nextToken();
		int warningNumber = Integer.parseInt(param, 16);
		return new Diagnostic(errorType, timeLocal, warningNumber, textStr);
	}
	
	private Change convertToChange(String dataStr, StringTokenizer tokenizer)
	{
		// Get code and parameter from string
		// Entry in file is of the form:
		//    Code  Param  TimeLocal  Count
		// where Code and Count are hex numbers,
		// Param is a decimal integer and TimeLocal is double
		int code = Integer.parseInt(tokenizer.nextToken(), 16) & 0xff;
		int messageType;
		if ((code >= 0) && (code < changeMap.length)) {
			messageType = changeMap[code];
		} else {
			messageType = 0;
		}

		Object param;
		int temp = Integer.parseInt( tokenizer.nextToken());
		// For type 1 the flag is true when the value is 1. For type 2 the flag is inverted and is
		// true when the value is 0. For an unsupported target type, param becomes null instead of
		// the exception propagating.
		switch (messageType) {
		case 1:
			if (1 == temp) {
				param = new Boolean(true);
			} else {
				param = new Boolean(false);
			}
			break;
		case 2: 
			if (0 == temp) {
				param = new Boolean(true);
			} else {
				param = new Boolean(false);
			}
			break;
		case 3:
			param = constructDistanceMode(temp);
			break;
		case 4:
			try {
				param = constructTargetType(temp);
			} catch (TrackerException e) {
				param = null;
				break;
				
			}
			break;
		default:
			param = null;
			break;
		}
		double timeLocal = Double.parseDouble(tokenizer.nextToken());
		String countStr = tokenizer.nextToken();
		int count = Integer.parseInt(countStr, 16);
		return new Change( messageType, timeLocal, count, dataStr, param);
	}
	
	/**
	 * Tokens are Code (hex), on/off, TimeLocal and Count (hex). "on" is matched ignoring case, and
	 * any other word means stop.
	 */
	private Status convertToStatus(String str, StringTokenizer tokenizer)
	{
		// Only the low byte of the hex code is used.
		int code = Integer.parseInt(tokenizer.nextToken(), 16) & 0xff;
		boolean startStop;
		String param = tokenizer.nextToken();
		if (0 == param.compareToIgnoreCase( "on")) {
			startStop = true;
		} else {
			startStop = false;
		}
		
		param = tokenizer.nextToken();
		double timeLocal = Double.parseDouble( param);
		param = tokenizer.nextToken();
		int count = Integer.parseInt( param, 16);
		
		int statusType;
		if ((code >= 0) && (code < statusMap.length)) {
			statusType = statusMap[code];
		} else {
			statusType = 0;
		}
			
		return new Status( statusType, startStop, timeLocal, count, str);
	}
	
	/**
	 * Unlike the other entry types, the alarm code is parsed as decimal.
	 */
	private Alarm convertToAlarm(String str, StringTokenizer tokenizer)
	{
		String code = tokenizer.nextToken();
		int alarmCode = Integer.parseInt( code);

		String param = tokenizer.nextToken();
		boolean startStop;
		if (0 == param.compareToIgnoreCase( "on")) {
			startStop = true;
		} else {
			startStop = false;
		}
		param = tokenizer.nextToken();
		double timeLocal = Double.parseDouble( param);
		param = tokenizer.nextToken();
		int count = Integer.parseInt( param, 16);
		return new Alarm( alarmCode, startStop, timeLocal, count, str);
	}
	
	/**
	 * Retrieve the alarm history from the tracker.
	 *
	 * @return Array of <i>Alarm</i> objects. No particular order is specified.
	 *
	 * @exception TrackerException
	 *	  The history could not be retrieved.
	 */
	public Alarm [] alarmHistory() throws TrackerException
	{
		// The elements are cast one by one so the caller gets a real Alarm[] rather than an
		// Object[].
		Object [] objs = getHistory( "\\message\\alarmhst.dat", Alarm.class);
		
		// Convert array
		int len = objs.length;
		Alarm [] alarms = new Alarm[len];
		for (int i = 0; i < len; ++i) {
			alarms[i] = (Alarm) objs[i];
		}
		return alarms;
	}
	
	/**
	 * Store data points in the tracker for the given tags.
	 *
	 *   @param tags List of tags specifying data points
	 *   @param data Data to the tracker
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	private void storeOneTimeData( 
		Ftp ftpClient, DataTag [] tags, Object [] data)
		throws TrackerException
	{
		TrackerException te = null;
		int res;
		

		// Write input values to tracker
		writeOneTimePoints( ftpClient, tags);

		// Store data
		try {
			// 150 is the FTP reply for the data connection opening, and 226 means the transfer
			// completed.
			res = ftpClient.sendStart( "\\data\\singlbin.dat");
			if (res != 150) {
				// Failed
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch( FtpException e) {
			throw convertFtpExc( e);
		}

		int [] dataTypes = createTypeList( tags);

		// data must hold at least tags.length entries, each matching the type of its tag.
		try {
			for (int i = 0; i < tags.length; ++i) {
				writeDataElement( ftpClient, data[i], dataTypes[ i]);
			}
		} catch( FtpException e) {
			te = convertFtpExc( e);
		} finally {
			try {
				res = ftpClient.sendEnd( 10000);
				if (res != 226) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch( FtpException e1) {
				if (null == te) {
					te = convertFtpExc( e1);
				}
			}
		}

		if (te != null) {
			throw te;
		}
	}

	public synchronized void writeOneTimeData(
		DataTag [] tags, Object [] data)
		throws TrackerException
	{
		// Synchronized, so the tag-name file and the data file of one call are not interleaved
		// with another call on this instance.
		readyForCommand();
		storeOneTimeData( ftpClient, tags, data);
	}

	/**
	 * Binary write data to the tracker over the ftp file transfer link.
	 *
	 *   @param ftpClient  FTP client for data transfer
	 *   @param value      Data to write.
	 *   @param typeCode   Type of data to be written.
	 */
	private static void writeDataElement( Ftp ftpClient, Object value,
		int typeCode)
		throws FtpException
	{
		// Every value takes exactly 8 bytes on the wire: 1+1+2+4, 2+2+4, 4+4, or one double. The
		// skips in readDataElement mirror this padding, so both sides must change together. An
		// unknown typeCode sends nothing, which would shift every following element. The value
		// must be of the boxed type that matches typeCode, or the cast throws ClassCastException.
		switch( typeCode) {
		case 1:
			// Only the low byte of the Short is sent, so 300 goes out as 44.
			ftpClient.sendByte(
				(byte) (0xff & ((Short) value).shortValue()));
			ftpClient.sendByte( (byte)0);
			ftpClient.sendUnsignedShort(0);
			ftpClient.sendUnsignedInt( 0L);
			break;
		case 2:
			ftpClient.sendUnsignedShort( ((Integer) value).intValue());
			ftpClient.sendUnsignedShort( 0);
			ftpClient.sendUnsignedInt( 0L);
			break;
		case 3:
			ftpClient.sendUnsignedInt( 
				((Long) value).longValue());
			ftpClient.sendUnsignedInt( 0L);
			break;
		case 4:
			ftpClient.sendDouble( 
				((Double) value).doubleValue());
			break;
		}
	}

	/**
	 * Get data points from tracker.  Only those specified will be retrieved.
	 * The read is tried up to three times.
	 *
	 *  @param tags List of tags specifying the data points
	 *
	 *  @return Array of data.  Type of each array element depends on type
	 *    associated with corresponding tag.
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	static Object [] getTagData( Ftp ftpClient, DataTag [] tags)
		throws TrackerException
	{
		TrackerException te = null;
		Object [] data = null;
		
		writeOneTimePoints( ftpClient, tags);

		// The tag names are written once and only the read is retried. After three failures the
		// last exception is thrown.
		for (int tries = 0; tries < 3; ++tries) {
			te = null;
			try {
				data = readOneTimePoints( ftpClient, tags);
			} 
			catch (TrackerException e) {
				te = e;
			}
	
			if (null == te) {
				break;
			}
		}
		
		if (null != te) {
			throw te;
		}
		
		return data;
	}

	/**
	 * Get data points from tracker.  Only those specified will be retrieved.
	 *
	 *  @param tags List of tags specifying the data points
	 *
	 *  @return Array of data.  Type of each array element depends on type
	 *    associated with corresponding tag.
	 *
	 * @exception InterfaceBusyException
	 * 	  A previous command has not yet completed.
	 *
	 * @exception NotConnectedException
	 *	  There is no connection to the tracker.
	 *
	 * @exception TrackerException
	 *	  The transfer failed or the tracker rose an error.
	 */
	public synchronized Object [] readOneTimeData( DataTag [] tags)
		throws TrackerException
	{
		readyForCommand();
		return getTagData(ftpClient, tags);
	}

	/**
	 * Worker for <i>readOneTimeData()</i>.
	 */
	private static Object [] readOneTimePoints( Ftp ftpClient, DataTag [] tags) 
		throws TrackerException
	{
		TrackerException te = null;
		Object [] data = new Object[ tags.length];
		int res;

		// Get data
		int []dataTypes  = createTypeList( tags);
		try {
			res = ftpClient.receiveStart( "\\data\\singlbin.dat");
			if (res != 150) {
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch( FtpException e1) {
			throw convertFtpExc( e1);
		}
		
		try {
			for (int i = 0; i < tags.length; ++i) {
				data[i] = readDataElement( ftpClient, dataTypes[ i]);
			}
		}	
		catch( FtpException e) {
			te = convertFtpExc( e);
		} finally {
			try {
				res = ftpClient.receiveEnd();
				if (res != 226) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch (FtpException e1) {
				if (null == te) {
					te = convertFtpExc( e1);
				}
			}
		}

		if (te != null) { 
			throw te;
		}
	
		return data;
	}

	private static void writeOneTimePoints( Ftp ftpClient, DataTag [] tags)
		throws TrackerException
	{
		TrackerException te = null;

		// Send tag names
		int res;
		try {
			res = ftpClient.sendStart( "\\data\\single.arg");
			if (res != 150) {
				throw exceptionFromResponse( ftpClient, res);
			}
		} catch (FtpException e1) {
			throw convertFtpExc( e1);
		}
	
		try {
			for (int i = 0; i < tags.length; ++i) {
				ftpClient.sendLine( tags[i].getName());
			}
		} catch (FtpException e) {
			te = convertFtpExc( e);
		} finally {
			try { 
				res = ftpClient.sendEnd( 10000);
				// Unlike the data transfer, the first error is kept and a bad end reply does not
				// replace it.
				if (res != 226 && null == te) {
					te = exceptionFromResponse( ftpClient, res);
				}
			} catch( FtpException e2) {
				if (null == te) {
					te = convertFtpExc( e2);
				}
			}
		}

		if (null != te) {
			throw te;
		}
	}
	
	/**
	 * Read data from the control system connection.  For Cypher, this
	 * is from the ftp file transfer link
	 *
	 * @param ftpClient  Ftp client for talking with tracker
	 * @param typeCode   Type of data to be read.
	 * @return Object containing data.  The Java type depends on the 
	 *    the <i>typeCode</i> parameter.
	 */
	private static Object readDataElement( Ftp ftpClient, int typeCode)
		throws FtpException
	{
		byte b;
		short s;
		Object data = null;

		// An unknown typeCode consumes no bytes and leaves a null in the result.
		switch( typeCode) {
		case 1:
			b = ftpClient.receiveByte();
			// Extract unsigned value
			s = (short) (0xff & b);
			data = new Short(s);
			ftpClient.receiveSkip( 7);
			break;
		case 2:
			data = new Integer( 
				(int) ftpClient.receiveUnsignedShort());
			ftpClient.receiveSkip( 6);
			break;
		case 3:
			data = new Long(ftpClient.receiveUnsignedInt());
			ftpClient.receiveSkip( 4);
			break;
		case 4:
			data = new Double( ftpClient.receiveDouble());
			break;
		}
			
		return data;
	}
	
	/**
	 * Check if the tracker control connection is up.
	 *
	 * @return true if the tracker control connection is established;
	 *    false otherwise.
	 */
	public boolean connected()
		throws TrackerException
	{
		return isConnected();
	}

	/**
	 * Check if target is present.
	 * 
	 * @return true if target is present; false otherwise
	 * 
	 * @throws TrackerException
	 */
	public boolean targetPresent()
		throws TrackerException
	{
		final int NDX_TARGET_STATE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TARGET_STATE] = new DataTagUnsigned32( "target.state");
		Object[] values = readOneTimeData( tags);
	
		long state = ((Long) values[ NDX_TARGET_STATE]).longValue();
		// 2 is for valid target only
		if (2 == state) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if target location is valid.
	 * 
	 * @return true if target location is valid; false otherwise.
	 * 
	 * @throws TrackerException
	 */
	public boolean targetLocationValid()
		throws TrackerException
	{
		final int NDX_AZIMUTH_STATUS = 0;
		final int NDX_ZENITH_STATUS = 1;
		final int NDX_DISTANCE_STATUS = 2;

		DataTag[] tags = new DataTag[3];
		tags[NDX_AZIMUTH_STATUS] = new DataTagUnsigned16( 
			"target.corrected.azimuth.status");
		tags[NDX_ZENITH_STATUS] = new DataTagUnsigned16(
			"target.corrected.zenith.status");
		tags[NDX_DISTANCE_STATUS] = new DataTagUnsigned16(
			"target.corrected.distance.status");
		
		Object [] values = readOneTimeData( tags);
		
		int azStatus 	= ((Integer) values[ NDX_AZIMUTH_STATUS]).intValue();
		int zeStatus	= ((Integer) values[ NDX_ZENITH_STATUS]).intValue();
		int distStatus 	= ((Integer) values[ NDX_DISTANCE_STATUS]).intValue();

		// All three statuses must be exactly 0; any set bit makes the location invalid.
		if (0 == azStatus && 0 == zeStatus && 0 == distStatus) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if motors are on.
	 * 
	 * @return true if motors are on; false otherwise
	 * 
	 * @throws TrackerException
	 */
	public boolean motorsOn()
		throws TrackerException
	{
		final int NDX_MOTOR_STATE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_MOTOR_STATE] = 
			new DataTagUnsigned32("servo.motor_state.current");
		Object [] values = readOneTimeData( tags);
		long state = ((Long) values[NDX_MOTOR_STATE]).longValue();
		if (1 == state) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#initialized()
	 */
	public boolean initialized()
		throws TrackerException
	{
		return initialized( true);
	}

	/**
	 * Check if the tracker is initialized: motor state known, PSD not
	 * corrupt, encoders without failure and, unless skipped, zero
	 * correct status valid.
	 *
	 * @param skipZeroCorrectCheck true to skip the zero correct status check
	 */
	public boolean initialized( boolean skipZeroCorrectCheck)
		throws TrackerException
	{
		final int NDX_MOTOR_STATE = 0;
		final int NDX_PSD_STATUS = 1;
		final int NDX_AZIMUTH_ENCODER_STATUS = 2;
		final int NDX_ZENITH_ENCODER_STATUS = 3;
		
		DataTag [] tags = new DataTag[4];

		tags[NDX_MOTOR_STATE] = 
			new DataTagUnsigned32( "servo.motor_state.current");
		tags[NDX_PSD_STATUS] = new DataTagUnsigned16( 
			"position_device.psd.raw.a.status");
		tags[NDX_AZIMUTH_ENCODER_STATUS] = new DataTagUnsigned16(
			"position_device.azimuth_encoder.reading.status");
		tags[NDX_ZENITH_ENCODER_STATUS] = new DataTagUnsigned16(
			"position_device.zenith_encoder.reading.status");
		
		Object [] values = readOneTimeData( tags);
		
		// Test for device present
		long temp = ((Long) values[NDX_MOTOR_STATE]).longValue();
		// Only motor states 0 and 1 count as initialized; any other value fails.
		if (0 != temp && 1 != temp) {
			return false;
		}
		
		// Test for PSD/leveling system
		int status = ((Integer) values[NDX_PSD_STATUS]).intValue();
		// For example, a status of 0x21 has bit 0x20 set and fails the check.
		final int MASK_CORRUPT = 0x00000020;
		if (0 != (status & MASK_CORRUPT)) {
			return false;
		}
		
		// Test for encoders
		status = ((Integer) values[NDX_AZIMUTH_ENCODER_STATUS]).intValue();
		// Either bit fails the encoder, so 0x01, 0x20 and 0x21 all return false.
		final int MASK_ENCODER_FAIL = 0x00000001;
		final int MASK_ENCODER_ZERO_FAIL = 0x00000020;
		if ( (0 != (status & MASK_ENCODER_FAIL)) ||
			 (0 != (status & MASK_ENCODER_ZERO_FAIL)) ) {
			return false;
		}
		
		status = ((Integer) values[NDX_ZENITH_ENCODER_STATUS]).intValue();
		if ( (0 != (status & MASK_ENCODER_FAIL)) ||
			 (0 != (status & MASK_ENCODER_ZERO_FAIL)) ) {
			
			return false;
		}
		
		// This check needs a second, separate round trip to the tracker.
		if (!skipZeroCorrectCheck) {
			// Check zero correct status
			DataTag [] tags2 = new DataTag[1];
			final int NDX_STATUS = 0;
			tags2[NDX_STATUS] = new DataTagUnsigned16(
				"system.zero_correct.time.status");
			values = readOneTimeData(tags2);
			if (0 != ((Integer)values[NDX_STATUS]).intValue()) {
				return false;
			}
		}
		return true;
	}

	public boolean trackingOn()
		throws TrackerException
	{
		final int NDX_TRACKING_MODE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TRACKING_MODE] = new DataTagUnsigned32( "servo.tracking_mode");
		Object [] values = readOneTimeData( tags);
		long mode = ((Long) values[NDX_TRACKING_MODE]).longValue();
		// Mode 0 is reported as tracking on, and every other mode as off.
		if (0 == mode) {
			return true;
		} else {
			return false;
		}
	}

	public boolean admCapable()
		throws TrackerException
	{
		return true;
	}
	
	public boolean admOnlyCapable()
	{
		return true;
	}

	public boolean interferometerCapable()
		throws TrackerException
	{
		return false;
	}
	
	public boolean levelCapable()
		throws TrackerException
	{
		return true;
	}
	
	public DistanceMode distanceMeasureMode()
		throws TrackerException
	{
		final int NDX_DISTANCE_MODE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_DISTANCE_MODE] = 
			new DataTagUnsigned32("system.distance_mode");
		Object [] values = readOneTimeData( tags);
		// The unsigned 32-bit value is narrowed to int before it is mapped.
		int mode = (int) ((Long) (values[NDX_DISTANCE_MODE])).longValue();
		return constructDistanceMode(mode);
	}

	/**
	 * Create appropriate DistanceMode object depending on parameters
	 * 
	 * @param mode Result of getting system.distance_mode tag
	 * @return DistanceMode object
	 */
	private DistanceMode constructDistanceMode(int mode)
	{
		// An unknown mode falls back to InterferometerOnly instead of failing.
		switch (mode) {
		case 0: return new UserSpecifiedDistance();
		case 1: return new InterferometerOnly();
		case 2: return new InterferometerSetByADM();
		case 3: return new ADMOnly();
		}
		return new InterferometerOnly();
	}
	
	public TargetType targetType()
		throws TrackerException
	{
		final int NDX_TARGET_TYPE = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_TARGET_TYPE] = 
			new DataTagUnsigned32("target.type");
		Object [] values = readOneTimeData( tags);
		int type = (int) ((Long) (values[NDX_TARGET_TYPE])).longValue();
		
		return constructTargetType( type);
	}

	/**
	 * Create appropriate TargetType object depending on parameters
	 * 
	 * @param type Result of getting target.type tag
	 * @return TargetType object
	 */
	private TargetType constructTargetType(int type)
		throws TrackerException
	{
		// Type 7 and anything above 8 throw UnsupportedFeatureException.
		switch (type) {
		case 0: return new SMRTargetType(0.0381);
		case 1: return new MirrorTargetType();
		case 2: return new SMRTargetType(0.0127);
		case 3: return new SMRTargetType(0.022225);
		case 4: return new SMRTargetType(0.0);
		case 5: return new WindowedSMRTargetType(0.0381);
		case 6: return new WindowedSMRTargetType(0.022225);
		case 8: return new SixDofTargetType();
		}
		throw new UnsupportedFeatureException( "Target type not supported.");
	}

	public boolean backsightOrientation()
		throws TrackerException
	{
		final int NDX_ORIENTATION = 0;
		DataTag [] tags = new DataTag[1];
		tags[NDX_ORIENTATION] = new DataTagUnsigned32( "system.orientation");
		Object[] values = readOneTimeData( tags);
	
		long orientation = ((Long) values[NDX_ORIENTATION]).longValue();
		// 1 means backsight orientation
		if (1 == orientation) {
			return true;
		} else {
			return false;
		}
	}

	public LevelData measureLevel()
		throws TrackerException
	{
		// The timeout passed is 180*1000, i.e. 180000.
		trackerCommand( "level run", 180*1000);
		
		double valueX = 0.0;
		double valueY = 0.0;
		double valueZ = 0.0;
		int statusX = 0;
		int statusY = 0;
		int statusZ = 0;
		
		// Values and statuses are interleaved in the tag array, with each value directly followed
		// by its status.
		final int NDX_VALUE_RX = 0;
		final int NDX_VALUE_RY = 2;
		final int NDX_VALUE_RZ = 4;
		final int NDX_STATUS_RX = 1;
		final int NDX_STATUS_RY = 3;
		final int NDX_STATUS_RZ = 5;
		DataTag [] tags = new DataTag[6];
		
		tags[NDX_VALUE_RX] = new DataTagDouble( "fine_level.tilt.rx.value");
		tags[NDX_STATUS_RX] = new DataTagUnsigned16(
			"fine_level.tilt.rx.status");
		tags[NDX_VALUE_RY] = new DataTagDouble( "fine_level.tilt.ry.value");
		tags[NDX_STATUS_RY] = new DataTagUnsigned16(
			"fine_level.tilt.ry.status");
		tags[NDX_VALUE_RZ] = new DataTagDouble( "fine_level.tilt.rz.value");
		tags[NDX_STATUS_RZ] = new DataTagUnsigned16(
			"fine_level.tilt.rz.status");
		Object [] values = readOneTimeData( tags);
		
		// Process status info
		statusX = (Integer) values[NDX_STATUS_RX];
		statusY = (Integer) values[NDX_STATUS_RY];
		statusZ = (Integer) values[NDX_STATUS_RZ];
		final int MASK_LEVEL_FAILED = 0x1;
		final int MASK_LEVEL_INACCURATE = 0x2;
		// Failure is tested before inaccuracy, so a status with both bits set reports "Level
		// error".
		if ( (0 != (statusX & MASK_LEVEL_FAILED)) ||
			 (0 != (statusY & MASK_LEVEL_FAILED)) ||
			 (0 != (statusZ & MASK_LEVEL_FAILED))) {
			throw new InternalDeviceFailureException( "Level error");
		}
		if ( (0 != (statusX & MASK_LEVEL_INACCURATE)) ||
			 (0 != (statusY & MASK_LEVEL_INACCURATE)) ||
			 (0 != (statusZ & MASK_LEVEL_INACCURATE))) {
			throw new InternalDeviceFailureException( "Level inaccurate");
		}
		valueX = (Double) values[NDX_VALUE_RX];
		valueY = (Double) values[NDX_VALUE_RY];
		valueZ = (Double) values[NDX_VALUE_RZ];
		
		return new LevelData(valueX, valueY, valueZ);
	}
	
	public MaterialTemperatureData measureMaterialTemperature()
		throws TrackerException
	{
		double temperature = 0.0;
		int status = 0;
		int sensorCount = 0;
		
		// Create array
		DataTag [] tags = new DataTag[3];
		
		final int NDX_MATERIAL_TEMPERATURE = 0;
		tags[NDX_MATERIAL_TEMPERATURE] = new DataTagDouble(
			"weather.current.ext_material.value");
		final int NDX_STATUS = 1;
		tags[NDX_STATUS] = new DataTagUnsigned16( 
			"weather.current.ext_material.status");
		final int NDX_SENSOR_COUNT = 2;
		tags[NDX_SENSOR_COUNT] = new DataTagUnsigned32(
			"weather.current.ext_material.count");
	
		// Fetch tag values
		Object [] values = readOneTimeData( tags);
	
		// Process results
		temperature = (Double) values[NDX_MATERIAL_TEMPERATURE];
		status = (Integer) values[NDX_STATUS];
		sensorCount = (int) ((Long) values[NDX_SENSOR_COUNT]).longValue();
		
		// Check for proper sensor behavior
		final int MASK_PROBE_DISABLED = 0x080;
		final int MASK_PROBE_INACCURATE = 0x002;
		final int MASK_COMM_FAILURE = 0x001;
		// Checks run in this order, so status 0x083 reports "Sensor disabled", and a count of 0
		// wins over any status bits.
		if (0 == sensorCount) {
			throw new InternalDeviceFailureException( "Sensor not found");
		}
		if (0 != (status & MASK_PROBE_DISABLED)) {
			throw new InternalDeviceFailureException( "Sensor disabled");
		}
		if (0 != (status & MASK_PROBE_INACCURATE)) {
			throw new InternalDeviceFailureException( "Sensor inaccurate");
		}			
		if (0 != (status & MASK_COMM_FAILURE)) {
			throw new InternalDeviceFailureException( "Sensor error");
		}
		
		return new MaterialTemperatureData( temperature, sensorCount);
	}

}
