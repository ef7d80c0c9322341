package smx.tracker;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import javax.swing.JOptionPane;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerCypher
    implements TrackerInterface
{  
	private LinkedList maintainApp = null;
	private boolean factoryDisconnect = false;
	private static int EXTENDED_THERMAL_TIME;
	private static int LONG_THERMAL_TIME; 
	private static int QUICK_THERMAL_TIME;
	private static int DONE_THERMAL_TIME;
	
	
	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#smartWarmupWaitState()
	 */
	public int smartWarmupWaitState() throws TrackerException{
		if(readyToInitialize(false)) return 0;
		long pupTime = stabilityTime();
		// Bands are half-open (low, high]. A time equal to LONG_THERMAL_TIME gives 3, not 2. A
		// time at or below DONE_THERMAL_TIME gives 0, the same as ready.
		if(pupTime > EXTENDED_THERMAL_TIME) return 1;
		else if(pupTime > LONG_THERMAL_TIME && pupTime <= EXTENDED_THERMAL_TIME)
			return 2;
		else if(pupTime > QUICK_THERMAL_TIME && pupTime <= LONG_THERMAL_TIME)
			return 3;
		else if(pupTime > DONE_THERMAL_TIME && pupTime <= QUICK_THERMAL_TIME)
			return 4;
		else
			return 0;
	}
	
	boolean printed_once = false;

	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#applicationPercentComplete(java.lang.String)
	 */
	public int applicationPercentComplete(String name) throws TrackerException{
		AppRec appRec = findAppInfo(name);
		if(appRec == null || appRec.app == null){
			throw new TrackerException("Application \"" + name 
					+ "\" is not running.");
		}
		if(!printed_once) {
			printed_once = true;
			for(int i = 0; i < maintainApp.size(); i++) {
				AppRec appRecTemp = (AppRec)maintainApp.get(i);
			}
		}
		return appRec.app.applicationPercentComplete();
	}

	/* (non-Javadoc)
	 * @see smx.tracker.TrackerInterface#resetCameras()
	 */
	public void resetCameras()
			throws TrackerException
	{
		if ( !videoCapable() )
		{
			throw new TrackerException( "Video disabled. Reset cameras is not supported" );
		}
		executeTrackerCommand("set_camera_mode reset", 18000);  //make sure this is long enough
		Object[] systemReadyResult = {null};
		// Polls once a second for up to 21 s, stopping early when system_ready reads 1.
		for (int i = 0; i < 21; i++)
		{
			try
			{
				Thread.sleep( 1000 );
			} catch ( InterruptedException e) {}
			
			//check target_camera.diag.system_ready
			systemReadyResult = readOneTimeData(new DataTag[] {new DataTagUnsigned32("target_camera.diag.system_ready")});
			if (1 == ((Long)systemReadyResult[0]).longValue())
			{
				break;
			}
		}
	      	      
	      
		// Only the last read decides: 0 fails, while any other value passes.
		if ( 0 == ((Long)systemReadyResult[0]).longValue() )
		{		
			throw new TrackerException( "Failed to reset cameras" );
		}
	}

	private void runSpiralSearch(double rad, double adm_mil, int timeOut) throws TrackerException {
		try {
			// A positive ADM distance selects the distance-assisted search.
			if(adm_mil > 0){
				log("\t SPIRAL with ADM");
				this.search(rad, adm_mil, timeOut);
			}
			else {
				log("\t SPIRAL");
				this.search(rad, timeOut);
			}
		}
		catch(TrackerException e) {
		}
		
	}

	MeasureData extractFactoryBkndDataFromTracker(int timeout){
		MeasureData[] mdArray = null;
		
		try {
			mdArray = readFactoryBkndMeasureData(timeout);
		} catch (TrackerException e) {
			e.printStackTrace();
			return null;
		}
		
		if(mdArray == null) return null;
		return mdArray[0];
		
	}
	
	/**
	 * 
	 * @param current_coords -- current camera coords
	 * @param center_smr -- data of type center_smr (that has camera coord inside)
	 * @param timeOut
	 * @return 0 if target found (not lost), 1 if cant find it and it is lost
	 * -1 if operation did not happen
	 * @throws TrackerException
	 */
	int checkAndRunSpiralSearch(Object[] current_coords, DataTag[] center_smr, int timeOut, double adm_mil_force_spiral) throws TrackerException {
		//get current info. from camera...
		if(current_coords == null)
			current_coords = readOneTimeData(center_smr);
		logComboSearch("carss");  // check and run spiral search
		logComboSearch(current_coords);
		double psd_percent = ((Double)current_coords[5]).doubleValue() * 100.0;
		double currentX = ((Double)current_coords[0]).doubleValue(); 
		double currentY = ((Double)current_coords[1]).doubleValue(); 
		double currentX_M = ((Double)current_coords[9]).doubleValue();
		double currentY_M = ((Double)current_coords[10]).doubleValue();
		double adm_mil = ((Double)current_coords[3]).doubleValue();
		int sighted_state = ((Integer)current_coords[4]).intValue();
		// Bit 0 of the sighted state set means the ADM reading is usable. For example, 3 gives
		// good and 2 gives bad.
		boolean adm_bad = (1 == (sighted_state & 0x01)) ? false : true;
		
		// A positive forced distance is used only when ADM is good. Marking it bad makes the
		// spiral run with that distance instead.
		if(!adm_bad && adm_mil_force_spiral > 0) { //-- force spiral search regardless of ADM quality
			adm_mil = adm_mil_force_spiral;
			adm_bad = true;
		}
		
		log("adm = (" + adm_mil + ", " + sighted_state + "), psd% = " 
				+ psd_percent + ", while camera coords are ("
				+ currentX + ", " + currentY
				+ ") - @ (" + currentX_M + ", " + currentY_M + ")");
		
		double min_signal = 0.1; //required min. psd percent
		// The PSD fraction is scaled to percent, so 0.001 becomes 0.1 and does not pass. A NaN
		// reading also fails the test and returns -1.
		if(!(psd_percent > min_signal) && !adm_bad) {
			return -1;
		}

		//Make Spiral based on results and record new results time after spiral
		int foundTarget = 0;
		double rad = 0.007;
		log("INITIATE SPIRAL SEARCH");
		if(adm_bad){
			runSpiralSearch(rad, adm_mil, timeOut); 
		}
		else {
			// A non-positive distance makes runSpiralSearch take the plain search without ADM.
			runSpiralSearch(rad, -1.0, timeOut); 
		}

		// The outcome is judged only from this fresh read: target state 2 at index 8 means found.
		current_coords = readOneTimeData(center_smr);
		psd_percent = ((Double)current_coords[5]).doubleValue() * 100.0;
		foundTarget = ((Long)current_coords[8]).intValue();
		currentX_M = ((Double)current_coords[9]).doubleValue();
		currentY_M = ((Double)current_coords[10]).doubleValue();
		log("\t AFTER SPIRAL, psd% = " + psd_percent + ", and target state = " + foundTarget
				+ " @ (" + currentX_M + ", " + currentY_M + ")");
		
		logComboSearch("as-"); //spiral search result
		logComboSearch(current_coords);
		if(2 == foundTarget){
			log("\t\t SPIRAL Search FOUND IT!!!");
			return 0;
		}
		else return 1;
	}

	static boolean showed_once = false;
	private void createComboDebugWriter() {
		String fileName = "";
		try {
			fileName = getLogFileEnvPath("ComboSearch" + "Log.txt");
			// The flag is static, so the path dialog appears once per JVM, not once per instance.
			if(!showed_once) {
				JOptionPane.showMessageDialog(null, fileName, "Debug File Location", JOptionPane.ERROR_MESSAGE);
				showed_once = true;
			}
			// Opened in append mode without autoflush, so lines reach the file only on flush or
			// closeComboDebugWriter.
			combo_search_log_writer = new PrintWriter(new FileWriter(fileName, true), false); //append to file
			log(combo_search_log_writer, "");
			log(combo_search_log_writer, "Combo Search debug info:");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void closeComboDebugWriter() {
		if(combo_search_log_writer != null) {
			combo_search_log_writer.flush();
			combo_search_log_writer.close();
			combo_search_log_writer = null;
		}
	}
	PrintWriter combo_search_log_writer = null;
	private void logComboSearch(String log_line) {
		log(this.combo_search_log_writer, log_line);
	}
	
	/**
	 * Expects at least 16 entries with fixed types: Long at 2, 8 and 11 to 15, Integer at 4,
	 * Double elsewhere. Any other layout throws ClassCastException or
	 * ArrayIndexOutOfBoundsException.
	 */
	private void logComboSearch(Object[] log_obj) {
		StringBuffer str_buf = new StringBuffer(256);
		
		str_buf.append(((Double)log_obj[0]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[1]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[2]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[3]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Integer)log_obj[4]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[5]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[6]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[7]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[8]).intValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[9]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Double)log_obj[10]).doubleValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[11]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[12]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[13]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[14]).intValue());
		str_buf.append(',');
		str_buf.append(((Long)log_obj[15]).intValue());
		str_buf.append(',');

		log(combo_search_log_writer, str_buf.toString());
	}

	private int waitTillCamerasAreDoneSearching() throws TrackerException
	{
		DataTag[] SEARCH_STATE_TAGS = {new DataTagUnsigned32("target_camera.diag.camera_state"),							 
                                       new DataTagUnsigned32("target.state")};

		int target_state = (int)Long.MAX_VALUE;
		int cam_state = 0;
		boolean camSearchStarted = false;
		long min_time_out = 2000;
		long max_time_out = 10000;
		long start_time = System.currentTimeMillis();
		long total_time_cam_hunting = System.currentTimeMillis() - start_time;
		while(total_time_cam_hunting < max_time_out)
		{
			// Elapsed time is taken before the read, so the logged total trails the real wait by
			// one read.
			total_time_cam_hunting = System.currentTimeMillis() - start_time;
			Object[] zexams = readOneTimeData(SEARCH_STATE_TAGS);
			cam_state = ((Long)zexams[0]).intValue();
			target_state = ((Long)zexams[1]).intValue();
			
			log("CAM state: " + cam_state);
			
			// Phase one runs until a camera state of 4 or more is seen: poll every 100 ms and give
			// up after 2 s. Phase two polls back to back until the state drops below 4, bounded by
			// 10 s in total.
			if(!camSearchStarted && cam_state < 4)
			{
				try
				{
					Thread.sleep(100);
				}catch(InterruptedException e ){}
				
				if(total_time_cam_hunting < min_time_out) continue;
				else
				{
					log("Camera Search state didn't change till min time out");
					break;
				}
			}
			else
			{
				camSearchStarted = true;
				if(cam_state >= 4) continue;
			}

			// Reached only once the search has started and the camera state has fallen back below
			// 4.
			break;			
		}
					
		
		
		log("\n\t\t\t\t\ttotal time waiting for camera hunt: " + total_time_cam_hunting + ", and the target state value = " + target_state);
				
		return target_state;
	}
	
	
	private double convertXPixelToAzAngle(double currX, double currAz, double currZe,
			double axisTargetX, double Scale) throws TrackerException {
		// The pixel offset times the scale gives an angle in radians. Dividing by sin(ze) widens
		// the azimuth step away from ze = pi/2. For example, diff 10 px and scale 0.0001 give
		// 0.001 rad at ze = pi/2, but 0.002 rad at ze = pi/6.
		double diff = axisTargetX - currX;
		double diff_radians = diff * Scale;
		double az_adjust_rad = diff_radians / Math.sin(currZe);
		return currAz + az_adjust_rad;
	}
	
	private double convertYPixelToZeAngle(double currY, double currZe,
			double axisTargetY, double Scale) throws TrackerException {
		// Sign is opposite to the X case: a spot 10 px above the tracking center at scale 0.0001
		// lowers ze by 0.001 rad.
		double diff = currY - axisTargetY;
		double diff_radians = diff * Scale;
		double ze_adjust_rad = diff_radians;
		return currZe - ze_adjust_rad;
	}
	
	private boolean checkIfCameraSearchFoundTargetCloseToNominal(
			DataTag[] SMR_DATA_TAGS, double az, double ze,
			double tolAz, double tolZe) throws TrackerException {
		log("Checking...with tols ("+tolAz+", "+tolZe+")");
		
		Object[] exams = readOneTimeData(SMR_DATA_TAGS);
		// The tag array must have at least 11 entries, with az and ze as Doubles at 9 and 10.
		double az_after = ((Double)exams[9]).doubleValue(); //Az value
		double ze_after = ((Double)exams[10]).doubleValue(); //Ze value
		
		log("Delta from Nominal : (" 
				+ Math.abs(az_after - az) + ", "
				+ Math.abs(ze_after - ze) + ")"); 
		
		// Exceeding either tolerance sends the axes back to the nominal angles before false is
		// returned.
		if(Math.abs(az_after - az) > tolAz || Math.abs(ze_after - ze) > tolZe)
		{
			//move back to nominal location
			log("Moving back to NOMINAL location");
			executeTrackerCommand("moveaxis " + az + " " + ze + " a", 15000);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * This function searches a target that may not be in field-of-view
	 * 
	 * 
	 */
	public void comboSearch(double az, double ze, double rad, double tolAz, double tolZe, boolean searchBackupTargetIfAny) throws TrackerException{
		
		boolean doContinuousSearch;
		
		if(this.checkFirmwareValidForAutomationModeAllTargetTypes() == true)
		{
			doContinuousSearch = false;
			DataTag[] SMR_DATA_TAGS = {new DataTagDouble("target_camera.diag.center_smr.x.value"),
					 				   new DataTagDouble("target_camera.diag.center_smr.y.value"),
					                   new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")
			};
	
			DataTag[] CMD_POS_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                  new DataTagDouble("servo.data.zenith.command_pos")};
	
			DataTag[] AZ_ZE_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                new DataTagDouble("servo.data.zenith.command_pos"),
					                new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
					                new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
					                new DataTagDouble("target_camera.compensation.scale_factor.value")};
			
			//get SMR center values...
			Object[] smr_exams = readOneTimeData(SMR_DATA_TAGS);
			
			//az, ze and rad all -1 ask for the target seen by the center camera
			if(az < -.99 && az > -1.01 && ze < -.99 && ze > -1.01 && rad < -.99 && rad > -1.01)
			{
				Object[] cmd_pos_exams = readOneTimeData(CMD_POS_TAGS);
				
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				
				rad = ((Double)smr_exams[2]).doubleValue();
				// Camera pixels are converted to angles only when both tolerances are negative. Y
				// must be strictly positive here, unlike X.
				if(centerSMR_X >= 0.0 && centerSMR_Y > 0.0 && rad > 0.0 && tolAz < 0 && tolZe < 0)
				{
					//use smr target center camera pixels to figure out angles corresponding to them...
					Object[] az_ze_exams = readOneTimeData(AZ_ZE_TAGS);
					
					//use formula to derive angles 
					az = convertXPixelToAzAngle(centerSMR_X, ((Double)az_ze_exams[0]).doubleValue(),
							((Double)az_ze_exams[1]).doubleValue(), ((Double)az_ze_exams[2]).doubleValue(), 
							((Double)az_ze_exams[4]).doubleValue());
					ze = convertYPixelToZeAngle(centerSMR_Y, ((Double)az_ze_exams[1]).doubleValue(),
							((Double)az_ze_exams[3]).doubleValue(), ((Double)az_ze_exams[4]).doubleValue());
				}
				else
				{
					//otherwise stay at the current commanded angles
					az = ((Double)cmd_pos_exams[0]).doubleValue();
					ze = ((Double)cmd_pos_exams[1]).doubleValue();
				}
			}
			
			// If the sentinel path read a non-positive distance, the same camera values fail this
			// check too, so rad falls back to 15.0.
			if(rad <= 0.0)
			{
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				double centerSMR_Dist = ((Double)smr_exams[2]).doubleValue(); //estimated distance
				if(centerSMR_X >= 0.0 && centerSMR_Y >= 0.0 && centerSMR_Dist > 0.0)
				{
					rad = centerSMR_Dist;
				}
				else
				{
					//default range when the center camera gives none
					rad = 15.0;
				}
			}
		}
		else
		{
			// On other firmware a negative range selects the continuous search.
			doContinuousSearch = (rad < 0) ? true : false;
		}
		
		comboSearchInternal_New(az, ze, rad, tolAz, tolZe, searchBackupTargetIfAny, doContinuousSearch);

	}
		
	/**
	 * This function searches the target if in its field-of-view
	 * 
	 * @param az -- azimuth in radians the mirror will move
	 * @param ze -- zenith in radians the mirror will move 
	 * @param rad -- expected range to target in meters
	 * 
	 */
	public void comboSearchInternal(double az, double ze, double rad) throws TrackerException{
		if(this.checkFirmwareValidForAutomationModeAllTargetTypes() == true)
		{
			DataTag[] SMR_DATA_TAGS = {new DataTagDouble("target_camera.diag.center_smr.x.value"),
					 				   new DataTagDouble("target_camera.diag.center_smr.y.value"),
					                   new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")};
	
			DataTag[] AZ_ZE_TAGS = {new DataTagDouble("servo.data.azimuth.command_pos"),
					                new DataTagDouble("servo.data.zenith.command_pos"),
					                new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
					                new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
					                new DataTagDouble("target_camera.compensation.scale_factor.value")};
			
			//get SMR center values...
			Object[] smr_exams = readOneTimeData(SMR_DATA_TAGS);
			
			//az, ze and rad all -1 ask for the target seen by the center camera
			if(az < -.99 && az > -1.01 && ze < -.99 && ze > -1.01 && rad < -.99 && rad > -1.01)
			{
				//use smr target center camera pixels to figure out angles corresponding to them...
				Object[] az_ze_exams = readOneTimeData(AZ_ZE_TAGS);
				
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				rad = ((Double)smr_exams[2]).doubleValue();
				
				//use formula to derive angles 
				az = convertXPixelToAzAngle(centerSMR_X, ((Double)az_ze_exams[0]).doubleValue(),
						((Double)az_ze_exams[1]).doubleValue(), ((Double)az_ze_exams[2]).doubleValue(), 
						((Double)az_ze_exams[4]).doubleValue());
				ze = convertYPixelToZeAngle(centerSMR_Y, ((Double)az_ze_exams[1]).doubleValue(),
						((Double)az_ze_exams[3]).doubleValue(), ((Double)az_ze_exams[4]).doubleValue());
			}
			else if(rad <= 0.0)
			{
				double centerSMR_X = ((Double)smr_exams[0]).doubleValue(); //x value
				double centerSMR_Y = ((Double)smr_exams[1]).doubleValue(); //y value
				double centerSMR_Dist = ((Double)smr_exams[2]).doubleValue(); //estimated distance
				if(centerSMR_X >= 0.0 && centerSMR_Y >= 0.0 && centerSMR_Dist > 0.0)
				{
					rad = centerSMR_Dist;
				}
				else
				{
					//default range when the center camera gives none
					rad = 15.0;
				}
			}
			
			// Also rejects a NaN range, which the sentinel path can take from the camera.
			if(!(rad > 0.0))
			{
				throw new TrackerException("No target in field of view");
			}
			
			comboSearchInternal_New(az, ze, rad, -1, -1, true, false);
		}
		else
		{
			comboSearchInternal_New(az, ze, rad, -1, -1, true, true);
		}
	}
	
	private Object[] getCameraSearchData(DataTag[] cameraDataTags) throws TrackerException{
		return getCameraSearchData(cameraDataTags, false);
	}
	
	private Object[] getCameraSearchData(DataTag[] cameraDataTags, boolean mustFindTarget) throws TrackerException{
      
		long start_time = System.currentTimeMillis();
		long waitTime = System.currentTimeMillis() - start_time;  //time waiting for the next update...
		long timeOut = 3500;
		
		Object[] retVal = null;
		
		double newCamX = 0.0;
		double newCamY = 0.0;
		long imageNumber = 0; //start off...
		
		double psd_percent = 0.0;
		
		// Gives the camera time to update after a move before polling starts; the loop itself
		// polls with no pause for up to 3.5 s.
		try{Thread.sleep(500);}catch(InterruptedException e){}
		
		boolean foundTarget = true;
		int cameraStateValue = 0;
		int foundTar = 0;
		
		while(waitTime <= timeOut)
		{
			foundTarget = true;
			
			newCamX = 0.0;
			newCamY = 0.0;
			foundTar = 0;
			cameraStateValue = 0;
			
			//acquire camera search data...
			retVal = readOneTimeData(cameraDataTags);
					
			newCamX = ((Double)retVal[0]).doubleValue();
			newCamY = ((Double)retVal[1]).doubleValue();
			foundTar = ((Long)retVal[8]).intValue(); //found target
			imageNumber = ((Long)retVal[2]).longValue();
			psd_percent = ((Double)retVal[5]).doubleValue() * 100.0;		
			cameraStateValue = ((Integer)retVal[4]).intValue();
			
			// When finding the target is not required, a target already found (state 2) with
			// camera state 0 ends the wait with null.
			if(!mustFindTarget && 2 == foundTar && cameraStateValue == 0) return null;
			
			// A reading is usable only if both coordinates are non-NaN and non-zero and at least
			// one image has been taken.
			if(!(!Double.isNaN(newCamX) && !Double.isNaN(newCamY)) || (newCamX == 0.0 || newCamY == 0.0) || (imageNumber < 1))
			{
				foundTarget = false;
			}
			else
			{
				
				break;
			}
			
			waitTime = System.currentTimeMillis() - start_time;			
		}
		
		double minPsdPercentForESDistance = 0.05;
		
		// After the time-out, the last reading is still returned if PSD is at least 0.05 percent.
		if(null == retVal || (!foundTarget && (psd_percent < minPsdPercentForESDistance)))
		{
			throw new TrackerException("No target in field of view");
		}
		else
		{
			log("Time to get CAM data after a move = "+(System.currentTimeMillis() - start_time)+" millis");
			return retVal;
		}
	}
	
	public boolean didAACPassSinceInitialization() throws TrackerException {

  		ApplicationResults aacr = this.applicationResults("AngularAccuracy");
		long aacTime = aacr.getTime();
  		// aacTime is in seconds since the epoch.
  		Date d = new Date(((long)aacTime)*1000);  		
  		log("Last AAC: " + aacr.getResult() + ", ran @ : " + aacr.getTime() 
  				+ " Date: " + d.toString()
  				+ " (Details:" + aacr.getDetails() + ")");

  		//
  		// Get the time since powered on info.
  		//
  		Object[] ttpuTime = this.getTrackerPowerupTime();  		
  		
  		boolean passedSinceLastInit = false;
  		
  		// With no time data the result stays false without an exception.
  		if(ttpuTime != null){  			
  			if(!((Boolean)ttpuTime[0]).booleanValue()){
  	  			log("Failed to get the tracker start up time. Possible communication issue.");
  	  			throw new TrackerException("Failed to determine when tracker was turned on possibly due to " +
  				"communication/network issue.");
  			} 
  			long time_since_power_on = ((Long)ttpuTime[1]).longValue();
  			long cur_sys_time = System.currentTimeMillis();
  			long time_since_init = -1; 
  			boolean trkNotInitialized = true;
  			if(ttpuTime.length > 2){
  				time_since_init = ((Long)ttpuTime[2]).longValue();
  				// A non-zero zero-correct status is read as not yet initialized.
  				trkNotInitialized = ((Integer)ttpuTime[3]).intValue() != 0 ? true : false;
  			}  			
  			log("Tracker Powered on since @ " + time_since_power_on 
  					+ " seconds, in other words @ " 
  					+ (new Date(cur_sys_time - time_since_power_on * 1000)).toString());  			
  			if(trkNotInitialized){
    			log("Tracker is not initialized yet!");  				
  			}
  			else {
  	  			log("Tracker initialized @ " + time_since_init + " seconds since powered on, in other words @ " 
  	  					+ (new Date(cur_sys_time - (time_since_power_on - time_since_init) * 1000)).toString());
  	  			// The AAC counts only if it ran at or after initialization, whose wall time is now
  	  			// minus (uptime minus init offset) seconds. For example, with uptime 3600 s and
  	  			// init at 600 s, initialization was 3000 s ago, so aacTime*1000 must be at least
  	  			// now minus 3,000,000 ms.
  	  			if(aacTime * 1000 >= cur_sys_time - (time_since_power_on - time_since_init) * 1000){  				  				
  	  	  			if(aacr.getResult().trim().equalsIgnoreCase("pass")){
  	      				log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");      			  
  	      				passedSinceLastInit = true;
  	    			}
  	    			else {  //aac result is fail
  	    				passedSinceLastInit = false;
  	        			log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
  	    			}
  	  			}
  	  			else {  //aac did not run after tracker on since aac time is before init time
  	  				passedSinceLastInit = false;
  	      			log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");  				  				
  	  			} 				
  			}
  		}   		  	
		return passedSinceLastInit;
	}

	private Object[] getTrackerPowerupTime() throws TrackerException{
		DataTag[] TRACKER_UP_TIME_TAG = {new DataTagUnsigned32("system.os_init.time.value"),
				  new DataTagUnsigned32("system.zero_correct.time.value"),
				  new DataTagUnsigned16("system.zero_correct.time.status")
		};

		Object[] retVal = readOneTimeData(TRACKER_UP_TIME_TAG);
		
		if(retVal != null) {
			// Layout: [0] success flag, [1] os_init time, [2] zero_correct time, [3] zero_correct
			// status. Unsigned32 tags arrive as Long and the unsigned16 tag as Integer, matching
			// the casts in didAACPassSinceInitialization.
			Object[] result = new Object[3 + 1];
			result[0] = new Boolean(true);
			result[1] = ((Long)retVal[0]);
			result[2] = retVal[1];
			result[3] = retVal[2];
			return result; //Long value, telling how long its been up!
		}
		return null;
	}
	
	    /**
	     * This method returns <code>true</code> if Tracker
	     * supports no-UI compensator calibration. 
	     * @throws TrackerException if Tracker cannot be identified
	     * to check the compensator calibration capability. 
	     */

		public boolean isNoUICompCalCapable() throws TrackerException
		{
			boolean retVal;
			try {
				// Any exception, including a missing no-argument method, counts as not capable.
				getCompITSuperClass().getMethod("isNoUICompCalCapable", null);				  
				retVal = true;
			} catch (Exception e) {
				retVal = false;
			}		  
			return retVal;
		}
		
		private boolean batteryPresent(int number) throws TrackerException
		{
			// Only batteries 1 and 2 exist.
			if ((number < 1) || (number > 2))
			{
				throw new UnsupportedFeatureException("Unknown battery number");
			}
			DataTag tag = new DataTagUnsigned16("system.power.battery" + 
				number + ".percent_remaining.status");
			Object[] data = readOneTimeData(new DataTag[] {tag});
			Integer status = (Integer)data[0];
			if (status.intValue() == 0)
			{
				return true;
			}
			return false;
		}
		
		public int batteryChargeRemaining(int number) throws TrackerException
		{
			if (!batteryPresent(number))
				throw new InternalDeviceFailureException("Battery not present");
			DataTag tagValue = new DataTagUnsigned32("system.power.battery" + 
				number + ".percent_remaining.value");
			DataTag tagStatus = new DataTagUnsigned16("system.power.battery" + 
				number + ".percent_remaining.status");
			Object[] data = readOneTimeData(new DataTag[] {tagValue, tagStatus});
			Integer status = (Integer)data[1];
			// Status is read again with the value, so a change since batteryPresent raises an
			// error.
			if (status.intValue() != 0)
				throw new InternalDeviceFailureException("Battery error");
			return ((Long)data[0]).intValue();
		}
		
		private String ipAddressToUse = null;
		private boolean localFactoryAccess = false;
		public void factoryDisconnect(String factoryPassword) throws TrackerException
		{
			//check that the tracker accepts the factory login
			Ftp ftp = new Ftp();
			try 
			{
				// A successful factory login is required before factoryDisconnect() runs. Any
				// FtpException, including one from disconnect, becomes a PermissionException.
				ftp.connect(ipAddressToUse, "factory", factoryPassword);
				localFactoryAccess = true;
				ftp.disconnect();
			} 
			catch (FtpException e) 
			{
				throw new PermissionException("Will have to connect to the Tracker as factory to use this method");				
			}
			finally {
				ftp = null;
			}
			
			factoryDisconnect(); 				
		}
		
		public int batteryState(int number) throws TrackerException
		{
			if (!batteryPresent(number))
				return 4;
			DataTag tagAlarm1 = new DataTagUnsigned32("system.power.battery" + 
				number + ".alarm1.value");
			DataTag tagAlarm2 = new DataTagUnsigned32("system.power.battery" + 
				number + ".alarm2.value");
			DataTag tagStatusAlarm1 = 
				new DataTagUnsigned16("system.power.battery" + 
					number + ".alarm1.status");
			DataTag tagStatusAlarm2 = 
				new DataTagUnsigned16("system.power.battery" + 
					number + ".alarm2.status");
			Object[] data = readOneTimeData(new DataTag[] {tagAlarm1, 
				tagAlarm2, 
				tagStatusAlarm1,
				tagStatusAlarm2});
			int alarm1Status = ((Integer)data[2]).intValue();
			int alarm2Status = ((Integer)data[3]).intValue();
			if ((alarm1Status == 0) && (alarm2Status == 0))
			{
				int alarm1 = ((Long)data[0]).intValue();
				int alarm2 = ((Long)data[1]).intValue();
				// Return codes: 4 no battery, 3 alarm word above 0x0100, 2 bit 0x0010 set, 1 bit
				// 0x0080 clear, 0 otherwise.
				int alarm = (alarm1 > alarm2) ? alarm1 : alarm2;
				// Tests are checked in priority order on the larger of the two alarm words, not
				// their OR, so bits set only in the smaller word are ignored. For example, alarm1
				// 0x0090 and alarm2 0x0010 give 0x0090; that is not above 0x0100 and bit 0x0010 is
				// set, so the result is 2.
				if (alarm > 0x0100)
					return 3;
				if ((alarm & 0x0010) != 0)
					return 2;
				if ((alarm & 0x0080) == 0)
					return 1;
				return 0;
			}
			//if we get here there was an error
			throw new InternalDeviceFailureException("Battery error");
		}
}
