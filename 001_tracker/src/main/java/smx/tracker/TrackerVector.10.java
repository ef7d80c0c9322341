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
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface {

    private Ftp ftpClient = null;


    //TrackerVector status
    private String fileDirectory = "";
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
    private boolean factoryDisconnect = false;


    //paths of the jar files downloaded from the tracker into the temp directory
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);

    Random generator = new Random();

    private String ipAddressToUse = null;

    /**
     * reads the tracker power up time and the zero correct time tags over a separate factory connection
     *
     * @return  {read ok, power up time, zero correct time value, zero correct time status}
     *          or null if the tags could not be read
     */
	private Object[] getTrackerPowerupTime() throws TrackerException {
		long powerupTime = -1L;
		boolean timeRead = false;
		boolean receiveEnded = false;
		boolean disconnected = false;
		Object[] tagData = null;
		Ftp ftp = new Ftp();
		try {
			if (ftp != null) {
				ftp.connect(ipAddressToUse, "factory", "<FACTORY_PASSWORD>");
				DataTag[] tags = new DataTag[2];
				tags[0] = new DataTagUnsigned32("system.zero_correct.time.value");
				tags[1] = new DataTagUnsigned16("system.zero_correct.time.status");
				readyForCommand();
				tagData = getTagData(ftp, tags);
				try {
					int reply = ftp.receiveStart("\\diagnose\\time.dat");
					try {
						//150: the file transfer is starting
						if (reply == 150) {
							String line = ftp.receiveLine();
							if (line != null) {
								//line has the form name=value
								StringTokenizer tokenizer = new StringTokenizer(line, "=");
								tokenizer.nextToken();
								powerupTime = Long.parseLong(tokenizer.nextToken().trim());
								timeRead = true;
							}
						}
					}
					finally {
						ftp.receiveEnd();
						receiveEnded = true;
					}
				}
				finally {
					ftp.disconnect();
					disconnected = true;
				}
			}
		}
		catch (NumberFormatException ex) {
			log(ex.toString());
		}
		catch (FtpException ex) {
			log(ex.toString());
		}
		catch (TrackerException ex) {
			log(ex.toString());
		}
		catch (Exception ex) {
			log(ex.toString());
		}
		boolean valid = timeRead && receiveEnded && disconnected;
		if (tagData != null) {
			return new Object[] {Boolean.valueOf(valid), Long.valueOf(powerupTime), tagData[0], tagData[1]};
		}
		return null;
	}
    
    /*------------------------------------------------------------------------------------------------------------------
	 *  ALL NONSUPPORTED METHODS OF TRACKER INTERFACE
	 * ----------------------------------------------------------------------------------------------------------------- 
	 */
    
	public boolean isNoUICompCalCapable() throws TrackerException {
		try {
		    Class cls = this.getCompITSuperClass();
		    cls.getMethod("isNoUICompCalCapable", null);
		    return true;
		}
		catch (Exception ex) {
		    return false;
		}
	}
    
	public int batteryChargeRemaining(int battery) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void factoryDisconnect(String message) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public int batteryState(int battery) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void changePowerButtonState(boolean state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean powerButtonState() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void reboot() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean isFollowMeCapable() throws TrackerException {
		return false;
	}
	public void changeFollowMeState(boolean state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}
	public double getFollowMeSearchRadius() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void changeFollowMeSearchRadius(double searchRadius) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean sixDofCapable() throws TrackerException {
		return false;
	}
	public Probe[] availableProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void addProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void removeProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void modifyProbe(Probe probe) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void changeProbe(Probe probe, boolean activeState) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public Probe probe() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public String probeAdapter() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean probeAdapterConnected() throws TrackerException {
		return false;
	}
	public ProbeCompensationData calcProbeCompensationParameters(double[] xPosition, 
		double[] yPosition, double[] zPosition, double[] zAngle, double[] yAngle, 
		double[] xAngle) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public ProbeCalibrationData calibrateProbeTip(double[] xPosition, double[] yPosition, 
		double[] zPosition, double[] zAngle, double[] yAngle, double[] xAngle) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public ProbeCalibrationData calibrateISOProbeTip(double[] xPosition, double[] yPosition, 
		double[] zPosition) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData probeCompData) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void updateProbeCompensationParameters(Probe probe, double incline, double yawTilt, double rollTilt) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}
	public void changeSixDofEnableState(boolean state) throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public int probeBatteryChargeRemaining() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void removeAllProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
	public void removeAllFactoryProbes() throws TrackerException {
		throw new UnsupportedFeatureException("Feature not supported");
	}
    
    
	/****************************************************************
	 *JarClassLoader Inner Class
	****************************************************************/

    private class JarClassLoader extends SecureClassLoader {

        private String[] jarNamesToUse =  null;
        private String ipAddress = null;


	/*
	 * Constructor
	 */


        public JarClassLoader ()
        {

        }

        /**
         * sets application to download its jar files and its resources.
         *
         * @param  appName   Name of the application to run
         */
        public void setAppName(String appName) throws ClassNotFoundException, TrackerException, FtpException
        {
			AppRec appRec = findAppInfo(appName);
			if (appRec == null) {
			    throw new ClassNotFoundException(appName);
		    }

		    boolean found = true;
			boolean oppositeSaved = appRec.readFromLocal;
			try {
				downLoadJarFiles(appRec, appRec.readFromLocal);
			}
			catch (ClassNotFoundException exc1) {
				found = false;
			}

			//retry from the other location
			if (!found) {
				downLoadJarFiles(appRec, !oppositeSaved);
		   }//if not found
        }

        /**
         * gets URL of resource
         *
         * @param  resource  Name of the resource
         */
        public URL getResource(String resource)
        {
		    try {
				//if resource is a utility data file
				boolean relatedToUtility = false;

				if(resource.startsWith("smx/tracker/appskeystone/utility")) {
					relatedToUtility = true;
				}
				JarFile jar = null;

				String[] tmpjarnames = jarNamesToUse;
				int len = tmpjarnames.length;
				jar = null;

				int i=0;
				for(; i<len; i++) {

				//if the application is utility
					if(relatedToUtility) {
						if(tmpjarnames[i].indexOf("utility")  == -1) {
							continue;
						}
					}
				//otherwise dont use it for application
				//as jar name with utility
				else{
						if(tmpjarnames[i].indexOf("utility")  != -1) {
							continue;
						}
					}
					break;
				}


				jar = (JarFile)jarCache.get(tmpjarnames[i]);

			    if(jar !=  null) {
					return new URL("jar:file:/"+  jar.getName() +"!/" + resource);
			    }
			}catch(Exception excp) {
				System.err.println("ex = " + excp.getMessage() + "\ntostr = " + excp.toString());
		    }
		    return null;
        }

        /**
         * gets resource as a stream from the first cached jar that contains it
         *
         * @param  resource  Name of the resource
         */
        public java.io.InputStream getResourceAsStream(String resource)
        {
	    	try{
		    	java.io.InputStream ins = null;
		    	for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
					InputStream input =  ((JarFile)it.next()).getInputStream(new ZipEntry(resource));
					if( input != null){
				    	ins = input;
				    	break;
						}
				    }
				return ins;
	    	}
			catch(IOException exc){
		    	System.err.println("ex = " + exc.getMessage() + "\nnew getResource failed bcoz of Exception : " + exc.toString());
	    	}
			return null;
        }

        /**
         * finds a class
         *
         * @param  className  name of the desired class
         */
        public Class findClass(String className) throws ClassNotFoundException
        {
		    try {
				byte[] classData= null;
				//Read the edited classname
				String tmpClassName =  className.replace('.','/')+".class";
				InputStream cis = null;
				for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
					cis =  ((JarFile)it.next()).getInputStream(new ZipEntry(tmpClassName));
					if( cis != null){
				    	break;
					}
			    }
			    if(cis ==  null){
				 	throw  new ClassNotFoundException("No Class found by name : " +className);
			    }

			    //Load the class data
				classData = loadClassData(cis);

				//Defines a class from the loaded bytearray
				Class cls = defineClass(className, classData, 0, classData.length);
				if (cls ==  null){
		    		throw  new ClassNotFoundException("Error defining class : " +className);
				}
				return cls;
		    }
		    catch (Exception e) {
		    	throw  new ClassNotFoundException("Error with JAR file accessing/reading: " +className);
		    }
        }

        /**
         * loads class data
         *
         * @param  cis  InputStream pointed at the desired class
         */
       private byte[] loadClassData(InputStream cis) throws IOException
       {
           //Loads the file in the internal buffer
		   int len = cis.available();
		   byte[] tmpBuffer = new byte[len];
		   int temp = 0;
		   temp = cis.read(tmpBuffer,temp,len);
		   while (temp < len) {
			    temp = temp + cis.read(tmpBuffer,temp,len-temp);
		   }
		   cis.close();

           return tmpBuffer;
       }



        /**
         * gets ip address of tracker
         */
		private void setIpAddress() throws FtpException
		{
		   if(ipAddress != null) return;
		   byte[] address = ftpClient.getRemoteIPAddress().getAddress();	//new IP address
		   int[] ip = new int[4];
		   for (int i=0; i < 4; i++) {
				ip[i] = address[i];
				if(ip[i] < 0) {
				    ip[i] += 256;
				}
		   }
		   ipAddress = ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3];
		}

       /**
         * downloads jar files needed for application execution
         * @param  appRec  record of the application to run
         * @param  readFromLocal  true to load the jars from the local file directory, false to read them from the tracker
         */
        private void downLoadJarFiles(AppRec appRec, boolean readFromLocal) throws ClassNotFoundException,TrackerException, FtpException
        {
			String[] tmpjarnames = null;

			if(readFromLocal) {
		   		tmpjarnames = (String[])appRec.jarFileName[1];
			}
			else {
			    tmpjarnames = (String [])appRec.jarFileName[0];
			    setIpAddress();
			}

		    // If it has no entry, throw the exception.
		    if (tmpjarnames == null) {
			System.err.println("tmpjarnames == null");
				throw new ClassNotFoundException("Application cannot be found in either local jars or in Tracker firmware");
			}

			//Download new jar
			int len = tmpjarnames.length;
			JarFile jar[] = new JarFile[len];

			ArrayList trackerSideJarsHadLoaded = new ArrayList(10); //contains jar names which have been loaded now
			ArrayList trackerSideJars = new ArrayList(10); //contains jarfiles corresponding to the above jar names
			for (int i=0; i<len; i++) {
				jar[i] = (JarFile)jarCache.get(tmpjarnames[i]);
				//load only those jars into cache which are not loaded yet
				if(jar[i] == null) {
				    java.net.URL url = null;
				    try{
						if(readFromLocal) {
						    url = new URL("jar:file:/"+ fileDirectory + tmpjarnames[i] +"!/");
						}
						else{

							String path = System.getProperty("java.io.tmpdir");

							String tmpJarPath = path+"\\" + generateJarName();
							//copy the jar from the tracker and remember the temp file
							readFile(tmpJarPath,tmpjarnames[i]);
							url = new URL("jar", "" , -1, "file:/"+tmpJarPath+"!/");
							tmpDownloadedJarsPath.add(tmpJarPath);
						}
						JarURLConnection connection = null;
						connection = (JarURLConnection)url.openConnection();
						connection.setUseCaches(false);
						connection.connect();
						jar[i] = connection.getJarFile();
						trackerSideJarsHadLoaded.add(tmpjarnames[i]);
						trackerSideJars.add(jar[i]);
				    }
				    catch (Exception exc) {
						System.err.println("jar downloading error for jar name : " + tmpjarnames[i]
				  	+ " exception = " + exc.toString() + " msg = " + exc.getMessage());

					throw new ClassNotFoundException("Error with JAR file downloading: " + tmpjarnames[i]);
				    }
				}

			}
			this.jarNamesToUse = tmpjarnames;
			for(int i =0; i < trackerSideJarsHadLoaded.size(); i++){
					String tmpName = (String)trackerSideJarsHadLoaded.get(i);
			 	 	jarCache.put(tmpName, trackerSideJars.get(i));
				}
			for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
				JarFile cached = (JarFile)it.next();
			}
        }


	private String generateJarName()
	{
		String jarname = "jar_cachefv";
		//create 20 digits random name
		for(int i = 0; i <20; i++) {
			jarname = jarname + (generator.nextInt(9) +1) ;
		}

		return (jarname+".tmp");
	}
    } //End of Class JarClassLoader




