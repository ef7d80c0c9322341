package smx.tracker;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface
{

/*****************************************************************************/
    /** Connection to the tracker. */
    private Ftp ftpClient = null;

/*****************************************************************************/
    /** True if a command is currently being processed. */
    private boolean cmdInProgress = false;

/*****************************************************************************/
        private long MCUVersionNumber = 0;
/*****************************************************************************/
    /** Output boolean **/
    private boolean printOutput = false;

    /**
     * Runs encoder line-jump correction: moves just short of each axis reference, slews slowly
     * while sampling both axes every 0.004 s, finds where each index latch rises and falls,
     * computes new index offsets from the samples, and writes them with the motors off.
     */
    private void runEncoderLineJumpCorrection() throws TrackerException
    {
        final int ITER = 2;
        final int countsPerRev = 8192;
        // Caps the stored samples. The loop stops once size exceeds 25000, i.e. after 25001
        // samples, about 100 s at the 0.004 s interval.
        final int MAX_COUNTS = 25000;
        // Counts only consecutive empty reads, because a successful read resets it. Exceeding 25
        // breaks the loop, and the method then returns normally without writing any offsets.
        final int MAX_BKGND_FAILURES = 25;
        boolean refTagExists = true;

        //Check that the azimuth ryde reference tag can be read
        DataTag[] oneTimeTags = new DataTag[1];
        oneTimeTags[0] = new DataTagDouble("servo.compensation.azimuth.ref.value");
        // A failed read is taken to mean the MCU lacks the reference tag. The method then returns
        // quietly before the outer try, so no cleanup commands are sent.
        try
        {
            readOneTimeData(oneTimeTags);
        }
        catch(TrackerException e)
        {
            //The tag was not implemented in the MCU, return.
            refTagExists = false;
        }

        if(!refTagExists)
        {
            return;
        }

        boolean azLeadingEdgeFound = false;
        boolean azTrailingEdgeFound = false;
        boolean zeLeadingEdgeFound = false;
        boolean zeTrailingEdgeFound = false;
        boolean stopMeasure = false;

        Object[] oneTimeData = null;
        PrintWriter pFile = null;
        ArrayList data = new ArrayList(MAX_COUNTS);

        try
        {
            try
            {
                String mcuErrorLog = "StartupChecks";
                // The returned path is not kept. Any exception in this block is ignored, so log
                // setup can never stop the correction.
                getLogFileEnvPath(mcuErrorLog + "\\" + mcuErrorLog + "Log" + ".txt");

                log(pFile, "");
                log(pFile, "Initialize Driver " + new Date().toString());
            }
            catch (Exception e)
            {
            }

            final String DRIVER_STRING = "Driver_b4.3.0.18";
            int[] mcuversion = convertToVersionNumber(MCUVersionNumber);
            String szOverallVersion = "MCU " + mcuversion[0] + "." +
                mcuversion[1] + "." +
                mcuversion[2] + "." +
                mcuversion[3] +
                " Driver " +
                DRIVER_STRING;

            log(pFile, szOverallVersion);

            //Reading one time values for azimuth and zenith ryde motor values
            DataTag[] oneTimeData1 = new DataTag[]
                {
                    new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),      //Azimuth ryde ip value
                    new DataTagDouble("servo.compensation.azimuth.iv.value"),      //Azimuth ryde iv value
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),      //Azimuth ryde ref value
                    new DataTagUnsigned32("servo.compensation.zenith.ip.value"),      //Zenith ryde ip value
                    new DataTagDouble("servo.compensation.zenith.iv.value"),      //Zenith ryde iv value
                    new DataTagDouble("servo.compensation.zenith.ref.value")      //Zenith ryde ref value
                };

            Object[] tempData = readOneTimeData(oneTimeData1);

            // A zero sum means no compensation values are stored, so there is nothing to correct.
            // This return still runs the finally block, which sends the stop, debug-off and
            // slew-stop commands although no measurement has started.
            if (((Long)tempData[0]).longValue()  + ((Double)tempData[1]).doubleValue() + ((Double)tempData[2]).doubleValue() +
                    ((Long)tempData[0]).longValue()  + ((Double)tempData[1]).doubleValue() + ((Double)tempData[2]).doubleValue()== 0.0)
            {
                log(pFile, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
                return;
            }

            //set tracker to debug mode
            trackerCommand("debug on enc", 180000);

            //Reading one time values for azimuth and zenith ryde Offset values
            DataTag[] oneTimeData2 = new DataTag[]
                {
                    new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),      //Azimuth ryde offset
                    new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")      //Zenith ryde offset
                };

            oneTimeData = readOneTimeData(oneTimeData2);

            if(pFile != null)
            {
                double azOffset = ((Double)oneTimeData[0]).doubleValue();  //Az offset fractrional encoder counts
                double zeOffset = ((Double)oneTimeData[1]).doubleValue();  //Ze offset fractional encoder counts

                String szOffJump = "Az Offset: " + azOffset + " Ze Offset: " + zeOffset;
                log(pFile, szOffJump);
            }

            oneTimeData1 = new DataTag[]
                {
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),  //Azimuth ryde value
                    new DataTagDouble("servo.compensation.zenith.ref.value") //Zenith ryde value
                };
            oneTimeData = readOneTimeData(oneTimeData1);
            double reference = ((Double)oneTimeData[0]).doubleValue();  //Az ryde value
            // The axis is commanded ITER counts of an 8192-count revolution below its reference: 2
            // * 2π / 8192 ≈ 0.001534, so a reference of 1.0 gives 0.998466. The slew then starts
            // just before the latch region.
            double jumpValue = (reference - ITER*(2*Math.PI)/countsPerRev);  //Command value to move pass the ryde

            double referenceZe = ((Double)oneTimeData[1]).doubleValue();  //Ze ryde value
            double jumpValueZe = (referenceZe - ITER*(2*Math.PI)/countsPerRev);
            String jumpCommand;

            String jumpRef = "Az ref: " + reference + " Ze ref: " + referenceZe;
            log(pFile, jumpRef);

            int counter = 0;

            jumpCommand = "moveaxis " + jumpValue + " " + jumpValueZe + " a";
            log(pFile, jumpCommand);

            trackerCommand(jumpCommand, 180000);

            // Element order here fixes the indexes used below: 0 az latch (Long), 1 az reading,
            // 2-7 az head sin/cos pairs, 8 ze latch (Long), 9 ze reading, 10-15 ze heads, 16-17
            // command positions. Reordering tags breaks every getDataElement call in this method.
            DataTag[] dataToReadEnc = new DataTag[]
                {
                    new DataTagUnsigned32("servo.index_latched.azimuth.value"),    //Azimuth ryde flag
                    new DataTagDouble("position_device.azimuth_encoder.reading.value"),    //Azimth encoder reading
                    new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),    //head1 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),    //head1 cosine value
                    new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),    //head2 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),    //head2 cosine value
                    new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),    //head3 sine value
                    new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),    //head3 cosine value

                    new DataTagUnsigned32("servo.index_latched.zenith.value"),    //Zenith ryde flag
                    new DataTagDouble("position_device.zenith_encoder.reading.value"),    //Zenith encoder reading
                    new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),    //head1 sine value
                    new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),    //head1 cosine value
                    new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),    //head2 sine value
                    new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),    //head2 cosine value
                    new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),    //head3 sine value
                    new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),    //head3 cosine value

                    new DataTagDouble("servo.data.azimuth.command_pos"),    //Azimuth command position
                    new DataTagDouble("servo.data.zenith.command_pos")    //Zenith command position
                };

            MeasureCfg measureCfg = new MeasureCfg(1, new NullFilter(),new NullStartTrigger(), new IntervalTrigger(.004));
            // Background sampling starts before the slew so the traverse past the index is
            // recorded from its first step.
            startFactoryBkndMeasure(measureCfg, dataToReadEnc);

            String slewString = "slew 0.00005 0.00005 100";
            trackerCommand(slewString, 180000);
            log(pFile, "Executed slew");

            int emptyCnt = 0;

            while(true)
            {
                //Read tags that will contain signals of interest from the tracker
                MeasureData[] data1 = null;
                data1 = null;
                try
                {
                    // Reset here so that only an unbroken run of empty reads can end the loop.
                    data1 = readFactoryBkndMeasureData(1);
                    emptyCnt = 0;
                }
                catch (NoDataAvailableException e)
                {
                    emptyCnt++;

                    if (emptyCnt > MAX_BKGND_FAILURES)
                    {
                        log(pFile, "Initialize failed. Could not obtain background data");
                        break;
                    }
                    continue;
                }

                //data able to be read
                data.add(data1[0]);

                //Entry address: 0, data type: Long
                long indexAzLatched = ((Long)data1[0].getDataElement(0)).longValue();
                //leading edge of the latch flag
                if (indexAzLatched == 1
                    && azLeadingEdgeFound == false)
                {
                    azLeadingEdgeFound = true;
                    log(pFile, "azLeadingEdgeFound");
                }

                if (indexAzLatched == 0
                    && azLeadingEdgeFound == true
                    && azTrailingEdgeFound == false)  // make sure we process only the first trailing edge encountered 
                {
                    azTrailingEdgeFound = true;
                    log(pFile, "azTrailingEdgeFound");
                }

                //Entry address: 8, data type: Long
                long indexZeLatched = ((Long)data1[0].getDataElement(8)).longValue();
                if (indexZeLatched == 1
                    && zeLeadingEdgeFound == false)
                {
                    zeLeadingEdgeFound = true;
                    log(pFile, "zeLeadingEdgeFound");
                }

                if (indexZeLatched == 0
                    && zeLeadingEdgeFound == true
                    && zeTrailingEdgeFound == false)
                {
                    zeTrailingEdgeFound = true;
                    log(pFile, "zeTrailingEdgeFound");
                }

                if(azLeadingEdgeFound
                    && azTrailingEdgeFound
                    && zeLeadingEdgeFound
                    && zeTrailingEdgeFound)
                {
                    // Once all four edges are seen, this counts consecutive samples with both
                    // latches clear. Any latched sample restarts the count, so a stop needs 1001
                    // clear samples in a row, about 4 s at the 0.004 s interval.
                    if(indexAzLatched == 0
                        && indexZeLatched == 0)
                    {
                        counter++;
                    }
                    else
                    {
                        counter = 0;
                    }
                    if(counter > 1000)
                    {
                        stopMeasure = true;
                    }
                }

                // Stops on a settled signal or on the sample cap. Hitting the cap without all four
                // edges falls through to the latch failure below.
                if(stopMeasure
                    || data.size() > MAX_COUNTS)
                {
                    stopFactoryBkndMeasure();
                    log(pFile, "stopMeasure");
                    trackerCommand("debug off enc", 180000);
                    trackerCommand("slew 0 0 0", 180000);
                    log(pFile, "stop slew");

                    try
                    {
                      // Pause after the slew stops and before the values are read. An interruption
                      // only shortens the wait.
                      Thread.sleep(2000);
                    }
                    catch (InterruptedException x) {} // sleep
                    log(pFile, "save data");

                    if(azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
                    {
                        long [] indexLatched = new long[data.size()];
                        double [] move = new double[data.size()];
                        double [] headsin1 = new double[data.size()];
                        double [] headcos1 = new double[data.size()];
                        double [] headsin2 = new double[data.size()];
                        double [] headcos2 = new double[data.size()];
                        double [] headsin3 = new double[data.size()];
                        double [] headcos3 = new double[data.size()];
                        long [] indexLatchedZe = new long[data.size()];
                        double [] moveZe = new double[data.size()];
                        double [] headsin1Ze = new double[data.size()];
                        double [] headcos1Ze = new double[data.size()];
                        double [] headsin2Ze = new double[data.size()];
                        double [] headcos2Ze = new double[data.size()];
                        double [] headsin3Ze = new double[data.size()];
                        double [] headcos3Ze = new double[data.size()];

                        double [] azCommandPosition = new double[data.size()];
                        double [] zeCommandPosition = new double[data.size()];

                        for (int j=0; j < (data.size()); j++)
                        {
                            MeasureData data2 = (MeasureData)data.get(j);
                            int kk = 0;
                            indexLatched[j] = ((Long)data2.getDataElement(kk++)).longValue();
                            move[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin1[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos1[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin2[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos2[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin3[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos3[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            indexLatchedZe[j] = ((Long)data2.getDataElement(kk++)).longValue();
                            moveZe[j] = ((Double)data2.getDataElement(kk++)).doubleValue();;
                            headsin1Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos1Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin2Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos2Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headsin3Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();
                            headcos3Ze[j] = ((Double)data2.getDataElement(kk++)).doubleValue();

                            // Fixed indexes 16 and 17 match where kk would stand after the sixteen
                            // reads above.
                            azCommandPosition[j] = ((Double)data2.getDataElement(16)).doubleValue();
                            zeCommandPosition[j] = ((Double)data2.getDataElement(17)).doubleValue();
                        }

                        // Current offsets and compensation values are read again just before the
                        // calculation, so the kernel gets what the tracker holds at the end of the
                        // traverse.
                        DataTag[] oneTimeDataAz = new DataTag[4];             //Store the index offset values
                        oneTimeDataAz[0] = new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value");  //Azimuth ryde index offset
                        oneTimeDataAz[1] = new DataTagDouble("servo.compensation.azimuth.ref.value");
                                //Azimuth ryde ref value
                        oneTimeDataAz[2] = new DataTagDouble("servo.compensation.azimuth.iv.value");
                                //Azimuth ryde iv value
                        oneTimeDataAz[3] = new DataTagUnsigned32("servo.compensation.azimuth.ip.value");
				                   //Azimuth ryde ip value

                        Object[] oneTimeDataAzArray = readOneTimeData(oneTimeDataAz);

                        log(pFile, "Values being sent to math Az");
                        String szAzMsg = "Index Offset " + oneTimeDataAzArray[0] + " Az ref " + oneTimeDataAzArray[1] + " Az iv " + oneTimeDataAzArray[2] + " Az ip " + oneTimeDataAzArray[3];
                        log(pFile, szAzMsg);

				        double offsetAz = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse( "azimuth",
                                                                                                            pFile,
                                                                                                           (Double) oneTimeDataAzArray[0],
                                                                                                           (Double) oneTimeDataAzArray[1], (Double) oneTimeDataAzArray[2],
                                                                                                           ((Long) oneTimeDataAzArray[3]).intValue(),
			                                                                                               move,
				                                                                                           indexLatched,
				                                                                                           headsin1,
				                                                                                           headcos1,
				                                                                                           headsin2,
				                                                                                           headcos2,
				                                                                                           headsin3,
				                                                                                           headcos3,
				                                                                                           azCommandPosition);

                        DataTag[] oneTimeDataZe = new DataTag[4];
                        oneTimeDataZe[0] = new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value");
                        oneTimeDataZe[1] = new DataTagDouble("servo.compensation.zenith.ref.value");
                                //Zenith ryde ref value
                        oneTimeDataZe[2] = new DataTagDouble("servo.compensation.zenith.iv.value");      //Zenith ryde iv value
                        oneTimeDataZe[3] = new DataTagUnsigned32("servo.compensation.zenith.ip.value");      //Zenith ryde ip value

                        Object[] oldOffsetsZe = readOneTimeData(oneTimeDataZe);

                        log(pFile, "Values being sent to math Ze");
                        String szZeMsg = "Index Offset " + oldOffsetsZe[0] + " Ze ref " + oldOffsetsZe[1] + " Ze iv " + oldOffsetsZe[2] + " Ze ip " + oldOffsetsZe[3];
                        log(pFile, szZeMsg);

				        double offsetZe = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse( "zenith",
                                                                                                            pFile,
                                                                                                            (Double) oldOffsetsZe[0],
                                                                                                            (Double) oldOffsetsZe[1],
                                                                                                            (Double) oldOffsetsZe[2],
                                                                                                            ((Long) oldOffsetsZe[3]).intValue(),
			                                                                                                moveZe,
				                                                                                            indexLatchedZe,
				                                                                                            headsin1Ze,
				                                                                                            headcos1Ze,
				                                                                                            headsin2Ze,
				                                                                                            headcos2Ze,
				                                                                                            headsin3Ze,
				                                                                                            headcos3Ze,
				                                                                                            zeCommandPosition);

                        DataTag[] newDataToWrite = new DataTag[4];            //Store the latch values
                        newDataToWrite[0] = new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value");  //Azimuth ryde index offset
                        newDataToWrite[1] = new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value");  //Zenith ryde index offset
                        newDataToWrite[2] = new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value");  //Azimuth ryde index offset time
                        newDataToWrite[3] = new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value");  //Zenith ryde index offset time

                        log(pFile, "Turn motors off before writing values");
                        // Motors are switched off before the offsets are written and switched back
                        // on after, on success and on failure alike.
                        changeMotorState(false);

                        log(pFile, "Update new Values");
                        // Seconds since the epoch, truncated: 12,345,678 ms becomes 12345. The
                        // same stamp is written for both axes.
                        long offsetTime = (System.currentTimeMillis())/1000;
                        String szNewVals = "New Az Offset: " + offsetAz + " New Ze Offset: " + offsetZe +  " timestamp: " + offsetTime;
                        log(pFile, szNewVals);
                        try
                        {
                            // Values must follow the newDataToWrite order: two Doubles for the
                            // offsets, then two Longs for the Unsigned32 time tags.
                            writeOneTimeData(newDataToWrite, new Object[] {new Double(offsetAz), new Double(offsetZe), new Long(offsetTime), new Long(offsetTime)});

                            log(pFile, "Updated new Values");
                        }
                        catch(TrackerException e)
                        {
                            log(pFile, "Failed to update new Values");
                            // Motors are restored before the failure is reported. The original
                            // exception is replaced by one with a fixed message.
                            changeMotorState(true);
                            throw new TrackerException("Failed to write new Line Jump Correction values");
                        }

                        log(pFile, "Turning motors on");
                        changeMotorState(true);
                    }
                    else
                    {
                        log(pFile, "Initialize failed, Failed to find latch");
                        throw new TrackerException("Initialize failed, Failed to find latch");
                    }

                    // Ends the loop after the data is processed. The finally block then repeats
                    // the stop, debug-off and slew-stop commands sent above.
                    break;
                }
            }
        }
        finally
        {
            // Runs after normal completion, the early return, the read-failure break and any
            // exception. The measurement is stopped before debug mode is turned off and the slew
            // is halted.
            log(pFile, "in finally");
            stopFactoryBkndMeasure();
            trackerCommand("debug off enc", 180000);
            trackerCommand("slew 0 0 0", 180000);
            data.clear();

            if (pFile != null)
            {
                pFile.flush();
                pFile.close();
            }
            oneTimeData = null;
            pFile = null;
        }
    }

    private void log(String msg)
    {
        if(printOutput)
        {
            System.out.println(msg);
        }
    }

    /**
     * The file write is skipped when the writer is null, but the message still goes to standard
     * output when printOutput is set.
     */
    private void log(PrintWriter file, String msg)
    {
        if (file != null)
            file.println(msg);
        log(msg);
    }

    /**
     * Writes the samples to linejump.csv in the working directory. An existing file is first
     * renamed with the current millisecond count appended, e.g. linejump.csv1234.csv.
     */
    private void saveRawData(DataTag[] dataToReadEnc, ArrayList data)
    {
        String separatorChar = ",";
        String currentDir = System.getProperty("user.dir");
        String max8kData = "\\linejump.csv";
        long timeMs;

        try
        {
            File file = new File(currentDir + max8kData);

            if (file.exists())
            {
                timeMs = System.currentTimeMillis();
                String newFileName = Long.toString(timeMs);
                String newFilePath = currentDir + max8kData + newFileName + ".csv";
                File newFile = new File(newFilePath);
                if(file.exists()) {
                    file.renameTo(newFile);
                }
            }

            // Opens in append mode. If the rename above does not succeed, new rows are added to
            // the end of the old file.
            PrintWriter pFile = new PrintWriter(new FileWriter(currentDir + max8kData, true), false);
            // The header is TimeStamp followed by tag names, each name followed by a comma.
            String dataRow = "TimeStamp" + separatorChar;
            int k;

            if (pFile != null)
            {
                //Build the header row
                for (int j=0; j < (dataToReadEnc.length); j++)
                {
                    dataRow += dataToReadEnc[j].getName() + separatorChar;
                }
                pFile.println(dataRow);
                dataRow = null;

                //Build data rows
                for (int j=0; j < (data.size()); j++)
                {
                    //Get the data array to a measure data object
                    MeasureData data2 = (MeasureData)data.get(j);

                    //Build the rows
                    dataRow = (data2.time() + separatorChar);
                    // Only Double, Integer and Long elements are written. An element of any other
                    // type is skipped, and the row's later values shift left under the wrong
                    // headers.
                    for (k=0; k < (data2.getNumDataElements()); k++)
                    {
                        if (data2.getDataElement(k) instanceof Double)
                        {
                            double dtemp = ((Double)data2.getDataElement(k)).doubleValue();
                            dataRow += (dtemp + separatorChar);
                        }
                        else if (data2.getDataElement(k) instanceof Integer)
                        {
                            int itemp = ((Integer)data2.getDataElement(k)).intValue();
                            dataRow += (itemp + separatorChar);
                        }
                        else if (data2.getDataElement(k) instanceof Long)
                        {
                            long ltemp = ((Long)data2.getDataElement(k)).longValue();
                            dataRow += (ltemp + separatorChar);
                        }
                    }

                    //Save the data to file
                    pFile.println(dataRow);
                }
                pFile.println();

                pFile.flush();
                pFile.close();
                pFile = null;
            }
        }
        catch(IOException e)
        {
        }
    }

    // Splits a version number packed in a long into its four bytes, most significant first
    protected int[] convertToVersionNumber(long longVersionNumber)
    {
        long Mask = 0xFF;
        int array[] = new int[4];

        // Only the low 32 bits are used, most significant byte first: 0x04030012 gives {4, 3, 0,
        // 18}.
        array[0] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<24))>>24));
        array[1] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<16))>>16));
        array[2] = Integer.parseInt(Long.toString((longVersionNumber & (Mask<<8))>>8));
        array[3] = Integer.parseInt(Long.toString((longVersionNumber & Mask)));

        return array;
    }
    
   /**
    * Builds the log path under ALLUSERSPROFILE. When that variable is unset, the concatenation
    * yields the text "null" as the first segment.
    */
   private static String getLogFileEnvPath(String fileName)
   {
       String baseDir = "";
       String envValueAPP = System.getenv("APPDATA");
       String envValueAll = System.getenv("ALLUSERSPROFILE");

       if (System.getProperty("os.name").equals("Windows XP"))
       {
           //For Win XP the ALL_USER_PROFILE does not hold the user route
           String userRoute = envValueAPP.substring(envValueAPP.lastIndexOf("\\"), envValueAPP.length());
           envValueAll += userRoute;
       }

       baseDir = envValueAll + "\\Acme Instruments\\" + fileName;
        return baseDir;
   }

