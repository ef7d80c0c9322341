package smx.tracker;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

public class TrackerCypher implements TrackerInterface {

	public static class TypeOfTarget {
		public static final int SMR_3_2 = 0;
		public static final int MIRROR  = 1;
		public static final int SMR_1_2 = 2;
		public static final int SMR_7_8 = 3;
		public static final int SMR_USER = 4;
		public static final int SMR_3_2_WINDOWED = 5;
		public static final int SMR_7_8_WINDOWED = 6;
	}

	public static class InputSelect {
		public static final int NO_SELECTION = 0;
		public static final int HARDWARE_INPUT = 1;
		public static final int MANUAL_INPUT = 2;
	}

	public static class TrackingMode {
		public static final int ON = 0;
		public static final int OFF = 1;
	}


	public static class TrackerOrientation {
		public static final int Z_UP = 0;
		public static final int Z_DOWN = 1;
		public static final int Y_UP = 2;
		public static final int Y_DOWN = 3;
		public static final int X_DOWN = 4;
		public static final int X_UP = 5;
	}

	public static class PowerButtonState {
		public static final int ON = 2;
		public static final int OFF = 1;
	}


	public static class ControlState {
		public static final int OFF = 0;
		public static final int ON_UNLOCKED = 1;
		public static final int ON_LOCKED = 2;
		public static final int MANUAL = 3;
		public static final int ERROR = 4;
	}

	public static class MotorState {
		public static final int OFF = 0;
		public static final int ON = 1;
		public static final int FULL_MANUAL_CONTROL = 2;
		public static final int TORQUE_MANUAL_CONTROL = 3;
		public static final int FAILED = 4;
		public static final int NEVER_INITIALIZED = 5;
		public static final int FULL_MANUAL_FAILED = 6;
		public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
		public static final int INITIALIZING = 8;
	}

	public static class PayloadThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class AzPostThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class ApplicationExitCode {
		public static final int CLOSED = 0;
		public static final int CANCELLED = 1;
		public static final int RUNNING = 2;
		public static final int NEVER_RUN = 3;
		public static final int UNSUPPORTED = 4;
	}

