package smx.tracker;

/**
 * A filter that promotes a measurement once the slope distance from the last returned one reaches
 * sdmDesired; it is configured only by that one value.
 */
public class AdaptiveFilter extends Filter
{
	/**
	 * The desired slope distance from the last returned measurement that would cause a new promotion. If the measurement fell out of the boundary and the measurement is back in the boundary
	 * then also a promotion will occur regardless of if the measured SD has changed since the last promotion.
	 */
	private double sdmDesired;

	/**
	 * Constructs this AdaptiveFilter and sets the desired Slope Distance from the last returned measurement that would trigger the promotion of another measurement from the entire measured set.
	 * @param sdm the desired Slope Distance from the last measuremebt that would trigger the promotion of another measurement from the eniore measured set.
	 */
	public AdaptiveFilter(double sdm)
	{
		super();
		// Routed through the setter so a negative value is rejected at construction too.
		setSdm(sdm);
	}

	/**
	 * Gets the desired Slope Distance from the last returned measurement that will cause a new promotion.
	 * @return the desired Slope Distance.
	 */
	public double getSdm()
	{
		return sdmDesired;
	}

	/**
	 * Sets the desired Slope Distance from the last returned measurement that would trigger the promotion of another measurement from the entire measured set.
	 * @param sdm
	 * @throws IllegalArgumentException if value is negative.
	 */
	public void setSdm(double sdm)
	{
		// Zero is allowed here, unlike DistanceTrigger, which rejects zero as well.
		if(sdm < 0.0)
		    throw new IllegalArgumentException();
		
		this.sdmDesired = sdm;
	}

	/** 
	 * Compares this filter to another AdaptiveFilter. Returns true if the filters SDM is equal.
	 * @param filter
	 * @return true if both filters are of the same type and have the same SDM <br>
	 * 			otherwise returns false.
	 */
	public boolean equals(Filter filter)
	{
		// This overloads equals with a Filter parameter rather than overriding equals(Object), so
		// collections and callers typed as Object never reach it.
		if(filter == null)
		{
			return false;
		}
		if(!(filter instanceof AdaptiveFilter))
		{
			return false;
		}

		// Exact double comparison, so values that differ only by rounding make the filters
		// unequal.
		if(((AdaptiveFilter) filter).sdmDesired == this.sdmDesired)
			return true;
		else
			return false;
	}
}