/*****************************************************************************/
    /** Initializes the smart head.
     * @throws TrackerException on any error. */
    @Override
    public void initializeSmart() throws TrackerException {
            // Defaults to requesting the correction. The catch rethrows unchanged, so this behaves
            // like a direct call.
            try
            {
                initializeSmart(true);
            }
            catch(TrackerException e)
            {
                throw e;
            }
    }

    @Override
    public void initializeSmart(boolean runEncoderLineJumpCorrection) throws TrackerException
    {
        if (!readyToInitialize(runEncoderLineJumpCorrection))
            throw new TrackerException("Tracker is not ready.");

        // Decided before the init command runs, so that command cannot change whether the custom
        // initialization follows.
        boolean shouldRun = shouldRunLineJumpCorrection();
        trackerCommand("init smart", 180000);

        if(shouldRun)
        {
            customInitialize();
        }
    }

/*****************************************************************************/
    /** Moves to the given position; a missing target is ignored. */
    @Override
    public void move(double hz, double vt, double dist, boolean relative) throws TrackerException
    {
        String command = "move " + hz + " " + vt + " " + dist;

        // "r" makes the position relative, "a" absolute.
        command += relative ? " r" : " a";

        // Only a missing target is ignored; every other TrackerException reaches the caller. The
        // timeout is 15 s.
        try {
            trackerCommand(command, 15000);
        } catch (NoTargetException e) {
        }
    }

