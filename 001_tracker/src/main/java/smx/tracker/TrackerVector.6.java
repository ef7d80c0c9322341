package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

/**
 * This class is implementation of TrackerInterface for Vector.  This
 * class make a FTP connection to the firmware. There is some methods
 * that manipulate with data tags and complete ftp methods handling.
 */

public class TrackerVector implements TrackerInterface {

	private Ftp ftpClient = null;
	
	private LinkedList maintainApp = null;
	
	private String fileDirectory = "";
	
	private int accessLevel = 0;
	
	private int NUM_EXT_TEMP_SENSORS = 4;
	
	// get application information: name, version and jars file name
	private void setAppInfo() throws TrackerException{
		int i = 0;
		maintainApp = new LinkedList();
		AppRec appRec = null;
		
		String line = "";
		String s    = "";
		try {
			// The firmware lists its loadable applications in this file; 150 is the reply that
			// opens the data transfer, and anything else aborts before any record is read.
			int response = ftpClient.receiveStart("\\signatur\\capability.dat");
			if( 150 != response) { // error
				throw exceptionFromResponse(ftpClient, response);
			}
		} catch (FtpException e) { 
			throw convertFtpExc(e);
		}
		try {
			// Expected layout: "[Section]" headers, each followed by lines up to a blank line or
			// the next header. Only APPS and OPTIONAL HARDWARE are parsed.
			while (line != null) {
				// A header line that ended the previous section is overwritten by this read, so a
				// section is only recognised once its header follows a blank line.
				line = ftpClient.receiveLine();
				if(line.indexOf('[') != -1){
					// The header text sits between the first character and the first ']'. For
					// "[APPS]" this gives "APPS".
					s = line.substring(1, line.indexOf(']'));
					if(s.toUpperCase(Locale.ENGLISH).equals("APPS")){
						String appName = "";
						String version = "";
						String appJar  = "";
						String record  = ",";
						Object[] dataRec = null;
						int numJar = 0;
						String[] jarName = null;
						line = ftpClient.receiveLine();
						while(line != null
								&& !line.equals("")
								&& line.indexOf('[') == -1){
							// An app line is "name, version, jars". Missing fields make nextToken
							// throw, which is not caught here; receiveEnd still runs, but
							// loadLocalApp is then skipped.
							StringTokenizer parseApp = 
								new StringTokenizer(line, record);
							appName = parseApp.nextToken();
							appName = appName.trim();
							version = parseApp.nextToken();
							version = version.trim();
							appJar = parseApp.nextToken();
							appJar = appJar.trim();
							// process with each app
							// create a object reference contains info for each app
							StringTokenizer parseJar   = 
								new StringTokenizer(appJar, " "); 
							numJar = parseJar.countTokens();
							dataRec = new Object[2];
							jarName = new String[numJar];
							for( i = 0; i < numJar; i++){
								s = parseJar.nextToken();
								s = s.trim();
								// Each jar name is quoted; this keeps the text between the opening
								// quote and the next quote.
								s = s.substring(1, s.indexOf('\"', 1));
								jarName[i] = s;
							}
							// Slot 0 holds the firmware jars; loadLocalApp fills slot 1 with local
							// jars for the same name.
							dataRec[0] = jarName;
							appRec = new AppRec(appName, version, dataRec, false);
							maintainApp.add(appRec);
// CompIT adds 4 pseudo apps to handle some special cases
							if("CompIT".equalsIgnoreCase(appName)) {
								appRec = new AppRec("Pointing", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("AngularAccuracy", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("QuickComp", version, dataRec, false);
								maintainApp.add(appRec);
								appRec = new AppRec("ADM", version, dataRec, false);
								maintainApp.add(appRec);
							}
							line = ftpClient.receiveLine();
						}
					}else if(s.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE")){
						String optionalHardware = "";
						String available        = " ";
						line = ftpClient.receiveLine();
						while(line != null
								&& !line.equals("")
								&& line.indexOf('[') == -1){
							// process with each hardware
							StringTokenizer parseHardware = 
								new StringTokenizer(line, " "); 
							optionalHardware = parseHardware.nextToken();
							optionalHardware = optionalHardware.trim().toUpperCase(Locale.ENGLISH);
							// A hardware line reads "NAME is 0|1"; the middle word is dropped.
							available = parseHardware.nextToken(); // ignore word [is]
							available = parseHardware.nextToken();
							available = available.trim();
							if(available.equals("0") == true
									|| available.equals("1") == true){
									// choose optional hardware 
							}
							line = ftpClient.receiveLine();
						}
					} 
				}
				// skip the remaining lines of the section
				while(line != null
						&& !line.equals("")
						&& line.indexOf('[') == -1){
					line = ftpClient.receiveLine();
				}
			}
		}catch(FtpException e){
			// A transfer error is only reported; the records parsed so far are kept and the local
			// list is still merged.
			PrintException.print(e);
		} finally {
			try{
				ftpClient.receiveEnd();
			}catch(FtpException e){}
		}
		// Local entries are merged after the firmware list, so they can override or extend it.
		loadLocalApp();
	}
	
	// get application information from local
	private void loadLocalApp(){
		String fileName	= "";
		String appName = "";
		String version = "";
		String appJar  = "";
		String state   = "";
		String record  = ",";
		Object[] dataRec = null;
		boolean loadFirst = false;
		AppRec appRec = null;
		int numJar = 0;
		int i = 0;
		String[] jarName = null;
		String directory = "/apps/Vantage/";
		BufferedReader in = null;
		// Apps.txt is looked up in apps/Vantage below the directory holding Tracker.jar.
		fileDirectory = findClassPath();
		try{
			fileName = fileDirectory + directory	+ "Apps.txt";
			in = new BufferedReader(new FileReader(fileName));
				// Apps.txt lies in apps/Vantage below the directory of Tracker.jar
			while((fileName = in.readLine()) != null){
				// A local line is "name, version, jars, LoadFirst=TRUE"; the fourth field is
				// required.
				StringTokenizer parseApp = new StringTokenizer(fileName, record);
				appName = parseApp.nextToken();
				appName = appName.trim();
				version = parseApp.nextToken();
				version = version.trim();
				appJar = parseApp.nextToken();
				appJar = appJar.trim();
				state  = parseApp.nextToken();
				state  = state.trim();
						// process with each app
						// create a object reference contains info for each app
				StringTokenizer parseJar   = 
					new StringTokenizer(appJar, " "); 
				numJar = parseJar.countTokens();
				dataRec = new Object[2];
				jarName = new String[numJar];
				for( i = 0; i < numJar; i++){
					fileName = parseJar.nextToken();
					fileName = fileName.trim();
					fileName = fileName.substring(1, fileName.indexOf('\"', 1));
					// Local jar paths are made relative to the Tracker.jar directory, e.g.
					// "\"a.jar\"" becomes "/apps/Vantage/a.jar".
					fileName = directory + fileName;
					jarName[i] = fileName;
				}
						// process with state
				StringTokenizer parseState = new StringTokenizer(state, "=");
				state = parseState.nextToken();
				state = state.trim().toUpperCase(Locale.ENGLISH);
				// Only a state of LOADFIRST=TRUE (any case) sets loadFirst; any other state reads
				// as false.
				if(state.equals("LOADFIRST")){
					state = parseState.nextToken();
					state = state.trim().toUpperCase(Locale.ENGLISH);
					if(state.equals("TRUE"))
						loadFirst = true;
					else
						loadFirst = false;
				}else{
					loadFirst = false;
				}
				for( i = 0; i < maintainApp.size(); i++){
					appRec = (AppRec) maintainApp.get(i);
					if(appName.equals(appRec.appName)){
						appRec.readFromLocal = loadFirst;
						appRec.jarFileName[1] = jarName;
						break;
					}else
						continue;
				}
				// The loop only ends with i equal to size when break was never taken, i.e. no
				// firmware record has this name.
				if(i == maintainApp.size()){ // not found
					dataRec = new Object[2];
					dataRec[1] = jarName;
					appRec = new AppRec(appName, version, dataRec, loadFirst);
					maintainApp.add(appRec);
				}
			}
			in.close();
		}catch(FileNotFoundException e2){
		}catch(IOException e){}
	}
	// find the directory of Tracker.jar
	private String findClassPath(){
		StringTokenizer parsePath = null;
		StringTokenizer parseDictionary = null;
		String path = "";
		String dic = "";
		String fileDicrec = "";
		String classPath = System.getProperty("java.class.path");
		// Class path entries are split on ';' and directories on '\\', so only Windows-style paths
		// are recognised.
		parsePath = new StringTokenizer(classPath, ";");
		int numPath = parsePath.countTokens();
		for(int i = 0; i < numPath; i++){
			path = parsePath.nextToken();
			path = path.trim();
			parseDictionary = new StringTokenizer(path, "\\");
			int numDic = parseDictionary.countTokens();
			for( int j = 0; j < numDic; j++){
				dic = parseDictionary.nextToken();
				dic = dic.trim();
				if(dic.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")){
						// Returns the directory with '/' separators and no trailing slash, e.g.
						// "C:\\tools\\Tracker.jar" gives "C:/tools". Null when no entry names
						// Tracker.jar.
						return fileDicrec.substring(0, fileDicrec.length()-1);
				}
				fileDicrec += dic + "/";
			}
			fileDicrec = "";
		}
		return null;
	}
	//// clears record of all loadable apps
	private void clearAppInfo() throws TrackerException {
		if ( 0 == maintainApp.size()) return;
		
		// Check each application whether it is set
		for ( int i = 0; i < maintainApp.size(); i++) {
			// Refuses to clear while any record still holds a running application.
			if ( ((AppRec) maintainApp.get(i)).isSet())
				throw new InterfaceBusyException("Application running");
		}
		
		// No record holds a running application, so clearing the list
		// is enough.
		maintainApp.clear();
	}
	
	//// look for application name
	private AppRec findAppInfo(String name) throws TrackerException {
		AppRec appRec = null;
		AppRec locRec = null;
	
		for (int i = 0; i < maintainApp.size(); i++) {
			appRec = (AppRec) maintainApp.get(i);
			if (name.equals(appRec.appName)) {
				/* A later record with the same name may ask to load from local */
				for (int j = i + 1; j < maintainApp.size(); j++) {
					locRec = (AppRec) maintainApp.get(j);
					if (name.equals(locRec.appName)) {
						if (locRec.readFromLocal)
							appRec.readFromLocal = locRec.readFromLocal;
						break;
					}
				}
				return appRec; // return the first record with this name
			}
		}
		throw new ApplicationFailedException("Unknown application name");
	}

	//// Changes the parameters of application
	public void modifyApplication(String appName, String params)
			throws TrackerException {
		synchronized (this) {
			AppRec rec = findAppInfo(appName);
			// Parameters for an application that is not running are silently ignored.
			if (rec.isSet())
				rec.app.modifyParameters(params);
		}
	}

	//// request the Tracker to stop the application and gets its exit
	//// parameters
	public TrackerApp stopApplication(String appName) throws TrackerException {
		return stopApplication(appName, true);
	}
	
	//// Special function to allow us to stop without exit parameters
	private void localStopApplication(AppRec appRec) {
		appRec.app.stop();
		appRec.clear();
		// Also resets the CompIT sub-application state, since the pseudo apps belong to CompIT.
		setSubAppStateForCompIT(null);
		return;
	}

	//// returns list of application names that are currently running
	public String[] startedApplications() throws TrackerException {
		// Returns null, not an empty array, when nothing is running.
		if (0 == maintainApp.size())
			return null;
		int appCount = 0;
		int i;
		
		for (i = 0; i < maintainApp.size(); i++) {
			if (((AppRec) maintainApp.get(i)).isSet())
				appCount++;
		}
		if (0 == appCount)
			return null;
		String[] appList = new String[appCount];
		int j = 0;
		
		for( i = 0; i < maintainApp.size(); i++){
			AppRec appRec = (AppRec)maintainApp.get(i);
			if(appRec.isSet()){
				appList[j] = appRec.appName;
				j++;
			}
		}

		return appList;
	}

	//// returns list of applications that may be restarted
	public synchronized String[] availableApplications() throws TrackerException {
		AppRec appRec;
		ArrayList ar = new ArrayList();

		for (int i = 0; i < maintainApp.size(); i++) {
			appRec = (AppRec) maintainApp.get(i);
// CompIT has some special names for the apps
			if (appRec.appName.equals("QuickComp")
					|| appRec.appName.equals("AngularAccuracy")
					|| appRec.appName.equals("Pointing")
					|| appRec.appName.equals("ADM"))
				continue;
			ar.add(appRec.appName);
		}
		String[] list = new String[ar.size()];
		for (int i = 0; i < ar.size(); i++) {
			list[i] = (String) ar.get(i);
		}
		return list;
	}
	
	public void writeFile(String lfname, String rfname) throws TrackerException {
		final int BUFFLEN = 1200;
		
		byte[] buf = new byte[BUFFLEN];
	
		// The local file is opened before the remote transfer starts, so a missing file never
		// leaves a transfer open.
		readyForCommand();
		
		// Find the input and open it
		FileInputStream input;
		try {
			input = new FileInputStream(lfname);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e1) {
			throw new FileAccessException(e1.toString());
		}
		
		// Try to start the transfer process
		try {
			// Perform the transfer
			// Do send start
			int response = ftpClient.sendStart(rfname);
			if (150 != response)
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
		
		// Read input and transfer it
		try {
			// Read 1200 blocks
			int len = input.available();
			int cyc = len/BUFFLEN;
			int i;
			if (cyc > 0) {
				for (i = 0; i < cyc; i++) {
					input.read(buf);
					ftpClient.sendBuffer(buf);
				}
			}
			len = len%BUFFLEN;
			if (len > 0){
				buf = new byte[len];
				input.read(buf);
				ftpClient.sendBuffer(buf);
			}
		} catch (FtpException e1) {
			// transfer error - send abort
			try {
				// Each failure aborts the remote transfer before throwing, so the connection is
				// not left mid-transfer.
				ftpClient.sendAbort();
			} catch (FtpException e2) {}
			throw convertFtpExc(e1);
		} catch (IOException e3) {
			// Read error - abort
			try {
				ftpClient.sendAbort();
			} catch (FtpException e2) {}
			throw new FileAccessException(e3.toString());
		} finally {
			try {
				input.close();
			} catch (IOException e) { /* do nothing */ }
		}
		// close the transfer process - do send end
		try {
			int response = ftpClient.sendEnd();
			// 226 confirms the remote side stored the whole file.
			if (226 != response)
				throw exceptionFromResponse(ftpClient, response);
		} catch (FtpException e) { 
			throw convertFtpExc(e);
		}
	}

	public void readFile(String lfname, String rfname) throws TrackerException {
		final int BUFFLEN = 1200;

		
		TrackerException toThrow = null;
		int bytesRead = 0;
		byte[] buf = new byte[BUFFLEN];
		
		readyForCommand();
		// Open output
		FileOutputStream output;
		try {
			// The local file is truncated before the transfer starts, so a failed read leaves it
			// empty or partial.
			output = new FileOutputStream(lfname, false /* no append */);
		} catch (FileNotFoundException e) {
			throw new FileAccessException(e.toString());
		} catch (SecurityException e) {
			throw new FileAccessException(e.toString());
		}
		
		// Try to start the transfer process
		try {
			// Do receive start
			int response = ftpClient.receiveStart(rfname);
			if (150 != response) {
				throw exceptionFromResponse(ftpClient, response);
			}
			// Do receive
			for (;;) {
				bytesRead = ftpClient.receiveBuffer(buf);
				if (bytesRead > 0)
					output.write(buf, 0, bytesRead);
				// A count of zero or less marks the end of the data.
				if (bytesRead <= 0) break;
			}
		} catch (FtpException e) {
			toThrow = convertFtpExc(e);
		} catch (IOException e) {
			toThrow = new FileAccessException(e.toString());
		} finally { // Close the output
			try {
				output.close();
			} catch (IOException e) { /* do nothing */ }
			// receiveEnd always runs. A bad reply replaces an earlier error, but an FtpException
			// here is only kept when nothing failed before.
			try {
				// do receive end
				int response = ftpClient.receiveEnd();
				if (226 != response) {
					toThrow = exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException e) {
				if (toThrow == null) toThrow = convertFtpExc(e);
			}
		}
		// Thrown only after the transfer is closed, so the connection stays usable.
		if(toThrow != null) throw toThrow;
	}

	public void changeAlarmCfg(int channel, AlarmType al) throws TrackerException {
		DataTag[] tg = new DataTag[3];
		Object[] content = new Object[3];
		// Alarms are numbered 1 to NUM_EXT_TEMP_SENSORS, one per external sensor.
		if (channel < 1 || channel > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown alarm number");
		String tmp = "alarm." + channel;
		tg[0] = new DataTagUnsigned32(tmp + ".type");
		tg[1] = new DataTagDouble(tmp + ".setpoint");
		tg[2] = new DataTagDouble(tmp + ".deviation");
		fillAlarmData(al, content);
		writeOneTimeData(tg, content);
	}

	private void fillAlarmData(AlarmType al, Object[] ob) throws TrackerException {
		if (al instanceof DeviationAlarm) {
			// Type codes: 0 none, 1 deviation, 2 high, 3 low. All three tags are always written,
			// so unused fields get fixed values.
			ob[0] = new Long(1);
			ob[1] = new Double(((DeviationAlarm) al).getSetPoint());
			ob[2] = new Double(((DeviationAlarm) al).getDeviation());
		} else if (al instanceof NullAlarm) {
			ob[0] = new Long(0);
			ob[1] = new Double(20.0);
			ob[2] = new Double(5.0);
		} else if (al instanceof HighAlarm) {
			ob[0] = new Long(2);
			ob[1] = new Double(((HighAlarm) al).getSetPoint());
			ob[2] = new Double(5.0);
		} else if (al instanceof LowAlarm) {
			ob[0] = new Long(3);
			ob[1] = new Double(((LowAlarm) al).getSetPoint());
			ob[2] = new Double(5.0);
		} else {
			throw new UnsupportedFeatureException("Unknown alarm type");
		}
	}

	public AlarmType alarmCfg(int channel) throws TrackerException {
		DataTag[] tg = new DataTag[3];
		Object[] res = null;
		String tmp = "";

		if (channel < 1 || channel > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown alarm number");
		tmp = "alarm." + channel;
		tg[0] = new DataTagUnsigned32(tmp + ".type");
		tg[1] = new DataTagDouble(tmp + ".setpoint");
		tg[2] = new DataTagDouble(tmp + ".deviation");
		res = readOneTimeData(tg);
		return getAlarmType(channel, res);
	}

	private AlarmType getAlarmType(int channel, Object[] res)
			throws TrackerException {
		// An unsigned 32-bit tag arrives as a Long; an unknown code falls back to NullAlarm.
		long type = ((Long) res[0]).longValue();

		if (type == 0)
			return new NullAlarm();
		if (type == 2)
			return new HighAlarm(((Double) res[1]).doubleValue());
		if (type == 3)
			return new LowAlarm(((Double) res[1]).doubleValue());
		if (type == 1)
			return new DeviationAlarm(((Double) res[1]).doubleValue(),
					((Double) res[2]).doubleValue());
		return new NullAlarm();
	}

	public ExtTempType externalTempType(int sensNum) throws TrackerException {
		DataTag[] tg = new DataTag[1];
		Object[] ob = null;
		ExtTempType type;

		if (sensNum < 1 || sensNum > NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException("Unknown sensor number");
		String tmp = "weather.device.temperature.ext" + sensNum + ".type";
		tg[0] = new DataTagUnsigned32(tmp);
		ob = readOneTimeData(tg);
		// 1 means air, 2 material; any other code is treated as no sensor.
		if (((Long) ob[0]).longValue() == 1)
			type = new AirExtTemp();
		else if (((Long) ob[0]).longValue() == 2)
			type = new MaterialExtTemp();
		else
			type = new NullExtTemp();
		return type;
	}

	public void changeExternalTempType(int sensNum, ExtTempType type)
			throws TrackerException {
		throw new UnsupportedFeatureException("Can't change external temp type.");
	}

	public boolean externalTempTypeChangeable() throws TrackerException {
		return false;
	}

	public int numExternalTempSensors() throws TrackerException {
		return NUM_EXT_TEMP_SENSORS;
	}

	public double measureExternalTempSensor(int channel)
			throws TrackerException {
		DataTag[] tag = new DataTag[2];
		Object[] obj = null;
		String tmp = "";
		double retVal;
		int status;
		if ((channel < 1) || (channel > NUM_EXT_TEMP_SENSORS)) {
			throw new UnsupportedFeatureException("Unknown sensor number");
		}
		tmp = "weather.device.temperature.ext" + channel;
		tag[0] = new DataTagDouble(tmp + ".reading.value");
		tag[1] = new DataTagUnsigned16(tmp + ".reading.status");
		obj = readOneTimeData(tag);
		// An unsigned 16-bit tag arrives as an Integer. Bit 0 (error) wins over bit 1
		// (inaccurate): status 3 reports "Sensor error".
		status = ((Integer) obj[1]).intValue();
		if ((status & 1) != 0) {
			throw new InternalDeviceFailureException("Sensor error");
		} else if ((status & 2) != 0) {
			throw new InternalDeviceFailureException("Sensor inaccurate");
		} else {
			retVal = ((Double) obj[0]).doubleValue();
		}
		return retVal;
	}

	public boolean standardPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		// Levels add up: 0 gives standard, 1 admin as well, 2 factory as well; a negative level
		// gives none.
		if (accessLevel >= 0) {
			return true;
		}
		return false;
	}

	public boolean adminPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= 1) {
			return true;
		}
		return false;
	}

	public boolean factoryPrivilege() throws TrackerException {
		if (!isConnected()) {
			throw new NotConnectedException();
		}
		if (accessLevel >= 2) {
			return true;
		}
		return false;
	}

	public void readFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
		}
	}
	public void writeFileAbort() {
		try {
			ftpClient.sendAbort();
		} catch (FtpException e) {
		}
	}

	public boolean admScanCapable() throws TrackerException {
		// Every Vector is assumed to have ADM
		return true;
	}

	public TargetType[] availableTargetType() throws TrackerException {
		TargetType[] types = null;

		// A new array is built on each call; callers rely on this fixed order.
		types = new TargetType[7];
		types[0] = new SMRTargetType(0.0381);
		types[1] = new MirrorTargetType();
		types[2] = new SMRTargetType(0.0127);
		types[3] = new SMRTargetType(0.022225);
		types[4] = new SMRTargetType(0.0);
		types[5] = new WindowedSMRTargetType(0.0381);
		types[6] = new WindowedSMRTargetType(0.022225);
		return types;
	}
}
