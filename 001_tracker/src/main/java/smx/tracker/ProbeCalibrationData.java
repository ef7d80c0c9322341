package smx.tracker;

/**
 * Class encapsulates the Probe Calibration data stored in
 * database
 */

public class ProbeCalibrationData
{
	/**
	 * These fields are package-private, so code in smx.tracker can read or change them without the
	 * accessors.
	 */
	double errorMPE;
	double errorMean;
	double errorStd;
	double temp;
	/**
	 * Calibration date in seconds, as time() returns it.
	 */
	double time;
	/**
	 * Meant to hold PASS (1) or FAIL (0). The constructor does not check this.
	 */
	int result;
	
	/**
	 * Value of result if calibration failed
	 */
	
	public static final int FAIL = 0;
	
	/**
	 * Value of result if calibration succeeded
	 */
	
	public static final int PASS = 1;
	
	/**
	 * Stores values as given. Only classes in smx.tracker can create one.
	 */
	ProbeCalibrationData(double errorMPE, double errorMean, double errorStd, double temp, 
						double time, int result)
	{
		this.errorMPE = errorMPE;
		this.errorMean = errorMean;
		this.errorStd = errorStd;
		this.temp = temp;
		this.time = time;
		this.result = result;
	}

	/**
	 * Returns probe error max permissible error
	 * @return Max permisible error
	 */
	
	public double errorMPE()
	{
		return errorMPE;
	}
	
	/**
	 * Returns probe error mean
	 * @return Error mean
	 */
	
	public double errorMean()
	{
		return errorMean;
	}
	
	/**
	 * Returns probe error standard deviation
	 * @return Error std
	 */
	
	public double errorStd()
	{
		return errorStd;
	}
	
	/**
	 * Returns calibration result. Allowed values are PASS or FAIL
	 * @return Result of calibration
	 */
	
	public int result()
	{
		return result;
	}
	
	/**
	 * Returns temperature at calibration
	 * @return Temperature
	 */
	
	public double temperature()
	{
		return temp;
	}
	
	/**
	 * Returns date of calibration in seconds
	 * @return Date of calibration
	 */
	
	public double time()
	{
		return time;
	}
	
}