/*****************************************************************************/
    /** Moves to the given position; a missing target is ignored. */
    @Override
    public void move(double hz, double vt, double dist, boolean move_on_return, boolean relative)
                throws TrackerException
    {
        String command = "move " + hz + " " + vt + " " + dist;

        command += relative ? " r" : " a";
        // "b" is added when move_on_return is set, "f" otherwise, after the relative/absolute
        // flag.
        command += move_on_return ? " b" : " f";

        try {
            trackerCommand(command, 15000);
        } catch (NoTargetException e) {
        }
    }

/*****************************************************************************/
    /** Sends the tracker to its home position. */
    @Override
    public void home(boolean autoadjust_camera_flag) throws TrackerException
    {
        // Allows 120 s. The "b" suffix is sent only when the camera auto-adjust flag is set.
        trackerCommand("home" + (autoadjust_camera_flag ? " b" : ""), 120000);
    }

/*****************************************************************************/
    /** Switches between front sight and back sight. */
    @Override
    public void toggleSightOrientation() throws TrackerException
    {
        trackerCommand("backsight", 600000);
    }

/*****************************************************************************/
    /**
     * @throws TrackerException when the timeout is below one second.
     */
    @Override
    public void search(double angle, int time_in_msecs) throws TrackerException
    {
        // Timeouts under 1000 ms are rejected. This overload passes the caller's timeout, while
        // the overloads without a timeout allow 600000 ms (10 minutes).
        if (time_in_msecs < 1000)
            throw new TrackerException("Timeout value is out of bounds");

        executeTrackerCommand("fr " + angle, time_in_msecs);    }

