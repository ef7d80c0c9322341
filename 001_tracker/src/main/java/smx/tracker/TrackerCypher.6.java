package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

/**
 * Describes methods for application handling, file transfer and alarm
 * configuration of tracker.
 */
public class TrackerCypher implements TrackerInterface {
	private Ftp ftpClient = null;
	private LinkedList maintainApp = null;
	private String fileDirectory = "";
	private JarClassLoader jarClassLoader = null;
	private String subCompApp = "";
	private boolean initialLocalAppValueSet = false;
	private boolean loadingLocalApp = false;

	/**
	 * Starts an application in tracker.
	 * <p>
	 * An instance of the {@link TrackerApp TrackerApp} returned is needed to
	 * stop the application. The other objects given as parameters will be
	 * given as parameters to the application.
	 * 
	 * @param appName
	 *            The name of the application to start.
	 * @param param
	 *            The list of current parameters used.
	 * @param tracker
	 *            The {@link Tracker Tracker} object used.
	 * @param frame
	 *            A frame to use in the application.
	 * @return The <code>TrackerApp</code>-object representing the application
	 *         running.
	 * @exception TrackerException
	 *                If the application currently is started or other problems
	 *                occurs.
	 * 
	 */
	@Override
	public TrackerApp startApplication(String appName, String param,
			Tracker tracker, JFrame frame) throws TrackerException {
		Class appClass;
		Class[] params = new Class[3];
		Object[] args = new Object[3];

		readyForCommand();
		AppRec ar = findAppInfo(appName);
		// The first start fixes which source, local or remote, the class loader serves. Until then
		// there is nothing to compare against, so the check below cannot trigger on that call.
		if (!initialLocalAppValueSet) {
			loadingLocalApp = ar.readFromLocal;
			initialLocalAppValueSet = true;
		}
		// When an app comes from the other source than the current loader, the cached jars are
		// closed and a fresh loader is made. This keeps classes loaded from one source from being
		// reused for the other.
		if (loadingLocalApp != ar.readFromLocal) {
			closeCachedJars();
			jarClassLoader = null;
			jarClassLoader = new JarClassLoader();
			loadingLocalApp = ar.readFromLocal;
		}

		if (ar.isSet())
			throw new ApplicationFailedException("Application already running");

		try {
			jarClassLoader.setAppName(appName);
			appClass = jarClassLoader.loadClass(ar.fullQualifiedName);

			params[0] = String.class;
			params[1] = Tracker.class;
			params[2] = JFrame.class;
			Constructor cons = appClass.getConstructor(params);

			args[0] = param;
			args[1] = tracker;
			args[2] = frame;
			TrackerApp ta = (TrackerApp) cons.newInstance(args);

			// The parameter is upper-cased with Locale.ENGLISH so the match does not depend on the
			// default locale. QUICK_COMP wins over AAC and QBC, and both AAC and QBC map to
			// AngularAccuracy. subCompApp is not reset here, so with no match it keeps the value
			// from an earlier start.
			if ("CompIT".equalsIgnoreCase(appName) == true) {
				int paramIndex = 0;
				if (param != null) {
					paramIndex = param.toUpperCase(Locale.ENGLISH).indexOf(
							"QUICK_COMP");
					if (-1 != paramIndex)
						subCompApp = "QuickComp";
					else {
						paramIndex = param.toUpperCase(Locale.ENGLISH)
								.indexOf("AAC");
						if (-1 != paramIndex)
							subCompApp = "AngularAccuracy";
						else {
							paramIndex = param.toUpperCase(Locale.ENGLISH)
									.indexOf("QBC");
							if (-1 != paramIndex)
								subCompApp = "AngularAccuracy";
						}
					}
				}
			}

			// The running app is stored in its own record and, through setSubAppStateForCompIT,
			// also in the sub-app record named by subCompApp.
			for (int i = 0; i < maintainApp.size(); i++) {
				AppRec ar2 = (AppRec) maintainApp.get(i);
				if (ar2.appName.equals(appName)) {
					ar2.set(ta);
					maintainApp.set(i, ar2);
					if (subCompApp.length() > 0)
						setSubAppStateForCompIT(ta);
					break;
				}
			}
			return ta;
		} catch (FtpException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not invoke application");
		} catch (ClassNotFoundException e) {
			PrintException.print(e);
			throw new ApplicationFailedException(e.getMessage());
		} catch (IllegalAccessException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Illegal access");
		} catch (InstantiationException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Instantiation failed");
		} catch (NoSuchMethodException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not get constructor");
		} catch (InvocationTargetException e) {
			PrintException.print(e);
			throw new ApplicationFailedException("Could not invoke application");
		}
	}

