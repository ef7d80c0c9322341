package smx.tracker;

/**
 * Promotes a measurement once its distance from the last returned one reaches distanceDelta, which
 * must stay above zero.
 */
public class DistanceTrigger extends ContinueTrigger
{
	/**
	 * The distance delta from the last returned measurement that would cause a new promotion.
	 */
	private double distanceDelta;

	/**
	 * Constructs this DistanceTrigger and sets the distanceDelta.
	 * @param distanceDelta The desired distance delta from the last measurement that would trigger the promotion of a new measurement from the measurements buffer.
	 */
	public DistanceTrigger(double distanceDelta)
	{
		super();
		setDistance(distanceDelta);
	}

	/**
	 * Gets the distance delta that will trigger the promotion of a measurement from the measurements array.
	 * @return the distance from the last measurement that would trigger the promotion of another measurement.
	 */
	public double getDistance()
	{
		return distanceDelta;
	}

	/**
	 * Sets the distance from the last returned measurement that would trigger the promotion of another measurement from the entire measured set.
	 * @param distance
	 * @throws IllegalArgumentException if distance is negative or zero!
	 */
	public void setDistance(double distance)
	{
		// Zero is rejected as well as negatives, unlike AdaptiveFilter's setSdm.
		if(distance <= 0.0)
		    throw new IllegalArgumentException();
		
		this.distanceDelta = distance;
	}

	/**
	 * Compares this trigger to another DistanceTrigger.
	 * @param trigger
	 * @return true if the distances are equal
	 * 		false otherwise
	 */
	public boolean equals(ContinueTrigger trigger)
	{
    	if(trigger == null)
		{
			return false;
		}
		if(!(trigger instanceof DistanceTrigger))
		{
			return false;
		}

		// Exact double comparison; values differing only by rounding make the triggers unequal.
		if(((DistanceTrigger) trigger).distanceDelta == this.distanceDelta)
			return true;
		else
			return false;
	}
}