/*****************************************************************************/
    /**
     * @throws TrackerException when the timeout is below one second.
     */
    @Override
    public void search(double hz, double vt, int time_in_msecs) throws TrackerException
    {
        // Timeouts under 1000 ms are rejected; the caller's timeout is passed on unchanged.
        if (time_in_msecs < 1000)
            throw new TrackerException("Timeout value is out of bounds");

        executeTrackerCommand("fr " + hz + " " + vt, time_in_msecs);
    }

/*****************************************************************************/
    /** Searches for a target around the given direction. */
    @Override
    public void search(double hz, double vt) throws TrackerException
    {
        trackerCommand("fr " + hz + " " + vt, 600000);
    }

/*****************************************************************************/
    /** Searches for a target within the given angle. */
    @Override
    public void search(double angle) throws TrackerException
    {
        trackerCommand("fr " + angle, 600000);
    }

/*****************************************************************************/
    /** Turns the motors on or off. */
    @Override
    public void changeMotorState(boolean on) throws TrackerException
    {
        // Switching on also asks for auto adjustment; switching off sends a plain "off".
        trackerCommand("motors " + (on ? "on auto_adjust" : "off"), 6000);
    }

/*****************************************************************************/
    /** Turns tracking on or off. */
    @Override
    public void changeTrackingState(boolean on) throws TrackerException
    {
        trackerCommand("tracking " + (on ? "on" : "off"), 6000);
    }

