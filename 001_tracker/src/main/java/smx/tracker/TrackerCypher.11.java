package smx.tracker;
import java.util.ArrayList;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

/**
 * Exchanges probe calibration data with the tracker over FTP. Samples are written to a file on the
 * tracker, and the result file is read back and parsed.
 */
public class TrackerCypher implements TrackerInterface {
	
	private Ftp ftpClient = null;
	ProbeInfoParser parser = null;
	
    private boolean checkIfNeedToResetProbes() throws TrackerException {
    	// The four statuses are read together in one request, and their order fixes the indices
    	// used below.
    	Object[] status = readOneTimeData(new DataTag[] {
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.x.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.y.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.z.status"),
    			new DataTagUnsigned16("sixdof.calibration.tip_vector.timestamp.status")});
    	
    	// Each entry is unboxed as Integer, so a null or non-Integer value at that position throws
    	// at runtime.
    	int xStatus         = (Integer) status[0];
    	int yStatus         = (Integer) status[1];
    	int zStatus         = (Integer) status[2];
    	int timestampStatus = (Integer) status[3];
    	
    	// a reset is needed only when bit 0x20 is set in every status value
    	if ((xStatus & 0x20) != 0 && (yStatus & 0x20) != 0 && (zStatus & 0x20) != 0 && (timestampStatus & 0x20) != 0) {
    		return true;
    	}
    	return false;
    }
	
    private Object[] getSmartProbeInfo() throws TrackerException {
    	
    	return null;
    	
    }
    
    
    private void addSmartProbe() throws TrackerException {
       	parser.addSmartProbe("Smart Probe","F_Adapter", 2.0, 0.0, factoryPrivilege());
    }
    
    /**
     * Expects at least 13 entries in exactly this order. A null entry throws NullPointerException
     * on unboxing.
     */
    private Probe createProbe(Object[] data) {
    	
    	String name       		= (String)  data[0];
    	String adapterName  	= (String)  data[1];
    	double x		  		= (Double)  data[2];
    	double y		   		= (Double)  data[3];
    	double z		    	= (Double)  data[4];
    	double xrms       		= (Double)  data[5];
    	double yrms       		= (Double)  data[6];
    	double zrms       		= (Double)  data[7];
    	int sampleCount   		= (Integer) data[8];
    	int error       	 	= (Integer) data[9];
    	double calibrationtemp 	= (Double)   data[10];
    	int compensated			= (Integer) data[11];
    	int resetNeeded		    = (Integer) data[12];
    	
    	return new Probe(name,adapterName ,x,y,z, xrms, yrms, zrms, sampleCount, error, calibrationtemp, compensated, resetNeeded);
    }
    
    
    
