package smx.tracker;

public class MeasurePointData
{

  private double az;
  private double ze;
  private double dist;
  private int stat;
  private double timeStamp;
  private MeasurePointStats statisticsInfo;
  private double rotationA;  // roll
  private double rotationB;  // pitch
  private double rotationC;  // yaw
  private boolean sixDofCapable;
  private boolean sixDofData;
  /**
   * These are the only status values the constructor accepts.
   */
  public final static int DATA_ACCURATE = 0;
  public final static int DATA_INACCURATE = 1;
  public final static int DATA_ERROR = 2;
  /**
   * Constructs MeasurePointData.
   * @timeStamp A double stamp value associated with the measurement.
   * @azimuth Azimuth coordinate value.
   * @zenith Zenith coordinate value.
   * @distance Distance coordinate value.
   * @status Measurement status value.
   * @statistics MeasurePointStats instance containing measurement
   * statistics.
   */

  MeasurePointData(double timeStamp,
		           double az,
		           double ze,
		           double dist,
		           int stat,
                   MeasurePointStats statisticsInfo)
  {
		// Without rotation data the point is not six-DOF capable, the rotations are zero and
		// sixDofData is false.
		this(timeStamp,az,ze,dist,stat,statisticsInfo,0,0,0,false,false);
  }

  MeasurePointData(double timeStamp,
		           double az,
		           double ze,
		           double dist,
		           int stat,
                   MeasurePointStats statisticsInfo, 
                   double rotA,
                   double rotB,
                   double rotC,
                   boolean sixDoFCapable,
                   boolean sixDoFSettingOn)
  {
	// Capability and the six-DOF data flag are stored independently, so sixDofData can be true
	// while the rotation getters still throw.
	this.sixDofCapable = sixDoFCapable;
	
    // Any status outside DATA_ACCURATE..DATA_ERROR (0..2) is rejected.
    if((stat < DATA_ACCURATE) || (stat > DATA_ERROR)){
      throw new IllegalArgumentException();
    }
    this.timeStamp = timeStamp;
    this.az = az;
    this.ze = ze;
    this.dist = dist;
    this.rotationA = rotA;
    this.rotationB = rotB;
    this.rotationC = rotC;
    this.stat = stat;
    this.statisticsInfo = statisticsInfo;
    this.sixDofData = sixDoFSettingOn;  
  }

  /**
   * Returns the measurement's instrument state time-stamp.  The time-stamp
   * is a <code>double</code> representation of the instrument's internal time-stamp
   * and may have units other than seconds.  It may be used for ordering instrument
   * state values internal to a multi-instrument system.
   */
  public double time()
  {
    return timeStamp;
  }

  /**
   * Return measurement azimuth.
   */
  public double azimuth()
  {
    return az;
  }

  /**
   * Returns measurement zenith.
   */
  public double zenith()
  {
    return ze;
  }

  /**
   * Returns measurement distance.
   */
  public double distance()
  {
    return dist;
  }

  /**
   * Returns measurement status value.
   */
  public int status()
  {
    return stat;
  }

  /**
   * Returns the measurement point statistical information.
   * It is a MeasurePointStdDev when there is any (as with a StdDevFilter), else null.
   */
  public MeasurePointStats statistics()
  {
    return statisticsInfo;
  }
  
  /**
   * Returns measurement rotation parameter A.
   * @returns Roll axis rotation parameter.
   * @throws UnsupportedFeatureException Returned when the instrument
   * does not support six-degrees-of-freedom sensing.
   */
  public double rotationA() 
  throws UnsupportedFeatureException
  {
	// Only capability is checked, so the stored rotations are returned even when sixDofData is
	// false.
	if(!sixDofCapable){throw new UnsupportedFeatureException("Feature not supported");}
    return rotationA;
  }

  /**
   * Returns measurement rotation parameter B.
   * @returns Pitch axis rotation parameter.
   * @throws UnsupportedFeatureException Returned when the instrument
   * does not support six-degrees-of-freedom sensing.
   */
  public double rotationB()
  throws UnsupportedFeatureException
  {
	if(!sixDofCapable){throw new UnsupportedFeatureException("Feature not supported");}
    return rotationB;
  }

  /**
   * Returns measurement rotation parameter C.
   * @returns Yaw axis rotation parameter.
   * @throws UnsupportedFeatureException Returned when the instrument
   * does not support six-degrees-of-freedom sensing.
   */
  public double rotationC()
  throws UnsupportedFeatureException
  {
	if(!sixDofCapable){throw new UnsupportedFeatureException("Feature not supported");}
    return rotationC;
  }
  
  /**
   * Tells whether six-degrees-of-freedom data is returned.
   * @return Returns <code>true</code> if six-degrees-of-freedom
   * data is returned; <code>false</code> otherwise.
   */
  public boolean sixDofData()
  {
	  return sixDofData;
  }
}
