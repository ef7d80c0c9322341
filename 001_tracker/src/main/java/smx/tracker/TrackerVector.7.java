package smx.tracker;
import java.net.DatagramSocket;
import java.net.SocketException;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 *  The Tracker class is used to represent a network-connected Tracker
 */

public class TrackerVector implements TrackerInterface {
	private Ftp ftpClient = null;
	private boolean cmdInProgress = false;
	private DatagramSocket dgSocket = null;
	private int accessLevel = 0;
	private MeasureCfg oldmeasureCfg = null;
	private DataTag[] oldmeasureTags = null;
	private MeasureCfg oldbkndMeasureCfg = null;
	private DataTag[] oldbkndMeasureTags = null;
	private MeasureCfg oldfactoryBkndMeasureCfg = null;
	private DataTag[] oldfactoryBkndMeasureTags = null;
	private JarClassLoader jarClassLoader = null;
	private boolean factoryConnect = false;
	private boolean factoryDisconnect = false;
	boolean generalVideoFlag = false;
	boolean videoInProgress = false;
	private VideoCfg oldVideoCfg = null;
	
	
	/** @return Weather information
	 *
	 */

	public WeatherInformation getWeatherInfo()
		throws TrackerException {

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

		int statOr = stat1 | stat2 | stat3;
		
		// Bit 0x40 is ignored; any other bit set in any of the three statuses rejects the whole
		// reading. When several bits are set, the checks below report 0x01 first, then 0x80, then
		// 0x02.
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

		// Both statuses must be zero and bit 0x02 of the type must be set; otherwise the fixed
		// fallback string is returned.
		if ((0 == serialNumStatus) && (0 == serialTypeStatus) && (0 != (serialTypeVal & 0x02))) {

			curnum = "V01";
		}

		if (curnum == "") {
			return new String("Vantage");
		}
		else {
			curnum = curnum + "00";

			// The serial is left-padded with zeros to at least 7 digits. Example: 12345 gives
			// "V01000012345". Serials longer than 7 digits are appended unpadded.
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
		long warmusState = 0;
 		DataTag[] data = new DataTag[1];
		// When tryConnect is set, the result is true without any read.
		if (tryConnect == true) {
			return true;
		}
		else data[0] =  new DataTagUnsigned32("system.smart_warmup.state");
			// Only warm-up state 1 reports not ready. A failed read is treated as ready.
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
		// A factory connection requires access level 2, no current connection and a completed
		// factoryDisconnect() first.
		if (!(accessLevel >= 2)) {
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
				// The client is dropped on failure, so factoryConnect and factoryDisconnect keep
				// their previous values.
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

		// Access level 2 is required here as well, and a connection must already exist.
		if(!(accessLevel >= 2)) {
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
				// The cached measure configs and tags are cleared so that nothing cached before
				// disconnecting carries over.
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

		// A connection is needed only when a stream end command is to be sent.
		if (streamend && (! isConnected())) {
			throw new NotConnectedException();
		}

		AppRec recData = findAppInfo(name);

		// A name with no record set returns null, and nothing is stopped.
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

		// Each velocity must lie within plus or minus 2.0.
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
	/**
	 * Stopping sends zero velocities with no time argument.
	 */
	public void stopSlew()
		throws TrackerException {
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
		long resultVal;
		long timeVal;

		DataTag[] dtr = new DataTag[2];

		AppRec recData = findAppInfo(appName);
		// Names are matched case-insensitively. findAppInfo above runs before this check, so an
		// unsupported name still goes through the lookup.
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

		// The application name is used as a regular expression. The stored text must contain
		// "<appName>-" exactly once, with text after it; otherwise the measurement is cleared.
		String[] cutOffOne = measurementData.split(appName + "-");

		if (cutOffOne.length == 2) {
			measurementData = cutOffOne[1].trim();
			if (-1 != measurementData.indexOf('@')) {
				String[] cutOffTwo = measurementData.split("@");
				if (cutOffTwo.length == 2) {
					measurementData = cutOffTwo[1].trim();

					try {
						// Example: "ADM- 3:xyz @ 1.2" gives measurement "3:1.2" and raw data
						// "3:xyz". If the part before ':' is not an integer, the prefix is still
						// added but raw data stays null.
						String [] versionNumAndRaw = cutOffTwo[0].trim().split(":");
						if (2 == versionNumAndRaw.length) {
							// This assignment happens before the parse, so a NumberFormatException
							// does not undo it.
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

	private MPEResultsData getADMError(double Base, double IFM) throws TrackerException {
		double measuredError = 0.0;

		measuredError = Math.abs(Base - IFM);

		double admMPE = calculateADMMPE(Base);

		// The ratio is error divided by MPE, and the check passes when the error is at most the
		// MPE. A ratio of 1.0 still passes.
		return new MPEResultsData(measuredError, admMPE, (measuredError / admMPE),
				(measuredError <= admMPE));
	}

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
		
		// Only the third coordinate of each point is compared. The first point is passed as Base,
		// so the MPE is derived from its distance; swapping the arguments leaves the error the
		// same but changes the MPE.
		return getADMError(IFMPosition[2], BasePosition[2]);
	}

	/**
	 * Converts in place. a[0] is the angle about the z axis, a[1] the angle from the z axis, a[2]
	 * the radius, all in radians. Example: (0, PI/2, 5) becomes about (5, 0, 0).
	 */
	private void pointSphereToCart(double[] a) {
        double polar1 = (double)a[0];
        double polar2 = (double)a[1];
        double r = (double)a[2];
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
		
		// Both arrays are overwritten with Cartesian coordinates.
		pointSphereToCart(BasePosition);
		pointSphereToCart(IFMPosition);
		
		// The first point is passed as Base, so the transverse MPE uses its distance from the
		// origin.
		return getAACError(IFMPosition, BasePosition);
	}


    public boolean isSelfCompensationNoUICapable() throws TrackerException {
		String appName = "CompIT";	
		boolean capability = false;
		AppRec recData = findAppInfo(appName);
		// Any failure to load the class is swallowed and reported as not capable.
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
			// The method is looked up on the direct superclass only. getMethod with null arguments
			// means no parameters. For Object the superclass is null; the resulting exception is
			// caught and gives false.
			Class parent = curApp.getSuperclass();	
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
		// Source value 1 is the one written by the hardware methods; the manual methods write 2.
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
		// Temperatures from -20 to 60 inclusive are accepted.
		if ((temperature > 60.0) || (temperature < -20.0)) {
			throw new TrackerException("Air Temperature value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		sets[1] = new DataTagDouble("weather.config.air_temperature.manual");
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(temperature)});
    }

	public void changeAirPressureToManual(double pressure) throws TrackerException {
		DataTag[] sets = new DataTag[2];
		// Pressures from 225 to 900 inclusive are accepted.
		if ((pressure > 900.0) || (pressure < 225.0)) {
			throw new TrackerException("Air Pressure value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		sets[1] = new DataTagDouble("weather.config.air_pressure.manual");
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(pressure)});
	}
    
	public void changeHumidityToManual(double humidity) throws TrackerException {
		DataTag[] sets = new DataTag[2];
		if ((humidity > 100.0) || (humidity < 0.0)) {
			throw new TrackerException("Humidity value is out of bounds");
		}

		sets[0] = new DataTagUnsigned32("weather.config.humidity.source");
		sets[1] = new DataTagDouble("weather.config.humidity.manual");
		// Humidity is given in percent and written as a fraction. Example: 45 becomes 0.45.
		writeOneTimeData(sets, new Object[]{new Long(2), new Double(humidity / 100.0)});
    }
  	
	public void changeLedState(int position, int time) throws TrackerException {
		String led = "triad";
		String colors = "";

		// Any other position leaves colors empty.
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

		// The time index maps 0, 1, 2, 3, 4 to durations 0, 1, 2, 5, 15; any other value leaves
		// the duration empty. Example: position 2 with time 3 gives "led triad blue yellow 5".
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
	  	// If reading this tag fails, the connected tracker is reported as a different type.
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

	private synchronized void localStartVideo(VideoCfg vC, boolean generalVideoFlag) throws TrackerException {
		readyForCommand();

		int reply = beginVideoTransfer(ftpClient);
		// The flags below are set only after a 222 reply.
		if (reply != 222){
			throw exceptionFromResponse(ftpClient, reply);
		}	

		this.generalVideoFlag = generalVideoFlag;
		videoInProgress = true;	
	}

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

	private void sendVideoCfg(Ftp ftpClient, VideoCfg vC, String app) throws TrackerException {
		TrackerException tle = null;

		try {
			int reply = ftpClient.sendStart(app);
			// The start must reply 150 before any lines are sent.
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

	private int receiveVideoData2(Ftp ftpClient) throws TrackerException {
		try {
			// On success the socket stays open in dgSocket; it is closed here only when a
			// SocketException occurs.
			dgSocket = new DatagramSocket();
			dgSocket.setSoTimeout(5000);
			byte[] localHost = ftpClient.getIPAddress().getAddress();
			int sourcePort = dgSocket.getLocalPort(); 			
			int trackerIP[] = new int[4];
			// Bytes are signed in Java, so negative values are shifted into 0..255. Only the first
			// four address bytes are sent.
			for (int i = 0; i < 4; i++) {                  
				trackerIP[i] = localHost[i];
				if (trackerIP[i] < 0)
					trackerIP[i] = trackerIP[i] + 256;
			}
			// The port goes out as a high and low byte. Example: 50000 is sent as 195,80.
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


	private void checkAndSendVideoCFG(VideoCfg newVCfg, Ftp ftpClient, String app) throws TrackerException
	{
		// oldVideoCfg must be set before this call. The config is sent only when it differs from
		// the last one, and a copy of it is kept.
		if (!oldVideoCfg.equals(newVCfg)) {
			sendVideoCfg(ftpClient, newVCfg, app);
		}
		oldVideoCfg = new VideoCfg(newVCfg.getFrameRate(), newVCfg.getImageWidth(), newVCfg.getImageHeight(), newVCfg.getCameraInUse());

	}

	public synchronized void stopVideo() throws TrackerException {
		final boolean generalVideoFlag = true;
		localStopVideo(generalVideoFlag);
	}
	
}