	/**
	 * With a non-null app, the first record named subCompApp is marked as running with that same
	 * app. With null, that record is cleared.
	 */
	private void setSubAppStateForCompIT(TrackerApp ta) {
		AppRec subAr = null;
		for (int i = 0; i < maintainApp.size(); i++) {
			subAr = (AppRec) maintainApp.get(i);
			if (subAr.appName.equals(subCompApp) == true) {
				if (ta != null) {
					subAr.set(ta);
					maintainApp.set(i, subAr);
				} else {
					subAr.clear();
				}
				break;
			}
		}
	}

	private void setAppInfo() throws TrackerException {
		int pos1 = 0;
		int pos2 = 0;
		AppRec ar = null;
		maintainApp = new LinkedList();
		String helpString = null;

		int response = 0;
		try {
			response = ftpClient.receiveStart("\\signatur\\capability.dat");
			if (150 == response) {
				String str = "";
				try {
					while (str != null) {
						str = ftpClient.receiveLine();
						pos1 = str.indexOf('[');
						if (pos1 != -1) { // Found a new block name
							helpString = str.substring(1, str.indexOf(']'));
							if (helpString.toUpperCase(Locale.ENGLISH).equals(
									"APPS") == true) {
								String appName = "";
								String fullQualifiedName = "";
								String tmp = "";
								String jarTemp = "";
								String[] jarFileName = null;
								StringTokenizer st, jarSt = null;
								int nbr = 0;
								str = ftpClient.receiveLine();
								// A block ends at end of data, a blank line, or a line holding
								// '['.
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									st = new StringTokenizer(str, ",");
									appName = st.nextToken().trim();
									fullQualifiedName = st.nextToken().trim();
									tmp = st.nextToken().trim();
									jarSt = new StringTokenizer(tmp, " ");
									nbr = jarSt.countTokens();
									jarFileName = new String[nbr];
									for (int i = 0; i < nbr; i++) {
										jarTemp = jarSt.nextToken().trim();
										// Each jar token is quoted, and the text between the first
										// and the next quote is kept, e.g. "a.jar" gives a.jar.
										// The same applies in loadLocalApp.
										pos2 = jarTemp.indexOf('"', 1);
										jarFileName[i] = jarTemp.substring(1,
												pos2);
									}
									// Slot 0 holds the remote jar names and slot 1 the local ones,
									// which loadLocalApp fills in.
									Object[] maintainJarName = new Object[2];
									maintainJarName[0] = jarFileName;
									ar = new AppRec(appName, fullQualifiedName,
											maintainJarName, false);
									maintainApp.add(ar);
									// A CompIT entry adds four more records that share its class
									// and jar array, so each sub-app can be marked running on its
									// own.
									if ("CompIT".equalsIgnoreCase(appName) == true) {
										ar = new AppRec("Pointing",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("AngularAccuracy",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("QuickComp",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
										ar = new AppRec("ADM",
												fullQualifiedName,
												maintainJarName, false);
										maintainApp.add(ar);
									}

									str = ftpClient.receiveLine();
								}
							} else if (helpString.toUpperCase(Locale.ENGLISH)
									.equals("OPTIONAL HARDWARE") == true) {
								String hwDevice = "";
								StringTokenizer st = null;
								str = ftpClient.receiveLine();
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									st = new StringTokenizer(str, " ");
									hwDevice = st.nextToken().trim();
									hwDevice = hwDevice.toUpperCase(Locale.ENGLISH);

									// Lines here are device, separator and value, separated by
									// spaces.
									st.nextToken(); // Skip separator
									String value = st.nextToken().trim();
									if (value.equals("0")) {
									} else if (value.equals("1")) {
									}
									str = ftpClient.receiveLine();
								}
							} else {
								str = ftpClient.receiveLine();
								while (str != null && str.equals("") == false
										&& str.indexOf('[') == -1) {
									str = ftpClient.receiveLine();
								}
							}
						}
					}
				} catch (FtpException e) {
					PrintException.print(e);
				} finally {
					try {
						response = ftpClient.receiveEnd();
					} catch (FtpException e) {
					}
				}
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
		// Local apps are merged after the remote list so that local entries can update records
		// with the same name.
		loadLocalApp();
	}

	private void loadLocalApp() {
		String str = "";
		String appName = "";
		String fullQualifiedName = "";
		String tmp = "";
		String jarTemp = "";
		String loadFirst = "";
		String[] jarFileName = null;
		String subTemp = "";
		String subVal = "";
		AppRec ar = null;
		StringTokenizer st, jarSt, option = null;
		int nbr = 0;
		boolean loadFirstValue = false;
		// Local jar paths are prefixed with this directory, which lies under the directory holding
		// tracker.jar.
		String dirName = "/apps/Cypher/";
		BufferedReader reader = null;

		fileDirectory = findClassPath();

		try {
			reader = new BufferedReader(new FileReader(fileDirectory + dirName
					+ "Apps.txt"));

			// Each line has four comma-separated fields: name, class, quoted jars and an option
			// such as LoadFirst = true. The option is matched case-insensitively, and anything
			// else gives false.
			while ((str = reader.readLine()) != null) {
				st = new StringTokenizer(str, ",");
				appName = st.nextToken().trim();
				fullQualifiedName = st.nextToken().trim();
				tmp = st.nextToken().trim();
				loadFirst = st.nextToken().trim();
				jarSt = new StringTokenizer(tmp, " ");
				nbr = jarSt.countTokens();
				jarFileName = new String[nbr];

				for (int i = 0; i < nbr; i++) {
					jarTemp = jarSt.nextToken().trim();
					jarFileName[i] = dirName
							+ jarTemp.substring(1, jarTemp.indexOf('"', 1));
				}

				option = new StringTokenizer(loadFirst, "=");
				subTemp = option.nextToken().trim();
				if (subTemp.toUpperCase(Locale.ENGLISH).equals("LOADFIRST")) {
					subVal = option.nextToken().trim();
					if (subVal.toUpperCase(Locale.ENGLISH).equals("TRUE"))
						loadFirstValue = true;
					else
						loadFirstValue = false;
				} else
					loadFirstValue = false;

				int i;
				for (i = 0; i < maintainApp.size(); i++) {
					ar = (AppRec) maintainApp.get(i);
					// A match takes over the local flag and the local jar list. Its class name
					// stays the one read from the tracker.
					if (appName.equals(ar.appName)) {
						ar.readFromLocal = loadFirstValue;
						ar.jarFileName[1] = jarFileName;
						break;
					}
				}
				// No match: the new record has only local jars, and slot 0 stays null.
				if (i == maintainApp.size()) {
					Object[] maintainJarName = new Object[2];
					maintainJarName[1] = jarFileName;
					ar = new AppRec(appName, fullQualifiedName, maintainJarName,
							loadFirstValue);
					maintainApp.add(ar);
				}
			}
			reader.close();
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns the directory of the first class path entry naming tracker.jar, with backslashes
	 * turned into slashes and no trailing slash, e.g. C:\app\lib\Tracker.jar gives C:/app/lib.
	 * Returns null if no entry matches.
	 */
	private String findClassPath() {
		String directory = "";
		String tmpStr = "";
		Object[] param = null;
		StringTokenizer st = null;
		StringTokenizer st2 = null;
		int nt = 0;
		int nt2 = 0;
		loop: {
			st = new StringTokenizer(System.getProperty("java.class.path"), ";");
			nt = st.countTokens();

			for (int i = 0; i < nt; i++) {
				directory = st.nextToken().trim();
				st2 = new StringTokenizer(directory, "\\");
				nt2 = st2.countTokens();

				directory = "";
				for (int j = 0; j < nt2; j++) {
					tmpStr = st2.nextToken().trim();
					if (tmpStr.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")) {
						directory = directory.substring(0,
								directory.length() - 1);
						break loop;
					}
					directory += tmpStr + "/";
				}
			}
			return null;
		}
		return directory;
	}

	/**
	 * Refuses to clear while any app is running, so no running app loses its record.
	 */
	private void clearAppInfo() throws TrackerException {
		if (maintainApp.size() == 0)
			return;

		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				throw new InterfaceBusyException("Application running");
		}
		maintainApp.clear();
	}

	private AppRec findAppInfo(String appName) throws TrackerException {
		AppRec ar = null;
		AppRec ar2 = null;
		for (int i = 0; i < maintainApp.size(); i++) {
			ar = (AppRec) maintainApp.get(i);
			// Only the first record with this name is returned. If a later record with the same
			// name reads from local, the first one is switched to local; this can only set the
			// flag to true, never back to false.
			if (appName.equals(ar.appName)) { // Found app
				for (int j = i + 1; j < maintainApp.size(); j++) {
					ar2 = (AppRec) maintainApp.get(j);
					if (appName.equals(ar2.appName)) {
						if (ar2.readFromLocal == true)
							ar.readFromLocal = ar2.readFromLocal;
						break;
					}
				}
				return ar;
			}
		}
		throw new ApplicationFailedException("Unknown application name");
	}

	/**
	 * Modifies parameters for an application.
	 * <p>
	 * Nothing is done if the application is not running.
	 * 
	 * @param appName
	 *            Name of application to be changed.
	 * @param param
	 *            The list of new parameters.
	 * @exception TrackerException
	 *                If the application name is unknown or other problems
	 *                occurs.
	 * 
	 */
	@Override
	public void modifyApplication(String appName, String param)
			throws TrackerException {
		AppRec ar = null;
		// Only a running app receives new parameters; otherwise the call does nothing.
		synchronized (this) {
			ar = findAppInfo(appName);
			if (ar.isSet()) {
				ar.app.modifyParameters(param);
			}
		}
	}

	/**
	 * Stops an application in tracker. Same as:<br>
	 * <code>stopApplication(appName, true)</code>.
	 * 
	 * @param appName
	 *            The name of the application to stop.
	 * @return The <code>TrackerApp</code>-object representing the application
	 *         stopped.
	 * @exception TrackerException
	 *                If the application could not be stopped.
	 * @see #stopApplication(String, boolean)
	 * 
	 */
	@Override
	public TrackerApp stopApplication(String appName) throws TrackerException {
		return stopApplication(appName, true);
	}

	/**
	 * Also clears the sub-app record named by subCompApp.
	 */
	private void localStopApplication(AppRec ar) {
		ar.app.stop();
		ar.clear();
		setSubAppStateForCompIT(null);
	}

	/**
	 * Returns an array of names of running applications in tracker.
	 * 
	 * @return The array of names of started application(s), or <code>null</code>
	 *         if no applications are running.
	 * @exception TrackerException
	 *                If some problems occurs.
	 * 
	 */
	@Override
	public String[] startedApplications() throws TrackerException {
		// Returns null, not an empty array, when nothing runs.
		if (maintainApp.size() == 0)
			return null;

		int nbrOfStartedApp = 0;
		for (int i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				nbrOfStartedApp++;
		}

		if (nbrOfStartedApp == 0) {
			return null;
		}

		// The array is sized by the first pass, so both passes must use the same isSet test.
		int index = 0;
		String[] startedApp = new String[nbrOfStartedApp];
		for (int i = 0; i < maintainApp.size(); i++) {
			AppRec ar = (AppRec) maintainApp.get(i);
			if (ar.isSet()) {
				startedApp[index] = ar.appName;
				index++;
			}
		}
		return startedApp;
	}

	/**
	 * Gets a list of the names of the applications existing in tracker.
	 * 
	 * @return An array of names from the list of the applications currently
	 *         available in tracker.
	 * 
	 */
	@Override
	public synchronized String[] availableApplications() throws TrackerException {
		ArrayList list = new ArrayList();
		AppRec ar = null;

		for (int i = 0; i < maintainApp.size(); i++) {
			ar = (AppRec) maintainApp.get(i);
			// Sub-apps of CompIT are hidden; only CompIT itself is listed.
			if (false == ar.appName.equals("QuickComp")
					&& false == ar.appName.equals("AngularAccuracy")
					&& false == ar.appName.equals("Pointing")
					&& false == ar.appName.equals("ADM"))
				list.add(ar.appName);
		}

		String[] apps = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			apps[i] = (String) list.get(i);
		list = null;
		ar = null;
		return apps;
	}

	/**
	 * Writes a file on tracker.
	 * 
	 * @param localFileName
	 *            Path and name to a local file.
	 * @param remoteFileName
	 *            Path and name to the remote file on tracker that will be
	 *            created.
	 * @exception TrackerException
	 *                If the remote file could not be created.
	 * 
	 */
	@Override
	public void writeFile(String localFileName, String remoteFileName)
			throws TrackerException {
		readyForCommand();
		FileInputStream source;
		try {
			source = new FileInputStream(localFileName);
		} catch (FileNotFoundException fnfe) {
			throw new FileAccessException(fnfe.toString());
		} catch (SecurityException se) {
			throw new FileAccessException(se.toString());
		}

		try {
			int response = ftpClient.sendStart(remoteFileName);
			if (150 == response) {
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}

		try {
			// The file is sent in blocks of 1200 bytes, e.g. 2500 bytes gives two full blocks and
			// a last one of 100.
			int len = source.available();
			int lastBufferLen = len % 1200;
			int nbrOfBuffers = len / 1200;

			byte[] buffer = null;

			if (nbrOfBuffers > 0) {
				buffer = new byte[1200];
				for (int i = 0; i < nbrOfBuffers; i++) {
					source.read(buffer);
					ftpClient.sendBuffer(buffer);
				}
			}

			if (lastBufferLen > 0) {
				buffer = new byte[lastBufferLen];
				source.read(buffer);
				ftpClient.sendBuffer(buffer);
			}
		} catch (FtpException e) {
			// The transfer is aborted before the error is thrown so the tracker does not wait for
			// more data. Abort errors are ignored so that the first error is reported.
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {
			}
			throw convertFtpExc(e);
		} catch (IOException ioe) {
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {
			}
			throw new FileAccessException(ioe.toString());
		} finally {
			try {
				source.close();
			} catch (IOException ioe) {
			}
		}

		try {
			int response = ftpClient.sendEnd();
			// Only 226 counts as a completed transfer.
			if (226 == response) {
			} else {
				throw exceptionFromResponse(ftpClient, response);
			}
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	}

	/**
	 * Reads a file from tracker.
	 * 
	 * @param localFileName
	 *            Path and name to a local file that will be created.
	 * @param remoteFileName
	 *            Path and name to the remote file on tracker where the file is
	 *            located.
	 * @exception TrackerException
	 *                If the remote file could not be found. <br>
	 * 
	 */
	@Override
	public void readFile(String localFileName, String remoteFileName)
			throws TrackerException {
		int len = 0;
		TrackerException exc = null;

		readyForCommand();
		byte[] buffer = new byte[1200];
		FileOutputStream dest = null;
		try {
			// Opened without append, so an existing local file is overwritten.
			dest = new FileOutputStream(localFileName, false);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException se) {
			throw new FileAccessException(se.toString());
		}

		try {
			int response = ftpClient.receiveStart(remoteFileName);
			if (150 == response) {
				// Reading stops at the first length of zero or less.
				while (true) {
					len = ftpClient.receiveBuffer(buffer);
					if (len > 0)
						dest.write(buffer, 0, len);
					if (0 >= len)
						break;
				}
			} else
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			exc = convertFtpExc(e);
		} catch (IOException e) {
			exc = new FileAccessException(e.toString());
		} finally {
			try {
				dest.close();
			} catch (IOException e) {
			}
			// The transfer is always closed, even after an error. A non-226 end response replaces
			// an earlier error, while an end failure is kept only when there was none.
			try {
				int response = ftpClient.receiveEnd();
				if (226 != response) {
					exc = exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException e) {
				if (exc == null)
					exc = convertFtpExc(e);
			}
		}
		if (exc != null) {
			throw exc;
		}
	}

	/**
	 * Configures an alarm in tracker.
	 * <p>
	 * If the <code>alarmType</code> is a <code>NullAlarm</code> the alarm is
	 * disabled.
	 * 
	 * @param alarmIndex
	 *            The index of the alarm, 1-20. <br>
	 *            Indices 21-24 are rejected.
	 * @param alarmType
	 *            The type of the alarm. <br>
	 *            (The types <code>LowAlarm</code>, <code>HighAlarm</code> and
	 *            <code>NullAlarm</code> are handled; <code>DeviationAlarm</code>
	 *            is rejected.)
	 * @exception TrackerException
	 *                If the parameters are wrong, the needed sensor or battery
	 *                is missing or the command fails.
	 * 
	 */
	@Override
	public void changeAlarmCfg(int alarmIndex, AlarmType alarmType)
			throws TrackerException {
		String setPointList = "";
		String stringSetPoint = "";

		if (alarmType != null && alarmType instanceof DeviationAlarm) {
			throw new UnsupportedFeatureException("DeviationAlarm not supported");
		}
		// 1 to 24 are known indices; 21 to 24 are internal and rejected below.
		if ((alarmIndex < 1) || (alarmIndex > 24)) {
			throw new UnsupportedFeatureException("Unknown alarm index number "
					+ Integer.toString(alarmIndex));
		}

		if ((alarmIndex >= 21) && (alarmIndex <= 24)) {
			throw new UnsupportedFeatureException(
					"Internal alarm index number "
					+ Integer.toString(alarmIndex));
		}

		if (alarmType instanceof DeviationAlarm) {
			throw new UnsupportedFeatureException("Alarm not supported");
		}

		StringBuffer sb = new StringBuffer();
		sb.append("configure_alarm ").append(alarmIndex);
		// Alarms 1 and 2 watch the battery with the same number, which must be present.
		if ((alarmIndex == 1) || (alarmIndex == 2)) {
			int batteryIndex = 2;
			if (alarmIndex == 1) {
				batteryIndex = 1;
			}
			if (!batteryPresent(batteryIndex))
				throw new InternalDeviceFailureException("Battery not present");
			stringSetPoint = "system.power.battery" + batteryIndex
					+ ".percent_remaining.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, true));
		} else if (alarmIndex == 3) {
			// Alarm 3 needs the external temperature sensor to report status 0.
			DataTag[] dataTag = new DataTag[1];
			dataTag[0] = new DataTagUnsigned16(
					"weather.device.temperature.ext1.reading.status");
			Object[] returnTag = readOneTimeData(dataTag);
			int status = ((Integer) returnTag[0]).intValue();
			if (0 != status)
				throw new InternalDeviceFailureException("Sensor not present");
			stringSetPoint = "weather.device.temperature.ext1.reading.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, false));
		} else if (alarmIndex == 4) {
			// Alarm 4 needs six-DOF capability and a connected probe adapter, and " 5" follows its
			// set point.
			checkIfSixDofCapable();
			checkIfProbeAdapterConnected();
			stringSetPoint = "sixdof.probe_adapter.battery.percent_remaining.value";
			sb.append(getAlarmSetPoint(alarmType, stringSetPoint, true));
			sb.append(" ").append("5");
		}

		setPointList = sb.toString();
		executeTrackerCommand(setPointList, 180 * 100);
	}

	/**
	 * Unknown or null alarm types give an empty string, so the command holds only the index. toInt
	 * truncates but keeps a double, e.g. 20.7 prints as 20.0.
	 */
	private String getAlarmSetPoint(AlarmType alarmType, String stringSetPoint,
			boolean toInt) {
		String fullSetPointCommand = "";
		if (alarmType instanceof LowAlarm) {
			double setPoint = ((LowAlarm) alarmType).getSetPoint();
			if (toInt)
				setPoint = (int) setPoint;
			fullSetPointCommand = " enable " + stringSetPoint + " low "
					+ setPoint;
		}
		if (alarmType instanceof HighAlarm) {
			double setPoint = ((HighAlarm) alarmType).getSetPoint();
			if (toInt)
				setPoint = (int) setPoint;
			fullSetPointCommand = " enable " + stringSetPoint + " high "
					+ setPoint;
		} else if (alarmType instanceof NullAlarm) {
			fullSetPointCommand = " disable";
		}

		return fullSetPointCommand;
	}
}