	public static class AutoGainAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE  = 1;
	}

	public static class ADMAutoAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE  = 1;
	}

	public static class ADMState {
		public static final int FINE = 0;
		public static final int COARSE = 1;
		public static final int FORCED_FINE = 2;
		public static final int FORCED_COARSE = 3;
		public static final int ERROR = 4;
	}

	public static class EncoderImproveState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class FBSightMode {
		public static final int FRONTSIGHT = 0;
		public static final int BACKSIGHT = 1;
	}

	public static class PointBeamState {
		public static final int OFF = 0;
		public static final int ON = 2;
		public static final int ERROR = 4;
	}

	public static class AlarmSelect {
		public static final int NONE = 0;
		public static final int DEVIATION = 1;
		public static final int HIGH = 2;
		public static final int LOW = 3;
	}

	public static class AlarmOutput {
		public static final int OFF = 0;
		public static final int ON  = 1;
	}

	public static class FollowMeMode {
		public static final int ON  = 1;
		public static final int OFF = 0;
	}

	public static class GestureRecognitionMode {
		public static final int ON  = 1;
		public static final int OFF = 0;
	}

	public static class ProbePairingState {
		public static final int ON = 1;
		public static final int OFF = 0;
	}

	public static class TRACKER_TYPE {
		public static final int VANTAGES = 2;
	}

	public static class TrackerCapabilities {
		public static final int WIRELESS    = 0x01;
		public static final int VIDEO       = 0x04;
		public static final int GESTURES    = 0x08;
		public static final int SIX_DOF     = 0x20;
	}

	public static class TargetState {
		public static final int NO_TARGET       = 0;
		public static final int MARGINAL_TARGET = 1;
		public static final int TARGET_PRESENT  = 2;
	}

	public static class SMART_WARMUP_STATE {
		public static final int DEFAULT     	= 0;
		public static final int IN_PROGRESS 	= 1;
		public static final int DONE        	= 2;
		public static final int TERMINATE   	= 3;
		public static final int ERROR       	= 4;
	}

	public static class InternalTemperatureStability {
		public static final int NOT_STABLE               = 0;
		public static final int STABLE                   = 1;
		public static final int CANNOT_DETERMINE_STABILITY = 2;
	}

	public static class TempSensorType {
		public static final int NONE     = 0;
		public static final int AIR      = 1;
		public static final int MATERIAL = 2;
	}

	public static class OnTrackerTargetThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class DistanceMeasureMode {
		public static final int USER_SPECIFIED = 0;
		public static final int IFM_ONLY       = 1;
		public static final int IFM_SET_BY_ADM = 2;
		public static final int ADM_ONLY       = 3;
	}

	public static class ADM_ALIGNMENT {
		public static final int PEAK           = 0;
		public static final int COLINEAR         = 1;
	}

	public static class BatteryStateInformation {
		public static final int OVER_CHARGED_ALARM        = 0x8000;
		public static final int TERMINATE_CHARGE_ALARM    = 0x4000;
		public static final int OVER_TEMP_ALARM           = 0x1000;
		public static final int TERMINATE_DISCHARGE_ALARM = 0x0800;
		public static final int REMAINING_CAPACITY_ALARM  = 0x0200;
		public static final int REMAINING_TIME_ALARM      = 0x0100;
		public static final int INITIALIZED               = 0x0080;
		public static final int DISCHARGING               = 0x0040;
		public static final int FULLY_CHARGED             = 0x0020;
		public static final int FULLY_DISCHARGED          = 0x0010;
	}

	public static class ADMVelocityCompState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class SmartWarmUpState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class SixDofProbeAdapterState {
		public static final int CONNECTED      = 1;
		public static final int NOT_CONNECTED  = 0;
	}

	public static class SmartProbeState {
		public static final int CONNECTED      = 1;
		public static final int NOT_CONNECTED  = 0;
	}

	public static class ApplicationResultCode {
		public static final int PASS               = 0;   /* Used by either application to indicate a pass */
		public static final int FAIL               = 1;   /* Used by either application to indicate a fail */
		public static final int RECOMMANDATION     = 2;   /* Used by either application to indicate recommendation */
	}

	// Status bits values returned in a data value's status
	public static class StatusBits {
		public static final int DATA_ERROR   = 0x0001; // A data item could not be calculated of fundamental error
		public static final int DATA_INACCURATE   = 0x0002; // A data item is inaccurate
		public static final int DATA_HARDWARE_ERROR   = 0x0004; // A data item's value is invalid because of hardware
		public static final int DATA_HARDWARE_INACCURATE   = 0x0008; // A data item is inaccurate because of hardware
		public static final int DATA_NOT_COMPENSATED   = 0x0010; // A data item is not compensated
		public static final int DATA_NOT_INITIALIZED   = 0x0020; // A data item is not initialized
		public static final int DATA_MANUAL   = 0x0040; // A data item is manual
		public static final int DATA_DISABLED   = 0x0080; // A data item is disabled
		public static final int DATA_DEFAULT   = 0x0100; // A data item is at its default
		public static final int DATA_SUPPORTING_DATA_INACCURATE   = 0x0200; // Supporting data item(s) which are not valid.
		public static final int DATA_SUPPORTING_DATA_ERROR   = 0x0400; // Supporting data item(s) which are in the error state.
		public static final int DATA_SIXDOF_NOT_CONNECTED   = 0x0800; // SixDOF is not connected
		public static final int DATA_SIXDOF_ERROR   = 0x8000; // SixDOF problem
	}

	private class AppRec {
		public String appName;
		public TrackerApp app;
		public String fullQualifiedName;
		public Object[] jarFileName;
		public boolean readFromLocal = false;
		public int appExitCode = ApplicationExitCode.NEVER_RUN;
		public ApplicationResults appResults;
		public int appPercentComplete = -1;

		public AppRec(String aname, String qualName, Object[] jarName, boolean localStorage) {
			appName = aname;
			fullQualifiedName = qualName;
			jarFileName = jarName;
			readFromLocal = localStorage;
			app = null;
			appResults = new ApplicationResults("Unknown result", 0L);
		}


		public void set(TrackerApp appInstance){
			app = appInstance;
			appExitCode = ApplicationExitCode.RUNNING;
			appPercentComplete = 1; // 1 will indicate that application has started running
		}
		public void clear(){
			// get results from application before clearing it
			try {
				if(app != null) {
					appExitCode = app.applicationExitCode();
					appResults = app.applicationResults();
					appPercentComplete = app.applicationPercentComplete();
				}
			} catch (TrackerException e) {
			}
			app = null;
		}
		public boolean isSet() {
			return (app != null);
		}

		void setAppName(String name) {
			appName = name;
		}
	}

	private Ftp ftpClient = null; // FTP session instance
	private String fileDirectory = "";
	private Map jarCache = Collections.synchronizedMap(new HashMap(500));
	ArrayList tmpDownloadedJarsPath = new ArrayList(10);
	Random generator = new Random();
	ProbeInfoParser parser = null;
	String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
	boolean genProbeChangeTagSupported = false;
	String probeAdapterNamePrefix = "6PRB";

	static String readFileContents(Ftp ftpClient, String fileName ) throws TrackerException {
		String received = "";
		TrackerException exc = null;

		try {
			int r = ftpClient.receiveStart(fileName);

			if( 150 != r ) {
				throw exceptionFromResponse(ftpClient, r);
			}
		} catch( FtpException e ) {
			throw convertFtpExc(e);
		}
		
		try {
			while (true) {
				try {
					String line = ftpClient.receiveLine();
					if (line == null) break;
					received += line;
				} catch (FtpNoResponseException e) {
					// no more data
					break;
				}
			}
		} catch (FtpException e) {
			exc = convertFtpExc(e);
		} finally {
			try {
				int r = ftpClient.receiveEnd();

				if( 226 != r ) {
					exc = exceptionFromResponse(ftpClient, r);
				}
			} catch( FtpException e ) {
				if( exc == null ) exc = convertFtpExc(e);
			}
		}
		
		if( exc != null ) {
			throw exc;
		}

		return received;
	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")});
		return ((Long) values[0]).intValue() == 1;
	}

	@Override
	public void changeSixDofEnableState(boolean enable) throws TrackerException {
		checkIfSixDofCapable();
		writeOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")},
				new Object[]{new Long(enable ? 1 : 0)});
		trackerCommand("savecfg", 15000);
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {
		checkIfSixDofCapable();
		checkIfProbeAdapterConnected();
		Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("sixdof.probe_adapter.battery.percent_remaining.value"),
				new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status")});
		if (((Integer) values[1]).intValue() != 0) {
			throw new InternalDeviceFailureException("Probe Battery error");
		}
		return ((Long) values[0]).intValue();
	}

	// resets the change tag to 0 first so that writing the new value is seen as a change
	private void generateProbeChangeEvent(long value) throws TrackerException {
		if (genProbeChangeTagSupported) {
			writeOneTimeData(new DataTag[]{new DataTagUnsigned32(genProbeChangeEventTagName)},
					new Object[]{new Long(0L)});
			writeOneTimeData(new DataTag[]{new DataTagUnsigned32(genProbeChangeEventTagName)},
					new Object[]{new Long(value)});
		}
	}

	// prefix plus the serial number left-padded with zeros to 7 digits
	private String getProbeSerialNum(String serial) {
		String zeros = "";
		int padCount = 7 - serial.length();
		for (int i = 0; i < padCount; i++) {
			zeros = zeros + "0";
		}
		return probeAdapterNamePrefix + zeros + serial;
	}

	@Override
	public void removeAllProbes() throws TrackerException {
		if (!factoryPrivilege()) {
			throw new PermissionException("Internal API only");
		}
		checkIfSixDofCapable();
		parser.removeAllProbes();
	}

	@Override
	public void removeAllFactoryProbes() throws TrackerException {
		if (!factoryPrivilege()) {
			throw new PermissionException("Internal API only");
		}
		checkIfSixDofCapable();
		parser.removeAllFactoryProbes();
	}

	private class JarClassLoader extends SecureClassLoader {

		private String[] jarNamesToUse = null;
		private String ipAddress = null;

		public JarClassLoader() {
		}

		// Local jars are opened from fileDirectory, others are first copied from the tracker to the temp directory
		private void downLoadJarFiles(AppRec appRecord, boolean localjars) throws ClassNotFoundException, TrackerException, FtpException {     
			String[] tmpJarNames = null;
			if(localjars){
				tmpJarNames = (String[]) appRecord.jarFileName[1];

			}
			else{
				tmpJarNames = (String[]) appRecord.jarFileName[0];
				setIpAddress();
			}

			if (tmpJarNames == null) {
				System.err.println("tmpjarnames == null");
				throw new ClassNotFoundException("Application cannot be found in either local jars or in Tracker firmware"); 
			}
			int lenFile = tmpJarNames.length;
			ArrayList tmpJarFiles = new ArrayList(10); 
			ArrayList tmpJarNamesToUse = new ArrayList(10);
			for(int jarnames_no = 0;jarnames_no<lenFile; jarnames_no++){
				if(jarCache.get(tmpJarNames[jarnames_no])!=null){
					continue;
				}

				try{
					URL jarURL;
					if (localjars) {
						jarURL = new URL("jar:file:/" + fileDirectory + tmpJarNames[jarnames_no] + "!/");
					}
					else {
						String foutName = System.getProperty("java.io.tmpdir") + "\\" + generateJarName();
						readFile(foutName, tmpJarNames[jarnames_no]);
						jarURL = new URL("jar","",-1, "file:/" + foutName + "!/");
						tmpDownloadedJarsPath.add(foutName);
					}

					JarURLConnection conn = (JarURLConnection)jarURL.openConnection();
					conn.setUseCaches(false);
					conn.connect();
					JarFile jf = conn.getJarFile();

					tmpJarNamesToUse.add(tmpJarNames[jarnames_no]);
					tmpJarFiles.add(jf);

				}
				catch(Exception e){

					System.err.println("jar downloading error for jar name : "+tmpJarNames[jarnames_no]+
							" exception = "+e.toString()+" msg = "+e.getMessage());

					throw new ClassNotFoundException("Error with JAR file downloading: " + tmpJarNames[jarnames_no]); 

				}
			}
			jarNamesToUse = tmpJarNames;
			for(int jarcounter = 0;jarcounter<tmpJarNamesToUse.size();jarcounter++){
				jarCache.put(tmpJarNamesToUse.get(jarcounter),tmpJarFiles.get(jarcounter));
			}

			Iterator jarit=jarCache.values().iterator();
		}

		public void setAppName(String appName) throws ClassNotFoundException, TrackerException, FtpException{
			AppRec appRecord = findAppInfo(appName);
			if(appRecord == null) {
				throw new ClassNotFoundException(appName);
			}
			boolean localjars = appRecord.readFromLocal;
			try{
				downLoadJarFiles(appRecord,localjars);
			}
			catch(ClassNotFoundException ne){
				// try the other source
				downLoadJarFiles(appRecord,!localjars);
			}

		}

		@Override
		public URL getResource(String resourceName) {
			try {

				boolean isUtility = false;
				if (resourceName.startsWith("smx/tracker/appskeystone/utility")) isUtility = true;

				String[] tmpJarNames = (String[])jarNamesToUse;

				int array_len = tmpJarNames.length;
				// first jar that is a utility jar for utility resources, a non-utility jar otherwise
				int n;
				for (n = 0; n < array_len; n++){
					if (isUtility){
						if (tmpJarNames[n].indexOf("utility") != -1){
							break;
						}
					}
					else if (tmpJarNames[n].indexOf("utility") == -1){
						break;
					}
				}

				JarFile jFile = (JarFile) jarCache.get(tmpJarNames[n]);
				if(jFile != null) {
					return new URL("jar:file:/" + jFile.getName() + "!/" + resourceName); 
				}
				return null;

			}
			catch (Exception e){
				System.err.println("ex = " + e.getMessage() + "\ntostr = " + e.toString());
				return null;
			}
		}

		@Override
		public InputStream getResourceAsStream(String name){
			try {

				InputStream mResource=null;

				Iterator jarit=jarCache.values().iterator();

				while(jarit.hasNext())
				{
					JarFile jFileTmp=(JarFile)jarit.next();
					InputStream resourceStream = jFileTmp.getInputStream(new ZipEntry(name));

					if( resourceStream != null ) {
						mResource =resourceStream ;
						break;
					}


				}						
				if(mResource!=null)
					return mResource;

				return null;
			} catch (IOException e) {
				System.err.println("ex = " + e.getMessage() +
						"\nnew getResource failed bcoz of Exception : " + e.toString());
				return null;

			}
		}

		@Override
		public Class findClass(String classname) throws ClassNotFoundException{
			try {

				byte[] classBytes;

				String entryName = classname.replace('.','/') + ".class";
				InputStream is  = null;
				Iterator jarit=jarCache.values().iterator();

				while(jarit.hasNext())
				{
					JarFile jFileTmp=(JarFile)jarit.next();
					is = jFileTmp.getInputStream(new ZipEntry(entryName));
					if (is != null) break;
				}
				if (is == null) throw new ClassNotFoundException
				("No Class found by name : " + classname); 
				classBytes = loadClassData(is);

				Class cl = defineClass(classname,classBytes,0,classBytes.length);
				if (cl==null)
				{
					throw new ClassNotFoundException
					("Error defining class : " + classname); 

				}
				return cl;
			}
			catch (Exception e){
				throw new ClassNotFoundException
				("Error with JAR file accessing/reading: " + classname);
			}
		}

		private byte[] loadClassData(InputStream is) throws IOException {
			int size = is.available();
			byte[] buff = new byte[size];
			int i = is.read(buff, 0, size);
			while (i < size){
				i += is.read(buff, i, size - i);
			}
			is.close();
			return buff;                       
		}

		private void setIpAddress() throws FtpException{

			if (ipAddress != null) return;

			byte[] a= ftpClient.getRemoteIPAddress().getAddress();
			int[] b = new int[4];

			for (int i = 0;i<4;i++)
			{
				b[i] = a[i];
				if (b[i] < 0) b[i] += 256;
			}

			ipAddress = "" + b[0] + "." + b[1] + "." + b[2] + "." + b[3];
		}

		private String generateJarName() {
			int index;
			String randomString= "jar_cachefv";  
			for (int i = 0; i<20;i++){
				index = generator.nextInt(9)+1;
				randomString = randomString + index;
			}
			randomString = randomString + ".tmp";
			return randomString;
		}			
	}

}