/*****************************************************************************/
    /**
     * @throws UnsupportedFeatureException when an unknown mode is sent.
     */
    @Override
    public void changeDistanceMeasureMode(DistanceMode mode)
                throws TrackerException
    {
        // Any mode other than these two is rejected, not ignored.
        if (mode instanceof ADMOnly)
            trackerCommand("dist_mode adm auto_adjust", 6000);
        else if (mode instanceof  UserSpecifiedDistance)
            trackerCommand("dist_mode user", 6000);
        else
            throw new UnsupportedFeatureException("Mode not supported");
    }

/*****************************************************************************/
    /**
     * @throws UnsupportedFeatureException when unknown target type is sent.
     */
    @Override
    public void changeTargetType(TargetType type) throws TrackerException
    {
        String target_str = "";

        if (type instanceof SMRTargetType)
        {
            double diameter = ((SMRTargetType)type).getDiameter();
            // Diameters are in metres with a ±0.0001 band: 1.5 in = 0.0381 m, 0.5 in = 0.0127 m,
            // 7/8 in = 0.022225 m. Any other size falls back to smr_user.
            if (diameter >= 0.0380 && diameter <= 0.0382)
                target_str = "smr_1_1/2";
            else if (diameter >= 0.0126 && diameter <= 0.0128)
                target_str = "smr_1/2";
            else if (diameter >= 0.0221 && diameter <= 0.0223)
                target_str = "smr_7/8";
            else
                target_str = "smr_user";
        } 
        else if (type instanceof WindowedSMRTargetType)
        {
            double diameter = ((WindowedSMRTargetType)type).getDiameter();
            // The windowed 7/8 band is only ±0.000001 wide. Unlike the plain SMR case, an
            // unmatched size throws instead of falling back.
            if (diameter >= 0.0380 && diameter <= 0.0382)             // 1.5 inch
                target_str = "smr_1_1/2_windowed";
            else if (diameter >= 0.022224 && diameter <= 0.022226)    // 7/8 inch
                target_str = "smr_7/8_windowed";
            else
                throw new UnsupportedFeatureException("Target type not supported.");
        }
        else if (type instanceof MirrorTargetType)
            target_str = "mirror";
        else if (type instanceof SixDofTargetType)
            target_str = "sixdof";
        else
            throw new UnsupportedFeatureException("Target type not supported.");

        // Target changes get only 1 s to complete.
        trackerCommand("target " + target_str, 1000);
    }

/*****************************************************************************/
    /** Aborts the current command. */
    @Override
    public synchronized void abort()
    {
        try
        {
            // Only forwards the abort while a command is running. An FtpException is ignored, so
            // abort never fails to the caller.
            if (cmdInProgress)
                ftpClient.abort();
        }
        catch (FtpException e)
        {
        }
    }

/*****************************************************************************/
    /** Starts a measurement. */
    @Override
    public void startMeasure(MeasureCfg config, DataTag[] data_elems) throws TrackerException
    {
        localStartMeasure(config, data_elems, true);
    }

}
