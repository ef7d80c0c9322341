package smx.tracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface
{
	private Ftp ftpClient = null;
	private boolean cmdInProgress = false;
	private long MCUVersionNumber = 0;
	private boolean printOutput = false;
	
	private void runEncoderLineJumpCorrection() throws TrackerException
	{
		int turns = 2; //Number of encoder counts to move back before slewing
		int maxSamples = 25000; //Max number of capturable samples
		int countsPerRevolution = 8192; //Counts per revolution of the encoder
		int noDataCount = 25; //number of times, to allow the tracker no data response.
		boolean runLineJumpCorrection = true;
		
		//Check if we need to run line jump correction on this tracker
		try
		{
			// This read doubles as a capability probe. If the tag cannot be read, the method
			// returns quietly without running the correction, and the finally block below is never
			// entered.
			readOneTimeData(new DataTag[]{new DataTagDouble("servo.compensation.azimuth.ref.value")});
		}
		catch(TrackerException e)
		{
			runLineJumpCorrection = false;
		}

		//If we are not running line jump correction return
		if(runLineJumpCorrection == false)
		{
			return;
		}
		
		PrintWriter writer = null;
		boolean leadingEdgeFound = false;
		boolean trailingEdgeFound = false;

		boolean otherAxisLeadingEdgeFound = false;
		boolean otherAxisTrailingEdgeFound = false;

		ArrayList measureDataList = new ArrayList(maxSamples);
		ArrayList measureDataListFinal = null;

		String homeCmd = "";
		
		int noDataCounter = 0;

		try
		{
			try
			{
				String baseName = "StartupChecks";
				String csvName = baseName  + "\\" + baseName + "Log" + ".txt";

				getLogFileEnvPath(csvName);

				log(writer, "");
				log(writer, "Initialize Driver " + new Date().toString());
			}
			catch(Exception ex)
			{}

			int[] modeVersion = convertToVersionNumber(MCUVersionNumber);
			log(writer, "MCU " +
					  + modeVersion[0]
					  + "."
					  + modeVersion[1]
					  + "."
					  + modeVersion[2]
					  + "."
					  + modeVersion[3]
					  + " Driver "
					  + "Driver_a5.1.0.latest");

			DataTag[] tags;
			Object[] data;
			MeasureCfg cfg;
			int elementNumber = 0;
			MeasureData[] mds = null;
			int index =0;

			tags = new DataTag[]
			{
				new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
				new DataTagDouble("servo.compensation.azimuth.iv.value"),
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
				new DataTagDouble("servo.compensation.zenith.iv.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value")
			};

			data = readOneTimeData(tags);
			// A zero sum of the compensation values is taken to mean the compensation was never
			// run. The method returns without error here, but the finally block still sends "debug
			// off enc" and a zero slew.
			if ((((Long)data[elementNumber]).longValue()+ ((Double)data[(elementNumber+1)]).doubleValue() + ((Double)data[(elementNumber+2)]).doubleValue())
							+ (((Long)data[elementNumber]).longValue() + ((Double)data[(elementNumber+1)]).doubleValue() + ((Double)data[(elementNumber+2)]).doubleValue())== 0)
			{
				log(writer, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
				return ;
			}


			trackerCommand("debug on enc", 180000);
			tags = new DataTag[]
			{
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
			};
			data = readOneTimeData(tags);

			if (writer != null)
			{
				double azOffset = ((Double)data[elementNumber]).doubleValue();
				double zeOffset = ((Double)data[elementNumber+1]).doubleValue();
				log(writer, "Az Offset: "
					  + azOffset
					  + " Ze Offset: "
					  + zeOffset);
			}

			tags = new DataTag[]
			{
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value")
			};

			data = readOneTimeData(tags);
			double azReference = ((Double)data[elementNumber]).doubleValue();
			// The target sits below the reference by turns counts of a 2*PI/countsPerRevolution
			// step. With 2 and 8192 that is 4*PI/8192, about 0.001534 rad, so the slew that
			// follows starts short of the reference.
			double destinationAz = azReference - (turns * 2 * Math.PI / countsPerRevolution);
			double zeReference = ((Double)data[elementNumber+1]).doubleValue();
			double destinationZe = zeReference - (turns * 2 * Math.PI / countsPerRevolution);

			log(writer, "Az ref: "
			  + azReference
			  + " Ze ref: "
			  + zeReference);

			homeCmd = "moveaxis "+ destinationAz +" "+ destinationZe +" a";
			log(writer, homeCmd);
			trackerCommand(homeCmd, 180000);

			tags = new DataTag[]
			{
				new DataTagUnsigned32("servo.index_latched.azimuth.value"),
				new DataTagDouble("position_device.azimuth_encoder.reading.value"),
				new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),
				new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),
				new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),
				new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),
				new DataTagUnsigned32("servo.index_latched.zenith.value"),
				new DataTagDouble("position_device.zenith_encoder.reading.value"),
				new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),
				new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),
				new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),
				new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),
				new DataTagDouble("servo.data.azimuth.command_pos"),
				new DataTagDouble("servo.data.zenith.command_pos")
			};
			// Each sample holds the tags above in this order. The loop reads the latches at 0 and
			// 8, and the unpacking below reads 0 to 15 by position plus 16 and 17. Reordering the
			// tags breaks all of these.
			cfg = new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.004));
			this.startFactoryBkndMeasure(cfg, tags);

			trackerCommand("slew 0.00005 0.00005 100", 180000);
			log(writer, "Executed slew");

			//Consecutive samples with both index latches cleared after all edges were found
			int trailingEdgeCount = 0;

			noDataCounter = 0;
			// The loop exits on one of three conditions: every edge is seen and then 1001 clean
			// samples follow, the sample cap is passed, or too many reads in a row return no data.
			// A return from here still runs the finally block, which stops the measurement and the
			// slew.
			while (true)
			{
				// The counter resets on every sample received. Reaching 26 misses in a row
				// therefore aborts without throwing.
				if(noDataCounter > noDataCount)
				{
					log(writer, "Initialize failed. Could not obtain background data");
					return;
				}
				try
				{
					mds = readFactoryBkndMeasureData(1);
				}
				catch (NoDataAvailableException e)
				{
					noDataCounter++;
					continue;
				}

				//Copy data
				noDataCounter = 0;
				measureDataList.add(mds[index]);
				MeasureData md1 = mds[index];
				long azIndexLatch = ((Long)md1.getDataElement(0)).longValue();
				long zeIndexLatch = ((Long)md1.getDataElement(8)).longValue();
				
				// The leading edge is the first sample with the latch at 1. The trailing edge is
				// the first sample at 0 after that. Each flag is set only once per run.
				if (azIndexLatch == 1 && leadingEdgeFound == false)
				{
					leadingEdgeFound = true;
					log(writer, "azLeadingEdgeFound");
				}
				if (azIndexLatch == 0 && leadingEdgeFound == true && trailingEdgeFound == false)
				{
					trailingEdgeFound = true;
					log(writer, "azTrailingEdgeFound");
				}
				if (zeIndexLatch == 1 && otherAxisLeadingEdgeFound == false)
				{
					otherAxisLeadingEdgeFound = true;
					log(writer, "zeLeadingEdgeFound");
				}
				if (zeIndexLatch == 0 && (otherAxisLeadingEdgeFound == true & otherAxisTrailingEdgeFound == false))
				{
					otherAxisTrailingEdgeFound = true;
					log(writer, "zeTrailingEdgeFound");
				}

				if (leadingEdgeFound == true && trailingEdgeFound == true && otherAxisLeadingEdgeFound == true	&& otherAxisTrailingEdgeFound == true)
				{
					// The count restarts whenever either latch is still set. Only an unbroken run
					// of clear samples ends the capture.
					if (azIndexLatch == 0 && zeIndexLatch == 0)
					{
						trailingEdgeCount++;
					}
					else
					{
						trailingEdgeCount = 0;
					}

					if (trailingEdgeCount > 1000)
					{
						break;
					}
				}

				// The check comes after the add, so the capture stops at maxSamples + 1 samples.
				// That can happen before all edges are found, which the check after the loop then
				// reports as a failure.
				if (measureDataList.size() > maxSamples)
				{
					break;
				}
			}

			// Measurement, debug mode and motion are stopped here before the analysis. The finally
			// block sends the same commands again on every exit.
			this.stopFactoryBkndMeasure();
			measureDataListFinal = measureDataList;
			log(writer, "stopMeasure");

			trackerCommand("debug off enc", 180000);

			homeCmd = "slew 0" + " " + 0 + " " + 0; //stop the moving, by using slew 0
			trackerCommand(homeCmd, 180000);

			log(writer, "stop slew");

			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException e){}

			log(writer, "save data");

			// All four edges are required. If any is missing, no offsets are computed and nothing
			// is written.
			if (leadingEdgeFound == false
				|| trailingEdgeFound == false
				|| otherAxisLeadingEdgeFound == false
				|| otherAxisTrailingEdgeFound == false)
			{
				log(writer, "Initialize failed, Failed to find latch");
				throw new TrackerException("Initialize failed, Failed to find latch");
			}

			long[] azIndexLatchedArray = new long[measureDataListFinal.size()];
			double[] azReadingArray = new double[measureDataListFinal.size()];
			double[] azHead1SinArray = new double[measureDataListFinal.size()];
			double[] azHead1CosArray = new double[measureDataListFinal.size()];
			double[] azHead2SinArray = new double[measureDataListFinal.size()];
			double[] azHead2CosArray = new double[measureDataListFinal.size()];
			double[] azHead3SinArray = new double[measureDataListFinal.size()];
			double[] azHead3CosArray = new double[measureDataListFinal.size()];

			long[] zeIndexLatchedArray = new long[measureDataListFinal.size()];
			double[] zeReadingArray = new double[measureDataListFinal.size()];
			double[] zeHead1SinArray = new double[measureDataListFinal.size()];
			double[] zeHead1CosArray = new double[measureDataListFinal.size()];
			double[] zeHead2SinArray = new double[measureDataListFinal.size()];
			double[] zeHead2CosArray = new double[measureDataListFinal.size()];
			double[] zeHead3SinArray = new double[measureDataListFinal.size()];
			double[] zeHead3CosArray = new double[measureDataListFinal.size()];

			double[] azReadingCommand = new double[measureDataListFinal.size()];
			double[] zeReadingCommand = new double[measureDataListFinal.size()];

			for (int loop = 0; loop < measureDataListFinal.size(); loop++)
			{
				// Indices follow the tag order of the background measurement. An Unsigned32
				// element arrives as a Long and a double element as a Double.
				MeasureData measure = (MeasureData)measureDataListFinal.get(loop);
				int element = 0;
				azIndexLatchedArray[loop] = ((Long)measure.getDataElement(element++)).longValue();
				azReadingArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead1SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead1CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead2SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead2CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead3SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azHead3CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeIndexLatchedArray[loop] = ((Long)measure.getDataElement(element++)).longValue();
				zeReadingArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead1SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead1CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead2SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead2CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead3SinArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				zeHead3CosArray[loop] = ((Double)measure.getDataElement(element++)).doubleValue();
				azReadingCommand[loop] = ((Double)measure.getDataElement(16)).doubleValue();
				zeReadingCommand[loop] = ((Double)measure.getDataElement(17)).doubleValue();
			}

			DataTag[] dataCheckTags = {
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("servo.compensation.azimuth.ref.value"),
				new DataTagDouble("servo.compensation.azimuth.iv.value"),
				new DataTagUnsigned32("servo.compensation.azimuth.ip.value")};

			Object[] dataCheckValues = readOneTimeData(dataCheckTags);
			log(writer, "Values being sent to math Az");
			log(writer, "Index Offset " + dataCheckValues[0] + " Az ref " + dataCheckValues[1] + " Az iv " + dataCheckValues[2] + " Az ip " + dataCheckValues[3]);

			double newValue = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("azimuth",
				  writer,
				  (Double)dataCheckValues[0],
				  (Double)dataCheckValues[1],
				  (Double)dataCheckValues[2],
				  (int)((Long)dataCheckValues[3]).longValue(),
				  azReadingArray,
				  azIndexLatchedArray,
				  azHead1SinArray,
				  azHead1CosArray,
				  azHead2SinArray,
				  azHead2CosArray,
				  azHead3SinArray,
				  azHead3CosArray,
				  azReadingCommand);

			dataCheckTags = new DataTag[]
			{
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
				new DataTagDouble("servo.compensation.zenith.ref.value"),
				new DataTagDouble("servo.compensation.zenith.iv.value"),
				new DataTagUnsigned32("servo.compensation.zenith.ip.value")
			};
			dataCheckValues = readOneTimeData(dataCheckTags);
			log(writer, "Values being sent to math Ze");
			log(writer, "Index Offset " + dataCheckValues[0] + " Ze ref " + dataCheckValues[1] + " Ze iv " + dataCheckValues[2] + " Ze ip " + dataCheckValues[3]);

			double newValue2 = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("zenith",
				  writer,
				  (Double)dataCheckValues[0],
				  (Double)dataCheckValues[1],
				  (Double)dataCheckValues[2],
				  (int)((Long)dataCheckValues[3]).longValue(),
				  zeReadingArray,
				  zeIndexLatchedArray,
				  zeHead1SinArray,
				  zeHead1CosArray,
				  zeHead2SinArray,
				  zeHead2CosArray,
				  zeHead3SinArray,
				  zeHead3CosArray,
				  zeReadingCommand);

			DataTag[] dataWriteTags = {
				new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
				new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
				new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
				new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value")};
			Object[] dataWriteValues = new Object[4];

			log(writer, "Turn motors off before writing values");
			// The motors are off while the new offsets are written. They are turned back on
			// whether the write succeeds or fails.
			changeMotorState(false);
			log(writer, "Update new Values");

			// The age is stored as whole seconds since the epoch. Both axes receive the same
			// value.
			long newAge = System.currentTimeMillis() / 1000L;
			dataWriteValues[elementNumber] = new Double(newValue);
			dataWriteValues[(elementNumber+1)] = new Double(newValue2);

			dataWriteValues[(elementNumber+2)] = new Long(newAge);
			dataWriteValues[(elementNumber+3)] = new Long(newAge);
			log(writer, "New Az Offset: " + newValue + " New Ze Offset: " + newValue2 + " timestamp: " + newAge);

			try
			{
				writeOneTimeData(dataWriteTags, dataWriteValues);
				log(writer, "Updated new Values");
			}
			catch (TrackerException ex)
			{
				log(writer, "Failed to update new Values");
				changeMotorState(true);
				throw new TrackerException("Failed to write new Line Jump Correction values");
			}

			log(writer, "Turning motors on");
			changeMotorState(true);
		}
		finally
		{
			// An exception thrown by one of these commands replaces any exception already leaving
			// the try block.
			log(writer, "in finally");
			this.stopFactoryBkndMeasure();
			trackerCommand("debug off enc", 180000);

			homeCmd = "slew 0 0 0"; //stop the moving, by using slew 0
			trackerCommand(homeCmd, 180000);

			measureDataList.clear();

			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
			Object spare1 = null;
			Object spare2 = null;
			Object spare3 = null;
			Object spare4 = null;
			Object spare5 = null;
			Object spare6 = null;
			Object spare7 = null;
			Object spare8 = null;
			Object spare9 = null;
			Object spare10 = null;
			Object spare11 = null;
			Object spare18 = null;
			Object spare12 = null;
			Object spare13 = null;
			Object spare14 = null;
			Object spare15 = null;
			Object spare16 = null;
			Object spare17 = null;
		}
	}
	
	/**
	 * Console output appears only when printOutput is true.
	 */
	private void log(String log)
	{
		if(printOutput == true)
		{
			System.out.println(log);
		}
	}
	
	/**
	 * A null writer is accepted. The text still goes to the console log.
	 */
	private void log(PrintWriter writer, String log)
	{
		if(writer != null)
		{
			writer.println(log);
		}
		log(log);
	}
	
	/**
	 * Any existing file is renamed first by appending the current milliseconds and ".csv". Every
	 * header and data cell ends with the delimiter. Elements that are not Double, Integer or Long
	 * are skipped, which shifts the later columns of that row. IOExceptions are ignored.
	 */
	private void saveRawData(DataTag[] tags, ArrayList list)
	{
		String delim = ",";
		PrintWriter outFile;
		String fileName = System.getProperty("user.dir");
		String localName = "\\linejump.csv";

		try
		{
			File existingFile = new File(fileName + localName);
			if(existingFile.exists())
			{
				String date = Long.toString(System.currentTimeMillis());
				String oldName = fileName + localName + date + ".csv";
				File oldFile = new File(oldName);
				if(existingFile.exists())
				{
					existingFile.renameTo(oldFile);
				}
			}
			outFile = new PrintWriter(new FileWriter(fileName + localName, true), false);

			String rowLabel = "TimeStamp" + delim;
			if (outFile != null) {
				for(int index = 0; index < tags.length; index++)
				{
					rowLabel = rowLabel + tags[index].getName() + delim;
				}
				outFile.println(rowLabel);
				for(int readIndex = 0; readIndex < list.size(); readIndex++)
				{
					MeasureData measure = (MeasureData)list.get(readIndex);
					String measureString = measure.time() + delim;
					for(int stringIndex = 0; stringIndex < measure.getNumDataElements(); stringIndex++)
					{
						if(measure.getDataElement(stringIndex) instanceof Double)
						{
							double temp = ((Double)measure.getDataElement(stringIndex)).doubleValue();
							measureString = measureString + temp + delim;
						}
						else if (measure.getDataElement(stringIndex) instanceof Integer)
						{
							int temp = ((Integer)measure.getDataElement(stringIndex)).intValue();
							measureString = measureString + temp + delim;
						}
						else if (measure.getDataElement(stringIndex) instanceof Long)
						{
							long temp = ((Long)measure.getDataElement(stringIndex)).longValue();
							measureString = measureString + temp + delim;
						}
					}
					outFile.println(measureString);
				}
				outFile.println();
				outFile.flush();
				outFile.close();
			}
		}
		catch (IOException e) {}
	}
	
	/**
	 * Splits the low 32 bits into four bytes, most significant first. For example, 0x01020304
	 * (16909060) gives {1, 2, 3, 4}. Bits above 32 are dropped.
	 */
	protected int[] convertToVersionNumber(long Number)
	{
		long mask = 255;
		int[] VersionParts = new int[4];
		
		VersionParts[0] = Integer.parseInt(Long.toString((Number & (mask << 24)) >> 24));
		VersionParts[1] = Integer.parseInt(Long.toString((Number & (mask << 16)) >> 16));
		VersionParts[2] = Integer.parseInt(Long.toString((Number & (mask << 8)) >> 8));
		VersionParts[3] = Integer.parseInt(Long.toString((Number & mask)));
		
		return VersionParts;
	}
	
	/**
	 * Builds a backslash-separated path under ALLUSERSPROFILE. On "Windows XP", the last segment
	 * of APPDATA, with its leading backslash, is inserted before the fixed subfolder. A missing
	 * APPDATA throws on that branch.
	 */
	private static String getLogFileEnvPath(String filePath)
	  {
	    String commonPath = "";
	    String userLogPath = "";

	    userLogPath = System.getenv("APPDATA");
	    commonPath = System.getenv("ALLUSERSPROFILE");

	    String osName = System.getProperty("os.name");
	    String newPath;
	    if (osName.equals("Windows XP"))
	    {
	      newPath = userLogPath.substring(userLogPath.lastIndexOf("\\"), userLogPath.length());
	      commonPath = commonPath + newPath;
	    }

	    return commonPath + "\\FARO Laser\\" + filePath;
	  }
	
	@Override
	public void initializeSmart() throws TrackerException
	{
		this.initializeSmart(true);
	}
	
	@Override
	public void initializeSmart(boolean sixDOF) throws TrackerException
	{
		boolean mustInitializeLineJumpCorrection = false;
		
		if(readyToInitialize(sixDOF) == false)
		{
			throw new TrackerException("Tracker is not ready.");
		}

		// The decision is taken before "init smart", so it reflects the tracker state prior to
		// initialization.
		mustInitializeLineJumpCorrection = shouldRunLineJumpCorrection();
		this.trackerCommand("init smart", 180000);
		
		if(mustInitializeLineJumpCorrection == true)
		{
			customInitialize();
		}
	}
	
	@Override
	public void move(double azimuth, double zenith, double distance, boolean relative) throws TrackerException
	{
		// "r" requests a relative move and "a" an absolute one. A missing target is not treated as
		// a failure.
		String cmd = "move "+ azimuth +" "+ zenith +" "+ distance + (relative == true ? " r" : " a");
		
		try{this.trackerCommand(cmd, 15000);}catch(NoTargetException e){}
	}
	
	@Override
	public void move(double azimuth, double zenith, double distance, boolean backlash, boolean relative) throws TrackerException
	{
		// "b" or "f" is added after the relative or absolute flag, selected by backlash.
		String cmd = "move "+ azimuth +" "+ zenith +" "+ distance + (relative == true ? " r" : " a") + (backlash == true ? " b" : " f");
		
		try{this.trackerCommand(cmd, 15000);}catch(NoTargetException e){}
	}
	
	@Override
	public void home(boolean findIndex) throws TrackerException
	{
		this.trackerCommand("home" + (findIndex == true ? " b" : ""), 120000);
	}
	
	@Override
	public void toggleSightOrientation() throws TrackerException
	{
		this.trackerCommand("backsight", 600000);
	}	
	
	@Override
	public void search(double distance, int waitTimeout) throws TrackerException
	{
		// Timeouts under 1000 are rejected before anything is sent. These overloads use
		// executeTrackerCommand, while the others use trackerCommand with a 600000 timeout.
		if(waitTimeout < 1000)
			throw new TrackerException("Timeout value is out of bounds");
		String cmd = "fr "+ distance;
		executeTrackerCommand(cmd, waitTimeout);		
	}	
	
	@Override
	public void search(double startDistance, double endDistance, int waitTimeout) throws TrackerException
	{
		if(waitTimeout < 1000)
			throw new TrackerException("Timeout value is out of bounds");
		String cmd = "fr "+ startDistance +" "+ endDistance;
		executeTrackerCommand(cmd, waitTimeout);		
	}
	
	@Override
	public void search(double startDistance, double endDistance) throws TrackerException
	{
		String cmd = "fr "+ startDistance +" "+ endDistance;
		this.trackerCommand(cmd, 600000);
	}	
	
	@Override
	public void search(double distance) throws TrackerException
	{
		String cmd = "fr "+ distance;
		this.trackerCommand(cmd, 600000);
	}
	
	@Override
	public void changeMotorState(boolean state) throws TrackerException
	{
		// Switching on always adds auto_adjust.
		String cmd = "motors "+ (state == true ? "on auto_adjust" : "off");		
		
		this.trackerCommand(cmd, 6000);
	}
	
	@Override
	public void changeTrackingState(boolean state) throws TrackerException
	{
		String cmd = "tracking "+ (state == true ? "on" : "off");			
		
		this.trackerCommand(cmd, 6000);
	}

	@Override
	public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException
	{
		String cmd = "";

		// Only ADMOnly and UserSpecifiedDistance are mapped. Any other mode throws without sending
		// a command.
		if(mode instanceof ADMOnly)
		{
			cmd = "dist_mode adm auto_adjust";
			this.trackerCommand(cmd, 6000);
		}

		else if(mode instanceof UserSpecifiedDistance)
		{
			cmd = "dist_mode user";
			this.trackerCommand(cmd, 6000);
		}
		
		else
		{
			throw new UnsupportedFeatureException("Mode not supported");
		}
	}
	
	@Override
	public void changeTargetType(TargetType type) throws TrackerException
	{
		String cmd = "";
		String targetType = "";

		if(type instanceof SMRTargetType)
		{
			double diameter = ((SMRTargetType)type).getDiameter();
			
			// Bounds are inclusive and in metres. They bracket 1.5 in (38.1 mm), 0.5 in (12.7 mm)
			// and 7/8 in (22.225 mm) within about 0.1 mm. An unmatched plain SMR falls back to
			// smr_user instead of failing.
			if(diameter >= 0.038 && diameter <= 0.0382)
			{
				targetType = "smr_1_1/2";
			}
			else if(diameter >= 0.0126 && diameter <= 0.0128)
			{
				targetType = "smr_1/2";
			}
			else if(diameter >= 0.0221 && diameter <= 0.0223)
			{
				targetType = "smr_7/8";
			}
			else
			{
				targetType = "smr_user";
			}

			cmd = "target "+ targetType;
		}

		else if(type instanceof WindowedSMRTargetType)
		{
			double diameter = ((WindowedSMRTargetType)type).getDiameter();
			
			if(diameter >= 0.038 && diameter <= 0.0382)
			{
				targetType = "smr_1_1/2_windowed";
			}
			else if(diameter >= 0.022224 && diameter <= 0.022226)
			{
				targetType = "smr_7/8_windowed";
			}
			else
			{
				throw new UnsupportedFeatureException("Target type not supported.");
			}

			cmd = "target "+ targetType;
		}
		
		else if(type instanceof MirrorTargetType)
		{
			cmd = "target mirror";
		}
		
		else
		{
			throw new UnsupportedFeatureException("Target type not supported.");
		}

		this.trackerCommand(cmd, 1000);
	}	
	

	
	@Override
	public synchronized void abort()
	{
		// The FTP abort is attempted only while cmdInProgress is set. This method never clears the
		// flag, and any FtpException is ignored.
		try
		{
			if(cmdInProgress == true)
			{
				ftpClient.abort();
			}
		}		
		catch(FtpException e)
		{
		}
	}
	
}