public static class ApplicationResultCode {
	public static final int PASS = 0;
	public static final int FAIL = 1;
	public static final int RECOMMANDATION = 2;
}
public static class ApplicationExitCode {
	public static final int      CLOSED = 0;
	public static final int           CANCELLED = 1;
	public static final int           RUNNING=2;
	public static final int           NEVER_RUN = 3;
	public static final int           UNSUPPORTED = 4;
}

public static class ControlState {
	public static final int        OFF = 0;
	public static final int        ON_UNLOCKED = 1;
	public static final int        ON_LOCKED = 2;
	public static final int        MANUAL = 3;
	public static final int        ERROR = 4;
}


    public static class TypeOfTarget {
	public static final int SMR_3_2 =  0;
	public static final int MIRROR =  1;
	public static final int SMR_1_2 =  2;
	public static final int SMR_7_8 =  3;
	public static final int SMR_USER =  4;
	public static final int SMR_3_2_WINDOWED =  5;
	public static final int SMR_7_8_WINDOWED =  6;
    }

    public static class GestureRecognitionMode {
	public static final int ON = 1;
	public static final int OFF = 0;
    }

    public static class AutoGainAdjustState {
	public static final int DISABLE = 0;
	public static final int ENABLE  = 1;
    }

    public static class EncoderImproveState {
	public static final int DISABLE = 0;
	public static final int ENABLE  = 1;
    }

    public static class FBSightMode {
	public static final int FRONTSIGHT = 0;
	public static final int BACKSIGHT = 1;
    }

    public static class ADM_ALIGNMENT {
	public static final int PEAK = 0;
	public static final int COLINEAR = 1;
    }

    public static class InputSelect {
	public static final int NO_SELECTION = 0;
	public static final int HARDWARE_INPUT = 1;
	public static final int MANUAL_INPUT = 2;
    }

    public static class AlarmOutput {
	public static final int OFF = 0;
	public static final int ON = 1;
    }

    public static class SMART_WARMUP_STATE {
	public static final int DEFAULT = 0;
	public static final int IN_PROGRESS = 1;
	public static final int DONE = 2;
	public static final int TERMINATE = 3;
	public static final int ERROR = 4;
    }

    public static class ADMState {
	public static final int FINE = 0;
	public static final int COARSE = 1;
	public static final int FORCED_FINE = 2;
	public static final int FORCED_COARSE = 3;
	public static final int ERROR = 4;
    }

    public static class ADMAutoAdjustState {
	public static final int DISABLE = 0;
	public static final int ENABLE = 1;
    }
    public static class ADMVelocityCompState {
	public static final int DISABLE = 0;
	public static final int ENABLE = 1;
    }

    public static class OnTrackerTargetThermalCompState {
	public static final int OFF = 0;
	public static final int ON = 1;
    }
    public static class PayloadThermalCompState {
	public static final int OFF = 0;
	public static final int ON = 1;
    }

    public static class StatusBits {
	public static final int DATA_ERROR = 0x0001;
	public static final int DATA_INACCURATE = 0x002;
	public static final int DATA_HARDWARE_ERROR = 0x004;
	public static final int DATA_HARDWARE_INACCURATE = 0x08;
	public static final int DATA_NOT_COMPENSATED = 0x0010;
	public static final int DATA_NOT_INITIALIZED = 0x0020;
	public static final int DATA_MANUAL = 0x0040;
	public static final int DATA_DISABLED = 0x0080;
	public static final int DATA_DEFAULT  = 0x0100;

	public static final int DATA_SUPPORTING_DATA_INACCURATE = 0x0200;
	public static final int DATA_SUPPORTING_DATA_ERROR = 0x0400;

    }

    public static class SmartWarmUpState {
	public static final int OFF = 0;
	public static final int ON =  1;
    }

    public static class PointBeamState {
	public static final int OFF = 0;
	public static final int ON = 2;
	public static final int ERROR = 4;
    }

    public static class AzPostThermalCompState {
    public static final int OFF = 0;
    public static final int ON =  1;
	}

	public static class TrackingMode {
			public static final int ON = 0;
			public static final int OFF = 1;
	}

	public static class TargetState {
	    public static final int NO_TARGET = 0;
	    public static final int MARGINAL_TARGET = 1;
	    public static final int TARGET_PRESENT = 2;
	}

	public static class TrackerCapabilities {
	    public static final int WIRELESS = 0x01;
	    public static final int VIDEO = 0x04;
	    public static final int GESTURES = 0x08;
	}

	public static class DistanceMeasureMode {
    public static final int USER_SPECIFIED  = 0;
    public static final int IFM_ONLY        = 1;
    public static final int IFM_SET_BY_ADM  = 2;
    public static final int ADM_ONLY        = 3;
	}

	public static class TRACKER_TYPE {
	public static final int VANTAGE = 2;
	}

	public static class MotorState {
	    public static final int OFF = 0;
	    public static final int ON = 1;
	    public static final int FULL_MANUAL_CONTROL = 2;
	    public static final int TORQUE_MANUAL_CONTROL = 3;
	    public static final int FAILED = 4;
	    public static final int NEVER_INITIALIZED = 5;	// Motors Not Initialized
        public static final int FULL_MANUAL_FAILED = 6; //Motors Failed after Manual Control
	    public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
		public static final int INITIALIZING = 8; // motor initialization state

	}

	public static class TrackerOrientation {
	    public static final int Z_UP = 0;
	    public static final int Z_DOWN = 1;
	    public static final int Y_UP = 2;
	    public static final int Y_DOWN = 3;
	    public static final int X_DOWN = 4;
	    public static final int X_UP = 5;
	}

	public static class InternalTemperatureStability {
	    public static final int NOT_STABLE = 0;
	    public static final int STABLE = 1;
	    public static final int CANNOT_DETERMINE_STABILITY = 2;
	}

	public static class TempSensorType {
	    public static final int NONE = 0;
	    public static final int AIR = 1;
	    public static final int MATERIAL = 2;
	}

	public static class AlarmSelect
	{
	    public static final int NONE = 0;
	    public static final int DEVIATION = 1;
	    public static final int HIGH = 2;
	    public static final int LOW = 3;
	}


	private class AppRec {
	    public String appName;
	    public Object[] jarFileName;
	    public TrackerApp app;
	    public boolean readFromLocal = false;
		public int appExitCode = ApplicationExitCode.NEVER_RUN;
	    public ApplicationResults appResults;
	    public int appPercentComplete = 0;
	    public String fullQualifiedName;

	    /**
	     * @param appName
	     * @param fullQualifiedName
	     * @param jarFileName
	     * @param locally
	     */
	    public AppRec(String appName, String fullQualifiedName, Object[] jarFileName, boolean locally) {
		this.appName = appName;
		this.fullQualifiedName = fullQualifiedName;
		this.jarFileName = jarFileName;
		readFromLocal = locally;
		app = null;
		appExitCode = ApplicationExitCode.NEVER_RUN;
		appPercentComplete = -1;
		appResults = new ApplicationResults("Unknown result", ApplicationResultCode.PASS);
	    }

	    public void set(TrackerApp appInstance) {
		app = appInstance;
		appExitCode = ApplicationExitCode.RUNNING;
		appPercentComplete = 1;
	    }

	    public void clear() {
            try {
            if (app != null) {
                appExitCode = app.applicationExitCode();
                appResults = app.applicationResults();
                appPercentComplete = app.applicationPercentComplete();
            }
            }
            catch (TrackerException e) {
            }
	    	  app = null;		// clear app ref so that it can be gc'd.
	    }

	    public boolean isSet() {
				if (app != null) return true;
		return false;
	    }

	    /**
	     * sets the application name
	     */
	    void setAppName(String inAppName ) {
	    	this.appName = inAppName;
	    }

	}
}