    public ProbeCompensationData calcProbeCompensationParameters(double[] m11, 
			double[] m12, 
			double[] m13, 
			double[] q1, 
			double[] q2, 
			double[] q3
			) throws TrackerException {
    	
    	// Capability and adapter checks run before input validation, so a disconnected adapter is
    	// reported even for bad arrays.
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	// The empty check must come first, because six zero-length arrays would pass the
    	// length-match test below.
    	if (m11.length==0 || m12.length==0 || m13.length==0 || q1.length==0 || q2.length==0 || q3.length==0 ) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length ||
    		m11.length!=q1.length ||
    		m11.length!=q2.length ||
    		m11.length!=q3.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	
    	// The samples must be uploaded before the result file is read. Otherwise the result file
    	// reflects whatever was there before.
    	sendProbeCompensationData(m11, m12, m13, q1, q2, q3);  // input values into file
    	
    	Object[] result = readProbeCompensationResult();
    	
    	// These indices follow the result-file order: samples, error, x, y, z, xrms, yrms, zrms.
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double x = ((Double)result[2]).doubleValue();
    	double y = ((Double)result[3]).doubleValue();
    	double z = ((Double)result[4]).doubleValue();
    	double xRms = ((Double)result[5]).doubleValue();
    	double yRms = ((Double)result[6]).doubleValue();
    	double zRms = ((Double)result[7]).doubleValue();
    	
    	// Only error codes 1 and 2 raise an exception. Any other code lets the values through.
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	// Reads the adapter case temperature at the moment the result is accepted; it is stored
    	// alongside the offsets.
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
    	// Integer division truncates, for example 12,345,678 ms becomes 12,345 s.
    	long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	return new ProbeCompensationData(x, y, z, xRms, yRms, zRms, temp, time, numSamples);
    }
    
    
    /**
     * Each row is three comma-separated doubles in Double.toString form, for example
     * "1.0,2.5,-0.5"; small values appear as "1.0E-4". The file name is the same one the
     * six-column senders write to.
     */
    private void sendISOProbeCalibrationData(double[] m11, double[] m12, double[] m13) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }
    
    /**
     * Each row holds six values in the order m11, m12, m13, q1, q2, q3.
     */
    private void sendProbeCalibrationData(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]).append(",");
			sb.append(q1[i]).append(",");
			sb.append(q2[i]).append(",");
			sb.append(q3[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }
    
    private Object[] readISOProbeCalibrationResult() throws TrackerException {
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\iso_calibration.dat");
    	// An empty or absent result file is reported before any parsing is attempted.
    	if (data==null || data.length()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
    	
    	// will be in form: #samples, error, s
    	
		try {
			if (data!=null) {
				// A short line throws NoSuchElementException, which the NumberFormatException
				// handler does not convert. Extra fields are ignored. Because StringTokenizer
				// merges adjacent commas, an empty field shifts every later value one place left.
				StringTokenizer st = new StringTokenizer(data, ",");
				int num = Integer.parseInt(st.nextToken().trim());
				int error = Integer.parseInt(st.nextToken().trim());
				double s = Double.parseDouble(st.nextToken().trim());
		    
			    result = new Object[] {new Integer(num), new Integer(error), new Double(s)};
			}

		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}

		return result;
     }
    
    private Object[] readProbeCalibrationResult() throws TrackerException {
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\tip_calibration.dat");
    	if (data==null || data.length ()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
    	
    	// will be in form: #samples, error, x, y, z
    	
		try {
			if (data!=null) {
				StringTokenizer st = new StringTokenizer(data, ",");
				int num = Integer.parseInt(st.nextToken().trim());
				int error = Integer.parseInt(st.nextToken().trim());
				double x = Double.parseDouble(st.nextToken().trim());
				double y = Double.parseDouble(st.nextToken().trim());
				double z = Double.parseDouble(st.nextToken().trim());
		    
			    result = new Object[] {new Integer(num), new Integer(error), new Double(x), new Double(y), new Double(z)};
			}

		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}

		return result;
     }


	/**
	 * Same validation and upload as calcProbeCompensationParameters, but reads
	 * tip_calibration.dat, which has five fields and no RMS values.
	 */
	public ProbeCalibrationData calibrateProbeTip(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
        
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	if (m11.length==0 || m12.length==0 || m13.length==0 || q1.length==0 || q2.length==0 || q3.length==0) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length ||
    		m11.length!=q1.length ||
    		m11.length!=q2.length ||
    		m11.length!=q3.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	sendProbeCalibrationData(m11, m12, m13, q1, q2, q3);
    	
    	Object[] result = readProbeCalibrationResult();
    			
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double x = ((Double)result[2]).doubleValue();
    	double y = ((Double)result[3]).doubleValue();
    	double z = ((Double)result[4]).doubleValue();
    	
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	// The case temperature is read only after a successful calculation, so a rejected result
    	// never triggers this read.
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	return new ProbeCalibrationData(x, y, z, temp, time, numSamples);
    	
    }

	/**
	 * The single value s from the ISO result is returned in the x slot of ProbeCalibrationData.
	 */
	public ProbeCalibrationData calibrateISOProbeTip(double[] m11, double[] m12, double[] m13) throws TrackerException {
        
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	if (m11.length==0 || m12.length==0 || m13.length==0) {
    		throw new TrackerException("Cannot calculate calibration parameters. Length of one or more arrays is zero");
    	}
    	
    	if (m11.length!=m12.length ||
    		m11.length!=m13.length) {
    		throw new TrackerException("Cannot calculate calibration parameters. Incorrect data lengths of the arrays");
    	}
    	
    	sendISOProbeCalibrationData(m11, m12, m13);
    	
    	Object[] result = readISOProbeCalibrationResult();
    			
    	int numSamples = ((Integer)result[0]).intValue();
    	int error = ((Integer)result[1]).intValue();
    	double r = ((Double)result[2]).doubleValue();
    	
    	if (error==1) {
    		throw new TrackerException("Cannot calculate calibration parameters. Insufficient data.");
    	} else if (error==2) {
    		throw new TrackerException("Cannot calculate calibration parameters with the provided data ");
    	}
    	    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.
    	
    	// -1.0 fills the y and z slots, which the single-value ISO result does not provide.
    	return new ProbeCalibrationData(r, -1.0, -1.0, temp, time, numSamples);
    	
    }

    /**
     * The temperature and time are taken now, not when the offsets were calculated. The stored
     * calibration is updated before the Probe object, so if the parser throws, the probe keeps its
     * old values.
     */
    public void updateProbeCompensationParameters(Probe probe, double x, double y, double z) throws TrackerException {

    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
    	Object[] temporaryData = readOneTimeData(new DataTag[] { new DataTagDouble("sixdof.probe_adapter.case_temperature.value")});
    	double temp = ((Double)temporaryData[0]).doubleValue();
    	
        long time = System.currentTimeMillis()/1000;  // returned time is in milliseconds. want seconds.

		boolean compensated = true;
		
		parser.updateProbeCalibration(probe.getName(), probe.getAdapterName(), x, y, z, temp, time, compensated);

    	//update probe being edited
		probe.setX(x);
		probe.setY(y);
		probe.setZ(z);
		probe.setTemp(temp);
		probe.setDateOfCalibration(time);
		probe.setCompensated(compensated);

		return;
	    }
	    
    /**
     * Unlike the overload above, this uses the temperature and time captured in compData when the
     * compensation was calculated.
     */
    public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData compData) throws TrackerException {
    	
    	checkIfSixDofCapable();
    	checkIfProbeAdapterConnected();
    	
		// Always records the probe as compensated.
		parser.updateProbeCalibration(probe.getName(), probe.getAdapterName(), compData.x(), compData.y(), compData.z(), compData.temperature(), compData.time(), true);
	
		//update probe being edited
		probe.setX(compData.x());
		probe.setY(compData.y());
		probe.setZ(compData.z());
		probe.setTemp(compData.temperature());
		probe.setDateOfCalibration(compData.time());
		probe.setCompensated(true);

		return;
		
	}

    /**
     * Streams the rows line by line instead of through writeFileContents, with the same 150/226
     * checks and first-error-wins handling.
     */
    private void sendProbeCompensationData_Old(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
	TrackerException savedErr = null;
	try {
	    int code = ftpClient.sendStart("\\data\\raw_tip_samples.dat");
	    if (code != 150)
		throw exceptionFromResponse(ftpClient, code);
	} catch (FtpException e) {
	    throw convertFtpExc(e);
	}
	String lineOut = null;
	try {
	    for (int ix = 0; ix < m11.length; ix++) {
		lineOut = new StringBuilder().append(m11[ix]).append(",").
		    append(m12[ix]).append(",").
		    append(m13[ix]).append(",").
		    append(q1[ix]).append(",").
		    append(q2[ix]).append(",").
		    append(q3[ix]).toString();
		ftpClient.sendLine(lineOut);
	    }
	} catch (FtpException e) {
	    savedErr = convertFtpExc(e);
	} finally {
	    try {
		int code = ftpClient.sendEnd(10000);
		if (code != 226 && savedErr == null)
		    savedErr = exceptionFromResponse(ftpClient, code);
	    } catch (FtpException e) {
		if (savedErr == null)
							savedErr = convertFtpExc(e);
					}
		    
				}
				// If anything went wrong, throw an exception.
			if (savedErr != null)
	    			throw savedErr;
	}
	

	
	/**
	 * Keeps only the last line that parses, and silently skips malformed lines.
	 * FtpNoResponseException ends the loop without an error. The array order here is x, y, z,
	 * samples, error, which differs from readProbeCompensationResult. A non-226 end code replaces
	 * any earlier error.
	 */
	private Object[] readProbeCompensationResult_old() throws TrackerException
	{
			TrackerException savedErr = null;
			
			try {
				int code  = ftpClient.receiveStart("\\data\\tip_compensation.dat");
				if (code != 150)
					throw exceptionFromResponse(ftpClient, code);
			} catch (FtpException e) {
		    		throw convertFtpExc(e);
			}

			Object[] results = null;
		
			try {
				String data;
				while ((data = ftpClient.receiveLine()) != null )
				{
			    int num;
			    int error;
			    double x;
			    double y;
			    double z;
			    
			    try {
				if (data!=null) {
				    StringTokenizer st = new StringTokenizer(data, ",");
				    num = Integer.parseInt(st.nextToken().trim());
				    error = Integer.parseInt(st.nextToken().trim());
				    x = Double.parseDouble(st.nextToken().trim());
				    y = Double.parseDouble(st.nextToken().trim());
				    z = Double.parseDouble(st.nextToken().trim());
				    
				    results = new Object[] {new Double(x), new Double(y), new Double(z), new Integer(num), new Integer(error)};
				}
				
			    } catch (NumberFormatException e) { }
					
				} // while (...)
		    
			} catch (FtpNoResponseException e) {
		        } catch (FtpException e) {
		    		savedErr = convertFtpExc(e);
			} finally {
				try {
					int code = ftpClient.receiveEnd();
					if (226 != code)
						savedErr = exceptionFromResponse(ftpClient, code);
	
				} catch (FtpException e) {
					if (savedErr == null)
						savedErr = convertFtpExc(e);
				}
			}
			// If anything went wrong, throw an exception.
			if (savedErr != null) {
				throw savedErr;
			}

		return results;
     }

    private void sendProbeCompensationData(double[] m11, double[] m12, double[] m13, double[] q1, double[] q2, double[] q3) throws TrackerException {
		ArrayList<String> data = new ArrayList<String>(m11.length);
		for (int i=0; i<m11.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m11[i]).append(",");
			sb.append(m12[i]).append(",");
			sb.append(m13[i]).append(",");
			sb.append(q1[i]).append(",");
			sb.append(q2[i]).append(",");
			sb.append(q3[i]);
			data.add(sb.toString());
		}
		
		writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", data);
    }

	/**
	 * Expects one line of eight fields: samples, error, x, y, z, xrms, yrms, zrms.
	 */
	private Object[] readProbeCompensationResult() throws TrackerException
	{
    	Object[] result = null;
    	
    	String data = readFileContents(ftpClient, "\\data\\tip_compensation.dat");
    	if (data==null || data.length ()==0) {
    		throw new TrackerException("Failed to obtain calibration results");
    	}
			try {
				if (data!=null) {
					// will be in form: #samples, error, x, y, z, xrms, yrms, zrms
				    
				    StringTokenizer st = new StringTokenizer(data, ",");
				    int num = Integer.parseInt(st.nextToken().trim());
				    int error = Integer.parseInt(st.nextToken().trim());
				    double x = Double.parseDouble(st.nextToken().trim());
				    double y = Double.parseDouble(st.nextToken().trim());
				    double z = Double.parseDouble(st.nextToken().trim());
				    double xr = Double.parseDouble(st.nextToken().trim());
				    double yr = Double.parseDouble(st.nextToken().trim());
				    double zr = Double.parseDouble(st.nextToken().trim());
				    
				    result = new Object[] {new Integer(num), new Integer(error), new Double(x), new Double(y), new Double(z), new Double(xr), new Double(yr), new Double(zr)};
				}
			} catch (NumberFormatException ex) {
				throw new TrackerException("Failed to obtain calibration results in the right format");
			}

		return result;
     }

    /**
     * Sends each string as one line. sendStart must answer 150, or nothing is sent and sendEnd is
     * never called. Once the transfer has started, the finally block always calls sendEnd so the
     * transfer is closed even after a send failure. The first error is kept and thrown after the
     * close. An empty list still opens and closes the file.
     */
    static void writeFileContents(Ftp ftpClient, String fileName, ArrayList<String> data) throws TrackerException {
    	TrackerException savedErr = null;
    	try {
    	    int code = ftpClient.sendStart(fileName);
    	    if (code != 150)
    		throw exceptionFromResponse(ftpClient, code);
    	} catch (FtpException e) {
    	    throw convertFtpExc(e);
    	}
    	String lineOut = null;
    	try {
    	    for (int ix = 0; ix < data.size(); ix++) {
    		lineOut = data.get(ix);
    		ftpClient.sendLine(lineOut);
    	    }
    	} catch (FtpException e) {
    	    savedErr = convertFtpExc(e);
    	} finally {
    	    try {
    		int code = ftpClient.sendEnd(10000);
    		if (code != 226 && savedErr == null)
    		    savedErr = exceptionFromResponse(ftpClient, code);
    	    } catch (FtpException e) {
    		if (savedErr == null)
    		    savedErr = convertFtpExc(e);
    	    }
    	}
    	// If anything went wrong, throw an exception.
    	if (savedErr != null) {
    		throw savedErr;
    	}
    }
	
}
