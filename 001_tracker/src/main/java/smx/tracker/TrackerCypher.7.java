package smx.tracker;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface {
	private Ftp ftpClient = null;
	private int accessLevel = 0;
	private JarClassLoader jarClassLoader = null;
	private boolean factoryConnect = false;
	private boolean factoryDisconnect = false;

	/**
	 * This bounds the sensor numbers accepted by externalTempType and measureExternalTempSensor to
	 * 1 to 4.
	 */
	private int NUM_EXT_TEMP_SENSORS = 4;

	boolean sixDofCapableTrk = false;

	private boolean localFactoryAccess = false; // if true, factory connect/disconnect is allowed without factory access level

	/**
	 * This encodes an alarm into data[0..2] as {type code, set point, second value}, so data needs
	 * at least three slots. The codes are 0 none, 1 deviation, 2 high and 3 low, the same ones
	 * getAlarmType decodes. A null alarm matches no instanceof test and ends in
	 * UnsupportedFeatureException.
	 */
	private void fillAlarmData(AlarmType alarm, Object data[]) throws TrackerException {
		if (alarm instanceof DeviationAlarm) {
			data[0] = new Long(1);
			data[1] = new Double(((DeviationAlarm) alarm).getSetPoint());
			data[2] = new Double(((DeviationAlarm) alarm).getDeviation());
			return;
		}
		if (alarm instanceof NullAlarm) {
			data[0] = new Long(0);
			data[1] = new Double(20.0); // default values
			data[2] = new Double(5.0);  // default values
			return;
		}
		if (alarm instanceof HighAlarm) {
			data[0] = new Long(2);
			data[1] = new Double(((HighAlarm) alarm).getSetPoint());
			data[2] = new Double(5.0); // default values
			return;
		}
		if (alarm instanceof LowAlarm) {
			data[0] = new Long(3);
			data[1] = new Double(((LowAlarm) alarm).getSetPoint());
			data[2] = new Double(5.0);
			return;
		}
		throw new UnsupportedFeatureException("Unknown alarm type");
	}

	/**
	 * Valid indices are 1 to 24 inclusive. All four tags are read in one request, but only the
	 * type (data[2]) and set point (data[3]) are used. The set point is truncated toward zero, so
	 * 12.9 becomes 12. Types other than 1 or 2 give NullAlarm.
	 */
	@Override
	public AlarmType alarmCfg(int index) throws TrackerException {
		Object data[];
		if (index<1 || index>24) {
			throw new UnsupportedFeatureException("Unknown alarm index number " + Integer.toString(index));
		}
		DataTag tags[] = {
				new DataTagUnsigned32("alarm.config." + index + ".enabled"),
				new DataTagUnsigned32("alarm.config." + index + ".dbindex"),
				new DataTagUnsigned32("alarm.config." + index + ".type"),
				new DataTagDouble("alarm.config." + index + ".setpoint")
		};
		data = readOneTimeData(tags);

		long type = ((Long) data[2]).longValue();
		if (type==1) {
			return new HighAlarm(((Double) data[3]).intValue());
		} else if (type==2) {
			return new LowAlarm(((Double) data[3]).intValue());
		} else {
			return new NullAlarm();
		}
	}

	/**
	 * This decodes the layout written by fillAlarmData. An unknown code falls back to NullAlarm
	 * rather than failing. data[0] must be a non-null Long, or unboxing throws.
	 */
	private AlarmType getAlarmType(int index, Object[] data) throws TrackerException {
		long alarmType = (Long) data[0];
		if (alarmType == 0) { /*none*/
			return new NullAlarm();
		}
		if (alarmType == 2) { /*high*/
			return new HighAlarm((Double) data[1]);
		}
		if (alarmType == 3) { /*low*/
			return new LowAlarm((Double) data[1]);
		}
		if (alarmType == 1) { /*deviation*/
			return new DeviationAlarm((Double) data[1], (Double) data[2]);
		}
		return new NullAlarm();
	}

	@Override
	public ExtTempType externalTempType(int sensorNum) throws TrackerException {
		DataTag tags[] = {null};
		ExtTempType type;
		String stag;

		if (sensorNum<1 || sensorNum>this.NUM_EXT_TEMP_SENSORS) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		stag = "weather.device.temperature.ext" + sensorNum + ".type";
		tags[0] = new DataTagUnsigned32(stag);
		Object data[] = readOneTimeData(tags);
		if (((Long) data[0]).longValue() == 1) { /* air */
			type = new AirExtTemp();
		} else if (((Long) data[0]).longValue() == 2) { /* material */
			type = new MaterialExtTemp();
		} else { /* none */
			type = new NullExtTemp();
		}
		return type;
	}

	/**
	 * This always throws. It must stay consistent with externalTempTypeChangeable returning false.
	 */
	@Override
	public void changeExternalTempType(int sensorNum, ExtTempType ett) throws TrackerException {
		throw new UnsupportedFeatureException("Can't change external temp type.");
	}

	@Override
	public boolean externalTempTypeChangeable() throws TrackerException {
		return false;
	}

	@Override
	public int numExternalTempSensors() throws TrackerException {
		return this.NUM_EXT_TEMP_SENSORS;
	}
	/**
	 * Value and status are read in one request so both describe the same sample. Bit 0x01 is
	 * checked before 0x02, so the error message wins when both are set.
	 */
	@Override
	public double measureExternalTempSensor(int sensorNum) throws TrackerException {
		DataTag tags[] = {null, null};
		String stag1;
		String stag2;
		int status;

		if (sensorNum<1 || sensorNum>this.NUM_EXT_TEMP_SENSORS) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		stag1 = "weather.device.temperature.ext" + sensorNum + ".reading.value";
		stag2 = "weather.device.temperature.ext" + sensorNum + ".reading.status";
		tags[0] = new DataTagDouble(stag1);
		tags[1] = new DataTagUnsigned16(stag2);
		Object data[] = readOneTimeData(tags);
		status = ((Integer)data[1]).intValue();
		if ((status & 0x01) != 0) { /* sensor error */
			throw new InternalDeviceFailureException("Sensor error");
		}
		
		if ((status & 0x02) != 0) { /* Sensor inaccurate */
			throw new InternalDeviceFailureException("Sensor inaccurate");
		}
		return (Double) data[0];
	}

	/**
	 * Access levels are cumulative: standard needs 0 or more, admin 1 or more, and factory 2 or
	 * more. Without a connection these throw rather than return false.
	 */
	@Override
	public boolean standardPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean adminPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean factoryPrivilege() throws TrackerException {
		if (!this.isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * Abort failures are swallowed so an abort never throws. ftpClient must be non-null here.
	 */
	@Override
	public void readFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
			;
		}
	}

	@Override
	public void writeFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
			;
		}
	}

	@Override
	public boolean admScanCapable() throws TrackerException {
		return true;
	}

	/**
	 * A new array is built on every call, and the index order is fixed.
	 */
	@Override
	public TargetType availableTargetType()[] throws TrackerException {
		TargetType availableTargets[] = null;

		availableTargets = new TargetType[8];
		availableTargets[0] = new SMRTargetType(0.0381);
		availableTargets[1] = new MirrorTargetType();
		availableTargets[2] = new SMRTargetType(0.0127);
		availableTargets[3] = new SMRTargetType(0.022225);
		availableTargets[4] = new SMRTargetType(0.0);
		availableTargets[5] = new WindowedSMRTargetType(0.0381);
		availableTargets[6] = new WindowedSMRTargetType(0.022225);
		availableTargets[7] = new SixDofTargetType();

		return availableTargets;
	}

	@Override
	public WeatherInformation getWeatherInfo() throws TrackerException {
		double tempAir;
		double pressure;
		double humidity;
		long tempReference;
		long pressureReference;
		long humidityReference;
		int tempStatus;
		int pressureStatus;
		int humidityStatus;
		int status;
		Object data[];

		// Values and statuses are interleaved: indices 0, 2 and 4 hold values, 1, 3 and 5 their
		// statuses, and 6 to 8 the sources. The index reads below depend on this layout.
		DataTag[] tags = {
				new DataTagDouble("weather.current.air_temperature.value"), null,
				new DataTagDouble("weather.current.air_pressure.value"), null,
				new DataTagDouble("weather.current.humidity.value"), null,
				new DataTagUnsigned32("weather.config.air_temperature.source"),
				new DataTagUnsigned32("weather.config.air_pressure.source"),
				new DataTagUnsigned32("weather.config.humidity.source")
		};

		// The status tags must stay at the odd slots 1, 3 and 5 so each follows its value.
		tags[1] = new DataTagUnsigned16("weather.current.air_temperature.status");
		tags[3] = new DataTagUnsigned16("weather.current.air_pressure.status");
		tags[5] = new DataTagUnsigned16("weather.current.humidity.status");

		data = readOneTimeData(tags);
		tempAir = (Double) data[0];
		pressure = (Double) data[2];
		humidity = (Double) data[4];
		tempReference = (Long) data[6];
		pressureReference = (Long) data[7];
		humidityReference = (Long) data[8];
		tempStatus = (Integer) data[1];
		pressureStatus = (Integer) data[3];
		humidityStatus = (Integer) data[5];

		// The three statuses are OR-ed together, so a bit set on any one sensor fails the whole
		// read, and the message cannot say which sensor it was.
		status = tempStatus | pressureStatus | humidityStatus;

		// For example, a combined status of 0x40 returns the readings, while 0x41 throws "Sensor
		// error".
		if ((status & 0xffffffbf) == 0x00000000) { /* no status bit other than 0x40 set */
			return new WeatherInformation(tempAir, pressure, humidity,
										  tempReference, pressureReference, humidityReference);
		}
		// The checks run in a fixed order: error, then disabled, then inaccurate. When several
		// bits are set, the first match decides the message, and any other bit gives "Sensor
		// unknown error".
		if ((status & 0x00000001) != 0) { /* sensor error */
			throw new InternalDeviceFailureException("Sensor error");
		}
		if ((status & 0x00000080) != 0) { /* Sensor disabled */
			throw new InternalDeviceFailureException("Sensor disabled");
		}
		if ((status & 0x00000002) != 0) { /* Sensor inaccurate */
			throw new InternalDeviceFailureException("Sensor inaccurate");
		}
		throw new InternalDeviceFailureException("Sensor unknown error");
	}

	@Override
	public String getSerialNumber() throws TrackerException {
		long num;
		int tmp;
		long type;
		int status_num;
		int status_type;
		String number = "";

		final DataTag tags[] = {
				new DataTagUnsigned32("system.serial_num.value"),
				new DataTagUnsigned32("system.serial_type.value"),
				new DataTagUnsigned16("system.serial_num.status"),
				new DataTagUnsigned16("system.serial_type.status"),
		};

		Object[] data = readOneTimeData(tags);
		num = ((Long) data[0]).longValue();
		type = ((Long) data[1]).longValue();
		status_num = ((Integer) data[2]).intValue();
		status_type = ((Integer) data[3]).intValue();

		// A prefix is set only when both statuses are 0 and bit 0x2 of the type is set. Otherwise
		// a model name is returned instead of a number.
		if (status_num == 0 && status_type == 0 && (type & 0x2L) != 0) {
			number = (sixDofCapableTrk) ? "V30" : "V20";
		}
		if (number == "") {
			if (sixDofCapableTrk) {
				return new String("Vantage6S");
			} else {
				return new String("VantageS");
			}
		}
		// The number is the prefix, then "00", then num left-padded with zeros to 7 digits. For
		// example, num 1234 gives prefix + "000001234". Numbers longer than 7 digits get no
		// padding and are not cut.
		number += "00";
		// pad the serial number to 7 digits
		tmp = 7 - ((Long) (num)).toString().length();
		for (int i = 0; i < tmp; i++) {
			number += "0";
		}
		number += num;
		return number;
	}

	/**
	 * allowImmature returns before any read. Only warmup state 1 blocks, and any other value or a
	 * failed read allows initialization.
	 */
	@Override
	public boolean readyToInitialize(boolean allowImmature) throws TrackerException {
		long immature;

		if (allowImmature) {
			return true;
		}
		final DataTag tags[] = {
				new DataTagUnsigned32("system.smart_warmup.state")
		};
		try {
			Object[] data = readOneTimeData(tags);
			immature = ((Long) data[0]).longValue();
			if (immature == 1) {
				return false;
			} else {
				return true;
			}
		} catch (TrackerException ex) {
			// a failure to read the smart warmup state does not prevent running
			return true;
		}
	}

	/**
	 * Permission is checked first, then connection state, then the factoryDisconnect flag, and
	 * this order decides which error is reported. localFactoryAccess bypasses the access-level
	 * test.
	 */
	@Override
	public synchronized void factoryConnect(String ip, String login, String password) throws TrackerException {
		boolean authorized = false;
		if (accessLevel >= 2) {
			authorized = true;
		}
		if (localFactoryAccess) {
			authorized = true;
		}
		if (!authorized) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}
		if (isConnected()) {
			throw new TrackerException(
					"Will have to disconnect to the Tracker using the factoryDisconnect() method to use this method");
		}

		if (!factoryDisconnect) {
			throw new TrackerException(
					"Will have to connect and disconnect to the Tracker " +
							"using connect() and factoryDisconnect() methods to use this method");
		}
		connectFtp(ip, login, password);
	}

	/**
	 * This uses the same authorization as factoryConnect, but requires an active connection.
	 */
	@Override
	public void factoryDisconnect() throws TrackerException {
		boolean authorized = false;
		if (accessLevel >= 2) {
			authorized = true;
		}
		if (localFactoryAccess) {
			authorized = true;
		}
		if (!authorized) {
			throw new PermissionException("Will have to connect to the Tracker as factory to use this method");
		}

		if (!isConnected()) {
			throw new TrackerException(
					"Will have to connect to the Tracker using connect() or factoryConnect() method to call this method");
		}

		disconnectFtp();
	}

	/**
	 * The connection is checked only when callingRem is true. The app reference is taken before
	 * stopping so it can be returned afterwards, and null means the app was not running.
	 */
	@Override
	public TrackerApp stopApplication(String appId, boolean callingRem) throws TrackerException {
		if (callingRem && !this.isConnected()) {
			throw new NotConnectedException();
		}
		AppRec rec = findAppInfo(appId);
		if (rec.isSet() == false) {
			return null; // not running
		}
		TrackerApp trackerApp = rec.app;
		localStopApplication(rec);
		return trackerApp;
	}

	/**
	 * A live app's exit code takes precedence over the recorded one.
	 */
	@Override
	public int applicationExitCode(String appId) throws TrackerException {
		AppRec rec = findAppInfo(appId);
		if (rec.app != null) {
			return rec.app.applicationExitCode();
		}
		return rec.appExitCode;
	}

	@Override
	public void releaseLock() throws TrackerException {
		trackerCommand("release_lock", 10000);
	}

	/**
	 * Both velocities must lie within ±2.0. A time of 0 omits the duration argument, and a
	 * negative time throws. For example, (0.5, -1.0, 3.0) sends "slew 0.5 -1.0 3.0".
	 */
	@Override
	public void startSlew(double horizontalVelocity, double verticalVelocity, double time) throws TrackerException {
		final double MaxVelocity = 2.0;
		final int commandTimeout = 10000;

		if (Math.abs(horizontalVelocity) > MaxVelocity || Math.abs(verticalVelocity) > MaxVelocity) {
			throw new TrackerException("Velocity value exceeds maximum permissible value");
		}
		if (time < 0.0) {
			throw new TrackerException("Minimum value for time is 1 second");
		}
		if (time > 0.0) {
			trackerCommand("slew " + horizontalVelocity + " " + verticalVelocity + " " + time, commandTimeout);
		} else {
			trackerCommand("slew " + horizontalVelocity + " " + verticalVelocity, commandTimeout);
		}
	}

	@Override
	public void startSlew(double horizontalVelocity, double verticalVelocity) throws TrackerException {
		final double time = 0.0;
		startSlew(horizontalVelocity, verticalVelocity, time);
	}

	/**
	 * Stopping is a slew at zero velocity with no duration, which sends "slew 0.0 0.0".
	 */
	@Override
	public void stopSlew() throws TrackerException {
		final double hv = 0.0;
		final double vv = 0.0;

		startSlew(hv, vv);
	}

	@Override
	public boolean isResultReportingCapable() throws TrackerException {
		return true;
	}

	@Override
	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return true;
	}

	/**
	 * The appId is matched case-insensitively. The four tag-based apps read the result code and
	 * age from the device. Health and startup checks return locally recorded results and skip the
	 * device read. Unknown ids throw.
	 */
	@Override
	public ApplicationResults applicationResults(String appId) throws TrackerException {
		Object data[];
		DataTag tags[] = {null, null};

		AppRec appRec = findAppInfo(appId);
		if (appId.equalsIgnoreCase("Pointing")) {
			tags[0] = new DataTagUnsigned32("system.aim_it.result.value");
			tags[1] = new DataTagUnsigned32("system.aim_it.time.value");
		} else if (appId.equalsIgnoreCase("AngularAccuracy")) {
			tags[0] = new DataTagUnsigned32("system.aa_check.result.value");
			tags[1] = new DataTagUnsigned32("system.aa_check.time.value");
		} else if (appId.equalsIgnoreCase("ADM")) {
			tags[0] = new DataTagUnsigned32("system.adm_check.result.value");
			tags[1] = new DataTagUnsigned32("system.adm_check.time.value");
		} else if (appId.equalsIgnoreCase("QuickComp")) {
			tags[0] = new DataTagUnsigned32("system.quick_comp.result.value");
			tags[1] = new DataTagUnsigned32("system.quick_comp.time.value");
		} else if (appId.equalsIgnoreCase("HealthChecks") || appId.equalsIgnoreCase("StartupChecks")) {
			// health and startup checks report the locally recorded results
			int exitcode = appRec.appExitCode;
			if (appRec.app != null) {
				exitcode = appRec.app.applicationExitCode();
			}
			// Only exit codes 0 and 1 carry results. Any other code gives "Unknown result" with
			// age 0.
			if (exitcode == 0 || exitcode == 1) {
				if (appRec.app != null) {
					return appRec.app.applicationResults();
				}
				return appRec.appResults;
			} else {
				return new ApplicationResults("Unknown result", 0L);
			}
		} else {
			throw new UnsupportedFeatureException("Feature not supported");
		}
		data = readOneTimeData(tags);
		long resultCode = ((Long) data[0]).longValue();
		long age = ((Long) data[1]).longValue();
		String result = "";
		String rawMeasurements = null;

		if (appRec != null && appRec.appResults != null) {
			result = appRec.appResults.getResult();
		}
		// The stored text is expected as "<appId>-<detail>", and only exactly one separator keeps
		// the detail. For example, "ADM-Pass" gives "Pass", while text without the separator
		// leaves result empty. appId is used here as a regex and is case-sensitive.
		String[] tokens = result.split(appId + "-");
		if (2 == tokens.length) {
			result = tokens[1].trim();
			// if the result contains '@', keep the text after it
			if (-1 != result.indexOf('@')) {
				tokens = result.split("@");
				if (2 == tokens.length) {
					result = tokens[1].trim();
					// a numeric "version:" prefix before '@' marks a result with raw measurements
					try {
						String[] subtokens = tokens[0].trim().split(":");
						if (2 == subtokens.length) {
							// The result text is rebuilt before the number is parsed, so a
							// non-numeric prefix still changes it. For example, "a:xyz @ ok" gives
							// result "a:ok", but rawMeasurements stays null because parseInt
							// throws.
							result = subtokens[0] + ":" + result;
							int formatVersion = Integer.parseInt(subtokens[0].trim());
							if (1 == formatVersion) {
							}
							rawMeasurements = tokens[0].trim();
						}
					} catch (NumberFormatException e) {
						// no numeric version prefix, ignore
					}
				}
			}
		} else {
			result = "";
		}
		ApplicationResults ar;
		// Codes 0, 1 and 2 keep the detail text. Any other code gives "Unknown" without it.
		switch ((int) resultCode) {
			case 0:
				ar = new ApplicationResults("Pass", result, age);
				break;
			case 1:
				ar = new ApplicationResults("Fail", result, age);
				break;
			case 2:
				ar = new ApplicationResults("Recommendation", result, age);
				break;
			default:
				ar = new ApplicationResults("Unknown", age);
				break;
		}
		ar.setRawMeasurements(rawMeasurements);
		return ar;
	}

	@Override
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	@Override
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return true;
	}

	/**
	 * The ratio is observed / mpe. Since this is double division, an mpe of 0 gives Infinity or
	 * NaN rather than an exception. The pass test is inclusive, so observed == mpe passes.
	 */
	private MPEResultsData getADMError(double observedTrueTransverseOffset, double measuredTransverseOffset) throws TrackerException {
		double observed = Math.abs(observedTrueTransverseOffset - measuredTransverseOffset);
		double mpe = calculateADMMPE(observedTrueTransverseOffset);
		return new MPEResultsData(observed, mpe, (observed / mpe), (observed <= mpe));
	}

	/**
	 * The error is the length of the difference vector, and the MPE is computed from the distance
	 * of the first point to the origin. Both arrays need at least three elements.
	 */
	private MPEResultsData getAACError(double observedTrue[], double measured[]) throws TrackerException {
		double[] offset_array = {
				observedTrue[0] - measured[0], observedTrue[1] - measured[1],
				observedTrue[2] - measured[2]
		};
		double observed_offset = distanceInSpace(offset_array);
		double true_distance = distanceInSpace(observedTrue);
		double mpe = calculateTransverseMPE(true_distance);
		return new MPEResultsData(observed_offset, mpe, (observed_offset / mpe), (observed_offset <= mpe));
	}

	@Override
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData data) throws TrackerException {
		double trueObserved[] = data.getSecondPoint();
		double measured[] = data.getFirstPoint();
		return getADMError(measured[2], trueObserved[2]);
	}

	// converts {azimuth, zenith, distance} in place to cartesian {x, y, z}
	private void pointSphereToCart(double sphere[]) {
		// The inputs are saved first because sphere[0] and sphere[1] are overwritten before the
		// last formula runs. Angles are in radians, with the second angle measured from the z
		// axis.
		double az = sphere[0];
		double ele = sphere[1];
		double r = sphere[2];
		double sin_ele = Math.sin(sphere[1]);
		sphere[0] = r * Math.cos(az) * sin_ele;
		sphere[1] = r * Math.sin(az) * sin_ele;
		sphere[2] = r * Math.cos(ele);
	}

	private double distanceInSpace(double[] xyz) {
		return Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}

	@Override
	public MPEResultsData checkAngularAccuracyError(SimplePointPairData data) throws TrackerException {
		double trueObserved[] = data.getSecondPoint();
		double measured[] = data.getFirstPoint();
		// Both arrays are converted to cartesian in place before they are compared.
		pointSphereToCart(trueObserved);
		pointSphereToCart(measured);
		return getAACError(measured, trueObserved);
	}

	/**
	 * Any failure to load the main class gives false rather than an exception.
	 */
	@Override
	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		String fName = "CompIT";
		AppRec appRec = findAppInfo(fName);

		try {
			jarClassLoader.setAppName(fName);
			Class mainClass = jarClassLoader.loadClass(appRec.fullQualifiedName);
			return isSelfCompNoUISupported(mainClass);
		} catch (FtpException e) {
		} catch (TrackerException | ClassNotFoundException e) {
		}
		return false;
	}

	/**
	 * Support is detected by a public no-argument isSelfCompNoUICapable on the direct superclass.
	 * Linkage errors are caught as well.
	 */
	private boolean isSelfCompNoUISupported(Class mainClass) {
		try {
			Class parentClass = mainClass.getSuperclass();
			parentClass.getMethod("isSelfCompNoUICapable", null);
			return true;
		} catch (Exception e) {
			PrintException.print(e);
		} catch (Error e) {
			PrintException.print(e);
		}
		return false;
	}

	/**
	 * In these methods, source 1 selects the hardware sensor and source 2 the manual value.
	 */
	@Override
	public void changeAirTemperatureToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_temperature.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	@Override
	public void changeAirPressureToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_pressure.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	@Override
	public void changeHumidityToHardware() throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.humidity.source")
		};

		writeOneTimeData(tags, new Object[]{new Long(1)});
	}

	/**
	 * The bounds are inclusive, from -20.0 to 60.0. The source and the manual value are written in
	 * one call.
	 */
	@Override
	public void changeAirTemperatureToManual(double temperature) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_temperature.source"),
				new DataTagDouble("weather.config.air_temperature.manual")
		};
		if ((temperature > 60.0) || (temperature < -20.0)) {
			throw new TrackerException("Air Temperature value is out of bounds");
		}
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(temperature)});
	}

	@Override
	public void changeAirPressureToManual(double pressure) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.air_pressure.source"),
				new DataTagDouble("weather.config.air_pressure.manual")
		};
		// The bounds are inclusive, from 225.0 to 900.0.
		if ((pressure > 900.0) || (pressure < 225.0)) {
			throw new TrackerException("Air Pressure value is out of bounds");
		}
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(pressure)});
	}

	@Override
	public void changeHumidityToManual(double humidity) throws TrackerException {
		DataTag tags[] = {
				new DataTagUnsigned32("weather.config.humidity.source"),
				new DataTagDouble("weather.config.humidity.manual")
		};
		if ((humidity > 100.0) || (humidity < 0.0)) {
			throw new TrackerException("Humidity value is out of bounds");
		}
		// Humidity is given in percent and stored as a fraction, so 45 is written as 0.45.
		writeOneTimeData(tags, new Object[]{new Long(2), new Double(humidity / 100.0)});
	}

	@Override
	public void changeLedState(int light, int period) throws TrackerException {
		String type = "triad";
		final long assumedTimeout = 180000;
		String stringLight = "";
		String stringPeriod = "";

		switch (light) {
			case 0:
				stringLight = "yellow";
				break;
			case 1:
				stringLight = "blue";
				break;
			case 2:
				stringLight = "blue yellow";
				break;
			default:
				break;
		}
		// The period index is not the value sent: 3 sends "5" and 4 sends "15".
		switch (period) {
			case 0:
				stringPeriod = "0";
				break;
			case 1:
				stringPeriod = "1";
				break;
			case 2:
				stringPeriod = "2";
				break;
			case 3:
				stringPeriod = "5";
				break;
			case 4:
				stringPeriod = "15";
				break;
			default:
				break;
		}
		// Out-of-range light or period values leave empty strings, and the command is still sent.
		// For example, light 5 with period 3 sends "led triad  5".
		String command = "led " + type + " " + stringLight + " " + stringPeriod;

		trackerCommand(command, (int) assumedTimeout);
	}
}
